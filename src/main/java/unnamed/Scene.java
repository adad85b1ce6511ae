package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {

	// Attributes
	private short clipX,clipY,clipWidth,clipHeight; // visible area of the scene
	private SpriteNode[] sprites; // references to sprites
	public Sprite[] objects,overlays; // objects,overlays to draw
	private Sprite[] fixedObjects; // objects drawn before the main objects
	private short[][] spriteRefs,overlayRefs,extraRefs; // reference to a sprite
	private String resourcePath, basePath, baseDir; // paths to various resources	
	private String[] imageNames; // names of images
	private short[][] spriteParams; // parameters for each sprite
	private int state; // state ID
	private int[] activeFlags; // flags used for visibility determination
	Sprite[] extras; // extra sprites
	private int[][] requiredFlags,overlayRequiredFlags,extraRequiredFlags;
		// flags required (positive) or forbidden (negative) for the sprite to be drawn
	private short[][] hiddenStates,overlayHiddenStates,extraHiddenStates;
		// states in which the sprite is drawn; in any other state it is hidden
	private boolean[] visibleRefs,visibleOverlayRefs,visibleExtraRefs; // visibility of each reference

	// Constants
	public static byte DEFAULT_SIZE = 10; // default size of lists

	/**
	 * translate() swaps values pairwise: 0 and 1 map to each other, and 4 and 5 map to each other.
	 * keys[i] pairs with values[i], so both arrays must stay the same length and in the same
	 * order.
	 */
	private static int []keys = {
		0, 1, 4, 5
	};
	private static int []values = {
		1, 0, 5, 4
	};

	/**
	 * Determines a replacement value based on the input value
	 * @param inColor An input value to translate
	 * @return Either the mapped value, or the input one if there is no mapping
	 */
	public static int translate(int inColor){
		for(int i=0;keys != null && i<keys.length;++i){
			if(keys[i] == inColor)
				return values[i];
		}
		// Values not listed in keys are returned unchanged, so translate(7) returns 7.
		return inColor;	
	}

	static Scene instance; // static instance
	
	/**
	 * Creates a Scene object
	 */
	public Scene() {
		// Each new Scene replaces the static instance, so the most recently constructed Scene is
		// the one reached through it.
		instance = this;
	}

	/**
	 * Adds a main object to the scene
	 * @param theObject The object to add
	 */
	public final void addObject(Sprite theObject) {
		if(objects == null) { // if list isn't yet initialized
			objects = new Sprite[1]; // init list
		}
		else { // list already initialized
			Sprite temp[] = new Sprite[objects.length+1]; // temp list
			System.arraycopy(objects, 0, temp, 0, objects.length); // copy old list to temp
			objects = temp; // change pointer
		}
		// The list grows by exactly one slot per add. compact() later trims it back after
		// removals.
		objects[objects.length-1] = theObject;
	}

	/**
	 * Adds each non-null sprite of a list as a main object, skipping those already in the scene
	 * @param list The sprites to add
	 */
	public final void addAll(Sprite[] list) {
		for(int i=0;list != null && i<list.length;++i) {
			if(list[i] == null) continue;
			boolean present = false;
			for(int j=0;objects != null && j<objects.length;++j) {
				if(objects[j] == list[i]) {
					present = true;
					break;
				}
			}
			if(!present) addObject(list[i]);
		}
	}
	
	/**
	 * Tests to see if a set of rectangles intersects anything in the scene
	 * @param bounds Array of bounds to test
	 * @param ignore Exclude these Sprites from testing
	 * @param intersect Unused
	 * @return Whether there was an intersection
	 */
	public final boolean collides(short[] bounds, Sprite[] ignore, int intersect) {
		if(bounds == null) return false;
		
		short[] temp1,temp2; // for speed, define objects up top
		
		// test sprite refs first
		for(int j=0;sprites != null && spriteRefs != null && j<spriteRefs.length;++j) {
			// isVisible rebuilds the visibility tables when they are null, so the flags and state
			// must be set before the first test.
			if(spriteRefs[j] != null && isVisible(j) && sprites[(int)spriteRefs[j][0]] != null) {
				if((temp1 = sprites[(int)spriteRefs[j][0]].getBounds()) == null) {
					continue;
				}
				if((temp2 = sprites[(int)spriteRefs[j][0]].getTranslatedRects(spriteRefs[j][1],spriteRefs[j][2],1)) == null) {
					continue;
				}
				// bounds holds rectangles as groups of four shorts: x, y, width, height. A length
				// that is not a multiple of four would read past the end.
				for(int i=0;i<bounds.length;i+=4) {
					for(int m=0;m<temp2.length;m+=4) {
						if(ResourceUtils.rectsIntersect(bounds[i],bounds[i+1],bounds[i+2],bounds[i+3],temp2[m],temp2[m+1],temp2[m+2],temp2[m+3])) {
							return true;
						}
					}
				}
			}
		}
		// if there is no intersection, test objects
		for(int j=0;objects != null && j<objects.length;++j) {
			if(objects[j] != null && objects[j].visible && objects[j].active) {
				// test if the object should be ignored
				boolean ignored = true;
				for(int i=0;ignore != null && i<ignore.length;++i) {
					if(ignore[i] == objects[j]) {
						ignored = false;
						break;
					}
				}
				if(ignored) {
					if((temp1 = objects[j].getBounds()) == null) {
						continue;
					}
					if((temp2 = objects[j].getFrameBounds(1)) == null) {
						continue;
					}
					if(ResourceUtils.rectListsOverlap(bounds,temp2)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Clears information from scene file
	 */
	public final void clearSprites() {
		// spriteRefs and sprites are cleared together because every ref indexes into sprites
		// through its element 0.
		spriteRefs = null;
		overlayRefs = null;
		extraRefs = null;
		sprites = null;
	}
	
	/**
	 * Clears set objects, overLays
	 */
	public final void clearObjects() {
		objects = null;
		overlays = null;
		fixedObjects = null;
	}
	
	/**
	 * Sorts the object lists and trims their trailing empty slots
	 */
	public final void compact() {
		int i;
		// first compact fixed
		if(fixedObjects != null) {
			// sortByDepth puts null slots last, which the trailing-null scan below depends on.
			// Each list is cut to just after its last non-null entry. A list holding only nulls
			// becomes null.
			sortByDepth(fixedObjects,0);
			for(i=fixedObjects.length-1;i>=0;--i) {
				if(fixedObjects[i] != null) {
					Sprite temp[] = new Sprite[i+1];
					System.arraycopy(fixedObjects, 0, temp, 0, temp.length);
					fixedObjects = temp;			
					break;
				}
				else if(i==0) {
					fixedObjects = null;
				}
			}
		}
		// then compact objects
		if(objects != null) {
			sortByDepth(objects,0);
			for(i=objects.length-1;i>=0;--i) {
				if(objects[i] != null) {
					Sprite temp[] = new Sprite[i+1];
					System.arraycopy(objects, 0, temp, 0, temp.length);
					objects = temp;			
					break;
				}
				else if(i==0) {
					objects = null;
				}
			}
		}
		// then compact overLays if there are any
		if(overlays != null) {
			sortByDepth(overlays,0);
			for(i=overlays.length-1;i>=0;--i) {
				if(overlays[i] != null) {
					Sprite temp[] = new Sprite[i+1];
					System.arraycopy(overlays, 0, temp, 0, temp.length);
					overlays = temp;			
					break;
				}
				else if(i==0) {
					overlays = null;
				}
			}
		}
	}

	/**
	 * Loads the Scene from the indicated files
	 * @param inPath Path to Scene file
	 * @param inBase Path to where resources are located
	 * @param inBaseDir Base directory for the Scene
	 */
	public final void load(String inPath, String inBase, String inBaseDir) {
		int imgID = 0;
		int filterID = -1;
		int[] fromClrs = null, toClrs = null;
		String[] fromImgs = null, toImgs = null;
		// Loading proceeds only when readFile parsed the whole scene. On failure the previous
		// sprites are kept.
		if(readFile(inPath,inBase,inBaseDir)) { // if we read the Scene ok
			// extract the sprites
			Sprite2 spr;
			String img = null;
			if(imageNames != null && imageNames.length > 0) {
				// sprites is indexed in parallel with imageNames and spriteParams. The file's
				// spriteParams count must be at least the number of images, or spriteParams[i]
				// fails.
				sprites = new SpriteNode[imageNames.length];
				for(int i=0;imageNames != null && i<imageNames.length;++i) { // for each filename
					// Empty names and names with other extensions leave their slot in sprites
					// null. Every drawing loop checks for that null.
					if(imageNames[i] != null && !imageNames[i].equals("")) {
						img = imageNames[i];
						if(imageNames[i].toLowerCase().endsWith(".gf") || imageNames[i].toLowerCase().endsWith(".png")) {
							Image spImage = null;
							byte[] filteredThumb;
							// if there is image mapping
							if (fromImgs != null) {
								for (int e = 0; fromImgs != null && e < fromImgs.length; e++) {
									if (fromImgs[e].equals(imageNames[i])) {
										img = toImgs[e];
										break;
									}
								}
							// otherwise take the replacement at the same index
                            } else if (toImgs != null && i < toImgs.length && toImgs[i] != null){
                                    img = toImgs[i];
                            }
							// With the local values as set at the top of this method, toClrs is
							// null and filterID is negative, so the plain image load is used.
							if(toClrs == null && filterID < 0) {
								// load the basic image from file
								spImage = ResourceCache.loadImage(basePath+imageNames[i],imgID);
							} else if((filteredThumb = ResourceCache.loadBytes(basePath+img,imgID)) != null) {
								// pull and filter the image
								if(toClrs != null){
									// The palette is swapped before the filter runs, so the filter
									// sees the recoloured bytes.
									filteredThumb = ImageFilter.applyPalette(filteredThumb,fromClrs,toClrs);
								}
								if(filterID >= 0){
									filteredThumb = ImageFilter.applyFilter(filteredThumb,filterID);
								}
								spImage = ResourceUtils.createImageFromBytes(filteredThumb);
							}
							// store the image as a sprite
							sprites[i] = new SpriteNode(spImage,spriteParams[i]);
						}
						else if(imageNames[i].toLowerCase().endsWith(".av")) {
							spr = new Sprite2();
							// load as sprite
							spr.loadSheetWithData(basePath+imageNames[i],baseDir,fromImgs,toImgs,fromClrs,toClrs,imgID);
							// put in sprites list
							sprites[i] = new SpriteNode(spr,spriteParams[i]);
						}
					}
				}
			}
			// The raw name and parameter tables are dropped once sprites are built. A later load
			// reads them again from the file.
			imageNames = null;
			spriteParams = null;
		}
	}
	
	/**
	 * Reads necessary data from a Scene file
	 * @param inPath Path to Scene file
	 * @param inBase Path to where resources are located
	 * @param inBaseDir Path to store base directory in
	 * @return Whether the read was successful
	 */
	private boolean readFile(String inPath, String inBase, String inBaseDir) {
		resourcePath = inPath;
		basePath = inBase;				
		// compute a base directory for the Scene
		if(inBaseDir == null) {
			if (baseDir == null) {
				// When no base directory is given, it is taken from basePath up to and including
				// its last '/'. For "/gfx/room.sc" this gives "/gfx/". A path without '/' gives
				// "", because lastIndexOf returns -1.
				int a = basePath.lastIndexOf('/');
				baseDir = basePath.substring(0,a+1);
			}
		}
		// set the base directory to the indicated base directory				
		else if(inBaseDir.startsWith("/")) {
			// An absolute inBaseDir is used as is.
			baseDir = inBaseDir;
		}
		// append the base directory onto the path
		else { // add base directory to end of path
			int a = basePath.lastIndexOf('/');
			// A relative inBaseDir is appended to basePath's directory. For "/gfx/room.sc" and
			// "town", baseDir becomes "/gfx/town", and the check below then makes it "/gfx/town/".
			baseDir = basePath.substring(0,a+1)+inBaseDir;
		}
		// fix possibly malformed path name
		if (!baseDir.endsWith("/")){
			baseDir+="/";
		}
		
		// initialize lists
		imageNames = null;
		spriteParams = null;
		spriteRefs = null;
		overlayRefs = null;
		extraRefs = null;
		requiredFlags = null;
		overlayRequiredFlags = null;
		extraRequiredFlags = null;
		hiddenStates = null;
		overlayHiddenStates = null;
		extraHiddenStates = null;
		visibleRefs = null;
		visibleOverlayRefs = null;
		visibleExtraRefs = null;
		
		// convert the Scene to a ByteArrayInputStream
		byte[] sceneBytes;
		if(GameConfig.cacheMap){
			sceneBytes = ResourceCache.loadBytes(inPath,GameConfig.cacheMapGroup);
		} else {
			sceneBytes = ResourceUtils.readResourceWithFallback(inPath);
		}
		if(sceneBytes == null) return false;
		ByteArrayInputStream st = new ByteArrayInputStream(sceneBytes);
		DataInputStream r = new DataInputStream(st); // stream for byte ops
		try { // error checking
			// Every count in the scene file is a signed 16-bit value. A negative count for an
			// array makes the allocation throw, which the catch turns into a false return.
			int len = r.readShort(); // get number of filenames
			imageNames = new String[len]; // initialize the list of files
			for(int i=0;i<len;++i) { // for each file
				imageNames[i] = r.readUTF(); // extract the filename
			}
			len = r.readShort();
			spriteParams = new short[len][];
			for(int i=0;i<len;++i) {
				byte b = 0;
				// Each parameter list starts with a one-byte length. A length of zero or less
				// leaves that entry null.
				if((b = r.readByte()) > 0) {
					spriteParams[i] = new short[b];
					for(int j=0;j<b;++j) {
						spriteParams[i][j] = r.readShort();
					}
				}
			}
			// extract references to sprites
			if((len = r.readShort()) > 0) {
				spriteRefs = new short[len][];
				for(int i=0;i<len;++i) {
					// Each reference is three shorts: sprite index, x, and y. The y value also
					// serves as the draw priority in paintSprites.
					spriteRefs[i] = new short[3];
					for(int j=0;j<3;++j) {
						spriteRefs[i][j] = r.readShort();
					}
				}
			}
			// extract references to overlays
			if((len = r.readShort()) > 0) {
				overlayRefs = new short[len][];
				for(int i=0;i<len;++i) {
					overlayRefs[i] = new short[3];
					for(int j=0;j<3;++j) {
						overlayRefs[i][j] = r.readShort();
					}
				}
			}
			// extract references to extras
			if((len = r.readShort()) > 0) {
				extraRefs = new short[len][];
				for(int i=0;i<len;++i) {
					extraRefs[i] = new short[3];
					for(int j=0;j<3;++j) {
						extraRefs[i][j] = r.readShort();
					}
				}
			}
			// extract visibility flags
			if((len = r.readShort()) > 0) {
				requiredFlags = new int[len][];
				for(int i=0;i<len;++i) {
					// Each flag entry is a count followed by that many ints. Element 0 is the
					// index of the reference it governs, and the rest are flags. A positive flag
					// must be active; a negative flag's absolute value must not be active.
					int count = r.readShort();
					for(int j=0;j<count;++j) {
						requiredFlags[i] = ResourceUtils.appendInt(requiredFlags[i],r.readInt());
					}
				}
			}
			if((len = r.readShort()) > 0) {
				overlayRequiredFlags = new int[len][];
				for(int i=0;i<len;++i) {
					int count = r.readShort();
					for(int j=0;j<count;++j) {
						overlayRequiredFlags[i] = ResourceUtils.appendInt(overlayRequiredFlags[i],r.readInt());
					}
				}
			}
			if((len = r.readShort()) > 0) {
				extraRequiredFlags = new int[len][];
				for(int i=0;i<len;++i) {
					int count = r.readShort();
					for(int j=0;j<count;++j) {
						extraRequiredFlags[i] = ResourceUtils.appendInt(extraRequiredFlags[i],r.readInt());
					}
				}
			}			
			// extract drawing states
			if((len = r.readShort()) > 0) {
				hiddenStates = new short[len][];
				for(int i=0;i<len;++i) {
					// Each state entry is built the same way. Element 0 is the reference index,
					// and the rest are the states in which that reference may be drawn.
					int count = r.readShort();
					for(int j=0;j<count;++j) {
						hiddenStates[i] = ResourceUtils.appendShort(hiddenStates[i],r.readShort());															
					}
				}
			}
			if((len = r.readShort()) > 0) {
				overlayHiddenStates = new short[len][];
				for(int i=0;i<len;++i) {
					int count = r.readShort();
					for(int j=0;j<count;++j) {
						overlayHiddenStates[i] = ResourceUtils.appendShort(overlayHiddenStates[i],r.readShort());															
					}
				}
			}
			if((len = r.readShort()) > 0) {
				extraHiddenStates = new short[len][];
				for(int i=0;i<len;++i) {
					int count = r.readShort();
					for(int j=0;j<count;++j) {
						extraHiddenStates[i] = ResourceUtils.appendShort(extraHiddenStates[i],r.readShort());															
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Determines whether a sprite reference is currently visible
	 * @param pos Position in visible indices to check
	 * @return Whether the reference is visible
	 */
	private boolean isVisible(int pos) {
		updateVisibility();
		// When there are no sprite refs, the table stays null and every position counts as
		// visible.
		if(visibleRefs != null) return visibleRefs[pos];
		else return true;
	}

	/**
	 * Moves an overLay into the objects group
	 * @param inSp The object to move
	 */
	public final void resume(Sprite inSp) {
		removeOverlay(inSp);
		addObject(inSp);
	}
	
	/**
	 * Moves an object into the overlays group
	 * @param inSp The object to move
	 */
	public final void suspend(Sprite inSp) {
		removeObject(inSp);
		if(overlays == null) { // if list isn't yet initialized
			overlays = new Sprite[1]; // init list
		}
		else { // list already initialized
			Sprite temp[] = new Sprite[overlays.length+1]; // temp list
			System.arraycopy(overlays, 0, temp, 0, overlays.length); // copy old list to temp
			overlays = temp; // change pointer
		}
		overlays[overlays.length-1] = inSp;
	}
	
	/**
	 * Paints the Scene within the boundaries of the viewport
	 * @param g Graphic to paint on
	 * @param posX Unused
	 * @param posY Vertical offset of the rendering
	 */
	public final void paintSprites(Graphics g, int posX, int posY) {
		updateVisibility(); // update visibility structures
		// sort the objects, fixed objects
		sortByDepth(objects,0);
		sortByDepth(fixedObjects,0);
		int i;
		// offset the rendering coordinates		
		g.translate(-clipX,-clipY+posY);
	
		short[] temp1;
		// Overlay refs are drawn first, so they appear beneath everything else. visibleOverlayRefs
		// was built by the updateVisibility call above.
		for(i=0;overlayRefs != null && i<overlayRefs.length;++i) {
			boolean vis = visibleOverlayRefs[i];
			if(vis && sprites[(int)overlayRefs[i][0]] != null && (temp1 = sprites[(int)overlayRefs[i][0]].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,overlayRefs[i][1]+temp1[0],overlayRefs[i][2]+temp1[1],temp1[2],temp1[3])) {
				// draw the item at its priority
				sprites[overlayRefs[i][0]].draw(g,overlayRefs[i][1],overlayRefs[i][2]);
			}								
		}
		// then get objects drawing correctly
		for(i=0;fixedObjects != null && i<fixedObjects.length;++i) {
			if(fixedObjects[i] != null && fixedObjects[i].visible && (temp1 = fixedObjects[i].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,fixedObjects[i].posX+temp1[0],fixedObjects[i].posY+temp1[1],temp1[2],temp1[3])) {
				fixedObjects[i].draw(g);
			}								
		}
		// get objects in the same priority layer as the first character(s)
		int startPos = 0;
		if(spriteRefs == null) {
			for(i=0;objects != null && i<objects.length && objects[i] != null;++i) {
				if(objects[i].visible && (temp1 = objects[i].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,objects[i].posX+temp1[0],objects[i].posY+temp1[1],temp1[2],temp1[3])) {
					// draw the item at its priority
					objects[i].draw(g);
					startPos = objects.length;
				}								
			}
		}
		else {
			// Objects and sprite refs are interleaved by y. This assumes spriteRefs is sorted by
			// rising y and objects by posY. For example, with ref y values 40 and 90, an object at
			// posY 30 is drawn before the first ref, one at 60 between the two, and one at 120
			// after both.
			short firstPriority = spriteRefs[0][2];
			for(i=0;objects != null && i<objects.length && objects[i] != null;++i) {
				if(objects[i].visible) {
					if((temp1 = objects[i].getBounds()) != null) {
						// Drawing stops at the first object below the first ref's y. startPos
						// records where the next layer resumes.
						if(objects[i].posY <= firstPriority) { // current sprite is on same layer or higher
							if(ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,objects[i].posX+temp1[0],objects[i].posY+temp1[1],temp1[2],temp1[3])) {
								objects[i].draw(g);
							}								
							startPos = i+1;
						}
						else break;
					}
				}
				else {
					startPos = i+1;
				}							
			}
		}
			
		for(i=0;spriteRefs != null && i<spriteRefs.length;++i) {
			if(i > 0) { // do last layer of objects
				if(i < spriteRefs.length) { // paint in objects with same lowest priority as next refs
					for(int j=startPos;objects != null && j<objects.length && objects[j] != null;++j) {
						if(objects[j].visible) {
							if((temp1 = objects[j].getBounds()) != null) {
								// This draws the objects whose posY lies above the previous ref's
								// y and at or below this ref's y, so each object is drawn just
								// before the ref that should cover it.
								if(objects[j].posY > spriteRefs[i-1][2]) { // if object is between last and this priority layer
									if(objects[j].posY <= spriteRefs[i][2]) { // if object is lower priority than this layer
										// draw the object
										if(ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,objects[j].posX+temp1[0],objects[j].posY+temp1[1],temp1[2],temp1[3])) {
											objects[j].draw(g);
										}								
									}
									else break; // wait until we can paint this layer to continue drawing
									startPos = j+1; // mark the place where we are in this list of objects for next layers
								}
							}
						}
						else {
							startPos = j+1;
						}
					}
				}
			}
			
			if(isVisible(i) && sprites[(int)spriteRefs[i][0]] != null && (temp1 = sprites[(int)spriteRefs[i][0]].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,spriteRefs[i][1]+temp1[0],spriteRefs[i][2]+temp1[1],temp1[2],temp1[3])) {
				// draw the item at its priority
				sprites[spriteRefs[i][0]].draw(g,spriteRefs[i][1],spriteRefs[i][2]);
			}								
		}
		// paint in remaining objects
		if(spriteRefs != null) {
			// Objects left below the last ref's y are drawn on top of every ref.
			short lastPos = spriteRefs[spriteRefs.length-1][2];
			for(int j=startPos;objects != null && j<objects.length && objects[j] != null;++j) {
				if(objects[j].visible) {
					if((temp1 = objects[j].getBounds()) != null) {
						if(objects[j].posY > lastPos) { // if object is below the last priority layer
							// draw the object
							if(ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,objects[j].posX+temp1[0],objects[j].posY+temp1[1],temp1[2],temp1[3])) {
								objects[j].draw(g);
							}								
						}
					}
				}
			}
		}
		// translate the graphic back
		g.translate(clipX,clipY-posY);
	}
	
	/**
	 * Paints the entire Scene as if it was a sprite
	 * @param g The Graphics context to paint on
	 */
	public final void paint(Graphics g) {
		int i;
		short[] temp1;
		for(i=0;spriteRefs != null && i<spriteRefs.length;++i) {
			// draw the item at its priority
			if(spriteRefs[i] != null && isVisible(i) && sprites[spriteRefs[i][0]] != null && (temp1 = sprites[spriteRefs[i][0]].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,spriteRefs[i][1]+temp1[0],spriteRefs[i][2]+temp1[1],temp1[2],temp1[3])) {
				// paint() draws outlines and overlay forms, not the normal images, and applies no
				// translation.
				sprites[spriteRefs[i][0]].drawOutline(g,spriteRefs[i][1],spriteRefs[i][2]);
			}								
		}
		for(i=0;objects != null && i<objects.length;++i) {
			if(objects[i] != null && objects[i].visible) objects[i].drawOverlay(g);
		}
		for(i=0;overlays != null && i<overlays.length;++i) {
			if(overlays[i] != null && overlays[i].visible) overlays[i].drawOverlay(g);
		}
	}

	/**
	 * Paints overlays on the screen
	 * @param g Graphic to paint on
	 * @param posX Unused
	 * @param posY Unused
	 */
	public final void paintOverlays(Graphics g, int posX, int posY) {
		// overlays
		sortByDepth(overlays,0);
		// Overlays ignore posY, so they stay fixed against the clip origin.
		g.translate(-clipX,-clipY);
		short[] temp1;
		for(int i=0;overlays != null && i<overlays.length && overlays[i] != null;++i) {
			if(overlays[i].visible && (temp1 = overlays[i].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,overlays[i].posX+temp1[0],overlays[i].posY+temp1[1],temp1[2],temp1[3]))
				overlays[i].draw(g);
		}
		g.translate(clipX,clipY);
	}

	/**
	 * Paints extra sprites on the screen
	 * @param g Graphic to paint on
	 * @param posX Unused
	 * @param posY Vertical offset of the rendering
	 */
	public final void paintExtras(Graphics g, int posX, int posY) {
		// draw the extras sprites
		g.translate(-clipX,-clipY+posY);
		short[] temp1;
		int i;
		for(i=0;extraRefs != null && i<extraRefs.length;++i) {
			// visibleExtraRefs is only built by updateVisibility, which this method does not call.
			// It depends on an earlier paintSprites or isVisible.
			boolean vis = visibleExtraRefs[i];
			if(vis && sprites[(int)extraRefs[i][0]] != null && (temp1 = sprites[extraRefs[i][0]].getBounds()) != null && ResourceUtils.rectsIntersect(clipX,clipY,clipWidth,clipHeight,extraRefs[i][1]+temp1[0],extraRefs[i][2]+temp1[1],temp1[2],temp1[3])) {
				// draw the item at its priority
				sprites[extraRefs[i][0]].draw(g,extraRefs[i][1],extraRefs[i][2]);
			}								
		}
		g.translate(clipX,clipY-posY);
	}
	
	/**
	 * Updates each loaded sprite
	 */
	public final void update() {
		for(int i=0;sprites != null && i<sprites.length;++i) {
			if(sprites[i] != null) sprites[i].reset();
		}
	}

	/**
	 * Reloads the Scene file
	 */
	public final void reload() {
		if(resourcePath != null)
			load(resourcePath,basePath,baseDir);
	}
	
	/**
	 * Removes an overlay from the Scene
	 * @param sp The Sprite to remove
	 */
	public final void removeOverlay(Sprite sp) {
		if(sp == null || overlays == null) return;
		int spot = -1;
		for(int i=0;overlays != null && i<overlays.length;++i) {
			if(overlays[i] == sp) {
				spot = i; break;
			}
		}
		if(spot >= 0) overlays[spot] = null;
		// compact() re-sorts all three lists and trims them. Removing a sprite that is not present
		// still compacts.
		compact();
	}

	/**
	 * Removes an object from the Scene
	 * @param sp The Sprite to remove
	 */
	public final void removeObject(Sprite sp) {
		if(sp == null || objects == null) return;
		int spot = -1;
		for(int i=0;objects != null && i<objects.length;++i) {
			if(objects[i] == sp) {
				spot = i; break;
			}
		}
		if(spot >= 0) objects[spot] = null;
		compact();
	}
	
	/**
	 * Sets the state ID used for visibility
	 * @param inState The game state ID
	 */
	public final void setState(int inState) {
		state = inState;
	}
	
	/**
	 * Sets the flags used for visibility
	 * @param inFlags The flags to use
	 */
	public final void setFlags(int[] inFlags) {
		activeFlags = inFlags;
		// Visibility is cached. Only setFlags and readFile clear the tables, so they are rebuilt
		// from activeFlags on the next use.
		visibleRefs = null;
		visibleOverlayRefs = null;
		visibleExtraRefs = null;
	}
	
	/**
	 * Sets the extra sprites
	 * @param inSprites The sprites to use
	 */
	public final void setExtras(Sprite[] inSprites) {
		extras = inSprites;
	}

	/**
	 * Sets the clipping boundaries of the Scene
	 * @param inX Left
	 * @param inY Top
	 * @param inWidth Width
	 * @param inHeight Height
	 */
	public final void setBounds(int inX, int inY, int inWidth, int inHeight) {
		// Bounds are narrowed to short. Values outside -32768..32767 wrap.
		clipX = (short)inX;
		clipY = (short)inY;
		clipWidth = (short)inWidth;
		clipHeight = (short)inHeight;
	}	
	
	/**
	 * Sorts the object layers by priority
	 */
	public final void sortLayers() {
		// sort the objects, overlays
		sortByDepth(objects,0);
		sortByDepth(overlays,0);
		sortByDepth(fixedObjects,0);
	}
	
	/**
	 * Sort objects by priority
	 * @param list The array of sprites to sort
	 * @param dir The type of sort to do
	 */
	public static void sortByDepth(Sprite[] list, int dir) {
		if(list == null) return;
		int incr, len, i, j;
		incr = len = list.length;
		incr /= 2;
		short temp1, temp2;
		Sprite tempS;
		// This is a shell sort by posY with gaps len/2, len/4, ... down to 1. dir 0 sorts in
		// rising order and any other dir in falling order. Null entries count as 32767, so with
		// dir 0 they sink to the end.
		while(incr != 0) {
			for(i=incr;i<len;++i) {
				tempS = null;
				if(list[i] == null) {
					temp1 = 32767;
				}
				else {
					temp1 = (tempS = list[i]).posY;
				}
				j = i-incr;
				if(list[j] == null) {
					temp2 = 32767;
				}
				else {
					temp2 = list[j].posY;
				}
				if(dir == 0) {
					while(temp1 < temp2 && j >= 0 && j < len) {
						list[j+incr] = list[j];
						j -= incr;
						if(j >= 0 && j < len) {
							if(list[j] == null) {
								temp2 = 32767;
							}
							else {
								temp2 = list[j].posY;
							}
						}
						else {
							break;
						}
					}
				}
				else {
					while(temp1 > temp2 && j >= 0 && j < len) {
						list[j+incr] = list[j];
						j -= incr;
						if(j >= 0 && j < len) {
							if(list[j] == null) {
								temp2 = 32767;
							}
							else {
								temp2 = list[j].posY;
							}
						}
						else {
							break;
						}
					}
				}
				// tempS is null when the moved slot was null, so this writes the null back at its
				// new position.
				list[j+incr] = tempS;
			}
			incr /= 2;
		}
	}

	/**
	 * Set visibility structures used for drawing
	 */
	private void updateVisibility() {
		int i,j;
		boolean isVis;
		// create visibility structures if needed
		if(visibleRefs == null && spriteRefs != null) {
			visibleRefs = new boolean[spriteRefs.length];
			// A reference starts visible and is only switched off. Any failing flag or a state not
			// in its list hides it.
			for(i=0;i<visibleRefs.length;++i) visibleRefs[i] = true;
			for(i=0;requiredFlags != null && i<requiredFlags.length;++i) {
				for(j=1;j<requiredFlags[i].length;++j) {
					if((requiredFlags[i][j] > 0 && !ResourceUtils.containsInt(activeFlags,requiredFlags[i][j])) || 
							(requiredFlags[i][j] < 0 && ResourceUtils.containsInt(activeFlags,-requiredFlags[i][j]))) {
						// Element 0 selects the reference, so it must be a valid index into
						// spriteRefs. The scan starts at j=1 to skip it.
						visibleRefs[requiredFlags[i][0]] = false;
						break;
					}
				}
			}
			for(i=0;hiddenStates != null && i<hiddenStates.length;++i) {
				isVis = false;
				for(j=1;j<hiddenStates[i].length;++j) {
					if(hiddenStates[i][j] == state) {
						isVis = true; break;
					}
				}
				// An entry lists the states in which its reference is shown. If the current state
				// is missing, or the entry has only its index, the reference is hidden.
				if(!isVis) visibleRefs[hiddenStates[i][0]] = false;
			}
		}
		if(visibleOverlayRefs == null && overlayRefs != null) {
			visibleOverlayRefs = new boolean[overlayRefs.length];
			for(i=0;i<visibleOverlayRefs.length;++i) visibleOverlayRefs[i] = true;
			for(i=0;overlayRequiredFlags != null && i<overlayRequiredFlags.length;++i) {
				for(j=1;j<overlayRequiredFlags[i].length;++j) {
					if((overlayRequiredFlags[i][j] > 0 && !ResourceUtils.containsInt(activeFlags,overlayRequiredFlags[i][j])) || 
							(overlayRequiredFlags[i][j] < 0 && ResourceUtils.containsInt(activeFlags,-overlayRequiredFlags[i][j]))) {
						visibleOverlayRefs[overlayRequiredFlags[i][0]] = false;
						break;
					}
				}
			}
			for(i=0;overlayHiddenStates != null && i<overlayHiddenStates.length;++i) {
				isVis = false;
				for(j=1;j<overlayHiddenStates[i].length;++j) {
					if(overlayHiddenStates[i][j] == state) {
						isVis = true; break;
					}
				}
				if(!isVis) visibleOverlayRefs[overlayHiddenStates[i][0]] = false;
			}
		}
		if(visibleExtraRefs == null && extraRefs != null) {
			visibleExtraRefs = new boolean[extraRefs.length];
			for(i=0;i<visibleExtraRefs.length;++i) visibleExtraRefs[i] = true;
			for(i=0;extraRequiredFlags != null && i<extraRequiredFlags.length;++i) {
				for(j=1;j<extraRequiredFlags[i].length;++j) {
					if((extraRequiredFlags[i][j] > 0 && !ResourceUtils.containsInt(activeFlags,extraRequiredFlags[i][j])) || 
							(extraRequiredFlags[i][j] < 0 && ResourceUtils.containsInt(activeFlags,-extraRequiredFlags[i][j]))) {
						visibleExtraRefs[extraRequiredFlags[i][0]] = false;
						break;
					}
				}
			}
			for(i=0;extraHiddenStates != null && i<extraHiddenStates.length;++i) {
				isVis = false;
				for(j=1;j<extraHiddenStates[i].length;++j) {
					if(extraHiddenStates[i][j] == state) {
						isVis = true; break;
					}
				}
				if(!isVis) visibleExtraRefs[extraHiddenStates[i][0]] = false;
			}
		}
	}
	
}
