/*
 * Shows an animation above an actor, stepping one frame per draw until the last frame. It then
 * marks itself dead in the game screen's bubble layer and advances the script with argument 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EmotionBubble extends Sprite {
   /**
    * A negative value replays the animation from frame 0, counting up by one per replay until it
    * reaches zero. At the default of 0 the animation finishes after one run.
    */
   private short delayCounter;
   Actor target;

   public EmotionBubble(Actor target, Sprite2 animation) {
      this.target = target;
      this.owner = animation;
   }

   public final short[] getFrameBounds(int frame) {
      return null;
   }

   public final void draw(Graphics g) {
      // The bubble sits 6 pixels right of the target; y is posY minus the target's health field
      // plus 3.
      short x = (short)(this.target.posX + 6);
      short y = (short)(this.target.posY - this.target.health + 3);
      this.owner.setPosition(x, y);
      this.owner.draw(g);
      if (this.owner.getFrame() < this.owner.getFrameCount() - 1) {
         this.owner.nextFrame(false);
      } else {
         if (this.delayCounter < 0) {
            ++this.delayCounter;
            this.owner.setFrame(0);
            return;
         }

         // Animation finished: mark this effect as dead in the active effect list.
         for(short i = 0; GameView.instance.gameScreen.bubbleLayer != null && GameView.instance.gameScreen.bubbleLayer.sprites != null && i < GameView.instance.gameScreen.bubbleLayer.sprites.length; ++i) {
            if ((EmotionBubble)GameView.instance.gameScreen.bubbleLayer.sprites[i] == this) {
               ((EmotionBubble)GameView.instance.gameScreen.bubbleLayer.sprites[i]).dead = true;
               GameView.instance.gameScreen.script.advanceScript(2);
            }
         }
      }

   }

   public final void drawOverlay(Graphics g) {
   }

   public final short[] getBounds() {
      return null;
   }
}
