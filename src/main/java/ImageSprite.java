/*
 * Loads one image from a resource path and draws it with its top-left corner at the given point.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
    public Image image;
    
    
    
    public ImageSprite(String file) {
        try {
          image = Image.createImage(file);
            
        }
        catch(IOException ioe) {
            // On failure only the path is printed, and image stays null.
            System.out.println(file);
        }
    }
    
    public final void draw(int x, int y, Graphics g) {
        g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
    }
}
