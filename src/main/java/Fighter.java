/**
 * Holds one battle unit: its stats, three equipment slots, status rows, and the per-tick animation
 * that moves and draws it. loadUnit fills the fields from the SpriteData row found for a type id.
 * updateStats later rebuilds the stats from that row, the level growth and the bonuses that
 * computeBonus sums over active equipment slots. Each tick, updateFrames chooses a frame sequence
 * and an offset table from kind and mode, advanceFrame applies the current frame's offsets to posX
 * and posY and works out the draw corner, and draw queues the sprite with any status auras.
 * setMode restarts the animation and writes the static previousMode, which every Fighter shares,
 * while many one-shot modes report their end through world.advanceEpoch.
 */
public final class Fighter {

  /**
   * Several of these constants share a value; for instance, ACTION_CODE_2 and ACTION_CODE_4 are
   * both 11, so a value alone does not tell which constant it came from. ACTION_CODE_13 alone is
   * package-private.
   */
  public static final byte ACTION_CODE_1 = 13;

  public static final byte ACTION_CODE_2 = 11;

  public static final byte ACTION_CODE_3 = 6;

  public static final byte ACTION_CODE_4 = 11;

  public static final byte ACTION_CODE_5 = 3;

  public static final byte ACTION_CODE_6 = 16;

  public static final byte ACTION_CODE_7 = 5;

  public static final byte ACTION_CODE_8 = 10;

  public static final byte ACTION_CODE_9 = 0;

  public static final byte ACTION_CODE_10 = 2;

  public static final byte ACTION_CODE_11 = 4;

  public static final byte ACTION_CODE_12 = 9;

  static final byte ACTION_CODE_13 = 55;

  public static final byte ACTION_CODE_14 = 1;

  public static final byte ACTION_CODE_15 = 3;

  public static final byte ACTION_CODE_16 = 9;

  public static final byte ACTION_CODE_17 = 8;

  public static final byte ACTION_CODE_18 = 7;

  public static final byte ACTION_CODE_19 = 14;

  public static final byte ACTION_CODE_20 = 0;

  public static final byte ACTION_CODE_21 = 2;

  /**
   * Static, so one value serves every Fighter: setMode overwrites it with the outgoing mode of
   * whichever fighter changed mode most recently.
   */
  public static byte previousMode = 0;

  public static final byte ACTION_CODE_22 = 1;

  public static final byte ACTION_CODE_23 = 4;

  public static final byte ACTION_CODE_24 = 2;

  public static final byte ACTION_CODE_25 = 3;

  public static final byte ACTION_CODE_26 = 7;

  public static final byte ACTION_CODE_27 = 30;

  public static final byte ACTION_CODE_28 = 15;

  public static final byte ACTION_CODE_29 = 4;

  public static final byte ACTION_CODE_30 = 0;

  public static final byte ACTION_CODE_31 = 6;

  public static final byte ACTION_CODE_32 = 2;

  public static final byte ACTION_CODE_33 = 5;

  public static final byte ACTION_CODE_34 = 1;

  public static final byte ACTION_CODE_35 = 7;

  public static final byte ACTION_CODE_36 = 0;

  public static final byte ACTION_CODE_37 = 8;

  public static final byte ACTION_CODE_38 = 0;

  public static final byte ACTION_CODE_39 = 1;

  public static final byte ACTION_CODE_40 = 1;

  public static final byte ACTION_CODE_41 = 5;

  public static final byte ACTION_CODE_42 = 3;

  public static final byte ACTION_CODE_43 = 12;

  public static final byte ACTION_CODE_44 = 6;

  public static final byte ACTION_CODE_45 = 3;

  public static final byte ACTION_CODE_46 = 1;

  public static final byte ACTION_CODE_47 = 4;

  public static final byte ACTION_CODE_48 = 17;

  public static final byte ACTION_CODE_49 = 12;

  public static final byte ACTION_CODE_50 = 2;

  static byte levelCap = 12;

  /**
   * Read from the stats row, raised by equipment type 6 in updateStats, and shifted by levelGap
   * and clamped to 0 to 100 in adjustStats.
   */
  byte critChance;

  byte magicDamageBonus;

  /**
   * This fighter's own copy of its type's skill list; loadUnit leaves it untouched when the type's
   * list is null.
   */
  byte skills[];

  short physAttack;

  /**
   * Sprite frame shown this tick, taken from frameSequence at frameIndex by advanceFrame; kind 0
   * then adds 15 when leadSpecialEquip is set, and draw uses it to pick regions and frames.
   */
  byte currentFrame;

  byte aiPattern;

  short magicDefense;

  boolean stunImmune;

  /**
   * drawX and drawY are the sprite's corner, worked out by advanceFrame from posX, posY and the
   * anchor table; several modes add a per-frame lift to drawY afterwards, which moves only the
   * image.
   */
  int drawY;

  int maxHp;

  int maxEnergy;

  int exp;

  byte level;

  int hp;

  int energy;

  /**
   * loadUnit sets it to 100 and updateStats caps it at 100.
   */
  byte gauge;

  byte speed;

  byte physDamageBonus;

  int drawX;

  byte magicAbsorb;

  byte dodgeChance;

  short physDefense;

  short magicAttack;

  /**
   * cursorX and cursorY hold a target point. Approach modes measure from home to it, return modes
   * measure from it back to home, and setCursor stores the fighter's position when an approach
   * ends. In default mode 4 with subMode 0, the pair is instead added to the position on every
   * tick from frame 5 to 16.
   */
  short cursorX;

  byte physAbsorb;

  short cursorY;

  byte escapeChance;

  /**
   * Selects the animation in updateFrames; change it through setMode so frameIndex restarts at 0
   * and previousMode is recorded.
   */
  public byte mode;

  public byte typeIndex;

  boolean sleepImmune;

  /**
   * Index into frameSequence and into both offsetTable rows; updateFrames wraps it to 0 for
   * looping modes and holds it at the last index for one-shot modes.
   */
  public int frameIndex;

  /**
   * Set only by default-kind mode 4 and cleared at the start of each updateFrames; while it is
   * set, draw renders the sprite unmirrored even when facingRight.
   */
  public boolean skipFlip;

  public byte frameSequence[];

  boolean poisonImmune;

  boolean fastGauge;

  boolean hasCombo;

  boolean isCritical;

  /**
   * Animation family, from column 0 of the stats row. Kinds 0 to 3 have their own scripts in
   * updateFrames and their own anchor rows in fighterAnchors; any other value takes the default
   * script and the centred placement in advanceFrame.
   */
  byte kind;

  /**
   * posX and posY are the running position: offset deltas are added to them every frame, and most
   * modes snap them back to homeX and homeY when they finish.
   */
  public int posX;

  public int posY;

  boolean facingRight;

  /**
   * Read only by default-kind mode 4, where 0 plays the fall table and 1 plays the bounce table.
   */
  byte subMode;

  boolean isHit;

  /**
   * Three slots of three bytes each: byte 0 nonzero marks the slot active, and byte 2 indexes
   * world.equipTable; byte 1 is not read in this class.
   */
  byte equipment[][];

  /**
   * Image index looked up by the name "f" plus kind; draw skips the fighter entirely while it is
   * -1.
   */
  short spriteId;

  String name;

  public GameMain world;

  short damages[];

  /**
   * Row 0 holds per-frame x deltas and row 1 holds y deltas; null means the mode does not move the
   * fighter.
   */
  public short offsetTable[][];

  /**
   * Eight rows of two shorts once loadUnit has run; a nonzero first entry marks a row active, and
   * drawAuras reads rows 2 to 6.
   */
  short status[][];

  int gold;

  boolean acted;

  /**
   * Filled by world.expToNextLevel from the current level each time updateStats runs.
   */
  int expToNext;

  /**
   * Rest position that recoil, return and sidestep modes snap back to, and the start point against
   * which approach modes measure cursorX and cursorY.
   */
  int homeX;

  int homeY;

  static {
    // Eleven fixed x and y points; kind 1 mode 9 queues one effect at each, spread over frames 13
    // to 22.
    short offsets[][] = new short[11][];
    offsets[0] = (new short[] { 
      88, 224
    });
    offsets[1] = (new short[] { 
      20, 235
    });
    offsets[2] = (new short[] { 
      35, 190
    });
    offsets[3] = (new short[] { 
      64, 228
    });
    offsets[4] = (new short[] { 
      84, 176
    });
    offsets[5] = (new short[] { 
      64, 160
    });
    offsets[6] = (new short[] { 
      26, 166
    });
    offsets[7] = (new short[] { 
      90, 138
    });
    offsets[8] = (new short[] { 
      75, 144
    });
    offsets[9] = (new short[] { 
      40, 207
    });
    offsets[10] = (new short[] { 
      35, 150
    });
    slotPositions = offsets;
  }

  final byte maxCap = 100;

  /**
   * Assigned by the static block above, which Java allows before the declaration; having no
   * initializer, the field keeps that value.
   */
  static short slotPositions[][];

  /**
   * Level starts at 1, and all three equipment slots stay inactive until loadUnit fills them.
   */
  public Fighter(GameMain world) {
    level = 1;
    // Every slot starts as {0, 0, 0}, and computeBonus skips any slot whose first byte is 0, so a
    // fresh Fighter has no equipment bonus.
    equipment = new byte[3][3];
    this.world = world;
  }

  // Sums the bonus of every active equipment slot for the given stat type; types 12-17 are flags (0 or 1).
  short computeBonus(byte type) {
    // The sum is kept in a short, and each += narrows the addition back to short.
    short total = (short)0;
    for (int i = 0; i < equipment.length; i++) {
      byte active = equipment[i][0];
      byte itemIndex = equipment[i][2];
      // An inactive slot contributes nothing, whatever item index byte 2 holds.
      if (active == 0) continue;
      // Types 0 to 3 add the item's flat physical and magic attack and defense bonuses; every type
      // reads equipTable at the slot's item index.
      switch (type) {
        case 0:
          total += world.equipTable[itemIndex].physAttackBonus;
          break;

        case 1:
          total += world.equipTable[itemIndex].physDefenseBonus;
          break;

        case 2:
          total += world.equipTable[itemIndex].magicAttackBonus;
          break;

        case 3:
          total += world.equipTable[itemIndex].magicDefenseBonus;
          break;

        case 4:
          // Types 4 to 11 match ids 1 to 8. A slot adds effect1Value when its effect1Id equals the id,
          // and effect2Value when its effect2Id equals the id. Both can apply to the same slot.
          if (world.equipTable[itemIndex].effect1Id == 1)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 1)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 5:
          if (world.equipTable[itemIndex].effect1Id == 2)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 2)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 6:
          if (world.equipTable[itemIndex].effect1Id == 3)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 3)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 7:
          if (world.equipTable[itemIndex].effect1Id == 4)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 4)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 8:
          if (world.equipTable[itemIndex].effect1Id == 5)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 5)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 9:
          if (world.equipTable[itemIndex].effect1Id == 6)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 6)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 10:
          if (world.equipTable[itemIndex].effect1Id == 7)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 7)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        case 11:
          if (world.equipTable[itemIndex].effect1Id == 8)
            total += world.equipTable[itemIndex].effect1Value;
          if (world.equipTable[itemIndex].effect2Id == 8)
            total += world.equipTable[itemIndex].effect2Value;
          break;

        // Types 12 to 17 set total to 1 instead of adding, so two matching slots still yield 1,
        // and updateStats can test the result against 1.
        case 12:
          if (world.equipTable[itemIndex].effect1Id == 9 || world.equipTable[itemIndex].effect2Id == 9)
            total = 1;
          break;

        case 13:
          if (world.equipTable[itemIndex].effect1Id == 10 || world.equipTable[itemIndex].effect2Id == 10)
            total = 1;
          break;

        case 14:
          if (world.equipTable[itemIndex].effect1Id == 11 || world.equipTable[itemIndex].effect2Id == 11)
            total = 1;
          break;

        // Types 15 and 16 look for ids 13 and 12 in that order, breaking the sequence of the types
        // before them; type 14 reads id 11 and type 17 reads id 14.
        case 15:
          if (world.equipTable[itemIndex].effect1Id == 13 || world.equipTable[itemIndex].effect2Id == 13)
            total = 1;
          break;

        case 16:
          if (world.equipTable[itemIndex].effect1Id == 12 || world.equipTable[itemIndex].effect2Id == 12)
            total = 1;
          break;

        case 17:
          if (world.equipTable[itemIndex].effect1Id == 14 || world.equipTable[itemIndex].effect2Id == 14)
            total = 1;
          break;
      }
    }
    // A type outside 0 to 17 matches no case and leaves the result at 0.
    return total;
  }

  void drawAuras() {
    if (hp > 0) {
      // Each status row emits its aura on its own tick period; row 2 emits every 15 ticks and row
      // 3 every 4. Fighters at zero or fewer hit points emit none. status must be
      // allocated, as loadUnit does, before the first draw.
      if (status[2][0] != 0 && GameCanvas.tickCount % 15 == 0)
        EffectQueue.addEntry(posX, posY, 17, facingRight ? 1 : 0, posY + 31);
      // Row 3 uses effect 23 on a 4-tick period and, like row 2, mirrors the effect with
      // facingRight.
      if (status[3][0] != 0 && GameCanvas.tickCount % 4 == 0)
        EffectQueue.addEntry(posX, posY, 23, facingRight ? 1 : 0, posY + 31);
      // Rows 4 to 6 always pass flip 0, whichever way the fighter faces. Rows 0, 1 and 7 never
      // emit an aura here.
      if (status[4][0] != 0 && GameCanvas.tickCount % 6 == 0)
        EffectQueue.addEntry(posX, posY, 24, 0, posY + 31);
      // Rows 5 and 6 share the 8-tick period, so when both are active they fire on the same tick,
      // both 15 pixels above posY with depth posY + 29. Example: at tickCount 48 both fire, and
      // row 4 fires too, since 48 is divisible by 6.
      if (status[5][0] != 0 && GameCanvas.tickCount % 8 == 0)
        EffectQueue.addEntry(posX, posY -15, 29, 0, posY + 29);
      if (status[6][0] != 0 && GameCanvas.tickCount % 8 == 0)
        EffectQueue.addEntry(posX, posY -15, 30, 0, posY + 29);
    }
  }

  // Clears the status rows from the given one on: each row goes back to {0, 0}.
  void clearStatusFrom(byte first) {
    // Each row gets a fresh array, so references taken to the old rows keep their values. A first
    // at or beyond status.length changes nothing; a negative first throws
    // ArrayIndexOutOfBoundsException.
    for (int i = first; i < status.length; i++) status[i] = new short[2];
  }
  /**
   * Both coordinates are narrowed to short.
   */
  void setCursor(int x, int y) {
    cursorX = (short)x;
    cursorY = (short)y;
  }

  /**
   * Queues the effect only on the tick when frameIndex equals frame, adding the StageMap scroll to
   * x and y. updateFrames calls it after advanceFrame and before stepping frameIndex, so frame
   * names the frame being shown; while a one-shot mode holds its last index, a call for that index
   * fires again on every tick.
   */
  void queueEffect(int frame, int x, int y, int effect, int flip, int depth) {
    if (frameIndex == frame) EffectQueue.addEntry(StageMap.scrollX + x, StageMap.scrollY + y, effect, flip, depth);
  }

  void applyBaseStats(short stats[], int growth[]) {
    // Level 1 gets the base values, and each further level adds one growth step. Example: stats[2]
    // = 100, growth[0] = 12 and level 5 give maxHp 100 + 12 * 4 = 148.
    maxHp = stats[2] + growth[0] * (level - 1);
    maxEnergy = stats[3] + growth[1] * (level - 1);
    physAttack = (short)(stats[5] + growth[2] * (level - 1));
    physDefense = (short)(stats[6] + growth[3] * (level - 1));
    magicAttack = (short)(stats[7] + growth[4] * (level - 1));
    magicDefense = (short)(stats[8] + growth[5] * (level - 1));
    // Speed, dodge and crit chance take their base values with no growth, and physAbsorb and
    // magicAbsorb start at 0 below rather than coming from the row.
    speed = (byte)stats[11];
    dodgeChance = (byte)stats[9];
    critChance = (byte)stats[10];
    // updateStats overwrites this 60 straight away with 55 or 100.
    escapeChance = 60;
    // The equipment-driven fields are zeroed so updateStats can add its bonuses starting from
    // zero.
    physAbsorb = 0;
    magicAbsorb = 0;
    physDamageBonus = 0;
    magicDamageBonus = 0;
    fastGauge = false;
    hasCombo = false;
    stunImmune = false;
    sleepImmune = false;
    poisonImmune = false;
  }

  public void updateStats(){
    // Starts again from the base row and the level growth on each call, so calling it repeatedly
    // never stacks equipment bonuses.
    applyBaseStats(SpriteData.fighterStats[typeIndex],SpriteData.growthRows[typeIndex]);
    physAttack = (short)(physAttack + computeBonus((byte)0));
    physDefense = (short)(physDefense + computeBonus((byte)1));
    magicAttack = (short)(magicAttack + computeBonus((byte)2));
    magicDefense = (short)(magicDefense + computeBonus((byte)3));
    // Equipment types 4 and 5 raise maxHp and maxEnergy. The byte casts below wrap on overflow:
    // critChance 120 plus a bonus of 10 would store -126.
    maxHp += computeBonus((byte)4);
    maxEnergy += computeBonus((byte)5);
    critChance = (byte)(critChance + computeBonus((byte)6));
    dodgeChance = (byte)(dodgeChance + computeBonus((byte)7));
    physAbsorb = (byte)(physAbsorb + computeBonus((byte)8));
    magicAbsorb = (byte)(magicAbsorb + computeBonus((byte)9));
    physDamageBonus = (byte)(physDamageBonus + computeBonus((byte)10));
    magicDamageBonus = (byte)(magicDamageBonus + computeBonus((byte)11));
    // The flags come only from equipment, replacing the immunities and hasCombo that loadUnit read
    // from the stats row.
    fastGauge = computeBonus((byte)12) == 1;
    hasCombo = computeBonus((byte)13) == 1;
    poisonImmune = computeBonus((byte)14) == 1;
    sleepImmune = computeBonus((byte)15) == 1;
    stunImmune = computeBonus((byte)16) == 1;
    // Escape chance is 100 when an active item carries effect id 14, and 55 otherwise.
    escapeChance = (byte)(computeBonus((byte)17) == 1 ? 100 : 55);
    // Current hit points and energy are clamped to the new maximums, maxHp and maxEnergy, but never
    // raised.
    hp = Math.min(hp, maxHp);
    energy = Math.min(energy, maxEnergy);
    // Gauge is capped at 100 but never raised.
    gauge = (byte)Math.min(gauge, 100);
    expToNext = world.expToNextLevel(level);
    // This static flag is recomputed from world.leadHasSpecialEquip, whichever fighter runs
    // updateStats; kind 0 animation and draw both read it.
    GameMain.leadSpecialEquip = world.leadHasSpecialEquip();
  }

  // Advances the animation of the current mode for this fighter's kind.
  public void updateFrames(){
  	// Cleared every tick, so only default mode 4 can leave it set for the draw that follows.
  	skipFlip = false;
    int next;
    int dx;
    int dy;
    byte lift[];
    // A kind and mode pair with no case leaves frameSequence, offsetTable and frameIndex
    // unchanged, and advanceFrame is not called, so the previous frame and draw position stay.
    switch(kind)
    {
    case 0:
    	switch(mode)
    	{
    	// Idle loop: five ticks on frame 0, then five on frame 1.
    	case 0:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 0, 1, 1, 1, 1, 1
    		});
    		offsetTable = null;
    		advanceFrame();
    		// advanceFrame shows the frame at frameIndex before the index steps; frameIndex
    		// briefly equals the length, and wrapping it to 0 restarts the loop on the next tick.
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	// Modes 1 and 12 share frames: mode 1 loops, while mode 12 plays once and then holds its
    	// last frame.
    	case 1:
    	case 12:
    		frameSequence = (new byte[] {
    		2, 2, 2, 2, 2, 2, 2, 2
    		});
    		offsetTable = null;
    		advanceFrame();
    		// Effect 1 is queued whenever the cycle is on frame 0, which in mode 1 is once every
    		// eight ticks.
    		if(frameIndex == 0)
    			EffectQueue.addEntry(posX, posY, 1, 0, posY + 30);
    		next = frameIndex + 1;
    		// Once mode 12 holds its last index, each later tick lands here again, so advanceEpoch
    		// is called on every tick until something calls setMode. The one-shot modes below that
    		// hold their last frame behave the same way.
    		if((frameIndex = next) >= frameSequence.length)
    			if(mode == 12)
    			{
    				frameIndex = frameSequence.length - 1;
    				world.advanceEpoch();
    			} else
    				{
    					frameIndex = 0;
    				}
    		break;
    	// Recoil: the x deltas 0, 5, -2, 4, 0, -5, -2 sum to 0, so the fighter returns to its
    	// start; the end still snaps it to home.
    	case 2:
    		frameSequence = (new byte[] {
    		3, 3, 3, 3, 3, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 5, -2, 4, 0, -5, -2
    		},			{
    			0, 0, 0, 0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			// A fighter at zero or fewer hit points moves on to mode 4 and the rest return to
    			// idle; setMode resets frameIndex to 0, so the length check does not carry over.
    			if(hp <= 0)
    				setMode((byte)4);
    			else
    				setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	// Shake loop: x moves 1, 0, -1, 0, netting zero every four ticks.
    	case 3:
    		frameSequence = (new byte[] {
    		3, 3, 3, 3
    		});
    		offsetTable = (new short[][] {		{
    			1, 0, -1, 0
    		},			{
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	// A single frame; frameIndex is never stepped, so it stays at the 0 that setMode set.
    	case 4:
    		frameSequence = (new byte[] {
    		4
    		});
    		offsetTable = null;
    		advanceFrame();
    		break;
    	// Approach: the first three x deltas, -(dx - 8), -5 and -3, total -dx, so the fighter
    	// covers the cursor's distance from home by frame 3. Example: homeX 200 and cursorX 80
    	// give dx 120 and steps of -112, -5 and -3. The x sign is flipped when facingRight, so the
    	// direction comes from facing, not from the cursor.
    	case 5:
    		frameSequence = (new byte[] {
    		5, 5, 5, 5, 7, 8, 9, 10, 10
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		// The y sign s is 1 for a positive dy and -1 otherwise; (|dy| - 8) * s, 5s and 3s add
    		// up to dy. Example: dy = -30 gives -22, -5 and -3.
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, -10, 3, 2, 1, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 0, 0, 0, 0, 
    			0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		// The fighter holds its last frame, advanceEpoch runs, and the cursor is reset to
    		// where the fighter stands, which is the point mode 6 measures the way home from.
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	// Return: the x deltas 3, 5, dx - 16, 5, 3 total dx, undoing the approach. Example:
    	// cursorX 84 and homeX 200 give dx 116 and a middle step of 100. The y deltas likewise
    	// total the signed distance, and the end snaps the position to home.
    	case 6:
    		frameSequence = (new byte[] {
    		6, 6, 6, 6, 0
    		});
    		dx = (short)Math.abs(homeX - cursorX);
    		dy = (short)(homeY - cursorY);
    		offsetTable = (new short[][] {		{
    			3, 5, (short)(dx - 16), 5, 3
    		},			{
    			(short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			posX = homeX;
    			posY = homeY;
    			setMode((byte)0);
    			world.advanceEpoch();
    		}
    		break;
    	// Sidestep: the fighter moves 26 pixels on frames 4 to 6 and back by the same amount on
    	// frames 10 to 12, then returns to idle.
    	case 7:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 
    		0, 0, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 0, 0, 0, 23, 2, 1, 0, 0, 0, 
    			-23, -2, -1, 0
    		},			{
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	// A one-shot mode that opens with the same approach as mode 5 and then plays a longer
    	// sequence of its own; the x deltas after the approach total a further -80.
    	case 8:
    		frameSequence = (new byte[] {
    		5, 5, 5, 5, 5, 5, 5, 6, 6, 0, 
    		0, 7, 8, 9, 10, 6, 6, 11, 11, 11, 
    		11, 11, 12, 13, 14, 14, 14
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, -51, -3, -1, 11, 12, 6, 
    			0, -6, 3, 2, 1, 16, 2, 8, 0, 0, 
    			0, 0, -77, -2, -1, 0, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0
    		}
    		});
    		// Extra vertical shift for the drawn image only: frames 7 and 8 raise it by 19 and 8
    		// pixels.
    		lift = (new byte[] {
    		0, 0, 0, 0, 0, 0, 0, -19, -8, 0, 
    		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    		0, 0, 0, 0, 0, 0, 0
    		});
    		advanceFrame();
    		// Added after advanceFrame has set drawY, so the lift changes where the image is drawn
    		// but not posY, and it does not accumulate across frames.
    		drawY += lift[frameIndex];
    		// The background call runs on every tick of frames 17 to 21, while the queueEffect
    		// calls fire once, on frames 17 and 22.
    		if(frameIndex >= 17 && frameIndex <= 21)
    			world.drawBattleBackground(0, 15);
    		queueEffect(17, 0, posY - 21, 3, 0, 20);
    		queueEffect(17, 120, posY - 21, 3, 0, 20);
    		queueEffect(22, posX, posY, 4, 0, posY + 29);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	// A 48-frame one-shot: the mode 5 approach runs on frames 0 to 3, and from frame 4 onward
    	// the background call and world.updateEffects run on every tick.
    	case 9:
    		frameSequence = (new byte[] {
    		5, 5, 5, 5, 2, 2, 2, 2, 2, 2, 
    		2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
    		11, 11, 11, 11, 14, 14, 14, 14, 14, 14, 
    		14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 
    		14, 14, 14, 14, 14, 14, 14, 14
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		if(frameIndex >= 4)
    		{
    			world.drawBattleBackground(0, 15);
    			world.updateEffects();
    		}
    		// Each addEffectEntry fires on one fixed frame; frame 29 adds two entries and frame 38
    		// adds three.
    		if(frameIndex == 25)
    			world.addEffectEntry(150, 220, 20, 190, 0);
    		if(frameIndex == 26)
    			world.addEffectEntry(21, 135, 140, 135, 1);
    		if(frameIndex == 29)
    			world.addEffectEntry(30, 190, 120, 130, 1);
    		if(frameIndex == 29)
    			world.addEffectEntry(145, 130, 0, 180, 0);
    		if(frameIndex == 30)
    			world.addEffectEntry(120, 170, 16, 200, 0);
    		if(frameIndex == 31)
    			world.addEffectEntry(16, 150, 145, 210, 1);
    		if(frameIndex == 38)
    			world.addEffectEntry(144, 130, 10, 170, 0);
    		if(frameIndex == 38)
    			world.addEffectEntry(110, 170, 10, 170, 0);
    		if(frameIndex == 38)
    			world.addEffectEntry(144, 210, 10, 170, 0);
    		queueEffect(4, posX, posY, 1, 0, posY + 31);
    		queueEffect(12, posX, posY - 100, 26, 0, posY + 31);
    		queueEffect(20, 0, posY - 21, 3, 0, 20);
    		queueEffect(20, 120, posY - 21, 3, 0, 20);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	}
    	// Applied after any kind 0 mode has called advanceFrame, so the anchor lookup used the
    	// unshifted frame while draw uses the frame 15 higher.
    	if(GameMain.leadSpecialEquip)
    		currentFrame += 15;
    	break;
    // Kind 1 follows the kind 0 structure with its own frame numbers; it has no mode 8 and no
    // frame shift for leadSpecialEquip.
    case 1:
    	switch(mode)
    	{
    	case 0:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 0, 1, 1, 1, 1, 1
    		});
    		offsetTable = null;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	// Here the cycle alternates frames 2 and 3 in pairs.
    	case 1:
    	case 12:
    		frameSequence = (new byte[] {
    		2, 2, 3, 3, 2, 2, 3, 3
    		});
    		offsetTable = null;
    		advanceFrame();
    		if(frameIndex == 0)
    			EffectQueue.addEntry(posX, posY, 1, 0, posY + 30);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			if(mode == 12)
    			{
    				frameIndex = frameSequence.length - 1;
    				world.advanceEpoch();
    			} else
    				{
    					frameIndex = 0;
    				}
    		break;
    	case 2:
    		frameSequence = (new byte[] {
    		4, 4, 4, 4, 4, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 5, -2, 4, 0, -5, -2
    		},			{
    			0, 0, 0, 0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			if(hp <= 0)
    				setMode((byte)4);
    			else
    				setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	case 3:
    		frameSequence = (new byte[] {
    		4, 4, 4, 4
    		});
    		offsetTable = (new short[][] {		{
    			1, 0, -1, 0
    		},			{
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	case 4:
    		frameSequence = (new byte[] {
    		5
    		});
    		offsetTable = null;
    		advanceFrame();
    		break;
    	case 5:
    		frameSequence = (new byte[] {
    		6, 6, 6, 6, 8, 9, 10, 10, 11, 12, 
    		13, 13
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, -14, 3, 2, 0, -10, 3, 
    			2, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 
    			0, 0, 0, 0, 0, 0, 
    			0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	case 6:
    		frameSequence = (new byte[] {
    		7, 7, 7, 7, 0
    		});
    		dx = (short)Math.abs(homeX - cursorX);
    		dy = (short)(homeY - cursorY);
    		offsetTable = (new short[][] {		{
    			3, 5, (short)(dx - 16), 5, 3
    		},			{
    			(short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			posX = homeX;
    			posY = homeY;
    			setMode((byte)0);
    			world.advanceEpoch();
    		}
    		break;
    	case 7:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 
    		0, 0, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 0, 0, 0, 23, 2, 1, 0, 0, 0, 
    			-23, -2, -1, 0
    		},			{
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	// A one-shot with the mode 5 approach, a 36-pixel x step on frame 4, and an image lift
    	// that peaks at 65 pixels on frames 7 to 10.
    	case 9:
    		frameSequence = (new byte[] {
    		6, 6, 6, 6, 14, 14, 14, 14, 14, 14, 
    		14, 15, 15, 15, 15, 14, 14, 14, 14, 0, 
    		0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 
    		0, 0, 1, 1, 1, 1
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, 36, 10, 3, 2, 0, 0, 
    			0, 2, -2, -2, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0
    		}
    		});
    		lift = (new byte[] {
    		0, 0, 0, 0, -39, -57, -60, -65, -65, -65, 
    		-65, -59, -57, -55, -55, -54, -51, -48, -32, 0, 
    		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    		0, 0, 0, 0, 0, 0
    		});
    		advanceFrame();
    		drawY += lift[frameIndex];
    		// From frame 3 the background call runs every tick, with a second call, using
    		// different arguments, on frame 29.
    		if(frameIndex >= 3)
    			world.drawBattleBackground(0, 15);
    		if(frameIndex == 29)
    			world.drawBattleBackground(0xff0000, 16);
    		queueEffect(4, posX, posY - 39, 7, 0, posY + 29);
    		// The eleven slotPositions points receive effect 5 on frames 13 to 22, three of them
    		// together on frame 17.
    		queueEffect(13, slotPositions[0][0], slotPositions[0][1], 5, 0, posY + 29);
    		queueEffect(15, slotPositions[1][0], slotPositions[1][1], 5, 0, posY + 29);
    		queueEffect(16, slotPositions[2][0], slotPositions[2][1], 5, 0, posY + 29);
    		queueEffect(17, slotPositions[3][0], slotPositions[3][1], 5, 0, posY + 29);
    		queueEffect(17, slotPositions[4][0], slotPositions[4][1], 5, 0, posY + 29);
    		queueEffect(17, slotPositions[5][0], slotPositions[5][1], 5, 0, posY + 29);
    		queueEffect(18, slotPositions[6][0], slotPositions[6][1], 5, 0, posY + 29);
    		queueEffect(19, slotPositions[7][0], slotPositions[7][1], 5, 0, posY + 29);
    		queueEffect(20, slotPositions[8][0], slotPositions[8][1], 5, 0, posY + 29);
    		queueEffect(21, slotPositions[9][0], slotPositions[9][1], 5, 0, posY + 29);
    		queueEffect(22, slotPositions[10][0], slotPositions[10][1], 5, 0, posY + 29);
    		// Frame 28 queues effect 6 at five fixed points.
    		queueEffect(28, 52, 170, 6, 0, posY + 31);
    		queueEffect(28, 24, 140, 6, 0, posY + 31);
    		queueEffect(28, 24, 210, 6, 0, posY + 31);
    		queueEffect(28, 80, 140, 6, 0, posY + 31);
    		queueEffect(28, 80, 210, 6, 0, posY + 31);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	}
    	break;
    // Kind 2 has no cases for modes 3, 8 and 9; its modes 1, 12 and 5 share one frame cycle: 2, 3,
    // 4, 5, 5, 4, 3, 2.
    case 2:
    	switch(mode)
    	{
    	case 0:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 0, 1, 1, 1, 1, 1
    		});
    		offsetTable = null;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	case 1:
    	case 12:
    		frameSequence = (new byte[] {
    		2, 3, 4, 5, 5, 4, 3, 2
    		});
    		offsetTable = null;
    		advanceFrame();
    		if(frameIndex == 0)
    			EffectQueue.addEntry(posX, posY, 1, 0, posY + 30);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			if(mode == 12)
    			{
    				frameIndex = frameSequence.length - 1;
    				world.advanceEpoch();
    			} else
    				{
    					frameIndex = 0;
    				}
    		break;
    	case 2:
    		frameSequence = (new byte[] {
    		6, 6, 6, 6, 6, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 5, -2, 4, 0, -5, -2
    		},			{
    			0, 0, 0, 0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			if(hp <= 0)
    				setMode((byte)4);
    			else
    				setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	case 4:
    		frameSequence = (new byte[] {
    		7
    		});
    		offsetTable = null;
    		advanceFrame();
    		break;
    	// Mode 5 here plays in place, with no approach offsets and no setCursor at the end.
    	case 5:
    		frameSequence = (new byte[] {
    		2, 3, 4, 5, 5, 4, 3, 2
    		});
    		offsetTable = null;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    		}
    		break;
    	case 6:
    		frameSequence = (new byte[] {
    		1, 1, 1, 1
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			world.advanceEpoch();
    		}
    		break;
    	case 7:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    		0, 0, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 0, 0, 0, 23, 2, 1, 0, 0, 0, 
    			-23, -2, -1, 0
    		},			{
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	}
    	break;
    // Kind 3 follows the kind 0 script for modes 0 to 7, except that the mode 5 frames and offsets
    // differ, and adds its own modes 8 and 9.
    case 3:
    	switch(mode)
    	{
    	case 0:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 0, 1, 1, 1, 1, 1
    		});
    		offsetTable = null;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	case 1:
    	case 12:
    		frameSequence = (new byte[] {
    		2, 2, 2, 2, 2, 2, 2, 2
    		});
    		offsetTable = null;
    		advanceFrame();
    		if(frameIndex == 0)
    			EffectQueue.addEntry(posX, posY, 1, 0, posY + 30);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			if(mode == 12)
    			{
    				frameIndex = frameSequence.length - 1;
    				world.advanceEpoch();
    			} else
    				{
    					frameIndex = 0;
    				}
    		break;
    	case 2:
    		frameSequence = (new byte[] {
    		3, 3, 3, 3, 3, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 5, -2, 4, 0, -5, -2
    		},			{
    			0, 0, 0, 0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			if(hp <= 0)
    				setMode((byte)4);
    			else
    				setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	case 3:
    		frameSequence = (new byte[] {
    		3, 3, 3, 3
    		});
    		offsetTable = (new short[][] {		{
    			1, 0, -1, 0
    		},			{
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	case 4:
    		frameSequence = (new byte[] {
    		4
    		});
    		offsetTable = null;
    		advanceFrame();
    		break;
    	case 5:
    		frameSequence = (new byte[] {
    		5, 5, 5, 5, 7, 8, 9, 10, 10, 10, 
    		10
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, -2, -1, 3, 2, 1, 0, 
    			0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 
    			0, 0, 0, 0, 0, 0, 
    			0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	case 6:
    		frameSequence = (new byte[] {
    		6, 6, 6, 6, 0
    		});
    		dx = (short)Math.abs(homeX - cursorX);
    		dy = (short)(homeY - cursorY);
    		offsetTable = (new short[][] {		{
    			3, 5, (short)(dx - 16), 5, 3
    		},			{
    			(short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? (Math.abs(dy) - 16) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0)
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			posX = homeX;
    			posY = homeY;
    			setMode((byte)0);
    			world.advanceEpoch();
    		}
    		break;
    	case 7:
    		frameSequence = (new byte[] {
    		0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 
    		0, 0, 0, 0
    		});
    		offsetTable = (new short[][] {		{
    			0, 0, 0, 0, 23, 2, 1, 0, 0, 0, 
    			-23, -2, -1, 0
    		},			{
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	// An approach followed by an image lift of up to 53 pixels on frames 4 to 11; the
    	// background call runs from frame 4 on.
    	case 8:
    		frameSequence = (new byte[] {
    		5, 5, 5, 5, 11, 11, 11, 11, 11, 11, 
    		11, 11, 12, 13, 14, 14, 14, 14, 14, 14
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, -19, -8, -3, -2, 0, -3, 
    			-4, -3, -8, 0, 0, 0, 0, 0, 0, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, 
    			0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0
    		}
    		});
    		lift = (new byte[] {
    		0, 0, 0, 0, -38, -48, -51, -53, -53, -51, 
    		-48, -38, 0, 0, 0, 0, 0, 0, 0, 0
    		});
    		advanceFrame();
    		drawY += lift[frameIndex];
    		if(frameIndex >= 4)
    			world.drawBattleBackground(0, 15);
    		// GameMain.shakeTimer is set to 5 on frame 12, the first frame after the lift ends.
    		if(frameIndex == 12)
    			GameMain.shakeTimer = 5;
    		queueEffect(4, posX, posY - 38, 8, 0, posY + 29);
    		queueEffect(12, posX - 20, posY, 6, 0, posY + 31);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	case 9:
    		frameSequence = (new byte[] {
    		5, 5, 5, 5, 15, 16, 17, 18, 15, 16, 
    		17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 
    		5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 
    		5, 5, 5, 5, 5, 5
    		});
    		dx = (short)Math.abs(cursorX - homeX);
    		dy = (short)(cursorY - homeY);
    		// After the approach, frames 4 to 19 trace two closed loops: each block of eight x
    		// deltas (-7, -17, -17, -7, 7, 17, 17, 7) and each block of eight y deltas sums to
    		// zero, so the fighter ends where frame 3 left it.
    		offsetTable = (new short[][] {		{
    			(short)-(dx - 8), -5, -3, 0, -7, -17, -17, -7, 7, 17, 
    			17, 7, -7, -17, -17, -7, 7, 17, 17, 7, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0
    		},			{
    			(short)(dy != 0 ? (Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 5 * (dy <= 0 ? -1 : 1) : 0), (short)(dy != 0 ? 3 * (dy <= 0 ? -1 : 1) : 0), 0, -11, -5, 5, 11, 11, 5, 
    			-5, -11, -11, -5, 5, 11, 11, 5, -5, -11, 
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0, 0, 0
    		}
    		});
    		advanceFrame();
    		if(frameIndex >= 4)
    			world.drawBattleBackground(0, 15);
    		// Three effects on frame 21, each with a depth 31 below its y: 140 + 31 = 171, 170 +
    		// 31 = 201 and 210 + 31 = 241.
    		queueEffect(21, 15, 140, 27, 0, 171);
    		queueEffect(21, -10, 170, 27, 0, 201);
    		queueEffect(21, 30, 210, 27, 0, 241);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    			setCursor(posX, posY);
    		}
    		break;
    	}
    	break;
    // Default script for any other kind: each sequence is zero-filled, so frame 0 is shown
    // throughout and only the offsets animate, while advanceFrame centres the image on posX for
    // kinds 4 and up.
    default:
    	switch(mode)
    	{
    	case 0:
    		// Idle never steps frameIndex, so it keeps whatever value setMode or loadUnit left.
    		frameSequence = (new byte[8]);
    		offsetTable = null;
    		advanceFrame();
    		break;
    	case 1:
    		frameSequence = (new byte[8]);
    		offsetTable = null;
    		advanceFrame();
    		if(frameIndex == 0)
    			EffectQueue.addEntry(posX, posY, 1, 0, posY + 30);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	// Recoil of six deltas netting 0; unlike kinds 0 to 3, the end always returns to idle
    	// without checking hit points.
    	case 2:
    		frameSequence = (new byte[6]);
    		short hitTable[][] = new short[2][];
    		hitTable[0] = (new short[] {
    		5, -2, 4, 0, -5, -2
    		});
    		hitTable[1] = (new short[] {
    		0, 0, 0, 0, 0, 0
    		});
    		offsetTable = hitTable;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	case 3:
    		frameSequence = (new byte[4]);
    		short shakeTable[][] = new short[2][];
    		shakeTable[0] = (new short[] {
    		1, 0, -1, 0
    		});
    		shakeTable[1] = (new short[] {
    		0, 0, 0, 0
    		});
    		offsetTable = shakeTable;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = 0;
    		break;
    	// subMode 0 or 1 selects the table; any other subMode keeps the previous sequence and
    	// offsets.
    	case 4:
    		if(subMode == 0)
    		{
    			frameSequence = (new byte[17]);
    			short fallTable[][] = new short[2][];
    			// Frames 0 to 4 move 16 pixels, then frames 5 to 16 add cursorX and cursorY on
    			// every tick, so the cursor acts as a per-tick velocity. The 18th entry is never
    			// reached, because the sequence has 17 frames.
    			fallTable[0] = (new short[] {
    			10, 3, 2, 1, 0, cursorX, cursorX, cursorX, cursorX, cursorX, 
    			cursorX, cursorX, cursorX, cursorX, cursorX, cursorX, cursorX, 0
    			});
    			fallTable[1] = (new short[] {
    			0, 0, 0, 0, 0, cursorY, cursorY, cursorY, cursorY, cursorY, 
    			cursorY, cursorY, cursorY, cursorY, cursorY, cursorY, cursorY, 0
    			});
    			offsetTable = fallTable;
    			// Tested before advanceFrame, against the frame about to be shown: frames 5, 7, 9
    			// and so on are drawn unmirrored, so a fighter facing right alternates between
    			// mirrored and unmirrored frames.
    			if(frameIndex >= 5 && frameIndex % 2 == 1)
    				skipFlip = true;
    		} else
    			if(subMode == 1)
    			{
    				// Bounce: seven deltas netting 0, with effect 32 queued on frame 5.
    				frameSequence = (new byte[7]);
    				short bounceTable[][] = new short[2][];
    				bounceTable[0] = (new short[] {
    				5, -2, 4, 0, -5, -2, 0
    			});
    				bounceTable[1] = (new short[] {
    				0, 0, 0, 0, 0, 0, 0
    			});
    				offsetTable = bounceTable;
    				queueEffect(5, posX, posY, 32, 0, posY + 31);
    			}
    		advanceFrame();
    		next = frameIndex + 1;
    		// Holding at the last index is what lets draw stop drawing a fighter with typeIndex 4
    		// or above once this mode reaches its final frame.
    		if((frameIndex = next) >= frameSequence.length)
    			frameIndex = frameSequence.length - 1;
    		break;
    	// Forward step: the x deltas total -25 before the frame is held and advanceEpoch runs each
    	// tick.
    	case 5:
    		frameSequence = (new byte[10]);
    		short advanceTable[][] = new short[2][];
    		advanceTable[0] = (new short[] {
    			-15, -4, -3, -2, -1, 0, 0, 0, 0, 0
    		});
    		advanceTable[1] = (new short[] {
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    		});
    		offsetTable = advanceTable;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    		}
    		break;
    	// Return: 20 + 3 + 2 = 25 pixels back, matching the mode 5 step, and then the position
    	// snaps home.
    	case 6:
    		frameSequence = (new byte[4]);
    		short retreatTable[][] = new short[2][];
    		retreatTable[0] = (new short[] {
    			20, 3, 2, 0
    		});
    		retreatTable[1] = (new short[] {
    			0, 0, 0, 0
    		});
    		offsetTable = retreatTable;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    			world.advanceEpoch();
    		}
    		break;
    	// Moves 21 pixels out on frames 4 to 6 and back on frames 10 to 12.
    	case 7:
    		frameSequence = (new byte[14]);
    		short dodgeTable[][] = new short[2][];
    		dodgeTable[0] = (new short[] {
    			0, 0, 0, 0, 18, 2, 1, 0, 0, 0, 
    			-18, -2, -1, 0
    		});
    		dodgeTable[1] = (new short[] {
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0, 0
    		});
    		offsetTable = dodgeTable;
    		advanceFrame();
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			setMode((byte)0);
    			posX = homeX;
    			posY = homeY;
    		}
    		break;
    	// The same 25-pixel step as mode 5, spread over 13 frames, with effect 1 queued on frame
    	// 5.
    	case 12:
    		frameSequence = (new byte[13]);
    		short castTable[][] = new short[2][];
    		castTable[0] = (new short[] {
    			-15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 
    			0, 0, 0
    		});
    		castTable[1] = (new short[] {
    			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    			0, 0, 0
    		});
    		offsetTable = castTable;
    		advanceFrame();
    		if(frameIndex == 5)
    			EffectQueue.addEntry(posX, posY, 1, 0, posY + 30);
    		next = frameIndex + 1;
    		if((frameIndex = next) >= frameSequence.length)
    		{
    			frameIndex = frameSequence.length - 1;
    			world.advanceEpoch();
    		}
    		break;
    	}
    	break;
    }
  }

  public void loadUnit(byte id) {
    // A result of -1 from indexOfByte is treated as not found.
    typeIndex = world.indexOfByte(id, SpriteData.fighterTypeIds);
    // On a miss, only a message is printed, and every field keeps its previous value.
    if (typeIndex == -1)
      System.out.println("\u627e\u4e0d\u5230\u6218\u6597\u4eba\u7269\uff1a\uff1a " + id);
    else {
      name = SpriteData.fighterNames[typeIndex];
      // applyBaseStats reads the same columns 2 to 11 of this row, so the column layout must stay
      // in step between the two methods.
      kind = (byte)SpriteData.fighterStats[typeIndex][0];
      // For example, kind 2 looks up the image named f2.
      spriteId = world.indexOfName("f" + kind);
      level = (byte)SpriteData.fighterStats[typeIndex][1];
      // Stats are copied straight from the row; loadUnit does not apply level growth or equipment
      // bonuses, which updateStats adds.
      maxHp = SpriteData.fighterStats[typeIndex][2];
      maxEnergy = SpriteData.fighterStats[typeIndex][3];
      exp = SpriteData.fighterStats[typeIndex][4];
      physAttack = SpriteData.fighterStats[typeIndex][5];
      physDefense = SpriteData.fighterStats[typeIndex][6];
      magicAttack = SpriteData.fighterStats[typeIndex][7];
      magicDefense = SpriteData.fighterStats[typeIndex][8];
      dodgeChance = (byte)SpriteData.fighterStats[typeIndex][9];
      critChance = (byte)SpriteData.fighterStats[typeIndex][10];
      speed = (byte)SpriteData.fighterStats[typeIndex][11];
      physAbsorb = (byte)SpriteData.fighterStats[typeIndex][12];
      magicAbsorb = (byte)SpriteData.fighterStats[typeIndex][13];
      poisonImmune = SpriteData.fighterStats[typeIndex][14] != 0;
      sleepImmune = SpriteData.fighterStats[typeIndex][15] != 0;
      stunImmune = SpriteData.fighterStats[typeIndex][16] != 0;
      hasCombo = SpriteData.fighterStats[typeIndex][17] != 0;
      gold = SpriteData.fighterStats[typeIndex][18];
      aiPattern = (byte)SpriteData.fighterStats[typeIndex][19];
      // A null skill list leaves skills as it was.
      if (SpriteData.fighterSkills[typeIndex] != null) {
        skills = new byte[SpriteData.fighterSkills[typeIndex].length];
        // The array is copied element by element, so this fighter owns its skills array.
        for (int i = 0; i < skills.length; i++)skills[i] = SpriteData.fighterSkills[typeIndex][i];

      }
      // setMode zeroes frameIndex, so the random start frame must be set after it; fighters loaded
      // together then need not start their idle loop on the same frame.
      setMode((byte)0);
      frameIndex = world.randomUpTo(7);
      isHit = false;
      // The status rows are recreated on each load, so auras never carry over from a previous
      // unit. Hit points, energy and gauge start full.
      status = new short[8][2];
      hp = maxHp;
      energy = maxEnergy;
      gauge = 100;
      // This replaces the equipment slots for the first four types only. Other types keep the slots
      // they already had, which are all zero on a new Fighter.
      loadDefaultEquipment();
    }
  }

  void loadDefaultEquipment(){
    // Slots are {active, byte not read in this class, equipTable index}: type 0 gets one active
    // slot, type 1 gets two, and types 2 and 3 get all three.
    switch(typeIndex){
      case 0:
        equipment = (new byte[][]{
          {
            1, 0,6
          },
          {
            0, 0,0
          },
          {
            0, 0,0
          }
        });
        break;
      case 1:
        equipment = (new byte[][]{
          {
            1, 0,7
          },
          {
            1, 0,37
          },
          {
            0, 0,0
          }
        });
        break;
      case 2:
      	equipment = (new byte[][]{
          {
            1, 0,10
          },
          {
            1, 0,39
          },
          {
            1,0,48
          }
        });
        break;
      case 3:
        equipment = (new byte[][]{
          {
            1, 0, 12
          },
          {
            1, 0, 30
          },
          {
            1, 0, 49
          }
        });
        break;
    }
  }

  // Level difference to the average level, clamped to [-5, 5].
  byte levelGap() {
    // The average is truncated to a byte before the subtraction.
    byte average = (byte)world.averageLevel();
    // Example: level 9 against an average of 3 gives 6, clamped to 5; level 2 against 4 gives -2;
    // equal levels give 0.
    return Math.abs(level - average) > 0 ? level - average > 0 ? (byte)Math.min(level - average, 5) : (byte)Math.max(level - average, -5) : 0;
  }

  public void setMode(byte newMode) {
    // Zeroing frameIndex makes the new mode start at its first frame; calling setMode with the
    // current mode restarts that animation, and previousMode then equals mode.
    frameIndex = 0;
    previousMode = mode;
    mode = newMode;
  }

  void advanceFrame() {
    // Requires a frameSequence set by updateFrames and a frameIndex below its length.
    currentFrame = frameSequence[frameIndex];
    // Offsets are per-frame deltas added to the running position, not absolute positions, so each
    // offset row must be at least as long as frameSequence. The x delta is mirrored when
    // facingRight; the y delta never is.
    posX += offsetTable == null ? 0 : offsetTable[0][frameIndex] * (facingRight ? -1 : 1);
    posY += offsetTable == null ? (short)0 : offsetTable[1][frameIndex];
    // Kinds below 4 use the anchor row for this frame: column 0 or 1, chosen by facing, is
    // subtracted from posX, and column 3 is added to posY.
    if(kind<4){
      drawX = posX - SpriteData.fighterAnchors[kind][currentFrame][facingRight?1:0];
      drawY = posY + SpriteData.fighterAnchors[kind][currentFrame][3];
    }else{
      // Other kinds centre the whole image horizontally on posX and put its top at posY, ignoring
      // currentFrame.
      drawX = posX - DrawQueue.getImage(spriteId).getWidth()/2;
      drawY = posY;
    }
  }

  void adjustStats() {
    byte step = levelGap();
    // Higher-level fighters gain more than lower-level fighters lose. Step 3 adds 18 speed, 30
    // crit chance and 15 dodge chance, while step -2 removes 12 speed, 4 crit chance and 4 dodge chance.
    int newSpeed = speed + step * 6;
    int newCritChance = critChance + step * (step > 0 ? 10 : 2);
    int newDodgeChance = dodgeChance + step * (step > 0 ? 5 : 2);
    // Speed is kept within 1 to 100, while crit and dodge chance are kept within 0 to 100. The
    // sums are clamped as ints, before they are stored back into the bytes.
    speed = (byte)Math.min(newSpeed, 100);
    // Example: speed 98 with step 2 gives 110, cut to 100; speed 5 with step -5 gives -25, raised
    // to 1. The fields are changed in place, so a second call shifts them again.
    speed = (byte)Math.max(speed, 1);
    critChance = (byte)Math.min(newCritChance, 100);
    critChance = (byte)Math.max(critChance, 0);
    dodgeChance = (byte)Math.min(newDodgeChance, 100);
    dodgeChance = (byte)Math.max(dodgeChance, 0);
  }


  public void draw() {
    // A fighter is drawn once its image index is known; typeIndex below 4 is always drawn, but
    // typeIndex 4 and above is skipped on the last frame of mode 4. Example: a default-kind fall
    // in mode 4 has 17 frames, so such a fighter vanishes once frameIndex reaches 16.
    if (spriteId != -1 && (typeIndex < 4 || mode != 4 || frameIndex < frameSequence.length - 1)) {
      drawAuras();
      // Three paths: with no region table the whole image is drawn; with regions but no frame
      // lists, one region is chosen by currentFrame; with both, drawFrames builds the frame. The
      // image is mirrored when facingRight unless skipFlip is set, with depth posY + 30.
      if(SpriteData.fighterRegions[kind] == null)
        DrawQueue.addImage(spriteId, drawX, drawY, 36, facingRight && !skipFlip ? (byte)1 : (byte)0,posY + 30);
      else
      if(SpriteData.fighterFrames[kind] == null)
        DrawQueue.addImageBytes(spriteId, drawX, drawY, SpriteData.fighterRegions[kind][currentFrame], 36, facingRight && !skipFlip ? (byte)1 : (byte)0, posY + 30);
      else {
        // Under leadSpecialEquip, typeIndex 0 gets an extra shadow. Its per-frame offset comes from
        // frameGroupOffsets, indexed through frameGroupOf.
        if (GameMain.leadSpecialEquip && typeIndex == 0)
          world.drawShadow(posX + GameMain.frameGroupOffsets[0][world.frameGroupOf(currentFrame)], posY
              + GameMain.frameGroupOffsets[1][world.frameGroupOf(currentFrame)], posY + 31);
        DrawQueue.drawFrames(spriteId, SpriteData.fighterFrames[kind], SpriteData.fighterRegions[kind], drawX, drawY, currentFrame, facingRight && !skipFlip, posY + 30);
      }
      // A fighter with typeIndex below 4 also gets world.drawEffect called with 24 on every tick
      // it is drawn.
      if (typeIndex < 4) world.drawEffect(posX, posY, 24, 6, 0, 30);
    }
  }
}
