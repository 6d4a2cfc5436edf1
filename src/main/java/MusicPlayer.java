import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Used to start & stop each of the MIDI tracks that form the soundtrack to Facets. All tracks are
 * loaded and realized up front.
 * <p>
 * The time each track has been playing is coarsely monitored in {@link #update(int)} so that a track
 * can be restarted once it has run for its number of ticks.
 */

public final class MusicPlayer {

   public Player titleTrack;
   public Player depthTrack;
   public Player timeTrack;
   public Player gameOverTrack;
   public Player levelClearTrack;
   public Player endlessTrack;
   public Player countdownTrack;

   /** Stores the currently playing track. */
   byte currentTrack;

   /**
    * Stores the number of 'ticks' (approximate seconds) after which the current track is restarted.
    */
   byte threshold;

   /**
    * The time of the last counted tick.
    */
   long lastTickTime;
   /**
    * The number of ticks since the current track started. Used to monitor when we need to restart a
    * track.
    */
   int tickCount = 0;

   /**
    * Every track is realized here. A failure skips the remaining tracks and leaves their fields
    * null, after which their stop and play calls throw inside the swallowing catch blocks. Only
    * the countdown is also prefetched up front.
    */
   public MusicPlayer() {
      try {
         titleTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/Title.mid"), "audio/midi");
         titleTrack.realize();
         depthTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/depth.mid"), "audio/midi");
         depthTrack.realize();
         timeTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/time.mid"), "audio/midi");
         timeTrack.realize();
         endlessTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/endless.mid"), "audio/midi");
         endlessTrack.realize();
         gameOverTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/gameover.mid"), "audio/midi");
         gameOverTrack.realize();
         levelClearTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/levelclear.mid"), "audio/midi");
         levelClearTrack.realize();
         countdownTrack = Manager.createPlayer(
            getClass().getResourceAsStream("/MIDI/321go.mid"), "audio/midi");
         countdownTrack.realize();
         countdownTrack.prefetch();
      } catch (Exception e) {

      }
   }

   /**
    * Stop the specified track and free the resources it holds. Valid indexes are 1 to 7 for the
    * single tracks and 99 for stop all. Anything else does nothing; errors are ignored.
    *
    * @param track
    *           Index of the track
    */
   public final void stopTrack(int track) {
      // Track numbers are 1 title, 2 depth, 3 time, 4 endless, 5 game over, 6 level clear, 7
      // countdown. All calls share one try, so a failure part way through case 99 leaves the later
      // tracks playing.
      try {
         switch (track) {
            case 1:
               titleTrack.stop();
               titleTrack.deallocate();
               break;
            case 2:
               depthTrack.stop();
               depthTrack.deallocate();
               break;
            case 3:
               timeTrack.stop();
               timeTrack.deallocate();
               break;
            case 4:
               endlessTrack.stop();
               endlessTrack.deallocate();
               break;
            case 5:
               gameOverTrack.stop();
               gameOverTrack.deallocate();
               break;
            case 6:
               levelClearTrack.stop();
               levelClearTrack.deallocate();
               break;
            case 7: // the countdown track is stopped but stays allocated
               countdownTrack.stop();
               break;
            case 99: // stop all tracks
               titleTrack.stop();
               titleTrack.deallocate();
               depthTrack.stop();
               depthTrack.deallocate();
               timeTrack.stop();
               timeTrack.deallocate();
               endlessTrack.stop();
               endlessTrack.deallocate();
               gameOverTrack.stop();
               gameOverTrack.deallocate();
               levelClearTrack.stop();
               levelClearTrack.deallocate();
               countdownTrack.stop();
               break;
            default:
               // no track!
         }

      } catch (Exception e) {
      }
   }

   /**
    *  Start the specified track, and initiate the threshold counter for this track.
    *  Valid indexes are 1 to 7. Anything else does nothing; errors are ignored.
    * @param track
    */
   public final void playTrack(int track) {
      // Tracks 1 to 6 are prefetched again here because stopTrack deallocates them. A failed
      // prefetch or start leaves currentTrack and threshold unchanged.
      try {

         switch (track) {
            case 1: // Title
               titleTrack.prefetch();
               titleTrack.start();
               currentTrack = 1;
               // A restart comes when tickCount exceeds the threshold, so 13 restarts the title
               // track on the 14th tick, about 14 seconds in.
               threshold = 13;
               resetTicks();
               break;
            case 2: // Depth
               depthTrack.prefetch();
               depthTrack.start();
               currentTrack = 2;
               threshold = 15;
               resetTicks();
               break;
            case 3: // Time
               timeTrack.prefetch();
               timeTrack.start();
               currentTrack = 3;
               threshold = 12;
               resetTicks();
               break;
            case 4: // Endless
               endlessTrack.prefetch();
               endlessTrack.start();
               currentTrack = 4;
               threshold = 16;
               resetTicks();
               break;
            case 5: // Game over
               gameOverTrack.prefetch();
               gameOverTrack.start();
               currentTrack = 5;
               // 99 ticks puts the restart about 100 seconds away.
               threshold = 99;
               resetTicks();
               break;
            case 6: // Level clear
               levelClearTrack.prefetch();
               levelClearTrack.start();
               currentTrack = 6;
               threshold = 99;
               resetTicks();
               break;
            case 7: // Countdown
               // currentTrack is left unchanged, so once 99 ticks pass, update restarts the track
               // that was current before the countdown, not the countdown itself.
               countdownTrack.start();
               threshold = 99;
               resetTicks();
               break;
         }

      } catch (Exception e) {

      }
   }

       /**
        * Call whenever a track starts; playTrack already does so.
        */
       public final void resetTicks(){
              lastTickTime=System.currentTimeMillis();
           tickCount=0;

    }

   /**
    * Count the seconds the current track has been playing and restart it once its threshold is
    * passed, except when gameState is 8 while the title track is current.
    *
    * @param gameState
    *           The screen PuzzleGame is on
    */
   public final void update(int gameState) {
      // At most one tick is counted per call, so if update runs less often than once a second the
      // ticks fall behind real time.
      if (System.currentTimeMillis() - lastTickTime > 1000) {
         tickCount++;
         lastTickTime = System.currentTimeMillis();
      }

      if (tickCount > threshold) {
          // In play (gameState 8) with the title track, the restart is only put off. tickCount
          // stays above the threshold, so the next call from another screen restarts at once.
          if( gameState==8 && currentTrack==1)return;

         // Stopping everything deallocates the tracks; playTrack then prefetches again and resets
         // the ticks, so the count starts over.
         stopTrack(99);
         playTrack(currentTrack);
      }
   }

}
