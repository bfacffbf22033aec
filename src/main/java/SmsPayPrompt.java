/*
 * Runs a prompt that must see a configured number of sends per pay point before granting a reward.
 * loadConfig reads /payPoint.txt into parallel static arrays indexed by currentTypeIndex;
 * selectIndex chooses a pay point, and drawDialog queues its paged text each frame. After
 * handleKey starts a send, drawDialog steps a frame counter that starts a worker thread, waits on
 * its flag and, at 40, counts one message. grantReward then applies the reward, refills repeatable
 * pay points and saves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SmsPayPrompt implements Runnable {
	boolean isSendingMessage;
	/**
	 * Non-zero marks a pay point as repeatable: deductAmount refills its message count after the
	 * reward instead of leaving it at zero.
	 */
	static byte[] unitQuantities;
	/**
	 * Total amount per pay point; divided by quantityTexts it gives the number of messages, e.g. 6
	 * / 2 = 3.
	 */
	static byte[] paymentAmounts;
	static String[] packageNames;
	static String[] packageTitles;
	static byte[] messageTypes;
	static String[] promptTexts;
	private Thread serverConnectionThread;
	/**
	 * Amount per message and divisor for the message count; a zero here makes loadConfig throw
	 * ArithmeticException.
	 */
	static byte[] quantityTexts;
	private int cardContentHeight;
	private int containerWidth;
	/**
	 * Frames since sending began; paces the worker thread and ends the send at 40.
	 */
	private int animationCounter;
	// messages still to be sent for each pay point
	static byte[] remainingMessages;
	static String[] dialogTexts;

	public static final byte CODE_0 = 0;
	public static final byte CODE_0_ALT = 0;
	public static final byte CODE_1 = 1;
	public static final byte CODE_1_ALT = 1;
	public static final byte CODE_2 = 2;
	public static final byte CODE_2_ALT = 2;
	public static final byte CODE_3 = 3;
	public static final byte CODE_3_ALT = 3;
	public static final byte CODE_4 = 4;
	public static final byte CODE_4_ALT = 4;
	public static final byte CODE_5 = 5;
	public static final byte CODE_5_ALT = 5;
	public static final byte CODE_6 = 6;
	public static final byte CODE_6_ALT = 6;
	public static final byte CODE_7 = 7;
	public static final byte CODE_7_ALT = 7;
	public static final byte CODE_8 = 8;
	public static final byte CODE_10 = 10;
	public static final byte CODE_11 = 11;
	public static final byte CODE_12 = 12;
	public static final byte CODE_13 = 13;
	public static final byte CODE_14 = 14;
	public static final byte CODE_20 = 20;
	public static final byte CODE_21 = 21;
	public static final byte CODE_22 = 22;
	public static final byte CODE_23 = 23;
	public static final byte CODE_24 = 24;
	public static final byte CODE_30 = 30;
	public static final byte CODE_31 = 31;
	public static final byte CODE_32 = 32;
	public static final byte CODE_33 = 33;
	public static final byte CODE_34 = 34;
	public static final byte CODE_35 = 35;
	public static final byte CODE_36 = 36;
	public static final byte CODE_37 = 37;
	public static final byte CODE_38 = 38;
	public static final byte CODE_39 = 39;
	public static final byte CODE_40 = 40;
	public static final byte CODE_41 = 41;
	public static final byte CODE_42 = 42;
	public static final byte CODE_43 = 43;
	public static final byte CODE_44 = 44;
	public static final byte CODE_45 = 45;
	public static final byte CODE_46 = 46;
	public static final byte CODE_47 = 47;
	public static final byte CODE_48 = 48;
	public static final byte CODE_49 = 49;
	public static final byte CODE_50 = 50;
	public static final byte CODE_51 = 51;
	public static final byte CODE_52 = 52;
	public static final byte CODE_53 = 53;
	public static final byte CODE_54 = 54;
	public static final byte CODE_55 = 55;
	public static final byte CODE_56 = 56;
	public static final byte CODE_57 = 57;
	public static final byte CODE_58 = 58;
	public static final byte CODE_59 = 59;
	public static final byte CODE_60 = 60;
	public static final byte CODE_61 = 61;
	public static final byte CODE_62 = 62;
	public static final byte CODE_63 = 63;
	public static final byte CODE_64 = 64;
	public static final byte CODE_70 = 70;
	public static final byte CODE_71 = 71;
	public static final byte CODE_72 = 72;
	public static final byte CODE_73 = 73;
	public static final byte CODE_74 = 74;
	public static final byte CODE_80 = 80;
	public static final byte CODE_81 = 81;
	public static final byte CODE_82 = 82;
	public static final byte CODE_83 = 83;
	public static final byte CODE_84 = 84;
	public static final byte CODE_85 = 85;
	public static final byte CODE_86 = 86;
	public static final byte CODE_87 = 87;
	public static final byte CODE_88 = 88;
	public static final byte CODE_89 = 89;

	/**
	 * When true, sending is only allowed, and its key label only shown, on the last page of the
	 * dialog.
	 */
	static boolean extraMessagingVisible;
	static boolean isCustomPacketMode;
	/**
	 * Cleared by startServerConnection and set again by run; drawDialog holds its counter at 6
	 * while it is false.
	 */
	public static boolean serverConnectedEvent = true;
	/**
	 * When true, a finished send counts down the pay point's messages; when false the prompt is
	 * left through executeDiscount instead.
	 */
	static boolean autoDeleteMessage = true;
	int currentPage;
	int totalPages;
	public static int currentTypeIndex;

	public SmsPayPrompt() {
		this.serverConnectionThread = null;
		this.cardContentHeight = 9;
		this.containerWidth = 11;

		try {
			Class.forName("javax.wireless.messaging.Message");
		} catch (Exception cnf) {
			cnf.printStackTrace();
		}

		this.loadConfig();
	}

	private void loadConfig() {
		// two "key=true/false" switches, then one '#'-separated line per pay point
		String[] config = EventScript.splitTokens(SceneLoader.readResourceText("/payPoint.txt"), "\n");

		extraMessagingVisible = EventScript.splitTokens(config[0], "=")[1].equals("true");
		isCustomPacketMode = EventScript.splitTokens(config[1], "=")[1].equals("true");

		// Every line after the two switches becomes one pay point, so each array is sized to the
		// line count minus two.
		int length = config.length - 2;
		quantityTexts = new byte[length];
		packageTitles = new String[length];
		promptTexts = new String[length];
		packageNames = new String[length];
		messageTypes = new byte[length];
		paymentAmounts = new byte[length];
		unitQuantities = new byte[length];
		remainingMessages = new byte[length];
		dialogTexts = new String[length];

		for (int i = 0; i < length; i++) {
			String[] parts = EventScript.splitTokens(config[i + 2], "#");
			quantityTexts[i] = Byte.parseByte(parts[0]);
			packageTitles[i] = parts[1];
			promptTexts[i] = parts[2];
			messageTypes[i] = Byte.parseByte(parts[3]);
			paymentAmounts[i] = Byte.parseByte(parts[4]);
			unitQuantities[i] = Byte.parseByte(parts[5]);
			packageNames[i] = parts[6];

			// Full message count, by integer division: an amount of 5 at 2 per message gives 2
			// messages; allMessagesSent, deductAmount and drawDialog reuse the same formula.
			remainingMessages[i] = (byte) (paymentAmounts[i] / quantityTexts[i]);
			String confirmationMsg = quantityTexts[i] + "" + remainingMessages[i] + ""
					+ paymentAmounts[i] + "";
			if (!isCustomPacketMode) {
				dialogTexts[i] = parts[7] + confirmationMsg;
			} else {
				dialogTexts[i] = "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280\uff0c\u53ef\u5f00\u542f["
						+ packageNames[i] + "" + parts[7]
						+ confirmationMsg;
			}
		}
	}

	static boolean isServerConnected(int commandIndex) {
		// True while the pay point still has messages to send; zero after its reward unless
		// deductAmount refilled it.
		return remainingMessages[commandIndex] > 0;
	}

	private boolean refreshServerList() {
		return true;
	}

	/**
	 * Picks the screen to return to when the prompt is left without a counted send: on cancel, or
	 * after a send with autoDeleteMessage off; type 10 also sets a spawn point, starts scene 9,
	 * sets two flags and makes party a one-element array.
	 */
	private void executeDiscount() {
		switch (messageTypes[currentTypeIndex]) {
			case 2:
				GameCanvas.setScreen((byte) 15);
				break;
			case 10:
				GameMain.setSpawnPoint(112, 592, 1, true);
				GameMain.startScene(9);
				SceneLoader.flags[15] = 0;
				SceneLoader.flags[13] = 1;
				byte[] temp = new byte[1];
				temp[0] = 0;
				GameMain.party = temp;
				break;
			case 20:
			case 80:
			case 81:
				GameCanvas.setScreen((byte) 7);
				break;
			default:
				GameCanvas.setScreen((byte) 98);
				break;
		}
	}

	/**
	 * True only before the first message is sent, since the remaining count still equals the full
	 * count from loadConfig; drawDialog shows the progress text otherwise.
	 */
	private boolean allMessagesSent() {
		return remainingMessages[currentTypeIndex] == paymentAmounts[currentTypeIndex]
				/ quantityTexts[currentTypeIndex];
	}

	private void startServerConnection() {
		// Cleared before the thread starts so drawDialog's hold at frame 6 cannot pass until run
		// sets it again.
		SmsPayPrompt.serverConnectedEvent = false;
		this.serverConnectionThread = new Thread(this);
		this.serverConnectionThread.start();

		try {
			GameMIDlet.instance.gameThread.wait();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Applies the reward for the selected pay point's type, usually queuing a one-page cutscene
	 * and switching screen; an unknown type changes nothing on screen but still reaches the refill
	 * and save below.
	 */
	private void grantReward() {
		String[] rewardMsg;
		switch (messageTypes[currentTypeIndex]) {
			case 0:
				rewardMsg = new String[1];
				rewardMsg[0] = "\u56db\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 1:
				rewardMsg = new String[1];
				rewardMsg[0] = "\u56db\u500d\u91d1\u94b1\u72b6\u6001\u5f00\u542f";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 2:
				GameMain.resetFighters();
				GameCanvas.setScreen((byte) 22);
				break;
			case 3:
				rewardMsg = new String[1];
				rewardMsg[0] = "\u60a8\u53ef\u4ee5\u968f\u65f6\u4fdd\u5b58";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 4:
				rewardMsg = new String[3];
				rewardMsg[0] = "\u60a8\u83b7\u5f97\u4e00\u4e2a\u65b0\u529f\u80fd";
				rewardMsg[1] = "";
				rewardMsg[2] = "7\u53f7\u952e\u5f00\u542f/\u53d6\u6d88";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 5:
				GameMain.levelUpFighters();
				GameCanvas.setScreen((byte) 98);
				break;
			case 6:
				GameMain.gold += 50000;
				rewardMsg = new String[1];
				rewardMsg[0] = "";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 10:
				GameCanvas.setScreen((byte) 7);
				break;
			case 20:
				rewardMsg = new String[1];
				rewardMsg[0] = "\u7b49\u7ea7\u4e0a\u9650\u5f00\u653e";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 7);
				break;
			case 30:
				// Each call passes a three-byte row to mergeRow against slotRows; the three rows
				// differ only in their last byte, 50 to 52.
				GameMain.mergeRow(new byte[] { 1, 0, 50 }, GameMain.slotRows);
				GameMain.mergeRow(new byte[] { 1, 0, 51 }, GameMain.slotRows);
				GameMain.mergeRow(new byte[] { 1, 0, 52 }, GameMain.slotRows);
				rewardMsg = new String[1];
				rewardMsg[0] = "\u83b7\u5f97\u7f57\u5239\u5957\u88c5";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 31:
				GameMain.mergeRow(new byte[] { 1, 0, 53 }, GameMain.slotRows);
				GameMain.mergeRow(new byte[] { 1, 0, 54 }, GameMain.slotRows);
				GameMain.mergeRow(new byte[] { 1, 0, 55 }, GameMain.slotRows);
				rewardMsg = new String[1];
				rewardMsg[0] = "\u83b7\u5f97\u7487\u7391\u5957\u88c5";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 32:
				GameMain.mergeRow(new byte[] { 1, 0, 56 }, GameMain.slotRows);
				GameMain.mergeRow(new byte[] { 1, 0, 57 }, GameMain.slotRows);
				GameMain.mergeRow(new byte[] { 1, 0, 58 }, GameMain.slotRows);
				rewardMsg = new String[1];
				rewardMsg[0] = "\u83b7\u5f97\u6218\u795e\u5957\u88c5";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			case 80:
				// Types 80 and 81 each set their own scene flag, 233 or 234, and set shakeTimer to
				// 5 before returning to screen 7.
				SceneLoader.flags[233] = 1;
				GameMain.shakeTimer = 5;
				rewardMsg = new String[1];
				rewardMsg[0] = "";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 7);
				break;
			case 81:
				SceneLoader.flags[234] = 1;
				GameMain.shakeTimer = 5;
				rewardMsg = new String[1];
				rewardMsg[0] = "";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 7);
				break;
			case 82:
				rewardMsg = new String[1];
				rewardMsg[0] = "";
				GameCanvas.setCutscene(rewardMsg);
				GameCanvas.setScreen((byte) 98);
				break;
			default:
				break;
		}

		this.deductAmount();
		GameCanvas.saveData();
	}

	// repeatable pay points get their message count back
	private void deductAmount() {
		// Non-repeatable pay points keep 0, so isServerConnected reports them as used up.
		if (unitQuantities[currentTypeIndex] != 0) {
			remainingMessages[currentTypeIndex] = (byte) (paymentAmounts[currentTypeIndex] / quantityTexts[currentTypeIndex]);
		}

	}

	public void drawDialog(Graphics g, int px, int py) {
		DrawQueue.addFilledShape((byte) 1, px, py, 240, 320, true, 20, 0, 1);
		String dialogText = dialogTexts[currentTypeIndex];
		// Once a message has been sent, the configured text is replaced by a progress line: with 6
		// at 2 per message n is 3, and with 2 left it reports 1 sent and offers number 2.
		if (!this.allMessagesSent()) {
			int n = paymentAmounts[currentTypeIndex] / quantityTexts[currentTypeIndex];
			dialogText = "" + packageNames[currentTypeIndex] + "]\u529f\u80fd\uff0c\u9700\u8981\u82b1\u8d39"
					+ paymentAmounts[currentTypeIndex] + "" + n + ""
					+ quantityTexts[currentTypeIndex] + "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09\u3002" + "\u60a8\u5df2\u7ecf\u53d1\u9001\u4e86"
					+ (n - remainingMessages[currentTypeIndex])
					+ "\u6761\u77ed\u4fe1\uff0c\u662f\u5426\u7ee7\u7eed\u53d1\u9001\u7b2c"
					+ (n - remainingMessages[currentTypeIndex] + 1)
					+ "";
		}

		String[] lines = GameCanvas.wrapText(dialogText, this.containerWidth);
		// Ceiling of lines over page height: 19 lines at 9 per page give 18 / 9 + 1 = 3 pages, and
		// 9 lines give 1.
		this.totalPages = (lines.length - 1) / this.cardContentHeight + 1;
		// An out-of-range page wraps around: page -1 of 3 becomes 2 and page 3 becomes 0.
		if (this.currentPage >= this.totalPages || this.currentPage < 0) {
			this.currentPage = (this.currentPage + this.totalPages) % this.totalPages;
		}

		int startLine = this.currentPage * this.cardContentHeight;

		int i;
		// Draws at most one page of lines, centred horizontally (anchor 17 is HCENTER|TOP) and 19
		// pixels apart, stopping early on a short last page.
		for (i = 0; i < this.cardContentHeight && startLine + i < lines.length; ++i) {
			DrawQueue.addString((byte) 4, lines[startLine + i], px + 120, py + 10 + i * 19, 17,
					16775337, 10);
		}

		// The arrows blink between white and red every third tick and appear only when there is a
		// page in that direction.
		if (this.currentPage != 0) {
			DrawQueue.addString((byte) 4, "<<", px + 120 - 1, py + 320 - 1, 40,
					GameCanvas.tickCount % 3 == 0 ? 16777215 : 16711680, 10);
		}

		if (this.currentPage != this.totalPages - 1) {
			DrawQueue.addString((byte) 4, ">>", px + 120 + 1, py + 320 - 1, 36,
					GameCanvas.tickCount % 3 == 0 ? 16777215 : 16711680, 10);
		}

		// Three nested rectangles, each one pixel inside the last, form the framed sending box.
		if (this.isSendingMessage) {
			DrawQueue.addFilledShape((byte) 1,
					px + 120 - 60,
					py + 160 - 10, 124, 28, true, 20, 0, 1150);
			DrawQueue.addFilledShape((byte) 1,
					px + 120 - 60 + 1,
					py + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
			DrawQueue.addFilledShape((byte) 1,
					px + 120 - 60 + 2,
					py + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
			// on frame 5 the worker thread is started; frame 6 waits until it reports back
			if (this.animationCounter == 5) {
				this.startServerConnection();
				++this.animationCounter;
			} else if (this.animationCounter == 6) {
				if (SmsPayPrompt.serverConnectedEvent) {
					++this.animationCounter;
				}
			} else {
				++this.animationCounter;
			}

			// The box label switches at frame 20, and from then on depends on autoDeleteMessage.
			if (this.animationCounter < 20) {
				DrawQueue.addString((byte) 4, "", px + 120,
						py + 160 - 10 + 2, 17,
						16777215, 1200);
			} else {
				DrawQueue.addString((byte) 4, SmsPayPrompt.autoDeleteMessage ? "" : "",
						px + 120, py + 160 - 10 + 2, 17,
						16777215, 1200);
			}

			// At 40 one message is counted: the last one grants the reward, an earlier one resets
			// the dialog for the next send; with autoDeleteMessage off the prompt is left via
			// executeDiscount.
			if (this.animationCounter >= 40) {
				if (SmsPayPrompt.autoDeleteMessage) {
					--remainingMessages[currentTypeIndex];
					if (remainingMessages[currentTypeIndex] == 0) {
						this.grantReward();
					} else {
						this.selectIndex(-1);
						this.animationCounter = 0;
					}
				} else {
					this.executeDiscount();
				}

				this.myReset();
			}
		}

		// Same condition under which handleKey accepts -6, so the bottom-left label is shown only
		// when that key will start a send.
		if (!extraMessagingVisible || this.currentPage == this.totalPages - 1) {
			DrawQueue.addString((byte) 4, "", px + 2, py + 320 - 2, 36, 16775337, 500);
		}

		DrawQueue.addString((byte) 4, "", px + 240 - 2, py + 320 - 2, 40,
				16775337, 500);
	}

	/**
	 * -1 keeps the current pay point and screen and only resets the dialog; any other index
	 * selects that pay point and switches to screen 99.
	 */
	public void selectIndex(int index) {
		if (index != -1) {
			GameCanvas.setScreen((byte) 99);
			SmsPayPrompt.currentTypeIndex = index;
		}
		this.myReset();
	}

	public void handleKey(int keyCode) {
		if (!this.isSendingMessage) {
			switch (keyCode) {
				case -7:
					this.executeDiscount();
					break;
				case -6:
					if (!extraMessagingVisible || this.currentPage == this.totalPages - 1) {
						this.isSendingMessage = true;
					}
					break;
				// 4 and 6 page back and forward together with -3 and -4, clamped to the first and
				// last page.
				case Canvas.KEY_NUM4:
				case -3:
					if (this.currentPage > 0) {
						--this.currentPage;
					}
					break;
				case Canvas.KEY_NUM6:
				case -4:
					if (this.currentPage < this.totalPages - 1) {
						++this.currentPage;
					}
					break;
				default:
					break;
			}

		}
	}

	private void myReset() {
		this.isSendingMessage = false;
		this.totalPages = 0;
		this.currentPage = 0;
		this.animationCounter = 0;
	}

	/**
	 * Returns the index of the first pay point with type n; with no match it returns 0, which
	 * cannot be told apart from a match at index 0.
	 */
	byte replaceBytes(int n) {
		for (int i = 0; i < messageTypes.length; ++i) {
			if (messageTypes[i] == n) {
				return (byte) i;
			}
		}

		return 0;
	}

	public void run() {
		// refreshServerList always returns true, so the loop runs once and sets the flag that lets
		// drawDialog continue past frame 6.
		while (!SmsPayPrompt.serverConnectedEvent) {
			this.refreshServerList();

			try {
				GameMIDlet.instance.gameThread.notifyAll();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			SmsPayPrompt.serverConnectedEvent = true;
		}

	}
}
