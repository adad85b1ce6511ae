/*
 * Wraps either a still image (type PIC) or an animated sprite (type SPRITE) so both can be drawn,
 * outlined and hit-tested the same way. Hit rectangles are flat arrays of x, y, width and height
 * groups, relative to the node's anchor point. When collision is on in render mode 0, draw for a
 * sprite also redraws the scene's extra actors inside its hit rectangles. getTranslatedRects turns
 * the relative rectangles into screen positions for that overlap test.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 渲染精灵或图片的轻型类<p>
 */
public class SpriteNode{
	
	public static final byte PIC = 0;
	public static final byte SPRITE = 1;
	
	public byte type;
	
	private Image image;
	public Sprite2 sprite;
	private short[] hitRects;
	public short[] bounds;
	
	public SpriteNode() {
	}
	
	public static boolean isSupported() {
		return true;
	}
	
	/**
	 * Stops at the first name that is either "XMessage" or "XConnection" (both accepted without a
	 * lookup) or that Class.forName resolves, and then returns false. It returns true only when no
	 * name is found, including when classNames is null.
	 */
	private static boolean checkClasses() {
		boolean found = false;
		// class name for class reflection
		for (int i = 0; GameConfig.classNames != null && i < GameConfig.classNames.length; i ++) {
			try {
				// try to find the class
				Class c;
				String s = GameConfig.classNames[i];
				c = null;
				if (!s.equals("XMessage") && !s.equals("XConnection")) {
					c = Class.forName(s);
				}
				// found class
				found = true;
				break;
			} catch (ClassNotFoundException cnfe) {
				// didn't find class
			}
		}
		// checks the flag
		if (!found) // all class were not found
		{
			return true;
		}

		return false;
	}
	
	public short[] getBounds() {
		return bounds;
	}
	
	/**<p>
	 * 根据初始的图片和碰撞矩形创建<p>
	 * @param image
	 * @param hitRects
	 */
	public SpriteNode(Image image, short[] hitRects) {
		this.type = 0;
		this.image = image;
		this.hitRects = hitRects;
		if (this.image != null){
			// The bounds match the HCENTER|BOTTOM anchor used in draw. For example, a 32x48 image
			// gives {-16, -48, 32, 48}.
			bounds = new short[]{
				(short)(-this.image.getWidth() / 2),
				(short)(-this.image.getHeight()),
				(short)this.image.getWidth(),
				(short)this.image.getHeight()
			};
		}
	}

	/**<p>
	 * 根据初始的精灵和碰撞矩形创建<p>
	 * 
	 * @param sprite 精灵，允许为空
	 * @param hitRects 碰撞矩形，允许为空
	 */
	public SpriteNode(Sprite2 sprite, short[] hitRects) {
		this.type = 1;
		this.sprite = sprite;
		if (this.sprite != null) {
			bounds = sprite.sheet.getBounds();
		}
		this.hitRects = hitRects;
	}
	
	/**<p>
	 * 渲染该节点。渲染图片时锚点为HCENTER|BOTTOM<p>
	 * 
	 * @param g
	 * @param x
	 * @param y
	 */
	public void draw(Graphics g, int x, int y) {
		switch (type) {
		case PIC: {
			if (image != null) {
				g.drawImage(image, x, y,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		}
		case SPRITE: {
			if (sprite != null) {
				// The sprite's position is overwritten on each draw, so the caller's x and y
				// always win over any stored position.
				sprite.posX = (short)x;
				sprite.posY = (short)y;

				sprite.draw(g);
			
				short[] checkRects;
				if (Scene.instance.extras != null && GameConfig.renderMode == 0
					&& GameConfig.collisionEnabled && !Scene.instance.extras[0].flipped
					&& (checkRects = getTranslatedRects(x, y, Scene.DEFAULT_SIZE)) != null) {

					// sort the extra actors
					Sprite[] actors;
					// With more than one actor, a copy is sorted so the scene's own extras array
					// keeps its order.
					if (Scene.instance.extras.length > 1) {
						actors = new Sprite[Scene.instance.extras.length];
						for (int i = 0; i < Scene.instance.extras.length; i++) {
							actors[i] = Scene.instance.extras[i];
						}
						Scene.sortByDepth(actors, 1);
					} else {
						actors = Scene.instance.extras;
					}
					// redraw the parts of visible actors that overlap the hit rects
					for (int i = 0; i < actors.length; i++) {
						Sprite actor;
						if ((actor = actors[i]).visible) {
							short actX = actor.posX;
							// The actor's own y position is used for the overlap test and redraw.
							int actY = actor.posY;
	
							final int actAction = Scene
									.translate(actor.owner.getSequence());
							short[] actR = actor.owner.getBounds();
							// check intersects
							for (int j = 0; j < checkRects.length - 3; j += 4) {
								if (ResourceUtils.rectsIntersect(checkRects[j], checkRects[j + 1],
										checkRects[j + 2], checkRects[j + 3],
										actX + actR[0], actY + actR[1], actR[2],
										actR[3])) {
									// The clip is saved and then restored after each redraw, so
									// drawing that follows is not confined to the hit rectangle.
									int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g
											.getClipWidth(), clipHeight = g.getClipHeight();
	
									g.setClip(checkRects[j], checkRects[j + 1],
											checkRects[j + 2], checkRects[j + 3]);
									
									if (GameConfig.debug) {
										if (actor.owner.sheet.effectKeys == null) {
											actor.owner.sheet
													.setEffect(80, 2);
										}
										actor.owner.sheet.effectMode = 2;
									}
									
									int frame = actor.owner.getFrame();
									// The frame is clamped to the last frame of the action. For
									// example, frame 5 of a 4-frame action is drawn as frame 3.
									if (frame > actor.owner
											.getFrameCountFor(actAction) - 1) {
										frame = actor.owner
												.getFrameCountFor(actAction) - 1;
									}
									actor.owner.sheet.draw(g,
											actAction, frame, actX, actY, false);
	
									// Debug effect mode 2 applies only to this clipped redraw and
									// is switched back to 0 right after.
									actor.owner.sheet.effectMode = 0;
									g.setClip(clipX, clipY, clipWidth, clipHeight);
								}
							}
						}
					}
				}
			}
			break;
		}
		}
	}
	
	/**<p>
	 * 绘制碰撞矩形轮廓，供调试使用<p>
	 * 
	 * @param g
	 * @param x
	 * @param y
	 */
	public void drawOutline(Graphics g, int x, int y) {
		g.setColor(0xFF0000);
		switch (type) {
		case SpriteNode.PIC: {
			for (int i = 0; hitRects != null && i < hitRects.length; i += 4) {
				g.drawRect(x + hitRects[i], y + hitRects[i + 1],
						hitRects[i + 2], hitRects[i + 3]);
			}
			break;
		}
		case SpriteNode.SPRITE: {
			if (hitRects != null) {
				// A sprite with no hit rectangles falls back to the sprite's own overlay, drawn at
				// the given position.
				for (int i = 0; hitRects != null && i < hitRects.length; i += 4) {
					g.drawRect(x + hitRects[i], y + hitRects[i + 1],
							hitRects[i + 2], hitRects[i + 3]);
				}
			} else if (sprite != null) {
				sprite.posX = (short)x;
				sprite.posY = (short)y;
				sprite.drawOverlay(g);
			}
			break;
		}
		}
	}
	
	/**<p>
	 * 获取精灵节点的碰撞矩形，图片使用hitRects属性值，精灵默认使用Animation.getBoxes返回值<p>
	 * 
	 * @param x
	 * @param y
	 * @param hitMode 为0或1且有hitRects时使用hitRects属性值，否则使用精灵动画的矩形
	 * @return
	 */
	public short[] getTranslatedRects(int x, int y, int hitMode) {
		// Unknown types return null at once. Width and height are left as they are, so hitRects
		// {-8, -20, 16, 20} at (100, 200) becomes {92, 180, 16, 20}.
		short[] r = null;

		switch (this.type) {
		case PIC: {
			if (image != null && hitRects != null) {
				r = new short[hitRects.length];
				System.arraycopy(hitRects, 0, r, 0, hitRects.length);
				for (int i = 0; i < r.length; i += 4) {
					r[i] += x;
					r[i + 1] += y;
				}
			}
			break;
		}
		case SPRITE: {
			break;
		}
		default:
			return r;
		}

		// Hit rectangles are used only for hitMode 0 or 1. They are copied, so the stored relative
		// values never move. Any other mode, or a node with no hit rectangles, uses the sprite
		// sheet's boxes at x and y.
		if (hitRects != null && (hitMode == 1 || hitMode == 0)) {
			r = new short[hitRects.length];
			System.arraycopy(hitRects, 0, r, 0, hitRects.length);
			for (int i = 0; i < r.length; i += 4) {
				r[i] += x;
				r[i + 1] += y;
			}
		} else {
			if (sprite != null) {
				r = sprite.sheet.getBoxes(0, 0, x, y, hitMode, false);
			}
		}

		return r;
	}
	
	/**<p>
	 * 重置该精灵节点<p>
	 */
	public void reset() {
		// Images have nothing to reset; a sprite moves to its next frame with the argument true.
		switch (type) {
		case PIC:
			break;
		case SPRITE:
			if (sprite != null) {
				sprite.nextFrame(true);
			}
			break;
		}
	}
	
}
