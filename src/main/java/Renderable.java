/**
 * Base for objects that produce a Model through buildImage.
 */
public abstract class Renderable {

   public abstract Model buildImage();
}
