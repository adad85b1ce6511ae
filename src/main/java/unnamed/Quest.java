/*
 * Quest definitions are loaded once from a tab-separated text resource into parallel static arrays
 * indexed by table row, and each row holds three lists of [kind, values...] rows: acceptance
 * prerequisites (the `rewards` field), completion conditions (`conditions`) and grants (`extras`).
 * Instances are the player's quest entries kept in GameData.events, each with a state and a table
 * of (item id, count) progress pairs that updateProgress advances. accept adds an entry,
 * meetsRequirements tests the conditions against game state, and submit or abandon runs
 * showRewardMessage to apply the grants and record the id in acceptedIds. countBonus later sums
 * grants from those recorded quests, and save/load write and read the entries and acceptedIds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Quest
{
	/**
	 * Copied from configs[row][0] in the constructor, and stays 0 for an id missing from the
	 * table; 1 puts the entry at the front of GameData.events, and 3, 4 and 5 pick the reward
	 * heading and qualify the quest for countBonus.
	 */
	byte type;
	short id;
	/**
	 * Quest status: not started (0), accepted/in progress (1), completed (2).
	 */
	byte state;	// 0:未接, 1:已接, 2:已完成
	/**
	 * Rows of (item id, count) created and raised by updateProgress for kind-1 conditions and
	 * compared by meetsRequirements; saved and loaded as rows of shorts of any length.
	 */
	private short[][] progress;
	/**
	 * Table ids in file order; the row index i found here also indexes names, descriptions,
	 * configs, rewards, conditions and extras. While this is null the table is treated as not
	 * loaded, and loadTasks does its work only then.
	 */
	static short[] ids;
	private static String[] names, descriptions;
	/**
	 * Per-row comma list: [0] is the quest type, [1] a role id whose head sprite abandon clears,
	 * and [2] equal to 1 makes canSubmit ignore acceptedIds.
	 */
	static short[][] configs;
	/**
	 * Per-row rows of [kind, a, b...] read by canAccept as prerequisites; a row stays null when
	 * its column is "-1" or "0".
	 */
	private static short[][][] rewards;
	/**
	 * Per-row rows of [kind, values...] checked by meetsRequirements and updateProgress; null when
	 * the column is "-1" or "0".
	 */
	private static int[][][] conditions;
	/**
	 * Per-row rows of [kind, values...] that showRewardMessage grants, drawDetails lists and
	 * countBonus sums.
	 */
	private static short[][][] extras;
	static Image[] images;
	/**
	 * Ids recorded by submit and abandon, with a containment check before each append so those
	 * calls add no duplicates; condition kind 9 and countBonus read it.
	 */
	static short[] acceptedIds;
	static boolean enabled=true;
	/**
	 * Loaded on first use by drawTaskInfo and cleared by reset.
	 */
	static Image icon;
	
	/**
	 * findIndex loads the table if needed; an unknown id leaves type at 0, so such an entry is
	 * appended at the end by accept.
	 */
	private Quest(int id0){
		Equipment.loadData();
		state=0;
		id=(short)id0;
		short i;
		if((i=findIndex(id))>=0)
			type=(byte)configs[i][0];
	}
	
	/**
	 * reset runs only on the first successful pass and nulls every static field, including
	 * acceptedIds, so ids assigned before the table is first loaded are discarded.
	 */
	public static void loadTasks(){
		if(ids!=null)
			return;
		// Rows come from the text between "task:" and "end", split on tabs; each row must have at
		// least seven columns: id, name, description, config, prerequisites, conditions and
		// grants.
		String s=ResourceUtils.readTextResource("/data/task.txt");
		String[][] table=ResourceUtils.getStringTableWithSeparator(s,
				"task:", "end", null, "\t");
		reset();
		// When no table is parsed the arrays stay null and ids stays null, so the next call tries
		// loading again.
		if(table!=null){
			rewards=new short[table.length][][];
			conditions=new int[table.length][][];
			extras=new short[table.length][][];
		}
		for(short i=0;table!=null&&i<table.length;i++){
			ids=ResourceUtils.appendShort(ids, ResourceUtils.parseShort(table[i][0]));
			names=ResourceUtils.appendString(names, table[i][1]);
			descriptions=ResourceUtils.appendString(descriptions, table[i][2]);
			configs=ResourceUtils.appendShortArray(configs, ResourceUtils.splitToShorts(table[i][3], ","));
			// "-1" and "0" both mean no entries, leaving that row's list null so every lookup
			// helper returns its empty result.
			if(!table[i][4].equals("-1")&&!table[i][4].equals("0")){
				rewards[i]=ResourceUtils.splitToShortTable(table[i][4], "|", ",");
			}
			if(!table[i][5].equals("-1")&&!table[i][5].equals("0")){
				conditions[i]=ResourceUtils.splitToIntTable(table[i][5], "|", ",");
			}
			if(!table[i][6].equals("-1")&&!table[i][6].equals("0")){
				extras[i]=ResourceUtils.splitToShortTable(table[i][6], "|", ",");
			}
		}
	}
	
	/**
	 * Linear search returning the row index, or -1 when id is zero or negative, absent, or the
	 * table failed to load; with ids {101,102}, findIndex(102) returns 1.
	 */
	public static short findIndex(int id){
		short t=-1;
		if(ids==null)
			loadTasks();
		for(short i=0;id>0&&ids!=null&&i<ids.length;i++)
			if(ids[i]==id){
				t=i;
				break;
			}
		return t;
	}
	
	/**
	 * Collects value [1] of every prerequisite row whose kind matches col, comparing the kind
	 * after a cast to byte; returns null when none match.
	 */
	private static short[] getRewardValues(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return null;
		short[] result=null;
		if(rewards!=null&&index<rewards.length&&rewards[index]!=null)
			for(short i=0;rewards[index]!=null&&i<rewards[index].length;i++)
				if((byte)rewards[index][i][0]==col)
					result=ResourceUtils.appendShort(result, rewards[index][i][1]);
		return result;
	}

	/**
	 * Like getRewardValues but keeps values [1] and [2] as a pair, so every matching row must have
	 * at least three elements.
	 */
	private static short[][] getRewardPairs(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return null;
		short[][] result=null;
		if(rewards!=null&&index<rewards.length&&rewards[index]!=null)
			for(short i=0;rewards[index]!=null&&i<rewards[index].length;i++)
				if((byte)rewards[index][i][0]==col)
					result=ResourceUtils.appendShortArray(result, new short[]{rewards[index][i][1],rewards[index][i][2]});
		return result;
	}
	
	/**
	 * True as soon as one condition row of the given kind exists, whatever its values.
	 */
	private static boolean hasCondition(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return false;
		if(conditions!=null&&index<conditions.length&&conditions[index]!=null)
			for(short i=0;conditions[index]!=null&&i<conditions[index].length;i++)
				if((byte)conditions[index][i][0]==col)
					return true;
		return false;
	}
	
	/**
	 * When several rows share the kind, the last row's [1] wins; 0 means none, which callers treat
	 * as no requirement through their greater-than-zero tests.
	 */
	private static int getConditionValue(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return 0;
		int result=0;
		if(conditions!=null&&index<conditions.length&&conditions[index]!=null)
			for(short i=0;conditions[index]!=null&&i<conditions[index].length;i++)
				if((byte)conditions[index][i][0]==col)
					result=conditions[index][i][1];
		return result;
	}
	
	/**
	 * Kind 17 rows keep three values (role id, stat code, minimum) and all other kinds two; unlike
	 * the other helpers this one does not compare the row index with conditions.length.
	 */
	public static int[][] getConditions(int id, int type){
		short taskIdx=findIndex(id);
		if(taskIdx<0)
			return null;
		int[][] result=null;
		if(conditions!=null&&conditions[taskIdx]!=null)
			for(short i=0;conditions[taskIdx]!=null&&i<conditions[taskIdx].length;i++)
				if((byte)conditions[taskIdx][i][0]==type)
					if(type==17)
						result=ResourceUtils.appendIntArray(result, new int[]{conditions[taskIdx][i][1],conditions[taskIdx][i][2],conditions[taskIdx][i][3]});
					else
						result=ResourceUtils.appendIntArray(result, new int[]{conditions[taskIdx][i][1],conditions[taskIdx][i][2]});
		return result;
	}
	
	/**
	 * Returns the first matching grant row without its kind column, so {1,50,3,4} yields {50,3,4};
	 * null when none match.
	 */
	private static short[] getExtraValues(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return null;
		short[] result=null;
		if(extras!=null&&index<extras.length&&extras[index]!=null)
			for(short i=0;extras[index]!=null&&i<extras[index].length;i++)
				if((byte)extras[index][i][0]==col){
					result=new short[extras[index][i].length-1];
					System.arraycopy(extras[index][i], 1, result, 0, result.length);
					break;
				}
		return result;
	}
	
	/**
	 * Unlike getExtraValues this collects every matching grant row, each stripped of its kind
	 * column.
	 */
	private static short[][] getExtraPairs(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return null;
		short[][] result=null;
		if(extras!=null&&index<extras.length&&extras[index]!=null)
			for(short i=0;extras[index]!=null&&i<extras[index].length;i++)
				if((byte)extras[index][i][0]==col){
					short[] row=new short[extras[index][i].length-1];
					System.arraycopy(extras[index][i], 1, row, 0, row.length);
					result=ResourceUtils.appendShortArray(result, row);
				}
		return result;
	}
	
	/**
	 * The last matching row's [1] wins; 0 when the kind is absent.
	 */
	private static int getExtraValue(int id, int col){
		short index=findIndex(id);
		if(index<0)
			return 0;
		short result=0;
		if(extras!=null&&index<extras.length&&extras[index]!=null)
			for(short i=0;extras[index]!=null&&i<extras[index].length;i++)
				if((byte)extras[index][i][0]==col){
					result=extras[index][i][1];
				}
		return result;
	}
	
	/**
	 * Checks condition kinds in a fixed order and returns false at the first unmet one; a
	 * completed entry passes at once, while an unfinished quest with no condition list never
	 * passes.
	 */
	public final boolean meetsRequirements(){
		if(state==2)
			return true;
		short i;
		if((i=findIndex(id))<0)
			return false;
		if(conditions==null||conditions[i]==null)
			return false;
		// Kind 1: progress must hold a pair for the item whose count reaches the amount; a null
		// progress table fails. This loop overwrites i, the row index.
		int[][] ns = getConditions(id, 1);
		// quest item
		if(ns!=null)
		for(byte j=0;j<ns.length;j++)
			if((i=findPairIndex(progress,(byte)0,(short)ns[j][0]))>=0
			&&progress[i][1]>=ns[j][1]);
			else return false;
		// Kind 2: the consumable count must reach the amount.
		ns=getConditions(id, 2);
		// consumables check
		if(ns!=null)
		for(byte j=0;j<ns.length;j++)
			if((ConsumableCatalog.countItem(ns[j][0]))>=ns[j][1]);
			else return false;
		// Kind 3: the count of that equipment id must reach the amount.
		ns=getConditions(id, 3);
		// equipments check
		if(ns!=null)
		for(byte j=0;j<ns.length;j++)
			if(GameData.countEquips(ns[j][0])>=ns[j][1]);
			else return false;
		
		// Kind 4: the role must have a snapshot and its baseStats[0] must reach the value.
		ns = getConditions(id, 4);
		//companion level
		if(ns!=null)
		for(byte j=0;j<ns.length;j++){
			// This local shadows the field id only inside the loop; the lookups after the loop use
			// the quest id again.
			short id=(short)ns[j][0];
			boolean hit=false;
			short l=0;
			for(byte k=0;GameData.roleSnapshots!=null&&k<GameData.roleSnapshots.length;k++)
				if(GameData.roleSnapshots[k].roleId==id){
					hit=true;
					l=(short)GameData.roleSnapshots[k].baseStats[0];
					break;
				}
			if(!hit) // first check if the companion is unlocked or not
				return false;
			// then check the companion level
			else if(l<ns[j][1])
				return false;
		}
		//money check
		int money = getConditionValue(id, 5);
		// Kind 5: money must reach the value.
		if(money>0&&GameData.money<money)
			return false;
		
		//unlock check
		int[] afterScript=null;
		// i was overwritten by the kind-1 search, so the row is looked up again; kind 6 lists ids
		// that must all be present in GameData.unlockedIds.
		if((i=findIndex(id))>=0&&conditions!=null&&i<conditions.length&&conditions[i]!=null)
			for(short k=0;k<conditions[i].length;k++)
				if((byte)conditions[i][k][0]==6)
					afterScript=ResourceUtils.appendInt(afterScript, conditions[i][k][1]);
		
		if(afterScript!=null)
		for(byte j=0;j<afterScript.length;j++)
			if(!ResourceUtils.containsInt(GameData.unlockedIds, afterScript[j]))
				// incomplete prerequisite event found
				return false;
		
		// unlock check end
		
		money = getConditionValue(id, 8);
		// Kind 8 compares GameData.sessionCount, the counter that grant kind 7 raises.
		if(money>0&&GameData.sessionCount<money)
			return false;
		//task count
		if(hasCondition(id, 9)){
			loadTasks();
			// Kind 9 passes when the number of accepted ids of type 1 or 2 is at least the number
			// of table quests of type 1 or 2; with 4 such quests in the table and 3 accepted, 3 <
			// 4 fails.
			int count=0;
			if(acceptedIds!=null)
				for(i=0;i<acceptedIds.length;i++){
					short index;
					if((index=findIndex(acceptedIds[i]))>=0&&(configs[index][0]==1||configs[index][0]==2))
						count++;
				}
			int count0 = count;
			loadTasks();
			count=0;
			if(ids!=null)
				for(i=0;i<ids.length;i++){
					short index;
					if((index=findIndex(ids[i]))>=0&&(configs[index][0]==1||configs[index][0]==2))
						count++;
				}
			if(count0<count)
				return false;
		}
		// Kind 11: some equipped or bagged item of kind 1 must have getAttack() strictly above the
		// value; the bags are searched only when no equipped item matched.
		int level=getConditionValue(id,11);
		if(level>0){
			boolean hit=false;
			for(byte j=0;GameData.roleSnapshots!=null&&j<GameData.roleSnapshots.length;j++){
				for(byte k=0;GameData.roleSnapshots[j].equipment!=null&&k<GameData.roleSnapshots[j].equipment.length;k++)
					if(GameData.roleSnapshots[j].equipment[k]==null)
						;
					else if((i=Equipment.indexOfId(GameData.roleSnapshots[j].equipment[k].itemId))>=0&&Equipment.itemKinds[i]==1&&GameData.roleSnapshots[j].equipment[k].getAttack()>level){
						hit=true;
						break;
					}
			}
			for(byte j=0;!hit&&GameData.equipBags!=null&&j<GameData.equipBags.length;j++){
				for(byte k=0;GameData.equipBags[j]!=null&&k<GameData.equipBags[j].length;k++)
					if(GameData.equipBags[j][k]==null)
						;
					else if((i=Equipment.indexOfId(GameData.equipBags[j][k].itemId))>=0&&Equipment.itemKinds[i]==1&&GameData.equipBags[j][k].getAttack()>level){
						hit=true;
						break;
					}
				if(hit)
					break;
			}
			if(!hit)
				return false;
		}

		// Kind 12 mirrors kind 11 with item kind 2 and getDefense().
		level=getConditionValue(id,12);
		if(level>0){
			boolean hit=false;
			for(byte j=0;GameData.roleSnapshots!=null&&j<GameData.roleSnapshots.length;j++){
				for(byte k=0;GameData.roleSnapshots[j].equipment!=null&&k<GameData.roleSnapshots[j].equipment.length;k++)
					if(GameData.roleSnapshots[j].equipment[k]==null)
						;
					else if((i=Equipment.indexOfId(GameData.roleSnapshots[j].equipment[k].itemId))>=0&&Equipment.itemKinds[i]==2&&GameData.roleSnapshots[j].equipment[k].getDefense()>level){
						hit=true;
						break;
					}
			}
			for(byte j=0;!hit&&GameData.equipBags!=null&&j<GameData.equipBags.length;j++){
				for(byte k=0;GameData.equipBags[j]!=null&&k<GameData.equipBags[j].length;k++)
					if(GameData.equipBags[j][k]==null)
						;
					else if((i=Equipment.indexOfId(GameData.equipBags[j][k].itemId))>=0&&Equipment.itemKinds[i]==2&&GameData.equipBags[j][k].getDefense()>level){
						hit=true;
						break;
					}
				if(hit)
					break;
			}
			if(!hit)
				return false;
		}
		// at least three snapshots, all of their skills at max level
		if(hasCondition(id,13)){
			if(GameData.roleSnapshots==null||GameData.roleSnapshots.length<3)
				return false;
			for(byte j=0;j<GameData.roleSnapshots.length;j++)
			for(byte k=0;k<GameData.roleSnapshots[j].skills.length;k++)
				if(GameData.roleSnapshots[j].skills[k].isMaxLevel()); else return false;
		}
		// Kind 14 compares the value with GameData.score.
		int count=getConditionValue(id, 14);
		if(count>0){
			// Strictly greater: with a value of 5, the score must be 6 or more.
			if(GameData.score<=count)
				return false;
		}
		
		//game seconds check
		count = getConditionValue(id, 15);
		// Kind 15 requires TransitionView.battleTick to reach the value.
		if(count>0){
			if(TransitionView.battleTick<count)
				return false;
		}
		//status check
		if(hasCondition(id, 16)&&(GameData.statusIds==null||
				GameData.statusIds.length<ItemChest.boxCount))
			return false;
		// Kind 17: the role must be in the party and its stat (0 max HP, 1 max MP, 2 attack, 3
		// defense, 4 speed, 5 dodge, 6 crit) must reach the minimum; {3, 2, 120} needs member 3's
		// getAttack() at 120 or more, and another stat code leaves the value at 0.
		ns=getConditions(id, 17);
		//role stat check 
		if(ns!=null)
		for(byte j=0;j<ns.length;j++){
			short roleId=(short)ns[j][0];
			short type=(short)ns[j][1];
			boolean hit=false;
			int value=0;
			for(byte k=0;GameData.party!=null&&k<GameData.party.length;k++)
				if(GameData.party[k].roleId==roleId){
					hit=true;
					if(type==0)
						value=GameData.party[k].getMaxHp();
					else if(type==1)
						value=GameData.party[k].getMaxMp();
					else if(type==2)
						value=GameData.party[k].getAttack();
					else if(type==3)
						value=GameData.party[k].getDefense();
					else if(type==4)
						value=GameData.party[k].getSpeed();
					else if(type==5)
						value=GameData.party[k].getDodge();
					else if(type==6)
						value=GameData.party[k].getCrit();
					break;
				}
			if(!hit)
				return false;
			else if(value<ns[j][2])
				return false;
		}
		
		
		return true;
	}
	/**
	 * Applies each grant while building the dialog text, in the order money, items, equipment,
	 * skills, experience, reputation; kinds 8 and 13 to 15 are only described here, and countBonus
	 * sums them later. Without a grant list nothing is shown or given.
	 */
	private void showRewardMessage(){
		if(!hasExtras())
			return;
		StringBuffer sb = new StringBuffer();
		if(type==3)
			sb.append("获得威名“<0xffff00>"+getName()+"</>”");
		else if(type==4)
			sb.append("完成修行“<0xffff00>"+getName()+"</>”");
		else if(type==5)
			sb.append("发现成就“<0xffff00>"+getName()+"</>”");
		else sb.append("完成任务“<0xffff00>"+getName()+"</>”");
		sb.append("，奖励：|");
		int i;
		// bonus money count
		if((i=getExtraValue(id, 2))>0){
			// Kind 2 adds money.
			GameData.addMoney(i);
			sb.append("银两<0xffff00>"+i+"</>，");
		}
		// item bonus
		short[][] bonus = getExtraPairs(id,3);
		if(bonus!=null)
		for(byte j=0;j<bonus.length;j++)
			if((i=ConsumableCatalog.indexOf(bonus[j][0]))>=0){
				sb.append("<0xffff00>"+ConsumableCatalog.names[i]+bonus[j][1]+"个</>，");
				ConsumableCatalog.addItem(bonus[j][0], bonus[j][1]);
			}
		
		// equipment bonus
		bonus=getExtraPairs(id,4);
		// Kind 4 pairs give an id and a piece count, and addEquip is called once per piece with
		// [2] when present and -1 otherwise.
		if(bonus!=null)
		for(byte j=0;j<bonus.length;j++)
			if((i=Equipment.indexOfId(bonus[j][0]))>=0){
				sb.append("<0xffff00>"+Equipment.itemNames[i]+bonus[j][1]+"件</>，");
				for(byte k=0;k<bonus[j][1];k++)
					if(bonus[j].length>=3)
						GameData.addEquip(bonus[j][0], bonus[j][2]);
					else GameData.addEquip(bonus[j][0], -1);
			}
		// unblock new skill
		bonus = getExtraPairs(id, 5);
		// Kind 5 teaches skill [1] to the role's sprite; a role without a sprite gets neither the
		// skill nor a line of text.
		if(bonus!=null)
		for(byte j=0;j<bonus.length;j++){
			Actor actor;
			if((actor=GameScreen.findSpriteByRole(bonus[j][0]))!=null){
				byte s=(byte)bonus[j][1];
				GameData.addSkill(actor, s, 0);
				sb.append("<0xffff00>"+actor.name+"</>"
						+"学到技能<0xffff00>"+Skill.getName(s)+"</>，");
			}
		}
		// experience gains
		short[] bonus0 = getExtraValues(id,1);
		// Kind 1: [0] is the experience amount; extra values name the roles whose snapshots get
		// it, and with none, every active party member gets it.
		if(bonus0!=null&&bonus0[0]>0){
			if(bonus0.length>1)
				for(byte j=1;j<bonus0.length;j++){
					LevelData s;
					if((s=GameData.findSnapshot(bonus0[j]))!=null){
						s.baseStats[1]+=bonus0[0];
						short level = (short)s.baseStats[0];
						// Levels up while experience reaches the threshold in baseStats[2],
						// carrying the remainder: 80 + 50 = 130 against 100 gives one level, 30
						// left and a new threshold from expForLevel, and each level adds score.
						while(s.baseStats[1]>=s.baseStats[2]){
		        			s.baseStats[0]++;
		        			GameData.addScore(1, 1, 0);
		        			s.baseStats[1]-=s.baseStats[2];
		        			s.baseStats[2]=TransitionView.expForLevel(s.baseStats[0]);
		        		}
						short index = GameData.roleIndex(s.roleId);
						String name = "";
						if(index>=0)
							name = GameData.roleNames[index];
						sb.append("<0xffff00>"+name
								+"+</>经验<0xffff00>"+bonus0[0]+"</>|");
						// The level difference makes buildLevelUpText add growth once per level
						// gained; applySnapshots then receives the changed snapshot.
						sb.append(buildLevelUpText(s, name, (byte)(s.baseStats[0]-level)));
						GameData.applySnapshots(new LevelData[]{s});
					}
				}
			else{
				for(byte j=0;GameData.party!=null&&j<GameData.party.length;j++){
					Actor l;
					if((l=GameData.party[j])!=null&&l.active){
						l.baseStats[1]+=bonus0[0];
						short level = (short)l.baseStats[0];
						while(l.baseStats[1]>=l.baseStats[2]){
		        			l.baseStats[0]++;
		        			GameData.addScore(1, 1, 0);
		        			l.baseStats[1]-=l.baseStats[2];
		        			l.baseStats[2]=TransitionView.expForLevel(l.baseStats[0]);
		        		}
						sb.append("<0xffff00>"+l.name+"+</>经验<0xffff00>"+bonus0[0]+"</>|");
						sb.append(buildUpgradeMessage(l, (byte)(l.baseStats[0]-level), null, 1));
					}
				}
				GameData.syncBattlers(GameData.party);
			}
		}
		// reputation +
		if((i = getExtraValue(id, 7))>0){
			// Kind 7 raises sessionCount, the value condition kind 8 checks.
			GameData.sessionCount+=i;
			sb.append("声望<0xffff00>+"+i+"</>，");
		}
		// stats permanent bonus
		bonus0 = getExtraValues(id, 8);
		// Kind 8 is [stat index, amount] and only adds text.
		if(bonus0!=null&&bonus0.length>=2&&bonus0[1]>0)
			sb.append(Actor.statNames[bonus0[0]]
					+"<0xffff00>"+bonus0[1]+"</>，");
		//combat bonuses
		if((i = getExtraValue(id, 13))>0)
			sb.append("战斗胜利获得经验<0xffff00>+"+i+"%</>，");
		if((i = getExtraValue(id, 14))>0)
			sb.append("战斗胜利回复生命法力<0xffff00>"+i+"</>，");
		if((i = getExtraValue(id, 15))>0)
			sb.append("战斗胜利获得银两<0xffff00>+"+i+"%</>");
		
		// Replaces the trailing "，" separator with a line break "|"; the message builders below
		// use the same step.
		if(sb.length()>0&&sb.toString().charAt(sb.toString().length()-1)=='，'){
			sb.deleteCharAt(sb.toString().length()-1);
			sb.append("|");
		}
		GameView.instance.showDialog(sb.toString(), (byte)0, 1);
	}
	public final boolean hasExtras(){
		short i;
		if((i=findIndex(id))<0||extras==null||extras[i]==null)
			return false;
		return true;
	}
	
	/**
	 * Reads the prerequisite lists: kind 1 consumable counts, 2 equipment counts, 3 role sprites
	 * present, 4 other quests that canSubmit accepts, 5 snapshot levels, 6 unlocked ids; an
	 * unknown id fails and a quest without prerequisites passes.
	 */
	public static boolean canAccept(int id){
		loadTasks();
		short index;
		if((index=findIndex(id))<0)
			return false;
		short[][] bonus0 = getRewardPairs(id,1);
		if(bonus0!=null)
		for(byte j=0;j<bonus0.length;j++)
			if(ConsumableCatalog.countItem(bonus0[j][0])>=bonus0[j][1]);
			else return false;
		bonus0 = getRewardPairs(id,2);
		if(bonus0!=null)
		for(byte j=0;j<bonus0.length;j++)
			if(GameData.countEquips(bonus0[j][0])>=bonus0[j][1]);
			else return false;
		short[] bonus1 = getRewardValues(id, 3);
		if(bonus1!=null)
		for(byte j=0;j<bonus1.length;j++)
			if(GameScreen.findSpriteByRole(bonus1[j])!=null);
			else return false;
		bonus1 = getRewardValues(id, 4);
		if(bonus1!=null)
		for(byte j=0;j<bonus1.length;j++)
			if(canSubmit(bonus1[j]));
			else return false;
		// level check
		bonus0 = getRewardPairs(id,5);
		// Kind 5 pairs are (role id, level), tested against the snapshot's baseStats[0] as in
		// condition kind 4.
		if(bonus0!=null)
		for(byte i=0;i<bonus0.length;i++){
			short roleId=bonus0[i][0];
			boolean hit=false;
			short l=0;
			for(byte k=0;GameData.roleSnapshots!=null&&k<GameData.roleSnapshots.length;k++)
				if(GameData.roleSnapshots[k].roleId==roleId){
					hit=true;
					l=(short)GameData.roleSnapshots[k].baseStats[0];
					break;
				}
			if(!hit) // first check if the companion is unlocked or not
				return false;
			// then check the companion level
			else if(l<bonus0[i][1])
				return false;
		}
		// Kind 6 values must all be present in GameData.unlockedIds.
		bonus1 = getRewardValues(id, 6);
		if(bonus1!=null)
			for(byte i=0;i<bonus1.length;i++)
				if(ResourceUtils.containsInt(GameData.unlockedIds, bonus1[i]));
				else return false;
		return true;
	}
	
	public static void accept(int id){
		short index;
		if((index=findIndex(id))<0||findIndexById(GameData.events, (short)id)>=0)
			return;
		// add to player quest array
		Quest l;
		(l=new Quest(id)).state=1;
		// type 1 quests go to the front of the list
		if(l.type==1)
			GameData.events=appendQuestFirst(GameData.events,l);
		else
			GameData.events=appendQuest(GameData.events,l);
		// An unknown id or one already in events is ignored; the new entry starts in state 1
		// before the scene event starts.
		GameView.instance.gameScreen.startSceneEvent(id);
	}
	public static void complete(int id){
		// search for accepted event and complete it
		short index;
		if((index=findIndex(id))<0)
			return;
		short j;
		// Only an entry already in events is marked done; it stays in the list, receives no grants
		// and is not added to acceptedIds.
		if((j=findIndexById(GameData.events, (short)id))>=0)
			GameData.events[j].state=2;
		else return;
		// scene update
		GameView.instance.gameScreen.startSceneEvent(id);
		// Score type 7 is recorded with the quest id, as submit does.
		GameData.addScore(7, 1, id);
	}
	public static void abandon(int id){
		short index;
		if((index=findIndex(id))<0||findIndexById(GameData.events, (short)id)<0)
			return;
		// reward messages
		GameData.events[findIndexById(GameData.events, (short)id)].showRewardMessage();
		// delete from events
		short j;
		// Grants were applied through the entry's own showRewardMessage before it is removed from
		// events here.
		if((j=findIndexById(GameData.events, (short)id))>=0)
			GameData.events=removeQuest(GameData.events,j);
		if(!ResourceUtils.containsShort(acceptedIds, id))
			acceptedIds=ResourceUtils.appendShort(acceptedIds, id);
		// clear the mark of the related role
		if(configs!=null&&configs[index]!=null&&configs[index].length>=2){
			// configs[1] names a role whose head sprite is cleared, when that role is positive and
			// found in the scene.
			short roleId=configs[index][1];
			Actor l;
			if(roleId>0&&(l=GameView.instance.
					gameScreen.findSpriteById(roleId))!=null)
				l.headSprite=null;
		}
	}
	public static void submit(int id){
		short index;
		if((index=findIndex(id))<0||findIndexById(GameData.events, (short)id)<0)
			return;
		short j;
		// The entry stays in events, so each further call repeats the grants and the score.
		if((j=findIndexById(GameData.events, (short)id))>=0){
			GameData.events[j].state=2;
			GameData.events[j].showRewardMessage();
		}
		if(!ResourceUtils.containsShort(acceptedIds, id))
			acceptedIds=ResourceUtils.appendShort(acceptedIds, id);
		GameData.addScore(7, 1, id);
	}
	/**
	 * Returns the array position, not the table row; elements must be non-null because each one's
	 * id is read.
	 */
	public static short findIndexById(Quest[] l, int id){
		for(short i=0;l!=null&&i<l.length;i++)
			if(l[i].id==id)
				return i;
		return -1;
	}
	/**
	 * Builds a new array one longer with n last; l itself is not changed.
	 */
	public static Quest[] appendQuest(Quest[] l, Quest n){
		if(l==null)
			return new Quest[]{n};
		Quest[] k = new Quest[l.length+1];
		System.arraycopy(l, 0, k, 0, l.length);
		k[k.length-1]=n;
		return k;
	}
	/**
	 * Builds a new array with n first and the old entries shifted one place right.
	 */
	private static Quest[] appendQuestFirst(Quest[] l, Quest n){
		if(l==null)
			return new Quest[]{n};
		Quest[] k = new Quest[l.length+1];
		k[0]=n;
		System.arraycopy(l, 0, k, 1, l.length);
		return k;
	}
	private static Quest[] removeQuest(Quest[] l, short pos){
		if(l==null||l.length==1)
			return null;
		// Shifts the given array left over pos, changing it, then copies all but its last slot; a
		// one-element array yields null, which callers treat as empty.
		short i;
		for(i=pos;i<l.length-1;i++)
			l[i]=l[i+1];
		Quest[] k=new Quest[l.length-1];
		System.arraycopy(l, 0, k, 0, l.length-1);
		return k;
	}
	public static boolean canSubmit(int id){
		short index;
		if((index=findIndex(id))<0)
			return false;
		// An accepted record counts unless configs[2] is 1; with [2] equal to 1 only the live
		// entry's requirements decide.
		if((configs[index].length<3||configs[index][2]!=1)
				&&ResourceUtils.containsShort(acceptedIds, id))
			return true;
		short i;
		if((i=findIndexById(GameData.events, (short)id))>=0
			&&GameData.events[i].meetsRequirements())
			return true;
		return false;
	}
	public static void save(DataOutputStream out){
		try{
			int i = GameData.events!=null?GameData.events.length:0;
			// Layout: byte entry count, then per entry short id, byte state, byte row count and
			// per row a byte length followed by shorts; then a short count of acceptedIds and the
			// ids.
			out.writeByte(i);
			if(i>0)
			for(short j=0;j<i;j++)
				if(GameData.events[j]!=null){
					out.writeShort(GameData.events[j].id);
					out.writeByte(GameData.events[j].state);
					// Row counts and lengths are written as bytes, and load reads them back as
					// signed bytes.
					byte k=(byte)(GameData.events[j].progress!=null?GameData.events[j].progress.length:0);
					out.writeByte(k);
					if(k>0)
					for(byte k2=0;k2<k;k2++){
						byte k3=(byte)(GameData.events[j].progress[k2]!=null?GameData.events[j].progress[k2].length:0);
						out.writeByte(k3);
						if(k3>0)
							for(byte k4=0;k4<k3;k4++)
								out.writeShort(GameData.events[j].progress[k2][k4]);
					}
				}
			i=acceptedIds!=null?acceptedIds.length:0;
			out.writeShort(i);
			if(i>0)
				for(short k=0;k<i;k++)
					out.writeShort(acceptedIds[k]);
		}catch (Exception e) {
			// On an I/O failure the trace is printed and the stream is left partly written.
			e.printStackTrace();
		}
	}
	public static void load(DataInputStream in){
		try{
			// A zero or negative count leaves GameData.events and acceptedIds unchanged rather
			// than clearing them.
			byte i = in.readByte();
			if(i>0){
				GameData.events=new Quest[i];
				for(short j=0;j<i;j++){
					short id = in.readShort();
					// Creating an entry loads the table on first use, and that load resets
					// acceptedIds; the saved ids are read only after the entries.
					GameData.events[j]=new Quest(id);
					GameData.events[j].state=in.readByte();// status
					byte k = in.readByte();
					if(k>0){
						GameData.events[j].progress=new short[k][];
						for(byte k2=0;k2<k;k2++){
							byte k3 = in.readByte();
							GameData.events[j].progress[k2]=new short[k3];
							if(k3>0)
								for(byte k4=0;k4<k3;k4++)
									GameData.events[j].progress[k2][k4]=in.readShort();
						}
					}
				}
			}
			short n=in.readShort();
			if(n>0){
				acceptedIds=new short[n];
				for(short k=0;k<n;k++)
					acceptedIds[k]=in.readShort();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called with an item id; each in-progress entry with a kind-1 condition for it adds the pair
	 * (id, 1) on first sight, then counts up to the required amount: needing 3 with 2 held gives
	 * 3, and later calls keep 3.
	 */
	public static void updateProgress(short id){
		//update events and progress of its table
		for(short i=0;GameData.events!=null&&i<GameData.events.length;i++){
			int[][] ns;
			if(GameData.events[i].state!=1||(ns=getConditions(GameData.events[i].id,1))==null)
				continue;
			for(byte j=0;j<ns.length;j++)
				if(((short)ns[j][0])==id){
					short k;
					if((k=findPairIndex(GameData.events[i].progress, (byte)0, id))>=0){
						if(GameData.events[i].progress[k][1]<ns[j][1])
							GameData.events[i].progress[k][1]++;
						break;
					}
					GameData.events[i].progress=ResourceUtils.appendShortArray(GameData.events[i].progress, new short[]{id,1});
					break;
				}
		}
	}
	/**
	 * Returns the first row whose column col equals id, skipping null rows and rows too short to
	 * have that column.
	 */
	private static short findPairIndex(short[][] l, byte col, short id){
		if(l==null)
			return -1;
		for(short i=0;i<l.length;i++)
			if(l[i]!=null){
				if(col>=l[i].length)
					continue;
				if(l[i][col]==id)
					return i;
			}
		return -1;
	}

	/**
	 * Adds inc times each growth value to the matching baseStats slot and returns text; it changes
	 * s, so calling it twice doubles the gains.
	 */
	private static String buildLevelUpText(LevelData s, String name, byte inc){
		StringBuffer sb = new StringBuffer();
		if(inc<=0) return sb.toString();
		sb.append("<0xffff00>"+name
				+"</>升到<0xffff00>"+s.baseStats[0]+"级</>|");
		if(s.levelGains!=null)
		for(byte k=0;k<s.levelGains.length;k++)
		if(s.levelGains[k]>0){
			// Growth index k maps to baseStats slots 0→13, 1→14, 2→11, 3→12, 4→15, 5→16, 6→32; an
			// index beyond 6 adds text but no stat.
			int ik = inc*s.levelGains[k];
			if(k==0)
				s.baseStats[13]+=ik;
			else if(k==1)
				s.baseStats[14]+=ik;
			else if(k==2)
				s.baseStats[11]+=ik;
			else if(k==3)
				s.baseStats[12]+=ik;
			else if(k==4)
				s.baseStats[15]+=ik;
			else if(k==5)
				s.baseStats[16]+=ik;
			else if(k==6)
				s.baseStats[32]+=ik;
			sb.append(Actor.statNames[k]+"<0xffff00>+"+ik+"</>，");
		}
		if(sb.length()>0&&sb.toString().charAt(sb.toString().length()-1)=='，'){
			sb.deleteCharAt(sb.toString().length()-1);
			sb.append("|");
		}
		return sb.toString();
	}

	/**
	 * Returns null for an inactive actor and an empty string when inc is 0 or less; with mode 0
	 * and a RichText the lines go into rt and the returned text stays empty, otherwise the text is
	 * built with "，" separators.
	 */
	public static String buildUpgradeMessage(Actor l, byte inc, RichText rt, int mode){
		if(!l.active)
			return null;
		StringBuffer sb = new StringBuffer();
		if(inc<=0) return sb.toString();
		if(mode==0&&rt!=null)
			rt.addText("<0xb9c6d6>升到</><0xffff00>"+l.baseStats[0]+"级</>",
				null, 0x373737);
		else sb.append("<0xffff00>"+l.name
				+"</>升到<0xffff00>"+l.baseStats[0]+"级</>|");
		if(l.levelGains!=null){
		for(byte k=0;k<l.levelGains.length;k++)
		if(l.levelGains[k]>0){
			int ik = inc*l.levelGains[k];
			if(k==0){
				// Each growth uses the same slot mapping as buildLevelUpText, and the matching
				// getter is called before and after the change with its result discarded.
				l.getMaxHp();
				l.baseStats[13]+=ik;
				l.getMaxHp();
			}
			else if(k==1){
				l.getMaxMp();
				l.baseStats[14]+=ik;
				l.getMaxMp();
			}
			else if(k==2){
				l.getAttack();
				l.baseStats[11]+=ik;
				l.getAttack();
			}
			else if(k==3){
				l.getDefense();
				l.baseStats[12]+=ik;
				l.getDefense();
			}
			else if(k==4){
				l.getSpeed();
				l.baseStats[15]+=ik;
				l.getSpeed();
			}
			else if(k==5){
				l.getDodge();
				l.baseStats[16]+=ik;
				l.getDodge();
			}
			else if(k==6){
				l.getCrit();
				l.baseStats[32]+=ik;
				l.getCrit();
			}
			if(mode==0&&rt!=null)
				rt.addText(Actor.statNames[k]+"<0xffff00>+"+ik+"</>",
				null, 0xb9c6d6);
			else sb.append(Actor.statNames[k]
				+"<0xffff00>+"+ik+"</>，");
		}
		if(sb.length()>0&&sb.toString().charAt(sb.toString().length()-1)=='，'){
			sb.deleteCharAt(sb.toString().length()-1);
			sb.append("|");
		}
		}
		// Slots 3 and 5 are set to the recomputed max HP and max MP, even when levelGains is null.
		l.baseStats[3]=l.getMaxHp();
		l.baseStats[5]=l.getMaxMp();
		return sb.toString();
	}
	/**
	 * Same growth and slot mapping as buildUpgradeMessage but no heading and no colour tags, and
	 * the last separator is removed without adding a line break.
	 */
	public static String applyUpgradeGains(Actor l, byte inc){
		if(!l.active)
			return null;
		StringBuffer sb = new StringBuffer();
		if(inc<=0) return sb.toString();
		if(l.levelGains!=null){
		for(byte k=0;k<l.levelGains.length;k++)
		if(l.levelGains[k]>0){
			int ik = inc*l.levelGains[k];
			if(k==0)
				l.baseStats[13]+=ik;
			else if(k==1)
				l.baseStats[14]+=ik;
			else if(k==2)
				l.baseStats[11]+=ik;
			else if(k==3)
				l.baseStats[12]+=ik;
			else if(k==4)
				l.baseStats[15]+=ik;
			else if(k==5)
				l.baseStats[16]+=ik;
			else if(k==6)
				l.baseStats[32]+=ik;
			sb.append(Actor.statNames[k]+"+"+ik+"，");
		}
		if(sb.length()>0&&sb.toString().charAt(sb.toString().length()-1)=='，'){
			sb.deleteCharAt(sb.toString().length()-1);
		}
		}
		l.baseStats[3]=l.getMaxHp();
		l.baseStats[5]=l.getMaxMp();
		return sb.toString();
	}
	
	/**
	 * Adds the title, the image for id0 and, when id1 is not 0, the icon followed by the image for
	 * id1, then commits the pending row.
	 */
	public static void drawTaskInfo(RichText rt, String title, int id0, int id1,
			Image map, int x, int y) {
		if(rt==null||map==null)
			return;
		// A failed load leaves icon null, so the next call tries again.
		if(icon==null)
			icon = ResourceCache.loadImage("/sys/pj30.png", 0);
		rt.addString(title, 0xffffff);
		rt.addBlank(2);
		drawTaskImage(rt, map, x, y, id0, 35);
		if(id1!=0){
			if(icon!=null)
				rt.addImage(icon, icon.getWidth(), icon.getHeight(), 0);
			rt.addBlank(8);
			drawTaskImage(rt, map, x, y, id1, 35);
		}
		rt.commitPending((byte) 0);
	}
	private static void drawTaskImage(RichText rt,
			Image map, int x, int y, int id, int kind){
		if(rt==null||map==null)
			return;
		// With cutMapImg above 0 the prepared frames are queued straight onto rt's pending lists;
		// otherwise an animated image is built from frame ids.
		if(GameConfig.cutMapImg>0){
			// queue the prepared frames directly on the rich text
			Image[] frames=Drawing.buildFrameImages(id, map, x, y);
			if(frames!=null){
				// The three pending lists are reset together so their entries stay parallel: one
				// item, one row value and one type per image.
				if(rt.pendingItems==null){
					rt.pendingItems=new Vector<>();
					rt.pendingRows=null;
					rt.pendingTypes=null;
				}
				rt.pendingItems.addElement(frames);
				rt.pendingRows=ResourceUtils.appendIntArray(rt.pendingRows, new int[]{35});
				rt.pendingTypes=ResourceUtils.appendByte(rt.pendingTypes, (byte)6);
			}
			return;
		}
		short ids[]=Drawing.getFrameIds(id);
		// In percent mode a copy of the frame list gets frame 12 appended, leaving the returned
		// array unchanged.
		if(Skill.percentMode){
			short[] k = new short[ids.length+1];
			System.arraycopy(ids, 0, k, 0, ids.length);
			k[k.length-1]=12;
			ids=k;
		}
		rt.addAnimatedImage(map, x, y, ids, 35);
	}
	
	/**
	 * Clears every static table, acceptedIds and the cached images; the next findIndex reloads the
	 * table.
	 */
	public static void reset(){
		acceptedIds=null;
		ids=null;
		descriptions=null;
		names=null;
		configs=null;
		extras=null;
		rewards=null;
		conditions=null;
		images=null;
		icon=null;
	}

	public final void drawDetails(RichText rt){
			if(rt==null)
				return;
			rt.addText("<0xffe25c-0xee7217>说明：</>", "|", 0xb9c6d6);
			rt.addText(findIndex(id)>=0?descriptions[findIndex(id)]:""
					,"|", 0xb9c6d6);
			// The status text comes from meetsRequirements, not from state, so an in-progress
			// quest whose conditions are met shows as done.
			String s = (meetsRequirements()?"已完成":"未完成");
			rt.addText("<0xffe25c-0xee7217>状态："+s+"</>", null, 0xb9c6d6);
			if (hasExtras()) {
				int i;
				rt.addText("<0xffe25c-0xee7217>奖励：</>", null, 0xb9c6d6);
				//equipment rewards
				short[][] l = getExtraPairs(id, 4);
				if(l!=null)
					for(byte k=0;k<l.length;k++){
						short j;
						if((j=Equipment.indexOfId(l[k][0]))>=0){
							rt.addString(Equipment.itemNames[j]+" x "+l[k][1], 0xb9c6d6);
							rt.commitPending((byte) 0);
						}
					}
				//item rewards
				l = getExtraPairs(id, 3);
				if(l!=null)
					for(byte k2=0;k2<l.length;k2++){
						short j;
						if((j=ConsumableCatalog.indexOf(l[k2][0]))>=0){
							// k is the icon frame (m_data[j][1] - 1) and tabId picks the icon
							// sheet; both stay 0 when m_data is null.
							short k=0;//image, image info tab
							byte tabId=0;
							if(ConsumableCatalog.m_data!=null)
								tabId=ConsumableCatalog.m_data[j][0];
							Image i2 = Equipment.getIcon(tabId);
							byte x = Equipment.getIconOffset(tabId)[0];
							byte y = Equipment.getIconOffset(tabId)[1];
							if(ConsumableCatalog.m_data!=null)
								k=(short)(ConsumableCatalog.m_data[j][1]-1);
							if(i2!=null)
								rt.addImage(i2, x, y, k);
							rt.addString(ConsumableCatalog.names[j]+" x "+l[k2][1]
									,0xb9c6d6);
							rt.commitPending((byte) 0);
						}
					}
	
				// experience rewards
				String s0;
				short[] l2 = getExtraValues(id,1);
				if(l2!=null&&l2[0]>0){
					s0="经验："+l2[0];
					rt.addText(s0, null, 0xb9c6d6);
				}
				// money rewards
				i=getExtraValue(id, 2);
				if(i>0){
					s0="银两："+i;
					rt.addText(s0, null, 0xb9c6d6);
				}
				// unblock new skill
				l = getExtraPairs(id, 5);
				// Skill grants are listed through roleIndex and roleNames, so a role missing from
				// the scene is still listed though showRewardMessage would not teach it.
				if(l!=null)
					for(byte j=0;j<l.length;j++){
						short j2;
						if((j2=GameData.roleIndex(l[j][0]))>=0){
							byte sk=(byte)l[j][1];
							rt.addText(GameData.roleNames[j2]+"学到技能："+Skill.getName(sk), null, 0xb9c6d6);
						}
					}
				// reputation
				i=getExtraValue(id,7);
				if(i>0){
					s0="声望："+i;
					rt.addText(s0, null, 0xb9c6d6);
				}
				// stats permanent bonus
				l2=getExtraValues(id,8);
				if(l2!=null&&l2.length>=2&&l2[1]>0){
					rt.addText(Actor.statNames[l2[0]]+"："+l2[1], null, 0xb9c6d6);
				}
				//combat bonuses
				i=getExtraValue(id,13);
				if(i>0){
					rt.addText("战斗胜利获得经验+"+i+"%", null, 0xb9c6d6);
				}
				i=getExtraValue(id,14);
				if(i>0){
					rt.addText("战斗胜利回复生命法力+"+i, null, 0xb9c6d6);
				}
				i=getExtraValue(id,15);
				if(i>0){
					rt.addText("战斗胜利获得银两+"+i+"%", null, 0xb9c6d6);
				}
			}
	}

	/**
	 * Quests already in events are skipped by accept, while ones removed by abandon are accepted
	 * again.
	 */
	public static void refreshTasks() {
		loadTasks();
		// accept every quest whose type is 3 or higher
		for(short i=0;ids!=null&&i<ids.length;i++)
			if(configs[i][0]>=3)
				accept(ids[i]);
	}

	/**
	 * Returns an empty string for an id not in the table.
	 */
	public final String getName(){
		short index;
		if((index=findIndex(id))>=0)
			return names[index];
		return "";
	}

	/**
	 * Sums over accepted quests of type 3, 4 or 5: for i above 6 the grant value of kind i,
	 * otherwise the amounts of kind-8 grants whose stat index equals i; two accepted quests with
	 * kind 13 values 5 and 10 give countBonus(13) = 15.
	 */
	public static int countBonus(int i) {
		int c=0;
		if(acceptedIds!=null){
			byte[] l=new byte[]{3,4,5};
			short i2, i3;
			for(i2=0;acceptedIds!=null&&i2<acceptedIds.length;i2++)
				if((i3=findIndex(acceptedIds[i2]))>=0&&
						configs!=null&&configs[i3]!=null
						&&ResourceUtils.containsByte(l, (byte)configs[i3][0]))
					if(i>6)
						c+=getExtraValue(acceptedIds[i2], i);
					else{
						short[] bonus0;
						if((bonus0 = getExtraValues(acceptedIds[i2], 8))!=null&&
								bonus0.length>=2&&bonus0[0]==i&&bonus0[1]>0)
							c+=bonus0[1];
					}
		}
		return c;
	}
}
