import javax.microedition.lcdui.Canvas;

public class Npc {

	GameMain game;
	public static final byte ANIM_REST = 0;
	public static final byte ANIM_BOW = 1;
	public static final byte ANIM_GUARD = 4;
	public static final byte ANIM_HIT = 5;
	public static final byte ANIM_BLOCK = 3;
	public static final byte ANIM_ATTACK = 6;
	public static final byte ANIM_CAST = 6;
	public static final byte ANIM_RUN = 5;
	public static final byte ANIM_JUMP = 4;
	public static final byte ANIM_FLY = 7;
	public static final byte ANIM_SWING = 2;
	public static final byte ANIM_WAIT = 1;
	public static final byte ANIM_BASE = 0;
	public static final byte ANIM_STAND = 0;
	public static final byte ANIM_HURT = 8;
	public static final byte ANIM_FALL = 9;
	public static final byte ANIM_SPECIAL = 11;
	public static final byte ANIM_SKILL = 10;
	public static final byte ANIM_DIE = 12;
	public static final byte ANIM_FAINT = 13;
	
	public static final byte STATE_WALK = -1;
	public static final byte STATE_IDLE = -2;
	public static final byte STATE_BACK = -4;
	
	public static final byte TURN_DOWN = 2;
	public static final byte TURN_LEFT = 1;
	public static final byte TURN_RIGHT = 3;
	
	public static final byte FACE_DOWN = 2;
	public static final byte FACE_LEFT = 3;
	
	public static final byte FRAME_START = 0;
	static final int ONE = 1;
	public static final String DIRECTION_NAMES[] = {
		"up", "right", "down", "left"
	};
	
	int npcId;
	String npcName;
	
	int[][] attribTable;
	int defaultPosIndex;
	
	boolean passable;
	
	int spriteType;
	short imageIndex;
	int spawnX;
	int spawnY;
	int tileX;
	int tileY;
	int facingDir;
	int facing;
	int savedDir;
	int pendingDir;
	byte state;
	byte nextAction;
	int frameIndex;
	byte maxLoops;
	int speed;
	int frameDelay;
	int frameCounter;
	int frameCount;
	byte flipMode;
	boolean walkingToTarget;
	
	/**
	 * Parses one "key value" line per entry. An "attrib" line is required and defaultPosIndex must
	 * index one of its rows, or the lookup after the loop fails.
	 */
	public Npc(GameMain game, String[] s){
		this.game = game;
		for (int i = 0; i < s.length; i++) {
			String[] t = EventScript.splitTokens(s[i], " ");
			
			if (t[0].equals("npc")) {
				npcId = EventScript.parseInt(t[1]);
				
			}else if (t[0].equals("name")) {
				npcName = t[1];	
				
			}else if (t[0].equals("isMotion")) {
				isMotion = t[1].equals("true");
				
			}else if (t[0].equals("scriptVar")) {
				scriptVar = t[1].equals("null") ? -1 : EventScript.parseInt(EventScript.parseArrayRef(t[1])[1]);
				
			}else if(t[0].equals("attrib")){
				String[] lines = EventScript.splitBy(t[1], "^");
				attribTable = new int[lines.length][6];

				for (int j = 0; j < attribTable.length; j++) {
					String[] a = EventScript.splitBy(lines[j], ",");
					attribTable[j][0] = EventScript.parseInt(a[0]);//spritetype
					attribTable[j][1] = EventScript.parseInt(a[1]);//x
					attribTable[j][2] = EventScript.parseInt(a[2]);//y
					attribTable[j][3] = EventScript.parseInt(a[3]);
					attribTable[j][4] = EventScript.parseInt(a[4]);//height
					attribTable[j][5] = EventScript.parseInt(a[5]);//facingDir
					// Moves y up by the amount the sprite is taller than 16. For example, y 100
					// with height 32 gives 84, and height 16 leaves y unchanged.
					attribTable[j][2] -= attribTable[j][4]-16;
				}
				
			}else if(t[0].equals("defaultPos")){
				defaultPosIndex = EventScript.parseInt(t[1]);
				
			}else if(t[0].equals("visible")){
				visible = EventScript.evalBool(t[1]);
				
			}else if(t[0].equals("isPass")){
				passable = EventScript.evalBool(t[1]);
			}
			
		}
		byte kind = (byte) attribTable[defaultPosIndex][0];
		spriteType = GameMain.indexOfByte(kind, SpriteData.spriteIds);
		if (spriteType == -1) {
			System.out.println("not find the Sprtie`s type!!   :: " + kind);
		} else {
			spawnX = attribTable[defaultPosIndex][1];
			spawnY = attribTable[defaultPosIndex][2];
			facingDir = attribTable[defaultPosIndex][5];
			facing = facingDir;
			
			state = STATE_WALK;
			nextAction = state;
			frameIndex = FRAME_START;
			imageIndex = GameMain.indexOfName("s"+kind);
			if (imageIndex == -1) {
				System.out.println("not find the Sprite`s imageIndex!!");
			}
			maxLoops = 4;
			repeatCount = 0;
			
			// A saved position in tileFlags (x, y, direction) replaces the attrib one unless both
			// x and y are zero. scriptVar must index one of its 10 rows.
			if (scriptVar != -1
					&& (SceneLoader.tileFlags[scriptVar][0] != 0 || SceneLoader.tileFlags[scriptVar][1] != 0)) {
				spawnX = SceneLoader.tileFlags[scriptVar][0];
				spawnY = SceneLoader.tileFlags[scriptVar][1];
				facingDir = SceneLoader.tileFlags[scriptVar][2];
				facing = SceneLoader.tileFlags[scriptVar][2];
			}
			
			
			if (kind == 35 && passable) {
				setAction(ANIM_FLY);
			}
			
			
			speed = 4;
			frameDelay = 4;
			frameCounter = 0;
			frameCount = 1;
			savedDir = facing;
			pendingDir = facing;
			
			// Must come last so tileX/tileY start from the final spawn position.
			resetToSpawn();
		}
	}
	
  
	/**
	 * Accepts a name from DIRECTION_NAMES, so "down" gives 2, or else a plain number.
	 */
	public static int directionIndex(String name) {
		for (int i = 0; i < DIRECTION_NAMES.length; i++) {
			if (name.equals(DIRECTION_NAMES[i])) {
				return i;
			}
		}
		return EventScript.parseInt(name);
	}
	
    /**
     * Indexed by setSpeedIndex. stepSize is tileWidth divided by this entry, so each entry must
     * divide tileWidth exactly. Otherwise spawnX steps past tileX and the at-rest test never holds
     * again.
     */
    static byte SPEED_TABLE[] = { 16,  8,  4,  2, 1};
    static byte FRAME_DURATION_TABLE[] = { 5, 4,  3,  2,  1};
   
    short spriteWidth = 16, spriteHeight = 16;
	int stepDx = 0, stepDy = 0;
	boolean movedThisStep;
	boolean isMotion = false;
	int scriptVar = -1;
	boolean visible = true;
	byte repeatCount = 0;
	
	public void setAction(int i) {
		nextAction = (byte)i;
		repeatCount = 0;
		frameIndex = FRAME_START;
	}
    
    /**
     * Column j: 0 animOffset, 1 flip, 2 repeat count, 3 or 4 shadow x (4 when mirrored), 5 shadow
     * y. A null animation row falls back to row 0, frame 0. A null sprite yields 0.
     */
    private byte lookupFrameValue(byte i, byte j) {
        return
            SpriteData.frameData[spriteType] == null
            ? (byte)0
            : SpriteData.frameData[spriteType][i] == null
                ? SpriteData.frameData[spriteType][0][0][j]
                : SpriteData.frameData[spriteType][i][frameIndex][j];
    }
    
    private void applyFrameData(byte i, boolean animOffsetBit) {
        animOffset = lookupFrameValue(i, (byte)0);
        // Mirroring inverts the stored flip bit, so one row serves both left and right.
        flipMode = (byte) (animOffsetBit ? lookupFrameValue(i, (byte)1)^ONE : lookupFrameValue(i, (byte)1));
        shadowX = (byte) (lookupFrameValue(i, animOffsetBit ? (byte)4 : (byte)3) * -ONE);
        shadowY = (byte) (lookupFrameValue(i, (byte)5) * -ONE);
        // The repeat count is reloaded only once it is used up, so each frame holds for that many
        // updates.
        if(repeatCount <= 0){
            repeatCount = lookupFrameValue(i, (byte)2);;
        }
    }
    
	public void resetIdle() {
		pending = false;
		if (state == STATE_WALK) {
			frameIndex = FRAME_START;
		}
	}  
    

    boolean actionQueued;
    int moveStepCounter;
    byte animOffset;
    byte waitCounter;
    
    /**
     * Indices at or above the table length are ignored. A negative index throws.
     */
    public void setSpeedIndex(int i) {
    	if(i < SPEED_TABLE.length){
    		frameDelay = SPEED_TABLE[i];
    	}
    }
    
    
    byte waitFrames = 3;
    
    /**
     * tick() steers toward the target one axis at a time, x first. The target must lie on the tile
     * grid the NPC walks, or it is never reached exactly.
     */
    public void moveTo(int x, int y) {
    	targetX = x;
    	targetY = y;
        
        setAction(STATE_IDLE);
        walkingToTarget = true;
        
    }
    
    void updateMovement() {
    	
    	// Random wandering only runs for NPCs with isMotion set, and it forces speed index 1.
    	if (!isMotion) {
			return;
		}
    	setSpeedIndex(1);
    	
    	// Decisions are made only at frame 0, that is, right after setAction or a wrap.
    	if (frameIndex == FRAME_START) {
        	switch(state){
        	// STATE_IDLE is the stepping state. It repeats until waitCounter runs out, then the
        	// NPC stands for waitFrames rounds.
        	case STATE_IDLE:
        		if(waitCounter > FRAME_START){
        			waitCounter--;
        			setAction(STATE_IDLE);
        		}else{
        			setAction(STATE_WALK);
        			waitCounter = waitFrames;
        		}
        		break;
        	case STATE_WALK:
        		if(waitCounter > FRAME_START){
        			waitCounter--;
        		}else{
        			chooseRandomStep();
        			// After choosing to step, only one extra step is queued.
        			waitCounter = nextAction == STATE_IDLE ? (byte)1 : waitFrames;
        		}
        		break;
        	default:
        		break;
        	}
        	
    	}
    	
    }
	
	void chooseRandomStep() {
		byte[] dir = {0, TURN_DOWN, TURN_RIGHT, TURN_LEFT};
		// Three of the five entries stand still and two take a step.
		byte[] act = {STATE_WALK, STATE_WALK, STATE_WALK, STATE_IDLE, STATE_IDLE};
		setDirection(dir[GameMain.randomUpTo(dir.length-1)]);
		setAction(act[GameMain.randomUpTo(act.length-1)]);
	}

    boolean pending;
    byte shadowY;
    byte shadowX;
    
    public void update() {
    	moveStepCounter = 0;
    	offsetX = 0;
    	offsetY = 0;
        // The at-rest test: spawnY equals tileY+1 by the convention in resetToSpawn.
        atTarget = spawnX == tileX && spawnY ==tileY+1;
        if (atTarget) {
            // A pending NPC that is stepping is stopped at the next tile boundary unless moveTo or
            // pauseFor is driving it.
            if ( state == STATE_IDLE && pending && !walkingToTarget && !paused) {
            	setAction(STATE_WALK);
            	pending = false;
            	frameIndex = FRAME_START;
            }
            // Action, direction and speed are latched only on a tile boundary, so changes made
            // mid-step take effect at the next tile.
            state = nextAction;
            facing = facingDir;
            savedDir = pendingDir;
            speed = frameDelay;
        }
        stepSize = StageMap.tileWidth/speed;
        
        switch (state) {
		case STATE_IDLE:
			
			// Left and right share animation row 5. Left is drawn mirrored.
			switch (savedDir) {
			case TURN_LEFT:
				applyFrameData(ANIM_HIT, true);
				break;
			case TURN_RIGHT:
				applyFrameData(ANIM_RUN, false);
				break;
			case TURN_DOWN:
				applyFrameData(ANIM_BLOCK, false);
				break;
			case 0:
				applyFrameData(ANIM_GUARD, false);
				break;
			default:
				break;
			}
			
			// Facing 1 steps toward +x, 3 toward -x, 2 toward +y and 0 toward -y.
			stepDx = facing == 1 ? 1 : facing == 3 ? -1 : 0;
			stepDy = facing == 2 ? 1 : facing == 0 ? -1 : 0;
			
			if(atTarget){
				// tileX/tileY jump a whole tile ahead, and spawnX/spawnY then creep toward them by
				// stepSize.
				tryStep(stepDx * StageMap.tileWidth, stepDy * StageMap.tileWidth);
				if (pauseTimer > 0) {
					pauseTimer--;
				}
			}
			// Pixel movement happens only on the first update of each frameCount cycle. With
			// frameCount 3, the NPC moves on every third update.
			if (movedThisStep && frameCounter == 0) {
				spawnX += stepDx * stepSize;
				spawnY += stepDy * stepSize;
			}
			
			if(++frameCounter >= frameCount){
				frameCounter = 0;
				repeatCount--;
				if (repeatCount <= 0) {
					frameIndex++;
				}
				if(frameIndex == maxLoops){
					frameIndex = FRAME_START;
					repeatCount = 0;
				}
			}
			break;
		case STATE_WALK:
			
			switch (savedDir) {
			case TURN_LEFT:
				applyFrameData(ANIM_SWING, true);
				break;
			case TURN_RIGHT:
				applyFrameData(ANIM_SWING, false);
				break;
			case TURN_DOWN:
				applyFrameData(ANIM_STAND, false);
				break;
			case 0:
				applyFrameData(ANIM_BOW, false);
				break;
			default:
				break;
			}
			
			pending = false;
			repeatCount--;
			
			if (repeatCount <= 0) {
				frameIndex++;
			}
			// Every direction wraps on the frame count of the ANIM_STAND row.
			if(frameIndex == (SpriteData.frameData[spriteType] == null ? 0 : SpriteData.frameData[spriteType][ANIM_STAND].length)){
				frameIndex = FRAME_START;
				repeatCount = 0;
			}
			break;

		// Any other state is an animation index that plays once and ignores the repeat count.
		default:
			
			applyFrameData(state, false);
			
			frameIndex++;
			// A null row plays for the length of the ANIM_STAND row, as in the ANIM_SKILL hold below.
			if(frameIndex >= (SpriteData.frameData[spriteType] == null ? 0 : (SpriteData.frameData[spriteType][state] == null ?
					SpriteData.frameData[spriteType][ANIM_STAND].length : SpriteData.frameData[spriteType][state].length))){
				switch(state){
				case ANIM_SKILL:
					// hold the last frame
					frameIndex = (SpriteData.frameData[spriteType] == null ? 0 : 
								 (SpriteData.frameData[spriteType][state] == null ? 
										  SpriteData.frameData[spriteType][ANIM_STAND].length : SpriteData.frameData[spriteType][state].length))-1;
					break;
				default:
					frameIndex = FRAME_START;
					break;
				}
				// An action started with startAction resumes the bound script once its animation
				// ends.
				if(actionQueued){
                	finishScript();
                	actionQueued = false;
	            }
			}
			
			break;
		}
        offsetX += spawnX;
		offsetY += spawnY;
        updateMovement();
    }

    public void startAction(int i) {
    	actionQueued = true;
        setAction(i);
    }

    boolean atTarget;
    int stepSize;
    /**
     * Both offsets are in the same pixel units as spawnX. A step is refused when isBlocked reports
     * false or when a partner, sprite or hit object is on the target.
     */
    public void tryStep(int dx, int dy) {
    	StageMap map = GameMain.gameView;
        int tx = this.tileX + dx;
        int ty = this.tileY + dy;
        // sprite type 40 ignores every collision
        if (spriteType != 40
        		&& (!map.isBlocked(tx,ty)
        		|| game.findPartnerIndex(tx, ty) != -1
        		|| map.findSpriteAt(tx, ty) != -1
        		|| map.hitObjectAt(tx, ty) >= 0)
        		) {
        	movedThisStep = false;
        }else{
            this.tileX += dx;
            this.tileY += dy;
            movedThisStep = true;
        }
    }

    int targetX;
    int targetY;
    int offsetX;
    int offsetY;
    boolean paused;
    int pauseTimer;
    public void tick() {
        if (paused) {
            // While paused the NPC is stepping, and pauseTimer drops once per tile boundary, so
            // the pause lasts that many tile attempts before the script resumes.
            if (pauseTimer == FRAME_START && spawnX == tileX && spawnY ==tileY+1) {
            	setAction(STATE_WALK);
                paused = false;
                facingDir = savedDir;
                finishScript();
            }
        }else if(walkingToTarget){
        	// TURN_LEFT (1) steps toward +x, matching the direction mapping in update().
        	if (spawnX < targetX) {
        		setDirection(TURN_LEFT);
        	}else if(spawnX > targetX){
        		setDirection(TURN_RIGHT);
        	}else if(spawnY < targetY){
        		setDirection(TURN_DOWN);
        	}else if(spawnY > targetY){
        		setDirection(0);
        	}else{
        		setAction(STATE_WALK);
        		walkingToTarget = false;
        		finishScript();
        	}
        }
        update();
    }
    public void markPending() {
        if(SceneLoader.sceneReady)pending = true;
    }
    public void setFrameDuration(int i) {
    	if(i < FRAME_DURATION_TABLE.length){
    		frameCount = FRAME_DURATION_TABLE[i];
    	}
    }
    
    public int getTileX() {
        return tileX;
    }

    /**
     * Adds 1 to match the spawnY convention.
     */
    public int getTileY() {
        return tileY+1;
    }

    public void handleKey(int keyCode) {
    	
		// Input is ignored while a script controls the NPC or the scene is not ready.
		if (walkingToTarget
			|| actionQueued
			|| paused
			|| !SceneLoader.sceneReady) {
			return;
		}
		
		// negative codes are the device's direction keys
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			setAction(STATE_IDLE);
			setDirection(0);
			resetIdle();
			break;
		case -3:
		case Canvas.KEY_NUM4:
			setAction(STATE_IDLE);
			// Key 4 sets direction 3, which steps toward -x.
			setDirection(TURN_RIGHT);
			resetIdle();
			break;
		case -4:
		case Canvas.KEY_NUM6:
			setAction(STATE_IDLE);
			setDirection(TURN_LEFT);
			resetIdle();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			setAction(STATE_IDLE);
			setDirection(TURN_DOWN);
			resetIdle();
			break;
		default:
			break;
		}
	}

    public boolean canWalkTo(int dx, int dy) {
        return GameMain.gameView.isBlocked(tileX + dx, tileY + dy) && game.findPartnerIndex(tileX + dx, tileY + dy) == -1;
    }

    public void resetToSpawn() {
    	tileX = spawnX;
    	// tileY is kept one less than spawnY. update() and tick() test spawnY == tileY+1 to detect
    	// rest.
    	tileY = spawnY - 1;
    }

    /**
     * All four direction fields are set so that no earlier turn is latched at the next tile
     * boundary.
     */
    public void setPosition(int x, int y, int dir) {
    	visible = true;
    	spawnX = x;
    	spawnY = y;
    	facing = dir;
    	pendingDir = dir;
    	facingDir = dir;
    	savedDir = dir;
    	resetToSpawn();
    }

    public void setDirection(int turnDown) {
    	facingDir = turnDown;
    	pendingDir = turnDown;
    }


    EventScript owner;
    String scriptName;
    public void bindScript(EventScript eventScript, String s) {
        owner = eventScript;
        scriptName = s;
    }

    /**
     * Needs a prior bindScript. The binding is cleared here, so each call needs a fresh
     * bindScript.
     */
    public void finishScript() {
        owner.runFrom(scriptName);
        owner = null;
        scriptName = null;
    }

    public void pauseFor(boolean flag, int i) {
    	if (flag) {
    		// Reverses the facing, for example 1 becomes 3 and 2 becomes 0.
    		facingDir = (facing + 2) % 4;
    	}
        pauseTimer = i;
        setAction(STATE_IDLE);
        paused = true;
    }

    public void hide() {
        visible = false;
    }

    public void render() {

        if (visible && imageIndex != -1) {
        	// Sprite types outside 33–42 get the extra effect drawn under them.
        	if (isBlocking()) {
        		game.drawEffect(spawnX + 0 + 8,spawnY - 4 -4, 16, 8, 0, 30);
			}
        	
        	
    		// There are three drawing paths: a plain image, a single cell of a frame sheet, or a
    		// composite built from a part table.
    		if (SpriteData.frameSheets[spriteType] == null) {
    			
    			if (spriteType == 33 && GameCanvas.tickCount % 3 == 0) {
					EffectQueue.addEntry(spawnX + 8, spawnY  - 8, 34, 0, spawnY + 29);
				}
    			
    			if (spriteType == 6) {
					DrawQueue.addImage(imageIndex, spawnX + 0 + shadowX
						, spawnY - 4 + shadowY
						, 36, (byte)0, spawnY + 30);
				}else if (spriteType == 41) {
					DrawQueue.addImage(imageIndex, spawnX -16, spawnY +1, 36, (byte)0, spawnY + 30);
				}else if (spriteType == 40) {
					DrawQueue.addImage(imageIndex, spawnX, spawnY, 36, (byte)0, 2000);
				}else{
					// Centers the image in a 16-pixel cell. For example, width 24 gives an x
					// offset of -4.
					DrawQueue.addImage(imageIndex, spawnX + (16 - DrawQueue.getImage(imageIndex).getWidth())/2 + 0, 
							spawnY - 4, 36, (byte)0, spawnY + 30);
				}
    			
			}else if (SpriteData.partTable[spriteType] == null) {
				DrawQueue.addImageBytes(imageIndex, spawnX + 0 + shadowX + 8
						, spawnY - 4 + shadowY - 4
						, SpriteData.frameSheets[spriteType][animOffset]
                 		, 36, flipMode == 0 ? (byte)0 : (byte)1, spawnY + 30);
			}else{
				
				if (state == ANIM_HURT) {
	        		game.drawNpcMarker(this);
					game.updateRandomWalkers(this);
				}else if(state == ANIM_FALL){
					game.drawExpGain(this);
				}else if (state == ANIM_HURT) {
					game.updateRandomWalkers(this);
				}
				
               DrawQueue.drawFrames(imageIndex, SpriteData.partTable[spriteType], SpriteData.frameSheets[spriteType]
            		   ,spawnX + 0 + shadowX + 8
            		   , spawnY - 4 + shadowY - 4, animOffset, flipMode != 0, spawnY + 30);    
            }
        }
    }

    boolean isBlocking() {
		switch (spriteType) {
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			return false;
		default:
			break;
		}
		return true;
	}


	
};
