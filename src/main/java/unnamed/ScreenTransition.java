/*
 * Draws black full-screen wipes in four styles, moving one step on each paint call. startExit or
 * startEnter sets a direction flag and a starting progress; paint draws by type and progress,
 * updates progress, and calls finishExit or finishEnter once the style's end value is passed.
 * finishEnter either hides some actors and advances the story script or starts loading on the game
 * screen; finishExit may show those actors again. Both read and clear flags on StoryScriptPlayer
 * and reach the screen through GameView.instance, and paint draws nothing for type values other
 * than 0 to 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenTransition {
	private static byte TYPE_SLIDE = 0;
	private static byte TYPE_GRID = 1;
	private static byte TYPE_COLUMNS = 2;
	private static byte TYPE_ROWS = 3;
	static byte DEFAULT_TYPE = 4;
	private byte type;
	private boolean exiting;
	private boolean entering;
	private int progress;
	/**
	 * Pixel size of grid cells and the width or height of column and row strips.
	 */
	private int cellSize = 30;

	public final void setType(int type) {
		this.type = (byte)type;
	}
	
	/**
	 * Only slide and grid set a start value here; columns and rows go on from the current
	 * progress, which finishEnter leaves at 0.
	 */
	public final void startExit() {
		exiting = true;
		entering = false;
		if (type == TYPE_SLIDE) {
			progress = 0;
		} else if (type == TYPE_GRID) {
			progress = this.cellSize;
		}
	}

	/**
	 * Slide starts one screen width left of the screen, so the solid block begins fully off
	 * screen.
	 */
	public final void startEnter() {
		exiting = false;
		entering = true;
		if (this.type == TYPE_SLIDE) {
			progress = -GameView.instance.getWidth();
		} else {
			progress = 0;
		}
	}

	public final boolean isRunning() {
		return exiting || entering;
	}

	public final void paint(Graphics g) {
		g.setColor(0x000000);
		if (this.type == TYPE_SLIDE) {
			if (exiting) {
				// Stripes 4, 8, 12 and 16 pixels wide at 20-pixel steps lead a solid block from
				// progress+80; with width 240 progress runs 0, 20, ... 240, then 260 ends it.
				g.fillRect(progress, 0, 4, GameView.instance.getHeight());
				g.fillRect(progress + 20, 0, 8, GameView.instance.getHeight());
				g.fillRect(progress + 40, 0, 12, GameView.instance.getHeight());
				g.fillRect(progress + 60, 0, 16, GameView.instance.getHeight());
				g.fillRect(progress + 80, 0, GameView.instance.getWidth(), GameView.instance.getHeight());
				progress = progress + 20;
				if (progress > GameView.instance.getWidth()) {
					finishExit();
				}
			} else if (entering) {
				// Checked before drawing, so the frame where progress reached 0 still paints the
				// full cover.
				if (progress >= 0) {
					finishEnter();
				}
				g.fillRect(progress, 0, 4, GameView.instance.getHeight());
				g.fillRect(progress + 20, 0, 8, GameView.instance.getHeight());
				g.fillRect(progress + 40, 0, 12, GameView.instance.getHeight());
				g.fillRect(progress + 60, 0, 16, GameView.instance.getHeight());

				// Solid block spans progress to progress+width, with mirrored stripes trailing
				// past its right edge.
				g.fillRect(progress, 0, GameView.instance.getWidth(), GameView.instance.getHeight());

				g.fillRect(progress + GameView.instance.getWidth() + 20 - 16, 0, 16, GameView.instance.getHeight());
				g.fillRect(progress + GameView.instance.getWidth() + 40 - 12, 0, 12, GameView.instance.getHeight());
				g.fillRect(progress + GameView.instance.getWidth() + 60 - 8, 0, 8, GameView.instance.getHeight());
				g.fillRect(progress + GameView.instance.getWidth() + 80 - 4, 0, 4, GameView.instance.getHeight());

				// Clamps the last step to exactly 0, e.g. width 230: -230, -210, ... -10, then 0.
				if (progress + 20 > 0) {
					progress = 0;
				} else {
					progress = progress + 20;
				}
			}
		} else if (this.type == TYPE_GRID) {
			// One extra cell per axis covers partial cells, e.g. width 240 with cellSize 30 gives
			// 9.
			byte cols = (byte)(GameView.instance.width/cellSize + 1);
			byte rows = (byte)(GameView.instance.height/cellSize + 1);
			if (exiting) {
				for (int i = 0; i < cols; i++) {
					for (int j = 0; j < rows; j++) {
						// Squares shrink by 3 each frame from cellSize: 30, 27, ... 0, then -3
						// ends the exit; entering grows until it passes cellSize.
						g.fillRect(i* cellSize, j* cellSize, progress, progress);
					}
				}
				progress -= 3;
				if (progress < 0) {
					finishExit();
				}
			} else if (entering) {
				for (int i = 0; i < cols; i++) {
					for (int j = 0; j < rows; j++) {
						g.fillRect(i* cellSize, j* cellSize, progress, progress);
					}
				}
				progress += 3;
				if (progress > cellSize) {
					progress = 0;
					finishEnter();
				}
			}
		} else if (this.type == TYPE_COLUMNS) {
			// Rounds up, e.g. width 250 gives 8 plus 1 for the remainder.
			int cols = GameView.instance.width/cellSize;
			if (GameView.instance.width % cellSize != 0) cols +=1;
			
			if (this.exiting) {
				for (int i=0;i<cols;i++) {
					// Widths at or below zero draw nothing, so the two extra steps up to
					// cellSize+6 add blank frames.
					g.fillRect(i * cellSize, 0, cellSize-progress, GameView.instance.height);
				}
				this.progress += 3;
				if (progress >= cellSize+6) finishExit();
			} else if (this.entering) {
				for (int i=0;i<cols;i++) {
					g.fillRect(i * cellSize, 0, progress, GameView.instance.height);
				}
				this.progress += 3;
				if (progress >= cellSize+6) {
					this.progress = 0;
					finishEnter();
				}
			}
		} else if (this.type == TYPE_ROWS) {
			if (this.exiting) {
				// Floor division, so a bottom strip shorter than cellSize is not drawn.
				int rows = GameView.instance.height/cellSize;
				for (int i=0;i<rows;i++) {
					// Row i counted from the bottom is i pixels shorter, which staggers the rows;
					// the clip matches each rectangle.
					g.setClip(0, (rows-1-i) * cellSize, GameView.instance.width, cellSize-progress-i);
					g.fillRect(0, (rows-1-i) * cellSize, GameView.instance.width, cellSize-progress-i);
				}
				this.progress += 3;
				if (progress >= cellSize+6) finishExit();
			} else if (this.entering) {
				int rows = GameView.instance.height/cellSize;
				for (int i=0;i<rows;i++) {
					// Rows grow from the top, each one pixel behind the row above.
					g.setClip(0, i * cellSize, GameView.instance.width, progress-i);
					g.fillRect(0, i * cellSize, GameView.instance.width, progress-i);
				}
				this.progress += 3;
				if (progress >= cellSize+6) {
					this.progress = 0;
					finishEnter();
				}
			}
		}
	}

	/**
	 * When hideMonsters is set, hides every sprite with facing 1 whose Actor aiMode is 3, clears
	 * the flag and advances the script; otherwise starts loading.
	 */
	private void finishEnter() {
		this.progress = 0;
		entering = false;
		if (StoryScriptPlayer.hideMonsters) {
			int i =0;
			while (GameView.instance.gameScreen.spriteLayer != null && GameView.instance.gameScreen.spriteLayer.objects != null && i < GameView.instance.gameScreen.spriteLayer.objects.length) {
				if (GameView.instance.gameScreen.spriteLayer.objects[i] != null && GameView.instance.gameScreen.spriteLayer.objects[i].facing == 1) {
					byte es = ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode;
					if (es == 3) {
						GameView.instance.gameScreen.spriteLayer.objects[i].visible = false;
					}
				}
				i++;
			}
			StoryScriptPlayer.hideMonsters = false;
			if (GameView.instance.gameScreen.script != null) GameView.instance.gameScreen.script.advanceScript(0);
		} else {
			GameView.instance.gameScreen.startLoading();
		}
	}

	private void finishExit() {
		this.exiting = false;
		// Does nothing more unless showMonsters is set; then it reveals the same actors
		// finishEnter hides.
		if (StoryScriptPlayer.showMonsters) {
			StoryScriptPlayer.showMonsters = false;
			if (GameView.instance.gameScreen.spriteLayer != null && GameView.instance.gameScreen.spriteLayer.objects != null) {
				for (short i = 0; i < GameView.instance.gameScreen.spriteLayer.objects.length; i++) {
					if (GameView.instance.gameScreen.spriteLayer.objects[i] != null) {
						if (GameView.instance.gameScreen.spriteLayer.objects[i].facing == 1) {
							byte es = ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode;
							if (es == 3) {
								GameView.instance.gameScreen.spriteLayer.objects[i].visible = true;
							}
						}
					}
				}
			}
			if (GameView.instance.gameScreen.script != null) GameView.instance.gameScreen.script.advanceScript(0);
		}
	}
}
