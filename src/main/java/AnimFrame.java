/**
 * Plays a one-off graphic effect at a fixed spot. The constructor looks up the effect's frame set
 * and records a start time. advance adds elapsed ticks and steps through frames. buildImage
 * returns a copy of the effect's model posed for the current frame, then scaled, rotated and lit.
 * Once frameIndex runs past the last frame it wraps to 0 and finished becomes true; after that,
 * buildImage skips posing. nextIndex is the frame blended toward when Client.smoothAnimations is
 * on.
 */
final class AnimFrame extends Renderable {
   private int nextIndex;
   public final int originX;
   public final int originY;
   public final int spanWidth;
   public final int spanHeight;
   /**
    * Start time: the caller's current time plus its delay, in the caller's units.
    */
   public final int totalTime;
   public boolean finished = false;
   private final GraphicEffect frameSet;
   private int frameIndex;
   /**
    * Ticks spent in the current frame; advance carries any excess over into later frames.
    */
   private int elapsed;

   public AnimFrame(int originX, int currentTime, int delay, int effectId, int spanHeight, int spanWidth, int originY) {
      frameSet = GraphicEffect.cache[effectId];
      this.originX = originX;
      this.originY = originY;
      this.spanWidth = spanWidth;
      this.spanHeight = spanHeight;
      totalTime = currentTime + delay;
      // Frame to blend toward next; a one-frame animation blends frame 0 with itself.
      nextIndex = frameSet.animation.frameCount > 1 ? 1 : 0;
      finished = false;
   }

   @Override
   public Model buildImage() {
      Model source = frameSet.getModel();
      if (source == null) {
         return null;
      } else {
         int frameId = frameSet.animation.frameIds[frameIndex];
         int nextFrameId = 0;
         int frameLength = 0;
         if (Client.smoothAnimations) {
            nextFrameId = frameSet.animation.frameIds[nextIndex];
            frameLength = frameSet.animation.frameDelays[frameIndex];
         }

         Model image = new Model(true, FrameData.isEmpty(frameId), false, source);
         if (!finished) {
            image.prepareSkeleton();
            if (Client.smoothAnimations) {
               image.applyInterpolatedFrame(frameId, nextFrameId, frameLength, elapsed);
               if (Settings2.altMode) {
                  image.applyFrame(frameId);
               }
            } else {
               image.applyFrame(frameId);
            }

            image.vertexGroups = null;
            image.faceGroups = null;
         }

         // Scaling is skipped when both factors equal 128; the horizontal factor is passed for the
         // first two axes.
         if (frameSet.scaleHorizontal != 128 || frameSet.scaleVertical != 128) {
            image.scale(frameSet.scaleHorizontal, frameSet.scaleHorizontal, frameSet.scaleVertical);
         }

         // Only 90, 180 and 270 take effect, as one to three quarter turns; any other nonzero
         // value leaves the model unrotated.
         if (frameSet.rotation != 0) {
            if (frameSet.rotation == 90) {
               image.rotate90();
            }

            if (frameSet.rotation == 180) {
               image.rotate90();
               image.rotate90();
            }

            if (frameSet.rotation == 270) {
               image.rotate90();
               image.rotate90();
               image.rotate90();
            }
         }

         // The effect's ambient and contrast are offsets added to bases of 64 and 850.
         image.light(64 + frameSet.ambient, 850 + frameSet.contrast, -30, -50, -30, true);
         return image;
      }
   }

   /**
    * Moves forward while elapsed exceeds the current frame's length, taking off length+1 per step,
    * so one call can pass several frames. Example: lengths 3, 5, 4, elapsed 0, delta 10: 10>3
    * gives elapsed 6 on frame 1, then 6>5 gives elapsed 0 on frame 2.
    */
   public void advance(int delta) {
      boolean flag = Settings2.altMode;
      elapsed += delta;
      int state;
      if (flag) {
         state = 0;
      } else {
         state = 1;
      }
      label33: while (true) {
         if (state != 0) {
            if (elapsed <= frameSet.animation.getFrameLength(frameIndex)) {
               return;
            }

            state = 0;
            continue;
         }

         elapsed -= frameSet.animation.getFrameLength(frameIndex) + 1;
         ++frameIndex;
         // Running past the last frame wraps to frame 0 and marks the effect finished.
         if (frameIndex >= frameSet.animation.frameCount && (frameIndex < 0 || frameIndex >= frameSet.animation.frameCount)) {
            frameIndex = 0;
            finished = true;
         }

         nextIndex = frameIndex + 1;
         // With smoothing, the blend target wraps to frame 0 after the last frame.
         if (Client.smoothAnimations && nextIndex >= frameSet.animation.frameCount && nextIndex >= frameSet.animation.frameCount) {
            nextIndex = 0;
            state = 1;
            continue label33;
         }

         state = 1;
      }
   }
}
