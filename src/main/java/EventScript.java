import java.util.Vector;

/**
 * Each instance owns one event's command tree and trigger; the static fields hold state shared by
 * every script, such as the deferred scene change and the wait counter.
 */
public class EventScript {

	/**
	 * Out-value of stripCaret, true when the expression had at least one leading '^'; evalInt
	 * copies it at once because nested calls overwrite it.
	 */
	private static boolean caretFlag = false;

	/**
	 * Command words that findCommand compares each line's first token against; the dispatch chain
	 * in runCommand does not consult this list.
	 */
	String[] commandNames = { "scene", "endScene", "npc",
			"endNpc", "battle", "endBattle", "event", "endEvent",
			"showBattleText", "showText", "showChoice", "buy", "sell",
			"setCamera", "setScene", "setBattle", "breakBattle", "setTeam",
			"initEmy", "changeItem", "changeMoney", "changeExp",
			"changeSkill", "changeBomb", "changeHeader", "addEff", "timerOn",
			"timerOff", "random", "npcAppear", "npcDisappear", "move", "stop",
			"setDir", "setFace", "wait", "debug", "complete", IF_TAG, ELSE_TAG,
			END_IF_TAG, SYNC_TAG, END_SYNC_TAG, LOOP_TAG, END_LOOP_TAG, "{",
			"}", "ctrl", "showAction", "screenFlash", "aside", "set",
			"screenShake", "setStatus" };

	/**
	 * Trigger rectangle from an area or nextArea condition, stored as {x - 1, y, width, height};
	 * e.g. "area,5,2,3,1" stores {4,2,3,1}.
	 */
	private int[] areaBounds;

	/**
	 * Root block of the command tree, built sequential (MODE_ONE) with no opening line, so its
	 * children start at slot 3 and it has no closing line.
	 */
	private Vector commands = new Vector();

	/**
	 * Index into SceneLoader.flags from the id header; stays 0 when there is no id line, and a
	 * negative id makes the script run without reading or writing any flag.
	 */
	public int eventId;

	public String eventName;

	/**
	 * Trigger kind set by parseTrigger: 0 area, 1 sprite, 2 null (fires on every check), 3
	 * nextArea, -1 any other word.
	 */
	private int areaType;

	/**
	 * NPC indices from a sprite condition; their 17x16 boxes are tested against the action probe
	 * point.
	 */
	private int[] triggerNpcs;

	/**
	 * When true, area triggers also need GameCanvas.actionPressed and the probe point is shifted
	 * ahead by facing; a sprite condition forces it false, but a keyOK line read after it sets it
	 * again.
	 */
	public boolean keyOk;

	public static final int MODE_ZERO = 0;

	public static final int MODE_ONE = 1;

	public static final int MODE_TWO = 2;

	public static final int MODE_THREE = 3;

	public static final int NOT_FOUND = -1;

	/**
	 * Latch for area triggers; it starts true, so an area event cannot fire on the first check and
	 * the probe must first be seen outside, then inside.
	 */
	boolean inArea;

	/**
	 * True from the tick a trigger fires until the root block ends or a complete command writes a
	 * positive flag; update only checks the trigger while it is false.
	 */
	boolean running;

	static boolean savedVisible;

	/**
	 * Scene id, spawn tile and facing of the deferred scene change; setScene stores them and
	 * restoreState hands them to GameMain.
	 */
	static int savedSceneId;

	static int savedX;

	/**
	 * Shared counter set from the wait command's second argument and by screenShake.
	 */
	static int waitCounter;

	/**
	 * Set by saveState; while it is true, each complete command calls restoreState.
	 */
	static boolean savedSet;

	/**
	 * Set together with battleResult = 1 by requestBreak (the breakBattle command) and cleared by
	 * the next complete command.
	 */
	static boolean breakRequested;

	static int savedY;

	static int savedFacing;

	static final int MODE_NONE = 0;

	static final int FLAG_SET = 1;

	/**
	 * Statuses kept in slot 1 of blocks and commands: "ready" still to run, "go" dispatched and
	 * waiting to be advanced, "end" finished.
	 */
	final static String STATUS_READY = "ready";

	final static String STATUS_GO = "go";

	/**
	 * Opening and closing words of the nested block kinds; buildBlock pairs each opener with its
	 * closer through findMatchingEnd, which counts nested openers.
	 */
	static final String LOOP_TAG = "loop";

	static final String SYNC_TAG = "sync";

	static final String IF_TAG = "if";

	static final String ELSE_TAG = "else";

	static final String END_LOOP_TAG = "endLoop";

	static final String END_SYNC_TAG = "endSync";

	static final String END_IF_TAG = "endIf";

	static final String END_TAG = "end";

	/**
	 * Headers are read first, then the tree is built over all command lines from index 0, which
	 * leaves the root without an opening-line slot.
	 */
	public EventScript(String[] eventNames) {
		inArea = true;
		String[] firstPass = null;
		firstPass = parseEventLines(eventNames);
		if (firstPass == null)
			System.out.println("script error!!!");
		else
			commands = buildBlock(firstPass, NOT_FOUND + 1, firstPass.length,
					"", MODE_ONE);
	}

	/**
	 * Equal bounds return that value; reversed bounds are swapped, then a non-negative random int
	 * is taken modulo the width, e.g. (7, 3) becomes low 3, width 4, giving 3 to 6.
	 */
	public static int randomInRange(int low, int high) {
		if (low == high)
			return low;
		int temp;
		if (low > high) {
			temp = low;
			low = high;
			high = temp;
		}
		// [low,high)
		return ((GameMain.random.nextInt() >>> 1) % (high - low)) + low;
	}

	/**
	 * Scans from slot 3 for the first plain command whose first word is else; nested Vectors are
	 * skipped, so an else inside an inner if never matches, and the opening if line at slot 3
	 * cannot match either.
	 */
	private int findElseIndex(Vector vector) {
		Object element;
		for (int i = 3; i < vector.size(); i++) {
			element = vector.elementAt(i);
			if (!(element instanceof Vector)
					&& compareNames(firstToken(((String[]) element)[0]),
							ELSE_TAG) == 0)
				return i;
		}
		return NOT_FOUND;
	}

	/**
	 * start must hold the opener; openers count up, closers count down, and the slot where the
	 * count returns to zero is returned, e.g. lines if, if, endIf, endIf from 0 return 3, and -1
	 * comes back if the count never returns to zero.
	 */
	private int findMatchingEnd(String[] source, int start, String openStr,
			String closeStr) {
		// assume line[i] matches openStr
		String line;
		String temp;
		int counter = MODE_NONE;
		for (int i = start; i < source.length; i++) {
			line = source[i];
			if (compareNames(temp = firstToken(source[i]),
					openStr) == MODE_NONE)
				counter++;
			else if (compareNames(temp,
					closeStr) == MODE_NONE) {
				counter--;
				if (counter == MODE_NONE)
					return i;
			}
		}
		return NOT_FOUND;
	}

	// replaces <int name> and <str name> tags with their values
	public static String expandTags(String input) {
		// Characters between '<' and '>' go to the tag buffer and the rest is copied, so "Gold
		// <int money>!" becomes "Gold " + GameMain.gold + "!"; a tag whose first word is neither
		// int nor str is dropped, and text after an unclosed '<' is lost.
		StringBuffer temp = new StringBuffer();
		boolean insertString = true;
		StringBuffer tag = new StringBuffer();
		String[] value;
		char ch;
		for (int i = 0; i < input.length(); i++) {
			ch = input.charAt(i);
			if (ch == '<')
				insertString = false;
			else if (ch == '>') {
				insertString = true;
				value = splitBy(tag.toString(), " ");
				if (value[0].equals("int"))
					temp.append(parseIntValue(value[1]));
				else if (value[0].equals("str"))
					temp.append(expandStrTag(value[1]));
				tag = new StringBuffer();
			} else if (insertString)
				temp.append(ch);
			else
				tag.append(ch);
		}
		return temp.toString();
	}

	/**
	 * Out-value of unwrapCondition; evalBool copies it right away because its recursive calls
	 * overwrite it.
	 */
	private static boolean negated = false;

	// strips leading '!' and enclosing parentheses; an odd count of '!' sets negated
	private static String unwrapCondition(String statement, int start, int end) {
		// If the parenthesis after the '!'s closes before the end, as in "(a)&(b)", the text comes
		// back whole. Otherwise an even count drops the '!'s and outer parentheses ("!!(a)" gives
		// "a"), while an odd count keeps the parentheses ("!(a&b)" gives "(a&b)" with negated
		// true) so evalBool unwraps them on a second pass. Without a parenthesis the text is
		// unchanged, leaving a '!' before a plain boolean to evalCondition.
		String cond = statement.substring(start, end);
		negated = false;
		int i = MODE_NONE;
		while (i < cond.length() && cond.charAt(i) == '!')
			i++;
		if (cond.charAt(i) == '(') {
			int balance = 0;
			balance++;
			for (int j = i + 1; j < cond.length(); j++) {
				char ch;
				if ((ch = cond.charAt(j)) == '(')
					balance++;
				else if (ch == ')')
					balance--;
				if (balance == 0) {
					if (j < cond.length() - 1) {
						return cond;
					}
				}
			}
			negated = (i % 2 != 0) ? true : false;
			return negated ? cond.substring(i, cond.length()) : cond.substring(
					i + 1, cond.length() - 1);
		}
		return cond;
	}

	/**
	 * Marks the node named by target done and moves the enclosing blocks on, returning this
	 * block's new status; the first '|' segment is the slot in this block and the rest is passed
	 * down, e.g. "|4|5" selects slot 4 and recurses with "|5".
	 */
	private String advanceBlock(Vector block, String target) {
		if (block.size() <= MODE_NONE)
			return END_TAG;
		int separatorIndex;
		if ((separatorIndex = target.indexOf('|', 1)) == NOT_FOUND) {
			separatorIndex = target.length();
		}
		int mode = parseInt((String) block.elementAt(MODE_NONE));
		int pointer = parseInt(target.substring(1, separatorIndex));
		Vector temp;
		Object selected;
		String status = END_TAG;
		String[] command;
		switch (mode) {
		// Sync: the named child is marked or advanced, then the block stays ready while any child
		// between its opening and closing lines is unfinished and becomes end once all are.
		case MODE_NONE:
			for (int i = 4; i < block.size() - 1; i++) {
				if ((selected = block.elementAt(i)) instanceof Vector) {
					temp = (Vector) selected;
					if (i == pointer) {
						if (advanceBlock(temp, target.substring(separatorIndex,
								target.length())).equals(END_TAG) == false)
							status = STATUS_READY;
					} else {
						if (((String) temp.elementAt(1)).equals(END_TAG) == false)
							status = STATUS_READY;
					}
				} else {
					command = (String[]) selected;
					if (i == pointer)
						command[1] = END_TAG;
					if (!command[1].equals(END_TAG))
						status = STATUS_READY;
				}
			}
			block.setElementAt(status, 1);
			break;
		// Sequential: once the named child finishes, the current-child index in slot 2 rises by
		// one, and finishing the last slot (the closing line) ends the block; this relies on
		// pointer being the current child.
		case MODE_ONE:
			if ((selected = block.elementAt(pointer)) instanceof Vector) {
				temp = (Vector) selected;
				if (advanceBlock(temp, target.substring(separatorIndex,
						target.length())).equals(END_TAG)) {
					block.setElementAt(
							parseInt((String) block.elementAt(2)) + 1 + "",
							2);
					if (pointer == block.size() - 1) {
						status = END_TAG;
						block.setElementAt(status, 1);
					} else
						status = STATUS_READY;
				} else
					status = STATUS_READY;
			} else {
				block.setElementAt(
						parseInt((String) block.elementAt(2)) + 1 + "",
						2);
				((String[]) block.elementAt(pointer))[1] = END_TAG;
				if (pointer == block.size() - 1) {
					status = END_TAG;
					block.setElementAt(status, 1);
				} else
					status = STATUS_READY;
			}
		}
		return status;
	}

	/**
	 * Builds one block over lines[startIndex, endIndex); with startIndex > 0, lines[startIndex -
	 * 1], the opening line, goes to slot 3, and nested blocks run up to and including their
	 * closing line. Each child's id is lineId + '|' + its slot, so ids mirror Vector indexes.
	 */
	private Vector buildBlock(String[] lines, int startIndex, int endIndex,
			String lineId, int mode) {
		int childCount = 3;
		int stageIndex;
		String commandName;
		Vector result = new Vector();
		result.addElement("" + mode);//0 mode
		result.addElement(STATUS_READY);//1 status
		result.addElement(childCount + "");//2 index of the current child
		if (startIndex > MODE_NONE) {
			String[] line = new String[3];
			line[NOT_FOUND + 1] = lines[startIndex - 1];
			line[1] = STATUS_READY;
			line[2] = lineId + '|' + (childCount++);
			result.addElement(line);
		}
		for (int i = startIndex; i < endIndex; i++) {
			stageIndex = childCount++;
			String targetId = lineId + '|' + stageIndex;
			commandName = firstToken(lines[i]);
			// Each opener becomes one child block built from the line after it through its
			// matching closer, and i jumps to that closer; e.g. [showText a, if x=1, set temp,2,
			// endIf, complete 1] gives root slot 3 "|3", slot 4 a block (if "|4|3", set "|4|4",
			// endIf "|4|5") and slot 5 "|5".
			if (compareNames(commandName, "{") == MODE_NONE) {
				int counter = findMatchingEnd(lines, i, "{", "}");
				Vector temp = buildBlock(lines, i + 1, counter + 1, targetId,
						MODE_ONE);
				result.addElement(temp);
				i = counter;
			} else if (compareNames(commandName, IF_TAG) == MODE_NONE) {
				int counter = findMatchingEnd(lines, i, IF_TAG, END_IF_TAG);
				Vector temp = buildBlock(lines, i + 1, counter + 1, targetId,
						MODE_ONE);
				result.addElement(temp);
				i = counter;
			} else if (compareNames(commandName, LOOP_TAG) == MODE_NONE) {
				int counter = findMatchingEnd(lines, i, LOOP_TAG, END_LOOP_TAG);
				Vector temp = buildBlock(lines, i + 1, counter + 1, targetId,
						MODE_ONE);
				result.addElement(temp);
				i = counter;
			} else if (compareNames(commandName, SYNC_TAG) == MODE_NONE) {
				// sync blocks are built in MODE_NONE so their inner lines run together; {, if and
				// loop blocks are sequential.
				int counter = findMatchingEnd(lines, i, SYNC_TAG, END_SYNC_TAG);
				Vector temp = buildBlock(lines, i + 1, counter + 1, targetId,
						MODE_NONE);
				result.addElement(temp);
				i = counter;
			} else {
				String[] element = new String[3];
				element[NOT_FOUND + 1] = lines[i];
				element[1] = STATUS_READY;
				element[2] = targetId;
				result.addElement(element);
			}
		}
		return result;
	}

	/**
	 * Only stores the target; the scene does not change until a complete command calls
	 * restoreState.
	 */
	public static void saveState(int sceneId, int x, int y, int facing,
			boolean visible) {
		savedSceneId = sceneId;
		savedX = x;
		savedY = y;
		savedFacing = facing;
		savedSet = true;
		savedVisible = visible;
	}

	/**
	 * Only the event array can be written; the value is cast to short, so 70000 is stored as 4464.
	 */
	private void setEventValue(String[] value, int v) {
		String id = value[NOT_FOUND + 1];
		int index = parseInt(value[1]);
		if (id.equals("event")) {
			SceneLoader.flags[index] = (short) v;
		} else
			System.out.println("set array value error !!!    " + id);
	}

	public static String[] splitBy(String input, String delim) {
		return splitTokens(input, delim);
	}

	/**
	 * Trims each piece and drops empty ones, so "1,,2" gives {"1","2"} and later arguments shift
	 * left; start moves one past each match, which suits the one-character delimiters used here.
	 */
	public static String[] splitTokens(String input, String delim) {
		Vector lines = new Vector();
		int start = 0;
		int index;
		int end;
		boolean quit = false;
		while (quit == false) {
			if ((index = input.indexOf(delim, start)) == -1) {
				index = input.length();
				quit = true;
			}
			end = index;
			// drop the carriage return of a CRLF line ending
			if (index > MODE_NONE
					&& input.charAt(index - 1) == '\r')
				end = index - 1;
			String line = input.substring(start, end);
			line = line.trim();
			if (!(line.equals("")))
				lines.addElement(line);
			start = index + 1;
		}
		String[] output = new String[lines.size()];
		lines.copyInto(output);
		return output;
	}

	public static int parseInt(String value) {
		return parseIntValue(value);
	}

	/**
	 * Header lines set eventName, eventId, the trigger and keyOk and are not returned; a line
	 * whose first word contains '.' contributes the text after its first space, e.g. "12. move
	 * 0,3,4" gives "move 0,3,4", and all other lines are ignored.
	 */
	private String[] parseEventLines(String[] eventName) {
		String[] results;
		Vector eventVec = new Vector();
		for (int i = 0; i < eventName.length; i++) {
			String target = firstToken(eventName[i]);
			if (target.equals("event") || target.equals("battle"))
				this.eventName = splitBy(eventName[i], " ")[1];
			else if (target.equals("id"))
				eventId = parseInt(splitBy(eventName[i], " ")[1]);
			else if (target.equals("condition")) {
				// The condition is the second space-separated word, so it must not contain spaces.
				String temp = splitBy(eventName[i], " ")[1];
				parseTrigger(temp);
			} else if (target.equals("keyOK")) {
				String temp = splitBy(eventName[i], " ")[1];
				keyOk = temp.equals("true") ? true : false;
			} else if (target.indexOf(".") != NOT_FOUND) {
				int index1 = eventName[i].indexOf(" ");
				String temp = eventName[i].substring(index1 + 1,
						eventName[i].length()).trim();
				if (!(temp.equals(""))) {
					findCommand(temp);
					eventVec.addElement(temp);
				}
			}
		}
		results = new String[eventVec.size()];
		eventVec.copyInto(results);
		return results;
	}

	// splits "name[index]" into { name, index }, or null without '['
	public static String[] parseArrayRef(String eventName) {
		int index = eventName.indexOf("[");
		return index == NOT_FOUND ? null : new String[] {
				eventName.substring(0, index),
				eventName.substring(index + 1, eventName.indexOf("]")) };
	}

	/**
	 * line is a single split word with no space, so indexOf gives -1 and the whole string is split
	 * on commas; area and nextArea store x minus one, and sprite lists NPC indices and clears
	 * keyOk.
	 */
	private void parseTrigger(String line) {
		String[] results = splitBy(line.substring(line.indexOf(' ') + 1, line
				.length()), ",");
		String triggerType = results[0];
		if (triggerType.equals("area")) {
			areaType = MODE_NONE;
			int areaX = parseInt(results[1]) - 1;
			int areaY = parseInt(results[2]);
			int areaWidth = parseInt(results[3]);
			int areaHeight = parseInt(results[4]);
			areaBounds = new int[] { areaX, areaY, areaWidth, areaHeight };
		} else if (triggerType.equals("nextArea")) {
			areaType = MODE_THREE;
			int areaX = parseInt(results[1]) - 1;
			int areaY = parseInt(results[2]);
			int areaWidth = parseInt(results[3]);
			int areaHeight = parseInt(results[4]);
			areaBounds = new int[] { areaX, areaY, areaWidth, areaHeight };
		} else if (triggerType.equals("sprite")) {
			triggerNpcs = new int[results.length - 1];
			for (int i = MODE_NONE; i < triggerNpcs.length; i++) {
				triggerNpcs[i] = parseInt(results[i + 1]);
			}
			areaType = MODE_ONE;
			keyOk = false;
		} else if (triggerType.equals("null")) {
			areaType = MODE_TWO;
		} else
			areaType = NOT_FOUND;
	}

	/**
	 * Removes every space so a condition such as "event[3] = 1" is read as "event[3]=1".
	 */
	private static String stripSpaces(String statement) {
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < statement.length(); i++) {
			char ch;
			if ((ch = statement.charAt(i)) != ' ')
				temp.append(ch);
		}
		return temp.toString();
	}

	/**
	 * Maps the str tag name ac to a fixed string; any other name yields an error marker text.
	 */
	private static String expandStrTag(String value) {
		value = value.trim();
		if (value.equals("ac") == true)
			return "str1";
		else
			return "!!!error string!!!";
	}

	// compares with '>', '<', '=' or '~' (not equal), else reads a boolean
	private static boolean evalCondition(String statement) {
		// opIndex ends on the last comparison character, so "event[3]~0" splits into event[3] and
		// 0 and is true when flags[3] is nonzero. With no comparison, a '!' anywhere drops the
		// first character and negates parseBoolean of the rest.
		int opIndex = NOT_FOUND;
		for (int i = MODE_NONE; i < statement.length(); i++) {
			char ch = statement.charAt(i);
			if (ch == '>' || ch == '<' || ch == '=' || ch == '~')
				opIndex = i;
		}
		boolean result = false;
		if (opIndex == NOT_FOUND) {
			if (statement.indexOf('!') != NOT_FOUND)
				result = !parseBoolean(statement.substring(MODE_ONE,
						statement.length()));
			else
				result = parseBoolean(statement);
		} else {
			String left = statement.substring(MODE_NONE, opIndex);
			String right = statement.substring(opIndex + 1, statement.length());
			switch (statement.charAt(opIndex)) {
			case '>':
				result = parseIntValue(left) > parseIntValue(right);
				break;
			case '<':
				result = parseIntValue(left) < parseIntValue(right);
				break;
			case '=':
				result = parseIntValue(left) == parseIntValue(right);
				break;
			case '~':
				result = parseIntValue(left) != parseIntValue(right);
				break;
			}
		}
		return (result);
	}

	// evaluates an integer expression; a leading '^' negates the result
	public synchronized static int evalInt(String statement) {
		// Splits at the first top-level operator and evaluates both sides recursively, so there is
		// no precedence and chains group to the right: "2*3+4" gives 2*(3+4)=14 and "10-4-3" gives
		// 10-(4-3)=9. Any number of leading '^'s negates once: "^(2+3)" keeps its parentheses,
		// finds no top-level operator, evaluates "(2+3)" again as 5 and returns -5.
		int divide;
		divide = MODE_NONE;
		String cond = stripCaret(statement, MODE_NONE, statement.length());
		boolean headMinus = caretFlag;
		int opIndex = findTopOperator(cond);
		if (opIndex == NOT_FOUND) {
			boolean compound = MODE_NONE != 0;
			for (int i = MODE_NONE; i < cond.length(); i++) {
				char ch = cond.charAt(i);
				if (ch == '+' || ch == '-' || ch == '*' || ch == '/'
						|| ch == '%' || ch == '^' || ch == '(') {
					compound = true;
					break;
				}
			}
			if (compound) {
				return headMinus ? -evalInt(cond) : evalInt(cond);
			}
			return headMinus ? -parseIntValue(cond) : parseIntValue(cond);
		}
		int left = evalInt(cond.substring(MODE_NONE, opIndex));
		char operator = cond.charAt(opIndex);
		int right = evalInt(cond.substring(opIndex + 1, cond.length()));
		switch (operator) {
		case '+':
			divide = left + right;
			break;
		case '-':
			divide = left - right;
			break;
		case '*':
			divide = left * right;
			break;
		case '/':
			// Division and remainder by zero throw ArithmeticException.
			divide = left / right;
			break;
		case '%':
			divide = left % right;
			break;
		}

		return divide;
	}

	/**
	 * Parentheses move balance, so only operators outside them count: "(1+2)" yields -1 and
	 * "(1+2)*3" yields 5.
	 */
	private static int findTopOperator(String statement) {
		int balance = 0;
		for (int i = 0; i < statement.length(); i++) {
			char ch = statement.charAt(i);
			if (ch == '(')
				balance++;
			else if (ch == ')')
				balance--;
			if (balance == MODE_NONE) {
				if (ch == '+' || ch == '-' || ch == '*' || ch == '/'
						|| ch == '%')
					return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Called by several commands in runCommand; when the current fighter's state is -2 it sets
	 * action -1 and restarts its frame.
	 */
	public static void resetActorIfIdle() {
		if (GameMain.npcs[GameMain.currentFighter].state == -2) {
			GameMain.npcs[GameMain.currentFighter].setAction(-1);
			GameMain.npcs[GameMain.currentFighter].frameIndex = 0;
		}
	}

	/**
	 * An array target goes to setEventValue and temp goes to SceneLoader.tempValue; cd, ef, gh,
	 * ij, kl and any other name change nothing, though value is still evaluated.
	 */
	private void assignVariable(String result, String value) {
		String[] array = parseArrayRef(result);
		int newValue = evalInt(value);
		if (array != null)
			setEventValue(array, newValue);
		else if (result.equals("temp"))
			SceneLoader.tempValue = evalInt(value);
		else if (result.equals("cd")) {
		} else if (result.equals("ef")) {
		} else if (result.equals("gh")) {
		} else if (result.equals("ij")) {
		} else if (result.equals("kl")) {
		}
	}

	// finds a top-level '&' (and) or '@' (or)
	private static int findTopLogicOp(String statement) {
		// Returns the first top-level '&' or '@' after index 0, so "true&false@true" splits as
		// true & (false @ true).
		int balance = 0;
		for (int i = 0; i < statement.length(); i++) {
			char ch = statement.charAt(i);
			if (ch == '(')
				balance++;
			else if (ch == ')')
				balance--;
			if (i > 0 && balance == MODE_NONE) {
				if (ch == '&' || ch == '@')
					return i;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Literals parse directly; otherwise a name[index] reference or one of the named game values
	 * is read. An unknown name is printed and gives Integer.MAX_VALUE, which makes an '=' test
	 * against a small number false.
	 */
	private static int parseIntValue(String value) {
		value = value.trim();
		int result = MODE_NONE;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			String[] array = parseArrayRef(value);
			if (array != null)
				result = getArrayValue(array);
			else if (value.equals("choice"))
				result = GameCanvas.choiceIndex;
			else if (value.equals("turn"))
				result = BattleController.roundCount;
			else if (value.equals("battleResult"))
				result = BattleController.battleResult;
			else if (value.equals("money"))
				result = GameMain.gold;
			else if (value.equals("temp"))
				result = SceneLoader.tempValue;
			else if (value.equals("isRest"))
				result = SceneLoader.sceneId;
			else {
				System.out.println("get int value error !!!   :  " + value);
				result = Integer.MAX_VALUE;
			}
		}
		return result;
	}

	/**
	 * event reads SceneLoader.flags, hp reads GameMain.fighters[index].hp and point always gives
	 * 1; the index text goes through parseInt, so it may itself be a name such as temp.
	 */
	private static int getArrayValue(String[] array) {
		String id = array[NOT_FOUND + 1];
		int index = parseInt(array[1]);
		int result;
		if (id.equals("event"))
			result = SceneLoader.flags[index];
		else if (id.equals("hp"))
			result = GameMain.fighters[index].hp;
		else if (id.equals("point"))
			result = MODE_ONE;
		else {
			System.out.println("get array value error !!!   " + id);
			result = Integer.MAX_VALUE;
		}
		return result;
	}

	/**
	 * negated is copied before recursion changes it. Both sides of '&' and '@' are always
	 * evaluated, and a statement with no top-level operator but a leftover '(', such as "(a&b)"
	 * from "!(a&b)", goes through evalBool again to unwrap it.
	 */
	public synchronized static boolean evalBool(String statement) {
		int startIndex = MODE_NONE;
		int endIndex = statement.length();
		statement = unwrapCondition(statement, startIndex, endIndex);
		boolean loseCondition = negated;
		int opIndex = findTopLogicOp(statement);
		if (opIndex == NOT_FOUND) {
			boolean compound = MODE_NONE != 0;
			for (int i = MODE_NONE; i < statement.length(); i++) {
				char ch = statement.charAt(i);
				if (ch == '&' || ch == '@' || ch == '(') {
					compound = true;
					break;
				}
			}
			if (compound)
				return loseCondition ? !evalBool(statement)
						: evalBool(statement);
			return loseCondition ? !evalCondition(statement)
					: evalCondition(statement);
		}
		boolean result = false;
		boolean left = evalBool(statement.substring(MODE_NONE, opIndex));
		char operator = statement.charAt(opIndex);
		boolean right = evalBool(statement.substring(opIndex + 1, statement
				.length()));
		switch (operator) {
		case '&':
			result = left && right;
			break;
		case '@':
			result = left || right;
			break;
		}
		return result;
	}

	/**
	 * Like unwrapCondition, except every leading '^' just sets caretFlag: with caretFlag the
	 * parentheses are kept and the carets dropped, otherwise enclosing parentheses are removed,
	 * e.g. "(4)" gives "4". If the first parenthesis closes early, the text comes back whole,
	 * carets included, for evalInt to split at its operator.
	 */
	private static String stripCaret(String statement, int startIndex,
			int endIndex) {
		String cond = statement.substring(startIndex, endIndex);
		caretFlag = false;
		int i = MODE_NONE;
		while (i < cond.length() && cond.charAt(i) == '^') {
			i++;
			caretFlag = true;
		}
		if (cond.charAt(i) == '(') {
			int trackerCounter = 0;
			trackerCounter++;
			for (int j = i + 1; j < cond.length(); j++) {
				char ch;
				if ((ch = cond.charAt(j)) == '(')
					trackerCounter++;
				else if (ch == ')')
					trackerCounter--;
				if (trackerCounter == MODE_NONE) {
					if (j < cond.length() - 1) {
						return cond;
					}
				}
			}
			return caretFlag ? cond.substring(i, cond.length()) : cond
					.substring(i + 1, cond.length() - 1);
		}
		cond = caretFlag ? cond.substring(i, cond.length()) : cond;
		return cond;
	}

	/**
	 * Returns 0 when equal and 1 otherwise, so callers test against MODE_NONE for a match.
	 */
	private int compareNames(String name1, String name2) {
		return name1.equals(name2) ? MODE_NONE : MODE_ONE;
	}

	/**
	 * Nothing fires while SceneLoader.controlEnabled is false, or unless the fighter's spawnX
	 * equals tileX and spawnY equals tileY + 1.
	 */
	private void checkTrigger() {
		if (SceneLoader.controlEnabled == false)
			return;
		int left = GameMain.npcs[GameMain.currentFighter].tileX;
		int top = GameMain.npcs[GameMain.currentFighter].tileY;
		if (GameMain.npcs[GameMain.currentFighter].spawnX != left
				|| GameMain.npcs[GameMain.currentFighter].spawnY != top + 1)
			return;
		// Sprite and nextArea triggers, and any keyOk trigger, test a point shifted ahead by
		// facing: 0 moves it (+8,-24), 1 (+24,-8), 2 (+8,+8), 3 (-8,-8).
		if (areaType == MODE_ONE || areaType == MODE_THREE || keyOk) {
			switch (GameMain.npcs[GameMain.currentFighter].facing) {
			case 0:
				left += 8;
				top -= 24;
				break;
			case 1:
				left += 24;
				top -= 8;
				break;
			case 2:
				left += 8;
				top += 8;
				break;
			case 3:
				left -= 8;
				top -= 8;
				break;
			}
		}
		switch (areaType) {
		case MODE_ZERO:
		case MODE_THREE:
			// The probe is a zero-sized rectangle tested against areaBounds. Without keyOk,
			// entering sets inArea, so the event fires once per entry; with keyOk, inArea is not
			// set, so each action press inside can fire it again.
			if (inArea) {
				if (!DrawQueue.overlaps(left, top, MODE_NONE, MODE_NONE,
						areaBounds[MODE_NONE], areaBounds[MODE_ONE],
						areaBounds[MODE_TWO], areaBounds[MODE_THREE])) {
					inArea = false;
				}
			} else if (DrawQueue.overlaps(left, top, MODE_NONE, MODE_NONE,
					areaBounds[MODE_NONE], areaBounds[MODE_ONE],
					areaBounds[MODE_TWO], areaBounds[MODE_THREE])) {
				if (!keyOk) {
					inArea = true;
					running = true;
					GameMain.initFirstFighter();
					GameMain.runMode = false;
				} else if (GameCanvas.actionPressed) {
					running = true;
					GameMain.initFirstFighter();
					GameMain.runMode = false;
				}
			}
			break;
		case MODE_ONE:
			// Only an action press at a visible listed NPC fires; the first match ends the search,
			// and an NPC with spriteType 35 is also set to action 7.
			if (triggerNpcs != null && GameCanvas.actionPressed) {
				for (int i = MODE_NONE; i < triggerNpcs.length; i++) {
					if (!GameMain.npcs[triggerNpcs[i]].visible)
						continue;
					if (DrawQueue.overlaps(left, top, MODE_NONE,
							MODE_NONE,
							GameMain.npcs[triggerNpcs[i]].spawnX,
							GameMain.npcs[triggerNpcs[i]].spawnY, 17, 16)) {
						if(GameMain.npcs[triggerNpcs[i]].spriteType==35)
						GameMain.npcs[triggerNpcs[i]].setAction(7);
						GameMain.initFirstFighter();
						GameMain.runMode = false;
						running = true;
						break;
					}
				}
			}
			break;
		// A null condition starts the event on the first check that gets past the two early
		// returns.
		case MODE_TWO:
			running = true;
			break;
		}
	}

	/**
	 * Returns the tree to its built state, with statuses set to ready and each slot-2 index set to
	 * 3, the first child slot; the mode in slot 0 is kept.
	 */
	private void resetBlock(Vector block) {
		for (int i = MODE_NONE; i < block.size(); i++) {
			Object selected = block.elementAt(i);
			switch (i) {
			case MODE_NONE:
				break;
			case MODE_ONE:
				block.setElementAt(STATUS_READY, 1);
				break;
			case MODE_TWO:
				block.setElementAt("3", 2);
				break;
			default:
				if (selected instanceof Vector)
					resetBlock((Vector) selected);
				else
					((String[]) selected)[1] = STATUS_READY;
				break;
			}
		}
	}

	/**
	 * Unlike parseInt, reads only numeric literals; other text throws NumberFormatException.
	 */
	public static short parseShortValue(String s2) {
		return Short.parseShort(s2);
	}

	/**
	 * The flag stays set until the next complete command clears it.
	 */
	public static void requestBreak() {
		breakRequested = true;
		BattleController.battleResult = MODE_ONE;
	}

	/**
	 * Text before the first space, or the whole line; used as each line's command word.
	 */
	private String firstToken(String line) {
		return line.indexOf(' ') != NOT_FOUND ? line.substring(MODE_NONE, line
				.indexOf(' ')) : line.substring(MODE_NONE, line.length());
	}

	// text after the first space, up to a carriage return
	private String extractArgs(String statement) {
		// The result starts with the space itself, so callers pass it through stripSpaces.
		int spaceIndex = statement.indexOf(' ');
		int returnIndex = statement.indexOf('\r');
		return statement.substring(spaceIndex,
				returnIndex == NOT_FOUND ? statement.length() : returnIndex);
	}

	/**
	 * Applies the target stored by saveState: spawn point first, then the scene start.
	 */
	public static void restoreState() {
		GameMain.setSpawnPoint(savedX, savedY, savedFacing, savedVisible);
		GameMain.startScene(savedSceneId);
	}

	/**
	 * KEY_OK reads GameCanvas.actionPressed, isWin is always true and any other text is false.
	 */
	private static boolean parseBoolean(String value) {
		value = value.trim();
		return value.equals("true") ? true : (value.equals("false") ? false
				: (value.equals("KEY_OK") ? GameCanvas.actionPressed
						: (value.equals("isWin") ? true : false)));
	}

	/**
	 * Skipped while this event's flag is nonzero. A trigger that fires sets running, and the first
	 * pass runs in the same call; when the root ends, a flag still at 0 resets the tree so the
	 * event can fire again, while a complete with a positive value leaves it finished.
	 */
	public void update() {
		if (eventId < MODE_NONE || SceneLoader.flags[eventId] == MODE_NONE) {
			if (!running)
				checkTrigger();
			if (running) {
				runBlock(commands);
				if (((String) commands.elementAt(1))
						.equals(END_TAG)) {
					boolean completed = eventId < MODE_NONE
							|| SceneLoader.flags[eventId] == MODE_NONE;
					running = false;
					if (completed)
						resetBlock(commands);
				}
			}
		}
	}

	/**
	 * Runs one pass of the tree before reporting, so each call can move the script forward.
	 */
	public boolean isFinished() {
		runBlock(commands);
		return ((String) commands.elementAt(1))
				.equals(END_TAG);
	}

	/**
	 * Same pass as update but without the trigger check or a test of running, so a caller can
	 * drive the script directly.
	 */
	public void advance() {
		if (eventId < MODE_NONE || SceneLoader.flags[eventId] == MODE_NONE) {
			runBlock(commands);
			if (((String) commands.elementAt(1))
					.equals(END_TAG)) {
				boolean completed = eventId < MODE_NONE
						|| SceneLoader.flags[eventId] == MODE_NONE;
				running = false;
				if (completed)
					resetBlock(commands);
			}
		}
	}

	public void findCommand(String line) {
		int i;
		for (i = MODE_NONE; i < commandNames.length; i++) {
			if (firstToken(line).equals(commandNames[i]))
				break;
		}
	}

	/**
	 * An ended block is skipped. Sync blocks run every child between their opening and closing
	 * lines on each pass.
	 */
	private void runBlock(Vector block) {
		if (block.size() > MODE_NONE
				&& !((String) block.elementAt(1))
						.equals(END_TAG)) {
			int mode = parseInt((String) block.elementAt(MODE_NONE));
			switch (mode) {
			case MODE_NONE:
				for (int i = 4; i < block.size() - 1; i++) {
					Object targetObj = block.elementAt(i);
					if (targetObj instanceof Vector)
						runBlock((Vector) targetObj);
					else
						runCommand((String[]) targetObj);
				}
				break;
			// Sequential blocks look only at the child whose slot is in slot 2; control words move
			// that index and re-enter runBlock within the same pass, while other lines go to
			// runCommand.
			case MODE_ONE:
				int nodeIndex = parseInt((String) block
						.elementAt(2));
				Object targetObj = block.elementAt(nodeIndex);
				if (targetObj instanceof Vector) {
					runBlock((Vector) targetObj);
				} else {
					String statement = ((String[]) targetObj)[MODE_NONE];
					String command = firstToken(statement);
					// A true condition resets the whole block so the body lines are ready again
					// and steps to the first body line; a false one jumps to endLoop and advances
					// it, which ends the block.
					if (command.equals(LOOP_TAG)) {
						if (evalBool(stripSpaces(extractArgs(statement)))) {
							resetBlock(block);
							block.setElementAt(nodeIndex + 1 + "", 2);
							runBlock(block);
						}
						else {
							int endIndex = block.size() - 1;
							block
									.setElementAt(endIndex + "",
											2);
							runFrom(((String[]) block.elementAt(endIndex))[2]);
						}
					} else if (command.equals(IF_TAG)) {
						if (evalBool(stripSpaces(extractArgs(statement))))
							block.setElementAt(nodeIndex + 1 + "",
									2);
						else {
							int elseIndex = findElseIndex(block);
							int currentChild;
							if (elseIndex == NOT_FOUND) {
								currentChild = block.size() - 1;
								block.setElementAt(currentChild + "",
										2);
								runFrom(((String[]) block
										.elementAt(currentChild))[2]);
								break;
							} else {
								currentChild = elseIndex + 1;
								block.setElementAt(currentChild + "",
										2);
							}
						}
						runBlock(block);
					} else if (command.equals(SYNC_TAG)
							|| command.equals("{")) {
						block
								.setElementAt(
										(parseInt(
												(String) block
														.elementAt(2))
												+ 1 + ""), 2);
						runBlock(block);
					} else if (command.equals(ELSE_TAG)) {
						int elseIndex = block.size() - 1;
						block.setElementAt(elseIndex + "", 2);
						runFrom(((String[]) block.elementAt(elseIndex))[2]);
					} else if (command.equals(END_SYNC_TAG)
							|| command.equals("}")
							|| command.equals(END_IF_TAG)) {
						block
								.setElementAt(
										(parseInt(
												(String) block
														.elementAt(2))
												+ 1 + ""), 2);
						runFrom(((String[]) block.elementAt(nodeIndex))[2]);
					} else if (command.equals(END_LOOP_TAG)) {
						block.setElementAt(3 + "", 2);
						runBlock(block);
					} else
						runCommand((String[]) targetObj);
				}
				break;
			}
		}
	}

	/**
	 * Only a ready node is dispatched, and it is marked go first so later passes skip it while it
	 * waits. Most branches then fall through to runFrom(node[2]), which ends the node; a name
	 * matching no branch does nothing but is still advanced.
	 */
	private void runCommand(String[] node) {
		if (node[1].equals(STATUS_READY)) {
			node[1] = STATUS_GO;
			String commandName = firstToken(node[0]);
			if (commandName.equals("ctrl")) {
				SceneLoader.controlEnabled = parseBoolean(splitBy(node[0], " ")[1]);
				resetActorIfIdle();
			} else if (commandName.equals("set")) {
				// set name,expr, e.g. "set event[4],temp+1" stores tempValue + 1 into flags[4].
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				assignVariable(array[0], array[1]);
			} else if (commandName.equals("setNpcInitPos")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int index = array[0].indexOf("[");
				int index2 = array[0].indexOf("]");
				// Only the index inside the brackets of the first argument is used; the name
				// before '[' is ignored.
				int id = parseInt(array[0].substring(index + 1, index2));
				SceneLoader.npcInitPositions[id][MODE_NONE] = parseShortValue(array[1]);
				SceneLoader.npcInitPositions[id][MODE_ONE] = parseShortValue(array[2]);
				SceneLoader.npcInitPositions[id][MODE_TWO] = parseShortValue(array[3]);
			} else if (commandName.equals("debug")) {
				int index = node[0].indexOf(" ");
				String result = node[0]
						.substring(index, node[0].length()).trim();
				GameCanvas.showCaption(new String[] { expandTags(result) });
			} else if (commandName.equals("complete")) {
				int completed = parseInt(splitBy(node[0], " ")[1]);
				if (eventId >= MODE_NONE) {
					// A positive value stops running at once, and update then leaves the tree
					// unreset because the flag is no longer 0.
					SceneLoader.flags[eventId] = (short) completed;
					if (completed > 0)
						running = false;
				}
				if (savedSet)
					restoreState();
				if (breakRequested)
					breakRequested = false;
			} else if (commandName.equals("move")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[0]);
				int targetX = parseInt(array[1]);
				int targetY = parseInt(array[2]);
				// move, step, showAction and setCamera return before runFrom and hand this script
				// and the node id on instead, so the node stays go and its block waits until
				// runFrom gets that id.
				GameMain.npcs[npcIndex].bindScript(this, node[2]);
				GameMain.npcs[npcIndex].moveTo(targetX, targetY);
				return;
			} else if (commandName.equals("wait")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				// Only the second argument is read as the count.
				waitCounter = parseInt(array[1]);
			} else if (commandName.equals("npcAppear")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[0]);
				int tileIndexX = parseInt(array[2]);
				int tileIndexY = parseInt(array[3]);
				int unit = Npc.directionIndex(array[4]);
				GameMain.npcs[npcIndex].setAction(-1);
				GameMain.npcs[npcIndex].setPosition(tileIndexX, tileIndexY, unit);
			} else if (commandName.equals("npcDisappear")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[0]);
				GameMain.npcs[npcIndex].hide();
			} else if (commandName.equals("setDir")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[0]);
				int unit = Npc.directionIndex(array[1]);
				GameMain.npcs[npcIndex].setDirection(unit);
			} else if (commandName.equals("step")) {
				String[] tokens = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(tokens[0]);
				boolean move = parseBoolean(tokens[1]);
				int steps = parseInt(tokens[2]);
				boolean isHero = parseBoolean(tokens[3]);
				// When the fourth argument is true the current fighter moves instead of the NPC
				// named by the first.
				int idx = isHero ? GameMain.currentFighter : npcIndex;
				GameMain.npcs[idx].takeSteps(move, steps);
				GameMain.npcs[idx].bindScript(this, node[2]);
				return;
			} else if (commandName.equals("showAction")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[0]);
				byte facing = (byte) parseInt(array[1]);
				GameMain.npcs[npcIndex].startAction(facing);
				GameMain.npcs[npcIndex].bindScript(this, node[2]);
				return;
			} else if (commandName.equals("showText")) {
				String[] args = splitBy(splitBy(node[0], " ")[1], ",");
				String senderName = args[0];
				String npcName = args[1];
				int expression = parseInt(args[2]);
				String frameName = args[3];
				StringBuffer buff = new StringBuffer();
				// Arguments from the fifth on are the text, rejoined with commas because splitting
				// removed them; pieces are trimmed and empty ones dropped, so "Hi, there" comes
				// out as "Hi,there".
				for (int i = 4; i < args.length; i++) {
					buff.append(args[i]);
					if (i != args.length - 1)
						buff.append(",");
				}
				String text = expandTags(buff.toString());
				GameMain.showMessage(GameMain.portraitIndexOf(senderName), 0,
						(byte) expression, frameName, text, false);
				resetActorIfIdle();
			} else if (commandName.equals("showBattleText")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				String associatedFlag = array[0];
				String iconName = array[1];
				int expressionFrame = parseInt(array[2]);
				String textContent = array[3];
				StringBuffer buff = new StringBuffer();
				for (int i = 4; i < array.length; i++) {
					buff.append(array[i]);
					if (i != array.length - 1)
						buff.append(",");
				}
				String text = expandTags(buff.toString());
				GameMain.showMessage(GameMain.portraitIndexOf(associatedFlag),
						0, (byte) expressionFrame, textContent, text, true);
			} else if (commandName.equals("showChoice")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				boolean useVerticalLayout = parseBoolean(array[MODE_NONE]);
				String savedResult = expandTags(array[MODE_ONE]);
				// The first two arguments are the layout flag and a tag-expanded value; the rest
				// are choices, e.g. "true,x,Yes,No" shows Yes and No.
				String[] choices = new String[array.length - 2];
				for (int i = MODE_NONE; i < choices.length; i++)
					choices[i] = array[i + 2];
				GameMain.showChoices(choices, useVerticalLayout);
				resetActorIfIdle();
			} else if (commandName.equals("setScene")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int sceneId = parseInt(array[0]);
				int spawnX = parseInt(array[1]);
				int spawnY = parseInt(array[2]);
				int facing = Npc.directionIndex(array[3]);
				boolean visible = parseBoolean(array[4]);
				// Only stores the target; the scene changes when a complete command runs.
				saveState(sceneId, spawnX, spawnY, facing, visible);
				resetActorIfIdle();
			} else if (commandName.equals("setCamera")) {
				GameMain.cameraFixed = false;
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				// One argument makes that NPC the current fighter; two fix the camera at those
				// coordinates.
				if (array.length == 1)
					GameMain.currentFighter = (byte) parseInt(array[MODE_NONE]);
				else {
					int index1 = parseInt(array[MODE_NONE]);
					int index2 = parseInt(array[MODE_ONE]);
					GameMain.cameraX = index1;
					GameMain.cameraY = index2;
					GameMain.cameraFixed = true;
				}
				GameMain.gameView.setCallback(this, node[2]);
				StageMap.callbackPending = true;
				resetActorIfIdle();
				return;
			} else if (commandName.equals("gameOver")) {
				GameMain.endGame();
			} else if (commandName.equals("setTeam")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				byte[] newParty = new byte[array.length];
				for (int i = MODE_NONE; i < newParty.length; i++)
					newParty[i] = (byte) parseInt(array[i]);
				GameMain.party = newParty;
				// select first character
				GameMain.selectedRow = MODE_NONE;
				// The first listed member becomes the current fighter.
				GameMain.currentFighter = (byte) newParty[MODE_NONE];
			} else if (commandName.equals("initEmy")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int enemyId = parseInt(array[MODE_NONE]);
				GameMain.queueEnemy(enemyId);
			} else if (commandName.equals("setBattle")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				boolean participantsReady = parseBoolean(array[0]);
				boolean breakOnDefeat = parseBoolean(array[1]);
				// A null third argument stores -1 as pendingEvent.
				if (array[2].equals("null"))
					BattleController.pendingEvent = -1;
				else
					BattleController.pendingEvent = (byte) parseInt(array[2]);
				GameMain.flushBuffers(participantsReady, breakOnDefeat);
				resetActorIfIdle();
			} else if (commandName.equals("breakBattle"))
				requestBreak();
			else if (commandName.equals("addLog"))
				GameCanvas.logValue = (short) parseInt(splitBy(node[0], " ")[1]);
			else if (commandName.equals("delLog")) {
				String result = splitBy(node[0], " ")[1];
			} else if (commandName.equals("changeSkill")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				boolean add = array[MODE_NONE].equals("true");
				int index = parseInt(array[MODE_ONE]);
				int index2 = parseInt(array[2]);
				if (add)
					GameMain.learnSkill(GameMain.fighters[index], index2);
				else
					GameMain.forgetSkill(GameMain.fighters[index], index2);
			} else if (commandName.equals("changeEquip")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				if (array[MODE_NONE].equals("add")) {
					int index = parseInt(array[MODE_ONE]);
					parseInt(array[2]);
					GameMain.obtainEquipment(index);
				}
			} else if (commandName.equals("changeItem")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				if (array[MODE_NONE].equals("add")) {
					GameMain.obtainItem(parseInt(array[MODE_ONE]), parseInt(array[2]));
				}
			} else if (commandName.equals("changeExp")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				if (array[MODE_NONE].equals("add")) {
					int index = parseInt(array[MODE_ONE]);
					int expGained = parseInt(array[2]);
					GameMain.fighters[index].exp += expGained;
				}
			} else if (commandName.equals("changeMoney")) {
				String[] args = splitBy(splitBy(node[0], " ")[1], ",");
				// Any first word other than add subtracts, e.g. "sub,50" passes -50 to addGold.
				boolean increase = args[0].equals("add");
				int amount = parseInt(args[1]);
				GameMain.addGold(increase ? amount : -amount);
			} else if (commandName.equals("showEffect")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int effectIndex = parseInt(array[0]);
				// The position is shifted by half a tile right and up; a nonzero fourth argument
				// becomes 1, and the last argument is y + 40.
				int x = parseInt(array[1]) + StageMap.tileWidth / 2;
				int y = parseInt(array[2]) - StageMap.tileWidth / 2;
				EffectQueue.addEntry(x, y, effectIndex, parseInt(array[3]) == 0 ? 0 : 1, y+40);
			} else if (commandName.equals("random")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int min = parseInt(array[1]);
				int max = parseInt(array[2]);
				int result = randomInRange(min, max);
				// Scripts write a minus sign as a leading '^'; a leading '-' reads as subtraction.
				assignVariable(array[0], result < 0 ? "^" + -result : result + "");
			} else if (commandName.equals("aside")) {
				int index = node[0].indexOf(" ");
				String text = node[0].substring(index, node[0]
						.length()).trim();
				GameCanvas.showCaption(GameCanvas.wrapText(expandTags(text), 8));
			} else if (commandName.equals("changeSpeed")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[MODE_NONE]);
				int speed = parseInt(array[MODE_ONE]);
				GameMain.npcs[npcIndex].setSpeedIndex(speed);
			} else if (commandName.equals("changeFrequency")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[MODE_NONE]);
				int frequency = parseInt(array[MODE_ONE]);
				GameMain.npcs[npcIndex].setFrameDuration(frequency);
			} else if (commandName.equals("buyEquip")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				byte[] items = new byte[array.length];
				for (int i = MODE_NONE; i < array.length; i++)
					items[i] = (byte) parseInt(array[i]);
				GameCanvas.instance.setEquipList(items);
				GameCanvas.setScreen((byte) 36);
				GameCanvas.instance.gridIndex = MODE_NONE;
				resetActorIfIdle();
			} else if (commandName.equals("buyItem")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				byte[] items = new byte[array.length];
				for (int i = MODE_NONE; i < array.length; i++)
					items[i] = (byte) parseInt(array[i]);
				GameCanvas.instance.setBuyList(items);
				GameCanvas.setScreen((byte) 38);
				GameCanvas.instance.gridIndex = MODE_NONE;
				resetActorIfIdle();
			} else if (commandName.equals("sellItem")) {
				GameCanvas.setScreen((byte) 34);
				GameCanvas.instance.gridIndex = MODE_NONE;
				resetActorIfIdle();
			} else if (commandName.equals("rest"))
				;
			else if (commandName.equals("save"))
				GameCanvas.setScreen((byte) 11);
			else if (commandName.equals("action"))
				;
			else if (commandName.equals("changeLevel")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int index = parseInt(array[MODE_NONE]);
				int diff = parseInt(array[MODE_ONE]);
				GameMain.fighters[index].level = (byte) diff;
			} else if (commandName.equals("changeBGM")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int index = parseInt(array[MODE_NONE]);
				int track = parseInt(array[MODE_ONE]);
				// A track of 0 releases the player instead of playing.
				if (track == 0)
					MusicPlayer.releasePlayer();
				else
					MusicPlayer.playTrack(index, track);
			} else if (commandName.equals("randomEquip"))
				;
			else if (commandName.equals("randomItem"))
				;
			else if (commandName.equals("chargePoint")) {
				int name = parseInt(splitBy(node[0], " ")[1]);
				if (SmsPayPrompt.isServerConnected(GameCanvas.menuHandler.replaceBytes(10)))
					GameCanvas.openSubmenu(10);
			} else if (commandName.equals("showGame"))
				GameMain.fieldReady = parseBoolean(splitBy(node[0], " ")[1]);
			else if (commandName.equals("screenFlash"))
				GameMain.showOverlay = parseBoolean(splitBy(node[0], " ")[1]);
			else if (commandName.equals("setStatus")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int npcIndex = parseInt(array[MODE_NONE]);
				byte newAction = (byte) parseInt(array[MODE_ONE]);
				GameMain.npcs[npcIndex].setAction(newAction);
			} else if (commandName.equals("stopBomb"))
				GameMain.encountersStopped = parseBoolean(splitBy(node[0], " ")[1]);
			else if (commandName.equals("screenWhite")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int cycles = parseInt(array[MODE_NONE]);
				int mode = parseInt(array[MODE_ONE]);
				// Mode 0 flashes white, any other mode red.
				GameMain.setFlash(cycles, mode == 0 ? 0xffffff
						: 0xff0000);
			} else if (commandName.equals("setPricePro"))
				GameCanvas.pricePercent = parseInt(splitBy(node[0], " ")[1]);
			else if (commandName.equals("setDecorationsStatus")) {
				String[] array = splitBy(splitBy(node[0], " ")[1], ",");
				int index = parseInt(array[MODE_NONE]);
				byte status = (byte) parseInt(array[MODE_ONE]);
				// Skipped when no decorations are loaded.
				if (StageMap.decorations != null)
					StageMap.decorations[index][3] = status;
			} else if (commandName.equals("screenShake"))
				waitCounter = GameMain.shakeTimer = parseInt(splitBy(node[0], " ")[1]);
			else if (commandName.equals("stopBattle"))
				BattleController.scriptedBattle = parseBoolean(splitBy(node[0], " ")[1]);
		 	else if(commandName.equals("fullHp"))
		 		GameMain.healAllFighters();
		 	else if(commandName.equals("changeSword")){
		 		// Replaces fighter 0's first equipment entry with {1,0,5} unless it already has 1
		 		// in its first byte and 5 or 6 in its third; stats are recomputed either way.
		 		if(GameMain.fighters[0].equipment[0][0]!=1||(GameMain.fighters[0].equipment[0][2]!=5&&GameMain.fighters[0].equipment[0][2]!=6)){
		 			GameMain.fighters[0].equipment[0]= new byte[]{1,0,5};
		 		}
		 		GameMain.fighters[0].updateStats();
		 	}
			else if(commandName.equals("shopMax")){
				GameCanvas.shopMax=(byte)parseInt(splitBy(node[0], " ")[1]);
			}
			// Advances the tree past this node; branches that returned early do not reach this.
			runFrom(node[2]);
		}
	}

	/**
	 * Entry point for ids handed out through bindScript and setCallback as well as for internal
	 * jumps; it always starts at the root, since ids are full paths.
	 */
	public void runFrom(String target) {
		advanceBlock(commands, target);
	}
}
