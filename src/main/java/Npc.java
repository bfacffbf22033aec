/*
 * Models one map NPC that walks tile by tile, animates and draws itself, built from the key-value
 * lines of a scene's NPC block. tick drives scripted movement, either a step count from takeSteps
 * or a target from moveTo, then calls update. update commits the pending action and facing only
 * once the pixel position (spawnX, spawnY) has reached the tile target (tileX, tileY + 1), picks
 * frame data, moves pixels, advances frames, and finally lets updateMovement wander at random. A
 * script bound with bindScript is resumed by finishScript when a queued action, step run or walk
 * ends, and render queues the current frame for drawing.
 */
import javax.microedition.lcdui.Canvas;

public class Npc {

	GameMain game;
	public static final byte ANIM_REST = 0;
	public static final byte ANIM_STAND_UP = 1;
	public static final byte ANIM_WALK_UP = 4;
	public static final byte ANIM_WALK_SIDE = 5;
	public static final byte ANIM_WALK_DOWN = 3;
	public static final byte ANIM_ATTACK = 6;
	public static final byte ANIM_CAST = 6;
	public static final byte ANIM_JUMP = 4;
	public static final byte ANIM_FLY = 7;
	public static final byte ANIM_STAND_SIDE = 2;
	public static final byte ANIM_WAIT = 1;
	public static final byte ANIM_BASE = 0;
	public static final byte ANIM_STAND = 0;
	public static final byte ANIM_HURT = 8;
	public static final byte ANIM_FALL = 9;
	public static final byte ANIM_SPECIAL = 11;
	public static final byte ANIM_SKILL = 10;
	public static final byte ANIM_DIE = 12;
	public static final byte ANIM_FAINT = 13;
	
	public static final byte STATE_STAND = -1;
	public static final byte STATE_WALK = -2;
	public static final byte STATE_BACK = -4;
	
	public static final byte TURN_DOWN = 2;
	public static final byte FACE_RIGHT = 1;
	
	public static final byte FACE_DOWN = 2;
	public static final byte FACE_LEFT = 3;
	
	public static final byte FRAME_START = 0;
	static final int ONE = 1;
	/**
	 * Direction codes held in facing and animDir match these indexes: 0 up (-y), 1 right (+x), 2
	 * down (+y), 3 left (-x).
	 */
	public static final String DIRECTION_NAMES[] = {
		"up", "right", "down", "left"
	};
	
	int npcId;
	String npcName;
	
	/**
	 * One row per possible position, holding sprite id, x, y, column 3, height and facing;
	 * defaultPosIndex picks the row the NPC starts from.
	 */
	int[][] attribTable;
	int defaultPosIndex;
	
	boolean passable;
	
	int spriteType;
	short imageIndex;
	int spawnX;
	int spawnY;
	/**
	 * Target of the current step, in the same pixel units as spawnX; tileY is kept one less than
	 * the y it stands for, so the NPC is at rest when spawnX == tileX and spawnY == tileY + 1.
	 */
	int tileX;
	int tileY;
	/**
	 * Pending values are copied into facing and animDir only at a tile boundary in update, so a
	 * turn never happens in the middle of a step.
	 */
	int pendingFacing;
	int facing;
	int animDir;
	int pendingAnimDir;
	byte state;
	byte nextAction;
	int frameIndex;
	byte walkFrameCount;
	int speed;
	int frameDelay;
	int frameCounter;
	int frameDuration;
	byte flipMode;
	boolean walkingToTarget;
	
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
					attribTable[j][5] = EventScript.parseInt(a[5]);//facing
					// Moves y up by the sprite height beyond 16 so the sprite's foot stays on the
					// given y; y 100 with height 32 becomes 84.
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
		// Only the defaultPosIndex row is used, so attrib must supply that row. If the sprite id
		// is not found in SpriteData.spriteIds, position, state and timing are left at their
		// defaults.
		byte kind = (byte) attribTable[defaultPosIndex][0];
		spriteType = GameMain.indexOfByte(kind, SpriteData.spriteIds);
		if (spriteType == -1) {
			System.out.println("not find the Sprtie`s type!!   :: " + kind);
		} else {
			spawnX = attribTable[defaultPosIndex][1];
			spawnY = attribTable[defaultPosIndex][2];
			pendingFacing = attribTable[defaultPosIndex][5];
			facing = pendingFacing;
			
			state = STATE_STAND;
			nextAction = state;
			frameIndex = FRAME_START;
			imageIndex = GameMain.indexOfName("s"+kind);
			if (imageIndex == -1) {
				System.out.println("not find the Sprite`s imageIndex!!");
			}
			walkFrameCount = 4;
			repeatCount = 0;
			
			// A saved position in npcInitPositions (x, y, direction) replaces the attrib one unless both
			// x and y are zero. scriptVar must index one of its 10 rows.
			if (scriptVar != -1
					&& (SceneLoader.npcInitPositions[scriptVar][0] != 0 || SceneLoader.npcInitPositions[scriptVar][1] != 0)) {
				spawnX = SceneLoader.npcInitPositions[scriptVar][0];
				spawnY = SceneLoader.npcInitPositions[scriptVar][1];
				pendingFacing = SceneLoader.npcInitPositions[scriptVar][2];
				facing = SceneLoader.npcInitPositions[scriptVar][2];
			}
			
			
			// Sprite id 35 starts in the flying action, but only when it is passable.
			if (kind == 35 && passable) {
				setAction(ANIM_FLY);
			}
			
			
			// frameDelay 4 becomes speed at the first tile boundary; resetToSpawn then puts the
			// NPC at rest on its spawn position.
			speed = 4;
			frameDelay = 4;
			frameCounter = 0;
			frameDuration = 1;
			animDir = facing;
			pendingAnimDir = facing;
			
			resetToSpawn();
		}
	}
	
  
	/**
	 * Returns 0 to 3 for the direction names and otherwise parses the text as a number, so "2" and
	 * "down" both give 2.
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
     * A SPEED_TABLE entry becomes speed, and stepSize = tileWidth / speed, so a larger entry means
     * more, smaller pixel moves per tile. A FRAME_DURATION_TABLE entry is the number of updates
     * per animation tick.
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
	
	/**
	 * The new action takes effect only at the next tile boundary in update, while the frame index
	 * and repeat count restart at once.
	 */
	public void setAction(int i) {
		nextAction = (byte)i;
		repeatCount = 0;
		frameIndex = FRAME_START;
	}
    
    /**
     * Column j: 0 animOffset, 1 flip, 2 repeat count, 3 or 4 frame x offset (4 when mirrored),
     * 5 frame y offset. A null animation row falls back to row 0, frame 0. A null sprite yields 0.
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
        // When mirrored, the flip bit from column 1 is inverted and the x offset comes from column
        // 4 instead of 3; both offsets are negated. repeatCount is reloaded only after it has run
        // out, so each frame is held for that many frame advances.
        flipMode = (byte) (animOffsetBit ? lookupFrameValue(i, (byte)1)^ONE : lookupFrameValue(i, (byte)1));
        frameOffsetX = (byte) (lookupFrameValue(i, animOffsetBit ? (byte)4 : (byte)3) * -ONE);
        frameOffsetY = (byte) (lookupFrameValue(i, (byte)5) * -ONE);
        if(repeatCount <= 0){
            repeatCount = lookupFrameValue(i, (byte)2);;
        }
    }
    
	public void resetIdle() {
		stopRequested = false;
		if (state == STATE_STAND) {
			frameIndex = FRAME_START;
		}
	}  
    

    boolean actionQueued;
    int moveStepCounter;
    byte animOffset;
    byte waitCounter;
    
    /**
     * The index must be non-negative; an index past the table end is ignored. The new frameDelay
     * reaches speed only at the next tile boundary.
     */
    public void setSpeedIndex(int i) {
    	if(i < SPEED_TABLE.length){
    		frameDelay = SPEED_TABLE[i];
    	}
    }
    
    
    byte waitFrames = 3;
    
    /**
     * tick then steers toward the target one axis at a time, x first, and resumes the bound script
     * only when spawnX and spawnY equal the target exactly.
     */
    public void moveTo(int x, int y) {
    	targetX = x;
    	targetY = y;
        
        setAction(STATE_WALK);
        walkingToTarget = true;
        
    }
    
    /**
     * Random wandering, only for NPCs with isMotion set, and it forces speed index 1 (frameDelay
     * 8). It acts only when frameIndex is at the start of a cycle, counting cycles down in
     * waitCounter before the next choice.
     */
    void updateMovement() {
    	
    	if (!isMotion) {
			return;
		}
    	setSpeedIndex(1);
    	
    	if (frameIndex == FRAME_START) {
        	switch(state){
        	// The stepping state repeats until waitCounter runs out, then the
        	// NPC stands for waitFrames rounds.
        	case STATE_WALK:
        		if(waitCounter > FRAME_START){
        			waitCounter--;
        			setAction(STATE_WALK);
        		}else{
        			setAction(STATE_STAND);
        			waitCounter = waitFrames;
        		}
        		break;
        	case STATE_STAND:
        		if(waitCounter > FRAME_START){
        			waitCounter--;
        		}else{
        			chooseRandomStep();
        			// Choosing a walk sets waitCounter to 1, so the walk is renewed once before
        			// the NPC stands; choosing to stand waits waitFrames cycles first.
        			waitCounter = nextAction == STATE_WALK ? 1 : waitFrames;
        		}
        		break;
        	default:
        		break;
        	}
        	
    	}
    	
    }
	
	/**
	 * Picks one of four directions and an action from a list in which three of five entries stand
	 * and two walk. Both go through the pending fields, so they apply at the next tile boundary.
	 */
	void chooseRandomStep() {
		byte[] dir = {0, TURN_DOWN, FACE_LEFT, FACE_RIGHT};
		byte[] act = {STATE_STAND, STATE_STAND, STATE_STAND, STATE_WALK, STATE_WALK};
		setDirection(dir[GameMain.randomUpTo(dir.length-1)]);
		setAction(act[GameMain.randomUpTo(act.length-1)]);
	}

    boolean stopRequested;
    byte frameOffsetY;
    byte frameOffsetX;
    
    public void update() {
    	moveStepCounter = 0;
    	offsetX = 0;
    	offsetY = 0;
        // Pending action, facing and speed are committed only at this point, when the pixel
        // position has reached the tile target.
        atRest = spawnX == tileX && spawnY ==tileY+1;
        if (atRest) {
            // A walking NPC with a stop requested is stopped at the next tile boundary unless moveTo or
            // takeSteps is driving it.
            if ( state == STATE_WALK && stopRequested && !walkingToTarget && !stepping) {
            	setAction(STATE_STAND);
            	stopRequested = false;
            	frameIndex = FRAME_START;
            }
            state = nextAction;
            facing = pendingFacing;
            animDir = pendingAnimDir;
            speed = frameDelay;
        }
        // stepSize is recomputed on every update from the committed speed.
        stepSize = StageMap.tileWidth/speed;
        
        switch (state) {
		case STATE_WALK:
			
			// Left and right share animation row 5. Right is drawn mirrored.
			switch (animDir) {
			case FACE_RIGHT:
				applyFrameData(ANIM_WALK_SIDE, true);
				break;
			case FACE_LEFT:
				applyFrameData(ANIM_WALK_SIDE, false);
				break;
			case TURN_DOWN:
				applyFrameData(ANIM_WALK_DOWN, false);
				break;
			case 0:
				applyFrameData(ANIM_WALK_UP, false);
				break;
			default:
				break;
			}
			
			stepDx = facing == 1 ? 1 : facing == 3 ? -1 : 0;
			stepDy = facing == 2 ? 1 : facing == 0 ? -1 : 0;
			
			// At a tile boundary a walking NPC tries the next tile. stepsLeft drops on each
			// attempt, even one that tryStep refuses.
			if(atRest){
				tryStep(stepDx * StageMap.tileWidth, stepDy * StageMap.tileWidth);
				if (stepsLeft > 0) {
					stepsLeft--;
				}
			}
			// Pixel movement happens only on the first update of each frameDuration cycle. With
			// frameDuration 3, the NPC moves on every third update.
			if (movedThisStep && frameCounter == 0) {
				spawnX += stepDx * stepSize;
				spawnY += stepDy * stepSize;
			}
			
			// frameIndex advances only once repeatCount has run down, and walking frames loop over
			// walkFrameCount (4) frames.
			if(++frameCounter >= frameDuration){
				frameCounter = 0;
				repeatCount--;
				if (repeatCount <= 0) {
					frameIndex++;
				}
				if(frameIndex == walkFrameCount){
					frameIndex = FRAME_START;
					repeatCount = 0;
				}
			}
			break;
		case STATE_STAND:
			
			switch (animDir) {
			case FACE_RIGHT:
				applyFrameData(ANIM_STAND_SIDE, true);
				break;
			case FACE_LEFT:
				applyFrameData(ANIM_STAND_SIDE, false);
				break;
			case TURN_DOWN:
				applyFrameData(ANIM_STAND, false);
				break;
			case 0:
				applyFrameData(ANIM_STAND_UP, false);
				break;
			default:
				break;
			}
			
			// Standing clears any stop request. The loop length below always comes from the
			// ANIM_STAND row, whichever row animDir selected.
			stopRequested = false;
			repeatCount--;
			
			if (repeatCount <= 0) {
				frameIndex++;
			}
			if(frameIndex == (SpriteData.frameData[spriteType] == null ? 0 : SpriteData.frameData[spriteType][ANIM_STAND].length)){
				frameIndex = FRAME_START;
				repeatCount = 0;
			}
			break;

		default:
			
			// Any other state is used directly as an animation row, such as ANIM_HURT 8 or
			// ANIM_SKILL 10, and it advances one frame per update without checking repeatCount.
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
				// The state itself stays until a new action is committed, so a non-skill animation
				// keeps looping, but a queued script resumes only once, at the first end.
				if(actionQueued){
                	finishScript();
                	actionQueued = false;
	            }
			}
			
			break;
		}
        // Both offsets were reset to 0 at the top, so they end equal to the pixel position.
        offsetX += spawnX;
		offsetY += spawnY;
        updateMovement();
    }

    /**
     * Requires a script bound with bindScript, since finishScript runs when this animation reaches
     * its end.
     */
    public void startAction(int i) {
    	actionQueued = true;
        setAction(i);
    }

    boolean atRest;
    int stepSize;
    /**
     * Both offsets are in the same pixel units as spawnX. A step is refused when isWalkable reports
     * false or when a partner, sprite or hit object is on the target.
     */
    public void tryStep(int dx, int dy) {
    	StageMap map = GameMain.gameView;
        int tx = this.tileX + dx;
        int ty = this.tileY + dy;
        // sprite type 40 ignores every collision
        if (spriteType != 40
        		&& (!map.isWalkable(tx,ty)
        		|| game.npcIndexAt(tx, ty) != -1
        		|| map.findSpriteAt(tx, ty) != -1
        		|| map.hitObjectAt(tx, ty) >= 0)
        		) {
        	// A refused step leaves the tile target unchanged, so the NPC stays at rest and
        	// retries from the same tile on the next update.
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
    boolean stepping;
    int stepsLeft;
    /**
     * Call once per frame. Stepping takes priority over walkingToTarget, and update runs after
     * either one.
     */
    public void tick() {
        if (stepping) {
            // While stepping, stepsLeft drops once per tile boundary, so the steps last that
            // many tile attempts before the script resumes.
            if (stepsLeft == FRAME_START && spawnX == tileX && spawnY ==tileY+1) {
            	setAction(STATE_STAND);
                stepping = false;
                // takeSteps may have reversed pendingFacing to walk backwards; copying animDir
                // back restores a facing that matches the drawn direction.
                pendingFacing = animDir;
                finishScript();
            }
        }else if(walkingToTarget){
        	// FACE_RIGHT (1) steps toward +x, matching the direction mapping in update().
        	if (spawnX < targetX) {
        		setDirection(FACE_RIGHT);
        	}else if(spawnX > targetX){
        		setDirection(FACE_LEFT);
        	}else if(spawnY < targetY){
        		setDirection(TURN_DOWN);
        	}else if(spawnY > targetY){
        		setDirection(0);
        	}else{
        		setAction(STATE_STAND);
        		walkingToTarget = false;
        		finishScript();
        	}
        }
        update();
    }
    public void requestStop() {
        if(SceneLoader.controlEnabled)stopRequested = true;
    }
    /**
     * Index 0 gives 5 updates per animation tick and index 4 gives 1, with the same bounds rule as
     * setSpeedIndex.
     */
    public void setFrameDuration(int i) {
    	if(i < FRAME_DURATION_TABLE.length){
    		frameDuration = FRAME_DURATION_TABLE[i];
    	}
    }
    
    public int getTileX() {
        return tileX;
    }

    /**
     * Adds back the 1 that resetToSpawn subtracts.
     */
    public int getTileY() {
        return tileY+1;
    }

    /**
     * Input is ignored during any scripted movement or queued action, or while control is off.
     * Each key sets a walk and a pending direction, so the turn lands at the next tile boundary.
     */
    public void handleKey(int keyCode) {
    	
		if (walkingToTarget
			|| actionQueued
			|| stepping
			|| !SceneLoader.controlEnabled) {
			return;
		}
		
		// negative codes are the device's direction keys
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			setAction(STATE_WALK);
			setDirection(0);
			resetIdle();
			break;
		case -3:
		case Canvas.KEY_NUM4:
			setAction(STATE_WALK);
			setDirection(FACE_LEFT);
			resetIdle();
			break;
		case -4:
		case Canvas.KEY_NUM6:
			setAction(STATE_WALK);
			setDirection(FACE_RIGHT);
			resetIdle();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			setAction(STATE_WALK);
			setDirection(TURN_DOWN);
			resetIdle();
			break;
		default:
			break;
		}
	}

    /**
     * Checks only map walkability and other NPCs, not the sprite and hit-object checks that
     * tryStep also makes.
     */
    public boolean canWalkTo(int dx, int dy) {
        return GameMain.gameView.isWalkable(tileX + dx, tileY + dy) && game.npcIndexAt(tileX + dx, tileY + dy) == -1;
    }

    /**
     * Snaps the tile target to the pixel position, so update sees the NPC at rest.
     */
    public void resetToSpawn() {
    	tileX = spawnX;
    	tileY = spawnY - 1;
    }

    /**
     * Unlike setDirection, this writes both the current and the pending facing, so the new
     * direction shows without waiting for a tile boundary.
     */
    public void setPosition(int x, int y, int dir) {
    	visible = true;
    	spawnX = x;
    	spawnY = y;
    	facing = dir;
    	pendingAnimDir = dir;
    	pendingFacing = dir;
    	animDir = dir;
    	resetToSpawn();
    }

    public void setDirection(int turnDown) {
    	pendingFacing = turnDown;
    	pendingAnimDir = turnDown;
    }


    EventScript owner;
    String scriptName;
    public void bindScript(EventScript eventScript, String s) {
        owner = eventScript;
        scriptName = s;
    }

    /**
     * Must follow bindScript. It runs the bound script from scriptName and then clears the
     * binding, so each later finish needs a fresh bindScript.
     */
    public void finishScript() {
        owner.runFrom(scriptName);
        owner = null;
        scriptName = null;
    }

    /**
     * With flag set, the NPC walks backwards: pendingFacing turns to the opposite direction
     * ((facing + 2) % 4, so 1 becomes 3) while pendingAnimDir keeps the drawn direction. tick ends
     * the run when stepsLeft reaches 0 at a tile boundary.
     */
    public void takeSteps(boolean flag, int i) {
    	if (flag) {
    		pendingFacing = (facing + 2) % 4;
    	}
        stepsLeft = i;
        setAction(STATE_WALK);
        stepping = true;
    }

    public void hide() {
        visible = false;
    }

    /**
     * Draws a shadow first where hasShadow allows, then chooses by sprite data: a whole image when
     * frameSheets has no entry, one frame picked by animOffset when partTable has none, and a
     * composite frame otherwise. Most calls pass spawnY + 30 as the last argument; sprite type 40
     * passes 2000 instead.
     */
    public void render() {

        if (visible && imageIndex != -1) {
        	if (hasShadow()) {
        		game.drawEffect(spawnX + 0 + 8,spawnY - 4 -4, 16, 8, 0, 30);
			}
        	
        	
    		if (SpriteData.frameSheets[spriteType] == null) {
    			
    			// Sprite type 33 adds an effect entry on every third game tick.
    			if (spriteType == 33 && GameCanvas.tickCount % 3 == 0) {
					EffectQueue.addEntry(spawnX + 8, spawnY  - 8, 34, 0, spawnY + 29);
				}
    			
    			if (spriteType == 6) {
					DrawQueue.addImage(imageIndex, spawnX + 0 + frameOffsetX
						, spawnY - 4 + frameOffsetY
						, 36, (byte)0, spawnY + 30);
				}else if (spriteType == 41) {
					DrawQueue.addImage(imageIndex, spawnX -16, spawnY +1, 36, (byte)0, spawnY + 30);
				}else if (spriteType == 40) {
					DrawQueue.addImage(imageIndex, spawnX, spawnY, 36, (byte)0, 2000);
				}else{
					DrawQueue.addImage(imageIndex, spawnX + (16 - DrawQueue.getImage(imageIndex).getWidth())/2 + 0, 
							spawnY - 4, 36, (byte)0, spawnY + 30);
				}
    			
			}else if (SpriteData.partTable[spriteType] == null) {
				DrawQueue.addImageBytes(imageIndex, spawnX + 0 + frameOffsetX + 8
						, spawnY - 4 + frameOffsetY - 4
						, SpriteData.frameSheets[spriteType][animOffset]
                 		, 36, flipMode == 0 ? (byte)0 : (byte)1, spawnY + 30);
			}else{
				
				// In the ANIM_HURT or ANIM_FALL state a composite sprite also hands itself to
				// game-side drawing before its frames are queued.
				if (state == ANIM_HURT) {
	        		game.drawNpcMarker(this);
					game.updateRandomWalkers(this);
				}else if(state == ANIM_FALL){
					game.drawExpGain(this);
				}else if (state == ANIM_HURT) {
					game.updateRandomWalkers(this);
				}
				
               DrawQueue.drawFrames(imageIndex, SpriteData.partTable[spriteType], SpriteData.frameSheets[spriteType]
            		   ,spawnX + 0 + frameOffsetX + 8
            		   , spawnY - 4 + frameOffsetY - 4, animOffset, flipMode != 0, spawnY + 30);    
            }
        }
    }

    /**
     * Sprite types 33 to 42 draw without a shadow, and every other type gets one.
     */
    boolean hasShadow() {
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
