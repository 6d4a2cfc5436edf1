import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Simple class for the timed repaint timer.
 */

public final class RepaintTask extends TimerTask {

   Canvas canvas;

   /** A basic TimerTask which repaints the canvas on every "tick".
    * @param canvas A reference to the canvas
    */
   public RepaintTask(Canvas canvas) {
      super();
      this.canvas = canvas;
   }

   /**
    * repaint only queues a request; the canvas paints later on its own thread, so several ticks
    * may merge into one paint.
    */
   public final void run() {
      canvas.repaint();
   }
}
