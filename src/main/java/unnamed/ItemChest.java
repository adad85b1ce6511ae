/*
 * Builds map treasure chests from /bin/treasureBox.txt. loadBoxData parses a "type:" block that
 * maps treasure types to sprite sheet names and a "box:" block with one row per chest into
 * parallel static arrays. Each ItemChest finds its row by column 1, loads a Sprite2 sheet for its
 * type, and then either shows the opened state, when its id is already in GameData.statusIds, or
 * gathers the row's silver, item and equipment rewards. draw plays the sprite sequence given by
 * openState and advances it on every second frame counter value. The tables stay loaded until
 * clearBoxData runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemChest extends Sprite {
   /**
    * Number of rows in the "box:" block.
    */
   static short boxCount;
   static short[] boxIds;
   static short[] boxItemIds;
   private static byte[] boxTypes;
   /**
    * Per chest, the x and y values from column 3.
    */
   private static short[][] boxPositions;
   private static byte[] boxOpenFlags;
   private static byte[] boxVariants;
   /**
    * Column 6 split into entries; the first value of each is its kind: 1 silver amount, 2 item
    * with two values, 3 equipment with three values.
    */
   private static short[][][] boxRewards;
   /**
    * Column 7 entries of kind 1 and kind 2, with the kind value stripped; if a kind repeats within
    * a row, the later entry replaces the earlier one.
    */
   static int[][] boxGoldItems;
   static int[][] boxOtherItems;
   private static byte[] treasureTypes;
   private static String[] treasureTypeNames;
   /**
    * Bounds taken from the sprite; elements 2 and 3 become width and height.
    */
   private short[] frameData;
   /**
    * 0 closed, 1 opened; draw also uses it as the sprite sequence index.
    */
   byte openState;
   /**
    * Sum of all kind 1 reward amounts for a chest that is not yet opened.
    */
   short silver;
   short[][] items;
   short[][] equipments;
   byte boxType;
   /** The chest id (column 1), recorded in GameData.statusIds once opened. */
   short roleId;
   /** Lock from column 5: 0 opens freely, 1 needs the chest skill, anything else stays locked. */
   byte lockType;

   /**
    * chestId is matched against column 1 (boxItemIds). Without a match the chest stays invisible,
    * unpositioned and without its type.
    */
   public ItemChest(int chestId) {
      this.roleId = (short)chestId;
      int searchId = chestId;
      if (boxItemIds == null) {
         loadBoxData();
      }

      short found = -1;

      // Linear search that keeps the first match; a non-positive id never matches.
      for (short k = 0; searchId > 0 && boxItemIds != null && k < boxItemIds.length; ++k) {
         if (boxItemIds[k] == searchId) {
            found = k;
            break;
         }
      }

      short index = found;
      if (found >= 0) {
         this.boxType = boxTypes[index];
         this.lockType = boxVariants[index];
         // Only rows whose column 4 is 1 get a sprite and a size.
         this.visible = boxOpenFlags[index] == 1;
         if (this.visible) {
            for (byte t = 0; treasureTypes != null && treasureTypeNames != null && t < treasureTypes.length; ++t) {
               if (treasureTypes[t] == this.boxType) {
                  String sheetName;
                  // Only type names ending in "av" get a sprite; otherwise owner stays null and
                  // draw shows nothing. The sprite starts at a random frame within its frame
                  // count.
                  if ((sheetName = treasureTypeNames[t]).endsWith("av")) {
                     this.owner = new Sprite2();
                     this.owner.loadSheetWithPath("/box/" + sheetName, "pics", 0);
                     this.owner.setFrame(Math.abs(GameView.random.nextInt()) % this.owner.getFrameCount());
                     this.frame = 1;
                  }
                  break;
               }
            }

            if (this.owner != null) {
               this.frameData = this.owner.getBounds();
            }

            if (this.frameData != null) {
               this.width = this.frameData[2];
               this.height = this.frameData[3];
            }
         }

         // An opened chest jumps to the last frame of sequence 1 and gathers no rewards, so silver
         // stays 0 and items and equipments stay null.
         if (ResourceUtils.containsShort(GameData.statusIds, chestId)) {
            this.openState = 1;
            if (this.owner != null) {
               this.owner.setFrame(this.owner.getFrameCountFor(1) - 1);
            }
         } else {
            this.openState = 0;
            short[][] rewards = boxRewards[index];

            // Example: rewards {{1,50},{2,7,3},{1,20}} give silver 70 and items {{7,3}}.
            for (byte r = 0; rewards != null && r < rewards.length; ++r) {
               if (rewards[r][0] == 1) {
                  this.silver = (short)(this.silver + rewards[r][1]);
               } else if (rewards[r][0] == 2) {
                  this.items = ResourceUtils.appendShortArray(this.items, new short[] {
                        rewards[r][1],
                        rewards[r][2]
                  });
               } else if (rewards[r][0] == 3) {
                  this.equipments = ResourceUtils.appendShortArray(this.equipments, new short[] {
                        rewards[r][1],
                        rewards[r][2],
                        rewards[r][3]
                  });
               }
            }
         }

         // The position is set for every matched row, visible or not, and setPosition forwards it
         // to the sprite.
         short[] position = boxPositions[index];
         this.setPosition(position[0], position[1]);
         this.type = 12;
      }
   }

   public final void draw(Graphics g) {
      if (this.visible && this.owner != null) {
         // Sequence 0 plays the closed state and sequence 1 the opened state; frames advance only
         // on even frameCounter values, which halves the animation rate.
         this.owner.setSequence(this.openState);
         this.owner.draw(g);
         if (this.openState == 1) {
            if (GameView.instance.frameCounter % 2 == 0) {
               this.owner.nextFrame(false);
            }

         } else {
            if (GameView.instance.frameCounter % 2 == 0) {
               this.owner.nextFrame(true);
            }

         }
      }
   }

   public final void setPosition(int x, int y) {
      this.posX = (short)x;
      this.posY = (short)y;
      if (this.owner != null) {
         this.owner.setPosition(this.posX, this.posY);
      }

   }

   /**
    * Hit rectangles of set 0 for the given frame, or null when no sprite was loaded.
    */
   public final short[] getFrameBounds(int frameIndex) {
      return this.owner != null ? this.owner.getHitRects(0, frameIndex) : null;
   }

   public final void drawOverlay(Graphics g) {
      if (this.owner != null) {
         this.owner.drawOverlay(g);
      }

   }

   /**
    * Runs only while boxIds is null. clearBoxData comes before parsing so the append helpers start
    * from empty arrays.
    */
   public static void loadBoxData() {
      if (boxIds == null) {
         String txtFile = ResourceUtils.readTextResource("/bin/treasureBox.txt");
         String[][] table = ResourceUtils.getStringTableWithSeparator(txtFile, "type:", "typeEnd", null, "\t");
         clearBoxData();
         if (table != null) {
            for (short idx = 0; idx < table.length; ++idx) {
               treasureTypes = ResourceUtils.appendByte(treasureTypes, ResourceUtils.parseByte(table[idx][0]));
               treasureTypeNames = ResourceUtils.appendString(treasureTypeNames, table[idx][1]);
            }
         }

         table = ResourceUtils.getStringTableWithSeparator(txtFile, "box:", "end", null, "\t");
         if (table != null) {
            boxCount = (short)table.length;
            boxRewards = new short[table.length][][];
            boxGoldItems = new int[table.length][];
            boxOtherItems = new int[table.length][];

            for (short idx = 0; idx < table.length; ++idx) {
               boxIds = ResourceUtils.appendShort(boxIds, ResourceUtils.parseShort(table[idx][0]));
               boxItemIds = ResourceUtils.appendShort(boxItemIds, ResourceUtils.parseShort(table[idx][1]));
               boxTypes = ResourceUtils.appendByte(boxTypes, ResourceUtils.parseByte(table[idx][2]));
               boxPositions = ResourceUtils.appendShortArray(boxPositions, ResourceUtils.splitToShorts(table[idx][3], ","));
               boxOpenFlags = ResourceUtils.appendByte(boxOpenFlags, ResourceUtils.parseByte(table[idx][4]));
               boxVariants = ResourceUtils.appendByte(boxVariants, ResourceUtils.parseByte(table[idx][5]));
               // "0" means the chest has no rewards.
               if (!table[idx][6].equals("0")) {
                  boxRewards[idx] = ResourceUtils.splitToShortTable(table[idx][6], "|", ",");
               }

               if (!table[idx][7].equals("0")) {
                  int[][] extras = ResourceUtils.splitToIntTable(table[idx][7], "|", ",");

                  // each entry starts with its kind (1 or 2), followed by the values
                  for (byte k = 0; extras != null && k < extras.length; ++k) {
                     // Example: "1,10,20|2,5" gives boxGoldItems[idx] = {10,20} and
                     // boxOtherItems[idx] = {5}.
                     if (extras[k][0] == 1) {
                        boxGoldItems[idx] = new int[extras[k].length - 1];
                        System.arraycopy(extras[k], 1, boxGoldItems[idx], 0, extras[k].length - 1);
                     } else if (extras[k][0] == 2) {
                        boxOtherItems[idx] = new int[extras[k].length - 1];
                        System.arraycopy(extras[k], 1, boxOtherItems[idx], 0, extras[k].length - 1);
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Null when no sprite was loaded or the sprite gave no bounds.
    */
   public final short[] getBounds() {
      return this.frameData;
   }

   public static void clearBoxData() {
      boxIds = null;
      boxItemIds = null;
      treasureTypes = null;
      boxVariants = null;
      boxOpenFlags = null;
      boxTypes = null;
      boxPositions = null;
      boxRewards = null;
      boxGoldItems = null;
      boxOtherItems = null;
      treasureTypeNames = null;
   }
}
