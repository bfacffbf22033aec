/**
 * Static lookup tables; there are no instance members. The static initializer builds the growth
 * rows, the fixed effect sequences and the id lists; GameMain's loaders fill the fighter, sprite
 * and effect tables.
 */
public final class SpriteData {
  /**
   * Like the other tables the initializer never assigns, this stays null until it is set from
   * outside, so indexing it first throws NullPointerException.
   */
  static byte[][][] frameSheets;
  
  static byte[][] fighterSkills;
  
  /**
   * Four levels of nesting, so each lookup takes four indices, and any inner level may differ in
   * length from its neighbours.
   */
  static byte[][][][] frameData;
  
  static byte[][][] partTable;
  
  static byte[][][] fighterRegions;
  
  static byte[] fighterTypeIds;
  
  /**
   * Stored as shorts, so unlike the byte tables around it an entry may go past the byte limit of
   * 127.
   */
  static short[][] fighterStats;
  
  static byte[][][] effectRegions;
  
  static byte[][][] fighterFrames;
  
  static byte[][][] effectFrames;
  
  static byte[][][][] effectSequences;
  
  static byte[][][][] spawnBytes;
  
  static byte[][][] fighterAnchors;
  
  static String[] fighterNames;
  
  /**
   * Final fixes only the reference: the four inner int arrays stay writable by any class in the
   * package.
   */
  static final int[][] growthRows;
  
  /**
   * Built below with 12 rows whose lengths are all multiples of five (20, 25, 60, 65 or 70
   * values), so every row splits evenly into groups of five shorts.
   */
  static short[][] animShorts;
  
  /**
   * Entries such as 239 and 130 exceed the byte maximum of 127, which is why this table needs
   * shorts.
   */
  static short[][] effect11Sequence;
  
  /**
   * Shares the short[][] type of effect11Sequence, though every value here, at most 126 and at
   * least -76, would fit in a byte.
   */
  static short[][] effect12Sequence;
  
  static byte[][] effect35Regions;
  
  /**
   * Same seven-value row shape as the two short sequences, stored as bytes; its values run from
   * -40 to 29.
   */
  static byte[][] effect35Sequence;
  
  static byte[] spriteIds;
  
  static byte[] fighterIds;
  
  static byte[] effectIds;
  
  static String[] dialogLines;
  
  static {
    // Each (x = x)[i] = ... form assigns the local to itself and then stores into index i, so it
    // behaves exactly like x[i] = ...; every table in this block is filled this way.
    int[][] statTable = new int[4][];
    (statTable = statTable)[0] = new int[] { 10, 4, 5, 6, 5, 6 };
    (statTable = statTable)[1] = new int[] { 8, 5, 6, 5, 5, 5 };
    (statTable = statTable)[2] = new int[] { 8, 7, 4, 5, 6, 6 };
    (statTable = statTable)[3] = new int[] { 11, 3, 6, 6, 4, 5 };
    // A static final field must be assigned exactly once, here; the result is four rows of six
    // ints, so valid indices run [0..3][0..5].
    growthRows = statTable;
    // Rows 0 to 9 end every group of five with 0, and rows 10 and 11 end every group with 3; row
    // 0, for example, is 25 values, or five groups.
    short[][] animTable = new short[12][];
    (animTable = animTable)[0] = new short[] { 
        0, 13, -4, 180, 0, 0, 73, -4, 120, 0, 
        0, 133, -4, 60, 0, 0, 193, -4, 0, 0, 
        8, 0, 0, 228, 0 };
    (animTable = animTable)[1] = new short[] { 
        0, 13, -66, 180, 0, 0, 73, -66, 120, 0, 
        0, 133, -66, 60, 0, 0, 193, -66, 0, 0, 
        8, 0, -62, 228, 0, 4, 26, -101, 213, 0, 
        4, 18, -44, 221, 0, 4, 55, -29, 184, 0, 
        4, 73, -133, 166, 0, 4, 114, 0, 125, 0, 
        4, 154, -116, 85, 0, 4, 150, -41, 89, 0, 
        4, 207, -21, 32, 0, 4, 230, -97, 9, 0 };
    (animTable = animTable)[2] = new short[] { 
        1, 187, -68, 0, 0, 1, 127, -68, 60, 0, 
        1, 67, -68, 120, 0, 1, 7, -68, 180, 0, 
        9, 0, -64, 235, 0, 5, 19, -101, 212, 0, 
        5, 66, -133, 165, 0, 5, 147, -116, 84, 0, 
        5, 11, -44, 220, 0, 5, 48, -29, 183, 0, 
        5, 107, 0, 124, 0, 5, 143, -41, 88, 0, 
        5, 223, -97, 8, 0, 5, 200, -21, 31, 0 };
    (animTable = animTable)[3] = new short[] { 
        2, 184, -70, 0, 0, 2, 124, -70, 60, 0, 
        2, 64, -70, 120, 0, 2, 4, -70, 180, 0, 
        10, 0, -62, 239, 0, 6, 16, -101, 212, 0, 
        6, 63, -133, 165, 0, 6, 144, -116, 84, 0, 
        6, 220, -97, 8, 0, 6, 8, -44, 220, 0, 
        6, 45, -29, 183, 0, 6, 104, 0, 124, 0, 
        6, 140, -41, 88, 0, 6, 197, -21, 31, 0 };
    (animTable = animTable)[4] = new short[] { 
        3, 182, -63, 0, 0, 3, 122, -63, 60, 0, 
        3, 62, -63, 120, 0, 3, 2, -63, 180, 0, 
        11, 0, -55, 241, 0, 7, 20, -101, 219, 0, 
        7, 12, -44, 227, 0, 7, 49, -29, 190, 0, 
        7, 108, 0, 131, 0, 7, 144, -41, 95, 0, 
        7, 148, -116, 91, 0, 7, 224, -97, 15, 0, 
        7, 201, -21, 38, 0 };
    (animTable = animTable)[5] = new short[] { 
        0, 0, 0, 180, 0, 0, 60, 0, 120, 0, 
        0, 120, 0, 60, 0, 0, 180, 0, 0, 0 };
    (animTable = animTable)[6] = new short[] { 
        0, 0, -66, 180, 0, 0, 60, -66, 120, 0, 
        0, 120, -66, 60, 0, 0, 180, -66, 0, 0, 
        4, 13, -101, 213, 0, 4, 5, -44, 221, 0, 
        4, 42, -29, 184, 0, 4, 60, -133, 166, 0, 
        4, 101, 0, 125, 0, 4, 141, -116, 85, 0, 
        4, 137, -41, 89, 0, 4, 194, -21, 32, 0, 
        4, 217, -97, 9, 0 };
    (animTable = animTable)[7] = new short[] { 
        1, 180, -68, 0, 0, 1, 120, -68, 60, 0, 
        1, 60, -68, 120, 0, 1, 0, -68, 180, 0, 
        5, 12, -101, 212, 0, 5, 59, -133, 165, 0, 
        5, 140, -116, 84, 0, 5, 4, -44, 220, 0, 
        5, 41, -29, 183, 0, 5, 100, 0, 124, 0, 
        5, 136, -41, 88, 0, 5, 216, -97, 8, 0, 
        5, 193, -21, 31, 0 };
    (animTable = animTable)[8] = new short[] { 
        2, 180, -70, 0, 0, 2, 120, -70, 60, 0, 
        2, 60, -70, 120, 0, 2, 0, -70, 180, 0, 
        6, 12, -101, 212, 0, 6, 59, -133, 165, 0, 
        6, 140, -116, 84, 0, 6, 216, -97, 8, 0, 
        6, 4, -44, 220, 0, 6, 41, -29, 183, 0, 
        6, 100, 0, 124, 0, 6, 136, -41, 88, 0, 
        6, 193, -21, 31, 0 };
    (animTable = animTable)[9] = new short[] { 
        3, 180, -63, 0, 0, 3, 120, -63, 60, 0, 
        3, 60, -63, 120, 0, 3, 0, -63, 180, 0, 
        7, 18, -101, 219, 0, 7, 10, -44, 227, 0, 
        7, 47, -29, 190, 0, 7, 106, 0, 131, 0, 
        7, 142, -41, 95, 0, 7, 146, -116, 91, 0, 
        7, 222, -97, 15, 0, 7, 199, -21, 38, 0 };
    (animTable = animTable)[10] = new short[] { 
        0, 194, -5, 0, 3, 0, 134, -5, 60, 3, 
        0, 74, -4, 120, 3, 0, 14, -4, 180, 3, 
        8, 0, 0, 229, 3 };
    (animTable = animTable)[11] = new short[] { 
        0, 180, 0, 0, 3, 0, 120, 0, 60, 3, 
        0, 60, 0, 120, 3, 0, 0, 0, 180, 3 };
    animShorts = animTable;
    // All eight rows have 0 and 1 as their second and third values; only the first value and the
    // last four vary between rows.
    short[][] stepTable = new short[8][];
    (stepTable = stepTable)[0] = new short[] { 0, 0, 1, 14, 239, -15, -14 };
    (stepTable = stepTable)[1] = new short[] { 10, 0, 1, 130, 124, -14, -15 };
    (stepTable = stepTable)[2] = new short[] { 0, 0, 1, 133, 120, -14, -15 };
    (stepTable = stepTable)[3] = new short[] { 10, 0, 1, 138, 116, -14, -15 };
    (stepTable = stepTable)[4] = new short[] { 1, 0, 1, 137, 116, -77, -70 };
    (stepTable = stepTable)[5] = new short[] { 2, 0, 1, 131, 116, -77, -72 };
    (stepTable = stepTable)[6] = new short[] { 3, 0, 1, 128, 116, -77, -72 };
    (stepTable = stepTable)[7] = new short[] { 4, 0, 1, 126, 116, -70, -49 };
    effect11Sequence = stepTable;
    // Rows 0 to 9 alternate a first value of 5 and 11 and are otherwise identical; rows 10 to 13
    // also change the last two values, while 114 and 126 stay fixed in every row.
    short[][] caseTable = new short[14][];
    (caseTable = caseTable)[0] = new short[] { 5, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[1] = new short[] { 11, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[2] = new short[] { 5, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[3] = new short[] { 11, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[4] = new short[] { 5, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[5] = new short[] { 11, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[6] = new short[] { 5, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[7] = new short[] { 11, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[8] = new short[] { 5, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[9] = new short[] { 11, 0, 1, 114, 126, -9, -11 };
    (caseTable = caseTable)[10] = new short[] { 6, 0, 1, 114, 126, -75, -72 };
    (caseTable = caseTable)[11] = new short[] { 7, 0, 1, 114, 126, -76, -73 };
    (caseTable = caseTable)[12] = new short[] { 8, 0, 1, 114, 126, -76, -73 };
    (caseTable = caseTable)[13] = new short[] { 9, 0, 1, 114, 126, -69, -50 };
    effect12Sequence = caseTable;
    // Three rows of four bytes, the same row count as effect35Sequence, so a row index valid for
    // one is valid for the other.
    byte[][] nullTable = new byte[3][];
    (nullTable = nullTable)[0] = new byte[] { 0, 40, 22, 19 };
    (nullTable = nullTable)[1] = new byte[] { 29, 40, 28, 30 };
    (nullTable = nullTable)[2] = new byte[] { 0, 70, 57, 20 };
    effect35Regions = nullTable;
    // Each row's first value equals its own index (0, 1, 2), and the second and third are again 0
    // and 1.
    byte[][] textTable = new byte[3][];
    (textTable = textTable)[0] = new byte[] { 0, 0, 1, 10, 12, 19, -38 };
    (textTable = textTable)[1] = new byte[] { 1, 0, 1, 14, 14, 10, -40 };
    (textTable = textTable)[2] = new byte[] { 2, 0, 1, 29, 28, 9, -29 };
    effect35Sequence = textTable;
    // Every element equals its own index, from 0 to 42, which gives 43 entries.
    spriteIds = new byte[] { 
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 
        30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 
        40, 41, 42 };
    // Element i equals i for i from 0 to 20, 21 entries in all, so a lookup returns its own index.
    fighterIds = new byte[] { 
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
        20 };
    // Same identity pattern with 35 entries, 0 to 34; any index of 35 or more throws
    // ArrayIndexOutOfBoundsException.
    effectIds = new byte[] { 
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 
        30, 31, 32, 33, 34 };
    // Twenty-nine fixed lines, indices 0 to 28; an index outside that range throws
    // ArrayIndexOutOfBoundsException rather than yielding null.
    String[] lines = new String[29];
    (lines = lines)[0] = "去厨房找娘拿取鸡汤后送给到秦老丈家里";
    (lines = lines)[1] = "去药铺找李大夫了解秦老丈的病情";
    (lines = lines)[2] = "回家与母亲商量独自去南阳城帮秦老丈买金萼红花";
    (lines = lines)[3] = "临走前去和老丈告别下";
    (lines = lines)[4] = "准备动身去南阳城";
    (lines = lines)[5] = "遇到焦急的阿玲,答应帮助去后山寻找躲猫猫时走丢的阿吉";
    (lines = lines)[6] = "回村看看阿吉有没有事";
    (lines = lines)[7] = "忙完了村子里的事情，出村去南阳城药店帮秦老丈买金萼红花";
    (lines = lines)[8] = "老丈的药事件忙完，现在出不了城，又没什么钱，打听到城西有空房子，找到那空房子落脚";
    (lines = lines)[9] = "得赶快离开这里,设法避开城里的官兵,去北门找找有没有什么可以逃出的方法";
    (lines = lines)[10] = "调查这地方，看看有什么可疑的情况";
    (lines = lines)[11] = "进入夏丘之洞窟继续调查";
    (lines = lines)[12] = "回酒店休息下";
    (lines = lines)[13] = "在南阳城里打探消息";
    (lines = lines)[14] = "在南阳城里仔细搜索下，看看有没有什么线索";
    (lines = lines)[15] = "简老板知道商队的动向，他就在城内东北面";
    (lines = lines)[16] = "出北门，前往北方商旅营地";
    (lines = lines)[17] = "看到信后，确定斋女被人掳走了，前往北方商旅营地查探";
    (lines = lines)[18] = "无意中找到了灵儿，一起继续在营地寻找斋女踪迹";
    (lines = lines)[19] = "放走李虎后，回南阳高升酒店休息";
    (lines = lines)[20] = "叶姐姐有事离开，回南阳高升酒店等候她的消息";
    (lines = lines)[21] = "在酒店里面打听下有关那个老太太的消息";
    (lines = lines)[22] = "那个蝎子精有可能会出现在南郊，出了南门之后继续往南搜索";
    (lines = lines)[23] = "阿玲成功救出，回南阳高升酒店回复阿吉";
    (lines = lines)[24] = "继续在南阳城等待叶姐姐的消息";
    (lines = lines)[25] = "叶姐姐的消息明确指明了李虎逃向绿林西面的飞鹰堡，出北门往西开始搜寻天鹰堡";
    (lines = lines)[26] = "找到进堡的方法";
    (lines = lines)[27] = "拿讯号烟火去堡门前点燃";
    (lines = lines)[28] = "在堡内找到被抓的斋女";
    // Assigned only after all 29 entries are set, so no slot in the published array is left null.
    dialogLines = lines;
  }
}
