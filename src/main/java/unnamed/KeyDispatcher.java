/*
 * Turns each key press during a battle into battle actions, reading and writing shared static
 * state in TransitionView (battlePhase, battleType, actionDirection) and the active unit's
 * targets. In phase 2 the battleType field selects a stage: 0 is the command ring, 1 the skill
 * list, 2 skill or attack targeting, 3 the item list and 4 item targeting, and each stage moves to
 * the next by rewriting battleType. Stages 1 and 3 fill the actor's targets before stages 2 and 4
 * move a cursor over them, so targeting depends on that order. Phases 5 and 6 close the
 * end-of-battle message, phase 10 hands out rewards, and cancelAction closes the battle and
 * advances the script. Soft left or key 8 confirms in every stage, and soft right steps back in
 * the list and targeting stages.
 */
package unnamed;

public final class KeyDispatcher {
    public static void handleKey(int key) {
        // With no battle object there is nothing to route, so the key is dropped; battle states
        // other than 1 also pass through the method without effect.
        if (GameView.instance.gameScreen.battle == null) {
            return;
        }
        if (GameView.instance.gameScreen.battle.state == 1) {
            // While a tutorial step is active only the key named by teachName passes: soft left or
            // 8, soft right, or one of the direction keys 1, 6, 2 and 5. Any other key, and every
            // key when teachName matches none of the six prompts, shows teachHint and is consumed.
            if (GameView.instance.gameScreen.script.teaching) {
                boolean matched = false;
                if (GameView.instance.gameScreen.script.teachName.equals("左软键")) {
                    if (key == KeyMap.softLeftCode || key == 8)
                        matched = true;
                } else if (GameView.instance.gameScreen.script.teachName.equals("右软键")) {
                    if (key == KeyMap.softRightCode)
                        matched = true;
                } else if (GameView.instance.gameScreen.script.teachName.equals("上")) {
                    if (key == 1)
                        matched = true;
                } else if (GameView.instance.gameScreen.script.teachName.equals("下")) {
                    if (key == 6)
                        matched = true;
                } else if (GameView.instance.gameScreen.script.teachName.equals("左")) {
                    if (key == 2)
                        matched = true;
                } else if (GameView.instance.gameScreen.script.teachName.equals("右")) {
                    if (key == 5)
                        matched = true;
                }
                if (!matched) {
                    GameView.instance.showText(GameView.instance.gameScreen.script.teachHint, true);
                    return;
                }
                // Clearing the tutorial flag and the message box lets this same key go on to
                // normal handling below instead of needing a second press.
                GameView.instance.gameScreen.script.teaching = false;
                GameMenuPanel.messageBox = null;
            }
            // Key 57 switches auto battle off here, before any phase is checked, so this applies
            // in every phase of state 1.
            if (key == 57 && GameView.instance.gameScreen.battle.autoBattle) {
                GameView.instance.gameScreen.battle.autoBattle = false;
            }
            Drawing.reset();
            if (TransitionView.battlePhase == 2) {
                // The labelled block lets a refused command break straight to the script-battle
                // check at its end without returning from the method.
                commandInput:
                {
                    if (TransitionView.battleType == 0) {
                        int commandKey = key;
                        // Confirm keys skip this branch and act on the highlighted command below;
                        // arrows move the highlight, and 49, 48 and 57 are extra commands.
                        if (commandKey != KeyMap.softLeftCode && commandKey != 8) {
                            if (commandKey == 1 || commandKey == 6 || commandKey == 2 || commandKey == 5) {
                                byte direction = TransitionView.actionDirection;
                                int dirKey = commandKey;

                                // Moves the cursor around the ring of battle commands
                                byte newDir = direction;
                                // Left steps 1 to 5 to 6 and back to 1, and right walks that ring
                                // the other way; up from 1, 5 or 6 gives 4 and down gives 3. From
                                // 4, up gives 3, down gives 1, left 6 and right 5; from 3, up
                                // gives 1, down 4, left 5 and right 6. For example, from 3
                                // pressing up gives 1, then left gives 5. A direction outside 1,
                                // 3, 4, 5 and 6 stays as it is.
                                if (direction == 1) {
                                    if (dirKey == 1) {
                                        newDir = 4;
                                    } else if (dirKey == 6) {
                                        newDir = 3;
                                    } else if (dirKey == 2) {
                                        newDir = 5;
                                    } else if (dirKey == 5) {
                                        newDir = 6;
                                    }
                                } else if (direction == 5) {
                                    if (dirKey == 1) {
                                        newDir = 4;
                                    } else if (dirKey == 6) {
                                        newDir = 3;
                                    } else if (dirKey == 2) {
                                        newDir = 6;
                                    } else if (dirKey == 5) {
                                        newDir = 1;
                                    }
                                } else if (direction == 4) {
                                    if (dirKey == 1) {
                                        newDir = 3;
                                    } else if (dirKey == 6) {
                                        newDir = 1;
                                    } else if (dirKey == 2) {
                                        newDir = 6;
                                    } else if (dirKey == 5) {
                                        newDir = 5;
                                    }
                                } else if (direction == 6) {
                                    if (dirKey == 1) {
                                        newDir = 4;
                                    } else if (dirKey == 6) {
                                        newDir = 3;
                                    } else if (dirKey == 2) {
                                        newDir = 1;
                                    } else if (dirKey == 5) {
                                        newDir = 5;
                                    }
                                } else if (direction == 3) {
                                    if (dirKey == 1) {
                                        newDir = 1;
                                    } else if (dirKey == 6) {
                                        newDir = 4;
                                    } else if (dirKey == 2) {
                                        newDir = 5;
                                    } else if (dirKey == 5) {
                                        newDir = 6;
                                    }
                                }
                                // The new highlight is stored in the shared field, so the confirm
                                // branch below reads it on a later key.
                                TransitionView.actionDirection = newDir;
                            } else if (commandKey == 49) {
                                // The debug keys 49 and 48 do nothing unless debugMode is set.
                                // When set, 49 zeroes stat slot 0 for every enemy and 48
                                // zeroes attribute 3 for every ally. Both then hand control back
                                // with state 1.
                                if (GameConfig.debug) {
                                    if (GameView.instance.gameScreen.battle.enemies != null) {
                                        for (byte enemyIndex = 0; enemyIndex < GameView.instance.gameScreen.battle.enemies.length; ++enemyIndex) {
                                            GameView.instance.gameScreen.battle.enemies[enemyIndex].enemyData.bonusStats[0] = 0;
                                            Effects.trigger(GameView.instance.gameScreen.battle.enemies[enemyIndex].roleId);
                                            GameData.addScore(8, GameView.instance.gameScreen.battle.enemies[enemyIndex].enemyData.bonusStats[9], 0);
                                        }
                                    }
                                    TransitionView.battlePhase = 1;
                                }
                            } else if (commandKey == 48) {
                                if (GameConfig.debug) {
                                    if (GameView.instance.gameScreen.battle.allies != null) {
                                        for (byte allyIndex = 0; allyIndex < GameView.instance.gameScreen.battle.allies.length; ++allyIndex) {
                                            GameView.instance.gameScreen.battle.allies[allyIndex].baseStats[3] = 0;
                                        }
                                    }
                                    TransitionView.battlePhase = 1;
                                }
                            } else if (commandKey == 57) {
                                // Turning auto battle on calls updateState and moves from phase 2
                                // to phase 1, so manual command input ends.
                                GameView.instance.gameScreen.battle.autoBattle = true;
                                GameView.instance.gameScreen.battle.updateState();
                                TransitionView.battlePhase = 1;
                            }
                        } else if (GameView.instance.gameScreen.battle.activeUnit != null) {
                            if (TransitionView.actionDirection == 1) {
                                GameView.instance.gameScreen.battle.openSkillMenu();
                                TransitionView.battleType = 1;
                            } else if (TransitionView.actionDirection == 6) {
                                GameView.instance.gameScreen.battle.openItemMenu();
                                TransitionView.battleType = 3;
                            } else if (TransitionView.actionDirection == 3) {
                                boolean escaped = false;
                                String failMessage = null;
                                // Must-win script battles and battles marked cannotFlee refuse at
                                // once and stay in phase 2, so another command can be picked;
                                // lastCommand is not recorded either.
                                if (GameView.instance.gameScreen.script.battleMustWin || GameView.instance.gameScreen.battle.cannotFlee) {
                                    GameView.instance.showText("逃跑无效", true);
                                    break commandInput;
                                }
                                int allyLevelSum = 0;
                                int enemyLevelSum = 0;
                                // Ally levels come from getLevel, enemy levels from stat slot 6 of
                                // each enemy's data.
                                for (int allyIndex = 0; allyIndex < GameView.instance.gameScreen.battle.allies.length; allyIndex++) {
                                    allyLevelSum += GameView.instance.gameScreen.battle.allies[allyIndex].getLevel();
                                }
                                // Integer average of ally levels, e.g. levels 3, 4 and 6 sum to
                                // 13 and give 4. An empty ally array would divide by zero here.
                                int allyLevel = allyLevelSum / GameView.instance.gameScreen.battle.allies.length;
                                for (byte enemyIndex = 0; GameView.instance.gameScreen.battle.enemies != null && enemyIndex < GameView.instance.gameScreen.battle.enemies.length; enemyIndex++) {
                                    enemyLevelSum += GameView.instance.gameScreen.battle.enemies[enemyIndex].enemyData.bonusStats[6];
                                }
                                int escapeChance;
                                // The enemy side is also an integer average, of stat slot 6. An
                                // ally average at or above the enemy average gives the higher
                                // chance, so fleeing is easier from weaker foes.
                                if (allyLevel >= enemyLevelSum / GameView.instance.gameScreen.battle.enemies.length) {
                                    escapeChance = 66;
                                } else {
                                    escapeChance = 33;
                                }
                                // The roll is a remainder of 100 compared with <=, so rolls 0 to
                                // 66 succeed for the 66 chance and 0 to 33 for the 33 chance.
                                if (Math.abs(GameView.random.nextInt()) % 100 <= escapeChance && !GameView.instance.gameScreen.battle.cannotFlee) {
                                    escaped = true;
                                } else {
                                    failMessage = "逃跑失败";
                                }
                                if (escaped) {
                                    // A successful flee resets the actors, sets scriptMode 0 and
                                    // releases the highlighted map actor, like cancelAction, but
                                    // battlePhase stays 2, so in a script battle the check after
                                    // the block advances the script with 3.
                                    GameView.instance.gameScreen.battle.resetActors();
                                    GameView.instance.gameScreen.script.scriptMode = 0;
                                    GameView.instance.gameScreen.hideLoadingThen();
                                    if (GameView.instance.gameScreen.selectedActor != null) {
                                        GameView.instance.gameScreen.selectedActor.status = Actor.STATE_GONE;
                                        GameView.instance.gameScreen.selectedActor.highlighted = false;
                                        GameView.instance.gameScreen.selectedActor = null;
                                    }
                                    break commandInput;
                                }
                                // A failed escape empties the actor's turn gauge and hands
                                // control back with state 1, so the turn is spent.
                                GameView.instance.showText(failMessage, true);
                                GameView.instance.gameScreen.battle.activeUnit.startTime = 0L;
                                GameView.instance.gameScreen.battle.activeUnit.score = 0;
                                GameView.instance.gameScreen.battle.activeUnit.gaugeFill = 0;
                                GameView.instance.gameScreen.battle.activeUnit.gaugeTarget = 0;
                                TransitionView.battlePhase = 1;
                            } else if (TransitionView.actionDirection == 5) {
                                // Shop entry is refused in plot battles, with a dialog instead of
                                // a text line.
                                if (GameView.instance.gameScreen.script.plotBattle) {
                                    GameView.instance.showDialog("抱歉，此战不可进商店", (byte) 0, 0);
                                    break commandInput;
                                }
                                GameView.instance.gameScreen.openShop("买道具", 20, "买药品", (byte) 2);
                            } else if (TransitionView.actionDirection == 4) {
                                // Both refusals break out before lastCommand is set.
                                if (!TransitionView.specialUnlocked) {
                                    GameView.instance.showDialog("抱歉，暂未开放", (byte) 0, 0);
                                    break commandInput;
                                }
                                if (GameView.instance.gameScreen.script.plotBattle) {
                                    GameView.instance.showDialog("抱歉，暂不可使用", (byte) 0, 0);
                                    break commandInput;
                                }
                                GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[27][0],
                                        "是否用尽全身功力扫平全部敌人？（仅限本次）",
                                        2, 3000, (byte) 2, (byte) 1);
                            }
                            // Only confirms that did not break out of the block reach here, so
                            // refused commands leave lastCommand as it was.
                            if (GameView.instance.gameScreen.battle.activeUnit != null) {
                                GameView.instance.gameScreen.battle.activeUnit.lastCommand = TransitionView.actionDirection;
                            }
                        }
                    } else if (TransitionView.battleType == 1) {
                        // In the skill list, up and down go to the animator, soft right returns to
                        // the ring and other keys are ignored.
                        int menuKey = key;
                        if (menuKey != KeyMap.softLeftCode && menuKey != 8) {
                            if (menuKey != 1 && menuKey != 6) {
                                if (menuKey == KeyMap.softRightCode) {
                                    TransitionView.battleType = 0;
                                }
                            } else {
                                GameView.instance.gameScreen.battle.animator.handleKey(menuKey, true);
                            }
                        } else if (GameView.instance.gameScreen.battle.animator.size() <= 0) {
                            GameView.instance.showText("选一技能或连技", true);
                        } else {
                            Actor actor = GameView.instance.gameScreen.battle.activeUnit;
                            Skill selectedSkill;
                            if ((selectedSkill = GameView.instance.gameScreen.battle.animator.getSelectedSkill()) != null) {
                                // Cost is compared with base stat slot 5; script battles set it to
                                // 0 so any skill can be used. For example, a cost of 12 against a
                                // stat of 10 shows the shortage message and stays in the list.
                                int cost = Skill.calcAltPower(actor, (short) selectedSkill.skillId, selectedSkill.level, (byte) 1);
                                if (GameView.instance.gameScreen.script.scriptBattle) {
                                    cost = 0;
                                }
                                if (actor.baseStats[5] >= cost) {
                                    // Effect argument 0 picks the side: 1 aims at enemies and 2 at
                                    // allies. Mode 1 fills a single cursor position, other modes
                                    // take the whole side list. Any other side value keeps the
                                    // actor's old targets but still enters stage 2.
                                    if (Skill.getEffectArgs(selectedSkill.skillId)[0] == 1) {
                                        if (selectedSkill.mode == 1) {
                                            // Enemy targets are coded as 10 plus the enemy index
                                            // and ally targets as the ally index. The first
                                            // living member is chosen, and the loop stops at the
                                            // last slot even if that member is down.
                                            actor.targets = new byte[]{10};
                                            while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0
                                                    && actor.targets[0] - 10 < GameView.instance.gameScreen.battle.enemyCount - 1) {
                                                actor.targets[0]++;
                                            }
                                        } else {
                                            actor.targets = GameView.instance.gameScreen.battle.getActiveEnemyIds();
                                        }
                                    } else if (Skill.getEffectArgs(selectedSkill.skillId)[0] == 2) {
                                        if (selectedSkill.mode == 1) {
                                            // A single ally target starts at ally index 0, whether
                                            // or not that ally is down.
                                            actor.targets = new byte[1];
                                            actor.targets[0] = 0;
                                        } else {
                                            actor.targets = GameView.instance.gameScreen.battle.getReadyHeroIds();
                                        }
                                    }
                                    // Stage 2 then moves the cursor over the targets set here.
                                    TransitionView.battleType = 2;
                                } else {
                                    GameView.instance.showText(Actor.statNames[1] + "不足", true);
                                }
                            } else {
                                // With no skill selected, a plain action is started on the first
                                // living enemy, using the same index coding.
                                actor.targets = new byte[]{10};
                                while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0
                                        && actor.targets[0] - 10 < GameView.instance.gameScreen.battle.enemyCount - 1) {
                                    actor.targets[0]++;
                                }
                                TransitionView.battleType = 2;
                            }
                        }
                    } else if (TransitionView.battleType == 2) {
                        handleSkillSelect(key);
                    } else if (TransitionView.battleType == 3) {
                        handleItemSelect(key);
                    } else if (TransitionView.battleType == 4) {
                        handleTargetSelect(key);
                    }
                }
                // After any key in phase 2, a script battle either returns when the key ended
                // command input (phase 1) or advances the script with 3; this runs even for keys
                // that changed nothing.
                if (GameView.instance.gameScreen.script.scriptBattle) {
                    if (TransitionView.battlePhase == 1) {
                        return;
                    }
                    GameView.instance.gameScreen.script.advanceScript(3);
                    return;
                }
            } else if (TransitionView.battlePhase == 5 || TransitionView.battlePhase == 6) {
                // In phases 5 and 6 non-confirm keys page the message panel if there is one;
                // confirm resets the actors and drops the panel.
                if (key != KeyMap.softLeftCode && key != 8) {
                    if (GameView.instance.gameScreen.battle.messagePanel != null) {
                        GameView.instance.gameScreen.battle.messagePanel.navigatePage(key);
                    }
                } else {
                    GameView.instance.gameScreen.battle.resetActors();
                    GameView.instance.gameScreen.battle.messagePanel = null;
                    if (TransitionView.battlePhase == 5) {
                        // Phase 5 ends the battle with result 1 only when rollRewards returns
                        // false; when it returns true the battle stays open.
                        if (!GameView.instance.gameScreen.battle.rollRewards()) {
                            cancelAction(1);
                        }
                    } else if (TransitionView.battlePhase == 6) {
                        // Phase 6 marks the script result -1, against the 1 passed for phase 5.
                        GameView.instance.gameScreen.script.scriptMode = -1;
                        // Only battles that can be fled send the party back to the revive point.
                        // Otherwise the battle is simply closed.
                        if (!GameView.instance.gameScreen.battle.cannotFlee && !GameView.instance.gameScreen.script.battleMustWin) {
                            GameView.instance.gameScreen.hideLoadingThen();
                            // The scene change to liveBackScene at liveBackPos happens only after
                            // hideLoadingThen.
                            GameView.instance.gameScreen.changeScene(GameData.liveBackScene, GameData.liveBackPos);
                        } else {
                            GameView.instance.gameScreen.hideLoadingThen();
                        }

                        // Both phase 6 paths then advance the script with 0, as cancelAction does.
                        GameView.instance.gameScreen.script.advanceScript(0);
                    }

                    // Dirty menu caches are rebuilt once the end-of-battle message is closed, in
                    // both phases.
                    if (GameMenuPanel.cacheDirty) {
                        GameMenuPanel.resetCaches();
                    }
                }
            } else if (TransitionView.battlePhase == 10) {
                // Phase 10 lists rewards: up and down scroll, other non-confirm keys are ignored.
                // The first confirm claims the selected entry and sets menuOpen even when nothing
                // is selected; the second confirm clears it and ends the battle with result 1.
                if (key != KeyMap.softLeftCode && key != 8) {
                    if (key == 1 || key == 6) {
                        GameView.instance.gameScreen.battle.animator.handleKey(key, true);
                    }
                } else {
                    if (GameView.instance.gameScreen.battle.menuOpen) {
                        GameView.instance.gameScreen.battle.menuOpen = false;
                        cancelAction(1);
                    } else {
                        GameView.instance.gameScreen.battle.menuOpen = true;
                        MenuItem selected;

                        if ((selected = GameView.instance.gameScreen.battle.animator.getSelectedMenuItem()) != null) {
                            // pressed is set before the grant, and the kinds are checked in the
                            // order equipment, consumable, coin, so an entry with several flags
                            // gets only the first one that has data. A coin entry with amount 0 or
                            // less grants nothing.
                            selected.pressed = true;
                            if (selected.isEquip && selected.equip != null) {
                                GameData.addEquipment(selected.equip);
                            } else if (selected.isConsumable && selected.consumable != null) {
                                ConsumableCatalog.addItem(selected.consumable);
                            } else if (selected.isCoin && selected.amount > 0) {
                                GameData.addMoney(selected.amount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stage 2 moves the target cursor and commits the action. With a selected skill in mode 1, up
     * and down step one enemy or ally index; other modes ignore arrows because the whole side is
     * targeted. With no skill, the cursor steps among enemies for a plain action. Soft right
     * returns to the skill list.
     */
    private static void handleSkillSelect(int key) {
        Actor actor = GameView.instance.gameScreen.battle.activeUnit;
        Skill selectedSkill;
        if ((selectedSkill = GameView.instance.gameScreen.battle.animator.getSelectedSkill()) != null) {
            if (key != KeyMap.softLeftCode && key != 8) {
                if (key == 1) {
                    if (selectedSkill.mode == 1) {
                        short skillId;
                        if (Skill.getEffectArgs(skillId = (short) selectedSkill.skillId)[0] == 1) {
                            // Enemy cursors wrap within 10 .. 10 + enemyCount - 1 and skip members
                            // whose stat slot 0 is zero or less. If no member is alive this loop
                            // never ends.
                            --actor.targets[0];
                            // With enemyCount 3 and cursor 10, up gives 9, which wraps to 12; if
                            // that enemy is down, the loop steps on to 11.
                            if (actor.targets[0] < 10) {
                                actor.targets[0] = (byte) (10 + GameView.instance.gameScreen.battle.enemyCount - 1);
                            }

                            while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0) {
                                --actor.targets[0];
                                if (actor.targets[0] < 10) {
                                    actor.targets[0] = (byte) (10 + GameView.instance.gameScreen.battle.enemyCount - 1);
                                }
                            }
                        } else if (Skill.getEffectArgs(skillId)[0] == 2) {
                            // Ally cursors wrap within 0 .. allies.length - 1 and do not skip
                            // downed allies.
                            --actor.targets[0];
                            // With 4 allies, up from index 0 gives -1, which wraps to 3.
                            if (actor.targets[0] < 0) {
                                actor.targets[0] = (byte) (GameView.instance.gameScreen.battle.allies.length - 1);
                            }
                        }
                    }
                } else if (key == 6) {
                    if (selectedSkill.mode == 1) {
                        short skillId;
                        if (Skill.getEffectArgs(skillId = (short) selectedSkill.skillId)[0] == 1) {
                            ++actor.targets[0];
                            // With enemyCount 3, down from 12 gives 13, and 13 - 10 = 3 exceeds 2,
                            // so the cursor wraps to 10.
                            if (actor.targets[0] - 10 > GameView.instance.gameScreen.battle.enemyCount - 1) {
                                actor.targets[0] = 10;
                            }

                            while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0) {
                                ++actor.targets[0];
                                if (actor.targets[0] - 10 > GameView.instance.gameScreen.battle.enemyCount - 1) {
                                    actor.targets[0] = 10;
                                }
                            }
                        } else if (Skill.getEffectArgs(skillId)[0] == 2) {
                            ++actor.targets[0];
                            // Down from the last ally wraps to index 0.
                            if (actor.targets[0] > GameView.instance.gameScreen.battle.allies.length - 1) {
                                actor.targets[0] = 0;
                            }
                        }
                    }
                } else if (key == KeyMap.softRightCode) {
                    TransitionView.battleType = 1;
                }
            } else {
                // A skill commit stores the list index and skill, sets actionKind 1 and ends with
                // actionPhase 2, written after loadActionState.
                actor.commandIndex = GameView.instance.gameScreen.battle.animator.selectedIndex;
                actor.skill = selectedSkill;
                // Assignment shares one array, so the skill's targets and the actor's targets are
                // the same object until either field is replaced.
                actor.skill.targets = actor.targets;
                actor.actionKind = 1;
                GameView.instance.gameScreen.battle.loadActionState();
                actor.actionPhase = 2;
            }
        } else {
            // With no skill the cursor stays on enemy codes in every case, using the same wrap and
            // skip rules as a single-enemy skill.
            if (key != KeyMap.softLeftCode && key != 8) {
                if (key == 1) {
                    --actor.targets[0];
                    if (actor.targets[0] < 10) {
                        actor.targets[0] = (byte) (10 + GameView.instance.gameScreen.battle.enemyCount - 1);
                    }

                    while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0) {
                        --actor.targets[0];
                        if (actor.targets[0] < 10) {
                            actor.targets[0] = (byte) (10 + GameView.instance.gameScreen.battle.enemyCount - 1);
                        }
                    }
                } else if (key == 6) {
                    ++actor.targets[0];
                    if (actor.targets[0] - 10 > GameView.instance.gameScreen.battle.enemyCount - 1) {
                        actor.targets[0] = 10;
                    }

                    while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0) {
                        ++actor.targets[0];
                        if (actor.targets[0] - 10 > GameView.instance.gameScreen.battle.enemyCount - 1) {
                            actor.targets[0] = 10;
                        }
                    }
                } else if (key == KeyMap.softRightCode) {
                    TransitionView.battleType = 1;
                }
            } else {
                // A plain action sets actionKind 0 and actionPhase 1, again after loadActionState;
                // no skill is stored.
                actor.commandIndex = GameView.instance.gameScreen.battle.animator.selectedIndex;
                actor.actionKind = 0;
                GameView.instance.gameScreen.battle.loadActionState();
                actor.actionPhase = 1;
            }
        }
    }

    /**
     * Stage 3 scrolls the item list with up and down, and on confirm fills the actor's targets for
     * the chosen item and moves to stage 4. Soft right returns to the command ring.
     */
    private static void handleItemSelect(int key) {
        Actor actor = GameView.instance.gameScreen.battle.activeUnit;
        ConsumableCatalog selItem;
        if (key != KeyMap.softLeftCode && key != 8) {
            if (key == 1 || key == 6) {
                GameView.instance.gameScreen.battle.animator.handleKey(key, true);
            }
        } else {
            selItem = GameView.instance.gameScreen.battle.animator.getCurrentItem();
            // count minus charges is the number not yet reserved by earlier item commits, since
            // stage 4 raises charges when it commits; with count 2 and charges 2 the confirm does
            // nothing.
            if (selItem != null && selItem.count - selItem.charges > 0) {
                if (ConsumableCatalog.getKind(selItem.itemId) == 1) {
                    // Kind 1 items aim at allies, as one ally or every index. Kind 2 items aim
                    // at the enemies. Any other kind enters targeting with the previous targets
                    // unchanged.
                    if (ConsumableCatalog.getTargetScope(selItem.itemId) == 1) {
                        // Single-target ally items start on index 0.
                        actor.targets = new byte[1];
                        actor.targets[0] = 0;
                    } else {
                        // Area ally items list every index, e.g. three allies give {0, 1, 2}.
                        actor.targets = new byte[GameView.instance.gameScreen.battle.allies.length];

                        for (int allyIndex = 0; allyIndex < GameView.instance.gameScreen.battle.allies.length; ++allyIndex) {
                            actor.targets[allyIndex] = (byte) allyIndex;
                        }
                    }
                } else if (ConsumableCatalog.getKind(selItem.itemId) == 2) {
                    if (ConsumableCatalog.getTargetScope(selItem.itemId) == 1) {
                        actor.targets = new byte[1];
                        // Single-target enemy items start on the first living enemy; the loop
                        // stops at the last slot even if that enemy is down.
                        actor.targets[0] = 10;
                        while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0 && actor.targets[0] - 10 < GameView.instance.gameScreen.battle.enemyCount - 1) {
                            actor.targets[0]++;
                        }
                    } else {
                        actor.targets = GameView.instance.gameScreen.battle.getActiveEnemyIds();
                    }
                }

                // Stage 4 is entered for any kind once the item passes the count check.
                TransitionView.battleType = 4;
            }
        }

        // Checked after the confirm branch, so soft right returns to the ring whatever the item
        // state.
        if (key == KeyMap.softRightCode) {
            TransitionView.battleType = 0;
        }
    }

    /**
     * Stage 4 confirms or moves the item target. Confirm needs a current item, a unit list from
     * getActiveUnits and no error from checkItemUse. Arrows move only single-target items,
     * wrapping over ally indices or living enemy codes; soft right goes back to the item list.
     */
    private static void handleTargetSelect(int key) {
        Actor actor = GameView.instance.gameScreen.battle.activeUnit;
        ConsumableCatalog selItem = GameView.instance.gameScreen.battle.animator.getCurrentItem();
        Actor[] allyTargets;
        String error;
        // An item is committed only when getActiveUnits returns a list and checkItemUse reports
        // no error. Otherwise the item stays unused.
        if ((key == KeyMap.softLeftCode || key == 8) && selItem != null) {
            if ((allyTargets = GameView.instance.gameScreen.battle.getActiveUnits()) != null) {
                if ((error = GameData.checkItemUse(allyTargets, selItem.itemId)) != null) {
                    GameView.instance.showDialog(error, (byte) 0, 0);
                    return;
                }
                // A commit records the list slot and item, reserves one use by raising charges,
                // sets actionKind 2 and ends with actionPhase 5.
                actor.itemSlot = GameView.instance.gameScreen.battle.animator.selectedIndex;
                actor.behavior = selItem;
                ++selItem.charges;
                actor.actionKind = 2;
                GameView.instance.gameScreen.battle.loadActionState();
                actor.actionPhase = 5;
            }
        } else if (key == 1 && selItem != null) {
            if (ConsumableCatalog.getTargetScope(selItem.itemId) == 1) {
                if (ConsumableCatalog.getKind(selItem.itemId) == 1) {
                    // Ally item cursors wrap without skipping downed allies. Enemy cursors
                    // skip defeated members and would never end if none were alive.
                    if (actor.targets[0] > 0) {
                        --actor.targets[0];
                    } else {
                        // With 3 allies, up from index 0 jumps to 2.
                        actor.targets[0] = (byte) (GameView.instance.gameScreen.battle.allies.length - 1);
                    }
                } else if (ConsumableCatalog.getKind(selItem.itemId) == 2) {
                    --actor.targets[0];

                    if (actor.targets[0] < 10) {
                        // Enemy codes wrap as in stage 2, e.g. with enemyCount 3, 10 steps back to
                        // 12.
                        actor.targets[0] = (byte) (10 + GameView.instance.gameScreen.battle.enemyCount - 1);
                    }

                    while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0) {
                        --actor.targets[0];
                        if (actor.targets[0] < 10) {
                            actor.targets[0] = (byte) (10 + GameView.instance.gameScreen.battle.enemyCount - 1);
                        }
                    }
                }
            }
        } else if (key == 6 && selItem != null) {
            if (ConsumableCatalog.getTargetScope(selItem.itemId) == 1) {
                if (ConsumableCatalog.getKind(selItem.itemId) == 1) {
                    // Down from the last ally wraps to 0, e.g. with 3 allies, 2 becomes 0.
                    if (actor.targets[0] < GameView.instance.gameScreen.battle.allies.length - 1) {
                        ++actor.targets[0];
                    } else {
                        actor.targets[0] = 0;
                    }
                } else if (ConsumableCatalog.getKind(selItem.itemId) == 2) {
                    ++actor.targets[0];

                    if (actor.targets[0] - 10 > GameView.instance.gameScreen.battle.enemyCount - 1) {
                        actor.targets[0] = 10;
                    }

                    while (GameView.instance.gameScreen.battle.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0) {
                        ++actor.targets[0];
                        if (actor.targets[0] - 10 > GameView.instance.gameScreen.battle.enemyCount - 1) {
                            actor.targets[0] = 10;
                        }
                    }
                }
            }
        } else if (key == KeyMap.softRightCode) {
            // Soft right returns to stage 3, where a new confirm fills the targets again.
            TransitionView.battleType = 3;
        }

    }

    /**
     * Ends the battle: sets the script battle result (1 for a win), returns to the map, advances
     * the script and releases any highlighted actor.
     */
    public static void cancelAction(int result) {
        // The result is written before advanceScript(0) runs; phase 5 and phase 10 both pass 1.
        GameView.instance.gameScreen.script.scriptMode = (byte) result;
        GameView.instance.gameScreen.hideLoadingThen();
        GameView.instance.gameScreen.script.advanceScript(0);
        if (GameView.instance.gameScreen.selectedActor != null) {
            GameView.instance.gameScreen.selectedActor.status = Actor.STATE_GONE;
            GameView.instance.gameScreen.selectedActor.highlighted = false;
            GameView.instance.gameScreen.selectedActor = null;
        }

    }
}
