/**
 * Bundles byte, short, String and boolean fields with no methods, so other classes in the package
 * read and set them directly; the constructor only records the GameMain it is given.
 */
public final class ItemRecord {
	public static final byte KIND_ZERO = 0;
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte KIND_ZERO_ALT = 0;
	public static final byte KIND_ONE_ALT = 1;
	String description;
	String label;
	byte mode;
	byte stage;
	byte energyPercent;
	short energyFlat;
	byte count;
	byte hp;
	short gaugeFlat;
	byte cureType;
	short hpFlat;
	byte power;
	byte tier;
	byte level;
	byte lives;
	byte gaugePercent;
	byte rank;
	byte targetKind;
	byte hpPercent;
	byte timer;
	short price;
	byte unitSize;
	boolean active;
	GameMain owner;

	public ItemRecord(GameMain owner) {
		this.owner = owner;
	}
}
