/*
 * Shows a chapter cutscene. load reads one chapter's section of a text resource into fields:
 * background color, an optional still or scrolling image, an optional animation, wrapped text in a
 * box, the follow-up scene and an effect type. paint redraws everything each frame and also moves
 * the state forward (the image offset scrollX, the flash timer and the text position
 * contentBottom). handleKey reads contentBottom to decide whether the confirm key may leave yet.
 * Leaving goes through exitChapter, which changes scene or opens another chapter, then frees the
 * star and flower effects. paint and handleKey expect a load that returned true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//章节过场画面：背景、动画与滚动文字
public final class ChapterView
{
  
	private int bgColor;
	
	private String title;
	private Image contentImage;
	
	private String contentLines[];
	private short contentBox[];
	
	private short nextScene[];
	
	private Sprite2 animPlayer;
	private short avPos[];
	
	private byte contentShowType;
	private int contentColor;
	
	private SnowEffect snowEffect;
	
	private byte moveType;
	private byte otherMoveType;

	private byte scrollSpeed = 1;
	private byte scrollOffset;
	private short contentBottom;
	
	private long nowTime;
	private long lastFlashTime;
	private int scrollX;
	
	private int shadowColor = 0x9cdaf9;
	private int highlightColor = 0x1a3f53;
	
	private byte titleBytes[];
	private boolean titleLoaded = true;
	
	public ChapterView()
	{
	}
	
	/**
	 * Returns false only when the chapter's section is missing; every later value is looked up
	 * inside that section, and music starts only after all resources are loaded.
	 */
	public final boolean load(String fileName, int chapter)
	{
		
		Main.instance.stopMusic();
		
		GameScreen.releaseStars();
		
		// With no-cache mode on, the cache is purged before this chapter's resources are read, and
		// purged again on the failure path.
		if(GameConfig.noCache)
			ResourceCache.purge(0);
		
		String content;

		String chapterContent;
		// The section is the text between "chapterN:" and "chapterNEnd"; for chapter 3 that is
		// "chapter3:" to "chapter3End". When it is missing, no field is set.
		if((chapterContent = ResourceUtils.extractBetween(content = ResourceUtils.readTextResource(fileName), new StringBuffer().append("chapter").append(chapter).append(":").toString(), new StringBuffer().append("chapter").append(chapter).append("End").toString())) != null)
		{
			
			String music = ResourceUtils.getConfigValue(chapterContent, "music");
			
			bgColor = ResourceUtils.parseInt(ResourceUtils.getConfigValue(chapterContent, "bgColor"));
			
			title = ResourceUtils.getConfigValue(chapterContent, "title");
			// Title bytes are loaded only for image-file titles, and their presence decides
			// whether paint draws the text and skip hint.
			if(title != null && (title.endsWith(".png") || title.endsWith(".gf")))
				titleBytes = ResourceCache.loadBytes(title, 1);
			
			ResourceUtils.getConfigShort(chapterContent, "titleY");
			ResourceUtils.getConfigValue(chapterContent, "subtitle");
			ResourceUtils.getConfigShort(chapterContent, "subtitleY");
			ResourceUtils.getConfigInt(chapterContent, "titleCor");
			ResourceUtils.getConfigInt(chapterContent, "subtitleCor");
			String contentImgPath = ResourceUtils.getConfigValue(chapterContent, "contentImg");
			ResourceUtils.getShortArrayConfig(chapterContent, "contentImgPos");
			
			moveType = ResourceUtils.getConfigByte(chapterContent, "move");
			otherMoveType = ResourceUtils.getConfigByte(chapterContent, "otherMoveType");
			
			if(contentImgPath != null && !contentImgPath.equals(""))
			{
				// A ".map" path is composed from layers; any other non-empty path is loaded as a
				// cached image.
				if(contentImgPath.endsWith(".map"))
					contentImage = ResourceUtils.createImageFromLayers(contentImgPath);
				else
					contentImage = ResourceCache.loadImage(contentImgPath, 0);
			}
			
			String animPath = ResourceUtils.getConfigValue(chapterContent, "av");
			avPos = ResourceUtils.getShortArrayConfig(chapterContent, "avPos");
			
			// Here avPos must hold at least two values, because its first two entries place the
			// animation.
			if(animPath != null && !animPath.equals("") && animPath.endsWith(".av"))
			{
				animPlayer = new Sprite2();
				animPlayer.loadSheetWithPath(animPath, "pics", 0);
				
				animPlayer.setPosition(avPos[0], avPos[1]);
				animPlayer.setSequence(3);
			}
			
			String contentText = ResourceUtils.extractBetween(chapterContent, "content:", "contentEnd");
			
			short contentPos[] = ResourceUtils.getShortArrayConfig(chapterContent, "contentPos");
			nextScene = ResourceUtils.getShortArrayConfig(chapterContent, "nextScene");
			
			contentShowType = ResourceUtils.getConfigByte(chapterContent, "contentShowType");
			
			contentColor = ResourceUtils.parseInt(ResourceUtils.getConfigValue(chapterContent, "contentColor"));
			
			if(contentShowType == 2)
			{
			}
			else
			{
				if(contentPos != null)
				{
					// More than two values are taken as a full box: x, y, width, height.
					if(contentPos.length > 2)
						contentBox = contentPos;
					else
					{
						//只给出x,y时，宽高按屏幕尺寸推算
						contentBox = new short[4];
						contentBox[0] = contentPos[0];
						contentBox[1] = contentPos[1];
						// The width leaves the same margin on both sides, and the height stops one
						// font line above the screen bottom. For a 240x320 screen, pos (10, 20)
						// and font height 16, this gives width 220 and height 284.
						contentBox[2] = (short)(GameView.instance.width - (contentBox[0] << 1));
						contentBox[3] = (short)(GameView.instance.height - ResourceUtils.fontHeight - contentBox[1]);
					}
				}
				else
				{
					// With no position given, a 10-pixel margin is used. On 240x320 with font
					// height 16, the box is (10, 10, 220, 294).
					final int PADDING = 10;
					contentBox = new short[4];
					contentBox[0] = PADDING;
					contentBox[1] = PADDING;
					contentBox[2] = (short)(GameView.instance.width - (contentBox[0] << 1));
					contentBox[3] = (short)(GameView.instance.height - ResourceUtils.fontHeight - PADDING);
				}
				// The text starts at the box's bottom edge, and paint moves it upward from there.
				contentBottom = (short)(contentBox[1] + contentBox[3]);
				
				// Lines are split on CRLF and wrapped to the box width.
				contentLines = ResourceUtils.splitAndWrapLines(contentText, "\r\n", contentBox[2]);
			}
			
			if(otherMoveType == 3)
			{
				snowEffect = new SnowEffect();
				// The flake count scales with screen width: 50 at width 240, and 36 at width 176
				// (8800 / 240 rounded down).
				int snowNum = 50 * GameView.instance.width / 240;
				snowEffect.spawn(0, 0, GameView.instance.width, GameView.instance.height, snowNum);
			}
			
			Main.instance.playMusic(music, -1, GameConfig.volume);
		}
		else
		{
			if(GameConfig.noCache)
				ResourceCache.purge(0);
			
			return false;
		}
		return true;
	}
	
	/**
	 * Layers are drawn back to front: fill, image, flash, animation, text and hints, then stars,
	 * flowers or snow on top.
	 */
	public final void paint(Graphics graphics)
	{
		
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
		
		if(contentImage != null)
		{
			if(moveType == 1)
			{
				// scrollX falls by 2 every other frame and is wrapped by the screen width. At
				// width 240, scrollX -250 gives an x of -10 and a width argument of 250.
				if(GameView.instance.frameCounter % 2 == 0)
					scrollX -= 2;
				TransitionView.drawTiledRow(graphics, scrollX%GameView.instance.width, 0, GameView.instance.width - scrollX%GameView.instance.width, contentImage);
			}
			else
				graphics.drawImage(contentImage, 0, 0, 20);
		}
		
		if(otherMoveType == 3)
		{
			// Each cycle lasts 3500 ms from lastFlashTime and has three 100 ms white flashes, at
			// 3000, 3200 and 3400 ms. Because lastFlashTime starts at 0, the first frame only
			// resets the timer.
			nowTime = System.currentTimeMillis();
			if(nowTime - lastFlashTime > 3000 && nowTime - lastFlashTime < 3100)
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
			}
			else if(nowTime - lastFlashTime >= 3200 && nowTime - lastFlashTime < 3300)
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
			}
			else if(nowTime - lastFlashTime >= 3400 && nowTime - lastFlashTime < 3500)
			{
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
			}
			else if(nowTime - lastFlashTime >= 3500)
				lastFlashTime = nowTime;
		}
		
		if(animPlayer != null)
		{
			animPlayer.draw(graphics);
			if(GameView.instance.frameCounter % 2 == 0)
				animPlayer.nextFrame(true);
		}
		
		// Text and the skip hint are drawn only when no title bytes were loaded or titleLoaded is
		// false.
		if((titleBytes != null && !titleLoaded) || titleBytes == null)
		{
			//contentShowType为1时文字向上滚动
			if(contentShowType == 2)
			{
			}
			else if(contentShowType == 1)
			{
				if(contentLines != null && contentBox != null)
				{
					// Holding key 6 or 8 raises the step from 1 to 6 pixels every other frame.
					if(ResourceUtils.containsInt(GameView.instance.keyBuffer, 6) || ResourceUtils.containsInt(GameView.instance.keyBuffer, 8))
						scrollOffset = 5;
					else
						scrollOffset = 0;
					
					// The clip is widened 5 pixels on each side, which keeps outlined glyphs at
					// the box edges whole.
					graphics.setClip(contentBox[0]-5, contentBox[1], contentBox[2]+10, contentBox[3]);
					
	        short yOffset  = 0;
					
					graphics.setColor(contentColor);
					for(int i=0;contentLines != null && i < contentLines.length;i++)
					{
						
						// Line i sits at contentBottom plus i line heights (font height + 2). Only
						// lines within one line height of the box are drawn.
						if(yOffset + contentBottom > contentBox[1] - (ResourceUtils.fontHeight + 2) && yOffset + contentBottom < contentBox[1] + contentBox[3] + (ResourceUtils.fontHeight + 2))
						{
							
							if (GameConfig.outlineText)
							{
								ResourceUtils.drawOutlinedString(graphics, contentLines[i], contentBox[0], contentBottom + (ResourceUtils.fontHeight + 2) * i, shadowColor, highlightColor, Graphics.LEFT | Graphics.TOP);
							}
							else
							{
								graphics.setColor(shadowColor);
								graphics.drawString(contentLines[i], contentBox[0], contentBottom + (ResourceUtils.fontHeight + 2) * i, Graphics.LEFT | Graphics.TOP);
							}
						}
						yOffset = (short) (yOffset + ResourceUtils.fontHeight + 2);
						
					}
					
					graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
					
					if(GameView.instance.frameCounter % 2 == 0)
						contentBottom -= (scrollSpeed + scrollOffset);
					
					// All text has scrolled past the box top once contentBottom drops below the
					// top minus the total text height. With top 10, 20 lines and font height 16,
					// that is below -350. The continue prompt then replaces the skip hint.
					if(contentBottom < contentBox[1] - (contentLines.length * (ResourceUtils.fontHeight + 2)))
					{
						//显示: 按确定键继续
						ResourceUtils.drawOutlinedString(graphics, "按确定键继续", GameView.instance.getWidth()/2, GameView.instance.getHeight() - 2, 0xFF4D00, 0xffffff, Graphics.HCENTER | Graphics.BOTTOM);
					}
					else
					{
						// On the listed device models, the skip hint sits at the bottom-left and
						// no touch hit box is set.
						if(GameConfig.deviceModel.equals("E2") || GameConfig.deviceModel.equals("E398") || GameConfig.deviceModel.equals("L7") || GameConfig.deviceModel.equals("L6") || GameConfig.deviceModel.equals("K1")||GameConfig.deviceModel.equals("V8")||GameConfig.deviceModel.equals("V600"))
							ResourceUtils.drawOutlinedString(graphics, "跳过", 2, GameView.instance.getHeight() - 2, 0xFF4D00, 0xffffff, Graphics.LEFT | Graphics.BOTTOM);
						else
						{
							ResourceUtils.drawOutlinedString(graphics, "跳过", GameView.instance.getWidth() - 2, GameView.instance.getHeight() - 2, 0xFF4D00, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);

							// The touch hit box covers the right-aligned skip label plus a 2-pixel
							// margin, one font line high.
							if(GameConfig.touchScreen)
								Drawing.drawingHitBox = new int[] { GameView.instance.width - ResourceUtils.defaultFont.stringWidth("跳过") - 2, GameView.instance.height - ResourceUtils.fontHeight, ResourceUtils.defaultFont.stringWidth("跳过") + 2, ResourceUtils.fontHeight };
						}
					}
				}
			}
			else if(GameConfig.deviceModel.equals("E2") || GameConfig.deviceModel.equals("E398") || GameConfig.deviceModel.equals("L7") || GameConfig.deviceModel.equals("L6") || GameConfig.deviceModel.equals("K1")||GameConfig.deviceModel.equals("V8")||GameConfig.deviceModel.equals("V600"))
			{
				ResourceUtils.drawOutlinedString(graphics, "跳过", 2, GameView.instance.getHeight() - 2, 0xFF4D00, 0xffffff, Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				ResourceUtils.drawOutlinedString(graphics, "跳过", GameView.instance.getWidth() - 2, GameView.instance.getHeight() - 2, 0xFF4D00, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);

				if(GameConfig.touchScreen)
					Drawing.drawingHitBox = new int[] { GameView.instance.width - ResourceUtils.defaultFont.stringWidth("跳过") - 2, GameView.instance.height - ResourceUtils.fontHeight, ResourceUtils.defaultFont.stringWidth("跳过") + 2, ResourceUtils.fontHeight };
			}
		}
		
		if(otherMoveType == 1)
		{
			// The star field extends 5 pixels past each screen edge.
			GameScreen.drawStars(graphics, -5, -5, GameView.instance.width + 10, GameView.instance.height + 10, 40, 1, 2);
		}
		else if(otherMoveType == 2)
		{
			MainMenu.drawFloatingFlowers(graphics, 0, 0, GameView.instance.width, GameView.instance.height);
		}
		
		if(snowEffect != null && otherMoveType == 3)
			snowEffect.draw(graphics);
	}
	
	/**
	 * The soft-right key leaves in every show type, except type 1 with no text loaded.
	 */
	public final void handleKey(int keyCode)
	{
		if(contentShowType == 2)
		{
			if(keyCode != 8 && keyCode == KeyMap.softRightCode)
			{
				exitChapter();
				return;
			}
		}
		else if(contentShowType == 1)
		{
			if(contentLines != null && contentBox != null)
			{
				if(keyCode == 8)
				{
					// Key 8 leaves only once contentBottom is below the top minus lines × font
					// height. With top 10, 20 lines and font height 16, that is below -310.
					if(contentBottom < contentBox[1] - (contentLines.length * ResourceUtils.fontHeight))
					{
						exitChapter();
						return;
					}
				}
				else
				{
					if(keyCode == KeyMap.softRightCode)
					{
						exitChapter();
						return;
					}
				}
			}
		}
		else
		{
			if(keyCode == KeyMap.softRightCode)
			{
				exitChapter();
				return;
			}
		}
	}
	
	private void exitChapter()
	{
		// nextScene[0] selects the exit: 1 runs the scene event and drops this view from the game
		// screen, and 2 opens the chapter numbered nextScene[1]. Other values change no scene, but
		// the effects are still freed.
		if(nextScene != null)
		{
			if(nextScene[0] == 1)
			{
				runSceneEvent();
				
				GameView.instance.gameScreen.chapterView = null;
			}
			else if(nextScene[0] == 2)
			{
				GameView.instance.gameScreen.openChapter((byte)nextScene[1]);
			}
		}
		else
			runSceneEvent();
		
		GameScreen.releaseStars();
		
		MainMenu.releaseFlowers();
		
		if(GameConfig.noCache)
		{
			ResourceCache.purge(0);
		}
	}
	
	private void runSceneEvent()
	{
		// At least three entries are needed: nextScene[1] is the scene and nextScene[2] a byte
		// argument. keepChapter is set before changeScene runs. The script then advances even when
		// no scene change took place.
		if(nextScene != null && nextScene.length >= 3)
		{
			GameView.instance.gameScreen.keepChapter = true;
			GameView.instance.gameScreen.changeScene(nextScene[1], (byte)nextScene[2]);
		}
		if(GameView.instance.gameScreen.script != null)
			GameView.instance.gameScreen.script.advanceScript(0);
	}
}
