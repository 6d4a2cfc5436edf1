/*
 * Form that collects a player name and shows itself from the constructor. OK adds the name with
 * the given score to the ScoreTable. Both OK and CANCEL set the done flag, which callers poll
 * through isDone, and return the display to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryForm extends Form implements CommandListener {
    Display display;
    
    Displayable previous;
    
    ScoreTable table;
    
    int score = 0;
    
    TextField nameField = null;
    
    Command okCommand = new Command("OK", Command.OK, 1);
    Command cancelCommand = new Command("CANCEL", Command.CANCEL, 0);
    
    boolean done = false;
    
    
    
    public NameEntryForm(ScoreTable table, int score, Display display, Displayable previous) {
        super("Name In", null);
        
        this.table = table;
        this.display = display;
        this.previous = previous;
        this.score = score;
        
        // The field starts empty, and its maximum length comes from the table's getNameLength.
        nameField = new TextField("Enter your name: ", "", this.table.getNameLength(), TextField.ANY);
        append(nameField);
        
        
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        
        setCommandListener(this);
        
        
        this.display.setCurrent(this);
    }
    
    public final void commandAction(Command c, Displayable d) {
        if(c == cancelCommand) {
            done = true;
            display.setCurrent(previous);
        }
        else if(c == okCommand) {
            // The text is passed exactly as typed, including an empty string if nothing was
            // entered.
            table.addEntry(nameField.getString(), score);
            
            done = true;
            display.setCurrent(previous);
        }
    }
    
    public final boolean isDone() {
        return done;
    }
}
