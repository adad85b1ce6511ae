/*
 * Loads the enemy table from /data/enemy.txt into static arrays that run in parallel by row, and
 * each EnemyData instance copies one enemy's row out of them. The constructor reaches the tables
 * through findEnemyIndex, which calls loadEnemyData first, so the tables fill on first use.
 * loadEnemyData does nothing while enemyNames is set, and clearEnemyData empties every table so
 * the next lookup reloads the file. The instance arrays are filled element by element, so changing
 * them leaves the shared tables as they were.
 */
package unnamed;

public final class EnemyData {
   /**
    * Also serves as the loaded marker: loadEnemyData parses the file only while this is null.
    */
   static String[] enemyNames;
   static String[] enemyTips;
   /**
    * One row of statCount ints per enemy, taken from columns 3 to 12 of the table.
    */
   private static int[][] enemyStats;
   private static short[][] allEquipIds;
   private static short[][] allEquipChances;
   private static short[][] allItemIds;
   private static short[][] allItemChances;
   /**
    * Per enemy, column 17 split into rows on "|" and values on ","; null when the column is
    * absent, "-1" or "0".
    */
   private static short[][][] allComboRules;
   private static short[][] allElementStats;
   private static short[] enemyGold;
   static String[] enemyIntros;
   private static byte statCount = 10;
   private static byte[] flags;
   static String attackInfo;
   /**
    * Column 0 of each row; an id's position here is the row index used by every other static
    * table.
    */
   static short[] enemyIds;
   int[] bonusStats;
   short[] dropEquipIds;
   short[] dropEquipChances;
   short[] dropItemIds;
   short[] dropItemChances;
   short[][] skillRates;
   short[] elementStats;
   byte enemyFlag;


   /**
    * If the id is not found or is not positive, every instance field keeps its default, so
    * bonusStats and the drop arrays stay null.
    */
   public EnemyData(int id, String label) {
      short index;
      if ((index = findEnemyIndex(id)) >= 0) {
         this.bonusStats = new int[statCount];

         for (byte k = 0; k < statCount; ++k) {
            this.bonusStats[k] = enemyStats[index][k];
         }

         int length;
         // Chances are read at the same positions as the ids, so column 14 must hold at least as
         // many values as column 13.
         if (allEquipIds[index] != null) {
            length = allEquipIds[index].length;
            this.dropEquipIds = new short[length];
            this.dropEquipChances = new short[length];

            for (byte k = 0; k < length; ++k) {
               this.dropEquipIds[k] = allEquipIds[index][k];
               this.dropEquipChances[k] = allEquipChances[index][k];
            }
         }

         if (allItemIds[index] != null) {
            length = allItemIds[index].length;
            this.dropItemIds = new short[length];
            this.dropItemChances = new short[length];

            for (byte k = 0; k < length; ++k) {
               this.dropItemIds[k] = allItemIds[index][k];
               this.dropItemChances[k] = allItemChances[index][k];
            }
         }

         // Each rule row is copied separately because rows may differ in length.
         if (allComboRules[index] != null) {
            length = allComboRules[index].length;
            this.skillRates = new short[length][];

            for (byte k = 0; k < length; ++k) {
               int ruleLength = allComboRules[index][k].length;
               this.skillRates[k] = new short[ruleLength];

               for (byte n = 0; n < ruleLength; ++n) {
                  this.skillRates[k][n] = allComboRules[index][k][n];
               }
            }
         }

         // Column 18 of this enemy's row must hold at least two values; elementStats stays null
         // when that column is "-1" or "0".
         this.elementStats = allElementStats[index] == null ? null : new short[]{
               allElementStats[index][0],
               allElementStats[index][1]
         };
         if (this.elementStats != null && this.elementStats.length != 2) {
            System.out.println("怪物5行属性数据错误");
         }

         // A first element stat of 0 is replaced by Drawing.randomRange(1, 5) on each
         // construction, so two instances of the same enemy may differ.
         if (this.elementStats != null && this.elementStats[0] == 0) {
            this.elementStats[0] = (byte) Drawing.randomRange(1, 5);
         }

         // flags holds one entry per row; rows without a 22nd column keep a flag of 0.
         if (flags != null)
            this.enemyFlag = flags[index];
      }
   }

   /**
    * Parses the tab-separated "enemy:" to "end" block; columns up to 20 are read unconditionally,
    * while column 17 and column 21 are optional. attackInfo comes from the "attack:" to
    * "attackEnd" span and is set only once.
    */
   public static void loadEnemyData() {
      if (enemyNames == null) {
         String txtFile = ResourceUtils.readTextResource("/data/enemy.txt");
         if (attackInfo == null) {
            attackInfo = ResourceUtils.extractBetween(txtFile, "attack:", "attackEnd");
         }

         String[][] table = ResourceUtils.getStringTableWithSeparator(txtFile, "enemy:", "end", null, "\t");
         if (table != null) {
            // The append helpers extend the array they are given, so the tables are cleared first
            // to keep old rows from staying ahead of the new ones.
            clearEnemyData();
            enemyStats = new int[table.length][];
            allEquipIds = new short[table.length][];
            allEquipChances = new short[table.length][];
            allItemIds = new short[table.length][];
            allItemChances = new short[table.length][];
            allComboRules = new short[table.length][][];
            allElementStats = new short[table.length][];
            flags = new byte[table.length];

            for (short row = 0; row < table.length; ++row) {
               enemyIds = ResourceUtils.appendShort(enemyIds, ResourceUtils.parseShort(table[row][0]));
               enemyNames = ResourceUtils.appendString(enemyNames, table[row][1]);
               enemyTips = ResourceUtils.appendString(enemyTips, table[row][2]);
               enemyStats[row] = new int[statCount];

               for (int col = 0; col < statCount; ++col) {
                  enemyStats[row][col] = ResourceUtils.parseInt(table[row][col + 3]);
               }

               // "-1" or "0" means the enemy drops no equipment; the row's entries stay null.
               if (!table[row][13].equals("-1") && !table[row][13].equals("0")) {
                  allEquipIds[row] = ResourceUtils.splitToShorts(table[row][13], ",");
                  allEquipChances[row] = ResourceUtils.splitToShorts(table[row][14], ",");
               }

               if (!table[row][15].equals("-1") && !table[row][15].equals("0")) {
                  allItemIds[row] = ResourceUtils.splitToShorts(table[row][15], ",");
                  allItemChances[row] = ResourceUtils.splitToShorts(table[row][16], ",");
               }

               if (table[row].length >= 18 && !table[row][17].equals("-1") && !table[row][17].equals("0")) {
                  allComboRules[row] = ResourceUtils.splitToShortTable(table[row][17], "|", ",");
               }

               if (!table[row][18].equals("-1") && !table[row][18].equals("0")) {
                  allElementStats[row] = ResourceUtils.splitToShorts(table[row][18], ",");
               }

               // Gold comes from column 19 and intro text from column 20.
               enemyGold = ResourceUtils.appendShort(enemyGold, ResourceUtils.parseShort(table[row][19]));
               enemyIntros = ResourceUtils.appendString(enemyIntros, table[row][20]);
               if (table[row].length >= 22)
                  flags[row] = ResourceUtils.parseByte(table[row][21]);
            }
         }
      }
   }

   /**
    * Linear search that keeps the first match, so for ids {101, 205, 101} a lookup of 101 returns
    * 0. Returns -1 for a non-positive id, an empty table or no match.
    */
   public static short findEnemyIndex(int enemyId) {
      loadEnemyData();
      short found = -1;

      for (short k = 0; enemyId > 0 && enemyIds != null && k < enemyIds.length; ++k) {
         if (enemyIds[k] == enemyId) {
            found = k;
            break;
         }
      }

      return found;
   }

   /**
    * attackInfo and statCount are left untouched; clearing enemyNames is what makes the next
    * lookup reload.
    */
   public static void clearEnemyData() {
      enemyIds = null;
      allComboRules = null;
      allItemIds = null;
      allItemChances = null;
      allEquipIds = null;
      enemyTips = null;
      enemyNames = null;
      enemyStats = null;
      allEquipChances = null;
      flags = null;
      enemyIntros = null;
      allElementStats = null;
      enemyGold = null;
   }
}
