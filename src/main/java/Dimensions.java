/**
 * A plain holder of eight integer coordinates.
 */
public final class Dimensions {

   /**
    * No method keeps these eight values consistent; callers set and read them directly.
    */
   int left;
   int right;
   int top;
   int bottom;

   int innerLeft;
   int innerRight;
   int innerTop;
   int innerBottom;

}
