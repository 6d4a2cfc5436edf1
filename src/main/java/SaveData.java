/*
 * Draws the pause menu and stores game progress and settings in MIDP record stores. update runs
 * once per frame, shows save, return and quit options and reports the confirmed choice. A save
 * choice becomes a saveState call on the following frame, followed by a timed saving message.
 * saveState and loadState write and read one fixed layout of game fields and 72 cells as record 1
 * of storeName, and saveOptions and loadOptions do the same for three settings in a second store.
 * The four save and load methods return 2 when opening the store, accessing its record or closing
 * it fails, and 0 when everything succeeds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
    public PuzzleGame game;
    /**
     * Index of the highlighted menu line, kept in the range 0 to 2: 0 is save, 1 is return to game
     * and 2 is quit. These match the values update returns when a line is confirmed.
     */
    public int choice = 0;
    /**
     * Set when save is confirmed and consumed at the start of the next update call, which performs
     * the save before drawing anything.
     */
    public boolean pending = false;
    /**
     * Base record store name; the options store appends "OPTIONS" to it.
     */
    public String storeName;
    
    /**
     * 0 shows the menu, and any positive value shows the saving message and counts down by one per
     * 500 ms step. This is separate from game.phase, which is saved as game data.
     */
    public int phase = 0;
    /**
     * Time of the save or of the latest countdown step, in milliseconds from
     * System.currentTimeMillis.
     */
    public long timestamp = 0;
    
    public SaveData(PuzzleGame game) {
        this.game = game;
        
        
        storeName = "mixem";
        
        
    }
    
    /**
     * Returns the highlight to save and drops an unsaved request. phase and timestamp are left as
     * they are, so a saving message already showing continues.
     */
    public final void reset() {
        choice = 0;
        pending = false;
    }
    
    /**
     * Returns -1 while the menu stays open, and otherwise the confirmed choice. A caller that gets
     * 0 must keep calling update, because the save itself happens on the next call.
     */
    public final int update(Graphics g) {
        // The save runs before any drawing in this frame. Its result is not looked at, so the
        // saving message appears whether or not the write went through.
        if(pending) {
            saveState();
            
            pending = false;
            
            phase = 7;
            timestamp = System.currentTimeMillis();
        }
        
        // Steps the shared pulse value by 32 and wraps it: 0, 32, and so on up to 224, then 256
        // exceeds 255 and becomes 0, giving an eight-frame cycle.
        game.pulseColor += 32;
        
        if(game.pulseColor > 255) {
            game.pulseColor = 0;
        }
        
        if(phase == 0) {
            // selectedItem is 0 while the title and bottom text are drawn, and is set to choice
            // only before the three option lines.
            game.selectedItem = 0;
            
            
            game.drawCenteredText(666, game.strings.gamePaused[game.strings.languageIndex], 50);
            
            
            
            game.drawBottomText();
            
            game.selectedItem = choice;
            
            
            // Each option draws its highlighted string only when it is the current choice.
            if(choice == 0) {
                game.drawCenteredText(666, game.strings.saveGameHighlighted[game.strings.languageIndex], 100);
                
            } else {
                game.drawCenteredText(666, game.strings.saveGame[game.strings.languageIndex], 100);
            }
            
            if(choice == 1) {
                game.drawCenteredText(666, game.strings.returnToGameHighlighted[game.strings.languageIndex], 115);
                
            } else {
                game.drawCenteredText(666, game.strings.returnToGame[game.strings.languageIndex], 115);
            }
            
            if(choice == 2) {
                game.drawCenteredText(666, game.strings.quitGameHighlighted[game.strings.languageIndex], 130);
                
            } else {
                game.drawCenteredText(666, game.strings.quitGame[game.strings.languageIndex], 130);
            }
            
            // Only one of up, down or select is handled per call, in that order of priority. The
            // choice wraps both ways: up from 0 gives 2, and down from 2 gives 0.
            if(game.isKeyHeld(Canvas.UP) || game.isKeyHeld(Canvas.KEY_NUM2)) {
                choice--;
                
                if(choice < 0) {
                    choice = 2;
                }
            }
            else if(game.isKeyHeld(Canvas.DOWN) || game.isKeyHeld(Canvas.KEY_NUM8)) {
                choice++;
                
                if(choice > 2) {
                    choice = 0;
                }
            }
            
            else if(game.isKeyHeld(Canvas.FIRE) || game.isKeyHeld(Canvas.KEY_NUM5) || game.isKeyHeld(121)) {
                switch(choice) {
                    case 0:
                        // save
                        
                        pending = true;
                        
                        // Nothing is written yet; the next update call saves and switches to the
                        // saving message.
                        return 0;
                        
                    case 1:
                        
                        return 1;
                        
                    case 2:
                        
                        return 2;
                }
            }
        }
        else {
            // Shown while phase counts down. No keys are read in this branch, so the menu cannot
            // be used until phase reaches 0.
            game.drawCenteredText(666, game.strings.savingGameData[game.strings.languageIndex], 100);
            game.drawCenteredText(666, game.strings.pleaseWait[game.strings.languageIndex], 115);
            
            
            
            
            
            // Each step needs more than 500 ms since the last one and resets the timestamp.
            // Starting from phase 7, the menu therefore returns after the seventh step, at least
            // 3.5 seconds after the save.
            if(System.currentTimeMillis()-timestamp > 500) {
                
                
                phase--;
                
                timestamp = System.currentTimeMillis();
            }
            
        }
        
        // Also returned on frames where a key only moved the highlight, and on every
        // saving-message frame.
        return -1;
    }
    
    /**
     * Opening with create set to true makes an empty store when none exists. Reading happens only
     * when the next record ID is 2, as after exactly one record has been added to a fresh store.
     * Otherwise game state is left untouched and 0 is returned, the same as for a successful load.
     */
    public final int loadState() {
        RecordStore rs = null;
        int result = 0;
                    
        byte[] dataStream = null;
        
        try {
          rs = RecordStore.openRecordStore(storeName, true);
        }
        catch(RecordStoreException rse) {
            return 2;
        }
        
        
        
        
        try {
          
          
          if (rs.getNextRecordID() == 2) {
            dataStream = rs.getRecord(1);
            
            
            ByteArrayInputStream bais = new ByteArrayInputStream(dataStream);
                            DataInputStream dis = new DataInputStream(bais);
                            
                            // Fields must be read in exactly the order saveState writes them,
                            // since an extra or reordered field shifts every later value. A record
                            // that ends early throws an IOException, which is swallowed: fields
                            // read before it keep their new values, the rest keep their old ones,
                            // and 0 is still returned.
                            try {
                                // soundEnabled and difficulty are also kept in the options store,
                                // so loading a game replaces whatever loadOptions set.
                                game.soundEnabled =        dis.readInt();
                                game.difficulty =         dis.readInt();
                                game.modeIndex =                dis.readInt();
                                game.score =         dis.readInt();
                                game.swapState =                dis.readInt();
                                
                                game.cursorColumn =                dis.readInt();
                                
                                game.cursorRow =                dis.readInt();
                                game.menuY =         dis.readInt();
                                game.timeLimit =                dis.readInt();
                                
                                game.boardWidth =                dis.readInt();
                                
                                game.boardHeight =        dis.readInt();
                                game.boardX =         dis.readInt();
                                game.boardY =         dis.readInt();
                                
                                game.spareX =                dis.readInt();
                                
                                game.spareY =        dis.readInt();
                                game.boardOffsetX =         dis.readInt();
                                game.boardOffsetY =        dis.readInt();
                                game.scrollSpeed =                dis.readInt();
                                
                                game.phase =                dis.readInt();
                                
                                game.count1 =        dis.readInt();
                                game.count2 =         dis.readInt();
                                game.count3 =         dis.readInt();
                                
                                game.count4 =                dis.readInt();
                                
                                game.count5 =                dis.readInt();
                                game.count6 =         dis.readInt();
                                game.count7 =                dis.readInt();
                                
                                game.matchMinimum =                dis.readInt();
                                
                                game.pendingShift =        dis.readInt();
                                game.reserved1 =         dis.readInt();
                                game.baseStep =         dis.readInt();
                                
                                game.pendingResult =                dis.readInt();
                                
                                game.bonusTally =                dis.readInt();
                                game.movesEnabled =         dis.readInt();
                                game.sweepCount =                dis.readInt();
                                game.blinkPhase =                dis.readInt();
                                
                                game.animTick =                dis.readInt();
                                
                                game.clearDelay =        dis.readInt();
                                
                                game.blockSize =         dis.readInt();
                                game.columns =         dis.readInt();
                                game.reserved2 =         dis.readInt();
                                game.movesLeft =         dis.readInt();
                                game.flashDuration =        dis.readInt();
                                game.movedFlag =         dis.readInt();
                                game.pendingClear =         dis.readInt();
                                game.clearing =         dis.readInt();
                                game.needsRescan =        dis.readInt();
                                game.timeUpFlag =         dis.readInt();
                                game.timeStep =         dis.readInt();
                                game.matchInProgress =         dis.readInt();
                                game.swapFirst =         dis.readInt();
                                game.swapSecond =         dis.readInt();
                                game.swapPending =        dis.readInt();
                                game.round =         dis.readInt();
                                game.bannerTimer =         dis.readInt();
                                game.clearTicks =         dis.readInt();
                                game.comboBonus =         dis.readInt();
                                game.idleTicks =         dis.readInt();
                                game.matchHold =         dis.readInt();
                                game.matchEvents =         dis.readInt();
                                game.scrollOffset =        dis.readInt();
                                game.lockedFlag =         dis.readInt();
                                game.reserved4 =         dis.readInt();
                                game.level =        dis.readInt();
                                game.gameKind =         dis.readInt();
                                game.maxCursorX =         dis.readInt();
                                game.maxCursorY =         dis.readInt();
                                game.timeLeft =         dis.readInt();
                                game.digitOffset =         dis.readInt();
                                game.needsFill =         dis.readInt();
                                game.timeTick =         dis.readInt();
                                game.blockType =         dis.readInt();
                                game.idleCounter =         dis.readInt();
                                game.comboTotal =         dis.readInt();
                                game.lastBonus =         dis.readInt();
                                game.labelX =         dis.readInt();
                                game.labelY =         dis.readInt();
                                game.flagA =         dis.readInt();
                                game.flagB =         dis.readInt();
                                game.cursorIndex =         dis.readInt();
                                game.rightIndex =         dis.readInt();
                                game.downIndex =         dis.readInt();
                                game.leftIndex =         dis.readInt();
                                game.upIndex =         dis.readInt();
                                game.moveTimer =         dis.readInt();
                                // startTime is the only long in the layout, eight bytes between
                                // moveTimer and elapsedTime.
                                game.startTime =         dis.readLong();
                                game.elapsedTime =        dis.readInt();
                                game.timerStep =         dis.readInt();
                                game.timerPhase =         dis.readInt();
                                
                                // The 72 cells of eight ints each follow 84 ints, one long and 3
                                // more ints of game fields. That is 356 bytes plus 72 × 32 = 2304
                                // bytes, a 2660-byte record. game.cells must hold at least 72
                                // entries.
                                for(int j = 0; j < 72; j++) {
                                    game.cells[j].state = dis.readInt();
                                    game.cells[j].removalTick = dis.readInt();
                                    game.cells[j].shape = dis.readInt();
                                    game.cells[j].removalStage = dis.readInt();
                                    game.cells[j].dropDelay = dis.readInt();
                                    game.cells[j].y = dis.readInt();
                                    game.cells[j].x = dis.readInt();
                                    game.cells[j].flashTimer = dis.readInt();
                                }
                            }
                            catch(IOException ioe) {
                            }
          }
        }
        catch(RecordStoreException rse) {
            // A failed read still reaches the close below, and a failed close returns 2 whatever
            // the read gave.
            result = 2;
        }
         
         
        
        
        try {
          rs.closeRecordStore();
        }
        catch(RecordStoreException rse) {
          
          return 2;
        }
        
        return result;
    }
    
    /**
     * The whole record is built in memory first. A stream error therefore returns before any
     * record in the store is changed.
     */
    public final int saveState() {
        RecordStore rs = null;
        int result = 0;
                    
        ByteArrayOutputStream dataStream = null;
        
        byte[] data = null;
        
        try {
          rs = RecordStore.openRecordStore(storeName, true);
        }
        catch(RecordStoreException rse) {
          
          
          return 2;
        }
        
        
        // write to the datastream
                    dataStream = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(dataStream);
                            
                            try {
                                // Written in the same order that loadState reads; any change must
                                // be made identically in both.
                                dos.writeInt(game.soundEnabled);        dos.writeInt(game.difficulty);        dos.writeInt(game.modeIndex);        dos.writeInt(game.score);        dos.writeInt(game.swapState);        dos.writeInt(game.cursorColumn);        dos.writeInt(game.cursorRow);        dos.writeInt(game.menuY);        dos.writeInt(game.timeLimit);        dos.writeInt(game.boardWidth);        dos.writeInt(game.boardHeight);        dos.writeInt(game.boardX);        dos.writeInt(game.boardY);        dos.writeInt(game.spareX);        dos.writeInt(game.spareY);        dos.writeInt(game.boardOffsetX);        dos.writeInt(game.boardOffsetY);        dos.writeInt(game.scrollSpeed);        dos.writeInt(game.phase);        dos.writeInt(game.count1);        dos.writeInt(game.count2);        dos.writeInt(game.count3);        dos.writeInt(game.count4);        dos.writeInt(game.count5);        dos.writeInt(game.count6);        dos.writeInt(game.count7);        dos.writeInt(game.matchMinimum);        dos.writeInt(game.pendingShift);        dos.writeInt(game.reserved1);        dos.writeInt(game.baseStep);        dos.writeInt(game.pendingResult);        dos.writeInt(game.bonusTally);        dos.writeInt(game.movesEnabled);        dos.writeInt(game.sweepCount);        dos.writeInt(game.blinkPhase);        dos.writeInt(game.animTick);        dos.writeInt(game.clearDelay);        dos.writeInt(game.blockSize);        dos.writeInt(game.columns);        dos.writeInt(game.reserved2);        dos.writeInt(game.movesLeft);        dos.writeInt(game.flashDuration);        dos.writeInt(game.movedFlag);        dos.writeInt(game.pendingClear);        dos.writeInt(game.clearing);        dos.writeInt(game.needsRescan);        dos.writeInt(game.timeUpFlag);        dos.writeInt(game.timeStep);        dos.writeInt(game.matchInProgress);        dos.writeInt(game.swapFirst);        dos.writeInt(game.swapSecond);        dos.writeInt(game.swapPending);        dos.writeInt(game.round);        dos.writeInt(game.bannerTimer);        dos.writeInt(game.clearTicks);        dos.writeInt(game.comboBonus);        dos.writeInt(game.idleTicks);        dos.writeInt(game.matchHold);        dos.writeInt(game.matchEvents);        dos.writeInt(game.scrollOffset);        dos.writeInt(game.lockedFlag);        dos.writeInt(game.reserved4);        dos.writeInt(game.level);        dos.writeInt(game.gameKind);        dos.writeInt(game.maxCursorX);        dos.writeInt(game.maxCursorY);        dos.writeInt(game.timeLeft);        dos.writeInt(game.digitOffset);        dos.writeInt(game.needsFill);        dos.writeInt(game.timeTick);        dos.writeInt(game.blockType);        dos.writeInt(game.idleCounter);        dos.writeInt(game.comboTotal);        dos.writeInt(game.lastBonus);        dos.writeInt(game.labelX);        dos.writeInt(game.labelY);        dos.writeInt(game.flagA);        dos.writeInt(game.flagB);        dos.writeInt(game.cursorIndex);        dos.writeInt(game.rightIndex);        dos.writeInt(game.downIndex);        dos.writeInt(game.leftIndex);        dos.writeInt(game.upIndex);        dos.writeInt(game.moveTimer);        dos.writeLong(game.startTime);        dos.writeInt(game.elapsedTime);        dos.writeInt(game.timerStep);        dos.writeInt(game.timerPhase);
                                
                                // Cells are written in index order, each as state, removalTick,
                                // shape, removalStage, dropDelay, y, x and flashTimer, with y
                                // before x.
                                for(int j = 0; j < 72; j++) {
                                    dos.writeInt(game.cells[j].state);
                                    dos.writeInt(game.cells[j].removalTick);
                                    dos.writeInt(game.cells[j].shape);
                                    dos.writeInt(game.cells[j].removalStage);
                                    dos.writeInt(game.cells[j].dropDelay);
                                    dos.writeInt(game.cells[j].y);
                                    dos.writeInt(game.cells[j].x);
                                    dos.writeInt(game.cells[j].flashTimer);
                                }
                            }
                            catch(IOException ioe) {
                                return 2;
                            }
                            
                            data = dataStream.toByteArray();
        
        
        
        
        try {
          // On a fresh store the next ID is 1, so addRecord creates record 1. After that the next
          // ID is 2, and later saves overwrite record 1 in place.
          if (rs.getNextRecordID() == 2) {
            rs.setRecord(1, data, 0, data.length);
          }
          else {
            
            rs.addRecord(data, 0, data.length);
          }
        }
        catch(RecordStoreException rse) {
            
          
          
          result = 2;
        }
        
        
        // A close failure turns the result into 2 even when the write succeeded.
        try {
          rs.closeRecordStore();
        }
        catch(RecordStoreException rse) {
          
          return 2;
        }
        
        return result;
    }
    
    
    /**
     * Reports whether a saved game is there to load, using the same next-ID-equals-2 test as
     * loadState. Because the store is opened with create set to true, a missing store is created
     * empty and false is returned. The store is closed before the ID is compared.
     */
    public final boolean storeExists() {
        RecordStore rs = null;
        
        int i = 0;
        
        
        try {
            rs = RecordStore.openRecordStore(storeName, true);
        }
        catch(RecordStoreException rse) {
            return false;
        }
        
        
        
        
        
        try {
            i = rs.getNextRecordID();
            rs.closeRecordStore();
            
            if(i != 2) {
                return false;
            }
        }
        catch(RecordStoreException rse) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Writes three ints, soundEnabled, difficulty and dropInterval, as a 12-byte record 1 of
     * storeName + "OPTIONS". It uses the same add-or-overwrite rule as saveState.
     */
    public final int saveOptions() {
        RecordStore rs = null;
        int result = 0;
                    
        ByteArrayOutputStream dataStream = null;
        
        byte[] data = null;
        
        try {
          rs = RecordStore.openRecordStore(storeName + "OPTIONS", true);
        }
        catch(RecordStoreException rse) {
          
          
          return 2;
        }
        
        
        dataStream = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(dataStream);
                            
                            try {
                                
                                
                                dos.writeInt(game.soundEnabled);        dos.writeInt(game.difficulty);
                                dos.writeInt(game.dropInterval);
                            }
                            catch(Exception ioe) {
                                return 2;
                            }
                            
                            data = dataStream.toByteArray();
        
        
        
        
        try {
          if (rs.getNextRecordID() == 2) {
            rs.setRecord(1, data, 0, data.length);
          }
          else {
            
            rs.addRecord(data, 0, data.length);
          }
        }
        catch(RecordStoreException rse) {
            
          
          
          result = 2;
        }
        
        
        try {
          rs.closeRecordStore();
        }
        catch(RecordStoreException rse) {
          
          return 2;
        }
        
        return result;
    }
    
    /**
     * Reads the three settings back in the order saveOptions wrote them. A fresh store leaves the
     * settings unchanged and returns 0. A short record keeps the fields read before its end and
     * still returns 0.
     */
    public final int loadOptions() {
        RecordStore rs = null;
        int result = 0;
                    
        byte[] dataStream = null;
        
        try {
          rs = RecordStore.openRecordStore(storeName + "OPTIONS", true);
        }
        catch(RecordStoreException rse) {
            return 2;
        }
        
        
        
        
        try {
          
          
          if (rs.getNextRecordID() == 2) {
            dataStream = rs.getRecord(1);
            
            
            ByteArrayInputStream bais = new ByteArrayInputStream(dataStream);
                            DataInputStream dis = new DataInputStream(bais);
            
                            
                            try {
                                
                                
                                
                                
                                
                                game.soundEnabled = dis.readInt();
                                game.difficulty = dis.readInt();
                                
                                game.dropInterval = dis.readInt();
                            }
                            catch(IOException ioe) {
                            }
            
          }
        }
        catch(RecordStoreException rse) {
            result = 2;
        }
         
         
        
        
        try {
          // A close failure returns 2 even after a successful read.
          rs.closeRecordStore();
        }
        catch(RecordStoreException rse) {
          
          return 2;
        }
        
        return result;
    }
}
