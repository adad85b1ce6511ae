/*
 * Runs work on a background thread while draw paints a matching screen. In mode 0, run loads
 * resources for whichever screen is active, and draw shows a random tip and an animation whose x
 * follows progress. In any other mode, run writes save slot savedCount and draw shows a two-line
 * wait box. Callers set mode, savedCount and progress around start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class LoadingScreen implements Runnable {
   byte mode;
   byte savedCount;
   private Thread thread;
   byte progress;
   private byte shownProgress;
   private String[] tips;
   private Sprite2 animation;

   public LoadingScreen() {
      // mode is still 0 at this point, so every instance loads the animation.
      if (this.mode == 0) {
         (this.animation = new Sprite2()).loadSheetWithPath("/av/rolefly01.av", "/av/pics", 0);
      }

   }

   public final void start() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void run() {
      // The options screen takes priority over the game screen. Within the game screen, a pending
      // battle is prepared instead of loading the map resources.
      if (this.mode == 0) {
         if (GameView.instance.optionsScreen != null) {
            GameView.instance.optionsScreen.loadResources();
         } else if (GameView.instance.gameScreen != null) {
            if (GameView.instance.gameScreen.battle != null) {
               GameView.instance.gameScreen.battle.prepare();
            } else {
               GameView.instance.gameScreen.loadResources();
            }
         }

         // Resets the state so the next load starts from zero and picks a new tip.
         this.progress = 0;
         this.shownProgress = 0;
         this.tips = null;
      } else {
         GameData.writeRecord(this.savedCount);
         // The slot is shown counting from 1, so savedCount 0 reads as record 1.
         String message = "存储完成，已保存到第 " + (this.savedCount + 1) + " 个记录，谢谢支持！";
         GameView.instance.showDialog(message, (byte)0, 0);
         GameView.instance.gameScreen.menuView.upgradeInfo = null;
      }

   }

   public final void draw(Graphics g) {
      if (this.mode == 0) {
         if (GameData.tips != null && this.tips == null) {
            // A tip is picked once per load and wrapped to the screen width minus 20.
            int tipIndex = Math.abs(GameView.random.nextInt()) % GameData.tips.length;
            this.tips = ResourceUtils.wrapText(GameData.tips[tipIndex], GameView.instance.width - 20);
         }

         g.setColor(0);
         g.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
         this.shownProgress = this.progress;
         if (this.tips != null) {
            g.setColor(16773120);

            int line;
            for(line = 0; line < this.tips.length; ++line) {
               g.drawString(this.tips[line], GameView.instance.width / 2, 10 + line * (ResourceUtils.fontHeight + 2), 17);
            }
         }

         if (this.animation != null) {
            // x runs from 0 up to width - 40; for example, width 240 at progress 50 gives 100. The
            // animation advances on every third game frame.
            this.animation.setPosition((GameView.instance.width - 40) * this.shownProgress / 100, GameView.instance.height);
            this.animation.setSequence(3);
            this.animation.draw(g);
            if (GameView.instance.frameCounter % 3 == 0) {
               this.animation.nextFrame(true);
            }
         }
      } else {
         // The box is five wide characters by two lines, centred, with 8 pixels of panel padding
         // above and below.
         int boxWidth = 5 * ResourceUtils.wideCharWidth;
         int boxHeight = 2 * ResourceUtils.fontHeight;
         int boxX = (GameView.instance.width - boxWidth) / 2;
         int boxY = (GameView.instance.height - boxHeight) / 2;
         GameMenuPanel.drawPanelBackground(g, boxX, boxY - 8, boxWidth, boxHeight + 16);
         g.setColor(16711680);
         g.drawString("存储中", GameView.instance.getWidth() / 2, boxY, 17);
         g.drawString("请稍候", GameView.instance.getWidth() / 2, boxY + ResourceUtils.fontHeight, 17);
      }

   }
}
