/*
 * Runs the field and battle layers of a tile-based RPG. It loads the item, skill, equipment and
 * fighter tables and the sprite files from binary resources, and keeps the party, inventory rows,
 * gold and NPC list in static fields. Each frame it steps through scripted events, roaming
 * encounter markers, NPC ticks and camera scrolling. A map is brought up over many calls of
 * runLoadStep, whose phase counter runs through scene loading, NPC creation, spawn placement and
 * map entry. A marker that reaches the player rolls enemies and opens battle screen 23, and
 * startBattle hands party and pendingEnemies to BattleController. Battle animations advance one
 * step per call through stepCounter and actionCount, and each finished sequence bumps
 * BattleController.phaseStep.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.util.ContextHolder;

/**
 * Most state is static and shared with the other classes. The load phase, the marker list, the
 * effect step counters and the small region tables belong to the instance.
 */
public final class GameMain {
    public static final int PANEL_HEIGHT = 31;
    public static final int GRID_SIZE = 4;
    public static final byte CMD_SAVE_PLAYER = 9;
    public static final int ROW_COUNT = 12;
    public static final int BATTLE_LIMIT = 20;
    static final byte FRAME_LIMIT = 99;
    /**
     * STATE_NONE, STATE_START and STATE_IDLE are all 0, so a stored state cannot tell them apart.
     */
    public static final byte STATE_NONE = 0;
    public static final byte STATE_START = 0;
    public static final byte STATE_IDLE = 0;
    public static final byte SCROLL_DIV = 1;
    public static final byte STATE_FIGHT = 1;
    public static final byte ATTR_DEF = 2;
    /**
     * The constructor replaces this static view, so every class that reads GameMain.gameView sees
     * the newest one.
     */
    public static StageMap gameView;
    public static final byte DIR_UP = 1;
    public static final byte DIR_LEFT = 2;
    public static final byte DIR_DOWN = 3;
    /**
     * Several command codes share a value: CMD_NONE and CMD_WAIT are 0; CMD_EXIT and CMD_INFO are
     * 1; CMD_ATTACK, CMD_DEFEND and CMD_STATUS are 2; CMD_PREV, CMD_MAP and CMD_OK are 3;
     * CMD_ENTER and CMD_NEXT are 4; CMD_BACK and CMD_FLEE are 5; CMD_PAUSE and CMD_TRADE are 6. A
     * switch on the code cannot list two names with the same value as separate cases.
     */
    public static final byte CMD_NONE = 0;
    public static final byte CMD_EXIT = 1;
    public static final byte CMD_PAUSE = 6;
    public static final byte CMD_RESUME = 7;
    public static final byte CMD_SAVE = 8;
    public static final byte CMD_MENU = 10;
    public static final byte CMD_CLOSE = 11;
    public static final byte CMD_HELP = 16;
    public static final byte CMD_ATTACK = 2;
    public static final byte CMD_DEFEND = 2;
    public static final byte CMD_TRADE = 6;
    public static final byte CMD_ENTER = 4;
    public static final byte CMD_BACK = 5;
    public static final byte CMD_NEXT = 4;
    public static final byte CMD_PREV = 3;
    public static final byte CMD_MAP = 3;
    public static final byte CMD_INFO = 1;
    public static final byte CMD_STATUS = 2;
    public static final byte CMD_WAIT = 0;
    public static final byte CMD_OK = 3;
    public static final byte CMD_CONFIRM = 12;
    public static final byte CMD_ITEM = 13;
    public static final byte CMD_FLEE = 5;
    public static final byte CMD_SPECIAL = 17;
    public static final byte CMD_LOAD_MAP = 15;
    public static final byte SCREEN_DIALOG = 10;
    public static final byte cmdItemPick = 14;
    static int frameCounter;
    /**
     * Each row has 8 shorts: x, y, walk direction 0 to 3, state, step count, animation frame 0 to
     * 2 and chase divisor. The state changes as follows: 0 waits for the player, 1 walks back and
     * forth, 2 chases, 3 has just triggered a battle, and 4 is skipped by both updateEncounters
     * and drawSpawnPoints.
     */
    short[][] spawnPoints;
    /**
     * Load phase for runLoadStep. It starts at 0, where no case acts, so the first call only moves
     * it to 1.
     */
    int phase = 0;
    public static final byte KIND_ALLY = 1;
    public static final byte KIND_ENEMY = 4;
    GameCanvas canvas;
    /**
     * Set while the map-name banner plays; drawTitleBanner clears it after the last banner frame.
     */
    boolean showingMapName;
    public static final byte SKILL_INCANTATION = 4;
    /**
     * Built by createFighters with four entries. updateFighters indexes 0 to 3 directly, so it
     * needs all four.
     */
    public static Fighter[] fighters;
    /**
     * itemTable, equipTable and skillTable are indexed by the ids used in inventory rows and skill
     * lists. They are filled by loadItems, loadEquipment and loadSkills.
     */
    public static ItemRecord[] itemTable;
    public static BuffTable[] equipTable;
    static ActionData[] skillTable;
    /**
     * spawnTimers and spawnPos hold 20 particles: a size and an x,y position each. spawnParticles
     * must run before drawAuraParticles or updateParticles, which both index 0 to 19.
     */
    public static byte[] spawnTimers;
    public static short[][] spawnPos;
    int screenHeight;
    /**
     * Number of steps in the running effect sequence. When stepCounter reaches it, both reset to
     * 0.
     */
    byte actionCount;
    /**
     * Step index of the running effect sequence. addSpriteIfPhase and shakeAtStep compare against
     * it.
     */
    byte stepCounter;
    /**
     * Added, halved, to every particle's y in drawAuraParticles.
     */
    int scrollOffset;
    /**
     * Index into the 34-entry offset table in drawTitleBanner.
     */
    byte bannerFrame;
    static boolean paused;
    /**
     * While false, isSkillAvailable rejects skills of category 3 and 4.
     */
    static boolean specialSkillsEnabled;
    static boolean showOverlay;
    static boolean leadSpecialEquip;
    /**
     * Holds one-byte arrays added by queueEnemy, in call order, until flushBuffers copies them to
     * pendingEnemies and empties the list.
     */
    private static Vector queuedEnemies;
    /**
     * Rebuilt by createNpcs from SceneLoader.npcLines. The entry at currentFighter is the NPC the
     * player moves.
     */
    static Npc[] npcs;
    static EffectQueue renderer;
    /**
     * Divisor applied to skill costs, 1 or 2. canCastSkill and applySkillCost both rewrite it
     * before use.
     */
    byte damageScale;
    /**
     * Enemy ids for the next battle. They are set by rollEnemies or flushBuffers and read by
     * startBattle.
     */
    public static byte[] pendingEnemies;
    /**
     * While set, a walking marker never starts a chase, updateAura emits its effect and
     * initFirstFighter acts. Phase 35 of runLoadStep clears it.
     */
    static boolean runMode;
    /**
     * Frames of screen shake left. updateCamera counts it down, moving scrollY 4 px up or down
     * each frame.
     */
    public static int shakeTimer = 0;
    /**
     * Inventory of 48 rows of {count, kind, id}. obtainEquipment writes kind 0 and obtainItem
     * writes kind 1. A row whose count is 0 counts as empty, and removeRow keeps the used rows
     * packed at the front.
     */
    public static byte[][] slotRows = new byte[48][3];
    /**
     * Indexes into fighters; averageLevel reads fighters[party[i]].
     */
    public static byte[] party = new byte[] {
            0};
    public static byte selectedRow = 0;
    public static boolean gameOver = false;
    static BattleController controller;
    /**
     * When false, paint draws a dark fill instead of the map.
     */
    static boolean fieldReady = true;
    static boolean spawnVisible;
    /**
     * Added to the size of each particle in spawnParticles and drawAuraParticles, and twice to the
     * speed in updateParticles.
     */
    public static int baseLevel = 8;
    /**
     * spawnX, spawnY and spawnDir use -1 for unset. applySpawn acts only when all three differ
     * from -1.
     */
    static short spawnX = -1;
    static short spawnY = -1;
    static short spawnDir = -1;
    /**
     * Camera target handed to gameView.scrollTo. It follows the controlled NPC unless cameraFixed
     * is set.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Row limit checked by appendRow, mergeRow and hasEmptyRow. findEmptyRow returns 48 when the
     * 48-row inventory is full, which matches this value.
     */
    static byte maxRows = 48;
    /**
     * Scene that phase 20 of runLoadStep loads when loaded is set.
     */
    static byte sceneId = 5;
    static byte flashFrames = 0;
    static int flashColor = 0;
    static boolean cameraFixed;
    /**
     * Starts at 200 when the class loads. resetState sets it to 0.
     */
    public static int gold = 200;
    /**
     * Each entry is an int[6]: start x, start y, end x, end y, direction and current step 0 to 7.
     * updateEffects advances and removes them.
     */
    public static Vector effects;
    /**
     * Forty points of x, y and a frame index 0 to 2 into patrolOffsets. scatterPatrol places them
     * and updatePatrol moves them.
     */
    short[][] patrolPoints;
    byte[][] patrolOffsets;
    /**
     * Four source regions of image 151. drawExpGain uses entries 0 to 2 and drawNpcMarker uses
     * entry 3.
     */
    byte[][] frameTable;
    /**
     * Twenty-five entries of x, y, frame 0 to 3 and upward speed, for NPCs of sprite type 2.
     */
    short[][] randomWalkers;
    static boolean encountersStopped;
    /**
     * Source regions of image 6, chosen by a walker's frame index.
     */
    byte[][] spriteFrames;
    /**
     * Index into npcs of the NPC the player controls. Camera, encounters and spawn placement all
     * read npcs[currentFighter].
     */
    public static byte currentFighter;
    /**
     * Number of levels added per fighter by levelUpFighters.
     */
    static byte moveStep = 8;
    static byte[][] frameGroupOffsets;
    /**
     * Set by startScene. It tells runLoadStep phase 20 to load sceneId and rebuild the NPCs, and
     * phase 35 clears it.
     */
    static boolean loaded;

    static Random random = new Random();

    /**
     * canvas is read from GameCanvas.instance, which must exist before this runs. gameView,
     * controller and renderer are static, so a new GameMain replaces them everywhere.
     */
    public GameMain() {
        // Height of the area used in updateParticles when it picks a new row for a particle.
        screenHeight = 320;
        patrolPoints = new short[40][3];
        patrolOffsets = new byte[][]{{0,
                                      0,
                                      19,
                                      19}, {19,
                                            0,
                                            13,
                                            13}, {19,
                                                  13,
                                                  5,
                                                  5}};
        frameTable = new byte[][]{{0,
                                   0,
                                   27,
                                   76}, {27,
                                         0,
                                         27,
                                         75}, {54,
                                               0,
                                               27,
                                               79}, {81,
                                                     0,
                                                     34,
                                                     53}};
        randomWalkers = new short[25][4];
        spriteFrames = new byte[][]{{0,
                                     0,
                                     5,
                                     7}, {0,
                                          16,
                                          7,
                                          11}, {7,
                                                18,
                                                5,
                                                9}, {0,
                                                     8,
                                                     5,
                                                     7}};
        scrollOffset = 0;
        damageScale = 1;
        canvas = GameCanvas.instance;
        // 240 by 320 matches the spans that spawnParticles and updateParticles use for particle
        // positions.
        gameView = new StageMap(this, 240, 320);
        controller = new BattleController(this);
        renderer = new EffectQueue(this);
    }

    static {
        // effects and queuedEnemies are created once, when the class loads, and are shared by
        // every instance.
        effects = new Vector();
        frameGroupOffsets = new byte[][]{{-5, 0, -13, -16, -31, -9, -40}, {-36
                                           ,
                                           -43,
                                           -4,
                                           -8, -2, -22, -20}};
        queuedEnemies = new Vector();
    }

    /**
     * Returns the index of the first element equal to target, or -1 when none matches.
     */
    public static byte indexOfByte(final byte target, final byte[] array) {
        int i = 0;
        while (i < array.length) {
            if (target == array[i]) {
                return (byte) i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Also clears EventScript.savedSet, which would otherwise keep updateEncounters from running.
     * endGame uses the same screen 15 but sets gameOver instead of loaded.
     */
    public static void startScene(final int sceneIndex) {
        GameCanvas.setScreen((byte) 15);
        loaded = true;
        sceneId = (byte) sceneIndex;
        EventScript.savedSet = false;
    }

    /**
     * Clears paging and the previous wrapping before parsing, so old line breaks are not reused.
     * Screen 24, the dialog over the battle, is used inBattle, otherwise SCREEN_DIALOG (10).
     */
    public static void showMessage(final int portraitImage,
                                   final int targetNpcIndex,
                                   final int expressionFrame,
                                   final String titleText,
                                   final String messageText,
                                   final boolean inBattle) {
        // The header values are narrowed to short and byte, so larger arguments wrap.
        GameCanvas.headerIcon = (short) portraitImage;
        GameCanvas.headerStyle = (byte) targetNpcIndex;
        GameCanvas.headerLevel = (byte) expressionFrame;
        GameCanvas.frameCounter = 0;
        GameCanvas.scrollPage = 0;
        GameCanvas.messageText = messageText;
        GameCanvas.headerText = titleText;
        GameCanvas.lineMarkers = null;
        GameCanvas.wrappedLines = null;
        GameCanvas.wrapMessage(GameCanvas.messageText);
        GameCanvas.lineColor = 16315514;
        GameCanvas.screenState = inBattle ? 24 : SCREEN_DIALOG;
    }

    /**
     * The values stay stored until applySpawn runs during the next map load. Passing -1 for any of
     * the first three makes applySpawn leave the NPC where it is.
     */
    public static void setSpawnPoint(final int x,
                                     final int y,
                                     final int direction,
                                     final boolean visible) {
        spawnX = (short) x;
        spawnY = (short) y;
        spawnDir = (short) direction;
        spawnVisible = visible;
    }

    /**
     * Zeroes every byte of the row in place; the row array itself stays in use.
     */
    public static void clearRow(final int index, final byte[][] array) {
        int j = 0;
        while (j < array[index].length) {
            final byte[] obj = array[index];
            obj[j] = 0;
            ++j;
        }
    }

    /**
     * Turns the queued one-byte buffers into pendingEnemies in queue order, then empties the
     * queue. It opens screen 23 with the given row and retreat settings, the same screen
     * triggerEncounter uses.
     */
    public static void flushBuffers(final boolean multiRow, final boolean allowRetreat) {
        // The queue size is narrowed to a byte, so it must stay below 128 for the copy to cover
        // every entry.
        final byte count = (byte) queuedEnemies.size();
        pendingEnemies = new byte[count];
        int i = 0;
        while (i < count) {
            final byte[] buffer = (byte[]) queuedEnemies.elementAt(i);
            pendingEnemies[i] = buffer[0];
            ++i;
        }
        queuedEnemies.removeAllElements();
        // Escape is allowed only when multiRow is false. pendingEvent and scriptedBattle are left
        // as they were, unlike triggerEncounter.
        BattleController.escapeAllowed = !multiRow;
        BattleController.defeatAllowed = allowRetreat;
        GameCanvas.setScreen((byte) 23);
    }

    /**
     * Copies newRow into the first empty row. Nothing happens when no empty row exists or it lies
     * at or past maxRows. Example: with rows 0 to 4 in use, row 5 receives the copy. The number of
     * bytes copied is the width of row 0, so newRow must be at least that long.
     */
    public static void appendRow(final byte[] newRow, final byte[][] array) {
        final byte emptyRow = findEmptyRow(array);
        if (emptyRow == array.length || emptyRow >= maxRows) {
            return;
        }
        int i = 0;
        while (i < array[0].length) {
            array[emptyRow][i] = newRow[i];
            ++i;
        }
    }

    /**
     * Opens screen 50 with the choice list and its first entry selected.
     */
    static void showChoices(final String[] lines, final boolean vertical) {
        GameCanvas.messageLines = lines;
        GameCanvas.messageIndex = 0;
        GameCanvas.setScreen((byte) 50);
        GameCanvas.verticalChoices = vertical;
    }

    /**
     * Exchanges the contents element by element, so each array keeps its own row objects. The
     * count comes from row A, so row B must be at least as long. Both arrays may be the same
     * array.
     */
    public static void swapRows(final byte[][] arrayA, final byte[][] arrayB, final int rowAIndex, final int rowBIndex) {
        final byte[] temp = new byte[arrayA[rowAIndex].length];
        int i = 0;
        while (i < temp.length) {
            temp[i] = arrayA[rowAIndex][i];
            arrayA[rowAIndex][i] = arrayB[rowBIndex][i];
            arrayB[rowBIndex][i] = temp[i];
            ++i;
        }
    }

    // Returns true when the fighter does not yet know the given skill id.
    public static boolean lacksSkill(final Fighter fighter, final int skillId) {
        if (fighter.skills != null) {
            int i = 0;
            while (i < fighter.skills.length) {
                if (fighter.skills[i] == skillId) {
                    return false;
                }
                ++i;
            }
        }
        return true;
    }

    /**
     * Returns a new array one longer with value at the end; the input array is not changed.
     * Example: [3, 5] and 7 give [3, 5, 7]. A null input gives [value].
     */
    public static byte[] appendByte(final byte[] array, final byte value) {
        byte[] newArray;
        if (array == null) {
            newArray = new byte[1];
            newArray[0] = value;
        } else {
            newArray = new byte[array.length + 1];
            int i = 0;
            while (i < newArray.length) {
                if (i < array.length) {
                    newArray[i] = array[i];
                } else {
                    newArray[i] = value;
                }
                ++i;
            }
        }
        return newArray;
    }

    /**
     * The new outer array holds the old row objects and newRow itself, not copies. The result
     * therefore shares rows with the input, and the rows allocated with it are discarded.
     */
    public static byte[][] appendRowArray(final byte[][] array, final byte[] newRow) {
        byte[][] newArray;
        if (array == null) {
            newArray = new byte[1][newRow.length];
            newArray[0] = newRow;
        } else {
            newArray = new byte[array.length + 1][newRow.length];
            int i = 0;
            while (i < newArray.length) {
                if (i < array.length) {
                    newArray[i] = array[i];
                } else {
                    newArray[i] = newRow;
                }
                ++i;
            }
        }
        return newArray;
    }

    public static void clearAll() {
    }

    /**
     * Allies get full hp and energy, mp set to 100 and every status slot cleared. Every enemy above 1 hp
     * drops to 1. Each call adds 10000 gold.
     */
    static void resetFighters() {
        int i = 0;
        while (i < controller.allies.length) {
            controller.allies[i].hp = controller.allies[i].maxHp;
            controller.allies[i].energy = controller.allies[i].maxEnergy;
            controller.allies[i].gauge = 100;
            controller.allies[i].clearStatusFrom((byte) 0);
            ++i;
        }
        i = 0;
        while (i < controller.enemies.length) {
            if (controller.enemies[i].hp > 1) {
                controller.enemies[i].hp = 1;
            }
            ++i;
        }
        gold += 10000;
    }

    /**
     * Kind 0 goes through appendRow inside mergeRow, so each piece of equipment takes its own row
     * and never stacks. The message is shown even when no free row was found.
     */
    public static void obtainEquipment(final int itemId) {
        final byte[] newRow = new byte[3];
        newRow[0] = 1;
        newRow[1] = 0;
        newRow[2] = (byte) itemId;
        mergeRow(newRow, slotRows);
        final String[] array = new String[1];
        array[0] = new StringBuffer().append("得到").append(equipTable[itemId].name).append("X1").toString();
        GameCanvas.showMessage(array);
    }

    /**
     * Puts npc 0 back on the s0 sprite. initSecondFighter switches the same NPC to s42 at half the
     * delay and speed.
     */
    public static void initFirstFighter() {
        // Applies only while runMode is still set; runLoadStep calls this before clearing
        // that flag.
        if (runMode) {
            npcs[0].spriteType = 0;
            npcs[0].imageIndex = indexOfName("s0");
            npcs[0].frameDelay = 4;
            npcs[0].speed = 4;
            npcs[0].frameIndex = 0;
        }
    }

    /**
     * Returns 0 to upperBound inclusive; randomUpTo(2) gives 0, 1 or 2. upperBound must not be -1,
     * because the modulus would then be 0.
     */
    public static int randomUpTo(final int upperBound) {
        return Math.abs(random.nextInt()) % (upperBound + 1);
    }

    /**
     * Opens screen 63 with the text and restarts its frame counter.
     */
    public static void showHelp(final String messageText) {
        GameCanvas.frameCounter = 0;
        GameCanvas.screenState = 63;
        GameCanvas.helpText = messageText;
    }

    public static void initSecondFighter() {
        npcs[0].spriteType = 42;
        npcs[0].imageIndex = indexOfName("s42");
        npcs[0].frameDelay = 2;
        npcs[0].speed = 2;
        npcs[0].frameIndex = 0;
    }

    /**
     * The frame count is doubled because updateFlash draws the flash only on odd counts. Example:
     * 3 gives 6 frames, 3 of them flashing. The doubled value is stored as a byte, so durations
     * above 63 do not fit.
     */
    static void setFlash(final int durationFrames, final int color) {
        flashFrames = (byte) (durationFrames * 2);
        flashColor = color;
    }

    /**
     * Adds moveStep (8) levels to every fighter, capped at 35 regardless of Fighter.levelCap. hp
     * and energy are refilled after updateStats, so the new maxima apply. The notice is queued
     * once per fighter.
     */
    static void levelUpFighters() {
        int i = 0;
        while (i < fighters.length) {
            final Fighter fighter = fighters[i];
            fighter.level += moveStep;
            fighters[i].level = (byte) Math.min(fighters[i].level, 35);
            fighters[i].updateStats();
            fighters[i].hp = fighters[i].maxHp;
            fighters[i].energy = fighters[i].maxEnergy;
            final String[] messageText = new String[1];
            messageText[0] = "队伍的等级提升了";
            GameCanvas.showNotice(messageText);
            ++i;
        }
    }

    /**
     * Returns the index of the first row whose count byte is 0, or array.length when every row is
     * used. Callers compare the result with maxRows or array.length.
     */
    public static byte findEmptyRow(final byte[][] array) {
        int i = 0;
        while (i < array.length) {
            if (array[i][0] == 0) {
                return (byte) i;
            }
            ++i;
        }
        return (byte) array.length;
    }

    /**
     * The id is narrowed to a byte and wrapped in a one-element array.
     */
    public static void queueEnemy(final int buffer) {
        queuedEnemies.addElement(new byte[]{(byte) buffer});
    }

    /**
     * Moves each later row up by one, copying contents rather than references, then zeroes the
     * last row. This keeps used rows packed, so findEmptyRow finds the first gap after them.
     * Example: rows A, B, C, D with index 1 become A, C, D, empty.
     */
    public static void removeRow(final int index, final byte[][] array) {
        if (index == array.length - 1) {
            int i = 0;
            while (i < array[i].length) {
                array[array.length - 1][i] = 0;
                ++i;
            }
        } else {
            int i = index;
            while (i < array.length - 1) {
                int j = 0;
                while (j < array[i].length) {
                    array[i][j] = array[i + 1][j];
                    ++j;
                }
                ++i;
            }
            int j = 0;
            while (j < array[j].length) {
                array[array.length - 1][j] = 0;
                ++j;
            }
        }
    }

    /**
     * The skills array is replaced, not grown in place, so a reference to the old array keeps the
     * old list.
     */
    public static void learnSkill(final Fighter fighter, final int skillId) {
        // lacksSkill returns true when the id is absent, so each id is appended at most once.
        if (lacksSkill(fighter, skillId)) {
            fighter.skills = appendByte(fighter.skills, (byte) skillId);
        }
    }

    public static void forgetSkill(final Fighter fighter, final int skillId) {
        // Drops the one copy of the id that learnSkill appended, keeping the others in order.
        if (!lacksSkill(fighter, skillId)) {
            final byte[] rest = new byte[fighter.skills.length - 1];
            int j = 0;
            int i = 0;
            while (i < fighter.skills.length) {
                // Example: skills [2, 5, 7] without 5. At i 0, 2 is copied and j becomes 1. At i
                // 1, 5 matches and j equals i, so it is skipped. At i 2, 7 is copied. The result
                // is [2, 7]. Once j lags behind i, any later 5 is kept.
                if (fighter.skills[i] != skillId || j < i) {
                    rest[j++] = fighter.skills[i];
                }
                ++i;
            }
            fighter.skills = rest;
        }
    }

    /**
     * A zero count does nothing, and a full table rejects the whole row even when stacking could
     * still fit. Kind 0 takes a row of its own. Other kinds add one unit at a time to the first
     * row that either matches kind and id with count under 99 or is empty, whichever comes first.
     */
    public static void mergeRow(byte[] newRow, final byte[][] array) {
        if (newRow[0] != 0) {
            if (findEmptyRow(array) == maxRows) {
                return;
            }
            if (newRow[1] == 0) {
                appendRow(newRow, array);
            } else {
                int i = 0;
                // Example: adding {3, 1, 4} while row 2 holds {98, 1, 4}. The first unit raises
                // row 2 to 99. The second starts the first empty row at {1, 1, 4}, and the third
                // finds that row and raises it to 2.
                while (i < newRow[0]) {
                    int j = 0;
                    while (j < array.length) {
                        if ((newRow[1] == array[j][1] && newRow[2] == array[j][2] && array[j][0] < 99) ||
                            array[j][0] == 0) {
                            final byte[] array2 = array[j];
                            ++array2[0];
                            array[j][1] = newRow[1];
                            array[j][2] = newRow[2];
                            break;
                        }
                        ++j;
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Divides the gap by steps with truncation toward zero; steps must not be 0. Example: (100,
     * 50) to (130, 50) over 10 steps gives (3, 0). When both parts truncate to 0, (1, 1) is
     * returned instead. So (100, 100) to (104, 102) over 10 steps moves by (1, 1), whatever the
     * direction to the target.
     */
    public static short[] computeStep(final int startX, final int startY, final int endX, final int endY, final int steps) {
        final short[] stepVector = new short[]{
                (short) ((endX - startX) / steps),
                (short) ((endY - startY) / steps)};
        if (stepVector[0] == 0 && stepVector[1] == 0) {
            stepVector[0] = 1;
            stepVector[1] = 1;
        }
        return stepVector;
    }

    /**
     * A name at position i in the list maps to image "head" plus i, so the sixth name maps to
     * head5. An unknown name, or a missing image, gives -1.
     */
    static short portraitIndexOf(final String skillName) {
        final String[] namesArray = new String[]{
                "东方羽",
                "叶啸兰",
                "冷月",
                "灵儿",
                "项义",
                "东方羽1"};

        int i = 0;
        while (i < namesArray.length) {
            if (skillName.equals(namesArray[i])) {
                return indexOfName(new StringBuffer().append("head").append(i).toString());
            }
            ++i;
        }
        return -1;
    }

    public static void endGame() {
        GameCanvas.setScreen((byte) 15);
        gameOver = true;
    }

    /**
     * Id 17 is stored and announced as id 1. The row is {count, 1, id} with count narrowed to a
     * byte, and mergeRow stacks it one unit at a time.
     */
    public static void obtainItem(final int itemId, final int count) {
        int id = itemId;
        if (itemId == 17) {
            id = 1;
        }
        final byte[] newRow = new byte[3];
        newRow[0] = (byte) count;
        newRow[1] = 1;
        newRow[2] = (byte) id;
        mergeRow(newRow, slotRows);
        final String[] messageText = new String[1];
        messageText[0] = new StringBuffer().append("得到").append(itemTable[id].label).append("X").append(count).toString();
        GameCanvas.showMessage(messageText);
    }

    public static void updateAura() {
        // Every third tick while runMode is set, an effect is queued at npc 0, not at
        // currentFighter.
        if (runMode && GameCanvas.tickCount % 3 == 0) {
            EffectQueue.addEntry(npcs[0].spawnX + 8, npcs[0].spawnY, 34, 0, npcs[0].spawnY + 29);
        }
    }

    /**
     * Returns a value from the inclusive range, with the bounds taken in either order; (5, 2)
     * gives 2 to 5. Equal bounds return min without drawing a random number.
     */
    public static int randomRange(int min, int max) {
        if (min != max) {
            if (min > max) {
                final int temp = min;
                min = max;
                max = temp;
            }
            min = Math.abs(random.nextInt()) % (max - min + 1) + min;
        }
        return min;
    }

    /**
     * Linear search of DrawQueue.imageNames. It returns the position of the first equal name, or
     * -1.
     */
    public static short indexOfName(final String name) {
        int i = 0;
        while (i < DrawQueue.imageNames.length) {
            if (name.equals(DrawQueue.imageNames[i])) {
                return (short) i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * The amount is added as given and always announced.
     */
    public static void addGold(final int amount) {
        gold += amount;
        final String[] messageText = new String[1];
        messageText[0] = new StringBuffer().append("得到金钱").append(amount).append("两").toString();
        GameCanvas.showMessage(messageText);
    }

    /**
     * Status slots and gauge are left unchanged, unlike resetFighters.
     */
    static void healAllFighters() {
        int i = 0;
        while (i < fighters.length) {
            fighters[i].hp = fighters[i].maxHp;
            fighters[i].energy = fighters[i].maxEnergy;
            ++i;
        }
    }

    /**
     * True when the first equipment row of fighter 0 has count 1 and id 5 or 6. Both ids are in
     * isSpecialEquip's list.
     */
    boolean leadHasSpecialEquip() {
        return fighters[0].equipment[0][0] == 1
                && (fighters[0].equipment[0][2] == 5 || fighters[0].equipment[0][2] == 6);
    }

    /**
     * Each marker not in state 4 gets an ellipse 14 by 6 under it and a 16 by 27 cell of image 7.
     * The cell's x offset is frame times 16, so frames 0 to 2 read x 0, 16 and 32. Depth is y plus
     * 30.
     */
    public void drawSpawnPoints() {
        if (spawnPoints == null || encountersStopped) {
            return;
        }
        int i = 0;
        while (i < spawnPoints.length) {
            if (spawnPoints[i][3] != 4) {
                drawEffect(spawnPoints[i][0], spawnPoints[i][1], 14, 6, 0, 30);
                final short frame = spawnPoints[i][5];
                DrawQueue.addImageRegion(7,
                        spawnPoints[i][0] - 8,
                        spawnPoints[i][1] - 4,
                        frame * 16,
                        0,
                        16,
                        27,
                        36,
                        (byte) 0, spawnPoints[i][1] + 30);
            }
            ++i;
        }
    }

    /**
     * Maps skill types 15 to 29 onto groups 0 to 6. Any other type falls into group 0, like 15, 16
     * and 20.
     */
    byte frameGroupOf(final byte skillType) {
        switch (skillType) {
            case 15:
            case 16:
            case 20:
                return 0;
            case 17:
                return 1;
            case 18:
            case 21:
                return 2;
            case 19:
                return 3;
            case 22:
            case 23:
            case 24:
            case 25:
                return 4;
            case 26:
                return 5;
            case 27:
            case 28:
            case 29:
                return 6;
            default:
                return 0;
        }
    }

    // A single-member party meets one or two enemies, a larger party two or three.
    int rollEnemyCount() {
        switch (party.length) {
            case 1:
                return randomRange(1, 2);
            default:
                return randomRange(2, 3);
        }
    }

    /**
     * Integer arithmetic truncates before the offset is added: (250, 30, 5) gives 75 + 5 = 80, and
     * (7, 50, 0) gives 3.
     */
    int percentOf(final int value, final int percent, final int offset) {
        return value * percent / 100 + offset;
    }

    /**
     * Type 1 clears every status slot from 0 on. Types 2 to 4 reset their own slot to a fresh
     * short[2], and type 7 resets slots 2, 3 and 4. Any other type changes nothing.
     */
    void clearBuff(final byte buffType, final Fighter fighter) {
        switch (buffType) {
            case 1:
                fighter.clearStatusFrom((byte) 0);
                break;
            case 2:
                fighter.status[2] = new short[2];
                break;
            case 3:
                fighter.status[3] = new short[2];
                break;
            case 4:
                fighter.status[4] = new short[2];
                break;
            case 7:
                fighter.status[4] = new short[2];
                fighter.status[2] = new short[2];
                fighter.status[3] = new short[2];
                break;
            default:
                break;
        }
    }

    /**
     * Plays a scripted effect sequence, one step per call. stepCounter counts the calls, and
     * addSpriteIfPhase and shakeAtStep fire only on their own step. When stepCounter reaches
     * actionCount, both reset and BattleController.phaseStep advances. A command with no case
     * keeps the current actionCount; if that is 0, the first call already ends the sequence.
     */
    public void playHitEffect(final int command, final int unused) {
        switch (command) {
            // On step 0 the 40 points are scattered across the view; every later step moves them.
            // Sprite 25 appears in two identical waves at steps 5 to 10 and 11 to 16, then sprite
            // 9 at step 25, with shakes at steps 8 and 27.
            case 1:
                actionCount = 35;
                if (stepCounter == 0) {
                    scatterPatrol();
                } else {
                    updatePatrol();
                }
                addSpriteIfPhase(5, 100, 152, 25, 0, 233);
                addSpriteIfPhase(6, 80, 90, 25, 0, 171);
                addSpriteIfPhase(6, 130, 120, 25, 0, 201);
                addSpriteIfPhase(7, 155, 160, 25, 0, 241);
                addSpriteIfPhase(8, 80, 135, 25, 0, 216);
                addSpriteIfPhase(8, 115, 110, 25, 0, 191);
                addSpriteIfPhase(9, 160, 78, 25, 0, 159);
                addSpriteIfPhase(9, 100, 78, 25, 0, 159);
                addSpriteIfPhase(10, 156, 128, 25, 0, 209);
                addSpriteIfPhase(10, 100, 135, 25, 0, 216);
                addSpriteIfPhase(11, 100, 152, 25, 0, 233);
                addSpriteIfPhase(12, 80, 90, 25, 0, 171);
                addSpriteIfPhase(12, 130, 120, 25, 0, 201);
                addSpriteIfPhase(13, 155, 160, 25, 0, 241);
                addSpriteIfPhase(14, 80, 135, 25, 0, 216);
                addSpriteIfPhase(14, 115, 110, 25, 0, 191);
                addSpriteIfPhase(15, 160, 78, 25, 0, 159);
                addSpriteIfPhase(15, 100, 78, 25, 0, 159);
                addSpriteIfPhase(16, 156, 128, 25, 0, 209);
                addSpriteIfPhase(16, 100, 135, 25, 0, 216);
                addSpriteIfPhase(25, 48, 210, 9, 0, 241);
                addSpriteIfPhase(25, 55, 140, 9, 0, 171);
                addSpriteIfPhase(25, 90, 184, 9, 0, 215);
                shakeAtStep(8, 12);
                shakeAtStep(27, 5);
                break;
            case 3:
                actionCount = 22;
                // The dim fill is queued on every step of this sequence, not only on the sprite
                // steps.
                drawBattleBackground(0, 15);
                addSpriteIfPhase(1, 114, 125, 12, 0, 171);
                addSpriteIfPhase(5, 114, 158, 12, 0, 185);
                addSpriteIfPhase(7, 114, 205, 12, 0, 241);
                break;
            case 12:
                actionCount = 15;
                // x is mirrored as viewWidth minus the slot x. This case reads
                // Fighter.slotPositions 0 to 10, so that table needs at least 11 entries.
                addSpriteIfPhase(1,
                        StageMap.viewWidth - Fighter.slotPositions[0][0],
                        Fighter.slotPositions[0][1],
                        5,
                        1,
                        Fighter.slotPositions[0][1] + 29);
                addSpriteIfPhase(3,
                        StageMap.viewWidth - Fighter.slotPositions[1][0],
                        Fighter.slotPositions[1][1],
                        5,
                        1,
                        Fighter.slotPositions[1][1] + 29);
                addSpriteIfPhase(4,
                        StageMap.viewWidth - Fighter.slotPositions[2][0],
                        Fighter.slotPositions[2][1],
                        5,
                        1,
                        Fighter.slotPositions[2][1] + 29);
                addSpriteIfPhase(5,
                        StageMap.viewWidth - Fighter.slotPositions[3][0],
                        Fighter.slotPositions[3][1],
                        5,
                        1,
                        Fighter.slotPositions[3][1] + 29);
                addSpriteIfPhase(5,
                        StageMap.viewWidth - Fighter.slotPositions[4][0],
                        Fighter.slotPositions[4][1],
                        5,
                        1,
                        Fighter.slotPositions[4][1] + 29);
                addSpriteIfPhase(5,
                        StageMap.viewWidth - Fighter.slotPositions[5][0],
                        Fighter.slotPositions[5][1],
                        5,
                        1,
                        Fighter.slotPositions[5][1] + 29);
                addSpriteIfPhase(6,
                        StageMap.viewWidth - Fighter.slotPositions[6][0],
                        Fighter.slotPositions[6][1],
                        5,
                        1,
                        Fighter.slotPositions[6][1] + 29);
                addSpriteIfPhase(7,
                        StageMap.viewWidth - Fighter.slotPositions[7][0],
                        Fighter.slotPositions[7][1],
                        5,
                        1,
                        Fighter.slotPositions[7][1] + 29);
                addSpriteIfPhase(8,
                        StageMap.viewWidth - Fighter.slotPositions[8][0],
                        Fighter.slotPositions[8][1],
                        5,
                        1,
                        Fighter.slotPositions[8][1] + 29);
                addSpriteIfPhase(9,
                        StageMap.viewWidth - Fighter.slotPositions[9][0],
                        Fighter.slotPositions[9][1],
                        5,
                        1,
                        Fighter.slotPositions[9][1] + 29);
                addSpriteIfPhase(10,
                        StageMap.viewWidth - Fighter.slotPositions[10][0],
                        Fighter.slotPositions[10][1],
                        5,
                        1,
                        Fighter.slotPositions[10][1] + 29);
                break;
        }
        // The counter moves after the sprites are queued, so the first call is step 0. An entry
        // for step 1 appears on the second call.
        ++stepCounter;
        if (stepCounter >= actionCount) {
            actionCount = 0;
            stepCounter = 0;
            advanceEpoch();
        }
    }

    public void consumeRow(final int rowIndex, final int amount, final byte nextState, final boolean triggerEvent) {
        final byte[] array = slotRows[rowIndex];
        array[0] -= (byte) amount;
        if (slotRows[rowIndex][0] <= 0) {
            removeRow(rowIndex, slotRows);
            if (triggerEvent) {
                GameCanvas.setScreen(nextState);
            }
        }
    }

    void addEffectEntry(final int startX, final int startY, final int endX, final int endY, final int direction) {
        effects.addElement(new int[]{
                startX,
                startY,
                endX,
                endY,
                direction,
                0});
    }

    public void drawEffect(final int x, final int y, final int width, final int height, final int frame, final int layer) {
        DrawQueue.addFilledRect((byte) 2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, frame, layer);
    }

    /**
     * Uses the same stepping as playHitEffect. Sprites are queued for every unit, but stepCounter
     * advances once per call, not once per unit. With an empty units array, actionCount is not
     * set.
     */
    public void playHitEffectOnTargets(final int command, final Fighter[] units, final int unused) {
        int i = 0;
        while (i < units.length) {
            // All cases place sprites at the unit's position with depth posY plus 31. Case 9
            // starts its first sprite 2 * 35 + 20 = 90 px above the unit.
            switch (command) {
                case 2:
                    actionCount = 10;
                    addSpriteIfPhase(1, units[i].posX + 130, units[i].posY - 20, 11, 0, units[i].posY + 31);
                    break;
                case 4:
                    actionCount = 15;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 13, 0, units[i].posY + 31);
                    break;
                case 5:
                    actionCount = 6;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 14, 0, units[i].posY + 31);
                    break;
                case 6:
                    actionCount = 12;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 18, 0, units[i].posY + 31);
                    break;
                case 7:
                    actionCount = 15;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 19, 0, units[i].posY + 31);
                    break;
                case 8:
                    actionCount = 11;
                    addSpriteIfPhase(1, units[i].posX - 15, units[i].posY - 10, 21, 0, units[i].posY + 31);
                    addSpriteIfPhase(4, units[i].posX + 5, units[i].posY - 5, 21, 0, units[i].posY + 31);
                    addSpriteIfPhase(6, units[i].posX - 3, units[i].posY + 2, 21, 0, units[i].posY + 31);
                    break;
                case 9:
                    actionCount = 10;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY - (2 * 35 + 20), 22, 0, units[i].posY + 31);
                    addSpriteIfPhase(3, units[i].posX, units[i].posY, 20, 0, units[i].posY + 31);
                    addSpriteIfPhase(3, units[i].posX, units[i].posY, 20, 1, units[i].posY + 31);
                    shakeAtStep(3, 5);
                    break;
                case 10:
                    actionCount = 9;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY - 15, 31, 0, units[i].posY + 31);
                    break;
                case 11:
                    actionCount = 10;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 10, 1, units[i].posY + 31);
                    addSpriteIfPhase(4, units[i].posX, units[i].posY, 10, 0, units[i].posY + 31);
                    break;
                case 13:
                    actionCount = 10;
                    addSpriteIfPhase(1, units[i].posX - 10, units[i].posY - 10, 15, 0, units[i].posY + 31);
                    addSpriteIfPhase(1, units[i].posX - 10, units[i].posY - 10, 2, 1, units[i].posY + 31);
                    addSpriteIfPhase(4, units[i].posX + 5, units[i].posY - 5, 15, 0, units[i].posY + 31);
                    addSpriteIfPhase(4, units[i].posX + 5, units[i].posY - 5, 2, 1, units[i].posY + 31);
                    addSpriteIfPhase(6, units[i].posX - 3, units[i].posY + 2, 15, 0, units[i].posY + 31);
                    addSpriteIfPhase(6, units[i].posX - 3, units[i].posY + 2, 2, 1, units[i].posY + 31);
                    break;
                case 14:
                    actionCount = 8;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 9, 1, units[i].posY + 31);
                    break;
                case 15:
                    actionCount = 15;
                    // The fill is queued once per unit on every call, so three targets queue it
                    // three times each step.
                    drawBattleBackground(0, 15);
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 16, 1, units[i].posY + 31);
                    addSpriteIfPhase(2, units[i].posX, units[i].posY, 16, 0, units[i].posY + 31);
                    addSpriteIfPhase(5, units[i].posX, units[i].posY + 10, 16, 1, units[i].posY + 31);
                    addSpriteIfPhase(6, units[i].posX, units[i].posY + 10, 16, 0, units[i].posY + 31);
                    addSpriteIfPhase(10, 0, units[i].posY - 17, 3, 0, units[i].posY + 31);
                    addSpriteIfPhase(10, 120, units[i].posY - 17, 3, 0, units[i].posY + 31);
                    addSpriteIfPhase(10, units[i].posX, units[i].posY, 2, 1, units[i].posY + 31);
                    addSpriteIfPhase(11, units[i].posX, units[i].posY, 2, 1, units[i].posY + 31);
                    addSpriteIfPhase(12, units[i].posX, units[i].posY, 2, 1, units[i].posY + 31);
                    addSpriteIfPhase(13, units[i].posX, units[i].posY, 2, 1, units[i].posY + 31);
                    break;
                case 16:
                    actionCount = 58;
                    drawBattleBackground(0, 15);
                    // Case 16 mirrors the sprite 25 waves of playHitEffect case 1 as viewWidth
                    // minus x, with layer 1. It then adds the case 6 and case 9 hits at steps 25
                    // to 39 and a last sprite at step 49.
                    addSpriteIfPhase(1, units[i].posX - 130, units[i].posY - 20, 11, 1, units[i].posY + 31);
                    addSpriteIfPhase(9, StageMap.viewWidth - 100, 152, 25, 1, 233);
                    addSpriteIfPhase(10, StageMap.viewWidth - 80, 90, 25, 1, 171);
                    addSpriteIfPhase(10, StageMap.viewWidth - 130, 120, 25, 1, 201);
                    addSpriteIfPhase(11, StageMap.viewWidth - 155, 160, 25, 1, 241);
                    addSpriteIfPhase(12, StageMap.viewWidth - 80, 135, 25, 1, 216);
                    addSpriteIfPhase(12, StageMap.viewWidth - 115, 110, 25, 1, 191);
                    addSpriteIfPhase(13, StageMap.viewWidth - 170, 78, 25, 1, 159);
                    addSpriteIfPhase(13, StageMap.viewWidth - 100, 78, 25, 1, 159);
                    addSpriteIfPhase(14, StageMap.viewWidth - 156, 128, 25, 1, 209);
                    addSpriteIfPhase(14, StageMap.viewWidth - 100, 135, 25, 1, 216);
                    addSpriteIfPhase(15, StageMap.viewWidth - 100, 152, 25, 1, 233);
                    addSpriteIfPhase(16, StageMap.viewWidth - 80, 90, 25, 1, 171);
                    addSpriteIfPhase(16, StageMap.viewWidth - 130, 120, 25, 1, 201);
                    addSpriteIfPhase(17, StageMap.viewWidth - 155, 160, 25, 1, 241);
                    addSpriteIfPhase(17, StageMap.viewWidth - 80, 135, 25, 1, 216);
                    addSpriteIfPhase(17, StageMap.viewWidth - 115, 110, 25, 1, 191);
                    addSpriteIfPhase(18, StageMap.viewWidth - 160, 78, 25, 1, 159);
                    addSpriteIfPhase(18, StageMap.viewWidth - 100, 78, 25, 1, 159);
                    addSpriteIfPhase(19, StageMap.viewWidth - 156, 128, 25, 1, 209);
                    addSpriteIfPhase(19, StageMap.viewWidth - 100, 135, 25, 1, 216);
                    shakeAtStep(11, 12);
                    addSpriteIfPhase(25, units[i].posX, units[i].posY, 18, 0, units[i].posY + 31);
                    addSpriteIfPhase(37, units[i].posX, units[i].posY - (2 * 35 + 20), 22, 0, units[i].posY + 31);
                    addSpriteIfPhase(39, units[i].posX, units[i].posY, 20, 0, units[i].posY + 31);
                    addSpriteIfPhase(39, units[i].posX, units[i].posY, 20, 1, units[i].posY + 31);
                    shakeAtStep(39, 5);
                    addSpriteIfPhase(49, StageMap.viewWidth - 15, 140, 27, 1, 171);
                    addSpriteIfPhase(49, StageMap.viewWidth + 10, 170, 27, 1, 201);
                    addSpriteIfPhase(49, StageMap.viewWidth - 30, 210, 27, 1, 241);
                    break;
                case 17:
                    actionCount = 11;
                    addSpriteIfPhase(1, units[i].posX, units[i].posY, 16, 1, units[i].posY + 31);
                    addSpriteIfPhase(2, units[i].posX, units[i].posY, 16, 0, units[i].posY + 31);
                    addSpriteIfPhase(5, units[i].posX, units[i].posY, 21, 0, units[i].posY + 31);
                    break;
            }
            ++i;
        }
        ++stepCounter;
        if (stepCounter >= actionCount) {
            actionCount = 0;
            stepCounter = 0;
            advanceEpoch();
        }
    }

    // Costs are halved while the unlock with id 82 is owned.
    void applySkillCost(final Fighter fighter, final ActionData skill) {
        damageScale = (byte) (!SmsPayPrompt.isServerConnected(GameCanvas.menuHandler.replaceBytes(82)) ? 2 : 1);
        // Costs use integer division: an hpCost of 15 at scale 2 takes 7.
        fighter.hp -= skill.hpCost / damageScale;
        fighter.energy -= skill.energyCost / damageScale;
        fighter.gauge -= skill.gaugeCost / damageScale;
        // hp never drops below 1 from a cost. energy and gauge stop at 0.
        fighter.hp = Math.max(1, fighter.hp);
        fighter.energy = Math.max(0, fighter.energy);
        fighter.gauge = (byte) Math.max(0, fighter.gauge);
    }

    /**
     * Only for NPCs of sprite type 0. Each tick it switches between transform 0 at x minus 10 and
     * transform 1 at x minus 7, using the region in frameTable[3] of image 151.
     */
    public void drawNpcMarker(final Npc npc) {
        if (npc.spriteType == 0) {
            final byte frame = (byte) (GameCanvas.tickCount % 2);
            DrawQueue.addImageBytes(151,
                    npc.spawnX + 8 + ((frame == 0) ? -18 : -15),
                    npc.spawnY - 4,
                    frameTable[3],
                    36,
                    (frame == 0) ? (byte) 0 : 1,
                    npc.spawnY + 29);
        }
    }

    /**
     * When fieldReady is false, a dark fill with value 10 takes the place of the map render. The
     * overlays, markers and the canvas overlay are queued after it.
     */
    public void paint(final Graphics graphics) {
        paintNpcs(graphics);
        if (fieldReady) {
            gameView.render(graphics);
        } else {
            drawBattleBackground(0, 10);
        }
        drawFieldOverlay(graphics, StageMap.scrollX, StageMap.scrollY);
        drawSpawnPoints();
        if (showOverlay) {
            GameCanvas.paintOverlay();
        }
    }

    /**
     * The banner shows whenever showingMapName is set. The two 29 px halves of image 217 appear in
     * the bottom corners only on screen 7 with a ready scene.
     */
    final void drawFieldOverlay(final Graphics graphics, final int mapX, final int mapY) {
        if (showingMapName) {
            drawTitleBanner(mapX, mapY);
        }
        // The corner icons need both screen 7 and SceneLoader.controlEnabled; the banner above
        // does not.
        if (GameCanvas.screenState != 7 || !SceneLoader.controlEnabled) {
            return;
        }
        DrawQueue.addImageRegion(217,
                mapX + 2,
                mapY + StageMap.viewHeight - 2,
                0,
                0,
                29,
                15,
                36,
                (byte) 0,
                9999);
        DrawQueue.addImageRegion(217,
                mapX + StageMap.viewWidth - 31,
                mapY + StageMap.viewHeight - 2,
                29,
                0,
                29,
                15,
                36,
                (byte) 0,
                9999);
    }

    /**
     * Costs are divided by damageScale as in applySkillCost, and damageScale is rewritten as a
     * side effect. Mode 0 is never castable. Once the costs are met, mode 3 works anywhere, mode 2
     * only in battle and mode 1 only outside it. Any other mode gives false, for example mode 2
     * with inBattle false.
     */
    public boolean canCastSkill(final Fighter fighter, final ActionData skill, final boolean inBattle) {
        damageScale = (byte) (!SmsPayPrompt.isServerConnected(GameCanvas.menuHandler.replaceBytes(82)) ? 2 : 1);
        return skill.mode != 0 && fighter.hp >= skill.hpCost / damageScale
                && fighter.energy >= skill.energyCost / damageScale && fighter.gauge >= skill.gaugeCost / damageScale
                ? skill.mode == 3 ? true : inBattle ? skill.mode == 2 : skill.mode == 1 : false;
    }

    /**
     * Categories 3 and 4 need specialSkillsEnabled; every other category is always available.
     */
    boolean isSkillAvailable(final ActionData skill) {
        return skill.category != 4 && skill.category != 3 || specialSkillsEnabled;
    }

    /**
     * Compares with maxRows rather than array.length; for the 48-row inventory both are 48.
     */
    public boolean hasEmptyRow(final byte[][] array) {
        return findEmptyRow(array) != maxRows;
    }

    /**
     * Format: a short record count, then for each record a length byte followed by that many
     * shorts. A missing resource gives null. A read error is printed and the array is returned
     * with the rows not yet read left null.
     */
    public short[][] loadSpawnData(final String resourceName) {
        final InputStream resource = ContextHolder.getResourceAsStream(this.getClass(), resourceName);
        if (resource == null) {
            return null;
        }
        final DataInputStream dis = new DataInputStream(resource);
        short[][] result = null;
        try {
            final short targets = dis.readShort();
            result = new short[targets][];
            int i = 0;
            while (i < targets) {
                final byte len = dis.readByte();
                result[i] = new short[len];
                int j = 0;
                while (j < len) {
                    result[i][j] = dis.readShort();
                    ++j;
                }
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets new-game defaults: scene 53, an empty 48-row inventory, no gold, a one-member party of
     * fighter 0 and cleared scene flags and NPC start positions. gold becomes 0 here, not the 200
     * set when the class loads. Fighters and npcs are left unchanged.
     */
    public void resetState() {
        spawnX = -1;
        spawnY = -1;
        spawnDir = -1;
        sceneId = 53;
        gameOver = false;
        encountersStopped = false;
        slotRows = new byte[48][3];
        maxRows = 48;
        runMode = false;
        SceneLoader.flags = new short[250];
        SceneLoader.npcInitPositions = new short[10][3];
        gold = 0;
        party = new byte[1];
        GameMain.currentFighter = GameMain.party[0];
        BattleController.scriptedBattle = false;
    }

    /**
     * Returns the first visible NPC, other than the controlled one, whose tile is (x, y). The
     * result is -1 when there is only one NPC or SceneLoader.controlEnabled is false.
     */
    public int npcIndexAt(final int x, final int y) {
        if (npcs.length > 1 && SceneLoader.controlEnabled) {
            int i = 0;
            while (i < npcs.length) {
                if (i != currentFighter && npcs[i].visible) {
                    if (x == npcs[i].tileX && y == npcs[i].tileY) {
                        return i;
                    }
                }
                ++i;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Equipment ids 5, 6, 24, 26, 36 and 46. loadEquipment marks entries whose first field matches
     * one of them as inactive.
     */
    boolean isSpecialEquip(final int animId) {
        return animId == 5 || animId == 6 || animId == 24 || animId == 26 || animId == 36 || animId == 46;
    }

    /**
     * Reads "/data/b" plus mapId plus ".bin" and keeps fields 1, 2 and 4 of each record; fields 0
     * and 3 are not read. spawnPoints is cleared first, so a missing file leaves the map without
     * markers. Each record needs at least 5 shorts.
     */
    public void loadMapSpawns() {
        spawnPoints = null;
        final short[][] rawData = loadSpawnData(new StringBuffer().append("/data/b").append(gameView.mapId).append(
                ".bin").toString());
        if (rawData == null) {
            return;
        }
        spawnPoints = new short[rawData.length][8];
        int i = 0;
        while (i < spawnPoints.length) {
            spawnPoints[i][0] = rawData[i][1];
            spawnPoints[i][1] = rawData[i][2];
            // A field 4 of -1 makes a waiting marker (state 0). Any other value is a walk
            // direction: state 1, with a random step count 0 to 12.
            if (rawData[i][4] == -1) {
                spawnPoints[i][2] = 0;
                spawnPoints[i][3] = 0;
            } else {
                spawnPoints[i][2] = rawData[i][4];
                spawnPoints[i][3] = 1;
                spawnPoints[i][4] = (short) randomUpTo(12);
                // Directions 0 and 2 start moved 4 px per step already counted. Example: direction
                // 0 with step count 5 starts at x + 20, so the run ends 52 px from the file
                // position, as updateEncounters walks it. Directions 1 and 3 start at the file
                // position.
                switch (spawnPoints[i][2]) {
                    case 0:
                        final short[] array = spawnPoints[i];
                        array[0] += (short) (spawnPoints[i][4] * 4);
                        break;
                    case 2:
                        final short[] array3 = spawnPoints[i];
                        array3[1] += (short) (spawnPoints[i][4] * 4);
                        break;
                }
            }
            spawnPoints[i][5] = (short) randomUpTo(2);
            ++i;
        }
    }

    /**
     * Counts every row with count 0, wherever it sits, while findEmptyRow stops at the first one.
     */
    byte countEmptyRows() {
        byte count = 0;
        int i = 0;
        while (i < slotRows.length) {
            if (slotRows[i][0] == 0) {
                ++count;
            }
            ++i;
        }
        return count;
    }

    void updateFighters() {
        int i = 0;
        while (i < 4) {
            fighters[i].updateStats();
            ++i;
        }
    }

    /**
     * The fill reaches 20 px above and 20 px below the view, more than the 4 px offset of the
     * screen shake.
     */
    void drawBattleBackground(final int color, final int opacity) {
        DrawQueue.addFilledShape((byte) 1, StageMap.scrollX, StageMap.scrollY - 20, StageMap.viewWidth,
                                     StageMap.viewHeight + 40, true, 20, color,
                opacity);
    }

    /**
     * tickCount mod 4 picks one of four frames. Each frame pairs an x,y offset with a region of
     * image 39.
     */
    void drawShadow(final int x, final int y, final int layer) {
        final int tick = GameCanvas.tickCount % 4;
        final byte[][] shadowOffsets = {
                {
                        -7,
                        -7,
                        -6,
                        -8
                },
                {
                        5,
                        8,
                        7,
                        7
                }
        };
        final byte[][] shadowRegions = {
                {
                        0,
                        2,
                        15,
                        13
                },
                {
                        15,
                        0,
                        15,
                        17
                },
                {
                        30,
                        2,
                        13,
                        14
                },
                {
                        43,
                        1,
                        17,
                        15
                }
        };
        DrawQueue.addImageBytes(39, x + shadowOffsets[0][tick], y + shadowOffsets[1][tick], shadowRegions[tick], 36,
                                (byte) 0, layer);
    }

    /**
     * Places every walker in a box 160 px wide centred on the NPC's x, from 100 px above to 20 px
     * below its y. Frames are random 0 to 3 and speeds 2 to 6; a walker placed again later gets
     * speed 4 to 6.
     */
    public void initRandomWalkers(final Npc npc) {
        int i = 0;
        while (i < randomWalkers.length) {
            randomWalkers[i][0] = (short) randomRange(npc.spawnX - 80, npc.spawnX + 80);
            randomWalkers[i][1] = (short) randomRange(npc.spawnY - 100, npc.spawnY + 20);
            randomWalkers[i][2] = (short) randomUpTo(3);
            randomWalkers[i][3] = (short) randomRange(2, 6);
            ++i;
        }
    }

    /**
     * Enemies are rolled before the screen changes, so pendingEnemies is ready for startBattle.
     * Escape is allowed, defeat is not, there is no pending event and the battle is not scripted.
     * Music track 4 starts.
     */
    public void triggerEncounter() {
        rollEnemies();
        npcs[currentFighter].setAction(-1);
        BattleController.escapeAllowed = true;
        BattleController.defeatAllowed = false;
        BattleController.pendingEvent = -1;
        BattleController.scriptedBattle = false;
        GameCanvas.setScreen((byte) 23);
        canvas.soundController.playTrack(4, -1);
    }

    /**
     * A null npcs is skipped, as in paintNpcs.
     */
    public void updateNpcs() {
        if (npcs != null) {
            int i = 0;
            while (i < npcs.length) {
                npcs[i].tick();
                ++i;
            }
        }
    }

    /**
     * Base is 3(L + 1) + 4(L - 1)L. It is multiplied by 3/2 from level 6 and doubled from level
     * 20. Examples: level 5 gives 98, level 6 gives 141 * 3 / 2 = 211, level 20 gives 1583 * 2 =
     * 3166. The result fits a short up to level 64 (32646).
     */
    public short expToNextLevel(final int level) {
        if (level >= 20) {
            return (short) ((3 * (level + 1) + 4 * (level - 1) * level) * 2);
        }
        if (level >= 6) {
            return (short) ((3 * (level + 1) + 4 * (level - 1) * level) * 3 / 2);
        }
        return (short) (3 * (level + 1) + 4 * (level - 1) * level);
    }

    public void updateCamera() {
        // scrollY moves 4 px down on even counts and 4 px up on odd counts. A timer of 12 gives
        // six moves each way over twelve frames.
        if (shakeTimer > 0) {
            shakeTimer--;
            if (shakeTimer % 2 == 0) {
                StageMap.scrollY += 4;
            } else {
                StageMap.scrollY -= 4;
            }
        }
        // scrollY is kept between -4 and the map height in pixels minus the view height.
        StageMap.scrollY = (short) Math.max(StageMap.scrollY, -4);
        StageMap.scrollY = (short) Math.min(StageMap.scrollY,
                                            StageMap.mapSize[1] * StageMap.tileHeight - StageMap.viewHeight);
    }

    /**
     * Only NPCs of sprite type 2 have walkers.
     */
    public void updateRandomWalkers(final Npc npc) {
        if (npc.spriteType != 2) {
            return;
        }
        int i = 0;
        while (i < randomWalkers.length) {
            final short[] array = randomWalkers[i];
            array[1] -= randomWalkers[i][3];
            // Each walker rises by its speed every call. Once it is 100 px or more above the NPC,
            // it is placed again in the starting box.
            if (randomWalkers[i][1] <= npc.spawnY - 100) {
                randomWalkers[i][0] = (short) randomRange(npc.spawnX - 80, npc.spawnX + 80);
                randomWalkers[i][1] = (short) randomRange(npc.spawnY - 100, npc.spawnY + 20);
                randomWalkers[i][2] = (short) randomUpTo(3);
                randomWalkers[i][3] = (short) randomRange(4, 6);
            }
            DrawQueue.addImageBytes(6,
                    randomWalkers[i][0],
                    randomWalkers[i][1],
                    spriteFrames[randomWalkers[i][2]],
                    36,
                    (byte) 0,
                    npc.spawnY + 31);
            ++i;
        }
    }

    /**
     * Format: a short count, then 4 bytes per entry. A missing resource gives null; a read error
     * returns the array with the rows not yet read left zero.
     */
    public byte[][] loadSpriteFrames(final String resourceName) {
        final InputStream resource = ContextHolder.getResourceAsStream(this.getClass(), resourceName);
        if (resource == null) {
            return null;
        }
        byte[][] result = null;
        try {
            final DataInputStream dis = new DataInputStream(resource);
            result = new byte[dis.readShort()][4];
            int i = 0;
            while (i < result.length) {
                result[i][0] = dis.readByte();
                result[i][1] = dis.readByte();
                result[i][2] = dis.readByte();
                result[i][3] = dis.readByte();
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("not find file:").append(resourceName).toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each record is: level byte; label and description as a short length plus UTF-8 bytes; then
     * count, targetKind, mode and stage bytes; hpFlat and energyFlat shorts; gaugeFlat, the three
     * percent bytes, hp, unitSize, rank, tier, lives and cureType bytes; a price short; and a
     * timer byte. On error the message is printed and later entries stay null.
     */
    public void loadItems() {
        final DataInputStream dis = new DataInputStream(
                ContextHolder.getResourceAsStream(this.getClass(), "item.dat"));
        try {
            itemTable = new ItemRecord[dis.readShort()];
            int i = 0;
            while (i < itemTable.length) {
                itemTable[i] = new ItemRecord(this);
                itemTable[i].level = dis.readByte();
                final byte[] buffer = new byte[dis.readShort()];
                dis.readFully(buffer);
                itemTable[i].label = new String(buffer, "UTF-8");
                final byte[] buffer2 = new byte[dis.readShort()];
                dis.readFully(buffer2);
                itemTable[i].description = new String(buffer2, "UTF-8");
                itemTable[i].count = dis.readByte();
                itemTable[i].targetKind = dis.readByte();
                itemTable[i].mode = dis.readByte();
                itemTable[i].stage = dis.readByte();
                itemTable[i].hpFlat = dis.readShort();
                itemTable[i].energyFlat = dis.readShort();
                itemTable[i].gaugeFlat = dis.readByte();
                itemTable[i].hpPercent = dis.readByte();
                itemTable[i].energyPercent = dis.readByte();
                itemTable[i].gaugePercent = dis.readByte();
                itemTable[i].hp = dis.readByte();
                itemTable[i].unitSize = dis.readByte();
                itemTable[i].rank = dis.readByte();
                itemTable[i].tier = dis.readByte();
                itemTable[i].lives = dis.readByte();
                itemTable[i].cureType = dis.readByte();
                itemTable[i].price = dis.readShort();
                itemTable[i].timer = dis.readByte();
                itemTable[i].active = true;
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("item data error!");
        }
    }

    /**
     * The camera aims half a tile right of and half a tile above the controlled NPC, using
     * tileWidth for both axes. Shake and clamping in updateCamera come after scrollTo in the same
     * frame.
     */
    public void updateWorld() {
        updateNpcs();
        if (!cameraFixed) {
            cameraX = npcs[currentFighter].offsetX + StageMap.tileWidth / 2;
            cameraY = npcs[currentFighter].offsetY - StageMap.tileWidth / 2;
        }
        gameView.scrollTo(cameraX, cameraY);
        updateCamera();
    }

    /**
     * Each record is: category short; name and description as length-prefixed UTF-8; seven bytes
     * and cooldown short and priority byte; two comma-separated integer lists; hitEffect byte;
     * three cost shorts; and effectId byte. The literal NULL leaves a list null.
     */
    public void loadSkills() {
        final DataInputStream dis = new DataInputStream(
                ContextHolder.getResourceAsStream(this.getClass(), "skill.dat"));
        try {
            skillTable = new ActionData[dis.readShort()];
            int i = 0;
            while (i < skillTable.length) {
                skillTable[i] = new ActionData(this);
                skillTable[i].category = dis.readShort();
                final byte[] buffer = new byte[dis.readShort()];
                dis.readFully(buffer);
                skillTable[i].name = new String(buffer, "UTF-8");
                final byte[] buffer2 = new byte[dis.readShort()];
                dis.readFully(buffer2);
                skillTable[i].description = new String(buffer2, "UTF-8");
                skillTable[i].targetKind = dis.readByte();
                skillTable[i].mode = dis.readByte();
                skillTable[i].actionType = dis.readByte();
                skillTable[i].statIndex = dis.readByte();
                skillTable[i].chance = dis.readByte();
                skillTable[i].value = dis.readByte();
                skillTable[i].turns = dis.readByte();
                skillTable[i].cooldown = dis.readShort();
                skillTable[i].priority = dis.readByte();
                final byte[] buffer3 = new byte[dis.readShort()];
                dis.readFully(buffer3);
                final String reqItemsStr = new String(buffer3, "UTF-8");
                if (reqItemsStr.equals("NULL")) {
                    skillTable[i].frames = null;
                } else {
                    final String[] params = EventScript.splitTokens(reqItemsStr, ",");
                    skillTable[i].frames = new byte[params.length];
                    int k = 0;
                    while (k < params.length) {
                        skillTable[i].frames[k] = (byte) EventScript.parseInt(params[k]);
                        ++k;
                    }
                }
                final byte[] buffer4 = new byte[dis.readShort()];
                dis.readFully(buffer4);
                final String reqSkillsStr = new String(buffer4, "UTF-8");
                if (reqSkillsStr.equals("NULL")) {
                    skillTable[i].values = null;
                } else {
                    final String[] skillParams = EventScript.splitTokens(reqSkillsStr, ",");
                    skillTable[i].values = new short[skillParams.length];
                    int l = 0;
                    while (l < skillParams.length) {
                        skillTable[i].values[l] = (short) EventScript.parseInt(skillParams[l]);
                        ++l;
                    }
                }
                skillTable[i].hitEffect = dis.readByte();
                skillTable[i].hpCost = dis.readShort();
                skillTable[i].energyCost = dis.readShort();
                skillTable[i].gaugeCost = dis.readShort();
                skillTable[i].effectId = dis.readByte();
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("skill data error!");
        }
    }

    /**
     * Records the fighter's current position as the spawn point, so the next load puts it back
     * here. Then it starts the battle with the party and pendingEnemies. phaseStep and turnIndex
     * are reset before setState(-1).
     */
    public void startBattle() {
        setSpawnPoint(npcs[currentFighter].spawnX, npcs[currentFighter].spawnY, npcs[currentFighter].facing,
                      npcs[currentFighter].visible);
        gameView.preloadBattleBackground();
        controller.initBattle(party, pendingEnemies);
        BattleController.phaseStep = 0;
        BattleController.turnIndex = 0;
        controller.setState((byte) -1);
    }

    /**
     * The duration is narrowed to a byte before it is stored.
     */
    void shakeAtStep(final int step, final int duration) {
        if (stepCounter == step) {
            shakeTimer = (byte) duration;
        }
    }

    /**
     * Queues the dim fill, then for each particle a colour line of width radius and, when radius
     * is positive, a shorter line of width radius/2 + radius/4. Example: a particle size of 2 with
     * baseLevel 8 gives radius 9 and an inner width of 4 + 2 = 6.
     */
    public void drawAuraParticles(final int offsetX, final int offsetY, final int layer) {
        drawBattleBackground(0, layer);
        final int keepLow = scrollOffset >> 1;
        int i = 0;
        while (i < 20) {
            final int radius = spawnTimers[i] - 1 + baseLevel;
            DrawQueue.addFilledShape((byte) 1, spawnPos[i][0], spawnPos[i][1] + keepLow, radius, 1, true, 20, 33023,
                                         layer);
            if (radius > 0) {
                DrawQueue.addFilledShape((byte) 1, spawnPos[i][0], spawnPos[i][1] + keepLow,
                        (radius >> 1) + (radius >> 2), 1, true, 20, 16777215, layer);
            }
            ++i;
        }
    }

    /**
     * The entry is queued only on the exact step. A sequence called past that step does not queue
     * it again.
     */
    void addSpriteIfPhase(final int matchStep, final int x, final int y, final int tier, final int layer, final int depth) {
        if (stepCounter == matchStep) {
            EffectQueue.addEntry(x, y, tier, layer, depth);
        }
    }

    /**
     * Only for sprite type 0. tickCount mod 3 picks a region of image 151, drawn once at x minus
     * 19 and once mirrored at x plus 8, so the two halves face each other.
     */
    public void drawExpGain(final Npc npc) {
        if (npc.spriteType == 0) {
            final byte frame = (byte) (GameCanvas.tickCount % 3);
            DrawQueue.addImageBytes(151, npc.spawnX + 8 - 27, npc.spawnY - 4, frameTable[frame], 36, (byte) 0,
                    npc.spawnY + 29);
            DrawQueue.addImageBytes(151, npc.spawnX + 8, npc.spawnY - 4, frameTable[frame], 36, (byte) 1,
                    npc.spawnY + 29);
        }
    }

    public void paintNpcs(final Graphics g) {
        if (npcs != null) {
            int i = 0;
            while (i < npcs.length) {
                npcs[i].render();
                ++i;
            }
        }
    }

    /**
     * Format: a byte group count, then for each group an index byte, a row-count byte and 7 bytes
     * per row. The result always has 15 slots, and slots missing from the file stay null. An index
     * of 15 or more fails the read, which is printed, and the partial result is returned.
     */
    public byte[][][] loadMapMasks(final String resourceName) {
        final InputStream resource = ContextHolder.getResourceAsStream(this.getClass(), resourceName);
        if (resource == null) {
            return null;
        }
        byte[][][] result = null;
        try {
            final DataInputStream dis = new DataInputStream(resource);
            final int len = dis.readByte();
            result = new byte[15][][];
            int i = 0;
            while (i < len) {
                final byte index = dis.readByte();
                result[index] = new byte[dis.readByte()][7];
                int j = 0;
                while (j < result[index].length) {
                    int k = 0;
                    while (k < 7) {
                        result[index][j][k] = dis.readByte();
                        ++k;
                    }
                    ++j;
                }
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("not find file:").append(resourceName).toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Forwards the action code to the controlled NPC's handleKey.
     */
    public void addNpcBuffer(final int actionType) {
        npcs[currentFighter].handleKey(actionType);
    }

    // Picks the enemies of the next encounter from the current map's table.
    void rollEnemies() {
        pendingEnemies = null;
        pendingEnemies = new byte[rollEnemyCount()];
        int i = 0;
        while (i < pendingEnemies.length) {
            // gameView.enemyIds must not be empty. Any index may be picked, so the same enemy can
            // appear more than once.
            pendingEnemies[i] = gameView.enemyIds[randomUpTo(gameView.enemyIds.length - 1)];
            ++i;
        }
    }

    /**
     * Replaces the fighter array with four new fighters, each loading its data by index 0 to 3.
     */
    public void createFighters() {
        fighters = new Fighter[4];
        int i = 0;
        while (i < 4) {
            fighters[i] = new Fighter(this);
            fighters[i].loadUnit((byte) i);
            ++i;
        }
    }

    /**
     * Each record gives a type id byte, a name, a comma-separated skill list or NULL, and 20
     * stats. Stats 0, 1 and 9 to 17 are read as bytes; stats 2 to 8 and 18 as shorts; stat 19 as a
     * byte. The read order must match the file exactly.
     */
    public void loadFighters() {
        final DataInputStream dis = new DataInputStream(
                ContextHolder.getResourceAsStream(this.getClass(), "fighter.dat"));
        try {
            final short count = dis.readShort();
            SpriteData.fighterNames = new String[count];
            SpriteData.fighterSkills = new byte[count][];
            SpriteData.fighterStats = new short[count][20];
            SpriteData.fighterTypeIds = new byte[count];
            int i = 0;
            while (i < count) {
                SpriteData.fighterTypeIds[i] = dis.readByte();
                final byte[] buffer = new byte[dis.readShort()];
                dis.readFully(buffer);
                SpriteData.fighterNames[i] = new String(buffer, "UTF-8");
                final byte[] buffer2 = new byte[dis.readShort()];
                dis.readFully(buffer2);
                final String skillIdsStr = new String(buffer2, "UTF-8");
                if (skillIdsStr.equals("NULL")) {
                    SpriteData.fighterSkills[i] = null;
                } else {
                    final String[] params = EventScript.splitTokens(skillIdsStr, ",");
                    SpriteData.fighterSkills[i] = new byte[params.length];
                    int k = 0;
                    while (k < params.length) {
                        SpriteData.fighterSkills[i][k] = (byte) EventScript.parseInt(params[k]);
                        ++k;
                    }
                }
                SpriteData.fighterStats[i][0] = (short) dis.readByte();
                SpriteData.fighterStats[i][1] = (short) dis.readByte();
                SpriteData.fighterStats[i][2] = dis.readShort();
                SpriteData.fighterStats[i][3] = dis.readShort();
                SpriteData.fighterStats[i][4] = dis.readShort();
                SpriteData.fighterStats[i][5] = dis.readShort();
                SpriteData.fighterStats[i][6] = dis.readShort();
                SpriteData.fighterStats[i][7] = dis.readShort();
                SpriteData.fighterStats[i][8] = dis.readShort();
                SpriteData.fighterStats[i][9] = (short) dis.readByte();
                SpriteData.fighterStats[i][10] = (short) dis.readByte();
                SpriteData.fighterStats[i][11] = (short) dis.readByte();
                SpriteData.fighterStats[i][12] = (short) dis.readByte();
                SpriteData.fighterStats[i][13] = (short) dis.readByte();
                SpriteData.fighterStats[i][14] = (short) dis.readByte();
                SpriteData.fighterStats[i][15] = (short) dis.readByte();
                SpriteData.fighterStats[i][16] = (short) dis.readByte();
                SpriteData.fighterStats[i][17] = (short) dis.readByte();
                SpriteData.fighterStats[i][18] = dis.readShort();
                SpriteData.fighterStats[i][19] = (short) dis.readByte();
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("fighter data error!");
        }
    }

    // On map 5 with the first story flag unset, the lead fighter starts over at level 1 without equipment.
    void startTutorial() {
        if (gameView.mapId == 5 && SceneLoader.flags[0] == 0) {
            fighters[0].level = 1;
            fighters[0].equipment = new byte[3][3];
            fighters[0].updateStats();
            // Refills hp and energy of every fighter after updateStats has set the new maxima.
            healAllFighters();
        }
    }

    /**
     * Per-frame field step: common events first, then markers, then NPC movement and camera, then
     * the level cap, then the aura.
     */
    public void updateFrame() {
        SceneLoader.updateCommonEvents();
        updateEncounters();
        updateWorld();
        // Recomputed every frame: 35 unless pay point type 20 is still unpaid, then 12.
        // runLoadStep phase 1 sets it the same way.
        Fighter.levelCap = (byte) (!SmsPayPrompt.isServerConnected(GameCanvas.menuHandler.replaceBytes(20)) ? 35 : 12);
        updateAura();
    }

    /**
     * Places 20 particles at random points in a 240 by 320 area from the current scroll position.
     * Sizes are 1 to 3 plus baseLevel, so 9 to 11 with baseLevel 8.
     */
    public void spawnParticles() {
        spawnPos = new short[20][2];
        spawnTimers = new byte[20];
        int i = 0;
        while (i < 20) {
            spawnPos[i][0] = (short) (randomUpTo(9999) % 240 + StageMap.scrollX);
            spawnPos[i][1] = (short) (randomUpTo(9999) % 320 + StageMap.scrollY);
            spawnTimers[i] = (byte) (randomUpTo(9999) % 3 + 1 + baseLevel);
            ++i;
        }
    }

    /**
     * One Npc per line of SceneLoader.npcLines. When that list is null, the previous npcs array
     * stays in place.
     */
    public void createNpcs() {
        if (SceneLoader.npcLines != null) {
            npcs = new Npc[SceneLoader.npcLines.length];
            int i = 0;
            while (i < SceneLoader.npcLines.length) {
                npcs[i] = new Npc(this, SceneLoader.npcLines[i]);
                ++i;
            }
        } else {
            System.out.println("Load npc Data Fail");
        }
    }

    /**
     * Asks the controlled NPC to stop.
     */
    public void refreshNpc(final int unused) {
        npcs[currentFighter].requestStop();
    }

    /**
     * Slides the map-name banner in from 30 px above over 7 frames, holds it for 20 frames and
     * slides it out over 7. After all 34 entries, bannerFrame resets and the banner hides.
     */
    void drawTitleBanner(final int mapX, final int mapY) {
        final byte[] bannerOffsets = {
                -30,
                -24,
                -20,
                -16,
                -12,
                -8,
                -4,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                -4,
                -8,
                -12,
                -16,
                -20,
                -24,
                -30};
        final byte textLength = (byte) gameView.mapName.length();
        // The panel is 20 px per character plus 16, so a 4-character name gives 96 px. The text is
        // centred at half that width, here mapX + 50.
        canvas.drawFramedPanel((short) 200, canvas.frameSprites, mapX + 2, mapY + 2 +
                                                                                             bannerOffsets[
                                                                                                     bannerFrame],
                textLength * 20 + 16,
                24,
                15062383,
                4000,
                false);
        DrawQueue.addString((byte) 4,
                gameView.mapName,
                mapX + 2 + (textLength * 20 + 16) / 2,
                mapY + 4 +
                10 +
                bannerOffsets[
                        bannerFrame],
                33,
                0,
                4000);
        ++bannerFrame;
        if (bannerFrame >= bannerOffsets.length) {
            bannerFrame = 0;
            showingMapName = false;
        }
    }

    /**
     * Format: a byte count, then for each entry a byte n followed by 5 * n bytes. n = 3 reads 15
     * bytes.
     */
    public byte[][] loadFrameBytes(final String resourceName) {
        final InputStream resource = ContextHolder.getResourceAsStream(this.getClass(), resourceName);
        if (resource == null) {
            return null;
        }
        byte[][] result = null;
        try {
            final DataInputStream dis = new DataInputStream(resource);
            int i = 0;
            result = new byte[dis.readByte()][];
            while (i < result.length) {
                final int len = dis.readByte() * 5;
                result[i] = new byte[len];
                int j = 0;
                while (j < len) {
                    result[i][j] = dis.readByte();
                    ++j;
                }
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("not find file:").append(resourceName).toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Nothing moves while there are no markers, player control is off, encounters are stopped or
     * EventScript.savedSet is true.
     */
    public void updateEncounters() {
        if (spawnPoints == null || !SceneLoader.controlEnabled || encountersStopped || EventScript.savedSet) {
            return;
        }
        // The player point is 8 px right of and 8 px above the controlled NPC's spawn coordinates.
        // A marker counts as near when it is under 31 px away on both axes.
        final int playerX = npcs[currentFighter].spawnX + 8;
        final int playerY = npcs[currentFighter].spawnY - 8;
        final int spawnRadiusX = 31;
        final int spawnRadiusY = 31;
        int i = 0;
        while (i < spawnPoints.length) {
            if (spawnPoints[i][3] != 4) {
                switch (spawnPoints[i][3]) {
                    case 0:
                        if (Math.abs(spawnPoints[i][0] - playerX) < spawnRadiusX && Math.abs(
                                spawnPoints[i][1] - playerY) < spawnRadiusY) {
                            spawnPoints[i][3] = 2;
                            spawnPoints[i][6] = 10;
                        }
                        break;
                    case 1:
                        // Direction 0 moves right, 1 left, 2 down and 3 up, 4 px per call. After
                        // the step count passes 12, it resets and the direction flips with XOR 1
                        // (0 with 1, 2 with 3). From a count of 5 the marker makes 8 moves out,
                        // then 13 moves back, for 52 px each way.
                        final int dx = (spawnPoints[i][2] == 0) ? 1 : ((spawnPoints[i][2] == 1) ? -1 : 0);
                        final int dy = (spawnPoints[i][2] == 2) ? 1 : ((spawnPoints[i][2] == 3) ? -1 : 0);
                        final short[] array = spawnPoints[i];
                        array[0] += (short) (dx * 4);
                        final short[] array2 = spawnPoints[i];
                        array2[1] += (short) (dy * 4);
                        final short[] array3 = spawnPoints[i];
                        final short steps = (short) (array3[4] + 1);
                        array3[4] = steps;
                        if (steps > 12) {
                            spawnPoints[i][4] = 0;
                            final short[] array4 = spawnPoints[i];
                            array4[2] ^= 0x1;
                        }
                        // A patroller only starts chasing while runMode is false. A waiting
                        // spawn (state 0) has no such check.
                        if (Math.abs(spawnPoints[i][0] - playerX) < spawnRadiusX &&
                            Math.abs(spawnPoints[i][1] - playerY) < spawnRadiusY && !runMode) {
                            spawnPoints[i][3] = 2;
                            spawnPoints[i][6] = 10;
                        }
                        break;
                    case 2:
                        // Leaving the near box returns the marker to state 0, not to walking.
                        if (Math.abs(spawnPoints[i][0] - playerX) >= spawnRadiusX ||
                            Math.abs(spawnPoints[i][1] - playerY) >= spawnRadiusY) {
                            spawnPoints[i][3] = 0;
                            break;
                        }
                        // The step is the remaining gap divided by the divisor, and the divisor
                        // falls from 10 toward 1 each frame. A 30 px gap closes 3 px per frame and
                        // is covered in about 10 frames. Once the gap truncates to zero on both
                        // axes, computeStep's (1, 1) step applies.
                        final short[] stepVector = computeStep(spawnPoints[i][0],
                                spawnPoints[i][1], playerX, playerY, spawnPoints[i][6]);
                        if (spawnPoints[i][6] > 1) {
                            final short[] array5 = spawnPoints[i];
                            --array5[6];
                        }
                        final short[] array6 = spawnPoints[i];
                        array6[0] += stepVector[0];
                        final short[] array7 = spawnPoints[i];
                        array7[1] += stepVector[1];
                        // A battle starts only within 5 px on both axes, on screen 7, and when the
                        // controlled NPC's spawnX equals its tileX and its spawnY equals tileY +
                        // 1.
                        if (Math.abs(spawnPoints[i][0] - playerX) < 5 && Math.abs(
                                spawnPoints[i][1] - playerY) < 5 && GameCanvas.screenState == 7 &&
                            npcs[
                                    currentFighter].spawnX ==
                            npcs[
                                    currentFighter].tileX &&
                            npcs[
                                    currentFighter].spawnY ==
                            npcs[
                                    currentFighter].tileY +
                            1) {
                            spawnPoints[i][3] = 3;
                            triggerEncounter();
                            break;
                        }
                        break;
                    // State 3 lasts one frame and is still drawn; state 4 is skipped by drawing
                    // and updates until loadMapSpawns rebuilds the list.
                    case 3:
                        spawnPoints[i][3] = 4;
                        break;
                }
                // Each active marker cycles its frame 0, 1, 2.
                final short[] array8 = spawnPoints[i];
                final short frame = (short) (array8[5] + 1);
                array8[5] = frame;
                if (frame >= 3) {
                    spawnPoints[i][5] = 0;
                }
            }
            ++i;
        }
    }

    /**
     * Each list is indexed by position in its id list, not by id. Sprites load s<id>_c, _f and _m;
     * fighters load f<id>_c and _f plus four adjust files; effects load e<id>_c, _f and _m. A
     * missing file leaves its slot null because the loaders return null.
     */
    public void loadSprites() {
        int count;
        int i;
        if (SpriteData.spriteIds != null) {
            count = SpriteData.spriteIds.length;
            SpriteData.frameSheets = new byte[count][][];
            SpriteData.partTable = new byte[count][][];
            SpriteData.frameData = new byte[count][][][];
            i = 0;
            while (i < count) {
                final byte id = SpriteData.spriteIds[i];
                SpriteData.frameSheets[i] = loadSpriteFrames(
                        new StringBuffer().append("/data/s").append(id).append("_c.bin").toString());
                SpriteData.partTable[i] = loadFrameBytes(
                        new StringBuffer().append("/data/s").append(id).append("_f.bin").toString());
                SpriteData.frameData[i] = loadMapMasks(
                        new StringBuffer().append("/data/s").append(id).append("_m.bin").toString());
                ++i;
            }
        } else {
            System.out.println("nothing sprite!!!");
        }
        if (SpriteData.fighterIds != null) {
            count = SpriteData.fighterIds.length;
            SpriteData.fighterRegions = new byte[count][][];
            SpriteData.fighterFrames = new byte[count][][];
            SpriteData.fighterAnchors = new byte[4][][];
            i = 0;
            while (i < count) {
                final byte id = SpriteData.fighterIds[i];
                SpriteData.fighterRegions[i] = loadSpriteFrames(
                        new StringBuffer().append("/data/f").append(id).append("_c.bin").toString());
                SpriteData.fighterFrames[i] = loadFrameBytes(
                        new StringBuffer().append("/data/f").append(id).append("_f.bin").toString());
                ++i;
            }
            i = 0;
            while (i < SpriteData.fighterAnchors.length) {
                SpriteData.fighterAnchors[i] = loadSpriteFrames(
                        new StringBuffer().append("/data/adjust").append(i).append(".bin").toString());
                ++i;
            }
        } else {
            System.out.println("nothing fighter!!!");
        }
        if (SpriteData.effectIds != null) {
            count = SpriteData.effectIds.length;
            SpriteData.effectRegions = new byte[count][][];
            SpriteData.effectFrames = new byte[count][][];
            SpriteData.effectSequences = new byte[count][][][];
            i = 0;
            while (i < count) {
                final byte id = SpriteData.effectIds[i];
                SpriteData.effectRegions[i] = loadSpriteFrames(
                        new StringBuffer().append("/data/e").append(id).append("_c.bin").toString());
                SpriteData.effectFrames[i] = loadFrameBytes(
                        new StringBuffer().append("/data/e").append(id).append("_f.bin").toString());
                SpriteData.effectSequences[i] = loadMapMasks(
                        new StringBuffer().append("/data/e").append(id).append("_m.bin").toString());
                ++i;
            }
        } else {
            System.out.println("nothing effect!!!");
        }
    }

    public void updateFlash() {
        // Counts flashFrames down to 0 and draws a full-view fill only on odd counts, so it
        // flashes every other frame. flashColor is the value passed as the fill colour.
        if (flashFrames != 0) {
            --flashFrames;
            if (flashFrames % 2 != 0) {
                DrawQueue.addFilledShape((byte) 1,
                        StageMap.scrollX,
                        StageMap.scrollY,
                        StageMap.viewWidth, StageMap.viewHeight, true, 20,
                        flashColor,
                        9999);
            }
        }
    }

    /**
     * Each effect runs 8 frames. It moves 4 px per frame in x and 3 in y for three frames, jumps
     * to three steps before the end, then eases in. Example: x from 0 to 100 gives offsets 0, 4,
     * 8, 12, 88, 92, 96, 100. A zero x gap uses -4, giving 0, -4, -8, -12, 12, 8, 4, 0.
     */
    void updateEffects() {
        int i = 0;
        while (i < effects.size()) {
            final int[] element = (int[]) effects.elementAt(i);
            final int m = (element[2] - element[0] > 0) ? 4 : -4;
            int n;
            if (element[3] - element[1] > 0) {
                n = 3;
            } else if (element[3] - element[1] == 0) {
                n = 0;
            } else {
                n = -3;
            }
            final int[][] offsets = {
                    {
                            0,
                            m,
                            m * 2,
                            m * 3,
                            element[2] - element[0] - m * 3,
                            element[2] - element[0] - m * 2,
                            element[2] - element[0] - m,
                            element[2] - element[0]
                    },
                    {
                            0,
                            n,
                            n * 2,
                            n * 3,
                            element[3] - element[1] - n * 3,
                            element[3] - element[1] - n * 2,
                            element[3] - element[1] - n,
                            element[3] - element[1]
                    }
            };
            // Direction 0 draws at x minus 49 unmirrored; any other direction draws at x minus 20
            // mirrored. Depth is the drawn y plus 31.
            DrawQueue.addImage(47, element[0] + offsets[0][element[5]] + ((element[4] == 0) ? -49 : -20),
                               element[1] + offsets[1][element[5]], 36,
                    (element[4] == 0) ? (byte) 0 : 1, element[1] + offsets[1][element[5]] + 31);
            if (++element[5] >= offsets[0].length) {
                effects.removeElementAt(i);
                // Decrementing after removal keeps the loop on the element that moved into slot i.
                --i;
            }
            ++i;
        }
    }

    /**
     * Each point moves 6 px left and 12 px down per call. Past 10 px left of the view or 20 px
     * below it, a point reappears at a random spot in the view with a new frame 0 to 2. All points
     * use depth 600.
     */
    public void updatePatrol() {
        int i = 0;
        while (i < patrolPoints.length) {
            final short[] array = patrolPoints[i];
            array[0] -= 6;
            final short[] array2 = patrolPoints[i];
            array2[1] += 12;
            if (patrolPoints[i][0] <= StageMap.scrollX - 10 ||
                patrolPoints[i][1] >= StageMap.scrollY + StageMap.viewHeight + 20) {
                patrolPoints[i][0] = (short) (StageMap.scrollX + randomUpTo(StageMap.viewWidth));
                patrolPoints[i][1] = (short) (StageMap.scrollY + randomUpTo(StageMap.viewHeight));
                patrolPoints[i][2] = (short) randomUpTo(2);
            }
            DrawQueue.addImageBytes(196,
                    patrolPoints[i][0],
                    patrolPoints[i][1],
                    patrolOffsets[patrolPoints[i][2]],
                    36,
                    (byte) 0, 600);
            ++i;
        }
    }

    // True when some fighter is still below the level cap.
    boolean anyFighterBelowCap() {
        int i = 0;
        while (i < fighters.length) {
            if (fighters[i].level < Fighter.levelCap) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Runs one phase per call and returns true only at phase 40, once SceneLoader.isInitDone
     * reports true. Phases without a case just advance, so the first result comes after about 40
     * calls. At phase 40 the counter stops and each call polls again. runLoadStep never sets phase
     * back itself.
     */
    public boolean runLoadStep() {
        switch (phase) {
            case 1:
                gameOver = false;
                StageMap.setScroll(0, 0);
                selectedRow = 0;
                cameraFixed = false;
                BattleController.defeatAllowed = false;
                StageMap.scrollSpeed = 10;
                BattleController.escapeAllowed = true;
                GameCanvas.tickCount = 0;
                currentFighter = 0;
                paused = false;
                encountersStopped = false;
                BattleController.scriptedBattle = false;
                fieldReady = true;
                Fighter.levelCap = (byte) (!SmsPayPrompt.isServerConnected(GameCanvas.menuHandler.replaceBytes(20)) ? 35 : 12);
                break;
            case 10:
                pendingEnemies = null;
                EffectQueue.entries.removeAllElements();
                System.gc();
                break;
            case 15:
                // An empty array is passed, so no tile image ids are listed.
                DrawQueue.releaseTileImages(new int[0]);
                System.gc();
                break;
            case 20:
                // Without loaded, the scene and NPCs from before are kept.
                if (loaded) {
                    SceneLoader.loadScene(sceneId);
                    createNpcs();
                }
                System.gc();
                break;
            case 25:
                // Stats are recomputed before applySpawn places the controlled NPC, which phase 20
                // must already have created.
                updateFighters();
                applySpawn();
                System.gc();
                break;
            case 30:
                // gameView.bgm is read after enterMap has run.
                gameView.enterMap();
                canvas.soundController.playTrack(gameView.bgm, -1);
                System.gc();
                break;
            case 35:
                // Markers come from the map entered in phase 30; walkers are set up for each NPC
                // of sprite type 2.
                loadMapSpawns();
                int i = 0;
                while (i < npcs.length) {
                    if (npcs[i].spriteType == 2) {
                        initRandomWalkers(npcs[i]);
                    }
                    ++i;
                }
                startTutorial();
                loaded = false;
                // initFirstFighter still sees the previous runMode value here; it is cleared
                // only on the next line.
                initFirstFighter();
                runMode = false;
                break;
            case 40:
                return SceneLoader.isInitDone();
        }
        ++phase;
        return false;
    }

    /**
     * Moves each particle left by its size plus twice baseLevel; size 10 with baseLevel 8 moves 26
     * px. Once x plus size drops below 0, the particle returns at x 240 plus scrollX with a new
     * row and a size of 1 to 3, without baseLevel.
     */
    public void updateParticles() {
        int i = 0;
        while (i < 20) {
            final short[] array = spawnPos[i];
            array[0] -= (short) (spawnTimers[i] + baseLevel * 2);
            if (spawnPos[i][0] + spawnTimers[i] < 0) {
                spawnPos[i][0] = (short) (240 + StageMap.scrollX);
                spawnPos[i][1] = (short) (randomUpTo(9999) % screenHeight + StageMap.scrollY);
                spawnTimers[i] = (byte) (randomUpTo(9999) % 3 + 1);
            }
            ++i;
        }
    }

    /**
     * The sum is divided as an integer, so levels 10 and 11 average to 10.
     */
    short averageLevel() {
        short total = 0;
        int i = 0;
        while (i < party.length) {
            total += (short) fighters[party[i]].level;
            ++i;
        }
        return (short) (total / party.length);
    }

    void advanceEpoch() {
        BattleController.phaseStep++;
    }

    /**
     * Places all 40 points at random in the current view with frames 0 to 2.
     */
    public void scatterPatrol() {
        int i = 0;
        while (i < patrolPoints.length) {
            patrolPoints[i][0] = (short) (StageMap.scrollX + randomUpTo(StageMap.viewWidth));
            patrolPoints[i][1] = (short) (StageMap.scrollY + randomUpTo(StageMap.viewHeight));
            patrolPoints[i][2] = (short) randomUpTo(2);
            ++i;
        }
    }

    /**
     * Each record is a first short stored as speedBonus, a length-prefixed UTF-8 name, flags and
     * buffRank bytes, four bonus shorts, two effect id and value byte pairs, a price short and a
     * tier byte. On error the message is printed and later entries stay null.
     */
    public void loadEquipment() {
        final DataInputStream dis = new DataInputStream(
                ContextHolder.getResourceAsStream(this.getClass(), "equip.dat"));
        try {
            equipTable = new BuffTable[dis.readShort()];
            int i = 0;
            while (i < equipTable.length) {
                equipTable[i] = new BuffTable(this);
                equipTable[i].speedBonus = dis.readShort();
                final byte[] buffer = new byte[dis.readShort()];
                dis.readFully(buffer);
                equipTable[i].name = new String(buffer, "UTF-8");
                equipTable[i].flags = dis.readByte();
                equipTable[i].buffRank = dis.readByte();
                equipTable[i].physAttackBonus = dis.readShort();
                equipTable[i].physDefenseBonus = dis.readShort();
                equipTable[i].magicAttackBonus = dis.readShort();
                equipTable[i].magicDefenseBonus = dis.readShort();
                equipTable[i].effect1Id = dis.readByte();
                equipTable[i].effect1Value = dis.readByte();
                equipTable[i].effect2Id = dis.readByte();
                equipTable[i].effect2Value = dis.readByte();
                equipTable[i].price = dis.readShort();
                equipTable[i].tier = dis.readByte();
                equipTable[i].maxStacks = 0;
                // Entries whose first field is one of isSpecialEquip's ids are marked inactive.
                // maxStacks always starts at 0.
                equipTable[i].isActive = !isSpecialEquip(equipTable[i].speedBonus);
                ++i;
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Copies the saved position and visibility to the controlled NPC and the saved direction to
     * all four of its facing fields, then calls resetToSpawn. The saved values stay set, so later
     * loads reuse them until resetState clears them or setSpawnPoint replaces them.
     */
    public void applySpawn() {
        if (spawnX != -1 && spawnY != -1 && spawnDir != -1) {
            npcs[currentFighter].spawnX = spawnX;
            npcs[currentFighter].spawnY = spawnY;
            npcs[currentFighter].pendingAnimDir =
                    npcs[currentFighter].animDir = npcs[currentFighter].facing = npcs[currentFighter].pendingFacing =
                            spawnDir;
            npcs[currentFighter].visible = spawnVisible;
            npcs[currentFighter].resetToSpawn();
        }
    }
}
