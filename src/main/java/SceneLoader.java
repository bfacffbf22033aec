/*
 * Loads a scene's script text and holds the static state that scene scripts and NPCs share: the
 * scene header lines, NPC line blocks, the init, common and battle event scripts, 250 flags, ten
 * saved NPC positions and whether the player has control. loadScene must run before the two update
 * methods, which are then called each frame. While EventScript.waitCounter is positive, each
 * update call only counts it down.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.util.ContextHolder;

public final class SceneLoader {
	
	static int sceneId;
	static int tempValue;
	public static int[] activeNpcIds;
	static final int MAX_FLAGS = 250;
	
	static EventScript initScript;
	static EventScript[] commonEvents;
	static String[] sceneHeaderLines;
	static String[][] npcLines;
	static EventScript[] battleEvents;
	static short[] flags = new short[MAX_FLAGS];
	
	/**
	 * Each row holds x, y and facing for the NPC whose scriptVar selects it; a row with x 0 and y
	 * 0 means no saved position.
	 */
	static short[][] npcInitPositions = new short[10][3];
	static boolean controlEnabled = true;
	
	/**
	 * Reads the whole resource in 2048-byte chunks and decodes it as UTF-8. A missing resource or
	 * a read error is printed and yields null, which makes loadScene fail inside its own catch.
	 */
	static String readResourceText(String path) {
		
		Class<String> cls = String.class;
		InputStream in = ContextHolder.getResourceAsStream(cls, path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		
		String text = null;
		
		byte[] buffer = new byte[2048];
		int length = 0;
		try {
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			text = new String(bytes.toByteArray(), "UTF-8");
			
			in.close();
			out.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	private static void parseNpcs(Vector vector) {
		// With no NPC blocks, npcLines keeps the previous scene's value.
		if(vector.size() == 0){
			System.out.println("nothing npc!!!");
			return;
		}
		npcLines = new String[vector.size()][];
		for (int i = 0; i < vector.size(); i++) {
			String s = (String) vector.elementAt(i);
			npcLines[i] = EventScript.splitTokens(s, "\n");
		}
	}

	public static void clearFlags() {
		for(int i=0;i<flags.length;i++){
			flags[i] = 0;
		}
		
		for(int i=0;i<npcInitPositions.length;i++){
			for(int j=0;j<npcInitPositions[i].length;j++){
				npcInitPositions[i][j] = 0;
			}
		}
	}
	
	public static void setActiveNpcs(String[] s){
		if (s == null) {
			activeNpcIds = null;
			return;
		}
		activeNpcIds = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			activeNpcIds[i] = EventScript.parseInt(s[i]);
		}
	}
	
	/**
	 * activeNpcIds must not be null here; updateBattleEvents checks for null before calling this.
	 */
	public static boolean isNpcActive(int id){
		for (int i = 0; i < activeNpcIds.length; i++) {
			if (id == activeNpcIds[i]) {
				return true;
			}
		}
		return false;
	}
	
	public static void updateCommonEvents(){
		if (EventScript.waitCounter > 0) {
			EventScript.waitCounter--;
			return;
		}
		int i = -1;
		// The first running event runs alone. Otherwise every common event updates.
		for (int j = 0; j < commonEvents.length; j++) {
			if (commonEvents[j].running) {
				i = j;
				break;
			}
		}
		if ( i == -1) {
			for (int j = 0; j < commonEvents.length; j++) {
				commonEvents[j].update();
			}
		}else{
			commonEvents[i].update();
		}
	}
	
	public static void updateBattleEvents(){
		if (EventScript.waitCounter > 0) {
			EventScript.waitCounter--;
			return;
		}
		
		if(battleEvents == null || activeNpcIds == null){
			return;
		}
		
		// A battle event advances only when its position in battleEvents, which is its order in
		// the file, is listed as an active NPC id.
		for (int i = 0; i < battleEvents.length; i++) {
			if (isNpcActive(i)) {
				battleEvents[i].advance();
			}
		}
	}
	
	/**
	 * Blocks are searched in order: the scene header, then NPC blocks after endScene, then event
	 * blocks after the last endNpc, so a block placed before that point is skipped. A missing
	 * endScene makes substring throw, which is caught and printed, and fields not yet reassigned
	 * keep the earlier scene's data.
	 */
	public static void loadScene(int num) {
		controlEnabled = true;
		try {
			String text = readResourceText("/scene/"+num +".txt");
			
			initScript = null;
			
			int a = -1;
			int b = 0;
			
			a = text.indexOf("scene");
			if (a != -1) {
				b = text.indexOf("endScene", a);
				sceneHeaderLines = EventScript.splitTokens(text.substring(a, b),  "\n");
			}
			Vector vector = new Vector();
			while (true) {
				a = text.indexOf("npc", b);
				if (a == -1) {
					break;
				}
				b = text.indexOf("endNpc", a);
				if (b == -1) {
					break;
				}
				vector.addElement(text.substring(a, b));
			}
			
			parseNpcs(vector);
			
			Vector commonEventVector = new Vector();
			Vector battleEventVector = new Vector();
			
			while (true) {
				a = text.indexOf("event", b);
				if (a == -1) {
					break;
				}
				b = text.indexOf("endEvent", a);
				if (b == -1) {
					break;
				}
				String[] capturedText = EventScript.splitTokens(text.substring(a, b), "\n");
				for (int i = 0; i < capturedText.length; i++) {
					String[] temp = EventScript.splitTokens(capturedText[i], " ");
					// Only the first type line counts: common and battle events are kept,
					// initEvent becomes initScript, and any other type is dropped.
					if (temp[0].equals("type")) {
						if (temp[1].equals("commonEvent")) {
							commonEventVector.addElement(new EventScript(capturedText));
							break;
						}else if (temp[1].equals("battleEvent")) {
							battleEventVector.addElement(new EventScript(capturedText));
							break;
						}else if(temp[1].equals("initEvent")){
							initScript = new EventScript(capturedText);
						}
						break;
					}
				}
			}
			// commonEvents is always an array, possibly empty, while battleEvents stays null when
			// the scene has none.
			commonEvents = null;
			commonEvents = new EventScript[commonEventVector.size()];
			commonEventVector.copyInto(commonEvents);
			commonEventVector.removeAllElements();
			
			battleEvents = null;
			if (battleEventVector.size() > 0) {
				battleEvents = new EventScript[battleEventVector.size()];
				battleEventVector.copyInto(battleEvents);
				battleEventVector.removeAllElements();
			}
			
			System.out.println("load complete");
			
		} catch (Exception e) {
			System.out.println("loadScript error!!!!!!!!!!!!!!!!");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A scene without an initEvent counts as initialised at once.
	 */
	public static boolean isInitDone() {
		return initScript == null ? true : initScript.isFinished();
	}

}
