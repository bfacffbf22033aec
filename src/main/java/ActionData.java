/**
 * Holds one action's settings in package-private fields, alongside a set of byte codes. Several
 * codes share a value (4, for instance, appears under two names), so a stored code cannot tell
 * those names apart. The constructor only stores the owner, so every other field starts at zero or
 * null until it is assigned.
 */
public class ActionData {
  public static final byte KIND_SIX_TRY = 6;
  
  public static final byte KIND_FIVE_DO = 5;
  
  public static final byte KIND_FOUR_S = 4;
  
  public static final byte KIND_THREE_U = 3;
  
  public static final byte KIND_TWO_C = 2;
  
  public static final byte KIND_ONE_O = 1;
  
  public static final byte KIND_ZERO_M = 0;
  
  public static final byte KIND_FOUR_NULL = 4;
  
  public static final byte KIND_ZERO_R = 0;
  
  public static final byte KIND_ZERO_Z = 0;
  
  public static final byte KIND_ONE_D = 1;
  
  public static final byte KIND_ZERO_GOTO = 0;
  
  public static final byte KIND_THREE_P = 3;
  
  public static final byte KIND_ONE_L = 1;
  
  public static final byte KIND_SIX = 6;
  
  public static final byte KIND_FIVE_E = 5;
  
  public static final byte KIND_TWO_ELSE = 2;
  
  public static final byte KIND_THREE_CHAR = 3;
  
  public static final byte KIND_TWO_A = 2;
  
  public static final byte KIND_ONE_G = 1;
  
  public static final byte KIND_FOUR_VOID = 4;
  
  public static final byte KIND_TWO_I = 2;
  
  public static final byte KIND_THREE_IF = 3;
  
  byte targetKind;
  
  byte[] frames;
  
  short category;
  
  String name;
  
  short[] values;
  
  short cooldown;
  
  short hpCost;
  
  byte mode;
  
  String description;
  
  byte actionType;
  
  short energyCost;
  
  byte statIndex;
  
  byte chance;
  
  GameMain owner;
  
  byte value;
  
  byte turns;
  
  short gaugeCost;
  
  /**
   * Static, so a single counter is shared by every ActionData and outlives any one instance.
   */
  static int frameCounter;
  
  byte priority;
  
  byte hitEffect;
  
  byte effectId;
  
  public ActionData(GameMain owner) {
    this.owner = owner;
  }
}
