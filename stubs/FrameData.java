// Stand-in for the animation frame data of the 3D model renderer, which is not rebuilt here.
public class FrameData {

   public static boolean isEmpty(int frame) {
      return frame == -1;
   }
}
