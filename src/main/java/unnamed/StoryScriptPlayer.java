/*
 * Runs the scene's story scripts: event records are read from text resources, matched against the
 * player's area by rectangle overlap, and then played one script row at a time. loadEvents,
 * loadMapEvents and loadAutoEvents fill the event arrays; onTouchArea, checkEventTrigger,
 * findTriggeredEvent and triggerAutoEvent pick an event, and startEvent resets the interpreter for
 * it. updateEvent is then called repeatedly; in one call it runs every row it can move past, and
 * it stops at a row that waits until advanceScript is called again. Condition commands leave a
 * pending result that advanceScript commits to conditionMet. "{" and "}" blocks keep one flag and
 * one optional string per nesting depth, so false blocks are skipped while their braces still
 * balance. Finished non-looping events are recorded with GameData.markUnlocked, and the loaders
 * and matchers then leave them out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance holds the interpreter state of the event being run; autoEvents, autoTriggered,
 * updating, hideMonsters and showMonsters are static and so shared across instances.
 */
public final class StoryScriptPlayer {
   /**
    * Set by startEvent and cleared by stopEvent; while it is true, startEvent, runEvent,
    * findMatchingEvent and the trigger checks do nothing, so only one script runs at a time.
    */
   boolean paused;
   /**
    * Story events of the current scene built by loadEvents, or null when the resource is missing
    * or no event qualifies. In each record level is the event id, kind the type, xs the x, y,
    * width and height area, flagA auto, flagB loop, flagC enabled and table the script rows.
    */
   private ObjectData[] events;
   /**
    * Scene-exit events built by loadMapEvents, each with a one-row "换场景" script; they are checked
    * by checkEventTrigger, not by onTouchArea.
    */
   private ObjectData[] mapEvents;
   private ObjectData currentMapEvent;
   /**
    * Event that the player's area last ran into through onTouchArea; while the area keeps hitting
    * that same event it is not started again, and the field is cleared once no event is hit.
    */
   private ObjectData activeEvent;
   private ObjectData hitEvent;
   /**
    * Event whose table updateEvent steps through; null when no script runs, which also ends the
    * row loop in updateEvent.
    */
   ObjectData currentScript;
   /**
    * Set together with triggeredEvent by findTriggeredEvent when the area overlaps an enabled,
    * non-auto event that is not yet unlocked; this class never starts that event itself.
    */
   boolean hasTrigger;
   ObjectData triggeredEvent;
   /**
    * Compared with the number after "战斗结果"; this class only resets it to 0 in startEvent.
    */
   byte scriptMode;
   /**
    * Countdown set by "连续执行" and lowered by updateEvent each time a new row is reached; while it
    * is above zero, advanceScript(1) moves on instead of leaving the row waiting.
    */
   private short jumpTarget;
   /**
    * Second countdown, set by "连续执行" to the same value; advanceScript lowers it in mode 0 and in
    * modes 2 and above, and modes 2 and above move to the next row only once it is zero.
    */
   private short resumeIndex;
   /**
    * Result of the last committed condition. It starts true in startEvent, and a following "{"
    * records it as the block flag; rows without a condition leave it unchanged.
    */
   private boolean conditionMet;
   /**
    * Pending result of the condition commands on the current row: 0 none, 1 true, 2 false. A
    * passing test sets 1 only while nothing is pending, and every failing test sets 2 and stops
    * the row, so chained tests on one row act as AND. advanceScript commits the value to
    * conditionMet and resets it to 0.
    */
   private byte conditionState;
   boolean battleMustWin;
   boolean plotBattle;
   boolean scriptBattle;
   boolean running;
   /**
    * Index of the next script row to run.
    */
   private short scriptLine;
   /**
    * Highest row already run; updateEvent runs a row only when scriptLine is above it, so a row
    * that does not advance is not repeated on later calls. It starts at -1 so that row 0 can run.
    */
   private short lastLine = -1;
   /**
    * With pauseStart and pauseDuration this implements "暂停": updateEvent returns early until more
    * than pauseDuration milliseconds have passed since pauseStart. pauseDuration is a short, so
    * one pause lasts at most 32767 ms.
    */
   boolean pausedTimed;
   private long pauseStart;
   private short pauseDuration;
   private boolean inComment;
   /**
    * Pairs of (block depth, 1 or 0) for the open "{" blocks, appended in the order the blocks
    * open; null when no block is open.
    */
   private short[] flagStates;
   /**
    * Current "{" nesting depth: 0 outside any block, and "}" never lowers it below 0.
    */
   private short blockDepth;
   /**
    * Pairs of (depth written as decimal text, value) that keep one string per block depth; values
    * are written through setBlockString and read by "选择了".
    */
   private String[] blockStrings;
   /**
    * Auto events from /data/autoEvent.txt, shared by all instances and loaded on first use by
    * "执行自动事件"; the index is the 1-based event number minus one.
    */
   static ObjectData[] autoEvents;
   static boolean autoTriggered = false;
   boolean enterScene;
   int[] eventIds;
   boolean teaching;
   String teachName;
   String teachHint;
   /**
    * Set true by executeCommand when a command passes the block check and reaches the end of the
    * dispatch, and set false at the end of each updateEvent call made while a script is running.
    */
   static boolean updating;
   static boolean hideMonsters;
   static boolean showMonsters;
   /**
    * Alternates between 0 and 1 to switch the highlight colour in drawHighlights; flashTimer
    * counts the calls between switches.
    */
   private int flashColorIndex;
   private int flashTimer;

   /**
    * Stores value for the current block depth, replacing the entry already kept for that depth or
    * appending a new pair. Keys are compared as decimal strings, so depth 2 is stored and matched
    * as "2".
    */
   public final void setBlockString(String value) {
      if(this.blockStrings == null) {
         this.blockStrings = new String[2];
         this.blockStrings[0] = String.valueOf(this.blockDepth);
         this.blockStrings[1] = value;
      } else {
         // Steps by 2 to visit keys only; each value sits right after its key.
         for(short i = 0; i < this.blockStrings.length; i = (short)(i + 2)) {
            if(this.blockStrings[i].equals(String.valueOf(this.blockDepth))) {
               this.blockStrings[i + 1] = value;
               return;
            }
         }

         // Grows the array by one pair and writes the new key and value into the last two slots,
         // keeping earlier pairs in order.
         String[] grown = new String[this.blockStrings.length + 2];
         System.arraycopy(this.blockStrings, 0, grown, 0, this.blockStrings.length);
         this.blockStrings = grown;
         this.blockStrings[this.blockStrings.length - 2] = String.valueOf(this.blockDepth);
         this.blockStrings[this.blockStrings.length - 1] = value;
      }

   }

   /**
    * Drops the string stored for the current depth together with every pair stored after it;
    * executeCommand calls this when a "}" closes that depth.
    */
   private void removeBlockString() {
      if(this.blockStrings != null) {
         short start = -1;

         // Walks the keys from the end, so start finishes at the first (lowest) pair whose key
         // matches the depth; it stays -1 when nothing matches, and then nothing is removed.
         for(int i = this.blockStrings.length - 1; i > 0; i -= 2) {
            if(ResourceUtils.parseInt(this.blockStrings[i - 1]) == this.blockDepth) {
               start = (short)(i - 1);
            }
         }

         // Keeps only the pairs before start, and when the match is the first pair the whole array
         // becomes null. Example: keys 1, 2, 3 with depth 2 leave only the pair for depth 1.
         if(start > 0) {
            String[] shrunk = new String[start];
            System.arraycopy(this.blockStrings, 0, shrunk, 0, shrunk.length);
            this.blockStrings = shrunk;
         } else if(start == 0) {
            this.blockStrings = null;
         }

      }
   }

   /**
    * Returns the value kept for the current depth, or null when the array is null or holds no
    * entry for that depth; the first matching pair wins.
    */
   private String getBlockString() {
      for(short i = 0; this.blockStrings != null && i < this.blockStrings.length - 1; i = (short)(i + 2)) {
         if(ResourceUtils.parseInt(this.blockStrings[i]) == this.blockDepth) {
            return this.blockStrings[i + 1];
         }
      }

      return null;
   }

   /**
    * Records the flag of the current depth (1 for true, 0 for false), overwriting a pair already
    * kept for that depth or appending a new one, in the same layout as blockStrings but with
    * numeric keys.
    */
   private void setBlockFlag(boolean flag) {
      if(this.flagStates == null) {
         this.flagStates = new short[2];
         this.flagStates[0] = this.blockDepth;
         this.flagStates[1] = (short)(flag ? 1 : 0);
      } else {
         for(int i = 0; i < this.flagStates.length; i += 2) {
            if(this.flagStates[i] == this.blockDepth) {
               this.flagStates[i + 1] = (short)(flag ? 1 : 0);
               return;
            }
         }

         short[] grown = new short[this.flagStates.length + 2];
         System.arraycopy(this.flagStates, 0, grown, 0, this.flagStates.length);
         this.flagStates = grown;
         this.flagStates[this.flagStates.length - 2] = this.blockDepth;
         this.flagStates[this.flagStates.length - 1] = (short)(flag ? 1 : 0);
      }

   }

   /**
    * Removes the flag of the depth being closed and every flag after it, in the same way
    * removeBlockString trims its array.
    */
   private void removeBlockFlag() {
      if(this.flagStates != null) {
         short start = -1;

         for(int i = this.flagStates.length - 1; i > 0; i -= 2) {
            if(this.flagStates[i - 1] == this.blockDepth) {
               start = (short)(i - 1);
            }
         }

         // Example: pairs (1,1),(2,0) closed at depth 2 keep only (1,1); closing depth 1 when only
         // (1,1) is left sets flagStates to null.
         if(start > 0) {
            short[] shrunk = new short[start];
            System.arraycopy(this.flagStates, 0, shrunk, 0, shrunk.length);
            this.flagStates = shrunk;
         } else if(start == 0) {
            this.flagStates = null;
         }

      }
   }

   // A block runs only if no enclosing block up to the current depth was entered with a false condition.
   private boolean areConditionsMet() {
      // Example: flags (1,1),(2,0) at depth 2 fail at the second pair; after the depth-2 "}"
      // removes (2,0) and the depth drops to 1, the check passes again.
      for(short i = 0; this.flagStates != null && i < this.flagStates.length - 1; i = (short)(i + 2)) {
         if(this.flagStates[i] <= this.blockDepth && this.flagStates[i + 1] == 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Rebuilds events from the text resource at path for the given phase. Each block from "eventN:"
    * to "eventNEnd", for N from 1 to eventAmount, becomes one record if its id is not yet
    * unlocked, its phase list allows the phase and all of its preEvent ids are unlocked. The old
    * array is dropped first, so a missing resource leaves events null.
    */
   public final void loadEvents(String path, int phase) {
      this.events = null;
      String text;
      if((text = ResourceUtils.readTextResource(path)) == null) {
         return;
      }

      Vector list = new Vector();
      short amount = ResourceUtils.getConfigShort(text, "eventAmount");

      for(short n = 0; n < amount; ++n) {
         String block;
         // Block markers count from 1, so the third block lies between "event3:" and "event3End";
         // a block that cannot be found is skipped.
         if((block = ResourceUtils.extractBetween(text, new StringBuffer().append("event").append(n + 1).append(":").toString(), new StringBuffer().append("event").append(n + 1).append("End").toString())) != null) {
            short id = ResourceUtils.getConfigShort(block, "id");
            // An event whose id is already in GameData.unlockedIds is finished and is not loaded
            // again.
            if(!ResourceUtils.containsInt(GameData.unlockedIds, id)) {
               byte type = ResourceUtils.getConfigByte(block, "type");
               short[] phases = ResourceUtils.getShortArrayConfig(block, "phase");
               int[] preEvents = ResourceUtils.getIntArrayConfig(block, "preEvent");
               // A phase list of exactly one 0 means no restriction, the same as having no phase
               // list.
               if(phases != null && phases.length == 1 && phases[0] == 0) {
                  phases = null;
               }

               boolean available = true;
               // Example: phase 3 with phases {1, 2} makes the event unavailable; with {2, 3} it
               // stays available.
               if(phases != null && !ResourceUtils.containsShort(phases, phase)) {
                  available = false;
               }

               // A preEvent list of exactly one 0 likewise means no prerequisites; otherwise every
               // listed id must already be unlocked, and the first missing one rejects the event.
               if(preEvents != null && preEvents.length == 1 && preEvents[0] == 0) {
                  preEvents = null;
               }

               if(available && preEvents != null) {
                  for(int i = 0; i < preEvents.length; ++i) {
                     if(!ResourceUtils.containsInt(GameData.unlockedIds, preEvents[i])) {
                        available = false;
                        break;
                     }
                  }
               }

               if(available) {
                  String name = ResourceUtils.getConfigValue(block, "name");
                  short[] area = ResourceUtils.getShortArrayConfig(block, "area");
                  boolean auto = ResourceUtils.getConfigFlag(block, "auto");
                  boolean loop = ResourceUtils.getConfigFlag(block, "loop");
                  boolean enable = ResourceUtils.getConfigFlag(block, "enable");
                  String[][] script;
                  // Types 2 to 4 read their script rows with a tab separator; the other types use
                  // the splitting getStringTable does with a null separator.
                  if(type >= 2 && type <= 4) {
                     script = ResourceUtils.getStringTableWithSeparator(block, "script:", "scriptEnd", (String)null, "\t");
                  } else {
                     script = ResourceUtils.getStringTable(block, "script:", "scriptEnd", (String)null);
                  }

                  // Types 2 to 4 are forced to non-auto and looping whatever the block says, so
                  // onTouchArea never starts them and updateEvent does not mark them unlocked when
                  // they finish.
                  if(type >= 2 && type <= 4) {
                     auto = false;
                     loop = true;
                  }

                  // Only events that have an area are kept, because every matcher and drawer reads
                  // xs[0] to xs[3].
                  if(area != null && (phases == null || phases != null && ResourceUtils.containsShort(phases, phase))) {
                     ObjectData event;
                     (event = new ObjectData()).level = id;
                     event.kind = type;
                     event.name = name;
                     event.xs = area;
                     event.flagA = auto;
                     event.flagB = loop;
                     event.flagC = enable;
                     event.table = script;
                     list.addElement(event);
                  }
               }
            }
         }
      }

      // events stays null rather than empty when nothing qualified; every reader tests it for
      // null.
      if(list.size() > 0) {
         this.events = new ObjectData[list.size()];
         list.copyInto(this.events);
      }

   }

   /**
    * Builds one scene-exit event per exit area of sceneId: the i-th area in GameData.sceneActions
    * is paired with the i-th connectTable row whose first value is sceneId. Values 2 and 3 of that
    * row give the target scene and its 1-based entry number, which become a "换场景" script row.
    */
   public final void loadMapEvents(int sceneId) {
      this.mapEvents = null;
      GameData.loadSceneChange();
      short sceneIndex;
      if(GameData.connectTable != null && (sceneIndex = GameData.indexOfScene(sceneId)) >= 0) {
         short[][] areas = GameData.sceneActions[sceneIndex];
         // This scene's path table is also published as GameScreen.startPoints, even when no exit
         // event ends up being built.
         GameScreen.startPoints = GameData.scenePaths[sceneIndex];
         short[][] links = null;

         // Collects the matching rows in table order; links stays null when the scene has no
         // connection rows, and then no event is built.
         for(int i = 0; i < GameData.connectTable.length; ++i) {
            if(GameData.connectTable[i][0] == sceneId) {
               links = ResourceUtils.appendShortArray(links, GameData.connectTable[i]);
            }
         }

         Vector list = new Vector();

         // Stops at the shorter of the two lists, so extra areas or extra rows get no event.
         // Example: 3 areas and 2 rows for the scene give 2 events.
         for(int i = 0; areas != null && links != null && i < areas.length && i < links.length; ++i) {
            if(links[i] != null) {
               short targetScene = links[i][2];
               short entry = links[i][3];
               short targetIndex;
               // A row whose target scene GameData.indexOfScene does not know is skipped, and that
               // area gets no event.
               if((targetIndex = GameData.indexOfScene((int)targetScene)) >= 0) {
                  short[][] targetPaths = GameData.scenePaths[targetIndex];
                  // The display name is looked up through GameData.itemIndex and stays unset when
                  // it is not found.
                  short nameIndex = GameData.itemIndex(targetScene);
                  String name = null;
                  if(nameIndex >= 0) {
                     name = GameData.sceneNames[nameIndex];
                  }

                  ObjectData event;
                  (event = new ObjectData()).level = 0;
                  if(name != null) {
                     event.name = name;
                  }

                  event.xs = areas[i];
                  // Auto, looping and enabled, so checkEventTrigger starts them as soon as the
                  // player's area overlaps one.
                  event.flagA = true;
                  event.flagB = true;
                  event.flagC = true;
                  // entry is 1-based: entry 2 picks the second path of the target scene.
                  // checkEventTrigger later copies this array into GameData.bagCounts.
                  event.ys = targetPaths[entry - 1];
                  // Example: a row {5, any, 8, 2} for scene 5 gives the script row {"换场景", "8",
                  // "2"}, which executeCommand turns into changeScene(8, 2).
                  event.table = new String[][]{{"换场景", String.valueOf(targetScene), String.valueOf(entry)}};
                  list.addElement(event);
               }
            }
         }

         if(list.size() > 0) {
            this.mapEvents = new ObjectData[list.size()];
            list.copyInto(this.mapEvents);
         }

      }
   }

   /**
    * Called with the player's current area; does nothing while a script runs, during landing or
    * take-off, or when there is no party leader. An auto event starts the first time the area
    * enters it and not again until the area leaves it or hits another event.
    */
   public final void onTouchArea(short[] touchArea) {
      if(!this.paused && touchArea != null && !GameScreen.landing && !GameScreen.takingOff) {
         if(GameData.party[0] != null) {
            this.hitEvent = this.findMatchingEvent(touchArea, this.events);
            if(this.hitEvent != null) {
               // Entering an event from outside every event starts it at once when it is auto and
               // enabled.
               if(this.activeEvent == null) {
                  this.activeEvent = this.hitEvent;
                  if(this.activeEvent.flagA && this.activeEvent.flagC) {
                     this.runEvent(this.activeEvent);
                  }
               } else if(this.activeEvent != this.hitEvent) {
                  this.activeEvent = null;
                  this.activeEvent = this.hitEvent;
                  if(this.activeEvent.flagA && this.activeEvent.flagC) {
                     this.runEvent(this.activeEvent);
                     return;
                  }
               }
            } else {
               // Leaving every event area forgets the active event, so walking back into the same
               // area starts it again.
               this.activeEvent = null;
            }

         }
      }
   }

   /**
    * Returns the first candidate in array order whose area intersects area and that is enabled,
    * auto and not unlocked according to GameData.isUnlocked; returns null while paused or when
    * either argument is null.
    */
   private ObjectData findMatchingEvent(short[] area, ObjectData[] candidates) {
      if(!this.paused && area != null && candidates != null) {
         int i = 0;

         while(candidates != null && i < candidates.length) {
            if(ResourceUtils.rectsIntersect(candidates[i].xs[0], candidates[i].xs[1], candidates[i].xs[2], candidates[i].xs[3], area[0], area[1], area[2], area[3]) && candidates[i].flagC && candidates[i].flagA && !GameData.isUnlocked(candidates[i].level)) {
               return candidates[i];
            }

            ++i;
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Looks under area for an enabled event with a script that other code has to start: the first
    * non-auto match that is not yet unlocked goes into triggeredEvent with hasTrigger set.
    * Otherwise both are cleared.
    */
   public final void findTriggeredEvent(short[] area) {
      if(!this.paused && area != null && !GameScreen.landing && !GameScreen.takingOff) {
         boolean found = false;
         int i = 0;

         while(this.events != null && i < this.events.length) {
            if(ResourceUtils.rectsIntersect(this.events[i].xs[0], this.events[i].xs[1], this.events[i].xs[2], this.events[i].xs[3], area[0], area[1], area[2], area[3]) && this.events[i].flagC && this.events[i].table != null) {
               if(!this.events[i].flagA) {
                  if(!GameData.isUnlocked(this.events[i].level)) {
                     this.hasTrigger = true;
                     this.triggeredEvent = this.events[i];
                     found = true;
                     break;
                  }
               } else if(this.events[i].kind == 5 && !GameData.party[0].inBattleMode) {
                  break;
               }
            }

            ++i;
         }

         if(!found) {
            this.hasTrigger = false;
            this.triggeredEvent = null;
         }

      }
   }

   /**
    * Starts an event only if it is auto and no script is running; startEvent checks paused again
    * itself.
    */
   private void runEvent(ObjectData event) {
      if(!this.paused) {
         if(event.flagA) {
            this.startEvent(event);
         }

      }
   }

   /**
    * Shows args[index] as a dialog; the optional next cell gives the dialog kind, default 0. The
    * script row does not advance here.
    */
   private static void showTip(String[] args, int index) {
      if(args != null) {
         byte kind = 0;
         if(index + 1 < args.length) {
            kind = ResourceUtils.parseByte(args[index + 1]);
         }

         GameView.instance.showDialog(args[index], kind, 1);
      }
   }

   /**
    * Begins running event from its first row and resets every part of the interpreter state, so
    * nothing carries over from the previous script; ignored while another script is running.
    */
   public final void startEvent(ObjectData event) {
      if(!this.paused) {
         this.paused = true;
         this.currentScript = event;
         this.scriptLine = 0;
         this.lastLine = -1;
         this.scriptMode = 0;
         this.blockDepth = 0;
         this.blockStrings = null;
         this.flagStates = null;
         // A flying player is switched back to walking at its current position and facing before
         // the script starts.
         if(GameScreen.flying) {
            GameData.party[0].stopFlying(GameData.party[0].posX, GameData.party[0].posY, GameData.party[0].facing);
         }

         // conditionMet starts true, so a "{" with no condition before it opens a block that runs.
         this.conditionMet = true;
         this.conditionState = 0;
         this.jumpTarget = 0;
         this.resumeIndex = 0;
         this.running = true;
      }
   }

   /**
    * Ends the running script so triggers work again, then releases every actor with aiMode 2 on
    * the sprite layer: isMenu is cleared, a stored pendingMove becomes its facing and is then set
    * to -1, and updateTurn is called.
    */
   private void stopEvent() {
      this.running = false;
      this.currentScript = null;
      this.paused = false;
      if(GameView.instance.gameScreen.spriteLayer != null && GameView.instance.gameScreen.spriteLayer.objects != null) {
         for(short i = 0; i < GameView.instance.gameScreen.spriteLayer.objects.length; ++i) {
            if(GameView.instance.gameScreen.spriteLayer.objects[i] != null && GameView.instance.gameScreen.spriteLayer.objects[i].type == 1 && ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode == 2) {
               Actor actor;
               (actor = (Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).isMenu = false;
               if(actor.pendingMove >= 0) {
                  actor.setFacing(actor.pendingMove);
                  actor.pendingMove = -1;
               }

               actor.updateTurn();
            }
         }

      }
   }

   /**
    * Runs the current script as far as it can in one call. Rows run in order; each command either
    * calls advanceScript, so the loop reaches the next row in the same call, or leaves scriptLine
    * unchanged and so waits for a later advanceScript.
    */
   public final void updateEvent() {
      if(this.running) {
         // A timed pause keeps the script waiting; once the time is up the pause row is advanced
         // past and execution goes on in this same call.
         if(this.pausedTimed) {
            if(System.currentTimeMillis() - this.pauseStart <= (long)this.pauseDuration) {
               return;
            }

            this.pausedTimed = false;
            this.advanceScript(0);
         }

         // The loop index catches up with scriptLine; a command moves scriptLine by at most one,
         // so the row at line + 1 becomes runnable in the next iteration. The loop also ends when
         // a command stops the script, because currentScript becomes null.
         for(int line = 0; this.currentScript != null && this.currentScript.table != null && line < this.currentScript.table.length; ++line) {
            // lastLine keeps a waiting row from running again. Example: a dialog row at 4 sets
            // lastLine to 4 and does not advance; the next call sees scriptLine 4, not above 4,
            // and does nothing until advanceScript makes it 5.
            if(line == this.scriptLine && this.scriptLine > this.lastLine) {
               this.lastLine = this.scriptLine;
               // The "连续执行" countdown shrinks by one for every new row reached, comment rows
               // included.
               if(this.jumpTarget > 0) {
                  --this.jumpTarget;
               }

               if(!this.inComment) {
                  if(!this.currentScript.table[line][0].startsWith("/*")) {
                     this.executeCommand(this.currentScript.table[line], 0);
                     continue;
                  }

                  this.inComment = true;
               } else if(this.currentScript.table[line][0].startsWith("*/")) {
                  this.inComment = false;
               }

               // Comment rows advance here directly, not through advanceScript, so the pending
               // condition state and resumeIndex are left alone.
               ++this.scriptLine;
            }
         }

         // Running past the last row ends the script. Example: a 3-row table ends once scriptLine
         // becomes 3.
         if(this.currentScript != null && this.currentScript.table != null && this.scriptLine > this.currentScript.table.length - 1) {
            // A finished non-looping event with an id above 0 is recorded as unlocked, so it no
            // longer matches or loads. A script ended by "结束脚本" has already gone through
            // stopEvent, so this check is skipped for it.
            if(this.currentScript != null && !this.currentScript.flagB && this.currentScript.level > 0) {
               GameData.markUnlocked(this.currentScript.level);
            }

            this.stopEvent();
         }

         updating = false;
      }
   }

   /**
    * Runs one command: args[index] is the keyword and the cells after it are its arguments.
    * Condition commands call this again with index moved past their own arguments, so one row can
    * chain tests and end with an action. Braces and the block check come first so that skipped
    * blocks still track nesting; a keyword that no branch knows is skipped with advanceScript(0).
    */
   private void executeCommand(String[] args, int index) {
      // Closing brace: drops the flag and stored string of the current depth, then steps out one
      // level.
      if(args[index].equals("}")) {
         this.removeBlockFlag();
         this.removeBlockString();
         if(this.blockDepth > 0) {
            --this.blockDepth;
         }

         this.advanceScript(0);
      } else if(args[index].equals("{")) {
         ++this.blockDepth;
         this.setBlockFlag(this.conditionMet);
         this.advanceScript(0);
      } else if(!this.areConditionsMet()) {
         this.advanceScript(0);
      } else {
         // Dialog commands wait for the dialog through advance mode 1, unless a "连续执行" run is
         // active.
         if(args[index].equals("对话")) {
            GameView.instance.gameScreen.showDialogFrom(args, index + 1);
            this.advanceScript(1);
         } else if(args[index].equals("界面对话")) {
            GameView.instance.gameScreen.startDialog(args, index + 1);
            this.advanceScript(1);
         } else if(args[index].equals("战斗")) {
            GameView.instance.gameScreen.startSceneEvent(args, index + 1);
         } else if(args[index].equals("剧情战斗")) {
            this.plotBattle = true;
            GameView.instance.gameScreen.startSceneEvent(args, index + 1);
         } else if(args[index].equals("脚本战斗")) {
            this.scriptBattle = true;
            GameView.instance.gameScreen.startSceneEvent(args, index + 1);
         } else if(args[index].equals("脚本战斗停")) {
            this.scriptBattle = false;
         } else if(!args[index].equals("清除BOSS") && !args[index].equals("清除敌人") && !args[index].equals("清除人物")) {
            // The two revive keywords fall through to a later else, which calls restoreRole with
            // the next cell and does not advance.
            if(!args[index].equals("复活角色") && !args[index].equals("复活")) {
               // Sets GameData.difficulty, which "阶段" then compares against.
               if(args[index].equals("更新阶段")) {
                  GameData.difficulty = ResourceUtils.parseByte(args[index + 1]);
                  this.advanceScript(0);
               } else if(args[index].equals("阶段")) {
                  if(GameData.difficulty == ResourceUtils.parseByte(args[index + 1])) {
                     if(this.conditionState == 0) {
                        this.conditionState = 1;
                     }

                     if(index + 2 < args.length) {
                        this.executeCommand(args, index + 2);
                     } else {
                        this.advanceScript(0);
                     }
                  } else {
                     this.conditionState = 2;
                     this.advanceScript(0);
                  }
               } else if(!args[index].equals("去除事件") && !args[index].equals("完成事件")) {
                  if(args[index].equals("撤销完成事件")) {
                     GameData.markLocked(ResourceUtils.parseInt(args[index + 1]));
                     this.advanceScript(0);
                  } else if(args[index].equals("获取道具")) {
                     if(index + 2 <= args.length - 1) {
                        ConsumableCatalog.addItem(ResourceUtils.parseInt(args[index + 1]), ResourceUtils.parseInt(args[index + 2]));
                     } else {
                        ConsumableCatalog.addItem(ResourceUtils.parseInt(args[index + 1]), 1);
                     }

                     this.advanceScript(0);
                  } else if(args[index].equals("获取装备")) {
                     if(index + 2 <= args.length - 1) {
                        GameData.addEquip(ResourceUtils.parseInt(args[index + 1]), ResourceUtils.parseInt(args[index + 2]));
                     } else {
                        GameData.addEquip(ResourceUtils.parseInt(args[index + 1]), 2);
                     }

                     this.advanceScript(0);
                  } else if(args[index].equals("获取技能")) {
                     Actor actor;
                     if((actor = GameScreen.findSpriteByRole(ResourceUtils.parseShort(args[index + 1]))) != null) {
                        GameData.addSkill(actor, ResourceUtils.parseByte(args[index + 2]), ResourceUtils.parseByte(args[index + 3]));
                     }

                     this.advanceScript(0);
                  } else if(args[index].equals("扣除技能")) {
                     if(index + 2 <= args.length - 1) {
                        Actor actor;
                        if((actor = GameScreen.findSpriteByRole(ResourceUtils.parseShort(args[index + 1]))) != null) {
                           GameData.removeSkill(actor, ResourceUtils.parseByte(args[index + 2]));
                        }
                     } else if(index + 1 <= args.length - 1) {
                        GameData.removeSkill(GameData.party[0], ResourceUtils.parseInt(args[index + 1]));
                     }

                     this.advanceScript(0);
                  } else if(!args[index].equals("提示信息") && !args[index].equals("提示")) {
                     // Arguments are the target scene and the entry number; this row does not
                     // advance itself.
                     if(args[index].equals("换场景")) {
                        // Cells after the target scene and entry are collected as short values
                        // into pendingCamera. The old value is cleared first so it cannot
                        // carry over.
                        if(index + 3 < args.length) {
                           GameView.instance.gameScreen.pendingCamera = null;

                           for(int i = index + 3; i < args.length; ++i) {
                              GameView.instance.gameScreen.pendingCamera = ResourceUtils.appendShort(GameView.instance.gameScreen.pendingCamera, ResourceUtils.parseShort(args[i]));
                           }
                        }

                        GameView.instance.gameScreen.changeScene(ResourceUtils.parseShort(args[index + 1]), ResourceUtils.parseByte(args[index + 2]));
                     } else if(args[index].equals("瞬移")) {
                        short roleId = ResourceUtils.parseShort(args[index + 1]);
                        Actor actor;
                        if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                           short targetX = ResourceUtils.parseShort(args[index + 2]);
                           short targetY = ResourceUtils.parseShort(args[index + 3]);
                           byte facing = actor.facing;
                           if(index + 4 < args.length) {
                              facing = ResourceUtils.parseByte(args[index + 4]);
                           }

                           byte withEffect = 1;
                           if(index + 5 < args.length) {
                              withEffect = ResourceUtils.parseByte(args[index + 5]);
                           }

                           byte mode = 1;
                           if(index + 6 < args.length) {
                              mode = ResourceUtils.parseByte(args[index + 6]);
                           }

                           if(withEffect == 1) {
                              GameView.instance.gameScreen.teleportReady = true;
                           }

                           GameView.instance.gameScreen.teleporting = true;
                           actor.visible = false;
                           // When the teleported actor has aiMode 1, every party member is hidden
                           // too.
                           if(actor.aiMode == 1) {
                              for(byte i = 0; GameData.party != null && i < GameData.party.length; ++i) {
                                 GameData.party[i].visible = false;
                              }
                           }

                           // This reads the screen's field, not withEffect, so a teleportReady
                           // that is already true also takes the animated path. The placement is
                           // parked in pendingPlacement as {role, x, y, facing, 0, mode}, the
                           // vanish animation starts at the actor's old position, and the row
                           // waits.
                           if(GameView.instance.gameScreen.teleportReady) {
                              GameView.instance.gameScreen.pendingPlacement = new short[]{roleId, targetX, targetY, (short)facing, 0, (short)mode};
                              String effectPath = "/sys/disappear.av";
                              GameView.instance.gameScreen.teleportOutAnim = new Sprite2();
                              GameView.instance.gameScreen.teleportOutAnim.loadSheetWithPath(effectPath, "/sys/pics", 0);
                              GameView.instance.gameScreen.teleportOutAnim.setPosition(actor.posX, actor.posY);
                              GameView.instance.gameScreen.teleportOut = true;
                           } else {
                              // Immediate path: moveRole places the actor now and advances only
                              // when mode is 0.
                              this.moveRole(roleId, targetX, targetY, facing, mode);
                           }
                        } else {
                           this.advanceScript(0);
                        }
                     } else if(args[index].equals("转向")) {
                        short roleId = ResourceUtils.parseShort(args[index + 1]);
                        Actor actor;
                        if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                           actor.setFacing(ResourceUtils.parseByte(args[index + 2]));
                           actor.setSpriteFrame(0);
                        }

                        this.advanceScript(0);
                     } else if(args[index].equals("走动")) {
                        try {
                           short roleId;
                           short roleIndex;
                           if((roleIndex = GameData.roleIndex(roleId = ResourceUtils.parseShort(args[index + 1]))) >= 0 && !GameData.roleAvatars[roleIndex].endsWith(".av")) {
                              this.advanceScript(0);
                              return;
                           }

                           Actor actor;
                           if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                              applyMoveArgs(actor, args, index + 2);
                              // A walking actor advances the row only during a "连续执行" run;
                              // otherwise the row waits.
                              this.advanceScript(1);
                           } else {
                              this.advanceScript(2);
                           }
                        } catch (Exception e) {
                           this.advanceScript(0);
                        }
                     } else if(args[index].equals("后退")) {
                        try {
                           short roleId;
                           short roleIndex;
                           if((roleIndex = GameData.roleIndex(roleId = ResourceUtils.parseShort(args[index + 1]))) >= 0 && !GameData.roleAvatars[roleIndex].endsWith(".av")) {
                              this.advanceScript(0);
                              return;
                           }

                           Actor actor;
                           if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                              byte direction;
                              // Facing is set to the paired value (1 to 0, 0 to 1, 2 to 3, 3 to 2)
                              // before walkBackward; any other value leaves the facing unchanged.
                              if((direction = ResourceUtils.parseByte(args[index + 2])) == 1) {
                                 actor.setFacing(0);
                              } else if(direction == 0) {
                                 actor.setFacing(1);
                              } else if(direction == 2) {
                                 actor.setFacing(3);
                              } else if(direction == 3) {
                                 actor.setFacing(2);
                              }

                              byte speed = 5;
                              int steps = ResourceUtils.parseInt(args[index + 3]);
                              if(index + 4 < args.length) {
                                 speed = ResourceUtils.parseByte(args[index + 4]);
                              }

                              actor.walkBackward(steps, speed);
                              this.advanceScript(1);
                           } else {
                              this.advanceScript(2);
                           }
                        } catch (Exception e) {
                           this.advanceScript(0);
                        }
                     } else if(args[index].equals("战斗结果")) {
                        if(ResourceUtils.parseInt(args[index + 1]) == this.scriptMode) {
                           if(this.conditionState == 0) {
                              this.conditionState = 1;
                           }

                           if(index + 2 < args.length) {
                              this.executeCommand(args, index + 2);
                           } else {
                              this.advanceScript(0);
                           }
                        } else {
                           this.conditionState = 2;
                           this.advanceScript(0);
                        }
                     } else if(args[index].equals("对话中选择") || args[index].equals("选择")) {
                        if(GameView.instance.gameScreen.dialog == null) {
                           GameView.instance.gameScreen.dialog = new MessageBox2();
                        }

                        // Example: {"选择", "A", "B"} at index 0 gives options {"A", "B"}.
                        GameView.instance.gameScreen.dialog.options = new String[args.length - (index + 1)];

                        for(int i = index + 1; i < args.length; ++i) {
                           GameView.instance.gameScreen.dialog.options[i - (index + 1)] = args[i];
                        }

                        GameView.instance.gameScreen.dialog.mode = MessageBox2.MODE_OPTIONS;
                        GameView.instance.gameScreen.dialogOpen = true;
                        GameView.instance.gameScreen.faceAndMove();
                        GameView.instance.gameScreen.dialog.active = true;
                     } else if(args[index].equals("选择了")) {
                        String chosen;
                        if((chosen = this.getBlockString()) != null && chosen.equals(args[index + 1])) {
                           if(this.conditionState == 0) {
                              this.conditionState = 1;
                           }

                           if(index + 2 < args.length) {
                              this.executeCommand(args, index + 2);
                           } else {
                              this.advanceScript(0);
                           }
                        } else {
                           this.conditionState = 2;
                           this.advanceScript(0);
                        }
                     } else if(args[index].equals("加入任务")) {
                        boolean added = false;
                        byte count = (byte)(args.length - (index + 1));

                        for(int i = 0; i < count; ++i) {
                           short questId;
                           if(Quest.findIndex((int)(questId = ResourceUtils.parseShort(args[i + index + 1]))) >= 0 && Quest.findIndexById(GameData.events, questId) < 0) {
                              Quest.accept(questId);
                              added = true;
                           }
                        }

                        if(added) {
                           GameView.instance.showDialog("加入新任务，请到任务列表中查看！", (byte)0, 1);
                        } else {
                           this.advanceScript(0);
                        }
                     } else if(!args[index].equals("完成任务")) {
                        // Removes each listed quest that exists and is active: types 4 and 5 are
                        // submitted, the others abandoned. The row waits only if a removed quest
                        // reports hasExtras.
                        if(args[index].equals("移除任务")) {
                           boolean shown = false;
                           byte count = (byte)(args.length - (index + 1));

                           for(int i = 0; i < count; ++i) {
                              short questId;
                              short questIndex;
                              if(Quest.findIndex((int)(questId = ResourceUtils.parseShort(args[i + index + 1]))) >= 0 && (questIndex = Quest.findIndexById(GameData.events, questId)) >= 0) {
                                 if(GameData.events[questIndex].hasExtras()) {
                                    shown = true;
                                 }

                                 if(ResourceUtils.containsByte(new byte[]{4, 5}, GameData.events[questIndex].type)) {
                                    Quest.submit(questId);
                                 } else {
                                    Quest.abandon(questId);
                                 }
                              }
                           }

                           if(!shown) {
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("有任务")) {
                           if(Quest.findIndexById(GameData.events, ResourceUtils.parseShort(args[index + 1])) >= 0) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 2 < args.length) {
                                 this.executeCommand(args, index + 2);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("无任务")) {
                           if(Quest.findIndexById(GameData.events, ResourceUtils.parseShort(args[index + 1])) < 0) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 2 < args.length) {
                                 this.executeCommand(args, index + 2);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("接任务判断")) {
                           int questId = ResourceUtils.parseInt(args[index + 1]);
                           boolean expected = ResourceUtils.parseByte(args[index + 2]) == 1;
                           if(expected ? Quest.canAccept(questId) : !Quest.canAccept(questId)) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 3 < args.length) {
                                 this.executeCommand(args, index + 3);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("交任务判断")) {
                           int questId = ResourceUtils.parseInt(args[index + 1]);
                           boolean expected = ResourceUtils.parseByte(args[index + 2]) == 1;
                           if(expected ? Quest.canSubmit(questId) : !Quest.canSubmit(questId)) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 3 < args.length) {
                                 this.executeCommand(args, index + 3);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("已发生事件") || args[index].equals("已发生")) {
                           int eventId = ResourceUtils.parseInt(args[index + 1]);
                           if(ResourceUtils.containsInt(GameData.unlockedIds, eventId)) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 2 < args.length) {
                                 this.executeCommand(args, index + 2);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("未发生事件") || args[index].equals("未发生")) {
                           int eventId = ResourceUtils.parseInt(args[index + 1]);
                           if(!ResourceUtils.containsInt(GameData.unlockedIds, eventId)) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 2 < args.length) {
                                 this.executeCommand(args, index + 2);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("有道具")) {
                           if(ConsumableCatalog.countItem(ResourceUtils.parseInt(args[index + 1])) > 0) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 2 < args.length) {
                                 this.executeCommand(args, index + 2);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("无道具")) {
                           if(ConsumableCatalog.countItem(ResourceUtils.parseInt(args[index + 1])) <= 0) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 2 < args.length) {
                                 this.executeCommand(args, index + 2);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("有技能")) {
                           int member = ResourceUtils.parseInt(args[index + 1]);
                           int skillId = ResourceUtils.parseInt(args[index + 2]);
                           boolean hasSkill;
                           if(GameData.indexOfSkill(GameData.party[member - 1].skills, skillId) >= 0) {
                              hasSkill = true;
                           } else {
                              hasSkill = false;
                           }

                           if(hasSkill) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 3 < args.length) {
                                 this.executeCommand(args, index + 3);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("无技能")) {
                           int member = ResourceUtils.parseInt(args[index + 1]);
                           int skillId = ResourceUtils.parseInt(args[index + 2]);
                           if(GameData.indexOfSkill(GameData.party[member - 1].skills, skillId) < 0) {
                              if(this.conditionState == 0) {
                                 this.conditionState = 1;
                              }

                              if(index + 3 < args.length) {
                                 this.executeCommand(args, index + 3);
                              } else {
                                 this.advanceScript(0);
                              }
                           } else {
                              this.conditionState = 2;
                              this.advanceScript(0);
                           }
                        } else if(args[index].equals("扣除道具")) {
                           if(index + 2 <= args.length - 1) {
                              ConsumableCatalog.removeItem(ResourceUtils.parseInt(args[index + 1]), ResourceUtils.parseInt(args[index + 2]));
                           } else {
                              ConsumableCatalog.removeItem(ResourceUtils.parseInt(args[index + 1]), 1);
                           }

                           this.advanceScript(0);
                        } else if(args[index].equals("结束脚本") || args[index].equals("结束事件")) {
                           this.stopEvent();
                        } else if(args[index].equals("游戏结局") || args[index].equals("结局") || args[index].equals("游戏结局2")) {
                           Main.instance.stopMusic();
                           GameView.instance.gameScreen.endingIndex = ResourceUtils.parseByte(args[index + 1]);
                           if(args[index].equals("游戏结局2")) {
                              GameView.instance.gameScreen.endingChoice = 2;
                              this.stopEvent();
                              GameData.markUnlocked(ResourceUtils.parseInt(args[index + 2]));
                           } else {
                              GameView.instance.gameScreen.endingChoice = 1;
                           }

                           GameView.instance.gameScreen.mode = 3;
                           GameView.instance.gameScreen.loadStory();
                        } else if(!args[index].equals("场景抖动") && !args[index].equals("抖动")) {
                           if(!args[index].equals("场景抖动停") && !args[index].equals("抖动停")) {
                              // Blackout flag on and off; both forms advance.
                              if(args[index].equals("持续黑屏")) {
                                 GameView.instance.gameScreen.blackout = true;
                                 this.advanceScript(0);
                              } else if(args[index].equals("持续黑屏停")) {
                                 GameView.instance.gameScreen.blackout = false;
                                 this.advanceScript(0);
                              } else if(!args[index].equals("加入队伍") && !args[index].equals("加入")) {
                                 // Leave party: the actor is shown, removed from the battlers, and
                                 // the party is re-linked and re-added to the sprite layer. Extra
                                 // cells move it the way "走动" does and the row then waits;
                                 // otherwise the row advances.
                                 if(args[index].equals("离开队伍") || args[index].equals("离开")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    Actor actor;
                                    if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                                       actor.visible = true;
                                       GameData.removeBattler(roleId);
                                       GameData.updatePartyLinks();
                                       GameView.instance.gameScreen.spriteLayer.addAll(GameData.party);
                                       if(index + 2 < args.length) {
                                          applyMoveArgs(actor, args, index + 2);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("买道具") || args[index].equals("买装备")) {
                                    byte shopId = ResourceUtils.parseByte(args[index + 1]);
                                    String title = "";
                                    if(index + 2 < args.length) {
                                       title = args[index + 2];
                                    }

                                    GameView.instance.gameScreen.openShop(args[index], shopId, title, (byte)0);
                                 } else if(args[index].equals("卖道具") || args[index].equals("卖装备")) {
                                    String title = "";
                                    if(index + 1 < args.length) {
                                       title = args[index + 1];
                                    }

                                    GameView.instance.gameScreen.openShop(args[index], 0, title, (byte)0);
                                 } else if(args[index].equals("升级装备")) {
                                    GameView.instance.gameScreen.openEquipUpgrade();
                                 } else if(args[index].equals("改变属性")) {
                                    Actor actor;
                                    int statIndex;
                                    if((actor = GameScreen.findSpriteByRole(ResourceUtils.parseShort(args[index + 1]))) != null && actor.statsReady && (statIndex = ResourceUtils.parseInt(args[index + 2])) < actor.baseStats.length) {
                                       int delta = ResourceUtils.parseInt(args[index + 3]);
                                       actor.baseStats[statIndex] += delta;
                                       GameData.syncBattlers(new Actor[]{actor});
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("移除NPC") || args[index].equals("移除人物")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    Actor actor;
                                    if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                                       short x = actor.posX;
                                       short y = actor.posY;
                                       GameView.instance.gameScreen.spriteLayer.removeObject(actor);
                                       GameView.instance.gameScreen.spriteLayer.removeOverlay(actor);
                                       GameView.instance.gameScreen.spriteLayer.compact();
                                       GameView.instance.gameScreen.spriteLayer.sortLayers();
                                       int effect = 1;
                                       if(index + 2 < args.length) {
                                          effect = ResourceUtils.parseInt(args[index + 2]);
                                       }

                                       if(effect == 1) {
                                          GameView.instance.gameScreen.vanishAnim = new Sprite2();
                                          GameView.instance.gameScreen.vanishAnim.loadSheetWithPath("/sys/disappear.av", "/sys/pics", 0);
                                          GameView.instance.gameScreen.vanishAnim.setPosition(x, y);
                                       } else if(effect == 2) {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("改复活点")) {
                                    GameData.liveBackScene = ResourceUtils.parseShort(args[index + 1]);
                                    GameData.liveBackPos = ResourceUtils.parseByte(args[index + 2]);
                                    this.advanceScript(0);
                                 } else if(args[index].equals("道具数量") || args[index].equals("道具数")) {
                                    short itemId = ResourceUtils.parseShort(args[index + 1]);
                                    String op = args[index + 2];
                                    int amount = ResourceUtils.parseInt(args[index + 3]);
                                    if(!op.equals("大于") && !op.equals(">")) {
                                       if(op.equals("小于") || op.equals("<")) {
                                          if(ConsumableCatalog.countItem(itemId) < amount) {
                                             if(this.conditionState == 0) {
                                                this.conditionState = 1;
                                             }

                                             if(index + 4 < args.length) {
                                                this.executeCommand(args, index + 4);
                                             } else {
                                                this.advanceScript(0);
                                             }
                                          } else {
                                             this.conditionState = 2;
                                             this.advanceScript(0);
                                          }
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else if(ConsumableCatalog.countItem(itemId) > amount) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 4 < args.length) {
                                          this.executeCommand(args, index + 4);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("判断属性") || args[index].equals("属性")) {
                                    int roleId = ResourceUtils.parseInt(args[index + 1]);
                                    int statIndex = ResourceUtils.parseInt(args[index + 2]);
                                    String op = args[index + 3];
                                    int value = ResourceUtils.parseInt(args[index + 4]);
                                    if(!op.equals("大于") && !op.equals(">")) {
                                       if(!op.equals("小于") && !op.equals("<")) {
                                          this.advanceScript(0);
                                       } else {
                                          boolean matched = false;

                                          for(int i = 0; GameData.roleSnapshots != null && i < GameData.roleSnapshots.length; ++i) {
                                             if(GameData.roleSnapshots[i].roleId == roleId) {
                                                if(GameData.roleSnapshots[i].baseStats[statIndex] < value) {
                                                   if(this.conditionState == 0) {
                                                      this.conditionState = 1;
                                                   }

                                                   if(index + 5 < args.length) {
                                                      this.executeCommand(args, index + 5);
                                                   } else {
                                                      this.advanceScript(0);
                                                   }

                                                   matched = true;
                                                   break;
                                                }

                                                this.conditionState = 2;
                                             }
                                          }

                                          if(!matched) {
                                             this.advanceScript(0);
                                          }
                                       }
                                    } else {
                                       boolean matched = false;

                                       for(int i = 0; GameData.roleSnapshots != null && i < GameData.roleSnapshots.length; ++i) {
                                          if(GameData.roleSnapshots[i].roleId == roleId) {
                                             if(GameData.roleSnapshots[i].baseStats[statIndex] > value) {
                                                if(this.conditionState == 0) {
                                                   this.conditionState = 1;
                                                }

                                                if(index + 5 < args.length) {
                                                   this.executeCommand(args, index + 5);
                                                } else {
                                                   this.advanceScript(0);
                                                }

                                                matched = true;
                                                break;
                                             }

                                             this.conditionState = 2;
                                          }
                                       }

                                       if(!matched) {
                                          this.advanceScript(0);
                                       }
                                    }
                                 } else if(args[index].equals("播放动作")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    int sequence = ResourceUtils.parseInt(args[index + 2]);
                                    int steps = 0;
                                    if(index + 3 < args.length) {
                                       steps = ResourceUtils.parseInt(args[index + 3]);
                                    }

                                    Actor actor;
                                    if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                                       actor.setSpriteFrame(0);
                                       actor.restoreFacing = (byte)actor.sprite.getSequence();
                                       actor.sprite.setSequence(sequence);
                                       actor.repeatCount = steps;
                                       actor.animating = true;
                                    }
                                 } else if(args[index].equals("休息")) {
                                    for(byte i = 0; i < GameData.party.length; ++i) {
                                       if(GameData.party[i].statsReady) {
                                          GameData.party[i].baseStats[3] = GameData.party[i].getMaxHp();
                                          GameData.party[i].baseStats[5] = GameData.party[i].getMaxMp();
                                       }
                                    }

                                    GameData.syncBattlers(GameData.party);
                                    GameView.instance.gameScreen.message = "睡了一夜...";
                                    if(index + 1 < args.length) {
                                       GameView.instance.gameScreen.message = args[index + 1];
                                    }

                                    GameView.instance.gameScreen.messageDuration = 1500L;
                                    if(index + 2 < args.length) {
                                       GameView.instance.gameScreen.messageDuration = ResourceUtils.parseLong(args[index + 2]);
                                    }

                                    GameView.instance.gameScreen.messageStart = System.currentTimeMillis();
                                    GameView.instance.gameScreen.showingMessage = true;
                                 } else if(args[index].equals("载入人物")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    int x = ResourceUtils.parseInt(args[index + 2]);
                                    int y = ResourceUtils.parseInt(args[index + 3]);
                                    int facing = ResourceUtils.parseInt(args[index + 4]);
                                    byte ignoreBlock = 0;
                                    if(index + 5 < args.length) {
                                       ignoreBlock = ResourceUtils.parseByte(args[index + 5]);
                                    }

                                    byte withEffect = 1;
                                    if(index + 6 < args.length) {
                                       withEffect = ResourceUtils.parseByte(args[index + 6]);
                                    }

                                    if(withEffect == 1) {
                                       GameView.instance.gameScreen.vanishAnim = new Sprite2();
                                       GameView.instance.gameScreen.vanishAnim.loadSheetWithPath("/sys/appear.av", "/sys/pics", 0);
                                       GameView.instance.gameScreen.vanishAnim.setPosition(x, y);
                                       GameView.instance.gameScreen.pendingPlacement = new short[]{roleId, (short)x, (short)y, (short)facing, (short)ignoreBlock};
                                       return;
                                    }

                                    // Without the effect the role is placed now and the row
                                    // advances.
                                    placeRole(roleId, x, y, facing, ignoreBlock);
                                    this.advanceScript(0);
                                 } else if(args[index].equals("有装备")) {
                                    if(GameData.ownsItem(ResourceUtils.parseInt(args[index + 1]), ResourceUtils.parseInt(args[index + 2]), ResourceUtils.parseByte(args[index + 3]))) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 4 < args.length) {
                                          this.executeCommand(args, index + 4);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("无装备")) {
                                    if(!GameData.ownsItem(ResourceUtils.parseInt(args[index + 1]), ResourceUtils.parseInt(args[index + 2]), ResourceUtils.parseByte(args[index + 3]))) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 4 < args.length) {
                                          this.executeCommand(args, index + 4);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("必败战斗")) {
                                    this.battleMustWin = true;
                                    GameView.instance.gameScreen.startSceneEvent(args, index + 1);
                                 } else if(args[index].equals("金钱数量") || args[index].equals("金钱")) {
                                    String op = args[index + 1];
                                    int amount = ResourceUtils.parseInt(args[index + 2]);
                                    if(!op.equals("大于") && !op.equals(">")) {
                                       if(op.equals("小于") || op.equals("<")) {
                                          if(GameData.money < amount) {
                                             if(this.conditionState == 0) {
                                                this.conditionState = 1;
                                             }

                                             if(index + 3 < args.length) {
                                                this.executeCommand(args, index + 3);
                                             } else {
                                                this.advanceScript(0);
                                             }
                                          } else {
                                             this.conditionState = 2;
                                             this.advanceScript(0);
                                          }
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else if(GameData.money > amount) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 3 < args.length) {
                                          this.executeCommand(args, index + 3);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("平移")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    Actor actor;
                                    if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                                       byte direction;
                                       if((direction = ResourceUtils.parseByte(args[index + 2])) == 1) {
                                          actor.posY -= ResourceUtils.parseInt(args[index + 3]);
                                       } else if(direction == 0) {
                                          actor.posY += ResourceUtils.parseInt(args[index + 3]);
                                       } else if(direction == 2) {
                                          actor.posX -= ResourceUtils.parseInt(args[index + 3]);
                                       } else if(direction == 3) {
                                          actor.posX += ResourceUtils.parseInt(args[index + 3]);
                                       }
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("连续执行")) {
                                    this.advanceScript(0);
                                    this.jumpTarget = ResourceUtils.parseShort(args[index + 1]);
                                    this.resumeIndex = this.jumpTarget;
                                 } else if(args[index].equals("改变金钱")) {
                                    int delta = ResourceUtils.parseInt(args[index + 1]);
                                    GameData.money += delta;
                                    if(GameData.money < 0) {
                                       GameData.money = 0;
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("改变积分")) {
                                    int delta = ResourceUtils.parseInt(args[index + 1]);
                                    GameData.score += delta;
                                    if(GameData.score < 0) {
                                       GameData.score = 0;
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("播放背景音乐")) {
                                    if(GameConfig.useMusic) {
                                       Main.instance.stopMusic();
                                       Main.instance.playMusic(GameData.titleText, -1, GameConfig.volume);
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("切换音乐")) {
                                    if(GameConfig.useMusic) {
                                       String music = args[index + 1];
                                       Main.instance.stopMusic();
                                       Main.instance.playMusic(music, -1, GameConfig.volume);
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("人变飞")) {
                                    short x;
                                    short y;
                                    byte facing;
                                    if(index + 3 < args.length) {
                                       x = ResourceUtils.parseShort(args[index + 1]);
                                       y = ResourceUtils.parseShort(args[index + 2]);
                                       facing = ResourceUtils.parseByte(args[index + 3]);
                                    } else {
                                       x = GameData.party[0].posX;
                                       y = GameData.party[0].posY;
                                       facing = GameData.party[0].facing;
                                    }

                                    if(GameData.party[0].canMove) {
                                       GameData.party[0].inBattleMode = true;
                                       GameData.party[0].setFlyState(x, y, facing);
                                    }
                                 } else if(args[index].equals("飞变人")) {
                                    if(index + 3 < args.length) {
                                       ResourceUtils.parseShort(args[index + 1]);
                                       ResourceUtils.parseShort(args[index + 2]);
                                       ResourceUtils.parseByte(args[index + 3]);
                                    }

                                    if(!GameScreen.landing) {
                                       GameData.party[0].sprite.setSequence(9);
                                       GameData.party[0].sprite.setFrame(0);
                                       GameScreen.landing = true;
                                    }
                                 } else if(args[index].equals("切换焦点")) {
                                    byte focusMode;
                                    if((focusMode = ResourceUtils.parseByte(args[index + 1])) == 0) {
                                       GameView.instance.gameScreen.cameraFocusX = ResourceUtils.parseShort(args[index + 2]);
                                       GameView.instance.gameScreen.cameraFocusY = ResourceUtils.parseShort(args[index + 3]);
                                       GameView.instance.gameScreen.cameraMode = 0;
                                       GameView.instance.gameScreen.cameraSettled = false;
                                       GameView.instance.gameScreen.cameraLocked = true;
                                    } else if(focusMode == 1) {
                                       short roleId = ResourceUtils.parseShort(args[index + 2]);
                                       GameView.instance.gameScreen.cameraTarget = GameView.instance.gameScreen.findSpriteById(roleId);
                                       if(GameView.instance.gameScreen.cameraTarget != null) {
                                          GameView.instance.gameScreen.cameraMode = 1;
                                          GameView.instance.gameScreen.cameraSettled = false;
                                          GameView.instance.gameScreen.cameraLocked = true;
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    }
                                 } else if(args[index].equals("恢复焦点")) {
                                    GameView.instance.gameScreen.cameraSettled = false;
                                    GameView.instance.gameScreen.cameraLocked = false;
                                    GameView.instance.gameScreen.cameraTarget = null;
                                 } else if(args[index].equals("显示表情") || args[index].equals("表情")) {
                                    if(GameData.emotionTexts != null) {
                                       short roleId = (short)ResourceUtils.parseInt(args[index + 1]);
                                       Actor actor;
                                       // With no actor for the role or no bubble layer, the row is
                                       // skipped.
                                       if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) == null || GameView.instance.gameScreen.bubbleLayer == null) {
                                          this.advanceScript(0);
                                          return;
                                       }

                                       byte emotion = (byte)ResourceUtils.parseInt(args[index + 2]);
                                       String path = new StringBuffer().append("/emotion/").append(GameData.emotionTexts[emotion - 1][0]).toString();
                                       short sequence = (short)ResourceUtils.parseInt(GameData.emotionTexts[emotion - 1][1]);
                                       Sprite2 sprite;
                                       (sprite = new Sprite2()).loadSheetWithPath(path, "/emotion/pics", 0);
                                       sprite.setSequence(sequence);
                                       EmotionBubble bubble = new EmotionBubble(actor, sprite);

                                       // an actor shows one emotion at a time: older bubbles of the same actor are finished
                                       for(short i = 0; GameView.instance.gameScreen.bubbleLayer.sprites != null && i < GameView.instance.gameScreen.bubbleLayer.sprites.length; ++i) {
                                          if(((EmotionBubble)GameView.instance.gameScreen.bubbleLayer.sprites[i]).target == actor) {
                                             ((EmotionBubble)GameView.instance.gameScreen.bubbleLayer.sprites[i]).dead = true;
                                          }
                                       }

                                       GameView.instance.gameScreen.bubbleLayer.add(bubble);
                                    }

                                    // Waits unless a "连续执行" run is active; with no emotion table
                                    // the row still ends here.
                                    this.advanceScript(1);
                                 } else if(args[index].equals("暂停")) {
                                    this.pauseDuration = ResourceUtils.parseShort(args[index + 1]);
                                    if(this.pauseDuration > 0) {
                                       this.pauseStart = System.currentTimeMillis();
                                       this.pausedTimed = true;
                                    } else {
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("开启飞行")) {
                                    ShopScreen.swordFlightLevel = 1;
                                    ShopScreen.saveProgress();
                                    this.advanceScript(0);
                                 } else if(args[index].equals("关闭飞行")) {
                                    ShopScreen.swordFlightLevel = 0;
                                    ShopScreen.saveProgress();
                                    this.advanceScript(0);
                                 } else if(args[index].equals("储存进度")) {
                                    GameData.writeRecord(0);
                                    GameView.instance.showDialog("存储完成，已保存到第1个记录，谢谢支持！", (byte)0, 0);
                                    this.advanceScript(0);
                                 } else if(args[index].equals("显示章节") || args[index].equals("章节")) {
                                    int chapter = ResourceUtils.parseInt(args[index + 1]);
                                    GameView.instance.gameScreen.openChapter((byte)chapter);
                                 } else if(args[index].equals("包裹大小") || args[index].equals("包裹")) {
                                    String op = args[index + 1];
                                    int amount = ResourceUtils.parseInt(args[index + 2]);
                                    if(!op.equals("大于") && !op.equals(">")) {
                                       if(op.equals("小于") || op.equals("<")) {
                                          if(GameData.rateScale - ConsumableCatalog.countUsable() < amount) {
                                             if(this.conditionState == 0) {
                                                this.conditionState = 1;
                                             }

                                             if(index + 3 < args.length) {
                                                this.executeCommand(args, index + 3);
                                             } else {
                                                this.advanceScript(0);
                                             }
                                          } else {
                                             this.conditionState = 2;
                                             this.advanceScript(0);
                                          }
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else if(GameData.rateScale - ConsumableCatalog.countUsable() > amount) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 3 < args.length) {
                                          this.executeCommand(args, index + 3);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("未发送")) {
                                    int itemId = ResourceUtils.parseInt(args[index + 1]);
                                    if(!ResourceUtils.containsShort(ShopScreen.itemIds, itemId)) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 2 < args.length) {
                                          this.executeCommand(args, index + 2);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("已发送")) {
                                    int itemId = ResourceUtils.parseInt(args[index + 1]);
                                    if(ResourceUtils.containsShort(ShopScreen.itemIds, itemId)) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 2 < args.length) {
                                          this.executeCommand(args, index + 2);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("发送")) {
                                    ShopScreen.selectedItem = ResourceUtils.parseShort(args[index + 1]);
                                    String prompt = "\u6fc0\u6d3b\u6e38\u620f\u7cbe\u5f69\u5267\u60c5";
                                    if(index + 2 < args.length) {
                                       prompt = args[index + 2];
                                    }

                                    GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[22][0], prompt, 4, 2000, (byte)0, (byte)1);
                                 } else if(args[index].equals("执行自动事件") || args[index].equals("自动事件")) {
                                    GameData.formation = ResourceUtils.parseByte(args[index + 1]);
                                    if(autoEvents == null) {
                                       loadAutoEvents();
                                    }

                                    short sceneId = autoEvents[GameData.formation - 1].widths[0];
                                    autoTriggered = true;
                                    this.stopEvent();
                                    GameView.instance.gameScreen.changeScene(sceneId, (byte)1);
                                 } else if(args[index].equals("获取神器")) {
                                    byte[] ids = new byte[args.length - (index + 1)];

                                    for(byte i = 0; i < ids.length; ++i) {
                                       ids[i] = ResourceUtils.parseByte(args[i + index + 1]);
                                    }

                                    if(Artifact.instances != null) {
                                       byte count = (byte)Artifact.instances.length;

                                       for(byte i = 0; i < count; ++i) {
                                          if(Artifact.instances[i] != null && ResourceUtils.containsByte(ids, Artifact.instances[i].templateId)) {
                                             Artifact.instances[i].owned = true;
                                             GameData.addScore(5, 1, 0);
                                          }
                                       }
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("扣除神器")) {
                                    byte[] ids = new byte[args.length - (index + 1)];

                                    for(byte i = 0; i < ids.length; ++i) {
                                       ids[i] = ResourceUtils.parseByte(args[i + index + 1]);
                                    }

                                    if(Artifact.instances != null) {
                                       byte count = (byte)Artifact.instances.length;

                                       for(byte i = 0; i < count; ++i) {
                                          if(Artifact.instances[i] != null && ResourceUtils.containsByte(ids, Artifact.instances[i].templateId)) {
                                             Artifact.instances[i].owned = false;
                                             Artifact.instances[i].level = 0;
                                          }
                                       }
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("有附神器")) {
                                    if(Artifact.hasArtifact((short)ResourceUtils.parseInt(args[index + 1]), (byte)ResourceUtils.parseInt(args[index + 2]))) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 3 < args.length) {
                                          this.executeCommand(args, index + 3);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("无附神器")) {
                                    if(!Artifact.hasArtifact((short)ResourceUtils.parseInt(args[index + 1]), (byte)ResourceUtils.parseInt(args[index + 2]))) {
                                       if(this.conditionState == 0) {
                                          this.conditionState = 1;
                                       }

                                       if(index + 3 < args.length) {
                                          this.executeCommand(args, index + 3);
                                       } else {
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("改名")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    String newName = args[index + 2];
                                    boolean found = false;
                                    short foundIndex = 0;
                                    if(GameData.roleOverrides != null) {
                                       for(int i = 0; i < GameData.roleOverrides.length; ++i) {
                                          if(GameData.roleOverrides[i] != null && ResourceUtils.parseShort(GameData.roleOverrides[i][0]) == roleId) {
                                             found = true;
                                             foundIndex = (short)i;
                                             break;
                                          }
                                       }
                                    }

                                    if(!found) {
                                       GameData.roleOverrides = ResourceUtils.appendStringArray(GameData.roleOverrides, new String[]{args[index + 1], args[index + 2]});
                                    } else if(GameData.roleOverrides != null && GameData.roleOverrides[foundIndex] != null) {
                                       GameData.roleOverrides[foundIndex][1] = newName;
                                    }

                                    short roleIndex;
                                    if((roleIndex = GameData.roleIndex(roleId)) >= 0) {
                                       GameData.roleNames[roleIndex] = newName;
                                    }

                                    if(roleId == 1) {
                                       ((Actor)GameData.party[0]).name = newName;
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("换地图")) {
                                    String mapName = args[index + 1];
                                    GameView.instance.gameScreen.tileLayer.setPath(new StringBuffer().append("/map/").append(mapName).toString());
                                    GameView.instance.gameScreen.tileLayer.loadPics("/map/pics");
                                    GameScreen.releaseStars();
                                    this.advanceScript(0);
                                 } else if(args[index].equals("播放动画") || args[index].equals("动画")) {
                                    String path = args[index + 1];
                                    int x = ResourceUtils.parseInt(args[index + 2]);
                                    int y = ResourceUtils.parseInt(args[index + 3]);
                                    byte loop = 0;
                                    if(index + 4 < args.length) {
                                       loop = ResourceUtils.parseByte(args[index + 4]);
                                    }

                                    byte animationFlag = 1;
                                    if(index + 5 < args.length) {
                                       animationFlag = ResourceUtils.parseByte(args[index + 5]);
                                    }

                                    Sprite2 sprite = new Sprite2();
                                    if(loop == 1) {
                                       sprite.playing = true;
                                    }

                                    sprite.loadSheetWithPath(path, "pics", 0);
                                    sprite.setPosition(x, y);
                                    GameView.instance.gameScreen.effectRepeats = ResourceUtils.appendByte(GameView.instance.gameScreen.effectRepeats, animationFlag);
                                    GameView.instance.gameScreen.effects = Drawing.appendSprite(GameView.instance.gameScreen.effects, sprite);
                                    this.advanceScript(1);
                                 } else if(args[index].equals("黑屏")) {
                                    GameView.instance.gameScreen.caption = args[index + 1];
                                    GameView.instance.gameScreen.captionStart = System.currentTimeMillis();
                                    if(index + 2 < args.length) {
                                       GameView.instance.gameScreen.captionDuration = ResourceUtils.parseInt(args[index + 2]);
                                    }

                                    GameView.instance.gameScreen.showingCaption = true;
                                 } else if(args[index].equals("加经验")) {
                                    short roleId;
                                    if(GameData.roleIndex(roleId = ResourceUtils.parseShort(args[index + 1])) < 0) {
                                       this.advanceScript(0);
                                       return;
                                    }

                                    Actor actor;
                                    if((actor = GameScreen.findSpriteByRole(roleId)) != null && actor.statsReady) {
                                       short gained = ResourceUtils.parseShort(args[index + 2]);
                                       actor.baseStats[1] += gained;
                                       short oldLevel = (short)actor.baseStats[0];

                                       // Example: 80 of 100 plus 150 gives 230; one level leaves
                                       // 130, and if expForLevel gives 120 for the new level a
                                       // second one leaves 10.
                                       while(actor.baseStats[1] >= actor.baseStats[2]) {
                                          ++actor.baseStats[0];
                                          GameData.addScore(1, 1, 0);
                                          actor.baseStats[1] -= actor.baseStats[2];
                                          actor.baseStats[2] = TransitionView.expForLevel(actor.baseStats[0]);
                                       }

                                       StringBuffer message;
                                       (message = new StringBuffer()).append(new StringBuffer().append("<1>").append(actor.name).append("</>获得经验<1>").append(gained).append("</>").toString());
                                       message.append(Quest.buildUpgradeMessage(actor, (byte)(actor.baseStats[0] - oldLevel), null, 1));
                                       GameData.syncBattlers(new Actor[]{actor});
                                       GameView.instance.showDialog(message.toString(), (byte)0, 1);
                                    } else {
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("隐藏人物") || args[index].equals("显示人物")) {
                                    boolean show = false;
                                    if(args[index].equals("显示人物")) {
                                       show = true;
                                    }

                                    byte count = (byte)(args.length - (index + 1));

                                    for(int i = 0; i < count; ++i) {
                                       short roleId;
                                       Actor actor;
                                       if(GameData.roleIndex(roleId = ResourceUtils.parseShort(args[i + index + 1])) >= 0 && (actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
                                          if(!show) {
                                             actor.visible = false;
                                          } else {
                                             actor.visible = true;
                                          }
                                       }
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("技能等级")) {
                                    Actor actor;
                                    if((actor = GameScreen.findSpriteByRole(ResourceUtils.parseShort(args[index + 1]))) != null && actor.statsReady) {
                                       int skillId = ResourceUtils.parseInt(args[index + 2]);
                                       short skillIndex;
                                       if((skillIndex = GameData.indexOfSkill(actor.skills, skillId)) >= 0) {
                                          String op = args[index + 3];
                                          int level = ResourceUtils.parseInt(args[index + 4]);
                                          if(op.equals(">")) {
                                             if(actor.skills[skillIndex].level > level) {
                                                if(this.conditionState == 0) {
                                                   this.conditionState = 1;
                                                }

                                                if(index + 5 < args.length) {
                                                   this.executeCommand(args, index + 5);
                                                } else {
                                                   this.advanceScript(0);
                                                }
                                             } else {
                                                this.conditionState = 2;
                                                this.advanceScript(0);
                                             }
                                          } else if(op.equals("<")) {
                                             if(actor.skills[skillIndex].level < level) {
                                                if(this.conditionState == 0) {
                                                   this.conditionState = 1;
                                                }

                                                if(index + 5 < args.length) {
                                                   this.executeCommand(args, index + 5);
                                                } else {
                                                   this.advanceScript(0);
                                                }
                                             } else {
                                                this.conditionState = 2;
                                                this.advanceScript(0);
                                             }
                                          } else {
                                             this.advanceScript(0);
                                          }
                                       } else {
                                          this.conditionState = 2;
                                          this.advanceScript(0);
                                       }
                                    } else {
                                       this.conditionState = 2;
                                       this.advanceScript(0);
                                    }
                                 } else if(args[index].equals("换动作")) {
                                    short roleId = ResourceUtils.parseShort(args[index + 1]);
                                    byte sequence = ResourceUtils.parseByte(args[index + 2]);
                                    if(GameView.instance.gameScreen.spriteLayer.objects != null) {
                                       for(short i = 0; GameView.instance.gameScreen.spriteLayer.objects != null && i < GameView.instance.gameScreen.spriteLayer.objects.length && GameView.instance.gameScreen.spriteLayer.objects[i] != null; ++i) {
                                          if(GameView.instance.gameScreen.spriteLayer.objects[i] != null && GameView.instance.gameScreen.spriteLayer.objects[i].type == 1 && ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode == 2 && ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).type == 1 && ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).roleId == roleId) {
                                             ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).sprite.setSequence(sequence);
                                             if(index + 3 < args.length) {
                                                ((Actor)GameView.instance.gameScreen.spriteLayer.objects[i]).idleRepeat = new byte[]{0, ResourceUtils.parseByte(args[index + 3])};
                                             }

                                             GameData.setSwitch(roleId, sequence);
                                          }
                                       }
                                    }

                                    this.advanceScript(0);
                                 } else if(args[index].equals("进界面")) {
                                    this.enterScene = true;
                                    DamageNumber.beginTurn(ResourceUtils.parseShort(args[index + 1]));
                                    this.advanceScript(0);
                                 } else if(!args[index].equals("脚本界面停")) {
                                    // Tutorial: stores name and hint, sets teaching and clears
                                    // GameMenuPanel.messageBox; the row waits.
                                    if(args[index].equals("教学")) {
                                       String name = args[index + 1];
                                       String hint = args[index + 2];
                                       this.teaching = true;
                                       this.teachName = name;
                                       this.teachHint = hint;
                                       GameMenuPanel.messageBox = null;
                                    } else if(args[index].equals("开启宝箱")) {
                                       ShopScreen.feature24Unlocked = true;
                                       ShopScreen.saveProgress();
                                       this.advanceScript(0);
                                    } else if(args[index].equals("关闭宝箱")) {
                                       ShopScreen.feature24Unlocked = false;
                                       ShopScreen.saveProgress();
                                       this.advanceScript(0);
                                    } else if(args[index].equals("换主角数据")) {
                                       GameData.loadBattlerOther(GameData.party[0], false);
                                       this.advanceScript(0);
                                    } else if(args[index].equals("恢复主角数据")) {
                                       GameData.loadBattlerOther(GameData.party[0], true);
                                       this.advanceScript(0);
                                    } else if(args[index].equals("隐藏地图怪")) {
                                       hideMonsters = true;
                                       GameView.instance.gameScreen.showSceneMark((byte)1);
                                    } else if(args[index].equals("显示地图怪")) {
                                       showMonsters = true;
                                       GameView.instance.gameScreen.showSceneMark((byte)0);
                                    } else if(args[index].equals("开启自动检测任务")) {
                                       Quest.enabled = true;
                                       this.advanceScript(0);
                                    } else if(args[index].equals("关闭自动检测任务")) {
                                       Quest.enabled = false;
                                       this.advanceScript(0);
                                    } else if(args[index].equals("进片头")) {
                                       GameScreen.disableEntry = true;
                                       this.advanceScript(0);
                                    } else if(args[index].equals("出片头")) {
                                       GameScreen.disableEntry = false;
                                       this.advanceScript(0);
                                    } else if(args[index].equals("改变怒气")) {
                                       GameData.sceneCounter = ResourceUtils.parseShort(args[index + 1]);
                                       this.advanceScript(0);
                                    } else if(args[index].equals("开启灭")) {
                                       TransitionView.specialUnlocked = true;
                                       this.advanceScript(0);
                                    } else if(args[index].equals("关闭灭")) {
                                       TransitionView.specialUnlocked = false;
                                       this.advanceScript(0);
                                    } else if(args[index].equals("上下拉屏")) {
                                       GameScreen.letterbox = true;
                                       GameScreen.letterboxIn = true;
                                       GameScreen.letterboxHeight = ResourceUtils.parseShort(args[index + 1]);
                                       GameScreen.letterboxStep = ResourceUtils.parseShort(args[index + 2]);
                                    } else if(args[index].equals("恢复拉屏")) {
                                       GameScreen.letterboxOut = true;
                                    } else if(args[index].equals("特写")) {
                                       String imagePath = args[index + 1];
                                       GameView.instance.gameScreen.storyBackground = ResourceCache.loadImage(imagePath, -1);
                                       GameView.instance.gameScreen.storyMargin = 15;
                                       GameView.instance.gameScreen.storyLines = ResourceUtils.splitAndWrapLines(args[index + 2], "\r\n", GameView.instance.width - 2 * GameView.instance.gameScreen.storyMargin);
                                       GameView.instance.gameScreen.storyY = GameView.instance.height + 5;
                                       GameView.instance.gameScreen.showingStory = true;
                                    } else {
                                       this.advanceScript(0);
                                    }
                                 }
                              } else {
                                 // Join party: reads /data/team.txt; an actor already on screen is
                                 // loaded and added as a battler, otherwise a new one is created
                                 // and put on the sprite layer.
                                 short roleId = ResourceUtils.parseShort(args[index + 1]);
                                 Actor actor = GameView.instance.gameScreen.findSpriteById(roleId);
                                 String teamData = ResourceUtils.readTextResource("/data/team.txt");
                                 if(actor != null) {
                                    GameData.loadBattler(actor, teamData);
                                    GameData.addBattler(actor, teamData);
                                    GameData.syncBattlers(new Actor[]{actor});
                                 } else {
                                    GameData.addBattler(actor = GameData.createBattler(roleId, teamData), teamData);
                                    GameView.instance.gameScreen.spriteLayer.addObject(actor);
                                 }

                                 // With ready stats the actor gets its battle animation from the
                                 // "role<id>:" block and full HP and MP.
                                 if(actor != null && actor.statsReady) {
                                    GameData.setBattleAnimation(actor, ResourceUtils.extractBetween(teamData, new StringBuffer().append("role").append(actor.roleId).append(":").toString(), new StringBuffer().append("role").append(actor.roleId).append("end").toString()));
                                    actor.baseStats[3] = actor.getMaxHp();
                                    actor.baseStats[5] = actor.getMaxMp();
                                 }

                                 // The joining actor is hidden and the party re-added to the
                                 // sprite layer; the row advances.
                                 actor.visible = false;
                                 GameView.instance.gameScreen.spriteLayer.addAll(GameData.party);
                                 this.advanceScript(0);
                              }
                           } else {
                              GameView.instance.gameScreen.shaking = false;
                              this.advanceScript(0);
                           }
                        } else {
                           GameView.instance.gameScreen.shaking = true;
                           this.advanceScript(0);
                        }
                     }
                  } else {
                     showTip(args, index + 1);
                  }
               } else {
                  GameData.markUnlocked(ResourceUtils.parseInt(args[index + 1]));
                  this.advanceScript(0);
               }
            } else {
               GameView.instance.gameScreen.restoreRole(ResourceUtils.parseInt(args[index + 1]));
            }
         } else {
            int count = 1;
            if(index + 2 <= args.length - 1) {
               count = ResourceUtils.parseInt(args[index + 2]);
            }

            GameView.instance.gameScreen.removeActor(ResourceUtils.parseShort(args[index + 1]), count);
         }

         // Reached by every command that passed the block check without returning early; braces
         // and skipped rows leave updating unchanged.
         updating = true;
      }
   }

   // 0: next line; 1: next line only during a "连续执行" run; 2 and above: next line once the run counter reaches zero.
   public final void advanceScript(int mode) {
      if(mode == 0) {
         ++this.scriptLine;
         if(this.resumeIndex > 0) {
            --this.resumeIndex;
         }
      } else if(mode == 1) {
         if(this.jumpTarget > 0) {
            ++this.scriptLine;
         }
      } else if(mode >= 2) {
         if(this.resumeIndex > 0) {
            --this.resumeIndex;
         }

         if(this.resumeIndex == 0) {
            ++this.scriptLine;
         }
      }

      // Committing here means a row's result becomes conditionMet only when an advance is
      // attempted, so the next "{" sees it.
      if(this.conditionState == 1) {
         this.conditionMet = true;
      } else if(this.conditionState == 2) {
         this.conditionMet = false;
      }

      this.conditionState = 0;
   }

   /**
    * Marks every kind-1 event with a flashing square at the centre of its area and its name above
    * it; red and blue swap every 11 calls.
    */
   public final void drawHighlights(Graphics g) {
      if(this.flashColorIndex == 0) {
         g.setColor(16711680);
      } else {
         g.setColor(255);
      }

      if(this.flashTimer < 10) {
         ++this.flashTimer;
      } else {
         this.flashTimer = 0;
         ++this.flashColorIndex;
         if(this.flashColorIndex >= 2) {
            this.flashColorIndex = 0;
         }
      }

      for(int i = 0; this.events != null && i < this.events.length; ++i) {
         if(this.events[i] != null && this.events[i].kind == 1) {
            // Example: area {40, 60, 20, 10} gives the centre (50, 65) and a 4 by 4 square from
            // (48, 63).
            int centerX = this.events[i].xs[0] + this.events[i].xs[2] / 2;
            int centerY = this.events[i].xs[1] + this.events[i].xs[3] / 2;
            g.fillRect(centerX - 2, centerY - 2, 4, 4);
            // Anchor 33 is HCENTER | BOTTOM, so the name sits centred above the point.
            g.drawString(this.events[i].name, centerX, centerY, 33);
         }
      }
   }

   /**
    * Outlines every event area with its name at the top-left corner: unlocked story events in
    * 0xEE0000, others in white, and scene exits in green.
    */
   public final void drawEventAreas(Graphics g) {
      for(int i = 0; this.events != null && i < this.events.length; ++i) {
         if(ResourceUtils.containsInt(GameData.unlockedIds, this.events[i].level)) {
            g.setColor(15597568);
         } else {
            g.setColor(16777215);
         }

         g.drawRect(this.events[i].xs[0], this.events[i].xs[1], this.events[i].xs[2], this.events[i].xs[3]);
         g.drawString(new StringBuffer().append("").append(this.events[i].name).toString(), this.events[i].xs[0], this.events[i].xs[1], 20);
      }

      g.setColor(65280);

      for(int i = 0; this.mapEvents != null && i < this.mapEvents.length; ++i) {
         g.drawRect(this.mapEvents[i].xs[0], this.mapEvents[i].xs[1], this.mapEvents[i].xs[2], this.mapEvents[i].xs[3]);
         g.drawString(new StringBuffer().append("").append(this.mapEvents[i].name).toString(), this.mapEvents[i].xs[0], this.mapEvents[i].xs[1], 20);
      }
   }

   /**
    * Loads the shared autoEvents table from /data/autoEvent.txt. Blocks "eventN:" to "eventNEnd"
    * become records with no area, auto, non-looping and enabled per their "enable" key, with the
    * "focus" values kept in widths; no id, phase or prerequisite filtering happens here.
    */
   public static void loadAutoEvents() {
      autoEvents = null;
      String text;
      if((text = ResourceUtils.readTextResource("/data/autoEvent.txt")) == null) {
         return;
      } else {
         Vector list = new Vector();
         short amount = ResourceUtils.getConfigShort(text, "eventAmount");

         for(int i = 0; i < amount; ++i) {
            String block;
            short id = ResourceUtils.getConfigShort(block = ResourceUtils.extractBetween(text, new StringBuffer().append("event").append(i + 1).append(":").toString(), new StringBuffer().append("event").append(i + 1).append("End").toString()), "id");
            String name = ResourceUtils.getConfigValue(block, "name");
            boolean enable = ResourceUtils.getConfigFlag(block, "enable");
            // Script rows of auto events are read with "=" as the fourth argument, where story
            // events pass null.
            String[][] script = ResourceUtils.getStringTable(block, "script:", "scriptEnd", "=");
            short[] focus = ResourceUtils.getShortArrayConfig(block, "focus");
            ObjectData event;
            (event = new ObjectData()).level = id;
            event.name = name;
            event.xs = null;
            event.flagA = true;
            event.flagB = false;
            event.flagC = enable;
            event.table = script;
            event.widths = focus;
            list.addElement(event);
         }

         if(list.size() > 0) {
            autoEvents = new ObjectData[list.size()];
            list.copyInto(autoEvents);
         }

      }
   }

   /**
    * Starts auto event number, counted from 1, when no script runs, the player is neither landing
    * nor taking off, and the event exists, is enabled and is not yet unlocked.
    */
   public final void triggerAutoEvent(byte number) {
      if(!this.paused && !GameScreen.landing && !GameScreen.takingOff) {
         if(autoEvents != null && number - 1 < autoEvents.length && autoEvents[number - 1] != null && autoEvents[number - 1].flagC && !ResourceUtils.containsInt(GameData.unlockedIds, autoEvents[number - 1].level)) {
            this.startEvent(autoEvents[number - 1]);
         }

      }
   }

   /**
    * Checks scene exits under area; the matched exit's entry path goes into GameData.bagCounts
    * before the exit runs.
    */
   public final void checkEventTrigger(short[] area) {
      if(!this.paused && !GameScreen.landing && !GameScreen.takingOff) {
         if(GameData.party[0] != null) {
            this.currentMapEvent = this.findMatchingEvent(area, this.mapEvents);
            if(this.currentMapEvent != null && this.currentMapEvent.flagA) {
               GameData.bagCounts = this.currentMapEvent.ys;
               if(this.currentMapEvent.flagC) {
                  this.runEvent(this.currentMapEvent);
               }
            }
         }

      }
   }

   /**
    * Reads a list config and expands ranges: "7-9" adds 7, 8 and 9, and a plain "3" adds 3. Order
    * and duplicates are kept, a range whose end is below its start adds nothing, and null is
    * returned when nothing was added.
    */
   public static short[] parseAreaList(String text, String key) {
      short[] result = null;
      String[] parts = ResourceUtils.getStringArrayConfig(text, key);

      for(int i = 0; parts != null && i < parts.length; ++i) {
         short[] range;
         if((range = ResourceUtils.splitToShorts(parts[i], "-")) != null) {
            if(range.length > 1) {
               for(short value = range[0]; value <= range[1]; ++value) {
                  result = ResourceUtils.appendShort(result, value);
               }
            } else {
               result = ResourceUtils.appendShort(result, range[0]);
            }
         }
      }

      return result;
   }

   /**
    * Puts a role at (x, y) facing direction. An actor already on screen is moved and shown, with
    * roles 1 to 3 reloading their battler data first; otherwise an existing battler for roles 1 to
    * 3, or a newly created one, is positioned and added to the sprite layer. ignoreBlock 1 sets
    * the actor flag, and other values leave it as it was.
    */
   public static void placeRole(short roleId, int x, int y, int direction, int ignoreBlock) {
      Actor actor;
      if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
         if(roleId == 1 || roleId == 2 || roleId == 3) {
            GameData.loadBattler(actor, (String)null);
         }

         actor.posX = (short)x;
         actor.posY = (short)y;
         actor.setFacing(direction);
         GameData.syncBattlers(new Actor[]{actor});
         if(ignoreBlock == 1) {
            actor.ignoreBlock = true;
         }

         actor.visible = true;
      } else {
         if(roleId == 1 || roleId == 2 || roleId == 3) {
            actor = GameData.findBattler(roleId);
         }

         if(actor == null) {
            actor = GameData.createBattler(roleId, (String)null);
         }

         if(actor != null) {
            actor.posX = (short)x;
            actor.posY = (short)y;
            actor.setFacing(direction);
            GameData.syncBattlers(new Actor[]{actor});
            if(ignoreBlock == 1) {
               actor.ignoreBlock = true;
            }

            GameView.instance.gameScreen.spriteLayer.addObject(actor);
         }
      }
   }

   /**
    * Moves a role's actor and shows it; when it has aiMode 1, the player found by
    * GameScreen.findPlayer is moved too, its trail reset, the party re-linked and the leader
    * shown. Mode 0 advances the script, other modes release the camera instead, and teleporting
    * ends in both cases.
    */
   public final void moveRole(short roleId, int x, int y, int direction, int mode) {
      Actor actor;
      if((actor = GameView.instance.gameScreen.findSpriteById(roleId)) != null) {
         actor.setPosition(x, y);
         actor.setFacing(direction);
         actor.visible = true;
         Actor player;
         if(actor.aiMode == 1 && (player = GameScreen.findPlayer()) != null) {
            player.setPosition(x, y);
            player.setFacing(direction);
            player.initTrail();
            GameData.updatePartyLinks();

            for(byte i = 0; GameData.party != null && i < GameData.party.length; ++i) {
               if(i == 0) {
                  GameData.party[i].visible = true;
               }
            }
         }
      }

      if(mode == 0) {
         this.advanceScript(0);
      } else {
         GameView.instance.gameScreen.cameraSettled = false;
         GameView.instance.gameScreen.cameraLocked = false;
      }

      GameView.instance.gameScreen.teleporting = false;
   }

   /**
    * Reads movement cells starting at index. Directions 0 to 3 face that way and move steps at
    * speed (default 5): 0 steps does nothing, and negative steps first clear turnOnWalk.
    */
   private static void applyMoveArgs(Actor actor, String[] args, int index) {
      if(actor != null) {
         byte direction = ResourceUtils.parseByte(args[index]);
         byte speed = 5;
         if(direction < 4) {
            actor.setFacing(direction);
            int steps = ResourceUtils.parseInt(args[index + 1]);
            if(index + 2 < args.length) {
               speed = ResourceUtils.parseByte(args[index + 2]);
            }

            if(steps <= 0) {
               if(steps < 0) {
                  actor.turnOnWalk = false;
                  actor.moveBy(steps, speed);
               }

               return;
            }

            actor.moveBy(steps, speed);
         } else {
            // Direction 4 sets battling and higher values clear it; in both cases the actor walks
            // to a point.
            if(direction == 4) {
               actor.battling = true;
            } else {
               actor.battling = false;
            }

            // Up to three cells from the direction: walk toward the party leader, using the next
            // cell and an optional speed. More cells: walk to x, y with the fourth cell and an
            // optional speed. Example: cells 5, 120, 80, 4 walk to (120, 80) with 4 and speed 5.
            if(args.length - index <= 3) {
               if(index + 2 < args.length) {
                  speed = ResourceUtils.parseByte(args[index + 2]);
               }

               actor.walkTo(GameData.party[0].posX, GameData.party[0].posY, ResourceUtils.parseInt(args[index + 1]), speed);
            } else {
               if(index + 4 < args.length) {
                  speed = ResourceUtils.parseByte(args[index + 4]);
               }

               actor.walkTo(ResourceUtils.parseInt(args[index + 1]), ResourceUtils.parseInt(args[index + 2]), ResourceUtils.parseInt(args[index + 3]), speed);
            }
         }

      }
   }
}
