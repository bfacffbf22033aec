public final class ItemRecord {
	public static final byte KIND_ZERO = 0;
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte KIND_ZERO_ALT = 0;
	public static final byte KIND_ONE_ALT = 1;
	String title;
	String label;
	byte mode;
	byte stage;
	byte kind;
	short limit;
	byte count;
	byte hp;
	short coins;
	byte hits;
	short bonus;
	byte power;
	byte tier;
	byte level;
	byte lives;
	byte icon;
	byte rank;
	byte visible;
	byte speed;
	byte timer;
	short score;
	byte unitSize;
	boolean active;
	GameMain owner;

	public ItemRecord(GameMain owner) {
		this.owner = owner;
	}
}
