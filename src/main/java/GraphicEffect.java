/**
 * Effect record with a model id, two scales that default to 128, and an animation; getModel looks
 * the model up by id.
 */
public class GraphicEffect {
   public static GraphicEffect[] cache;
   public AnimationSequence animation;
   int modelId;
   int scaleHorizontal = 128;
   int scaleVertical = 128;
   int rotation;
   int ambient;
   int contrast;

   public Model getModel() {
      return Model.get(modelId);
   }
}
