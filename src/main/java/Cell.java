/**
 * One cell of the board: its state, its shape, where it is drawn and the counters of its drop,
 * flash and removal.
 */
public final class Cell {

   /**
    * No method keeps these eight values consistent; callers set and read them directly.
    */
   int state;
   int removalTick;
   int shape;
   int removalStage;

   int dropDelay;
   int y;
   int x;
   int flashTimer;

}
