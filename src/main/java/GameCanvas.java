import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	static GameCanvas instance;
	static byte screenState;
	static int tickCount;
	static int frameCount;
	static int frameCounter;
	static boolean actionPressed;
	static String messageText;
	static String headerText;
	static short headerIcon;
	static byte headerStyle;
	static byte headerLevel;
	static int scrollPage;
	static int[] lineMarkers;
	static String[] wrappedLines;
	static int lineColor;
	static String[] messageLines;
	static int messageIndex;
	static boolean friendListOpen;
	static int friendIndex;
	static String helpText;
	static short gold;
	static int damageScale = 100;
	static byte shopMax;
	static int lineHeight;
	static SmsPayPrompt menuHandler;
	static SmsPayPrompt features;

	MusicPlayer soundController;
	byte[][] frameSprites;
	byte[][] frameTiles;
	int gridIndex;
	int gridCols;
	byte caseIndex;
	int skillCount;
	boolean canUse;
	byte[][] packSlots = new byte[48][];
	byte[] equipSlots;
	byte[][] buyList = new byte[48][];
	byte buyAmount;
	byte dialogChoice;
	boolean actionPending;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
	}

	static void setScreen(byte screen) {
		screenState = screen;
	}

	static void showMessage(String[] lines) {
	}

	static void showNotice(String[] lines) {
	}

	static void showCaption(String[] lines) {
	}

	static void showLines(String[] lines) {
	}

	static void setCutscene(String[] lines) {
	}

	static String[] wrapText(String text, int chars) {
		return new String[] { text };
	}

	static void parseHeaderText(String text) {
	}

	static void openSubmenu(int payType) {
		menuHandler.selectIndex(menuHandler.replaceBytes(payType));
	}

	static void paintOverlay() {
	}

	static void saveData() {
	}

	void showCaption(String text) {
	}

	void buildPack() {
	}

	void setBuyList(byte[] ids) {
	}

	void setMapCells(byte[] ids) {
	}

	void drawFramedPanel(short imageId, byte[][] cels, int x, int y, int w, int h, int color, int layer, boolean flag) {
	}

	void drawItemGrid(int x, int y, byte[][] slots, int layer) {
	}

	void drawItemDetail(int y, int mode, int layer) {
	}

	void drawStatusPanel(Fighter f, int x, int y, int index, int layer) {
	}

	void drawHeroPanel(int x, int y, int frame) {
	}

	void drawHeroSlot(Fighter f, int x, int y, int frame, boolean flag) {
	}

	void drawShopList(int x, int y, byte[][] list, int layer) {
	}

	void drawBuyConfirm(int x, int y, int layer) {
	}

	protected void paint(Graphics g) {
		tickCount++;
		frameCount++;
	}
}
