/**
 * Animation timing held in parallel arrays; getFrameLength returns the delay stored at an index
 * and throws for an index past the array's end.
 */
public class AnimationSequence {
   public int frameCount;
   public int[] frameIds;
   public int[] frameDelays;

   public int getFrameLength(int index) {
      return frameDelays[index];
   }
}
