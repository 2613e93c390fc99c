/**
 * Carries the mutable state of one moving, animated figure: its animation, pathing and equipment
 * objects, five attachment slots paired by index with five times, a target position and actor, and
 * movement, visibility and combat values. The constructor fixes origin and copies the id into
 * level.
 */
public final class Actor extends Node {
   int id;
   final int originX;
   final int originY;
   final int level;
   public AnimationSequence animationSequence;
   public PathFinder pathFinder;
   public FrameState skeleton;
   public FrameInfo sequenceFrame;
   public SkinFrame skinFrame;
   public Equipment equipment;
   int stance;
   public final Settings[] attachments = new Settings[5];
   final int[] attachmentTimes = new int[5];
   int targetX;
   int targetY;
   boolean moving;
   boolean hidden;
   boolean visible;
   int pathStep;
   int speed;
   int health;
   int combatLevel;
   public Actor target;

   public Actor(int id, int originX, int originY) {
      this.id = id;
      this.level = id;
      this.originX = originX;
      this.originY = originY;
   }
}
