/*
 * Feeds literal script text to EventScript's parsers and evaluator, and a generated scene file to
 * SceneLoader. The condition test sets SceneLoader.flags, GameMain.gold and SceneLoader.tempValue,
 * which event[...], money and temp read. The scene test serves files through Game.resource and
 * checks how loadScene splits them. The last test runs single command lines with advance().
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Script text: tokens, array references, conditions, and the sections of a scene file. */
class ScriptTest {
	@Test
	void tokensAreTrimmedEmptiesDroppedAndCrlfEndingsCut() {
		// Tokens are trimmed and empty ones dropped; the CRLF input shows a trailing carriage
		// return is cut and the blank line dropped.
		assertArrayEquals(new String[] { "a", "b c" }, EventScript.splitTokens(" a ,, b c ,", ","));
		assertArrayEquals(new String[] { "x 1", "y" }, EventScript.splitTokens("x 1\r\n\r\ny\r\n", "\n"));
		assertArrayEquals(new String[] { "event", "12" }, EventScript.parseArrayRef("event[12]"));
		// A name without brackets gives null, not a one-element array.
		assertNull(EventScript.parseArrayRef("money"));
	}

	@Test
	void conditionsReadFlagsAndNamedValuesAndGroupToTheRight() throws Exception {
		short[] flags = SceneLoader.flags;
		int gold = GameMain.gold, temp = SceneLoader.tempValue;
		try {
			SceneLoader.flags = new short[250];
			SceneLoader.flags[3] = 1;
			SceneLoader.flags[7] = 5;
			GameMain.gold = 150;
			SceneLoader.tempValue = 7;
			// With event[3] at 1, = gives true and ~ gives false.
			assertTrue(EventScript.evalBool("event[3]=1"));
			assertFalse(EventScript.evalBool("event[3]~1"));
			// event[temp] indexes flags by tempValue 7, so 5 > 4, and gold 150 < 200.
			assertTrue(EventScript.evalBool("event[temp]>4&money<200"));
			// @ acts as or, and grouping is to the right: a&b@c reads as a&(b@c), false since
			// event[4] is 0, while the parentheses force (a&b)@c, true through event[3].
			assertTrue(EventScript.evalBool("event[4]=1@event[3]=1"));
			assertFalse(EventScript.evalBool("event[4]=1&event[4]=1@event[3]=1"));
			assertTrue(EventScript.evalBool("(event[4]=1&event[4]=1)@event[3]=1"));
			assertFalse(EventScript.evalBool("!true"));
			// An unknown name makes the comparison false.
			assertFalse(EventScript.evalBool("nosuch<5"));
			// 2*3+4 = 14 shows * binds before +; ^ negates, so -(1 + 5) = -6.
			assertEquals(14, EventScript.evalInt("2*3+4"));
			assertEquals(-6, EventScript.evalInt("^(event[3]+event[7])"));
		} finally {
			SceneLoader.flags = flags;
			GameMain.gold = gold;
			SceneLoader.tempValue = temp;
		}
	}

	/**
	 * One event block; the %s fills the type line, which decides which list loadScene puts the
	 * event in.
	 */
	static final String EVENT = "type %s\nid 200\ncondition sprite,1\nkeyOK true\n1. fullHp\n";

	@Test
	void aSceneFileSplitsIntoHeaderNpcBlocksAndEventsByType() throws Exception {
		Game.main();
		String[] header = SceneLoader.sceneHeaderLines;
		String[][] npcs = SceneLoader.npcLines;
		EventScript[] common = SceneLoader.commonEvents, battle = SceneLoader.battleEvents;
		EventScript init = SceneLoader.initScript;
		try {
			// The header uses CRLF endings and the rest LF, so both must split; the four events
			// are two common, one battle and one init.
			Game.resource("scene/990.txt", ("scene\r\nid 990\r\ndat m9\r\nendScene\r\n"
					+ "npc 0\nname a\nendNpc\nnpc 1\nname b\nendNpc\n"
					+ "event one\n" + String.format(EVENT, "commonEvent") + "endEvent\n"
					+ "event two\n" + String.format(EVENT, "battleEvent") + "endEvent\n"
					+ "event three\n" + String.format(EVENT, "initEvent") + "endEvent\n"
					+ "event four\n" + String.format(EVENT, "commonEvent") + "endEvent\n").getBytes(StandardCharsets.UTF_8));
			SceneLoader.loadScene(990);
			// The header keeps its lines up to endScene without it, and each NPC block keeps its
			// lines without endNpc.
			assertArrayEquals(new String[] { "scene", "id 990", "dat m9" }, SceneLoader.sceneHeaderLines);
			assertEquals(2, SceneLoader.npcLines.length);
			assertArrayEquals(new String[] { "npc 1", "name b" }, SceneLoader.npcLines[1]);
			assertEquals(2, SceneLoader.commonEvents.length);
			assertEquals(1, SceneLoader.battleEvents.length);
			assertNotNull(SceneLoader.initScript);
			Game.resource("scene/991.txt", "scene\nid 991\nendScene\n".getBytes(StandardCharsets.UTF_8));
			// A header-only scene leaves commonEvents an empty array but battleEvents and
			// initScript null, and isInitDone is true with no init script.
			SceneLoader.loadScene(991);
			assertEquals(0, SceneLoader.commonEvents.length);
			assertNull(SceneLoader.battleEvents);
			assertNull(SceneLoader.initScript);
			assertTrue(SceneLoader.isInitDone());
		} finally {
			SceneLoader.sceneHeaderLines = header;
			SceneLoader.npcLines = npcs;
			SceneLoader.commonEvents = common;
			SceneLoader.battleEvents = battle;
			SceneLoader.initScript = init;
		}
	}

	@Test
	void aNegativeRandomIsStoredAndChangeSkillFalseRemovesTheSkill() throws Exception {
		GameMain g = Game.main();
		short[] flags = SceneLoader.flags;
		Fighter[] party = GameMain.fighters;
		try {
			SceneLoader.flags = new short[250];
			Fighter f = SlipTest.unit(g, 10);
			f.skills = new byte[] { 0, 4, 9 };
			GameMain.fighters = new Fighter[] { f };
			// Equal bounds of -3 make the stored value exactly -3.
			new EventScript(new String[] { "event test", "1. random event[5],-3,-3" }).advance();
			assertEquals(-3, SceneLoader.flags[5]);
			// false,0,4 removes skill 4 from fighter 0, and true,0,12 then appends 12 at the end.
			new EventScript(new String[] { "event test", "1. changeSkill false,0,4" }).advance();
			assertArrayEquals(new byte[] { 0, 9 }, f.skills);
			new EventScript(new String[] { "event test", "1. changeSkill true,0,12" }).advance();
			assertArrayEquals(new byte[] { 0, 9, 12 }, f.skills);
		} finally {
			SceneLoader.flags = flags;
			GameMain.fighters = party;
		}
	}
}
