/*
 * Keeps the artifact catalogue and the player's artifacts. Static tables are parsed from
 * /data/artifacts.txt on demand. initArtifacts or load builds one instance per entry and copies
 * its name, texts and effect rows; the tables are then cleared, and indexOfArtifact reloads them
 * lazily when they are needed again. Each instance turns its effect rows into bonus fields through
 * applyEffects, which runs again after every level change and on every draw, so those fields
 * follow the current level. The static sum and query methods total those fields over owned
 * instances, some filtered by kind, and save/load stream the per-instance state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Artifact {
   /**
    * Parallel tables indexed by catalogue row: ids, names, titles, descriptions, effect rows and
    * cost lists share one index and are null until loadTable runs, and again after clearTables.
    */
   private static short[] artifactIds;
   static String[] artifactNames;
   private static String[] artifactTitles;
   private static String[] artifactDescs;
   /**
    * Per artifact, a list of effect rows read by applyEffects as [type, base, perLevel]. An entry
    * stays null when its source column is -1 or 0.
    */
   private static short[][][] artifactEffects;
   static short[][] artifactCosts;
   /**
    * Catalogue id. A value of 0 or below never matches in indexOfArtifact, so name and effects
    * stay unset.
    */
   short templateId;
   String name;
   private String description;
   String summary;
   /**
    * Levels run from 0 to maxLevel. levelUp stops once level reaches it, so the top level is 10.
    */
   static byte maxLevel = 10;
   byte level = 0;
   /**
    * Points shown against upgradeCost in draw and saved with the instance.
    */
   short power;
   boolean owned = false;
   /**
    * Filter value matched by the kind-taking sums and by hasArtifact. It is saved and loaded but
    * not set from the table here.
    */
   byte kind;
   short[][] effects;
   /**
    * Derived values, recomputed by applyEffects from the effect rows and the current level. They
    * are not saved; load rebuilds them through loadTemplate.
    */
   short hpBonus;
   short mpBonus;
   short attackBonus;
   short defenseBonus;
   short speedBonus;
   short hitBonus;
   short dodgeBonus;
   private short recoverHpRate;
   private short recoverMpRate;
   private short reviveRate;
   private short dropMoneyExpRate;
   private short dropItemRate;
   private short healEffectRate;
   private short skillCostReduceRate;
   private boolean canIdentifyMonster;
   /**
    * Every artifact, owned or not: in catalogue order after initArtifacts, or in saved order after
    * load. Each static query walks this array.
    */
   static Artifact[] instances;
   Image icon;

   /**
    * Used by load, which fills the fields from the stream before calling loadTemplate itself.
    */
   public Artifact() {
      Equipment.allocateSerial();
   }

   /**
    * Builds a catalogue entry and fills it from the tables at once; the tables must be present or
    * loadable.
    */
   private Artifact(int templateId) {
      this.templateId = (short)templateId;
      Equipment.allocateSerial();
      this.loadTemplate();
   }

   /**
    * Looks the id up, loading the tables if needed, and copies that row's texts and effect rows.
    * An unknown id leaves them as they were, but the bonuses are still recomputed, which changes
    * nothing while effects is null.
    */
   private void loadTemplate() {
      short index;
      if ((index = indexOfArtifact(this.templateId)) >= 0) {
         this.name = artifactNames[index];
         this.description = artifactDescs[index];
         this.summary = artifactTitles[index];
         this.effects = artifactEffects[index];
      }

      this.applyEffects((RichText)null);
   }

   /**
    * Returns false at maxLevel. Otherwise it raises level by one and recomputes the bonuses so
    * they reflect the new level.
    */
   public final boolean levelUp() {
      boolean upgraded = false;
      if (this.level < maxLevel) {
         short cost = this.upgradeCost();
         // The cost check has no effect and nothing is deducted, so upgrading is free.
         if (this.power >= cost) {
         }

         upgraded = true;
         ++this.level;
         this.power -= (short)(cost * 0);
         this.applyEffects((RichText)null);
      }

      return upgraded;
   }

   /**
    * Cost of the next level: level 0 needs 10 and level 9 needs 100.
    */
   private short upgradeCost() {
      return (short)(10 * (this.level + 1));
   }

   /**
    * Runs only while artifactNames is null. Rows come from the tab-separated block between
    * "artifacts:" and "end", with columns id, name, title, description, effects and costs. The
    * effects column is split on "|" and ",", and the costs column on ",".
    */
   private static void loadTable() {
      try {
         String text;
         String[][] rows;
         if (artifactNames == null && (rows = ResourceUtils.getStringTableWithSeparator(text = ResourceUtils.readTextResource("/data/artifacts.txt"), "artifacts:", "end", (String)null, "\t")) != null) {
            // Starts from empty tables so the append helpers build them from scratch.
            // artifactEffects is instead sized to the row count up front and filled by index.
            clearTables();
            artifactEffects = new short[rows.length][][];

            for(byte i = 0; i < rows.length; ++i) {
               artifactIds = ResourceUtils.appendShort(artifactIds, ResourceUtils.parseShort(rows[i][0]));
               artifactNames = ResourceUtils.appendString(artifactNames, rows[i][1]);
               artifactTitles = ResourceUtils.appendString(artifactTitles, rows[i][2]);
               artifactDescs = ResourceUtils.appendString(artifactDescs, rows[i][3]);
               // "-1" and "0" both mean no effects and leave the slot null.
               if (!rows[i][4].equals("-1") && !rows[i][4].equals("0")) {
                  artifactEffects[i] = ResourceUtils.splitToShortTable(rows[i][4], "|", ",");
               }

               artifactCosts = ResourceUtils.appendShortArray(artifactCosts, ResourceUtils.splitToShorts(rows[i][5], ","));
            }
         }

      } catch (Exception e) {
         // A parsing failure is printed and swallowed, leaving only the rows appended before it.
         e.printStackTrace();
      }
   }

   /**
    * Appends the artifact's info to text. First comes the name. For artifacts with effects, that
    * is followed by either the top-level line or the level, current points and next cost, then one
    * line per special effect (types 12 to 19) from applyEffects. The description comes last.
    */
   public final void draw(RichText text) {
      text.addText(this.name, (String)null, 15537172);
      if (this.effects != null) {
         if (this.level >= maxLevel) {
            text.addText("已达顶级：" + this.level + "级", (String)null, 15537172);
         } else {
            text.addText("等级：" + this.level, (String)null, 15537172);
            text.addText("当前灵力点：" + this.power, (String)null, 15537172);
            text.addText("升级需灵力点：" + this.upgradeCost(), (String)null, 15537172);
         }

         // Also recomputes the bonus fields as a side effect.
         this.applyEffects(text);
      }

      text.addText(this.description, (String)null, 12175062);
   }

   /**
    * Layout: one count byte, then for each non-null instance its templateId (short), level (byte),
    * power (short), owned (boolean) and kind (byte). load reads the same order.
    */
   public static void save(DataOutputStream out) {
      try {
         // The count is stored as a single byte.
         byte count = (byte)(instances != null ? instances.length : 0);
         out.writeByte(count);
         if (count > 0) {
            for(byte i = 0; i < count; ++i) {
               if (instances[i] != null) {
                  out.writeShort(instances[i].templateId);
                  out.writeByte(instances[i].level);
                  out.writeShort(instances[i].power);
                  out.writeBoolean(instances[i].owned);
                  out.writeByte(instances[i].kind);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the layout written by save. A count of 0 or less leaves instances untouched. Each entry
    * is rebuilt from its template, which loads the tables if needed, and the tables are cleared
    * again after the loop.
    */
   public static void load(DataInputStream in) {
      try {
         byte count;
         if ((count = in.readByte()) > 0) {
            instances = new Artifact[count];

            for(byte i = 0; i < count; ++i) {
               instances[i] = new Artifact();
               instances[i].templateId = in.readShort();
               instances[i].level = in.readByte();
               instances[i].power = in.readShort();
               instances[i].owned = in.readBoolean();
               instances[i].kind = in.readByte();
               // Must follow the field reads, because applyEffects derives the bonuses from the
               // loaded level.
               instances[i].loadTemplate();
            }

            clearTables();
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Sums reviveRate over owned instances of the given kind, giving 0 when there are none. The
    * total is a short, so it wraps past 32767.
    */
   public static short sumReviveRate(int kind) {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned && instances[i].kind == kind) {
               sum += instances[i].reviveRate;
            }
         }
      }

      return sum;
   }

   /**
    * Same owned-and-kind filter, applied to the per-round HP recovery percent.
    */
   public static short sumRecoverHpRate(int kind) {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned && instances[i].kind == kind) {
               sum += instances[i].recoverHpRate;
            }
         }
      }

      return sum;
   }

   /**
    * Same owned-and-kind filter, applied to the per-round MP recovery percent.
    */
   public static short sumRecoverMpRate(int kind) {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned && instances[i].kind == kind) {
               sum += instances[i].recoverMpRate;
            }
         }
      }

      return sum;
   }

   /**
    * Same owned-and-kind filter, applied to the skill cost reduction percent.
    */
   public static short sumSkillCostReduceRate(int kind) {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned && instances[i].kind == kind) {
               sum += instances[i].skillCostReduceRate;
            }
         }
      }

      return sum;
   }

   /**
    * Unlike the kind-filtered sums, this counts every owned instance.
    */
   public static short sumDropMoneyExpRate() {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned) {
               sum += instances[i].dropMoneyExpRate;
            }
         }
      }

      return sum;
   }

   /**
    * Counts every owned instance regardless of kind, like sumDropMoneyExpRate.
    */
   public static short sumDropItemRate() {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned) {
               sum += instances[i].dropItemRate;
            }
         }
      }

      return sum;
   }

   /**
    * Same owned-and-kind filter, applied to the heal and revive item bonus.
    */
   public static short sumHealEffectRate(int kind) {
      short sum = 0;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned && instances[i].kind == kind) {
               sum += instances[i].healEffectRate;
            }
         }
      }

      return sum;
   }

   /**
    * True as soon as one owned instance has an effect of type 19.
    */
   public static boolean canIdentify() {
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].owned && instances[i].canIdentifyMonster) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns the row index for id, or -1 when id is 0 or below, the tables fail to load, or no row
    * matches. It loads the tables first if they were cleared.
    */
   public static short indexOfArtifact(int id) {
      if (artifactIds == null) {
         loadTable();
      }

      short index = -1;

      for(byte i = 0; id > 0 && artifactIds != null && i < artifactIds.length; ++i) {
         if (artifactIds[i] == id) {
            index = (short)i;
            break;
         }
      }

      return index;
   }

   /**
    * Drops the parsed tables. Instances keep the texts and effect arrays they already reference.
    */
   public static void clearTables() {
      artifactIds = null;
      artifactDescs = null;
      artifactTitles = null;
      artifactNames = null;
      artifactEffects = null;
      artifactCosts = null;
   }

   /**
    * Builds one unowned level-0 instance per catalogue row, replacing any previous instances
    * array, then clears the tables. Nothing changes if loading fails.
    */
   public static void initArtifacts() {
      loadTable();
      if (artifactIds != null) {
         instances = new Artifact[artifactIds.length];

         for(byte i = 0; i < instances.length; ++i) {
            instances[i] = new Artifact(artifactIds[i]);
         }

         clearTables();
      }

   }

   /**
    * True when an owned instance of the given kind has templateId equal to id. The loop keeps
    * scanning after a match, but the result is the same.
    */
   public static boolean hasArtifact(int kind, byte id) {
      boolean found = false;
      if (instances != null) {
         byte count = (byte)instances.length;

         for(byte i = 0; i < count; ++i) {
            if (instances[i] != null && instances[i].templateId == id && instances[i].owned && instances[i].kind == kind) {
               found = true;
            }
         }
      }

      return found;
   }

   /**
    * Each effect row is [type, base, perLevel], and its value is base + level * perLevel cast to
    * short; for example, base 20 and perLevel 5 at level 3 give 35. Types 0 to 6 set stat bonuses
    * silently, while 12 to 19 also add a line to text when text is non-null. Other types are
    * ignored, and a field whose type is absent keeps its previous value.
    */
   private void applyEffects(RichText text) {
      for(int i = 0; this.effects != null && i < this.effects.length; ++i) {
         byte type;
         if ((type = (byte)this.effects[i][0]) == 0) {
            this.hpBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 1) {
            this.mpBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 2) {
            this.attackBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 3) {
            this.defenseBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 4) {
            this.speedBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 5) {
            this.hitBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 6) {
            this.dodgeBonus = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
         } else if (type == 12) {
            this.recoverHpRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("每回合回复" + Actor.statNames[0] + this.recoverHpRate + " %", (String)null, 2073972);
            }
         } else if (type == 13) {
            this.recoverMpRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("每回合回复" + Actor.statNames[1] + this.recoverMpRate + " %", (String)null, 2073972);
            }
         } else if (type == 14) {
            this.reviveRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("+ " + this.reviveRate + "% 复活率", (String)null, 2073972);
            }
         } else if (type == 15) {
            this.dropMoneyExpRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("+ 掉钱和经验 " + this.dropMoneyExpRate + "%", (String)null, 2073972);
            }
         } else if (type == 16) {
            this.dropItemRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("+ " + this.dropItemRate + "% 掉装备、道具的几率", (String)null, 2073972);
            }
         } else if (type == 17) {
            this.healEffectRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("使用恢复或复活药效果 + " + this.healEffectRate + " %", (String)null, 2073972);
            }
         } else if (type == 18) {
            this.skillCostReduceRate = (short)(this.effects[i][1] + this.level * this.effects[i][2]);
            if (text != null) {
               text.addText("减少使用技能消耗的" + Actor.statNames[1] + this.skillCostReduceRate + " %", (String)null, 2073972);
            }
         } else if (type == 19) {
            // Nothing in this class resets it to false.
            this.canIdentifyMonster = true;
            if (text != null) {
               text.addText("可识破怪物的等级和" + Actor.statNames[0], (String)null, 2073972);
            }
         }
      }

   }

   /**
    * Returns a new array one element longer with artifact at the end, leaving the input array
    * unmodified; a null array gives a one-element array.
    */
   public static Artifact[] appendArtifact(Artifact[] array, Artifact artifact) {
      Artifact[] result;
      if (array == null) {
         (result = new Artifact[1])[0] = artifact;
      } else {
         result = new Artifact[array.length + 1];
         System.arraycopy(array, 0, result, 0, array.length);
         result[result.length - 1] = artifact;
      }

      return result;
   }
}
