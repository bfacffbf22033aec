/*
 * Runs a turn-based battle as a state machine that is driven each frame by updateBattle for logic,
 * drawBattle for queued drawing, and handleKey for player input. initBattle builds and places the
 * ally and enemy Fighter arrays. Each round, the fastest living unit that has not acted is picked
 * and its status effects are settled. The player then chooses from menus, or the enemy AI picks a
 * skill. Targets are gathered, hit, critical and damage values are rolled in advance, and
 * runActionState plays the animation timeline, applying damage on the action's frames. The shared
 * counters state, turnIndex and phaseStep carry progress between frames. When one side is down,
 * updateResult (called while drawing) steps through rewards, level ups and skill learning before
 * switching screens.
 */
import java.util.Vector;

// 这个文件处理主角战斗流程、行动选择和结果推进。
public final class BattleController {

	// 回合计数，所有单位行动完毕后加一。
	static int roundCount;
	static final byte FORMATION_FRONT = 3;
	static final byte FORMATION_BACK = 5;
	// 战斗状态：选出下一个行动者。
	protected static final byte STATE_NEXT = 1;
	// 战斗状态：行动前结算中毒、昏迷、睡眠。
	protected static final byte STATE_PRE = 6;
	// 战斗状态：确认购买数量。
	protected static final byte STATE_BUY_CONFIRM = 13;
	// 战斗状态：选择使用物品。
	protected static final byte STATE_ITEM = 7;
	/**
	 * The three row heights equal the literal y values that layoutUnits writes for the top, middle
	 * and bottom slots.
	 */
	public static final short POS_Y_BOTTOM = 210;
	public static final short POS_Y_MIDDLE = 170;
	// 战斗状态：执行行动。
	protected static final byte STATE_EXEC = 5;
	public static final short POS_Y_TOP = 140;
	/**
	 * Static, so every new controller replaces it with its own owner, and static methods elsewhere
	 * see the latest one.
	 */
	static GameMain game;
	// 战斗结果：0 失败，1 胜利，2 脚本结束。
	public static int battleResult;
	// 战斗状态：选择角色技能。
	protected static final byte STATE_SKILL = 10;
	/**
	 * 65 and 40 are the x offsets layoutUnits uses: enemies sit at 65 or 40 from the left, and
	 * allies at the same distances from viewWidth.
	 */
	public static final short POS_X_OUTER = 65;
	/**
	 * Equals the literal 40 that pickSkillIndex passes to DrawQueue.rollChance.
	 */
	public static final byte RANDOM_CHANCE = 40;
	public static final short POS_X_INNER = 40;
	// 战斗状态：战斗结束，显示结果。
	protected static final byte STATE_RESULT = 11;
	// 战斗状态：战斗开始提示。
	protected static final byte STATE_ROUND_START = 0;
	static final byte LIMIT = 10;
	// 战斗状态：选择目标。
	protected static final byte STATE_SELECT_TARGET = 4;
	// 战斗状态：敌人决定行动。
	protected static final byte STATE_ENEMY_TURN = 3;
	// 战斗状态：选择购买物品。
	protected static final byte STATE_BUY = 12;
	// 脚本事件进行到的步骤。
	static int eventIndex;
	// 战斗状态：玩家选择指令。
	protected static final byte STATE_ACTION = 2;
	/**
	 * Same value pendingEvent holds when no script is active.
	 */
	protected static final byte NONE = -1;
	/**
	 * Toggled by command 57 in any state and cleared by initBattle. While it is true, STATE_ACTION
	 * starts a normal attack on a random living enemy instead of waiting for menu input.
	 */
	static boolean autoBattle = false;
	// 战斗状态：物品使用演出。
	protected static final byte STATE_USE = 9;
	// 脚本战斗，不显示操作界面。
	static boolean scriptedBattle;
	// 菜单光标、目标光标或计步，依状态而定。
	static int turnIndex = 0;
	// 流程阶段索引，用来标记行动、演出或结果推进到哪一步。
	static int phaseStep = 0;
	// 为true时指令菜单可选逃跑。
	static boolean escapeAllowed = true;
	// 为true时我方全灭不进入失败菜单。
	static boolean defeatAllowed = false;
	// 逃跑判定是否成功
	static boolean escapeSucceeded = false;
	// 脚本事件编号，-1表示没有
	static byte pendingEvent = -1;
	/**
	 * Only ever increased, in grantRewards, and never reset in this class. Being a short, it wraps
	 * once it passes 32767.
	 */
	static short totalExp = 0;
	/**
	 * Indexed by GameMain.gameView.battleBg. The chosen id is handed to drawBackdrop, which adds
	 * animated overlays only for id 2.
	 */
	public static final short[] battleBgImageIds = {0, 1, 2, 4, 5};
	/**
	 * Points at the shared GameMain.skillTable entry chosen by loadAction. setupActionTargets,
	 * runActionState, applyDamage and the gauge methods all read it.
	 */
	private ActionData action;
	// 结果面板滑入步数
	int scrollIndex;
	/**
	 * Written by loadAction or loadItem. It drives selectTargets, isValidTarget, canTarget,
	 * initialTargetCursor and drawSelectionBox.
	 */
	private byte actionKind; //0 自身，1 我方单体，2 我方全体，3 敌方单体，4 敌方全体，5 我方倒下单体，6 全部
	/**
	 * Counts calls to applyActionFrame in the current action. A hit lands when it equals an entry
	 * of action.frames. finishUnitTurn and tryCounterAttack reset it to 0.
	 */
	private int frameTick;
	// 当前行动结束时置true。
	boolean turnFinished;
	// 选中的目标索引。
	byte targetIndex;
	/**
	 * Entries whose template id is 4 or less are the shared GameMain.fighters objects, so hp, exp
	 * and level changes made here persist after the battle.
	 */
	Fighter[] allies;
	private ItemRecord item;
	Fighter[] enemies;
	/**
	 * Rebuilt by selectTargets or startScriptedEvent before every action. Each entry gets a fresh
	 * damages array in setupActionTargets.
	 */
	private Fighter[] targets;
	// 结果面板显示的文字
	String[] messages;
	// 状态指针，用来决定状态机当前执行什么逻辑。
	byte state = 0;
	// 保存上一个状态，退出菜单后可返回。
	byte prevState = 0;
	private boolean inputReady = true;				//状态改变后置true
	/**
	 * Both multipliers are recomputed at the start of every grantRewards call, becoming 3 or 1.
	 */
	byte expMultiplier = 1;
	byte goldMultiplier = 1;
	/**
	 * Column k gives the offset for the k-th frame of a floating number. The y row rises to -25
	 * and holds there. After all 9 columns, drawEffects removes the entry.
	 */
	byte[][] offsetTable = {
		{0,0,0,0,0,0,0,0,0},     //X轴移动距离
		{0,-8,-15,-20,-23,-24,-25,-25,-25}   //Y轴移动距离
	};	//伤害数字滚动的距离，依照该表格移动
	Vector effects = new Vector();	//每一个元素是一个int[5]，保存数字，类型，x，y和滚动步数。
	// 当前行动者，小于10为我方，否则为敌方索引加10。
	byte selected = 0;
	GameCanvas view;

	/**
	 * Keeps the owner in the static game field and draws through the GameCanvas.instance
	 * singleton.
	 */
	public BattleController(GameMain owner) {
		game = owner;
		view = GameCanvas.instance;
	}

	/**
	 * Rerolls a random index until the enemy at it has hp above 0.
	 */
	private byte pickRandomEnemy() {
		byte index = (byte) GameMain.randomUpTo(enemies.length - 1);
		while (enemies[index].hp <= 0) {
			index = (byte) GameMain.randomUpTo(enemies.length - 1);		//换一个
		}
		return index;
	}

	/**
	 * Draws the cursor over the acting ally, then a caption and bouncing markers that depend on
	 * the target kind. Single-target kinds 1, 3 and 5 follow turnIndex, which is the target cursor
	 * here. Kind 0 marks the actor itself. Group kinds mark only living units. Ally markers sit 30
	 * px left of the unit and enemy markers 30 px right.
	 */
	private void drawSelectionBox(int kind) {
		drawCursor(allies[selected].posX, allies[selected].posY);
		switch (kind) {
			case 0 :
				view.showCaption(allies[selected].name);
				drawUnitMarker(allies[selected].posX - 30, allies[selected].posY - 15, true);
				break;
			case 1 :
			case 5 :
				view.showCaption(allies[turnIndex].name);
				drawUnitMarker(allies[turnIndex].posX - 30, allies[turnIndex].posY - 15, true);
				break;
			case 2 :
				view.showCaption("我方全体");
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].hp > 0) {
						drawUnitMarker(allies[i].posX - 30, allies[i].posY - 15, true);
					}
				}
				break;
			case 3 :
				view.showCaption(enemies[turnIndex].name + " " + enemies[turnIndex].level + "级");
				drawUnitMarker(enemies[turnIndex].posX + 30, enemies[turnIndex].posY - 15, false);
				break;
			case 4 :
				view.showCaption("敌方全体");
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						drawUnitMarker(enemies[i].posX + 30, enemies[i].posY - 15, false);
					}
				}
				break;
			case 6 :
				view.showCaption("全部");
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						drawUnitMarker(enemies[i].posX + 30, enemies[i].posY - 15, false);
					}
				}
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].hp > 0) {
						drawUnitMarker(allies[i].posX - 30, allies[i].posY - 15, true);
					}
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Panels start at x+38 and are 57 px apart, so with three allies the third panel starts at
	 * x+152.
	 */
	private void drawPartyPanels(int x, int y) {
		for (int i = 0; i < allies.length; i++) {
			view.drawStatusPanel(allies[i], x + 38 + i * 57, y, i, 620);
		}
	}

	/**
	 * canUse is recomputed on every draw from whether the highlighted pack slot's first field is
	 * nonzero. The item confirm in handleKey reads this value.
	 */
	private void drawItemMenu(int x, int y, int layer) {
		view.drawItemGrid(x + 32, y + 58, view.packSlots, layer);
		view.drawItemDetail(y + 58 + 3, 1, layer);
		view.canUse = view.packSlots[view.gridIndex][0] != 0;
	}

	/**
	 * Command 57 toggles auto battle in every state. All other commands are interpreted according
	 * to the current state.
	 */
	public void handleKey(int command) {
		if (command == 57) {
			autoBattle = !autoBattle;
		}
		switch (state) {
			case STATE_ACTION :
				if (inputReady) {
					switch (command) {
						case -6 :
						case -5 :
						case 53 :
							// Here turnIndex is the command-menu cursor, which setState reset to 0
							// when the menu opened.
							switch (turnIndex) {
								case 0 :
									// 普通攻击
									loadAction(getBasicAttackSkill(allies[selected]));
									setState(STATE_SELECT_TARGET);
									// This must come after setState, because setState zeroes
									// turnIndex.
									turnIndex = initialTargetCursor();
									break;
								case 1 :
									setState(STATE_SKILL);	//进入技能列表
									view.skillIndex = 0;
									break;
								case 2 :
									view.gridIndex = 0;
									view.buildPack();
									setState(STATE_ITEM);	//进入物品列表
									break;
								case 3 :
									// The shop offers item ids 0 to 16 in this order.
									byte[] list = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
											10, 11, 12, 13, 14, 15, 16 };
									view.setBuyList(list);
									view.gridIndex = 0;
									// 价格是原始的1.5倍
									GameCanvas.pricePercent = 150;
									setState(STATE_BUY);	//进入物品购买列表
									break;
								case 4 :
									// escapeSucceeded is cleared here and rolled again during the
									// escape animation in runActionState.
									loadAction(21);	// 逃跑
									setState(STATE_EXEC);
									phaseStep = 0;
									escapeSucceeded = false;
									break;
								default :
									break;
							}
							break;
						case -4 :
						case 54 :
							if (escapeAllowed) {
								// Five commands: 0 attack, 1 skill, 2 item, 3 buy, 4 escape. Index
								// 4 can only be reached when escapeAllowed is true, which matches the
								// disabled icon drawn in drawActionMenu.
								turnIndex = turnIndex == 4 ? 4 : turnIndex + 1;
							} else {
								// With escape disabled, the cursor stops on the buy command at
								// index 3.
								turnIndex = turnIndex == 3 ? 3 : turnIndex + 1;
							}
							break;
						case -3 :
						case 52 :
							turnIndex = turnIndex == 0 ? 0 : turnIndex - 1;
							break;
						default :
							break;
					}
				}
				break;
			case STATE_SELECT_TARGET :
				switch (command) {
					case -11 :
					case -7 :
						// prevState is the menu that opened targeting, so cancel goes back there.
						// setState then records STATE_SELECT_TARGET as the new prevState.
						setState(prevState);	//可重新选择
						break;
					case -6 :
					case -5 :
					case 53 :
						// prevState tells whether a skill (from the attack or skill menu) or an
						// item is being aimed.
						switch (prevState) {
							case STATE_ACTION :
							case STATE_SKILL :
								if (isValidTarget(actionKind, turnIndex)) {
									targetIndex = (byte) turnIndex;
									// Order matters: targets are collected first, then hits,
									// criticals and damages are rolled on them, and only then is
									// the skill cost charged.
									selectTargets(actionKind);
									setupActionTargets(allies[selected]);
									setState(STATE_EXEC);
									phaseStep = 0;
									game.applySkillCost(allies[selected], action);
								} else {
									String[] aa = {"目标不符合"};
									GameCanvas.showMessage(aa);
								}
								break;
							case STATE_ITEM :
								if (isValidTarget(actionKind, turnIndex)) {
									targetIndex = (byte) turnIndex;
									selectTargets(actionKind);
									phaseStep = 0;
									// The item is taken from the pack when the target is
									// confirmed, before its effect plays.
									game.consumeRow(view.packRows[view.gridIndex], 1, (byte) 0, false);
									setState(STATE_USE);
								} else {
									String[] aa = {"目标不符合"};
									GameCanvas.showMessage(aa);
								}
								break;
							default :
								break;
						}
						break;
					case -2 :
					case 56 :
						// The cursor skips at most one invalid slot. With three enemies and the
						// middle one dead, it jumps from 0 to 2; if both of the next two slots are
						// invalid, it stays put.
						if (canTarget(actionKind, turnIndex + 1)) {
							turnIndex++;
						} else if (canTarget(actionKind, turnIndex + 2)) {
							turnIndex += 2;
						}
						break;
					case -1 :
					case 50 :
						if (canTarget(actionKind, turnIndex - 1)) {
							turnIndex--;
						} else if (canTarget(actionKind, turnIndex - 2)) {
							turnIndex -= 2;
						}
						break;
					default :
						break;
				}
				break;
			case STATE_ITEM :
				switch (command) {
					case -11 :
					case -7 :
						setState(STATE_ACTION);
						break;
					case -6 :
					case -5 :
					case 53 :
						if (view.canUse) {
							// Column 2 of the slot row holds the item template. The target cursor
							// is not moved here, so it starts at the 0 that setState wrote.
							loadItem(GameMain.slotRows[view.packRows[view.gridIndex]][2]);
							setState(STATE_SELECT_TARGET);
						}
						break;
					case -4 :
					case 54 :
						// Horizontal moves step by 1 and vertical moves by gridCols, always
						// staying within 0 to maxRows-1.
						view.gridIndex = (byte) (view.gridIndex + 1 < GameMain.maxRows ?
								view.gridIndex + 1 : view.gridIndex);
						break;
					case -3 :
					case 52 :
						view.gridIndex = (byte) (view.gridIndex - 1 >= 0 ?
								view.gridIndex - 1 : view.gridIndex);
						break;
					case -2 :
					case 56 :
						view.gridIndex = (byte) (view.gridIndex + view.gridCols < GameMain.maxRows ?
								view.gridIndex + view.gridCols : view.gridIndex);
						break;
					case -1 :
					case 50 :
						view.gridIndex = (byte) (view.gridIndex - view.gridCols >= 0 ?
								view.gridIndex - view.gridCols : view.gridIndex);
						break;
					default :
						break;
				}
				break;
			case STATE_SKILL :
				switch (command) {
					case -11 :
					case -7 :
						setState(STATE_ACTION);
						break;
					case -6 :
					case -5 :
					case 53 :
						// Needs a skills array and view.canUse, which the skill list drawing sets
						// for the highlighted skill.
						if (allies[selected].skills != null && view.canUse) {
							loadAction(allies[selected].skills[view.skillIndex]);
							setState(STATE_SELECT_TARGET);
							turnIndex = initialTargetCursor();
						}
						break;
					case -2 :
					case 56 :
						// The cursor is clamped to the last skill, skillCount-1.
						view.skillIndex = (byte) (view.skillIndex == view.skillCount - 1 ?
								view.skillCount - 1 : view.skillIndex + 1);
						break;
					case -1 :
					case 50 :
						view.skillIndex = (byte) (view.skillIndex == 0 ? 0 : view.skillIndex - 1);
						break;
					default :
						break;
				}
				break;
			case STATE_RESULT :
				// turnIndex picks the result stage in updateResult: 0 is rewards, 1 to 49 level
				// ups, 50 or more skills. After the reward panel, a key press makes it 1 and
				// applyLevelUps starts on a fresh phaseStep.
				if (phaseStep >= 3) {
					// 结果面板显示完毕后推进到下一项
					turnIndex++;
					phaseStep = 0;
					scrollIndex = 0;
				}
				break;
			case STATE_BUY :
				switch (command) {
					case -11 :
					case -7 :
						setState(STATE_ACTION);
						break;
					case -6 :
					case -5 :
					case 53 :
						// A zero first field marks an empty shop cell, which cannot be bought.
						if (view.buyList[view.gridIndex][0] != 0) {
							view.buyAmount = 1;
							setState(STATE_BUY_CONFIRM);
						}
						break;
					case -4 :
					case 54 :
						view.gridIndex = (byte) (view.gridIndex + 1 < GameMain.maxRows ?
								view.gridIndex + 1 : view.gridIndex);
						break;
					case -3 :
					case 52 :
						view.gridIndex = (byte) (view.gridIndex - 1 >= 0 ?
								view.gridIndex - 1 : view.gridIndex);
						break;
					case -2 :
					case 56 :
						view.gridIndex = (byte) (view.gridIndex + view.gridCols < GameMain.maxRows ?
								view.gridIndex + view.gridCols : view.gridIndex);
						break;
					case -1 :
					case 50 :
						view.gridIndex = (byte) (view.gridIndex - view.gridCols >= 0 ?
								view.gridIndex - view.gridCols : view.gridIndex);
						break;
					default :
						break;
				}
				break;
			case STATE_BUY_CONFIRM :
				switch (command) {
					case -7 :
						setState(STATE_BUY);
						break;
					case -6 :
					case -5 :
					case 53 :
						switch (view.dialogChoice) {
							case 0 :
								// Only the flag is raised here; the purchase itself is carried out
								// through the view.
								view.actionPending = true;
								break;
							case 1 :
								setState(STATE_BUY);
								break;
							default :
								break;
						}
						break;
					case -4 :
					case -3 :
					case 52 :
					case 54 :
						// All four horizontal commands toggle dialogChoice between 0 and 1.
						view.dialogChoice = (byte) (view.dialogChoice == 0 ? 1 : 0);
						break;
					case -2 :
					case 56 :
						// The amount wraps within 1 to 9: stepping down from 1 gives 9, and
						// stepping up from 9 gives 1.
						view.buyAmount = (byte) (view.buyAmount == 1 ? 9 : view.buyAmount - 1);
						break;
					case -1 :
					case 50 :
						view.buyAmount = (byte) (view.buyAmount == 9 ? 1 : view.buyAmount + 1);
						break;
					default :
						break;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Cycles through three source frames 8 units apart, in the order 0, 1, 2, 1, as tickCount
	 * advances, so the cursor bobs.
	 */
	public void drawCursor(int i, int j) {
		byte[] dir = { 0, 1, 2, 1 };
		DrawQueue.addImageRegion(10, i - 11,
				j + 4, 0, dir[GameCanvas.tickCount % dir.length] * 8, 22, 8, 36, (byte) 0,
				31);
	}

	/**
	 * Each of the three frames is held for two ticks. The flag selects transform 1 for ally
	 * markers and 0 for enemy markers.
	 */
	public void drawUnitMarker(int i, int j, boolean flag) {
		byte[] animTable = new byte[]{0,0,1,1,2,2,1,1};
		DrawQueue.addImageRegion(9, i - 8, j + 9,
				animTable[GameCanvas.tickCount % animTable.length] * 16, 0, 16, 13
				, 36, flag ? (byte) 1 : (byte) 0
				, 31);
	}

	/**
	 * All states are 0 or higher, so scripted events are checked every frame. Unit animations
	 * always advance. The state logic below is skipped entirely while scriptedBattle is set.
	 */
	public void updateBattle() {
		if (state >= 0) {
			runScriptedEvents();
		}
		game.updateCamera();
		int i;
		for (i = 0; i < allies.length; i++) {
			allies[i].updateFrames();
		}
		for (i = 0; i < enemies.length; i++) {
			enemies[i].updateFrames();
		}
		if (!scriptedBattle) {
			switch (state) {
				case STATE_ROUND_START :
					// turnIndex counts frames here, so the start caption shows for 10 updates.
					if (++turnIndex >= 10) {
						setState(STATE_NEXT);
					}
					break;

				case STATE_NEXT :
					// If both sides still stand, the next actor is chosen. If the allies are all
					// down and defeat is not allowed, submenu 2 opens and the state stays
					// STATE_NEXT. Every other case, including a wiped enemy side, goes to results.
					if (!allAlliesDown() && !isEnemyWiped()) {
						// allUnitsActed also increases roundCount. Resetting the acted flags right
						// away makes it return true only once per round.
						if (allUnitsActed()) {
							resetTurnFlags();
						}
						selected = pickNextActor();
						setState(STATE_PRE);
						phaseStep = 0;
					} else if (allAlliesDown() && !defeatAllowed) {
						GameCanvas.openSubmenu(2);
					} else {
						setState(STATE_RESULT);
						phaseStep = 0;
					}
					phaseStep = 0;
					break;

				case STATE_ACTION :
					// In auto mode the attack starts here. drawBattleHUD does the same when it
					// draws in this state.
					if (autoBattle) {
						startAutoAttack();
					}
					break;

				case STATE_ENEMY_TURN :
					runEnemyTurn();
					break;

				case STATE_EXEC :
					// selected below 10 is an ally index; otherwise the unit is enemies[selected -
					// 10].
					runActionState(selected < 10 ?
							allies[selected] : enemies[selected - 10]);
					break;
				case STATE_PRE :
					updateStatusEffects(selected < 10 ?
							allies[selected] : enemies[selected - 10]);
					break;

				case STATE_USE :
					updateItemUse(allies[selected]);
					break;

				default :
					break;
			}
		}
	}

	/**
	 * Called once per frame during STATE_EXEC. In phase 0 (categories 0 to 2) or phase 1
	 * (categories 3 to 5), applyActionFrame runs on every call and lands hits as frameTick reaches
	 * action.frames. This method moves phaseStep on only once it is 2 or more. It then applies
	 * statuses at 2 and ends the turn at 8 unless a counter attack restarts the timeline.
	 */
	private void runActionState(Fighter c) {
		turnFinished = false;
		switch (action.category) {
			case 0 :
				if (phaseStep == 0) {
					// Category 0 moves the attacker to 40 px in front of the first target, toward
					// its own side. Category 1 uses 70 px.
					c.setCursor(targets[0].posX
							+ (targets[0].facingRight ? 40 : -40),
							targets[0].posY);
					setSkillFrame(c, (byte) 5);
					// A missed normal attack makes the first target play pose 7.
					if (action.actionType == 1 && !targets[0].isHit) {	//未命中
						setSkillFrame(targets[0], (byte) 7);
					}
					applyActionFrame(c);
					view.showCaption(action.name);
				} else if (phaseStep == 1) {
					setSkillFrame(c, (byte) 6);
				}
				break;
			case 1 :
				if (phaseStep == 0) {
					c.setCursor(targets[0].posX
							+ (targets[0].facingRight ? 70 : -70),
							targets[0].posY);
					setSkillFrame(c, (byte) 8);
					applyActionFrame(c);
					view.showCaption(action.name);
				} else if (phaseStep == 1) {
					setSkillFrame(c, (byte) 6);
				}
				break;
			case 2 :
				if (phaseStep == 0) {
					// Category 2 actions are performed from the middle of the view at y 170.
					c.setCursor(StageMap.viewWidth / 2, 170);
					setSkillFrame(c, (byte) 9);
					applyActionFrame(c);
					view.showCaption(action.name);
				} else if (phaseStep == 1) {
					setSkillFrame(c, (byte) 6);
				}
				break;
			case 3 :
				if (phaseStep == 0) {
					setSkillFrame(c, (byte) 12);
					view.showCaption(action.name);
				} else if (phaseStep == 1) {
					setSkillFrame(c, (byte) 0);
					// A hitEffect of 0 means no extra effect is played.
					if (action.hitEffect != 0) {
						game.playHitEffectOnTargets(action.hitEffect, targets,
								c.facingRight ? 1 : 0);
					}
					applyActionFrame(c);
					view.showCaption(action.name);
				} else if (phaseStep == 3) {
					if (c.facingRight) {
						setSkillFrame(c, (byte) 6);
					}
				}
				break;
			case 4 :
			case 5 :
				if (phaseStep == 0) {
					setSkillFrame(c, (byte) 12);
					view.showCaption(action.name);
				} else if (phaseStep == 1) {
					setSkillFrame(c, (byte) 1);
					if (action.hitEffect != 0) {
						// Category 4 places its effect on every target. Category 5 plays a single
						// effect through playHitEffect.
						if (action.category == 4) {
							game.playHitEffectOnTargets(action.hitEffect, targets, c.facingRight ? 1 : 0);
						} else {
							game.playHitEffect(action.hitEffect, c.facingRight ? 1 : 0);
						}
					}
					applyActionFrame(c);
					view.showCaption(action.name);
				} else if (phaseStep >= 2) {
					if (c.facingRight) {
						if (phaseStep == 3) {
							setSkillFrame(c, (byte) 6);
						}
					} else {
						setSkillFrame(c, (byte) 0);
					}
				}
				break;
			case 6 :	// 逃跑
				if (phaseStep == 0) {
					setSkillFrame(c, (byte) 7);
					view.showCaption(action.name);
					// The escape roll is made once, on frame 1 of pose 7, against the actor's
					// escapeChance.
					if (c.frameIndex == 1) {
						escapeSucceeded = DrawQueue.rollChance((int) c.escapeChance);
					}
					// From frame 9 the outcome shows. On success the screen switches to 15. On
					// failure the message appears at frame 9, and on the last frame the actor
					// returns home and phaseStep jumps to 3. This skips the status step at 2 and
					// ends the turn when phaseStep reaches 8.
					if (c.frameIndex >= 9) {
						if (escapeSucceeded) {
							c.setMode((byte) 0);
							GameCanvas.setScreen((byte) 15);
						} else {
							if (c.frameIndex == 9) {
								String[] aa = {"逃跑失败！"};
								GameCanvas.showMessage(aa);
							}
							if (c.frameIndex >= c.frameSequence.length - 1) {
								c.setMode((byte) 0);
								c.posX = c.homeX;
								c.posY = c.homeY;
								phaseStep = 3;
							}
						}
					}
				}
				break;
			default :
				break;
		}
		// Statuses and the buff clear happen once, at phase 2. The following calls only count up
		// to 8.
		if (phaseStep >= 2) {
			if (phaseStep == 2) {
				applyActionStatus(targets);
				game.clearBuff(action.effectId, targets[0]);
			}
			phaseStep++;
		}
		// When a counter attack triggers, phaseStep returns to 0 and the same action replays on
		// the same targets.
		if (phaseStep >= 8 && !tryCounterAttack(c)) {
			finishUnitTurn(c);
		}
	}

	/**
	 * 计算行动对目标造成的每一段数值
	 * */
	private void applyActionEffects(Fighter origin, Fighter target, ActionData acte) {
		// One value per entry of acte.values, with the same index as action.frames in
		// applyActionFrame. Type 0 uses the raw value, doubled on a critical. Types 1 to 3 floor a
		// nonzero value at 1. Damage stored for a missed target is ignored by applyDamage and
		// applyHeal.
		for (int i = 0; i < acte.values.length; i++) {
			if (acte.actionType == 0) {
				target.damages[i] = (short) (target.isHit ?
						acte.values[i] * (origin.isCritical ? 2 : 1) : 0);
			} else {
				switch (acte.actionType) {
					case 1 :
					case 2 : // 物理攻击，非0最小为1
						// Physical absorb is the target's physAbsorb plus the strength in status
						// row 6. For example, attack 78 against defense 40, absorb 10 and value
						// 100 gives 52, or 104 on a critical.
						target.damages[i] = (short) Math.max(acte.values[i] == 0
								? 0 : 1, target.isHit ? calcDamage(calcPhysicalAttack(origin),
								target.physDefense, target.physAbsorb
										+ target.status[6][1],
								acte.values[i], origin.isCritical) : 0);
						break;
					case 3 : // 法术
						target.damages[i] = (short) Math.max(
								acte.values[i] == 0 ? 0 : 1, target.isHit
										? calcDamage(calcMagicAttack(origin),
												target.magicDefense, target.magicAbsorb,
												acte.values[i], origin.isCritical)
										: 0);
						break;
					case 4 : // 按最大生命的百分比
						// Type 4 scales with the target's own maxHp: maxHp 500 with value 20 gives
						// 100, or 200 on a critical.
						target.damages[i] = (short) (target.isHit
								? calcHealAmount(
										target.maxHp,
										acte.values[i], origin.isCritical)
								: 0);
						break;
					default :
						target.damages[i] = 0;
						break;
				}
			}
		}
	}

	/**
	 * Integer division truncates at each step: (78-20)*100/100 = 58, then 58*90/100 = 52. The
	 * result is negative when D/2 exceeds A, and the callers raise it to 1.
	 */
	private int calcDamage(int A, int D, int S, int AP, boolean critical) {
		return (A - D / 2) * AP / 100 * (100 - S) / 100	* (critical ? 2 : 1);		//暴击加倍
	}
	private int calcHealAmount(int maxHp, int percent, boolean critical) {
		return maxHp * percent / 100 * (critical ? 2 : 1);
	}
	short calcMagicAttack(Fighter origin) {
		// Example: magicAttack 80 with a bonus of 25 gives 80*125/100 = 100.
		return (short) (origin.magicAttack * (100 + origin.magicDamageBonus) / 100);
	}
	short calcPhysicalAttack(Fighter origin) {
		// Example: physAttack 60, row 5 strength 10 and physDamageBonus 20 give 60*130/100 = 78.
		return (short) (origin.physAttack * (100 + origin.status[5][1] + origin.physDamageBonus) / 100);
	}

	private void drawBackdrop(short bgImage) {
		// The background goes on layer 2, under the units, followed by a second background pass.
		DrawQueue.addImage(bgImage, StageMap.scrollX, StageMap.scrollY, 20
				, (byte) 0, 2
		);
		game.drawBattleBackground(0, 1);
		// Background id 2 adds two 14x22 animations three frames long, offset by one tick from
		// each other.
		if (bgImage == 2) {
			DrawQueue.addImageRegion(3, StageMap.scrollX + 14, StageMap.scrollY + 66
					, 14 * (GameCanvas.tickCount % 3), 0, 14, 22
					, 36, (byte)0, 2);
			DrawQueue.addImageRegion(3, StageMap.scrollX + 156, StageMap.scrollY + 85
					, 14 * ((GameCanvas.tickCount + 1) % 3), 0, 14, 22
					, 36, (byte)0, 2);
		}
	}

	/**
	 * 所有存活单位本回合都已行动时回合数加一
	 * */
	boolean allUnitsActed() {
		int i;
		for (i = 0; i < allies.length; i++) {
			if (!allies[i].acted && allies[i].hp > 0) {
				return false;
			}
		}
		for (i = 0; i < enemies.length; i++) {
			if (!enemies[i].acted && enemies[i].hp > 0) {
				return false;
			}
		}
		// This increase happens on every call that finds everyone done, which is why STATE_NEXT
		// clears the acted flags right after.
		roundCount++;
		return true;
	}

	/**
	 * 敌方全灭
	 * */
	private boolean isEnemyWiped() {
		int i;
		for (i = 0; i < enemies.length; i++) {
			if (enemies[i].hp > 0) {
				return false;
			}
		}
		return true;
	}

	private void drawBattleScreen() {
		drawBackdrop(battleBgImageIds[GameMain.gameView.battleBg]);
		DrawQueue.addImage(15, StageMap.scrollX
				, StageMap.scrollY + StageMap.viewHeight
				, 36, (byte)0, 620);
		DrawQueue.addImage(15, StageMap.scrollX + StageMap.viewWidth / 2
				, StageMap.scrollY + StageMap.viewHeight
				, 36, (byte)1, 620);

		if (!scriptedBattle) {
			if (autoBattle && GameCanvas.tickCount % 6 < 3) {
				DrawQueue.addOutlinedString((byte)4, "自动"
						, StageMap.scrollX + 240 - 15, StageMap.scrollY + 17
						, 33, 0, 0xFF0000, 9999);
			}
			DrawQueue.addImage(11, StageMap.scrollX + 3
					, StageMap.scrollY + StageMap.viewHeight - 2
					, 36, (byte)0, 620);
			DrawQueue.addImage(11, StageMap.scrollX + 215
					, StageMap.scrollY + StageMap.viewHeight - 2
					, 36, (byte)1, 620);

			drawPartyPanels(StageMap.scrollX, StageMap.scrollY + StageMap.viewHeight - 66);
		}
	}

	/**
	 * Returns 0 when no unit on the chosen side is alive.
	 */
	private byte findFirstAlive(boolean enemySide) {
		int i;
		if (enemySide) {
			for (i = 0; i < enemies.length; i++) {
				if (enemies[i].hp > 0) {
					return (byte) i;
				}
			}
		} else {
			for (i = 0; i < allies.length; i++) {
				if (allies[i].hp > 0) {
					return (byte) i;
				}
			}
		}
		return 0;
	}

	private void drawUnitEffect(Fighter unit, int rootX, int rootY, int animFrame) {
		// The list is drawn over the panel at the same origin and layer, for the unit whose skills
		// are shown.
		view.drawSkillPanel(rootX + 32, rootY + 58, animFrame);
		view.drawSkillList(unit, rootX + 32, rootY + 58, animFrame, true);
	}

	/**
	 * Self and group kinds are always accepted. Kinds 1 and 3 need an in-range living unit. Kind 5
	 * needs an in-range ally with hp at 0 or less. For example, kind 3 on index 3 with three
	 * enemies is rejected.
	 */
	private boolean isValidTarget(byte kind, int index) {
		switch (kind) {
			case 0 :
			case 2 :
			case 4 :
			case 6 :
				return true;
			case 1 :
				return index >= 0 && index <= allies.length - 1 ?
						allies[index].hp > 0 : false;
			case 3 :
				return index >= 0 && index <= enemies.length - 1 ?
						enemies[index].hp > 0 : false;
			case 5 :
				return index >= 0 && index <= allies.length - 1 ?
						allies[index].hp <= 0 : false;
			default :
				return false;
		}
	}

	/**
	 * 自动战斗：普通攻击随机敌人
	 * */
	private void startAutoAttack() {
		loadAction(getBasicAttackSkill(allies[selected]));
		// Follows the same order as the menu confirm: target index, then selectTargets, then the
		// hit and damage rolls.
		targetIndex = pickRandomEnemy();
		selectTargets(actionKind);
		setupActionTargets(allies[selected]);
		setState(STATE_EXEC);
		phaseStep = 0;
	}
	/**
	 * 脚本战斗，指定行动与目标
	 * */
	void startScriptedEvent(int pred, int skillType, Fighter origin, Fighter target) {
		// Acts only when eventIndex equals pred and then advances it, so each call in
		// runScriptedEvents fires just once.
		if (eventIndex != pred) {
			return;
		}
		loadAction(skillType);
		// The single explicit target bypasses selectTargets. actionKind from the skill still
		// decides in setupActionTargets whether a dead target can be hit.
		targets = new Fighter[1];
		targets[0] = target;
		setupActionTargets(origin);
		phaseStep = 0;
		eventIndex++;
	}

	/**
	 * Plays the action one frame per call while eventIndex sits at stage.
	 */
	void runEvent(int stage, Fighter c) {
		if (eventIndex == stage) {
			runActionState(c);
			// turnFinished is set by finishUnitTurn, so the script moves on only after the action's
			// turn has ended.
			if (turnFinished) {
				eventIndex++;
			}
		}
	}

	/**
	 * 物品使用演出：依次恢复生命、内力和气
	 * */
	private void updateItemUse(Fighter c) {
		// Item timeline: the use pose at step 0, a visual effect on every target at 9, HP at 14,
		// MP at 18, gauge at 22, and the end at 26. Only the first target receives item.cureType as a
		// status.
		if (phaseStep == 0) {
			setSkillFrame(c, (byte) 12);
		}
		if (phaseStep == 9) {
			setSkillFrame(c, (byte) 0);
			for (int i = 0; i < targets.length; i++) {
				EffectQueue.addEntry(targets[i].posX, targets[i].posY
						, 13, 0, targets[i].posY + 31);
			}
		}
		if (phaseStep >= 14) {
			for (int i = 0; i < targets.length; i++) {
				// A zero HP gain sets phaseStep to 17, which the increment below turns into 18, so
				// the energy step runs on the next call with no gap.
				if (phaseStep == 14) {
					short a = (short) game.percentOf(targets[i].maxHp, item.hpPercent,
							item.hpFlat);
					if (a != 0) {
						queueEffect(a, 1, targets[i].posX, targets[i].posY);
						targets[i].hp += a;
						targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);
					} else {
						phaseStep = 17;
					}
				}
				if (phaseStep == 18) {
					short a = (short) game.percentOf(targets[i].maxEnergy, item.energyPercent,
							item.energyFlat);
					if (a != 0) {
						queueEffect(a, 1, targets[i].posX, targets[i].posY);
						targets[i].energy += a;
						targets[i].energy = Math.min(targets[i].energy, targets[i].maxEnergy);
					} else {
						phaseStep = 21;
					}
				}
				if (phaseStep == 22) {
					// The gauge scale is 100, so the percent and flat values are both in gauge
					// points.
					short a = (short) game.percentOf(100, item.gaugePercent,
							item.gaugeFlat);
					if (a != 0) {
						queueEffect(a, 1, targets[i].posX, targets[i].posY);
						targets[i].gauge += a;
						// The gauge is capped at 100 and stored as a byte.
						targets[i].gauge = (byte) Math.min(targets[i].gauge, 100);
					} else {
						phaseStep = 25;
					}
				}
			}
		}
		phaseStep++;
		// The item timeline ends at 26 no matter which restore steps were skipped.
		if (phaseStep >= 26) {
			game.clearBuff(item.cureType, targets[0]);
			finishUnitTurn(c);
		}
	}

	private void applyHeal(Fighter target, int amount) {
		// Misses are ignored. Each healed target also gets action.effectId cleared.
		if (target.isHit) {
			target.hp += amount;
			target.hp = Math.min(target.hp, target.maxHp);
			queueEffect(Math.abs(amount), 1, target.posX, target.posY);
			game.clearBuff(action.effectId, target);
		}
	}

	/**
	 * 扣除生命，显示伤害，生命归零时击飞
	 */
	private void applyDamage(Fighter target, int damage, boolean critical) {
		if (!target.isHit) {
			return;
		}
		target.hp -= damage;
		// Waking is checked before the death test, so even lethal damage clears sleep.
		wakeOnDamage(target, damage);
		// Only normal attacks (actionType 1) show the critical effect 2 and flash the background
		// red.
		if (critical && action.actionType == 1) {
			EffectQueue.addEntry(target.posX, target.posY
							, 2, target.facingRight ? 0 : 1
							, target.posY + 31);
			game.drawBattleBackground(0xFF0000, 250);
		}
		// Categories 4 and 5 play their hit effect once through handleFighterCommand or
		// playHitEffect in runActionState, so it is not repeated per target here.
		if (action.hitEffect != 0 && action.category != 4 && action.category != 5) {
			EffectQueue.addEntry(target.posX, target.posY
							, action.hitEffect, target.facingRight ? 0 : 1, target.posY + 31);
		}
		if (target.hp <= 0) {
			target.hp = 0;
			// Mode 4 marks a unit already knocked down, so a second lethal hit does not repeat the
			// number or the knockback.
			if (target.mode != 4) {
				target.subMode = 0;
				queueEffect(Math.abs(damage), 0, target.posX, target.posY);
				// The knockback offset is 10 to 12 in x and up to 20 in either direction in y.
				int dx = GameMain.randomRange(10, 12);
				int dy = GameMain.randomUpTo(20);
				target.setCursor(dx, dy * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
				target.setMode((byte) 4);
			}
		} else {
			target.setMode((byte) 2);
			queueEffect(Math.abs(damage), 0, target.posX, target.posY);
		}
	}

	// 受到伤害时解除睡眠
	private void wakeOnDamage(Fighter target, int damage) {
		// Row 3 is sleep. A nonzero hit clears the whole row; zero damage leaves the unit asleep.
		if (damage != 0 && target.status[3][0] != 0) {
			target.status[3] = new short[2];
		}
	}

	//初始化战斗，怪物信息
	public void initBattle(byte[] allyTemplateIds, byte[] enemyTemplateIds) {
		// Ally ids of 4 or less reuse the persistent party Fighter objects, while larger ids and
		// all enemies are loaded fresh. state, scriptedBattle, pendingEvent, escapeAllowed and
		// defeatAllowed are not set here.
		allies = new Fighter[allyTemplateIds.length];
		int i;
		for (i = 0; i < allyTemplateIds.length; i++) {
			if (allyTemplateIds[i] <= 4) {
				allies[i] = GameMain.fighters[allyTemplateIds[i]];
			} else {
				allies[i] = new Fighter(game);
				allies[i].loadUnit(allyTemplateIds[i]);
			}
		}
		enemies = new Fighter[enemyTemplateIds.length];
		for (i = 0; i < enemyTemplateIds.length; i++) {
			enemies[i] = new Fighter(game);
			enemies[i].loadUnit(enemyTemplateIds[i]);
		}
		// layoutUnits also sets facing, home positions and fresh status arrays, all of which later
		// logic depends on.
		layoutUnits();
		clearUnitFlags();
		autoBattle = false;
		escapeSucceeded = false;
		GameMain.paused = true;
		roundCount = 0;
		eventIndex = 0;
		turnFinished = false;
	}

	short sumEnemyGold() {
		short budget = 0;
		// The sum is kept in a short, so totals above 32767 wrap.
		for (int i = 0; i < enemies.length; i++) {
			budget += enemies[i].gold;
		}
		return budget;
	}

	// 清除已结束的状态
	void resetStatusArrays(Fighter c) {
		for (int i = 0; i < c.status.length; i++) {
			// A row whose counter has reached 0 is zeroed whole, so its strength stops counting in
			// calcPhysicalAttack and calcDamage.
			if (c.status[i][0] == 0) {
				c.status[i] = new short[2];
			}
		}
	}

	void initStatus(Fighter c) {
		// Eight rows of {counter, strength}. This class reads rows 2 (poison), 3 (sleep), 4
		// (stun), 5 (physical attack bonus) and 6 (physical absorb bonus).
		c.status = new short[8][2];
	}

	/**
	 * 选出未行动且速度最快的单位，敌方返回索引加10
	 * */
	public byte pickNextActor() {
		// Starting at -1 lets a unit with speed 0 still be picked. The strict comparison gives
		// ties to the earlier ally, and allies come before any enemy. If no unit qualifies, the
		// result is 0.
		int best = -1;
		byte actor = 0;
		int i;
		for (i = 0; i < allies.length; i++) {
			if (!allies[i].acted && allies[i].hp > 0 && getSpeed(allies[i]) > best) {
				best = getSpeed(allies[i]);
				actor = (byte) i;
			}
		}
		for (i = 0; i < enemies.length; i++) {
			if (!enemies[i].acted && enemies[i].hp > 0 && getSpeed(enemies[i]) > best) {
				best = getSpeed(enemies[i]);
				actor = (byte) (i + 10);
			}
		}
		// The scroll returns to the origin whenever a new actor is chosen.
		StageMap.setScroll(0, 0);
		return actor;
	}

	private void setupActionTargets(Fighter c) {
		for (int i = 0; i < targets.length; i++) {
			// One damage slot per action value, filled by applyActionEffects below.
			targets[i].damages = new short[action.values.length];
			// For a normal attack (actionType 1), alive means the hit lands. A living target
			// dodges when the roll on its dodgeChance succeeds, unless it is stunned (row 4) or asleep
			// (row 3). A critical is rolled on the attacker's critChance and only counts on a hit.
			// For other types, alive only marks living targets, or dead ones for revive kind 5,
			// and the critical flag is cleared.
			if (action.actionType != 1) {
				targets[i].isHit = targets[i].hp > 0
						|| actionKind == 5;	//复活
				c.isCritical = false;
			} else {
				//判断回避
				targets[i].isHit = (!DrawQueue.rollChance(targets[i].dodgeChance)
						|| targets[i].status[4][0] != 0
						|| targets[i].status[3][0] != 0) && targets[i].hp > 0;
				//暴击
				c.isCritical = DrawQueue.rollChance(c.critChance)
						&& targets[i].isHit;
			}
			// This runs inside the loop, so each target's damage uses the critical roll made for
			// that target.
			applyActionEffects(c, targets[i], action);
		}
	}
	public void setState(byte newState) {
		// Every state change resets turnIndex to 0 and records the previous state. Callers that
		// need a different cursor must set it afterward.
		turnIndex = 0;
		prevState = state;
		state = newState;
		inputReady = true;
	}
	void loadAction(int skillType) {
		// action ends up referring to the shared skillTable entry, and its targetKind becomes the
		// current target kind.
		action = null;
		action = new ActionData(game);
		action = GameMain.skillTable[skillType];
		actionKind = action.targetKind;
	}

	private void selectTargets(int actionKind) {
		targets = null;
		int i, j;
		byte offset;
		switch (actionKind) {
			// Kinds 0, 1 and 5 pick from the actor's own side and kind 3 from the other side, at
			// targetIndex.
			case 0 :
			case 1 :
			case 5 :
				targets = new Fighter[1];
				targets[0] = selected < 10 ? allies[targetIndex]
						: enemies[targetIndex];
				break;
			case 2 :
				targets = new Fighter[countAlive(selected < 10 ? allies : enemies)];
				// offset counts dead units skipped so far. With allies alive as no, yes, yes:
				// target 0 is allies[1] after one skip, and target 1 starts its search at index 2.
				offset = 0;
				if (selected < 10) {
					for (i = 0; i < targets.length; i++) {
						for (j = i + offset; j < allies.length; j++) {
							if (allies[j].hp > 0) {
								targets[i] = allies[j];
								break;
							}
							offset++;
						}
					}
				} else {
					for (i = 0; i < targets.length; i++) {
						for (j = i + offset; j < enemies.length; j++) {
							if (enemies[j].hp > 0) {
								targets[i] = enemies[j];
								break;
							}
							offset++;
						}
					}
				}
				break;
			case 3 :
				targets = new Fighter[1];
				targets[0] = selected < 10 ? enemies[targetIndex]
						: allies[targetIndex];
				break;
			case 4 :
				targets = new Fighter[countAlive(selected < 10 ? enemies : allies)];
				offset = 0;
				if (selected < 10) {
					for (i = 0; i < targets.length; i++) {
						for (j = i + offset; j < enemies.length; j++) {
							if (enemies[j].hp > 0) {
								targets[i] = enemies[j];
								break;
							}
							offset++;
						}
					}
				} else {
					for (i = 0; i < targets.length; i++) {
						for (j = i + offset; j < allies.length; j++) {
							if (allies[j].hp > 0) {
								targets[i] = allies[j];
								break;
							}
							offset++;
						}
					}
				}
				break;
			case 6 :
				// Kind 6 takes every unit on both sides, dead ones included.
				targets = new Fighter[allies.length + enemies.length];
				for (i = 0; i < allies.length; i++) {
					targets[i] = allies[i];
				}
				for (i = allies.length; i < targets.length; i++) {
					targets[i] = enemies[i - allies.length];
				}
				break;
			default :
				break;
		}
	}

	byte countAlive(Fighter[] units) {
		byte alive = 0;
		for (int i = 0; i < units.length; i++) {
			if (units[i].hp > 0) {
				alive++;
			}
		}
		return alive;
	}

	private int getSpeed(Fighter c) {
		return c.speed;
	}

	void triggerDialogEvent(int round, int targetStage, int script, int bossIndex, int bossLevel, String headline, String body) {
		// Fires only when both the round and the script step match. eventIndex is left unchanged
		// here.
		if (roundCount == round && eventIndex == targetStage) {
			GameMain.showMessage(script, bossIndex, bossLevel, headline, body, true);
		}
	}
	/**
	 * 重置阶段变量
	 */
	private void clearUnitFlags() {
		// damages is cleared to null; setupActionTargets allocates it again before the next use.
		for (int i = 0; i < allies.length; i++) {
			allies[i].isCritical = false;
			allies[i].isHit = false;
			allies[i].damages = null;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].isCritical = false;
			enemies[i].isHit = false;
			enemies[i].damages = null;
		}
	}

	private void resetTurnFlags() {
		for (int i = 0; i < allies.length; i++) {
			allies[i].acted = false;
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].acted = false;
		}
	}

	// 动作不同时才切换，避免重播
	private void setSkillFrame(Fighter c, byte singleAction) {
		if (c.mode != singleAction) {
			c.setMode(singleAction);
		}
	}

	//战斗开始前的对话
	void triggerDialog(int stage, int script, int bossIndex, int bossLevel, String headline, String body) {
		// Only during STATE_ROUND_START. Resetting phaseStep keeps it at 0 while the dialog is
		// shown.
		if (state == STATE_ROUND_START && eventIndex == stage) {
			phaseStep = 0;
			GameMain.showMessage(script, bossIndex, bossLevel, headline, body, true);
		}
	}

	void endScriptedBattle(int round, int stage) {
		// Result 2 marks a battle ended by script rather than by a win or a loss.
		if (roundCount == round && eventIndex == stage) {
			battleResult = 2;
			GameCanvas.setScreen((byte) 15);
		}
	}

	private byte pickTargetIndex(byte targetMode) {
		byte index = 0;
		switch (targetMode) {
			// Kind 0 targets the enemy itself. Kind 1 picks a random living enemy, which for an
			// enemy actor is its own side. Kind 3 picks a random living ally. Group kinds need no
			// index, and kind 5 falls back to 0.
			case 0 :
				index = (byte) (selected - 10);
				break;
			case 1 :
				index = (byte) GameMain.randomUpTo(enemies.length - 1);
				while (enemies[index].hp <= 0) {
					index = (byte) GameMain.randomUpTo(enemies.length - 1);
				}
				break;
			case 2 :
			case 4 :
			case 6 :
				index = 0;
				break;
			case 3 :
				index = (byte) GameMain.randomUpTo(allies.length - 1);
				while (allies[index].hp <= 0) {
					index = (byte) GameMain.randomUpTo(allies.length - 1);
				}
				break;
			default :
				break;
		}
		return index;
	}

	/**
	 * 敌人按行动模式和回合数选择技能
	 * */
	byte pickSkillIndex(int mode, Fighter c) {
		// The result indexes c.skills, and loadUnitAction replaces an out-of-range index with 0.
		// roundCount starts at 0 and grows per finished round. Mode 1, for example, uses skill 1
		// on rounds 1, 6 and 11. Mode 10 repeats a 14-round cycle of skills 1, 2, 1, 2 and 3.
		byte index;
		switch (mode) {
			case 0 :
				index = (byte) (DrawQueue.rollChance(40) ? 0 : GameMain.randomUpTo(c.skills.length - 1));
				break;
			case 1 :
				index = (byte) (roundCount % 5 == 1 ? 1 : 0);
				break;
			case 2 :
				index = (byte) (roundCount % 99 == 0 ? 5 : 0);
				break;
			case 3 :
				index = (byte) (roundCount % 5 == 1 ? 1 : 0);
				break;
			case 4 :
				index = (byte) (roundCount % 99 == 1 ? 2 : DrawQueue.rollChance(40) ? 0 : 1);
				break;
			case 5 :
				index = (byte) (roundCount % 5 == 2 ? 2 : DrawQueue.rollChance(40) ? 0 : 1);
				break;
			case 6 :
				if (roundCount % 5 == 2) {
					index = 3;
				} else if (DrawQueue.rollChance(40)) {
					index = 0;
				} else {
					index = (byte) GameMain.randomRange(1, 2);
				}
				break;
			case 7 :
				index = roundCount % 10 == 2 ? (byte) 1 : roundCount % 10 == 9 ? (byte) 2 : (byte) 0;
				break;
			case 8 :
				index = roundCount % 5 == 3 ? (byte) 1 : roundCount % 5 == 2 ? (byte) 2 : (byte) 0;
				break;
			case 9 :
				index = roundCount % 5 == 1 ? (byte) 1 : roundCount % 5 == 3 ? (byte) 2 : (byte) 0;
				break;
			case 10 :
				index = roundCount % 14 == 0 ? (byte) 1
						: roundCount % 14 == 3 ? (byte) 2
						: roundCount % 14 == 6 ? (byte) 1
						: roundCount % 14 == 9 ? (byte) 2
						: roundCount % 14 == 12 ? (byte) 3 : (byte) 0;
				break;
			case 11 :
				index = (byte) (roundCount % 5 == 1 ? 2 : DrawQueue.rollChance(40) ? 0 : 1);
				break;
			default :
				index = 0;
				break;
		}
		return index;
	}

	private void showBattleStart() {
		if (scriptedBattle) {
			return;
		}
		view.showCaption("战斗即将开始！");
	}

	// 达到等级后可学会的技能，没有返回-1
	byte findLearnableSkill(Fighter c) {
		// Returns at most one skill per call, with lower thresholds checked first. A type 0
		// fighter at level 20 missing both skills gets skill 1 first and skill 4 on a later pass.
		switch (c.typeIndex) {
			case 0 :
				if (c.level >= 3 && GameMain.lacksSkill(c, 1)) {
					return 1;
				}
				if (c.level >= 20 && GameMain.lacksSkill(c, 4)) {
					return 4;
				}
				break;
			case 1 :
				if (c.level >= 11 && GameMain.lacksSkill(c, 8)) {
					return 8;
				}
				break;
			case 2 :
				if (c.level >= 19 && GameMain.lacksSkill(c, 12)) {
					return 12;
				}
				break;
			case 3 :
				if (c.level >= 21 && GameMain.lacksSkill(c, 17)) {
					return 17;
				}
				break;
			default :
				break;
		}
		return -1;
	}
	// 各职业普通攻击的技能编号
	private byte getBasicAttackSkill(Fighter c) {
		// Type 0 switches to skill 46 when GameMain.leadSpecialEquip is set.
		byte expect;
		switch (c.typeIndex) {
			case 0 :
				expect = (byte) (GameMain.leadSpecialEquip ? 46 : 0);
				break;
			case 1 :
				expect = 5;
				break;
			case 2 :
				expect = 9;
				break;
			case 3 :
				expect = 13;
				break;
			default :
				expect = 0;
				break;
		}
		return expect;
	}

	private void drawActionMenu(int x, int y) {
		DrawQueue.addImage(8, x
				, y , 36, (byte)0
				, 620);
		DrawQueue.addImage(8, x + 120
				, y , 36, (byte)1
				, 620);
		// Five command cells 29 px apart, starting at x+50. The highlighted cell is taken from the
		// lower half of the image.
		for (int i = 0; i < 5; i++) {
			DrawQueue.addImageRegion(16, x + 50 + i * 29, y - 3
					, 26 * i , i == turnIndex ? 13 : 0
					, 26, 13, 36, (byte)0, 620);
		}
		if (!escapeAllowed) {		// 不能逃跑时盖上禁用图标
			// x+166 is the fifth cell, 50 + 4*29, which holds the escape command.
			DrawQueue.addImage(150, x + 50 + 116, y - 3
					,  36, (byte)0, 620);
		}
	}

	private void applyPoison(Fighter c) {
		// Example: maxHp 300 with strength 5 loses 15 per turn. maxHp 15 gives 0, which is raised
		// to 1. Poison damage also wakes a sleeping unit through wakeOnDamage.
		short poisonDamage = (short) Math.max(1, c.maxHp * c.status[2][1]
				/ 100);
		c.hp -= poisonDamage;
		queueEffect(poisonDamage, 0, c.posX, c.posY);
		setSkillFrame(c, (byte) 2);
		wakeOnDamage(c, poisonDamage);
		// One poison counter is used up per turn in which the damage is applied.
		c.status[2][0]--;
		// A poisoned unit that dies loses its turn immediately through finishUnitTurn.
		if (c.hp <= 0) {
			int dx = GameMain.randomRange(10, 12);
			int dy = GameMain.randomUpTo(20);
			c.setCursor(dx, dy * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
			setSkillFrame(c, (byte) 4);
			c.hp = 0;
			finishUnitTurn(c);
		} else {
			setSkillFrame(c, (byte) 2);
		}
	}

	private void runEnemyTurn() {
		// Runs in a single frame: choose a skill and target, gather targets, roll hits, then go to
		// STATE_EXEC.
		byte enemySlot = (byte) (selected - 10);
		loadUnitAction(enemies[enemySlot]);
		selectTargets(actionKind);
		setupActionTargets(enemies[enemySlot]);
		phaseStep = 0;
		setState(STATE_EXEC);
	}

	/**
	 * 行动前处理中毒、昏迷、睡眠，并减少增益回合
	 */
	private void updateStatusEffects(Fighter c) {
		// The timeline uses phaseStep 0 to 14 for poison (effect at 1, damage at 4), 15 to 21 for
		// the stun or sleep caption, and resolution at 22. Missing conditions skip ahead in the
		// same call, so an unaffected unit goes from 0 to 22 and leaves at once. Stun is checked
		// before sleep, and either one uses up the turn.
		if (phaseStep < 15) {
			if (c.status[2][0] == 0) {
				phaseStep = 15;
			} else {
				view.showCaption(c.name + "毒发");
				if (phaseStep == 1) {
					EffectQueue.addEntry(c.posX, c.posY, 21, 0, c.posY + 31);
				}
				if (phaseStep == 4) {
					applyPoison(c);
				}
			}
		}
		if (phaseStep >= 15) {
			if (c.status[4][0] > 0) {
				view.showCaption(c.name + "昏迷中");
			} else if (c.status[3][0] > 0) {
				view.showCaption(c.name + "睡眠中");
			} else {
				phaseStep = 22;
			}
		}
		if (phaseStep >= 22) {
			if (c.status[4][0] > 0) {
				c.status[4][0]--;
				resetStatusArrays(c);
				finishUnitTurn(c);
				return;
			}
			if (c.status[3][0] > 0) {
				c.status[3][0]--;
				resetStatusArrays(c);
				finishUnitTurn(c);
				return;
			}
			// The bonus rows 5 and 6 count down only on turns the unit actually gets to act.
			if (c.status[6][0] > 0) {
				c.status[6][0]--;
			}
			if (c.status[5][0] > 0) {
				c.status[5][0]--;
			}
			resetStatusArrays(c);
			// Units facing right, which layoutUnits makes the enemies, go to the AI turn; the rest
			// get the command menu.
			setState(c.facingRight ? STATE_ENEMY_TURN : STATE_ACTION);
			phaseStep = 0;
		}
		phaseStep++;
	}

	private void drawResultPanel() {
		if (messages != null) {
			// The panel is 168 px wide and 4 + 20 per line tall, centered in the view.
			int fw = 168;
			int nl = messages.length;
			int gap = 20;
			int fh = 4 + gap * nl;
			short left = (short) ((StageMap.viewWidth - fw) / 2);
			short top = (short) ((StageMap.viewHeight - fh) / 2);

			// 面板从右侧滑入的偏移
			int[] progressTable = {(StageMap.viewWidth - left) / 2,
					(StageMap.viewWidth - left) / 4,
					(StageMap.viewWidth - left) / 8, 0};
			// The slide offset is indexed by phaseStep, clamped to 3. With viewWidth 240, left is
			// 36 and the offsets run 102, 51, 25 and then 0.
			view.drawFramedPanel((short) 200, view.frameTiles, StageMap.scrollX + left + progressTable[Math.min(phaseStep, progressTable.length - 1)]
					, StageMap.scrollY + top, fw, fh, 0xE5D56F, 9999, false);
			for (int i = 0; i < nl; i++) {
				DrawQueue.addString((byte)4, messages[i], StageMap.scrollX + left + fw / 2 + progressTable[Math.min(phaseStep, progressTable.length - 1)]
						, StageMap.scrollY + top + 12 + i * gap, 33, 0, 9999);
			}

			scrollIndex++;
			if (scrollIndex >= progressTable.length) {
				scrollIndex = progressTable.length - 1;
			}
		}
	}

	/**
	 * Type 0 shows damage digits, type 1 recovery digits, and type 2 a single 36x18 image, which
	 * tryCounterAttack queues.
	 */
	private void drawEffects() {
		for (int i = 0; i < effects.size(); i++) {
			int[] effect = (int[]) effects.elementAt(i);
			int w = 13;
			int h = 17;
			int image = 0;
			switch (effect[1]) {
				case 0 :
					image = 17;
					w = 13;
					h = 17;
					break;
				case 1 :
					image = 18;
					w = 13;
					h = 17;
					break;
				case 2 :
					image = 133;
					w = 36;
					h = 18;
					break;
				default :
					break;
			}
			if (effect[1] != 2) {
				byte digits = (byte) DrawQueue.digitCount(effect[0]);
				// Digits are centered on x: the width is w*digits plus one pixel between digits,
				// so 123 spans 41 px and starts 20 px left of x.
				DrawQueue.addNumber(effect[0], image, effect[2] - (w * digits + (digits - 1)) / 2 + offsetTable[0][effect[4]],
						effect[3] + offsetTable[1][effect[4]], w, h, 1, 3, effect[3] + 31);
			} else {
				DrawQueue.addImage(image, effect[2] - w / 2, effect[3] + offsetTable[1][effect[4]], 36, (byte) 0, effect[3] + 31);
			}
			effect[4]++;
			if (effect[4] >= offsetTable[0].length) {
				effects.removeElementAt(i);
				// Stepping i back keeps the next entry from being skipped after a removal.
				i--;
			}
		}
	}

	private void applyActionFrame(Fighter c) {
		// Hit i lands on every target when frameTick equals frames[i], using damages[i]. With
		// frames {3, 6}, the first hit lands on the fourth call and the second on the seventh.
		for (int i = 0; i < action.frames.length; i++) {
			if (frameTick == action.frames[i]) {
				for (int j = 0; j < targets.length; j++) {
					if (action.actionType == 4) {
						applyHeal(targets[j], targets[j].damages[i]);
					} else {
						if (targets[j].hp <= 0) {
						}
						applyDamage(targets[j], targets[j].damages[i], c.isCritical);
					}
					// Gauges grow only on the first hit of an action.
					if (i == 0) {
						boostAttackerGauge(c, targets[j].isHit);
						boostTargetGauge(targets[j]);
					}
				}
			}
		}
		frameTick++;
	}

	private void grantRewards() {
		// Each multiplier is 3 when SmsPayPrompt.isServerConnected returns false for its feature,
		// and 1 otherwise.
		expMultiplier = (byte) (!SmsPayPrompt.isServerConnected(GameCanvas.features.replaceBytes(0)) ? 3 : 1);
		goldMultiplier = (byte) (!SmsPayPrompt.isServerConnected(GameCanvas.features.replaceBytes(1)) ? 3 : 1);
		// Gold and exp are granted once, at phaseStep 0. Exp goes only to living allies: enemies
		// worth 30 and 20 exp with multiplier 3 give each of them 150. Later calls only draw the
		// panel.
		if (phaseStep == 0) {
			GameMain.gold += sumEnemyGold() * goldMultiplier;
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].hp > 0) {
					allies[i].exp += sumEnemyExp() * expMultiplier;
				}
			}
			messages = new String[] {"战斗胜利",
					"获得历练" + sumEnemyExp() * expMultiplier + "点",
					"获得金钱" + sumEnemyGold() * goldMultiplier + "两"};
			// totalExp only grows while feature 20 is locked and the first fighter is at
			// Fighter.levelCap.
			if (SmsPayPrompt.isServerConnected(GameCanvas.features.replaceBytes(20))) {
				if (GameMain.fighters[0].level >= Fighter.levelCap) {
					totalExp += sumEnemyExp() * expMultiplier;
				}
			}
		} else {
			drawResultPanel();
		}
		phaseStep++;
	}

	private void applyLevelUps() {
		// Levels up the first eligible ally only and fully restores it. Each key press runs this
		// again while turnIndex is below 50, so several allies, or several levels, are handled one
		// panel at a time.
		if (phaseStep == 0) {
			messages = null;
			for (int i = 0; i < allies.length; i++) {
				if (allies[i].exp >= allies[i].expToNext && allies[i].level < Fighter.levelCap) {
					allies[i].exp -= allies[i].expToNext;
					allies[i].level++;
					allies[i].level = (byte) Math.min(allies[i].level, Fighter.levelCap);
					allies[i].updateStats();
					allies[i].hp = allies[i].maxHp;
					allies[i].energy = allies[i].maxEnergy;
					messages = new String[] {allies[i].name + "升到" + allies[i].level + "级"};
					break;
				}
			}
		} else {
			if (messages == null) {
				// With nothing left to level, turnIndex jumps to 50 so updateResult moves on to
				// skill learning.
				turnIndex = 50;
				phaseStep = 0;
				return;
			}
			drawResultPanel();
		}
		phaseStep++;
	}

	private void learnSkillRewards() {
		if (phaseStep == 0) {
			messages = null;
			for (int i = 0; i < allies.length; i++) {
				if (findLearnableSkill(allies[i]) != -1) {
					byte skillId = findLearnableSkill(allies[i]);
					GameMain.learnSkill(allies[i], skillId);
					messages = new String[] {allies[i].name + "学会"
							+ GameMain.skillTable[skillId].name };
					break;
				}
			}
		} else {
			if (messages == null) {
				// 100 is the value at which updateResult ends a won battle.
				turnIndex = 100;
				phaseStep = 0;
				return;
			}
			drawResultPanel();
		}
		phaseStep++;
	}

	/**
	 * 战斗结束：失败时等待后离开，胜利时依次发放奖励、升级、学技能
	 */
	private void updateResult() {
		// Runs every frame while results are shown, clearing all status rows on both sides.
		for (int i = 0; i < enemies.length; i++) {
			initStatus(enemies[i]);
		}
		for (int i = 0; i < allies.length; i++) {
			initStatus(allies[i]);
		}
		if (allAlliesDown()) {
			view.showCaption("战斗失败！");
			turnIndex++;
			// A defeat shows its caption for 10 frames before battleResult is set and the screen
			// switches.
			if (turnIndex >= 10) {
				turnIndex = 0;
				if (allAlliesDead()) {
					battleResult = 0;
				} else {
					battleResult = 2;
				}
				GameCanvas.setScreen((byte) 15);
			}
		} else {
			view.showCaption("战斗胜利！");
			if (turnIndex == 0) {
				grantRewards();
			} else if (turnIndex >= 1 && turnIndex < 50) {
				applyLevelUps();
			} else if (turnIndex >= 50) {
				learnSkillRewards();
			}
		}
		// Only learnSkillRewards raises turnIndex to 100, which ends a won battle with result 1.
		if (turnIndex >= 100) {
			phaseStep = 0;
			battleResult = 1;
			GameCanvas.setScreen((byte) 15);
		}
	}

	private short sumEnemyExp() {
		// Like the gold total, kept in a short and wraps past 32767.
		short exp = 0;
		for (int i = 0; i < enemies.length; i++) {
			exp += enemies[i].exp;
		}
		return exp;
	}
	void boostAttackerGauge(Fighter c, boolean hit) {
		// A landed normal attack adds 5 to the attacker's gauge, or 8 with fastGauge, capped at
		// 100.
		if (action.actionType == 1 && hit) {
			c.gauge += 5 + (c.fastGauge ? 3 : 0);
			c.gauge = (byte) Math.min(100, c.gauge);
		}
	}

	private boolean allAlliesDown() {
		int i;
		for (i = 0; i < allies.length; i++) {
			if (allies[i].hp > 0) {
				return false;
			}
		}
		return true;
	}

	private void layoutUnits() {
		// Counts other than 1 to 3 leave positions unchanged. Allies mirror the enemy layout from
		// the right edge.
		switch (allies.length) {
			case 1 : {
				allies[0].posX = StageMap.viewWidth - 65;
				allies[0].posY = 170;
			}
			break;
			case 2 : {
				allies[0].posX = StageMap.viewWidth - 65;
				allies[0].posY = 140;
				allies[1].posX = StageMap.viewWidth - 65;
				allies[1].posY = 210;
			}
			break;
			case 3 : {
				allies[0].posX = StageMap.viewWidth - 65;
				allies[0].posY = 140;
				allies[1].posX = StageMap.viewWidth - 40;
				allies[1].posY = 170;
				allies[2].posX = StageMap.viewWidth - 65;
				allies[2].posY = 210;
			}
			break;
			default :
		}
		switch (enemies.length) {
			case 1 : {
				enemies[0].posX = 65;
				enemies[0].posY = 170;
			}
				break;
			case 2 : {
				enemies[0].posX = 65;
				enemies[0].posY = 140;
				enemies[1].posX = 65;
				enemies[1].posY = 210;
			}
				break;
			case 3 : {
				enemies[0].posX = 65;
				enemies[0].posY = 140;
				enemies[1].posX = 40;
				enemies[1].posY = 170;
				enemies[2].posX = 65;
				enemies[2].posY = 210;
			}
				break;
			default :
		}

		// Home positions are taken after placement, so escape and attack moves return here.
		for (int i = 0; i < allies.length; i++) {
			allies[i].homeX = allies[i].posX;
			allies[i].homeY = allies[i].posY;
			allies[i].isCritical = false;
			allies[i].isHit = false;
			allies[i].damages = null;
			allies[i].facingRight = false;
			allies[i].acted = false;
			allies[i].setMode((byte) 0);
			// A random start frame from 0 to 7 keeps the idle animations of allies out of step.
			allies[i].frameIndex = GameMain.randomUpTo(7);
			initStatus(allies[i]);
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].homeX = enemies[i].posX;
			enemies[i].homeY = enemies[i].posY;
			enemies[i].isCritical = false;
			enemies[i].isHit = false;
			enemies[i].damages = null;
			// facingRight separates enemies from allies in updateStatusEffects and the animation
			// code.
			enemies[i].facingRight = true;
			enemies[i].acted = false;
			enemies[i].setMode((byte) 0);
			initStatus(enemies[i]);
		}
	}

	private void drawBattleHUD() {
		if (autoBattle) {
			startAutoAttack();
		} else {
			drawCursor(allies[selected].posX, allies[selected].posY);
			drawActionMenu(StageMap.scrollX, StageMap.scrollY + StageMap.viewHeight - 66);
			view.showCaption(allies[selected].name + "行动中");
		}
	}

	boolean allAlliesDead() {
		for (int i = 0; i < allies.length; i++) {
			if (allies[i].hp > 0) {
				return false;
			}
		}
		return true;
	}

	private void queueEffect(int value, int type, int x, int y) {
		// Zero values are never queued, so a zero heal or damage shows no number.
		if (value != 0) {
			effects.addElement(new int[]{value, type, x, y, 0});
		}
	}

	private void loadUnitAction(Fighter c) {
		//选择行动
		byte skillType = pickSkillIndex(c.aiPattern, c);
		// An AI index beyond the skill list is logged and replaced with skill 0.
		if (skillType > c.skills.length - 1) {
			System.out.println(c.name + " skillType: " + skillType + "   出错！！！");
			skillType = 0;
		}
		loadAction(c.skills[skillType]);
		targetIndex = pickTargetIndex(actionKind);
	}

	// 目标光标的初始位置
	private int initialTargetCursor() {
		byte cursor;
		// Own-side kinds start on the actor and enemy kinds on the first living enemy.
		switch (actionKind) {
			case 0 :
			case 1 :
			case 2 :
			case 5 :
			case 6 :
				cursor = selected;
				break;
			case 3 :
			case 4 :
				cursor = findFirstAlive(true);
				break;
			default :
				cursor = 0;
				break;
		}
		return cursor;
	}

	boolean isCurrentUnit(int i) {
		// Always false during STATE_ROUND_START.
		return state != 0 && selected <= 10 ? selected == i : false;
	}
	private void finishUnitTurn(Fighter unit) {
		// turnFinished lets runEvent move a script on. Returning to STATE_NEXT also clears the hit
		// flags and timers for the next actor.
		turnFinished = true;
		unit.acted = true;
		setState(STATE_NEXT);
		frameTick = 0;
		clearUnitFlags();
		phaseStep = 0;
	}

	void boostTargetGauge(Fighter c) {
		if (c.isHit && action.category != 4) {
			// A hit target gains 3, or 5 with fastGauge, except for category 4 actions.
			c.gauge += 3 + (c.fastGauge ? 2 : 0);
			c.gauge = (byte) Math.min(100, c.gauge);
		}
	}

	private void loadItem(byte template) {
		item = null;
		item = new ItemRecord(game);
		item = GameMain.itemTable[template];
		// The item's targetKind serves isValidTarget and selectTargets.
		actionKind = item.targetKind;
	}

	// 普通攻击后按概率反击
	boolean tryCounterAttack(Fighter c) {
		// Needs a normal attack, an attacker with hasCombo, and a first target that was hit and
		// still lives, then a 30 percent roll. Hits and damage are rolled again and the timeline
		// restarts, so counters can chain.
		if (action.actionType == 1 && c.hasCombo && targets[0].hp > 0
				&& targets[0].isHit && DrawQueue.rollChance(30)) {
			setupActionTargets(c);
			phaseStep = 0;
			frameTick = 0;
			queueEffect(1, 2, c.posX, c.posY);
			return true;
		}
		return false;
	}

	private void applyActionStatus(Fighter[] targets) {
		for (int i = 0; i < targets.length; i++) {
			if (canApplyStatus(targets[i], action)) {
				// action.value goes into column 0, which updateStatusEffects counts down.
				// action.turns goes into column 1, which poison and the damage formulas read as
				// strength.
				targets[i].status[action.statIndex][0] = (short) action.value;
				targets[i].status[action.statIndex][1] = action.turns;
			}
		}
	}

	private boolean canTarget(byte mode, int index) {
		switch (mode) {
			case 0 :
			case 2 :
			case 4 :
			case 6 :
				return false;
			case 1 :
				return index >= 0 && index <= allies.length - 1 ?
						allies[index].hp > 0 : false;
			case 3 :
				return index >= 0 && index <= enemies.length - 1 ?
						enemies[index].hp > 0 : false;
			case 5 :
				return index >= 0 && index <= allies.length - 1 ?
						allies[index].hp <= 0 : false;
			default :
				return false;
		}
	}

	private boolean canApplyStatus(Fighter c, ActionData act) {
		// statIndex 0 means the action carries no status. The target must be hit and alive and
		// must pass the chance roll. The row must also be empty or hold a column 1 value no higher
		// than the new one. Rows 2, 3 and 4 also respect the target's immunities.
		if (act.statIndex != 0
				&& c.isHit
				&& DrawQueue.rollChance((int) action.chance)
				&& (c.status[action.statIndex][0] == 0
						|| c.status[action.statIndex][1] <= action.turns)
				&& c.hp > 0) {
			switch (act.statIndex) {
				case 2 :
					return !c.poisonImmune;
				case 3 :
					return !c.sleepImmune;
				case 4 :
					return !c.stunImmune;
				default :
					return true;
			}
		}
		return false;
	}

	public void runScriptedEvents() {
		// Called every frame. The round and eventIndex guards in each helper make each line fire
		// only at its step.
		if (pendingEvent != -1) {
			switch (pendingEvent) {
				case 0 :
					triggerDialog(0, GameMain.indexOfName("东方羽"), 0, 0, "东方羽",
							"你们也忒蛮横了…");
					triggerDialog(1, -1, 0, 0, "卫兵队长",
							"嘿,不给你一点颜色看,看来你是不会乖乖束手就擒…");
					triggerDialogEvent(3, 2, -1, 0, 0, "卫兵队长",
							"你们的招数我都看穿啦。下面看我的啦！");
					triggerDialogEvent(7, 3, GameMain.indexOfName("东方羽"), 0, 0, "东方羽",
							"呃…可恶!根本伤不了他…");
					triggerDialogEvent(7, 4, -1, 0, 0, "卫兵队长", "你们还不投降？");
					triggerDialogEvent(7, 5, GameMain.indexOfName("叶啸兰"), 0, 0, "叶啸兰",
							"…这么下去也不是办法，只有用那招了…羽弟，一会你先…");
					triggerDialogEvent(7, 6, GameMain.indexOfName("东方羽"), 0, 0, "东方羽", "……");
					triggerDialogEvent(7, 7, GameMain.indexOfName("叶啸兰"), 0, 0, "叶啸兰",
							"羽弟…羽弟，你怎么了？");
					endScriptedBattle(7, 8);
					break;
				case 1 :
					triggerDialog(0, -1, 0, 0, "上官申",
							"我原本就不想和你们动手，既然你们执意要和我打，那我也拿点本事出来吧。");
					triggerDialog(1, GameMain.indexOfName("东方羽"), 0, 0, "东方羽",
							"多谢上官堡主赏脸，不过我们绝对不会输的。");
					triggerDialog(2, -1, 0, 0, "上官申",
							"哈哈，有趣，有趣啊。好个东方小子，我更加欣赏你了。你的智慧和胆识是不错，就让我试试你的身手吧，来接这招！");
					break;
				case 2 :
					// This script hides the menus and state logic, so its actions run only through
					// startScriptedEvent and runEvent.
					scriptedBattle = true;
					triggerDialogEvent(0, 0, -1, 0, 0, "东华", "闻祭使,得罪了");
					// Each attack pair works like this: at step 1 the action is set up and
					// eventIndex becomes 2, then runEvent plays it until the turn finishes, which
					// moves eventIndex to 3.
					startScriptedEvent(1, 23, enemies[0], allies[0]);
					runEvent(2, enemies[0]);
					triggerDialogEvent(0, 3, GameMain.indexOfName("东方羽"), 0, 0, "闻悟",
							"看来这么多年来，你还是疏忽修炼啊。");
					startScriptedEvent(4, 40, enemies[0], allies[0]);
					runEvent(5, enemies[0]);
					triggerDialogEvent(0, 6, GameMain.indexOfName("东方羽"), 0, 0, "闻悟",
							"拿出真本事出来，我知道你不可能就这么点斤两。");
					triggerDialogEvent(0, 7, -1, 0, 0, "东华",
							"……好吧，祭使您小心。");
					startScriptedEvent(8, 41, enemies[0], allies[0]);
					runEvent(9, enemies[0]);
					triggerDialogEvent(0, 10, GameMain.indexOfName("东方羽"), 0, 0, "闻悟",
							"哈哈，好！看我的！");
					startScriptedEvent(11, 4, allies[0], enemies[0]);
					runEvent(12, allies[0]);
					endScriptedBattle(0, 13);
					break;
				default :
					break;
			}
		}
	}

	public void drawBattle() {
		// Draw order is background, floating numbers, enemies, allies, then the overlay for the
		// current state.
		drawBattleScreen();
		drawEffects();
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].draw();
		}
		for (int i = 0; i < allies.length; i++) {
			allies[i].draw();
		}
		if (scriptedBattle) {
			// In scripted battles, the background is drawn again after the units.
			game.drawBattleBackground(0, 1);
		}
		switch (state) {
			case STATE_ROUND_START :
				showBattleStart();
				break;
			case STATE_ACTION :
				drawBattleHUD();
				break;
			case STATE_SELECT_TARGET :
				switch (prevState) {
					case STATE_ACTION :
					case STATE_ITEM :
					case STATE_SKILL :
						drawSelectionBox(actionKind);
						return;
					default :
						return;
				}
			case STATE_ITEM :
				drawItemMenu(StageMap.scrollX, StageMap.scrollY, 800);
				break;
			case STATE_SKILL :
				drawUnitEffect(allies[selected], StageMap.scrollX, StageMap.scrollY, 800);
				break;
			case STATE_RESULT :
				// Result progression runs inside drawing, so it advances once per drawn frame.
				updateResult();
				break;
			case STATE_BUY :
				view.drawShopList(StageMap.scrollX, StageMap.scrollY, view.buyList, 800);
				break;
			case STATE_BUY_CONFIRM :
				view.drawShopList(StageMap.scrollX, StageMap.scrollY, view.buyList, 800);
				view.drawBuyConfirm(StageMap.scrollX, StageMap.scrollY, 810);
				break;
			default :
				break;
		}
	}

}
