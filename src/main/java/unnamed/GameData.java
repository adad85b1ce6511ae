/*
 * Holds the game's global state as static fields and moves it between text resources, the running
 * party and saved records. Loader methods read tab- or '='-separated sections from bundled text
 * files into parallel arrays for roles, scenes and scene links, and build party Actor objects from
 * the team file. Per-role progress lives in roleSnapshots. syncBattlers refreshes it from actors
 * and loadBattler prefers it over the team file, so stats, skills and equipment reach saves
 * through it. writeRecord and restoreRecord store a header plus the bytes from buildSaveData in
 * one record store per slot, and both sides must handle the fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameData {
   /**
    * Read and written as one byte in each save; loadAll sets it back to 1 for a new game.
    */
   static byte difficulty = 1;

   static short[] defaultRoles;
   static byte messageDuration;
   static byte defaultAutoEvent;
   /**
    * Role ids of the starting team, read from the defaultTeamIds setting; loadAll falls back to a
    * team of role 1 when none were loaded.
    */
   private static byte[] teamIds;
   /**
    * Parallel arrays built from role.txt by loadStaticTexts: entry i of roleIds, roleNames,
    * roleAvatars and roleExtras all describe the same role, and roleIndex turns a role id into
    * that i.
    */
   private static short[] roleIds;
   static String[] roleNames;
   static String[] roleAvatars;
   static String[] roleExtras;

   /**
    * Filled from the first column of the scene.txt rows, parallel with sceneNames, sceneTargets
    * and sceneTexts; itemIndex searches it.
    */
   static short[] itemIds;
   /**
    * Scene numbers from the SceneNum setting; position i here is also the index into sceneActions
    * and scenePaths, which indexOfScene gives back.
    */
   private static short[] sceneNumbers;
   static int[] sceneTargets;
   static String[] sceneNames;
   static String[] sceneTexts;
   static String[] sceneMusic;

   static String[] musicTracks;
   /**
    * Optional scene columns 5 to 9. Each array only gets an entry from rows that have the column,
    * and the second and third only when battleMaps or musicTracks loaded, so they line up with
    * sceneNames only when every row has the column.
    */
   static byte[] sceneFlags;
   static byte[] sceneFlags2;
   static byte[] sceneFlags3;
   static byte[] sceneFlags4;
   static byte[] sceneFlags5;
   /**
    * connectTable holds the rows of the Connect section; sceneActions and scenePaths hold one
    * table per entry of sceneNumbers.
    */
   static short[][] connectTable;
   static short[][][] sceneActions;
   static short[][][] scenePaths;

   static String[] tips;

   static byte formation;
   static byte layoutOffset = 0;
   /**
    * Gold; addMoney keeps it from going below zero, and saving or loading turns a negative value
    * into 99999.
    */
   static int money;

   /**
    * Role ids in party order, kept alongside party: addBattler appends, removeBattler deletes, and
    * saves store this list so reloadParty can rebuild the party from it.
    */
   static byte[] partyIds;
   /**
    * Current party. Index 0 is the leader whose trail the other members follow in
    * updatePartyLinks; most loops here assume every entry is non-null.
    */
   static Actor[] party;
   static short[] bagCounts;
   static ConsumableCatalog[] items;
   static Equipment[][] equipBags;
   static short[] skillIds;
   static short[] statusIds;
   /**
    * Ids set by markUnlocked and cleared by markLocked, kept free of duplicates and of ids at or
    * below zero; saved as ints.
    */
   static int[] unlockedIds;
   /**
    * One snapshot per synced role id. Actors and snapshots hold the same stat, skill and equipment
    * arrays by reference, so a snapshot is what survives a role leaving the party and what gets
    * saved.
    */
   static LevelData[] roleSnapshots;
   static Quest[] events;

   static byte sceneStatus;
   private static byte battleFlag = 0;

   /**
    * Pairs of {switch id, state}; setSwitch updates a pair in place or appends a new one.
    */
   static short[][] switchStates;

   /**
    * rateBase and rateScale are saved and loaded; resetAll sets both back to defaultRate and
    * leaves rateLimit alone.
    */
   static short rateBase = 100;
   static short rateScale = 100;
   static short defaultRate = 100;
   static short rateLimit = 100;

   static int sessionCount;
   static short chapter;
   static String inBattleMusic;
   static String winMusic;
   static String loseMusic;
   static String titleText;
   static byte eventInterval = 2;

   static byte debugEnemyCount;
   static short liveBackScene;
   static byte liveBackPos;
   /**
    * One record store name per save slot, set by initRecords, which must run before loadRecords,
    * drawRecords, writeRecord or restoreRecord.
    */
   static String[] recordNames;
   static boolean withPreview;
   private static short previewWidth = 64;
   private static short previewHeight = 64;
   /**
    * Preview pixels per slot as previewWidth by previewHeight ARGB values, used only when
    * withPreview is set.
    */
   static int[][] recordColors;
   private static long[] recordTimes;
   /**
    * Total play time in milliseconds; writeRecord adds the time since Main.instance.startTime, and
    * restoreRecord replaces it with the saved value.
    */
   private static long playTimeMs;
   /**
    * Per slot {save time, leader name, level text} as shown by drawRecords; null for an empty
    * slot.
    */
   static String[][] recordSummaries;
   /**
    * Horizontal text offset of the selected save slot, zero or negative; scrollDelay counts draw
    * calls before the offset moves or resets.
    */
   private static short textScrollX;
   private static short scrollDelay = 10;

   static int score;
   static int sceneCounter;
   static int bonusCount;
   /**
    * Set once restoreRecord has read a record.
    */
   static boolean loaded;
   static String smsStoreName = "ZJXYN73_Sms";
   static String movieStoreName = "ZJXYN73_Movie";
   static String[][] emotionTexts;
   static String[][] roleOverrides;
   static String[][] battleMaps;
   /**
    * Highest team power seen, where team power is the sum of max HP, max MP, attack and defense
    * over the ready members. It only grows until a reset or load, and a tenth of it is added in
    * totalScore.
    */
   private static int maxTeamPower;

   /**
    * Starts a new game. Equipment and item data load first because the bag building below looks
    * ids up in them. Each starting role is built from team.txt and added to the party, with
    * current HP and MP in stat slots 3 and 5 filled to their maxima and its battle animation taken
    * from the role section. The item bag, equipment bags and money come from the same file. An
    * exception is printed and leaves the state partly built.
    */
   public static void loadAll() {
      try {
         Equipment.loadData();
         Skill.loadData();
         ConsumableCatalog.loadItemData();
         Artifact.initArtifacts();
         Quest.loadTasks();
         // Without a defaultTeamIds setting there would be no party, so role 1 is used.
         if(teamIds == null) {
            teamIds = new byte[]{1};
         }

         sceneStatus = 0;
         String teamText = ResourceUtils.readTextResource("/data/team.txt");
         int teamPower = 0;

         for(byte i = 0; teamIds != null && i < teamIds.length; ++i) {
            loadRoleById(teamIds[i], teamText);
            // Only roles with a team section have stats; for them current HP and MP start full.
            if(party != null && party[i] != null && party[i].statsReady) {
               party[i].baseStats[3] = party[i].getMaxHp();
               party[i].baseStats[5] = party[i].getMaxMp();
               String section = ResourceUtils.extractBetween(teamText, new StringBuffer().append("role").append(teamIds[i]).append(":").toString(), new StringBuffer().append("role").append(teamIds[i]).append("end").toString());
               setBattleAnimation(party[i], section);
               teamPower += party[i].getMaxHp() + party[i].getMaxMp() + party[i].getAttack() + party[i].getDefense();
            }
         }

         // Raises the high-water mark that totalScore reads.
         if(teamPower > maxTeamPower) {
            maxTeamPower = teamPower;
         }

         // Only the leader gets canMove; followers are placed by updatePartyLinks.
         if(party != null && party[0] != null) {
            party[0].canMove = true;
         }

         difficulty = 1;
         // Each row of the itemBag section is id=count and is passed to ConsumableCatalog.addItem.
         short[][] itemTable = ResourceUtils.getShortTable(teamText, "itemBag:", "end", "=");

         for(int i = 0; itemTable != null && i < itemTable.length; ++i) {
            ConsumableCatalog.addItem(itemTable[i][0], itemTable[i][1]);
         }

         short[][] equipTable;
         // Without an equipBag section the bags are still created, empty, one per equipment slot,
         // because later code indexes them by slot.
         if((equipTable = ResourceUtils.getShortTable(teamText, "equipBag:", "end", "=")) != null) {
            equipBags = makeEquipBags(equipTable);
         } else {
            equipBags = new Equipment[Equipment.slotNames.length][];
         }

         money = ResourceUtils.getConfigInt(teamText, "money");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rebuilds the game from save slot recordIndex. restoreRecord fills partyIds, roleSnapshots and
    * the other saved fields first, then each saved role is rebuilt, and loadBattler picks up its
    * snapshot instead of the team file's starting stats. Unlike loadAll, HP and MP are not
    * refilled, so saved values stay. If the slot is empty, partyIds and the other saved fields
    * keep the values they had before the call.
    */
   public static void reloadParty(byte recordIndex) {
      try {
         Equipment.loadData();
         Skill.loadData();
         ConsumableCatalog.loadItemData();
         sceneStatus = 0;
         restoreRecord(recordIndex);
         String teamText = ResourceUtils.readTextResource("/data/team.txt");

         for(byte i = 0; partyIds != null && i < partyIds.length; ++i) {
            loadRoleById(partyIds[i], teamText);
            if(party != null && party[i] != null && party[i].statsReady) {
               String section = ResourceUtils.extractBetween(teamText, new StringBuffer().append("role").append(partyIds[i]).append(":").toString(), new StringBuffer().append("role").append(partyIds[i]).append("end").toString());
               setBattleAnimation(party[i], section);
            }
         }

         if(party != null && party[0] != null) {
            party[0].canMove = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets the actor's label to the battleAni value of its team section; a null section leaves the
    * label unchanged.
    */
   public static void setBattleAnimation(Actor actor, String section) {
      if(section != null) {
         try {
            actor.label = ResourceUtils.getConfigValue(section, "battleAni");
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Loads role names, avatars and extras, emotion texts and tips. Each part has its own null
    * check, so a later call only fills what is still missing. Role rows are tab-separated with the
    * id first. A row with fewer columns leaves the later arrays null at that index. A null row
    * leaves roleIds at 0 there, which roleIndex never matches because it only searches ids above
    * zero.
    */
   public static void loadStaticTexts() {
      String roleText;
      String[][] table;
      if(roleIds == null && (table = ResourceUtils.getStringTableWithSeparator(roleText = ResourceUtils.readTextResource("/bin/role.txt"), "role:", "roleEnd", null, "\t")) != null) {
         roleIds = new short[table.length];
         roleNames = new String[table.length];
         roleAvatars = new String[table.length];
         roleExtras = new String[table.length];

         for(int i = 0; i < table.length; ++i) {
            if(table[i] != null) {
               roleIds[i] = ResourceUtils.parseShort(table[i][0]);
               if(table[i].length > 1) {
                  roleNames[i] = table[i][1];
               }

               if(table[i].length > 2) {
                  roleAvatars[i] = table[i][2];
               }

               if(table[i].length > 3) {
                  roleExtras[i] = table[i][3];
               }
            }
         }
      }

      if(emotionTexts == null) {
         emotionTexts = ResourceUtils.getStringTable(ResourceUtils.readTextResource("/data/emotion.txt"), "em:", "emEnd", null);
      }

      if(tips == null) {
         tips = ResourceUtils.getSectionLines(ResourceUtils.readTextResource("/data/tips.txt"), "tip:", "end", "=");
      }

   }

   /**
    * Loads scene links once: connectTable from the Connect section, then for every scene number an
    * action table between S<n>A: and S<n>AEnd and a path table between S<n>P: and S<n>PEnd.
    * Example: scene number 12 reads sections S12A: and S12P:, and both are stored at the index of
    * 12 in sceneNumbers. Without a SceneNum setting only connectTable is set.
    */
   public static void loadSceneChange() {
      if(connectTable == null) {
         String text;
         connectTable = ResourceUtils.getShortTable(text = ResourceUtils.readTextResource("/bin/sceneChange.txt"), "Connect:", "ConnectEnd", "=");
         if((sceneNumbers = ResourceUtils.getShortArrayConfig(text, "SceneNum")) != null) {
            sceneActions = new short[sceneNumbers.length][][];
            scenePaths = new short[sceneNumbers.length][][];

            for(short i = 0; i < sceneNumbers.length; ++i) {
               sceneActions[i] = ResourceUtils.getShortTable(text, new StringBuffer().append("S").append(sceneNumbers[i]).append("A:").toString(), new StringBuffer().append("S").append(sceneNumbers[i]).append("AEnd").toString(), "=");
               scenePaths[i] = ResourceUtils.getShortTable(text, new StringBuffer().append("S").append(sceneNumbers[i]).append("P:").toString(), new StringBuffer().append("S").append(sceneNumbers[i]).append("PEnd").toString(), "=");
            }
         }
      }

   }

   /**
    * Maps a scene number to its index in sceneNumbers by linear scan. The loop has no break, so
    * with duplicates the last match wins; numbers at or below zero and an unloaded table give -1.
    */
   public static short indexOfScene(int sceneNumber) {
      short index = -1;

      for(int i = 0; sceneNumber > 0 && sceneNumbers != null && i < sceneNumbers.length; ++i) {
         if(sceneNumbers[i] == sceneNumber) {
            index = (short)i;
         }
      }

      return index;
   }

   /**
    * Reads gameset.txt and scene.txt once, guarded by sceneNames. The settings come first because
    * battleMaps and musicTracks decide whether scene columns 6 and 7 are kept. Scene rows are
    * tab-separated: id, name, target, text, music, then up to five optional flag bytes. Every row
    * needs at least five columns, since columns 0 to 4 are read without a length check.
    */
   public static void loadGameSettings() {
      if(sceneNames == null) {
         String settings;
         defaultRoles = ResourceUtils.getShortArrayConfig(settings = ResourceUtils.readTextResource("/data/gameset.txt"), "default");
         messageDuration = ResourceUtils.getConfigByte(settings, "defaultChapter");
         defaultAutoEvent = ResourceUtils.getConfigByte(settings, "defaultAutoEvent");
         teamIds = ResourceUtils.getConfigBytes(settings, "defaultTeamIds");
         inBattleMusic = ResourceUtils.getConfigValue(settings, "inbattle");
         winMusic = ResourceUtils.getConfigValue(settings, "win");
         loseMusic = ResourceUtils.getConfigValue(settings, "lose");
         musicTracks = ResourceUtils.getSectionLinesAfter(settings, "music:", "end", "\t", null);
         battleMaps = ResourceUtils.getStringTableWithSeparator(settings, "battleMap:", "end", null, "\t");
         liveBackScene = ResourceUtils.getConfigShort(settings, "liveBackScene");
         liveBackPos = ResourceUtils.getConfigByte(settings, "liveBackPos");
         debugEnemyCount = ResourceUtils.getConfigByte(settings, "debugEnemyCount");
         String sceneText;
         String[][] table;
         if((table = ResourceUtils.getStringTableWithSeparator(sceneText = ResourceUtils.readTextResource("/bin/scene.txt"), "data:", "dataEnd", null, "\t")) != null) {
            // Cleared first because the append helpers grow whatever array they are given, so
            // stale entries from an earlier load would stay in front.
            itemIds = null;
            sceneNames = null;
            sceneTargets = null;
            sceneTexts = null;
            sceneFlags = null;
            sceneFlags2 = null;
            sceneFlags3 = null;
            sceneFlags4 = null;
            sceneFlags5 = null;
            sceneMusic = new String[table.length];

            for(short i = 0; i < table.length; ++i) {
               itemIds = ResourceUtils.appendShort(itemIds, ResourceUtils.parseInt(table[i][0]));
               sceneNames = ResourceUtils.appendString(sceneNames, table[i][1]);
               sceneTargets = ResourceUtils.appendInt(sceneTargets, ResourceUtils.parseInt(table[i][2]));
               sceneTexts = ResourceUtils.appendString(sceneTexts, table[i][3]);
               // A music column of -1 or 0 leaves the scene's music entry null.
               if(!table[i][4].equals("-1") && !table[i][4].equals("0")) {
                  sceneMusic[i] = table[i][4];
               }

               if(table[i].length >= 6) {
                  sceneFlags = ResourceUtils.appendByte(sceneFlags, ResourceUtils.parseByte(table[i][5]));
               }

               if(table[i].length >= 7 && battleMaps != null) {
                  sceneFlags2 = ResourceUtils.appendByte(sceneFlags2, ResourceUtils.parseByte(table[i][6]));
               }

               if(table[i].length >= 8 && musicTracks != null) {
                  sceneFlags3 = ResourceUtils.appendByte(sceneFlags3, ResourceUtils.parseByte(table[i][7]));
               }

               if(table[i].length >= 9) {
                  sceneFlags4 = ResourceUtils.appendByte(sceneFlags4, ResourceUtils.parseByte(table[i][8]));
               }

               if(table[i].length >= 10) {
                  sceneFlags5 = ResourceUtils.appendByte(sceneFlags5, ResourceUtils.parseByte(table[i][9]));
               }
            }
         }
      }

   }

   /**
    * Gives the actor a skill at the given level, or changes the level if it already has the skill,
    * then syncs the actor into its snapshot. A new skill goes at the end of a copy one longer than
    * the old array, so existing order is kept. The level is cut to a byte.
    */
   public static void addSkill(Actor actor, int skillId, int level) {
      short index;
      if((index = indexOfSkill(actor.skills, skillId)) < 0) {
         Skill skill;
         (skill = new Skill(skillId)).level = (byte)level;
         Skill[] skills = actor.skills;
         Skill[] result;
         if(skills == null) {
            result = new Skill[1];
            result[0] = skill;
         } else {
            result = new Skill[skills.length + 1];
            System.arraycopy(skills, 0, result, 0, skills.length);
            result[result.length - 1] = skill;
         }

         actor.skills = result;
         syncBattlers(new Actor[]{actor});
         return;
      }

      actor.skills[index].level = (byte)level;
      syncBattlers(new Actor[]{actor});
   }

   /**
    * Removes the skill by shifting later entries left in place and copying all but the last into a
    * shorter array; removing the only skill sets the array to null. An id the actor lacks changes
    * nothing and skips the sync.
    */
   public static void removeSkill(Actor actor, int skillId) {
      short index;
      if((index = indexOfSkill(actor.skills, skillId)) >= 0) {
         Skill[] skills = actor.skills;
         Skill[] result;
         if(skills != null && skills.length != 1) {
            for(int i = index; i < skills.length - 1; ++i) {
               skills[i] = skills[i + 1];
            }

            result = new Skill[skills.length - 1];
            System.arraycopy(skills, 0, result, 0, skills.length - 1);
         } else {
            result = null;
         }

         actor.skills = result;
         syncBattlers(new Actor[]{actor});
      }

   }

   /**
    * Adds a new equipment instance of this id and rank to the bag for its kind. Kinds count from 1
    * and bags from 0, so an item whose itemKinds entry is 2 goes into equipBags[1]. Unknown ids
    * are ignored. Equipment data is loaded first so indexOfId can find the id.
    */
   public static void addEquip(int itemId, int rank) {
      Equipment.loadData();
      short index;
      if((index = Equipment.indexOfId(itemId)) >= 0) {
         if(equipBags == null) {
            equipBags = new Equipment[Equipment.slotNames.length][];
         }

         Equipment equipment = new Equipment(itemId, rank);
         equipBags[Equipment.itemKinds[index] - 1] = appendEquip(equipBags[Equipment.itemKinds[index] - 1], equipment);
      }

   }

   /**
    * Works like addEquip but stores the given instance, keeping its rank and other state; null or
    * unknown items are ignored.
    */
   public static void addEquipment(Equipment equipment) {
      if(equipment != null) {
         short index;
         if((index = Equipment.indexOfId(equipment.itemId)) >= 0) {
            if(equipBags == null) {
               equipBags = new Equipment[Equipment.slotNames.length][];
            }

            equipBags[Equipment.itemKinds[index] - 1] = appendEquip(equipBags[Equipment.itemKinds[index] - 1], equipment);
         }

      }
   }

   /**
    * Compares references, so only the objects held in the party count, not other sprites of the
    * same role.
    */
   public static boolean isHero(Sprite sprite) {
      for(byte i = 0; party != null && i < party.length; ++i) {
         if(sprite == party[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first party member with this role id, or null.
    */
   public static Actor findBattler(int roleId) {
      for(byte i = 0; party != null && i < party.length; ++i) {
         if(roleId == party[i].roleId) {
            return party[i];
         }
      }

      return null;
   }

   /**
    * Adds amount plus the artifact heal bonus percent to current HP, capped at max HP, and shows
    * the gain. Example: amount 130 with a bonus of 10 gives 130 + 1300 / 100 = 143, with integer
    * division dropping fractions. Actors without stats are skipped.
    */
   private static void boostHp(Actor actor, int amount) {
      if(actor.statsReady) {
         int total = amount + amount * Artifact.sumHealEffectRate(actor.roleId) / 100;
         actor.baseStats[3] = TransitionView.clampAdd(actor.baseStats[3], actor.getMaxHp(), total);
         GameView.instance.showText(new StringBuffer().append(Actor.statNames[0]).append("+").append(total).toString(), true);
      }
   }

   /**
    * Same as boostHp, for current MP in stat slot 5.
    */
   private static void boostMp(Actor actor, int amount) {
      if(actor.statsReady) {
         int total = amount + amount * Artifact.sumHealEffectRate(actor.roleId) / 100;
         actor.baseStats[5] = TransitionView.clampAdd(actor.baseStats[5], actor.getMaxMp(), total);
         GameView.instance.showText(new StringBuffer().append(Actor.statNames[1]).append("+").append(total).toString(), true);
      }
   }

   /**
    * Returns a refusal message when the first target may not use the item, or null when it may.
    * Checks run only for a known, held item of kind 1 that targets one character, with a target
    * that has stats; anything else returns null and is left to useItem. Effect 5, learning a
    * skill, needs a living target that lacks the skill; effect 4 needs a dead target; every other
    * effect needs a living one.
    */
   public static String checkItemUse(Actor[] targets, int itemId) {
      ConsumableCatalog.loadItemData();
      short count = ConsumableCatalog.countItem(itemId);
      short index;
      if((index = ConsumableCatalog.indexOf(itemId)) >= 0 && count > 0 && ConsumableCatalog.getKind(itemId) == 1 && ConsumableCatalog.getTargetScope(itemId) == 1 && targets[0].statsReady) {
         int[] effect;
         if((effect = ConsumableCatalog.getRanges(itemId))[0] == 5) {
            if(targets[0].baseStats[3] <= 0) {
               return "抱歉，死亡者不可用该技能书";
            }

            if(indexOfSkill(targets[0].skills, effect[1]) >= 0) {
               return "抱歉，此人物已习得该技能";
            }
         } else if(effect[0] == 4) {
            if(targets[0].baseStats[3] > 0) {
               return "抱歉，活人不可用该道具";
            }
         } else if(targets[0].baseStats[3] <= 0) {
            return "抱歉，死亡者不可用该道具";
         }
      }

      return null;
   }

   /**
    * Applies an item's effect to each target, then syncs all targets and uses up one unit if the
    * item's weight entry is 1. effect[0] picks the effect: 1 and 10 restore HP, 2 and 11 MP, 3 and
    * 12 both, 4 revives, 5 teaches skill effect[1], 6 adds free points, 8 refunds spent points.
    * Early returns skip both the sync and the consumption, so a refused use costs nothing, but
    * targets handled before the refusal keep their gains.
    */
   public static void useItem(Actor[] targets, int itemId) {
      ConsumableCatalog.loadItemData();
      short count = ConsumableCatalog.countItem(itemId);
      short index;
      if((index = ConsumableCatalog.indexOf(itemId)) >= 0 && count > 0) {
         int[] effect = ConsumableCatalog.getRanges(itemId);

         for(byte i = 0; i < targets.length; ++i) {
            // A target without stats is skipped only when the item targets a single character.
            if(targets[i].statsReady || ConsumableCatalog.getTargetScope(itemId) != 1) {
               if(effect[0] != 1 && effect[0] != 10) {
                  if(effect[0] != 2 && effect[0] != 11) {
                     if(effect[0] != 3 && effect[0] != 12) {
                        if(effect[0] == 4) {
                           // Reviving a living target stops the whole use with a message.
                           if(targets[i].baseStats[3] > 0) {
                              GameView.instance.showMessage("道具使用无效，活人不可用该道具", true, false, 110);
                              return;
                           }

                           // Revived HP is a percent of max HP raised by the artifact bonus, then
                           // capped at max. Example: max HP 500, effect[1] 30 and bonus 10 give
                           // 500 * 40 / 100 = 200.
                           short bonus = Artifact.sumHealEffectRate(targets[i].roleId);
                           targets[i].baseStats[3] = targets[i].getMaxHp() * (effect[1] + bonus) / 100;
                           int maxHp = targets[i].getMaxHp();
                           if(targets[i].baseStats[3] > maxHp) {
                              targets[i].baseStats[3] = maxHp;
                           }

                           GameView.instance.showText("人物复活", true);
                        } else if(effect[0] == 5) {
                           // A dead target, or one that already knows the skill, ends the use
                           // silently without using up the item.
                           if(targets[i].baseStats[3] <= 0) {
                              return;
                           }

                           if(indexOfSkill(targets[i].skills, effect[1]) >= 0) {
                              return;
                           }

                           addSkill(targets[i], effect[1], 0);
                           GameView.instance.showText(new StringBuffer().append("习得“").append(Skill.getName(effect[1])).append("”").toString(), true);
                        } else if(effect[0] == 6) {
                           if(targets[i].baseStats[3] <= 0) {
                              return;
                           }

                           int points = effect[1];
                           // Stat slot 29 is the pool of unspent points; effect[1] is added to it.
                           targets[i].baseStats[29] += points;
                           GameView.instance.showText(new StringBuffer().append("加").append(Actor.statNames[12]).append(points).toString(), true);
                        } else if(effect[0] == 8) {
                           if(targets[i].baseStats[3] <= 0) {
                              return;
                           }

                           // move the points spent on stats 24..28 back to the free pool
                           int points = targets[i].baseStats[24] + targets[i].baseStats[25] + targets[i].baseStats[26] + targets[i].baseStats[27] + targets[i].baseStats[28];
                           targets[i].baseStats[29] += points;
                           targets[i].baseStats[28] = 0;
                           targets[i].baseStats[27] = 0;
                           targets[i].baseStats[26] = 0;
                           targets[i].baseStats[25] = 0;
                           targets[i].baseStats[24] = 0;
                           GameView.instance.showMessage(new StringBuffer().append("洗髓成功，获得").append(points).append("点").append(Actor.statNames[12]).toString(), true, false, 110);
                        }
                     } else {
                        // A dead target is skipped quietly when the item covers several
                        // characters, but stops the whole use with a message for a single-target
                        // item; the MP and HP branches below follow the same rule.
                        if(targets[i].baseStats[3] <= 0) {
                           if(ConsumableCatalog.getTargetScope(itemId) != 1) {
                              continue;
                           }

                           GameView.instance.showMessage("道具使用无效，死亡者不可用该道具", true, false, 110);
                           return;
                        }

                        int hpAmount = effect[1];
                        int mpAmount = effect[2];
                        // Effect 12 restores a percent of both maxima, using effect[1] for HP and
                        // MP alike, while effect 3 restores flat amounts effect[1] and effect[2].
                        // Example: max HP 400, max MP 200 and effect[1] 25 give 100 HP and 50 MP
                        // before the artifact bonus.
                        if(effect[0] == 12) {
                           hpAmount = targets[i].getMaxHp() * effect[1] / 100;
                           mpAmount = targets[i].getMaxMp() * effect[1] / 100;
                        }

                        boostHp(targets[i], hpAmount);
                        boostMp(targets[i], mpAmount);
                     }
                  } else {
                     if(targets[i].baseStats[3] <= 0) {
                        if(ConsumableCatalog.getTargetScope(itemId) != 1) {
                           continue;
                        }

                        GameView.instance.showMessage("道具使用无效，死亡者不可用该道具", true, false, 110);
                        return;
                     }

                     int mpAmount = effect[1];
                     // Effect 11 restores a percent of max MP plus a flat part: max MP 200,
                     // effect[1] 10 and effect[2] 15 give 20 + 15 = 35.
                     if(effect[0] == 11) {
                        mpAmount = targets[i].getMaxMp() * effect[1] / 100 + effect[2];
                     }

                     boostMp(targets[i], mpAmount);
                  }
               } else {
                  if(targets[i].baseStats[3] <= 0) {
                     if(ConsumableCatalog.getTargetScope(itemId) != 1) {
                        continue;
                     }

                     GameView.instance.showMessage("道具使用无效，死亡者不可用该道具", true, false, 110);
                     return;
                  }

                  int hpAmount = effect[1];
                  // Effect 10 works the same way for HP: max HP 500, effect[1] 20 and effect[2] 30
                  // give 130, and boostHp then adds the artifact bonus.
                  if(effect[0] == 10) {
                     hpAmount = targets[i].getMaxHp() * effect[1] / 100 + effect[2];
                  }

                  boostHp(targets[i], hpAmount);
               }
            }
         }

         // Syncs every target so the changed HP, MP, points and skills reach the snapshots.
         syncBattlers(targets);
         if(ConsumableCatalog.weights[index] == 1) {
            ConsumableCatalog.removeItem(itemId, 1);
         }
      }

   }

   /**
    * Counts bag entries, over all slots, that hold this equipment id; worn equipment is not
    * counted.
    */
   public static int countEquips(int itemId) {
      int count = 0;

      for(int slot = 0; equipBags != null && slot < equipBags.length; ++slot) {
         for(int i = 0; equipBags[slot] != null && i < equipBags[slot].length; ++i) {
            if(equipBags[slot][i] != null && equipBags[slot][i].itemId == itemId) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Collects the party members that have stats and returns null, not an empty array, when none
    * do; party must not be null.
    */
   public static Actor[] activeBattlers() {
      Vector active = new Vector();
      Actor[] result = null;

      for(byte i = 0; i < party.length; ++i) {
         if(party[i].statsReady) {
            active.addElement(party[i]);
         }
      }

      if(active.size() > 0) {
         result = new Actor[active.size()];
         active.copyInto(result);
      }

      return result;
   }

   public static void markUnlocked(int id) {
      if(id > 0 && !ResourceUtils.containsInt(unlockedIds, id)) {
         unlockedIds = ResourceUtils.appendInt(unlockedIds, id);
      }

   }

   public static void markLocked(int id) {
      if(id > 0 && ResourceUtils.containsInt(unlockedIds, id)) {
         unlockedIds = ResourceUtils.removeFirstInt(unlockedIds, id);
      }

   }

   /**
    * Tells whether markUnlocked has recorded the id and markLocked has not removed it since.
    */
   public static boolean isUnlocked(int id) {
      if(ResourceUtils.containsInt(unlockedIds, id)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds a map actor for a role, or returns null for an unknown role id or on any exception. An
    * avatar ending in .av is a sprite sheet loaded into a Sprite2; any other avatar is a single
    * image. Avatars without a slash are looked up under /role/. The last sheet argument is 1 when
    * the team file has a section for the role and 0 otherwise. At the end loadBattler gives the
    * actor stats from its snapshot or the team file.
    */
   public static Actor createBattler(int roleId, String teamText) {
      try {
         Actor actor = null;
         short index;
         if((index = roleIndex(roleId)) >= 0) {
            String avatar;
            // The lower-cased test lets both .AV and .av select the sprite-sheet path.
            if((avatar = roleAvatars[index]).toLowerCase().endsWith(".av")) {
               // The team file is read here only when the caller passed none, and the same text is
               // then handed on to loadBattler.
               if(teamText == null) {
                  teamText = ResourceUtils.readTextResource("/data/team.txt");
               }

               String section = ResourceUtils.extractBetween(teamText, new StringBuffer().append("role").append(roleId).append(":").toString(), new StringBuffer().append("role").append(roleId).append("end").toString());
               Sprite2 sprite = new Sprite2();
               if(avatar != null && avatar.indexOf("/") < 0) {
                  if(section != null) {
                     sprite.loadSheetWithPath(new StringBuffer().append("/role/").append(avatar).toString(), "/role/pics", 1);
                  } else {
                     sprite.loadSheetWithPath(new StringBuffer().append("/role/").append(avatar).toString(), "/role/pics", 0);
                  }
               } else if(section != null) {
                  sprite.loadSheetWithPath(avatar, "pics", 1);
               } else {
                  sprite.loadSheetWithPath(avatar, "pics", 0);
               }

               actor = new Actor(sprite);
            } else {
               if(avatar != null && avatar.indexOf("/") < 0) {
                  avatar = new StringBuffer().append("/role/").append(avatar).toString();
               }

               actor = new Actor(ResourceCache.loadImage(avatar, 0), avatar);
            }

            actor.setFacing(0);
            actor.roleId = (short)roleId;
            actor.name = roleNames[index];
            actor.level = 1;
            // A party role is a map actor (type 1) that the player steers: blocked, it slides
            // around the obstacle (aiMode 1), as NPCs (2) stop and monsters (3) turn.
            actor.type = 1;
            actor.aiMode = 1;
            loadBattler(actor, teamText);
         }

         return actor;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Makes sure role texts are loaded, then returns the index of the first role with this id, or
    * -1 for unknown ids and ids at or below zero.
    */
   public static short roleIndex(int roleId) {
      loadStaticTexts();
      short index = -1;

      for(short i = 0; roleId > 0 && roleIds != null && i < roleIds.length; ++i) {
         if(roleIds[i] == roleId) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Returns the first index in itemIds holding id, or -1. It does not load the table itself, so
    * loadGameSettings must have run.
    */
   public static short itemIndex(int id) {
      short index = -1;

      for(short i = 0; id > 0 && itemIds != null && i < itemIds.length; ++i) {
         if(itemIds[i] == id) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Gives an actor stats from its saved snapshot when one exists, otherwise from its team.txt
    * section. A role with no section only gets statsReady false and role type 2. From the file,
    * baseInfo fills an array of baseStatCount entries, lvUPAdd fills levelGains, skills are
    * granted, and equipment is built from the equip and equipRank lists. The final sync creates
    * the role's snapshot on first load.
    */
   public static void loadBattler(Actor actor, String teamText) {
      try {
         if(teamText == null) {
            teamText = ResourceUtils.readTextResource("/data/team.txt");
         }

         String section;
         if((section = ResourceUtils.extractBetween(teamText, new StringBuffer().append("role").append(actor.roleId).append(":").toString(), new StringBuffer().append("role").append(actor.roleId).append("end").toString())) != null) {
            actor.statsReady = true;
            LevelData snapshot;
            // A snapshot wins over the file so saved growth, skills and equipment are kept; the
            // actor takes the snapshot's own arrays, not copies.
            if((snapshot = findSnapshot(actor.roleId)) != null) {
               actor.baseStats = snapshot.baseStats;
               actor.levelGains = snapshot.levelGains;
               actor.skills = snapshot.skills;
               actor.equipment = snapshot.equipment;
               if(actor.roleId == 1) {
                  actor.roleType = 1;
               } else {
                  actor.roleType = 2;
               }
            } else {
               int[] baseInfo = ResourceUtils.getIntSection(section, "baseInfo:", "end", "=");
               actor.baseStats = new int[Actor.baseStatCount];
               // baseInfo must not be longer than baseStatCount; a shorter list leaves the
               // remaining stats at 0.
               System.arraycopy(baseInfo, 0, actor.baseStats, 0, baseInfo.length);
               int[] levelUp;
               if((levelUp = ResourceUtils.getIntSection(section, "lvUPAdd:", "end", "=")) != null) {
                  actor.levelGains = new int[Actor.lvUpCount];
                  System.arraycopy(levelUp, 0, actor.levelGains, 0, levelUp.length);
               }

               Skill.loadData();

               // Every skill whose info byte 0 equals this role id, or is 4, is granted at level
               // 0; the role's own skill list then sets level 1, which for an already granted
               // skill only changes its level.
               for(byte i = 0; Skill.ids != null && i < Skill.ids.length; ++i) {
                  short skillId;
                  byte[] info = Skill.getSkillInfo(skillId = Skill.ids[i]);
                  if(actor.roleId == info[0] || info[0] == 4) {
                     addSkill(actor, skillId, 0);
                  }
               }

               addSkills(actor, ResourceUtils.getShortArrayConfig(section, "skill"));
               actor.equipment = makeEquips(ResourceUtils.getShortSection(section, "equip:", "end", "="), ResourceUtils.getSectionBytes(section, "equipRank:", "end", "="));
               if(actor.roleId == 1) {
                  actor.roleType = 1;
               } else {
                  actor.roleType = 2;
               }
            }

            // Equipment is widened to one entry per slot so slot indexes can be used directly;
            // worn items keep their positions.
            if(actor.equipment == null) {
               actor.equipment = new Equipment[Equipment.slotNames.length];
            } else if(actor.equipment.length < Equipment.slotNames.length) {
               Equipment[] widened = new Equipment[Equipment.slotNames.length];
               System.arraycopy(actor.equipment, 0, widened, 0, actor.equipment.length);
               actor.equipment = null;
               actor.equipment = widened;
            }

            // Called for its loading of role texts; the returned index is not used.
            roleIndex(actor.roleId);
            syncBattlers(new Actor[]{actor});
            return;
         }

         roleIndex(actor.roleId);
         actor.statsReady = false;
         actor.roleType = 2;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rebuilds an actor from the team file while ignoring any snapshot: mainSection picks the
    * role<id>: section, otherwise the role<id>other: section. The sync at the end overwrites the
    * role's snapshot with the rebuilt stats, skills and equipment. When the chosen section is
    * missing nothing changes.
    */
   public static void loadBattlerOther(Actor actor, boolean mainSection) {
      try {
         String teamText = ResourceUtils.readTextResource("/data/team.txt");
         String section;
         if(mainSection) {
            section = ResourceUtils.extractBetween(teamText, new StringBuffer().append("role").append(actor.roleId).append(":").toString(), new StringBuffer().append("role").append(actor.roleId).append("end").toString());
         } else {
            section = ResourceUtils.extractBetween(teamText, new StringBuffer().append("role").append(actor.roleId).append("other:").toString(), new StringBuffer().append("role").append(actor.roleId).append("otherend").toString());
         }

         if(section != null) {
            actor.statsReady = true;
            int[] baseInfo = ResourceUtils.getIntSection(section, "baseInfo:", "end", "=");
            actor.baseStats = new int[Actor.baseStatCount];
            System.arraycopy(baseInfo, 0, actor.baseStats, 0, baseInfo.length);
            int[] levelUp;
            if((levelUp = ResourceUtils.getIntSection(section, "lvUPAdd:", "end", "=")) != null) {
               actor.levelGains = new int[Actor.lvUpCount];
               System.arraycopy(levelUp, 0, actor.levelGains, 0, levelUp.length);
            }

            Skill.loadData();

            // actor.skills is not cleared first, so skills the actor already has stay, and granted
            // ones are only added or given a new level.
            for(byte i = 0; Skill.ids != null && i < Skill.ids.length; ++i) {
               short skillId;
               byte[] info = Skill.getSkillInfo(skillId = Skill.ids[i]);
               if(actor.roleId == info[0] || info[0] == 4) {
                  addSkill(actor, skillId, 0);
               }
            }

            addSkills(actor, ResourceUtils.getShortArrayConfig(section, "skill"));
            actor.equipment = makeEquips(ResourceUtils.getShortSection(section, "equip:", "end", "="), ResourceUtils.getSectionBytes(section, "equipRank:", "end", "="));
            if(actor.roleId == 1) {
               actor.roleType = 1;
            } else {
               actor.roleType = 2;
            }

            if(actor.equipment == null) {
               actor.equipment = new Equipment[Equipment.slotNames.length];
            } else if(actor.equipment.length < Equipment.slotNames.length) {
               Equipment[] widened = new Equipment[Equipment.slotNames.length];
               System.arraycopy(actor.equipment, 0, widened, 0, actor.equipment.length);
               actor.equipment = null;
               actor.equipment = widened;
            }

            syncBattlers(new Actor[]{actor});
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Builds the role and adds it to the party; addBattler ignores a null actor from a failed
    * build.
    */
   private static void loadRoleById(int roleId, String teamText) {
      addBattler(createBattler(roleId, teamText), teamText);
   }

   /**
    * Appends the actor to the party unless a member with the same role id exists, loads stats if
    * it has none, refreshes the leader's trail and the follower positions, and records the role id
    * in partyIds. A duplicate role still goes through the stat and trail steps, acting on the
    * given actor object rather than the party member.
    */
   public static void addBattler(Actor actor, String teamText) {
      if(actor != null) {
         try {
            int found = 0;

            for(byte i = 0; party != null && i < party.length; ++i) {
               if(party[i].roleId == actor.roleId) {
                  found = 1;
                  break;
               }
            }

            if(found == 0) {
               if(party == null) {
                  party = new Actor[1];
               } else {
                  Actor[] grown = new Actor[party.length + 1];
                  System.arraycopy(party, 0, grown, 0, party.length);
                  party = grown;
               }

               party[party.length - 1] = actor;
            }

            if(actor.baseStats == null) {
               loadBattler(actor, teamText);
            }

            actor.updateTurn();
            actor.dirty = false;
            // The first member to join starts the trail; later joins only update the leader's path
            // before followers are placed on it.
            if(party[0].trail == null) {
               party[0].initTrail();
            } else {
               party[0].updatePath();
            }

            updatePartyLinks();
            if(!ResourceUtils.containsByte(partyIds, actor.roleId)) {
               partyIds = ResourceUtils.appendByte(partyIds, actor.roleId);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Removes the first member with this role id. It is synced first so its snapshot keeps its
    * latest state, then later members shift left and the array shrinks by one. Removing the leader
    * makes the next member leader, and that leader's path is updated. The id is then dropped from
    * partyIds. Unknown ids change nothing; party and partyIds must not be null.
    */
   public static void removeBattler(short roleId) {
      for(byte i = 0; i < party.length; ++i) {
         if(party[i].roleId == roleId) {
            syncBattlers(new Actor[]{party[i]});
            Actor removed = party[i];
            int shifting = 0;

            for(byte j = 0; party != null && j < party.length; ++j) {
               if(shifting != 0) {
                  if(j < party.length - 1) {
                     party[j] = party[j + 1];
                  } else {
                     party[j] = null;
                  }
               } else if(party[j] == removed && j < party.length - 1) {
                  party[j] = party[j + 1];
                  shifting = 1;
               }
            }

            Actor[] shrunk = new Actor[party.length - 1];
            System.arraycopy(party, 0, shrunk, 0, party.length - 1);
            party = shrunk;
            if(shrunk.length > 0 && party[0] != null) {
               party[0].updatePath();
            }

            for(byte j = 0; j < partyIds.length; ++j) {
               if(partyIds[j] == removed.roleId) {
                  partyIds = ResourceUtils.removeByteAt(partyIds, j);
                  return;
               }
            }

            return;
         }
      }

   }

   /**
    * Places each follower on the leader's trail, layoutOffset steps apart: with layoutOffset 3 the
    * second member stands at trail[3] and the third at trail[6]. Followers take the entry's x, y
    * and facing, and advance their animation only on frames where frameCounter is a multiple of
    * eventInterval. The trail must hold at least (party size - 1) * layoutOffset + 1 entries.
    */
   public static void updatePartyLinks() {
      int follower = 0;
      short[][] path = party[0].trail;

      for(byte i = 0; path != null && party != null && i < party.length; ++i) {
         if(i != 0) {
            party[i].posX = path[(follower + 1) * layoutOffset][0];
            party[i].posY = path[(follower + 1) * layoutOffset][1];
            party[i].setFacing(path[(follower + 1) * layoutOffset][2]);
            if(GameView.instance != null && GameView.instance.frameCounter % eventInterval == 0) {
               party[i].nextFrame(true);
            }

            ++follower;
         }
      }

   }

   /**
    * Clears catalogs, caches and game state. It reads party[0] and GameView.instance, so a party
    * must exist. The lazy loaders loadStaticTexts, loadSceneChange and loadGameSettings test their
    * arrays for null, so clearing those arrays makes the next call read the files again. With
    * GameConfig.noCache set, image and resource caches are emptied as well.
    */
   public static void resetAll() {
      Artifact.instances = null;
      Artifact.clearTables();
      Equipment.clearData();
      Quest.reset();
      Skill.clearData();
      ResourcePack.clearCache();
      Drawing.unloadAll();
      UiHelper.cache = null;
      UiHelper.cacheImage = null;
      GameView.instance.gameScreen.reset();
      ConsumableCatalog.clearData();
      defaultRoles = null;
      bagCounts = null;
      statusIds = null;
      skillIds = null;
      unlockedIds = null;
      partyIds = null;
      party[0].inBattleMode = false;
      party[0].battling = false;
      party[0].escaped = false;
      party = null;
      items = null;
      switchStates = null;
      maxTeamPower = 0;
      score = 0;
      money = 0;
      roleSnapshots = null;
      events = null;
      equipBags = null;
      defaultAutoEvent = 0;
      messageDuration = 0;
      formation = 0;
      roleIds = null;
      sceneNumbers = null;
      itemIds = null;
      musicTracks = null;
      tips = null;
      roleExtras = null;
      roleAvatars = null;
      roleNames = null;
      sceneMusic = null;
      sceneTexts = null;
      sceneNames = null;
      sceneTargets = null;
      sceneFlags4 = null;
      sceneFlags3 = null;
      sceneFlags2 = null;
      sceneFlags = null;
      switchStates = null;
      connectTable = null;
      scenePaths = null;
      sceneActions = null;
      battleMaps = null;
      emotionTexts = null;
      roleOverrides = null;
      recordColors = null;
      rateBase = rateScale = defaultRate;
      if(GameConfig.noCache) {
         ResourceCache.clear();
         ResourceUtils.missingResources = null;
         ResourceUtils.foundResources = null;
         Drawing.unloadAll();
         GameMenuPanel.clearImages();
      }

   }

   public static void setFollowSpeed(byte perRow) {
      byte quotient = (byte)(0 / perRow);
      byte remainder;
      byte rows;
      if((remainder = (byte)(0 % perRow)) > 0) {
         rows = (byte)(quotient + 1);
      } else {
         rows = quotient;
      }

      layoutOffset = rows;
   }

   /**
    * Copies each ready actor's stat, level, skill and equipment arrays into the snapshot with the
    * same role id, after capping current HP and MP at their maxima. While no snapshot has matched
    * in this call, an actor with a positive role id gets a new snapshot appended, which also
    * records its position and facing. Then it recomputes the party's team power and raises
    * maxTeamPower if it grew. Later syncs do not update snapshot positions; buildSaveData updates
    * the leader's.
    */
   public static void syncBattlers(Actor[] actors) {
      int found = 0;

      for(byte i = 0; actors != null && i < actors.length; ++i) {
         if(actors[i].statsReady) {
            byte j = 0;

            while(roleSnapshots != null && j < roleSnapshots.length) {
               if(roleSnapshots[j].roleId != actors[i].roleId) {
                  ++j;
               } else {
                  found = 1;
                  if(actors[i].baseStats[3] > actors[i].getMaxHp()) {
                     actors[i].baseStats[3] = actors[i].getMaxHp();
                  }

                  if(actors[i].baseStats[5] > actors[i].getMaxMp()) {
                     actors[i].baseStats[5] = actors[i].getMaxMp();
                  }

                  roleSnapshots[j].baseStats = actors[i].baseStats;
                  roleSnapshots[j].levelGains = actors[i].levelGains;
                  roleSnapshots[j].skills = actors[i].skills;
                  roleSnapshots[j].equipment = actors[i].equipment;
                  break;
               }
            }

            if(found == 0 && actors[i].roleId > 0) {
               if(roleSnapshots == null) {
                  roleSnapshots = new LevelData[1];
               } else {
                  LevelData[] grown = new LevelData[roleSnapshots.length + 1];
                  System.arraycopy(roleSnapshots, 0, grown, 0, roleSnapshots.length);
                  roleSnapshots = grown;
               }

               roleSnapshots[roleSnapshots.length - 1] = new LevelData();
               roleSnapshots[roleSnapshots.length - 1].roleId = actors[i].roleId;
               if(actors[i].baseStats[3] > actors[i].getMaxHp()) {
                  actors[i].baseStats[3] = actors[i].getMaxHp();
               }

               if(actors[i].baseStats[5] > actors[i].getMaxMp()) {
                  actors[i].baseStats[5] = actors[i].getMaxMp();
               }

               roleSnapshots[roleSnapshots.length - 1].baseStats = actors[i].baseStats;
               roleSnapshots[roleSnapshots.length - 1].levelGains = actors[i].levelGains;
               roleSnapshots[roleSnapshots.length - 1].skills = actors[i].skills;
               roleSnapshots[roleSnapshots.length - 1].equipment = actors[i].equipment;
               roleSnapshots[roleSnapshots.length - 1].posX = actors[i].posX;
               roleSnapshots[roleSnapshots.length - 1].posY = actors[i].posY;
               roleSnapshots[roleSnapshots.length - 1].facing = actors[i].facing;
            }
         }
      }

      int teamPower = 0;

      for(byte i = 0; party != null && i < party.length; ++i) {
         if(party[i].statsReady) {
            teamPower += party[i].getMaxHp() + party[i].getMaxMp() + party[i].getAttack() + party[i].getDefense();
         }
      }

      if(teamPower > maxTeamPower) {
         maxTeamPower = teamPower;
      }

   }

   /**
    * Works opposite to syncBattlers: for each snapshot, the first ready party member with its role
    * id takes the snapshot's arrays by reference. Snapshots without a matching member are ignored.
    */
   public static void applySnapshots(LevelData[] snapshots) {
      for(byte i = 0; snapshots != null && i < snapshots.length; ++i) {
         byte j = 0;

         while(party != null && j < party.length) {
            if(party[j].roleId == snapshots[i].roleId && party[j].statsReady) {
               party[j].baseStats = snapshots[i].baseStats;
               party[j].levelGains = snapshots[i].levelGains;
               party[j].skills = snapshots[i].skills;
               party[j].equipment = snapshots[i].equipment;
               break;
            }

            ++j;
         }
      }

   }

   /**
    * Returns the first snapshot for the role, or null; null entries are skipped.
    */
   public static LevelData findSnapshot(int roleId) {
      for(byte i = 0; roleSnapshots != null && i < roleSnapshots.length; ++i) {
         if(roleSnapshots[i] != null && roleSnapshots[i].roleId == roleId) {
            return roleSnapshots[i];
         }
      }

      return null;
   }

   /**
    * where picks the places searched: 2 the bags, 1 the equipment worn by party members with this
    * role id, 0 both; other values return false. The bag search ignores roleId, since the bags are
    * one static store for the whole party.
    */
   public static boolean ownsItem(int roleId, int itemId, byte where) {
      if(where == 2 || where == 0) {
         for(int slot = 0; equipBags != null && slot < equipBags.length; ++slot) {
            for(int i = 0; equipBags[slot] != null && i < equipBags[slot].length; ++i) {
               if(equipBags[slot][i] != null && equipBags[slot][i].itemId == itemId) {
                  return true;
               }
            }
         }
      }

      if(where == 1 || where == 0) {
         for(int i = 0; party != null && i < party.length; ++i) {
            if(party[i] != null && party[i].roleId == roleId && party[i].equipment != null) {
               Equipment[] worn = party[i].equipment;

               for(short j = 0; worn != null && j < worn.length; ++j) {
                  if(worn[j] != null && worn[j].itemId == itemId) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns the first index of the skill id, skipping null entries; -1 when absent or when the
    * array is null.
    */
   public static short indexOfSkill(Skill[] skills, int skillId) {
      for(short i = 0; skills != null && i < skills.length; ++i) {
         if(skills[i] != null && skills[i].skillId == skillId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Sums bag lengths, so null entries left by unknown ids are counted too.
    */
   public static short countEquipSlots() {
      short total = 0;

      for(int slot = 0; equipBags != null && slot < equipBags.length; ++slot) {
         if(equipBags[slot] != null) {
            total += equipBags[slot].length;
         }
      }

      return total;
   }

   /**
    * Grants each listed skill at level 1; a skill the actor already has is set to level 1.
    */
   private static void addSkills(Actor actor, short[] skillIdList) {
      if(skillIdList != null) {
         for(byte i = 0; i < skillIdList.length; ++i) {
            addSkill(actor, skillIdList[i], 1);
         }
      }

   }

   /**
    * Builds worn equipment where position i comes from ids[i] and ranks[i]; a zero or unknown id
    * leaves that position empty. Returns null when no ids are given or the two lists differ in
    * length.
    */
   private static Equipment[] makeEquips(short[] equipIds, byte[] ranks) {
      if(equipIds == null) {
         return null;
      } else if(equipIds.length != ranks.length) {
         return null;
      } else {
         if(equipIds != null) {
            Equipment[] result = new Equipment[equipIds.length];

            for(int i = 0; i < equipIds.length; ++i) {
               short index = Equipment.indexOfId(equipIds[i]);
               if(equipIds[i] > 0 && index >= 0) {
                  result[i] = new Equipment(equipIds[i], ranks[i]);
               }
            }

            return result;
         } else {
            return null;
         }
      }
   }

   /**
    * Builds one bag per row of the equipBag table, each entry at rank 1, with unknown ids leaving
    * null entries. Row order is the bag index, so row 0 holds the kind-1 items that addEquip would
    * put in bag 0.
    */
   private static Equipment[][] makeEquipBags(short[][] table) {
      if(table == null) {
         return null;
      } else {
         byte slotCount;
         Equipment[][] result = new Equipment[slotCount = (byte)table.length][];

         for(int slot = 0; slot < slotCount; ++slot) {
            if(table[slot] != null) {
               byte count = (byte)table[slot].length;
               result[slot] = new Equipment[count];

               for(int i = 0; i < count; ++i) {
                  short index;
                  if((index = Equipment.indexOfId(table[slot][i])) >= 0) {
                     result[slot][i] = new Equipment(table[slot][i], 1);
                  }
               }
            }
         }

         return result;
      }
   }

   /**
    * Returns a new array one longer with the equipment last; the given array is left as it is.
    */
   public static Equipment[] appendEquip(Equipment[] list, Equipment equipment) {
      Equipment[] result;
      if(list == null) {
         result = new Equipment[1];
         result[0] = equipment;
      } else {
         result = new Equipment[list.length + 1];
         System.arraycopy(list, 0, result, 0, list.length);
         result[result.length - 1] = equipment;
      }

      return result;
   }

   /**
    * Finds the entry with the same serialNumber, shifts later entries left in the given array and
    * returns a copy one shorter; a null or one-entry list gives null. Entries must be non-null.
    */
   public static Equipment[] removeEquip(Equipment[] list, Equipment equipment) {
      short index = -1;

      for(short i = 0; list != null && i < list.length; ++i) {
         if(list[i].serialNumber == equipment.serialNumber) {
            index = i;
            break;
         }
      }

      Equipment[] result;
      if(list != null && list.length != 1) {
         for(int i = index; i < list.length - 1; ++i) {
            list[i] = list[i + 1];
         }

         result = new Equipment[list.length - 1];
         System.arraycopy(list, 0, result, 0, list.length - 1);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Names count record stores, one per save slot, numbered from 1. The name prefix depends on
    * withPreview, so saves made with and without previews live in separate stores. A count of zero
    * or less leaves recordNames unchanged.
    */
   public static void initRecords(int count) {
      if(count > 0) {
         recordNames = new String[count];

         for(byte i = 0; i < recordNames.length; ++i) {
            if(withPreview) {
               recordNames[i] = new StringBuffer().append("ZJXYN73").append(i + 1).toString();
            } else {
               recordNames[i] = new StringBuffer().append("ZJXYN73_NO").append(i + 1).toString();
            }
         }
      }

   }

   /**
    * Reads the summary of every slot, null for a slot with no store or no record. The time and
    * preview arrays are recreated first, so data from earlier reads is dropped.
    */
   public static void loadRecords() {
      recordSummaries = new String[recordNames.length][];
      recordTimes = new long[recordNames.length];
      if(withPreview) {
         recordColors = new int[recordNames.length][];
      }

      for(byte i = 0; i < recordNames.length; ++i) {
         recordSummaries[i] = readRecord(i);
      }

   }

   /**
    * Draws one row per slot: an optional preview, then three text lines for name and level, save
    * time and play time. Row height is three font lines plus 5, or with previews the larger of the
    * preview and those lines plus 8. The space left below top after one more font line plus 6 is
    * split evenly into gaps. Example: height 320, top 40, font height 16, three slots with
    * previews: row 72, gap (320 - 40 - 22 - 216) / 3 = 14.
    */
   public static void drawRecords(Graphics g, int selected, int left, int top, int width) {
      short textBlock;
      int rowHeight = (textBlock = (short)(ResourceUtils.fontHeight * 3)) + 5;
      if(withPreview) {
         rowHeight = (previewHeight > textBlock ? previewHeight : textBlock) + 8;
      }

      int gap;
      if((gap = (GameView.instance.height - top - (ResourceUtils.fontHeight + 6) - recordNames.length * rowHeight) / recordNames.length) < 0) {
         gap = 0;
      }

      short rowY = (short)top;

      for(byte i = 0; i < recordNames.length; ++i) {
         if(GameConfig.debug) {
            g.setColor(12185686);
            g.drawRect(left, rowY, width, rowHeight);
         }

         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int textX = left;
         if(withPreview) {
            if(recordColors != null && recordColors[i] != null) {
               // Centres the preview vertically; subtraction binds before the shift, so this
               // halves rowHeight - previewHeight.
               int previewOffset = rowHeight - previewHeight >> 1;
               g.drawRGB(recordColors[i], 0, previewWidth, left, rowY + previewOffset, previewWidth, previewHeight, true);
               g.setColor(16777215);
               g.drawRect(left, rowY + previewOffset, previewWidth - 1, previewHeight - 1);
            }

            textX = left + previewWidth + 3;
         }

         int textY = rowY + (rowHeight - textBlock) / 2;
         int textWidth = left + width - textX;
         // Clips the text to the area right of the preview so long lines are cut off; the saved
         // clip is restored after drawing.
         g.setClip(textX, rowY, textWidth, rowHeight);
         String timeText = "时间：";
         if(recordTimes != null) {
            timeText = new StringBuffer().append(timeText).append(UiHelper.formatTime(recordTimes[i])).toString();
         }

         if(selected == i) {
            g.setColor(12185686);
         } else {
            g.setColor(12175062);
         }

         String label = new StringBuffer().append("记录").append(i + 1).append("：").toString();
         short scroll = selected == i ? textScrollX : (short)0;
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         g.drawString(label, textX + scroll, textY, 20);
         if(recordSummaries != null && recordSummaries[i] != null) {
            g.drawString(new StringBuffer().append(recordSummaries[i][1]).append(" ").append(recordSummaries[i][2]).toString(), textX + ResourceUtils.defaultFont.stringWidth(label) + scroll, textY, 20);
            g.drawString(recordSummaries[i][0], textX + scroll, textY + ResourceUtils.fontHeight, 20);
            g.drawString(timeText, textX + scroll, textY + (ResourceUtils.fontHeight << 1), 20);
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
         if(selected == i) {
            GameMenuPanel.drawCorners(g, left, rowY, width, rowHeight);
            if(recordSummaries != null && recordSummaries[i] != null) {
               short firstWidth = (short)ResourceUtils.defaultFont.stringWidth(new StringBuffer().append(label).append(recordSummaries[i][1]).append(" ").append(recordSummaries[i][2]).toString());
               short secondWidth = (short)ResourceUtils.defaultFont.stringWidth(recordSummaries[i][0]);
               short widest = firstWidth > secondWidth ? firstWidth : secondWidth;
               short timeWidth;
               short textMax;
               // textMax is the widest of the three lines; when it fits, the offset is set to 0.
               if((textMax = (timeWidth = (short)ResourceUtils.defaultFont.stringWidth(timeText)) > widest ? timeWidth : widest) <= textWidth) {
                  textScrollX = 0;
               }

               // scroll an overlong entry left after a pause, then reset
               if(textScrollX + textMax > textWidth) {
                  // Each call first counts scrollDelay up to 50. After that the text moves one
                  // pixel left per call until its right edge fits, then the delay restarts, and
                  // once it has waited again the offset snaps back to 0.
                  if(scrollDelay < 50) {
                     ++scrollDelay;
                  } else if(--textScrollX + textMax <= textWidth) {
                     scrollDelay = 0;
                  }
               } else if(scrollDelay < 50) {
                  ++scrollDelay;
               } else if(textScrollX < 0) {
                  textScrollX = 0;
                  scrollDelay = 0;
               }
            } else {
               textScrollX = 0;
            }
         }

         // Each next row starts rowHeight + gap - 5 below, so rows share 5 pixels of height.
         rowY += rowHeight + gap - 5;
      }

   }

   /**
    * Reads the header of slot index: save time, play time, preview pixels when withPreview is set,
    * leader name and level text, returning {save time, leader name, level text}. It fills
    * recordTimes and recordColors as a side effect, so loadRecords must create those arrays first.
    * A missing store returns null without a message; other errors are printed and also give null.
    * Only the first record is read.
    */
   private static String[] readRecord(int index) {
      RecordStore store = null;

      try {
         byte[] data = null;
         RecordEnumeration records;
         if((records = (store = RecordStore.openRecordStore(recordNames[index], false)).enumerateRecords(null, null, false)).hasNextElement()) {
            data = store.getRecord(records.nextRecordId());
         }

         if(data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String savedAt = in.readUTF();
            recordTimes[index] = in.readLong();
            int pixelCount;
            if(withPreview && (pixelCount = in.readInt()) > 0) {
               recordColors[index] = new int[pixelCount];

               for(int i = 0; i < recordColors[index].length; ++i) {
                  recordColors[index][i] = in.readInt();
               }
            }

            String leaderName = in.readUTF();
            String levelText = in.readUTF();
            return new String[]{savedAt, leaderName, levelText};
         }
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Saves the game to slot index. It adds play time since the last save or load, captures a
    * preview if enabled, and writes a header followed by buildSaveData's bytes into the slot's
    * store, replacing what was there. The header order is save time, play time, preview count and
    * pixels, leader name, level text, which is the order readRecord and restoreRecord read back.
    * The summary shown by drawRecords is updated at the end.
    */
   public static void writeRecord(int index) {
      try {
         Main.instance.elapsedTime = System.currentTimeMillis();
         // Example: startTime 1000 ms, now 61000 ms and 500000 ms saved so far give 560000 ms;
         // startTime is then reset so the next save only adds time after this one.
         playTimeMs = Math.abs(Main.instance.elapsedTime - Main.instance.startTime) + playTimeMs;
         if(recordTimes == null) {
            recordTimes = new long[recordNames.length];
         }

         recordTimes[index] = playTimeMs;
         Main.instance.startTime = System.currentTimeMillis();
         if(withPreview) {
            if(recordColors == null) {
               recordColors = new int[recordNames.length][];
            }

            recordColors[index] = GameView.instance.gameScreen.captureRegion(previewWidth, previewHeight, GameView.instance.gameScreen.backgroundColor);
         }

         Calendar calendar;
         // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
         // MINUTE and SECOND; MONTH counts from 0, hence the + 1. Numbers are not zero padded, so
         // minute 7 is written as 7.
         int year = (calendar = Calendar.getInstance()).get(1);
         int month = calendar.get(2) + 1;
         int day = calendar.get(5);
         int hour = calendar.get(11);
         int minute = calendar.get(12);
         int second = calendar.get(13);
         String savedAt = new StringBuffer().append(year).append("-").append(month).append("-").append(day).append(" ").append(hour).append(":").append(minute).append(":").append(second).toString();
         // The game data is built into its own buffer and appended after the header.
         byte[] saveData = buildSaveData();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(buffer)).writeUTF(savedAt);
         out.writeLong(playTimeMs);
         if(withPreview) {
            if(recordColors[index] != null) {
               out.writeInt(recordColors[index].length);

               for(int i = 0; i < recordColors[index].length; ++i) {
                  out.writeInt(recordColors[index][i]);
               }
            } else {
               out.writeInt(0);
            }
         }

         String leaderName = party[0].name;
         out.writeUTF(leaderName);
         // The leader's baseStats[0] is shown as the level.
         String levelText = new StringBuffer().append("LV ").append(party[0].baseStats[0]).toString();
         out.writeUTF(levelText);
         out.write(saveData);
         byte[] record = buffer.toByteArray();
         writeStore(recordNames[index], record);
         if(recordSummaries == null) {
            (recordSummaries = new String[recordNames.length][])[index] = new String[]{savedAt, leaderName, levelText};
            return;
         }

         recordSummaries[index] = new String[]{savedAt, leaderName, levelText};
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads a slot back into the static state and returns false when the slot has no record. The
    * header is read and dropped except for play time, then every field is read in the order
    * buildSaveData wrote it. If a read fails, the inner catch keeps the fields read so far, and
    * the method still sets loaded and returns true.
    */
   private static boolean restoreRecord(int index) {
      try {
         byte[] data;
         if((data = readStore(recordNames[index])) == null) {
            return false;
         }

         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readUTF();
            playTimeMs = in.readLong();
            int pixelCount;
            if(withPreview && (pixelCount = in.readInt()) > 0) {
               // the preview image is skipped here
               int[] pixels = new int[pixelCount];

               for(int i = 0; i < pixels.length; ++i) {
                  pixels[i] = in.readInt();
               }
            }

            in.readUTF();
            in.readUTF();
            difficulty = in.readByte();
            chapter = in.readShort();
            GameConfig.hardMode = in.readByte() == 1;
            GameConfig.hardLevel = in.readByte();
            short count;
            // Each list is a short count followed by its values; a count of 0 leaves the old array
            // in place rather than clearing it.
            if((count = in.readShort()) > 0) {
               skillIds = new short[count];

               for(short i = 0; i < count; ++i) {
                  skillIds[i] = in.readShort();
               }
            }

            if((count = in.readShort()) > 0) {
               statusIds = new short[count];

               for(short i = 0; i < count; ++i) {
                  statusIds[i] = in.readShort();
               }
            }

            if((count = in.readShort()) > 0) {
               unlockedIds = new int[count];

               for(int i = 0; i < count; ++i) {
                  unlockedIds[i] = in.readInt();
               }
            }

            Quest.load(in);
            byte byteCount;
            if((byteCount = in.readByte()) > 0) {
               partyIds = new byte[byteCount];

               for(byte i = 0; i < partyIds.length; ++i) {
                  partyIds[i] = in.readByte();
               }
            }

            if((count = in.readShort()) > 0) {
               items = new ConsumableCatalog[count];

               for(short i = 0; i < items.length; ++i) {
                  short itemId = in.readShort();
                  items[i] = new ConsumableCatalog(itemId);
                  items[i].readFrom(in);
               }
            }

            // Bags are recreated for every slot. An id of 0, written for an empty entry, or an
            // unknown id leaves the entry null without reading further data for it.
            equipBags = new Equipment[Equipment.slotNames.length][];

            for(byte slot = 0; slot < Equipment.slotNames.length; ++slot) {
               if((count = in.readShort()) > 0) {
                  equipBags[slot] = new Equipment[count];

                  for(short i = 0; i < equipBags[slot].length; ++i) {
                     short equipId;
                     short equipIndex = Equipment.indexOfId(equipId = in.readShort());
                     if(equipId > 0 && equipIndex >= 0) {
                        equipBags[slot][i] = new Equipment(equipId);
                        equipBags[slot][i].load(in);
                     }
                  }
               }
            }

            // Negative money is read as 99999, matching the same rule in buildSaveData.
            if((money = in.readInt()) < 0) {
               money = 99999;
            }

            score = in.readInt();
            maxTeamPower = in.readInt();
            if((byteCount = in.readByte()) > 0) {
               roleSnapshots = new LevelData[byteCount];

               for(int i = 0; roleSnapshots != null && i < roleSnapshots.length; ++i) {
                  roleSnapshots[i] = new LevelData();
                  // Role ids are stored as one byte each.
                  roleSnapshots[i].roleId = (short)in.readByte();
                  byte statCount;
                  if((statCount = in.readByte()) > 0) {
                     roleSnapshots[i].baseStats = new int[statCount];

                     for(int j = 0; j < statCount; ++j) {
                        roleSnapshots[i].baseStats[j] = in.readInt();
                     }
                  }

                  byte levelCount;
                  if((levelCount = in.readByte()) > 0) {
                     roleSnapshots[i].levelGains = new int[levelCount];

                     for(int j = 0; j < levelCount; ++j) {
                        roleSnapshots[i].levelGains[j] = in.readInt();
                     }
                  }

                  byte skillCount;
                  if((skillCount = in.readByte()) > 0) {
                     roleSnapshots[i].skills = new Skill[skillCount];

                     for(int j = 0; j < roleSnapshots[i].skills.length; ++j) {
                        roleSnapshots[i].skills[j] = new Skill();
                        roleSnapshots[i].skills[j].load(in);
                     }
                  }

                  short equipCount;
                  if((equipCount = in.readShort()) > 0) {
                     roleSnapshots[i].equipment = new Equipment[equipCount];

                     for(int j = 0; j < roleSnapshots[i].equipment.length; ++j) {
                        short equipId;
                        short equipIndex = Equipment.indexOfId(equipId = in.readShort());
                        if(equipId > 0 && equipIndex >= 0) {
                           roleSnapshots[i].equipment[j] = new Equipment(equipId);
                           roleSnapshots[i].equipment[j].load(in);
                        }
                     }
                  }

                  roleSnapshots[i].posX = in.readShort();
                  roleSnapshots[i].posY = in.readShort();
                  roleSnapshots[i].facing = in.readByte();
               }
            }

            liveBackScene = in.readShort();
            liveBackPos = in.readByte();
            if((count = in.readShort()) > 0) {
               roleOverrides = new String[count][];

               for(short i = 0; i < count; ++i) {
                  roleOverrides[i] = new String[2];
                  roleOverrides[i][0] = in.readUTF();
                  roleOverrides[i][1] = in.readUTF();
                  short overrideId;
                  short roleSlot;
                  // Each override is {role id text, new name} and renames the role in roleNames,
                  // loading role texts first through roleIndex. An unknown id keeps the override
                  // but renames nothing.
                  if((roleSlot = roleIndex(overrideId = ResourceUtils.parseShort(roleOverrides[i][0]))) >= 0) {
                     roleNames[roleSlot] = roleOverrides[i][1];
                  }
               }
            }

            GameScreen.flying = in.readBoolean();
            GameScreen.flyingStart = in.readBoolean();
            if((count = in.readShort()) > 0) {
               switchStates = new short[count][];

               for(short i = 0; i < count; ++i) {
                  switchStates[i] = new short[2];
                  switchStates[i][0] = in.readShort();
                  switchStates[i][1] = in.readShort();
               }
            }

            // The tail of the record, from the rate values to Artifact, must follow the
            // same order as the end of buildSaveData.
            rateBase = in.readShort();
            rateScale = in.readShort();
            sessionCount = in.readInt();
            GameState.stateValue = in.readInt();
            TransitionView.battleTick = in.readInt();
            sceneCounter = in.readInt();
            Quest.enabled = in.readBoolean();
            GameScreen.disableEntry = in.readBoolean();
            TransitionView.specialUnlocked = in.readBoolean();
            Artifact.load(in);
         } catch (Exception e) {
            e.printStackTrace();
         }

         loaded = true;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Writes the game state that follows the header with a DataOutputStream. Lists are written as a
    * count followed by their values, and an empty equipment entry is a lone short 0 so
    * restoreRecord can skip it. partyIds, equipBags and party[0] must be set. Before each
    * snapshot's position is written, the leader's snapshot takes the leader's current position and
    * facing, so a load puts the leader where the save happened.
    */
   private static byte[] buildSaveData() throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeByte(difficulty);
      out.writeShort(chapter);
      out.writeByte(GameConfig.hardMode ? 1 : 0);
      // The hard level is written only in hard mode; otherwise 0.
      out.writeByte(GameConfig.hardMode ? (int)GameConfig.hardLevel : 0);
      int skillCount = skillIds != null ? skillIds.length : 0;
      out.writeShort(skillCount);
      if(skillCount > 0) {
         for(short i = 0; i < skillIds.length; ++i) {
            out.writeShort(skillIds[i]);
         }
      }

      int statusCount = statusIds != null ? statusIds.length : 0;
      out.writeShort(statusCount);
      if(statusCount > 0) {
         for(short i = 0; i < statusCount; ++i) {
            out.writeShort(statusIds[i]);
         }
      }

      int unlockedCount = unlockedIds != null ? unlockedIds.length : 0;
      out.writeShort(unlockedCount);
      if(unlockedCount > 0) {
         for(short i = 0; i < unlockedCount; ++i) {
            out.writeInt(unlockedIds[i]);
         }
      }

      Quest.save(out);
      // A one-byte count and then the raw id bytes; restoreRecord reads them back one byte at a
      // time.
      out.writeByte(partyIds.length);
      out.write(partyIds);
      int itemCount = items != null ? items.length : 0;
      out.writeShort(itemCount);
      if(itemCount > 0) {
         for(short i = 0; i < items.length; ++i) {
            ConsumableCatalog item = items[i];

            try {
               out.writeShort(item.itemId);
               out.writeInt(item.count);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      for(byte slot = 0; slot < Equipment.slotNames.length; ++slot) {
         int equipCount = equipBags[slot] != null ? equipBags[slot].length : 0;
         out.writeShort(equipCount);
         if(equipCount > 0) {
            for(short i = 0; i < equipCount; ++i) {
               if(equipBags[slot][i] != null) {
                  equipBags[slot][i].save(out);
               } else {
                  out.writeShort(0);
               }
            }
         }
      }

      // Negative money is saved as 99999 and also changed in memory.
      if(money < 0) {
         money = 99999;
      }

      out.writeInt(money);
      out.writeInt(score);
      out.writeInt(maxTeamPower);
      out.writeByte(roleSnapshots != null ? roleSnapshots.length : 0);

      for(byte i = 0; roleSnapshots != null && i < roleSnapshots.length; ++i) {
         out.writeByte(roleSnapshots[i].roleId);
         // Each snapshot's baseStats must be non-null; the stat and level lists are written as a
         // byte count followed by ints.
         out.writeByte(roleSnapshots[i].baseStats.length);

         for(int j = 0; j < roleSnapshots[i].baseStats.length; ++j) {
            out.writeInt(roleSnapshots[i].baseStats[j]);
         }

         // levelGains is null for snapshots made from roles without a lvUPAdd section; it is then
         // written with a count of 0.
         int levelCount = roleSnapshots[i].levelGains != null ? roleSnapshots[i].levelGains.length : 0;
         out.writeByte(levelCount);

         for(int j = 0; j < levelCount; ++j) {
            out.writeInt(roleSnapshots[i].levelGains[j]);
         }

         int snapshotSkills = roleSnapshots[i].skills != null ? roleSnapshots[i].skills.length : 0;
         out.writeByte(snapshotSkills);
         if(snapshotSkills > 0) {
            for(int j = 0; j < roleSnapshots[i].skills.length; ++j) {
               Skill skill = roleSnapshots[i].skills[j];

               try {
                  // Four bytes per skill: id, level, max level and mode.
                  out.writeByte(skill.skillId);
                  out.writeByte(skill.level);
                  out.writeByte(skill.maxLevel);
                  out.writeByte(skill.mode);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

         int snapshotEquips = roleSnapshots[i].equipment != null ? roleSnapshots[i].equipment.length : 0;
         out.writeShort(snapshotEquips);
         if(snapshotEquips > 0) {
            for(int j = 0; j < roleSnapshots[i].equipment.length; ++j) {
               if(roleSnapshots[i].equipment[j] != null) {
                  roleSnapshots[i].equipment[j].save(out);
               } else {
                  out.writeShort(0);
               }
            }
         }

         if(roleSnapshots[i].roleId == party[0].roleId) {
            roleSnapshots[i].posX = party[0].posX;
            roleSnapshots[i].posY = party[0].posY;
            roleSnapshots[i].facing = party[0].facing;
         }

         out.writeShort(roleSnapshots[i].posX);
         out.writeShort(roleSnapshots[i].posY);
         out.writeByte(roleSnapshots[i].facing);
      }

      // From here on the fields are written in the same order restoreRecord reads them from
      // liveBackScene onwards.
      out.writeShort(liveBackScene);
      out.writeByte(liveBackPos);
      int overrideCount = roleOverrides != null ? roleOverrides.length : 0;
      out.writeShort(overrideCount);
      if(overrideCount > 0) {
         for(short i = 0; i < overrideCount; ++i) {
            out.writeUTF(roleOverrides[i][0]);
            out.writeUTF(roleOverrides[i][1]);
         }
      }

      out.writeBoolean(GameScreen.flying);
      out.writeBoolean(GameScreen.flyingStart);
      int switchCount = switchStates != null ? switchStates.length : 0;
      out.writeShort(switchCount);
      if(switchCount > 0) {
         for(short i = 0; i < switchCount; ++i) {
            out.writeShort(switchStates[i][0]);
            out.writeShort(switchStates[i][1]);
         }
      }

      out.writeShort(rateBase);
      out.writeShort(rateScale);
      out.writeInt(sessionCount);
      out.writeInt(GameState.stateValue);
      out.writeInt(TransitionView.battleTick);
      out.writeInt(sceneCounter);
      out.writeBoolean(Quest.enabled);
      out.writeBoolean(GameScreen.disableEntry);
      out.writeBoolean(TransitionView.specialUnlocked);
      Artifact.save(out);
      return buffer.toByteArray();
   }

   /**
    * Replaces the contents of the named store with one record holding data. The store is opened,
    * creating it if needed, then closed, deleted and created again empty before the record is
    * added, and it is closed afterwards.
    */
   public static void writeStore(String storeName, byte[] data) {
      RecordStore store = null;

      // recreate the store so it only ever holds this one record
      try {
         (store = RecordStore.openRecordStore(storeName, true)).closeRecordStore();
         RecordStore.deleteRecordStore(storeName);
         store = RecordStore.openRecordStore(storeName, true);
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      try {
         try {
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Throwable t) {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }

         throw t;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreNotOpenException e) {
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Returns the first record of the named store, or null when the store does not exist, is empty
    * or cannot be read; the store is closed in the finally block.
    */
   public static byte[] readStore(String storeName) {
      RecordStore store = null;
      byte[] data = null;

      try {
         RecordEnumeration records;
         if((store = RecordStore.openRecordStore(storeName, false)) != null && (records = store.enumerateRecords(null, null, false)).hasNextElement()) {
            data = store.getRecord(records.nextRecordId());
         }
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
         return null;
      } catch (RecordStoreNotFoundException e) {
         return null;
      } catch (RecordStoreException e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

      }

      if(data != null) {
         return data;
      }

      return null;
   }

   /**
    * Sets the state of a switch, adding the switch if it is new.
    */
   public static void setSwitch(short switchId, byte state) {
      // Linear search for the switch id; the first match is updated in place.
      int found = 0;
      int foundIndex = 0;

      for(int i = 0; switchStates != null && i < switchStates.length; ++i) {
         if(switchStates[i][0] == switchId) {
            found = 1;
            foundIndex = i;
            break;
         }
      }

      if(found != 0) {
         switchStates[foundIndex][1] = (short)state;
         return;
      }

      switchStates = ResourceUtils.appendShortArray(switchStates, new short[]{switchId, (short)state});
   }

   /**
    * Adds to score by kind: 1 and 10 give 100 per unit, 3 gives 30, 4 gives 500, 5 gives 3000, and
    * 6 gives one point per 40, which addMoney uses, so 100 gold adds 2. Kind 7 weighs by level and
    * kind 8 rewards amounts above 85. Kinds without a branch, such as 2, add nothing.
    */
   public static void addScore(int kind, int amount, int level) {
      if(kind == 1) {
         score += amount * 100;
      } else if(kind == 3) {
         score += amount * 30;
      } else if(kind == 4) {
         score += amount * 500;
      } else if(kind == 5) {
         score += amount * 3000;
      } else if(kind == 6) {
         score += amount / 40;
      } else if(kind == 7) {
         // Level tiers: 1 to 49 give 2000 each, any other level below 100, including 0 and
         // negatives, gives 500, 100 to 109 give 3000, 110 to 130 give 2000, 131 to 140 give 8000
         // and higher levels 50. Example: amount 2 at level 105 adds 6000.
         if(level > 0 && level < 50) {
            score += amount * 2000;
         } else if(level < 100) {
            score += amount * 500;
         } else if(level < 110) {
            score += amount * 3000;
         } else if(level <= 130) {
            score += amount * 2000;
         } else if(level <= 140) {
            score += amount * 8000;
         } else {
            score += amount * 50;
         }
      } else if(kind == 8) {
         // Amounts up to 85 still add 1; above that the excess is added, so 90 adds 5.
         if(amount - 85 <= 0) {
            ++score;
         } else {
            score += amount - 85;
         }
      } else if(kind == 9) {
         // kind 9 awards nothing
      } else if(kind == 10) {
         score += amount * 100;
      }

   }

   /**
    * Score plus a tenth of maxTeamPower, or 0 when GameScreen.disableEntry is set. Example: score
    * 1000 and maxTeamPower 2345 give 1234.
    */
   public static int totalScore() {
      if(GameScreen.disableEntry) {
         return 0;
      }

      return score + maxTeamPower / 10;
   }

   /**
    * Only gains add to score; money is floored at 0, so spending 50 with 30 held leaves 0.
    */
   public static void addMoney(int amount) {
      if(amount > 0) {
         addScore(6, amount, 0);
      }

      if((money += amount) < 0) {
         money = 0;
      }

   }
}
