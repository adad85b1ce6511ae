/*
 * Plays the start-up logo sequence. Each resource has a duration and a background colour, all
 * taken from ExtraLinks when it has a logo list and from GameConfig otherwise. draw loads each
 * resource the first time its index is shown, paints it over the background, and calls advance.
 * advance moves to the next entry after its duration and, after the last entry, opens the sound
 * settings or the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen2 {
   private Image image;
   private Sprite2 animation;
   /**
    * One flag per entry, so each resource is loaded only once. draw relies on this array and
    * resourceNames being set.
    */
   private boolean[] loaded;
   private byte index;
   private String[] resourceNames;
   private short[] durations;
   private int[] bgColors;
   private long startTime;
   private boolean timerStarted;

   public LoadingScreen2() {
      if (ExtraLinks.logo != null) {
         this.resourceNames = ExtraLinks.logo;
         this.durations = ExtraLinks.logoTime;
         this.bgColors = ExtraLinks.logoBgColor;
      } else {
         this.resourceNames = GameConfig.logo;
         this.durations = GameConfig.logoTime;
         this.bgColors = GameConfig.logoBgColor;
      }

      if (this.resourceNames != null) {
         this.loaded = new boolean[this.resourceNames.length];
      }

   }

   public final void draw(Graphics g) {
      if (this.bgColors != null) {
         // bgColors and durations are indexed in step with resourceNames.
         g.setColor(this.bgColors[this.index]);
      } else {
         g.setColor(16748544);
      }

      g.setClip(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
      g.fillRect(0, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
      if (!this.loaded[this.index]) {
         // Extension checks ignore case. An .av entry becomes an animation centred on screen, and
         // a .gf or .png entry becomes an image.
         if (this.resourceNames[this.index].toLowerCase().endsWith(".av")) {
            this.animation = new Sprite2();
            this.animation.loadSheet(this.resourceNames[this.index], 1);
            this.animation.setPosition(GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2);
         } else if (this.resourceNames[this.index].toLowerCase().endsWith(".gf") || this.resourceNames[this.index].toLowerCase().endsWith(".png")) {
            this.image = ResourceCache.loadImage(this.resourceNames[this.index], 0);
            // Replaced by advance's first call on this same draw, which restarts the timer.
            this.startTime = System.currentTimeMillis();
         }

         this.loaded[this.index] = true;
      }

      if (!this.resourceNames[this.index].toLowerCase().endsWith(".gf") && !this.resourceNames[this.index].toLowerCase().endsWith(".png")) {
         if (this.resourceNames[this.index].toLowerCase().endsWith(".av") && this.animation != null) {
            this.animation.draw(g);
            // The timer starts only once sequence 0 reaches its last frame, so an entry's duration
            // is added to its play time.
            if (this.animation.getFrame() < this.animation.getFrameCountFor(0) - 1) {
               if (GameView.instance.frameCounter % 3 == 0) {
                  this.animation.nextFrame(false);
               }
            } else {
               this.advance();
            }

         }
      } else {
         if (this.image != null) {
            // Anchor 3 centres the image on the screen.
            g.drawImage(this.image, GameView.instance.getWidth() / 2, GameView.instance.getHeight() / 2, 3);
         }

         this.advance();
      }
   }

   /**
    * The first call only records the start time. Later calls compare the elapsed milliseconds with
    * durations[index], so a duration of 2000 shows the entry for just over two seconds after that
    * first call. Moving on clears timerStarted so the next entry times itself afresh.
    */
   private void advance() {
      if (!this.timerStarted) {
         this.startTime = System.currentTimeMillis();
         this.timerStarted = true;
      } else if (System.currentTimeMillis() - this.startTime > (long)this.durations[this.index]) {
         if (this.index < this.resourceNames.length - 1) {
            ++this.index;
            this.timerStarted = false;
         } else if (GameConfig.allowMusic) {
            Main.instance.showSoundSet();
         } else {
            Main.instance.showMenu();
         }
      }

   }
}
