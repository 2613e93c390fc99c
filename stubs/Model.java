// Stand-in for the 3D model renderer, which is not rebuilt here. It keeps the vertices and face
// colours that its operations really change, and remembers the frame and lighting applied to it,
// so that the code that builds models (AnimFrame, ShapeData) can run and be checked.
import java.util.HashMap;
import java.util.Map;

public class Model {
   static final Map<Integer, Model> loaded = new HashMap<Integer, Model>();
   int[] verticesX = new int[0];
   int[] verticesY = new int[0];
   int[] verticesZ = new int[0];
   int[] faceColors = new int[0];
   public int[][] vertexGroups;
   public int[][] faceGroups;
   boolean skeletonPrepared;
   int frame = -1;
   int nextFrame = -1;
   int frameLength;
   int frameElapsed;
   int lightAmbient;
   int lightContrast;

   public Model(int count, Model[] parts) {
      for (int i = 0; i < count; i++) {
         verticesX = append(verticesX, parts[i].verticesX);
         verticesY = append(verticesY, parts[i].verticesY);
         verticesZ = append(verticesZ, parts[i].verticesZ);
         faceColors = append(faceColors, parts[i].faceColors);
      }
   }

   public Model(boolean shareColors, boolean shareShading, boolean shareTextures, Model source) {
      verticesX = source.verticesX.clone();
      verticesY = source.verticesY.clone();
      verticesZ = source.verticesZ.clone();
      faceColors = shareColors ? source.faceColors : source.faceColors.clone();
   }

   private static int[] append(int[] first, int[] second) {
      int[] joined = new int[first.length + second.length];
      System.arraycopy(first, 0, joined, 0, first.length);
      System.arraycopy(second, 0, joined, first.length, second.length);
      return joined;
   }

   public static Model get(int id) {
      Model model = loaded.get(id);
      return model == null ? null : new Model(false, false, false, model);
   }

   public static boolean isReady(int id) {
      return loaded.containsKey(id);
   }

   public void recolor(int from, int to) {
      for (int i = 0; i < faceColors.length; i++) {
         if (faceColors[i] == from) {
            faceColors[i] = to;
         }
      }
   }

   public void scale(int scaleX, int scaleZ, int scaleY) {
      for (int i = 0; i < verticesX.length; i++) {
         verticesX[i] = verticesX[i] * scaleX / 128;
         verticesY[i] = verticesY[i] * scaleY / 128;
         verticesZ[i] = verticesZ[i] * scaleZ / 128;
      }
   }

   public void rotate90() {
      for (int i = 0; i < verticesX.length; i++) {
         int x = verticesX[i];
         verticesX[i] = verticesZ[i];
         verticesZ[i] = -x;
      }
   }

   public void prepareSkeleton() {
      skeletonPrepared = true;
   }

   public void applyFrame(int frameId) {
      frame = frameId;
   }

   public void applyInterpolatedFrame(int frameId, int nextFrameId, int length, int elapsed) {
      frame = frameId;
      nextFrame = nextFrameId;
      frameLength = length;
      frameElapsed = elapsed;
   }

   public void light(int ambient, int contrast, int x, int y, int z, boolean flat) {
      lightAmbient = ambient;
      lightContrast = contrast;
   }
}
