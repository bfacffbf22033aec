/*
 * Queues 2D draw records for a 240 by 320 MIDP screen, renders them later, and loads and caches
 * the images those records name. Each add method fills one slot across the parallel arrays at
 * writeIndex. Most of them first check the position with isVisible against the StageMap scroll
 * offset. advanceSlot then appends the slot to slotOrder and moves writeIndex round a ring of 600.
 * drawSlot reads a slot back, subtracts the scroll and dispatches on kind to shapes, text or
 * drawImageRegion. Image ids below 300 come from imageCache, 300 to 999 from tile groups filled by
 * loadTileImages, and 1000 up from effectImages; small integer math helpers sit alongside.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

public final class DrawQueue
{
    //IMG_ 常量为 imageNames 中的图片下标
    public static final short IMG_ITEMICON = 134;
    public static final short IMG_I_ZHUZI2 = 132;
    public static final short IMG_I_ZHUZI1 = 131;
    /**
     * Equals Graphics.BOTTOM | Graphics.HCENTER (32 | 1); drawSlot moves text with this anchor
     * down by half a line.
     */
    public static final int ANCHOR_BOTTOM_HCENTER = 33;
    public static final short IMG_BT_LINE = 14;
    public static final short IMG_UI_ARROW2 = 198;
    public static final short IMG_UI_ARROW1 = 197;
    public static final short IMG_S39 = 186;
    public static final short IMG_S38 = 185;
    public static final short IMG_S9 = 195;
    public static final short IMG_S37 = 184;
    public static final short IMG_S8 = 194;
    public static final short IMG_S36 = 183;
    public static final short IMG_S7 = 193;
    public static final short IMG_S35 = 182;
    public static final short IMG_S6 = 192;
    public static final short IMG_S34 = 181;
    public static final short IMG_UI_ROLEEQUICON = 206;
    public static final short IMG_S5 = 191;
    public static final short IMG_S33 = 180;
    public static final short IMG_S4 = 187;
    public static final short IMG_S32 = 179;
    public static final short IMG_S31 = 178;
    public static final short IMG_F17 = 63;
    public static final short IMG_S16 = 161;
    public static final short IMG_S15 = 160;
    public static final short IMG_S14 = 159;
    public static final short IMG_S13 = 158;
    public static final short IMG_BT_UINUM = 19;
    public static final byte CODE_5 = 5;
    public static final short IMG_S12 = 157;
    public static final short IMG_S11 = 156;
    public static final short IMG_S10 = 155;
    public static final short IMG_I_ZALAN = 125;
    public static final short IMG_S25 = 171;
    public static final short IMG_S24 = 170;
    public static final short IMG_S23 = 169;
    public static final byte CODE_7 = 7;
    public static final short IMG_S22 = 168;
    public static final byte CODE_14 = 14;
    public static final short IMG_S21 = 167;
    public static final short IMG_S20 = 166;
    public static final short IMG_UI_VAULEICON = 215;
    public static final short IMG_BT_ARROW2 = 10;
    public static final short IMG_BT_ARROW1 = 9;
    public static final short IMG_UI_INFO = 203;
    public static final byte CODE_1 = 1;
    public static final short IMG_BING = 6;
    public static final byte CODE_13 = 13;
    public static final short IMG_KJ_W = 143;
    public static final byte CODE_0 = 0;
    public static final short IMG_KJ_T = 142;
    public static final short IMG_S19 = 164;
    public static final short IMG_S18 = 163;
    public static final short IMG_KJ_R = 141;
    public static final short IMG_S17 = 162;
    public static final short IMG_BOMB = 7;
    public static final short IMG_I_YAOBAO = 123;
    public static final short IMG_S3 = 176;
    public static final short IMG_S30 = 177;
    public static final short IMG_S2 = 165;
    public static final short IMG_S1 = 154;
    public static final short IMG_S0 = 153;
    public static final int INT_CODE_2 = 2;
    public static final byte CODE_8 = 8;
    public static final short IMG_F9 = 74;
    public static final short IMG_F8 = 73;
    public static final short IMG_I_CHENGMEN = 87;
    public static final short IMG_F7 = 72;
    public static final short IMG_F6 = 71;
    public static final short IMG_F5 = 70;
    public static final short IMG_F4 = 69;
    public static final short IMG_F3 = 68;
    public static final short IMG_F2 = 66;
    public static final short IMG_UI_USE = 213;
    public static final short IMG_I_LUZI = 102;
    public static final short IMG_F1 = 55;
    public static final short IMG_S29 = 175;
    public static final short IMG_F0 = 54;
    public static final short IMG_S28 = 174;
    public static final short IMG_S27 = 173;
    public static final short IMG_BT_ACTBAR = 8;
    /**
     * Capacity of the slot ring; it matches the 600-entry arrays below, and advanceSlot wraps
     * writeIndex to 0 on reaching it.
     */
    public static final int MAX_RECORDS = 600;
    public static final short IMG_S26 = 172;
    public static final short IMG_EFT6 = 49;
    public static final short IMG_EFT28 = 39;
    public static final short IMG_UI_VAULE = 214;
    public static final short IMG_I_BAOMEN = 82;
    public static final short IMG_EFT26 = 38;
    public static final short IMG_EFT25 = 37;
    public static final short IMG_EFT24 = 36;
    public static final short IMG_EFT23 = 35;
    public static final short IMG_EFT22 = 34;
    public static final short IMG_EFT21 = 33;
    public static final byte CODE_2 = 2;
    public static final byte CODE_6 = 6;
    public static final byte CODE_3 = 3;
    public static final short IMG_BBG5 = 5;
    public static final short IMG_BBG4 = 4;
    public static final short IMG_BBG3 = 2;
    public static final short IMG_EFT34 = 46;
    public static final short IMG_BBG2 = 1;
    public static final short IMG_EFT33 = 45;
    public static final short IMG_FOG = 75;
    public static final short IMG_BBG1 = 0;
    public static final short IMG_EFT32 = 44;
    public static final short IMG_EFT31 = 43;
    public static final short IMG_EFT30 = 42;
    public static final short IMG_ISCON = 133;
    /**
     * Ids per tile group; matches the divisor 300 that getTileImage uses to split an id into group
     * and index.
     */
    public static final int TILE_GROUP_SIZE = 300;
    public static final short IMG_UI_BAR1 = 200;
    public static final short IMG_MONEYICON = 149;
    public static final short IMG_NU = 151;
    public static final byte CODE_1_ALT = 1;
    public static final short IMG_UI_WORD3 = 220;
    public static final short IMG_UI_WORD2 = 219;
    public static final short IMG_UI_WORD1 = 218;
    public static final short IMG_EFT29 = 40;
    public static final short IMG_UI_TITLE = 212;
    public static final short IMG_LOADING = 144;
    public static final short IMG_KJ_F = 140;
    public static final short IMG_I_ZHANGPENG = 126;
    public static final short IMG_I_MAJIU = 105;
    public static final short IMG_BT_HEAD = 12;
    public static final short IMG_I_WALL5 = 122;
    public static final short IMG_I_WALL4 = 121;
    public static final short IMG_UI_SEL = 207;
    public static final short IMG_I_WALL3 = 120;
    public static final short IMG_I_WALL2 = 119;
    public static final short IMG_I_WALL1 = 118;
    public static final short IMG_UI_EXPBAR = 201;
    public static final byte CODE_9 = 9;
    public static final int INT_CODE_3 = 3;
    public static final short IMG_CP = 20;
    public static final short IMG_KJ_1 = 136;
    public static final short IMG_KJ_0 = 135;
    public static final short IMG_I_DOOR = 93;
    public static final short IMG_EQUICON = 53;
    public static final int INT_CODE_1 = 1;
    public static final short IMG_UI_NAME = 205;
    public static final short IMG_F11 = 57;
    public static final short IMG_MENUWORD = 147;
    public static final byte CODE_0_ALT = 0;
    public static final short IMG_HEAD2 = 78;
    public static final short IMG_HEAD1 = 77;
    public static final short IMG_HEAD0 = 76;
    public static final short IMG_I_PAI3 = 112;
    public static final short IMG_I_PAI2 = 111;
    public static final short IMG_I_PAI1 = 110;
    public static final short IMG_I_FANGZI = 94;
    public static final byte CODE_5_ALT = 5;
    public static final byte CODE_15 = 15;
    public static final short IMG_EFT16 = 27;
    public static final short IMG_I_MEN2 = 109;
    public static final short IMG_EFT15 = 26;
    public static final short IMG_I_MEN1 = 108;
    public static final short IMG_EFT14 = 25;
    public static final short IMG_UI_BACK = 199;
    public static final short IMG_EFT13 = 24;
    public static final short IMG_EFT11 = 23;
    public static final short IMG_I_YAOJIA = 124;
    public static final short IMG_EFT10 = 22;
    public static final short IMG_UI_WENLU = 216;
    public static final short IMG_MONEY = 148;
    public static final short IMG_MENUARROW = 146;
    public static final short IMG_I_HUOPENG = 97;
    public static final short IMG_OPENIMG = 152;
    public static final short IMG_I_MA = 103;
    public static final short IMG_NOESCAPE = 150;
    public static final short IMG_HEAD5 = 81;
    public static final short IMG_HEAD4 = 80;
    public static final short IMG_HEAD3 = 79;
    public static final short IMG_EFT20 = 32;
    public static final short IMG_F10 = 56;
    /**
     * Graphics.BOTTOM | Graphics.LEFT (32 | 4); under this anchor isVisible treats y as the bottom
     * edge.
     */
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final short IMG_UI_SKILLICON = 209;
    /**
     * Graphics.TOP | Graphics.LEFT (16 | 4); the one anchor under which drawSlot leaves rectangle
     * and arc y unchanged.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final short IMG_I_LAZHU = 101;
    public static final byte CODE_0_ALT2 = 0;
    public static final short IMG_I_TAI2 = 116;
    public static final short IMG_BT_BOXWEN = 11;
    public static final short IMG_I_TAI1 = 115;
    public static final short IMG_BT_NUM2 = 18;
    public static final short IMG_BT_NUM1 = 17;
    public static final short IMG_I_ZHAOPAI4 = 130;
    public static final short IMG_I_ZHAOPAI3 = 129;
    public static final short IMG_I_ZHAOPAI2 = 128;
    public static final short IMG_I_CHUANG4 = 92;
    public static final short IMG_I_ZHAOPAI1 = 127;
    public static final short IMG_I_CHUANG3 = 91;
    public static final short IMG_I_CHUANG2 = 90;
    public static final short IMG_I_CHUANG1 = 89;
    public static final short IMG_I_BUTTON = 86;
    public static final short IMG_I_BUTTOM = 85;
    public static final short IMG_EFT19 = 30;
    public static final short IMG_EFT18 = 29;
    public static final short IMG_EFT17 = 28;
    public static final short IMG_EFT5 = 48;
    public static final short IMG_I_CHEZI = 88;
    public static final byte CODE_1_ALT2 = 1;
    public static final short IMG_I_MAPARROW = 106;
    public static final short IMG_I_QIZHI = 113;
    public static final short IMG_F19 = 65;
    public static final short IMG_F18 = 64;
    public static final short IMG_I_KULOU = 100;
    public static final short IMG_KJ_C2 = 139;
    public static final short IMG_KJ_C1 = 138;
    public static final short IMG_KJ_BJ = 137;
    public static final byte CODE_4 = 4;
    public static final short IMG_UI_SELECTION = 208;
    public static final byte CODE_4_ALT = 4;
    public static final byte CODE_11 = 11;
    public static final short IMG_SNOWS = 196;
    public static final short IMG_I_BEG2 = 84;
    public static final short IMG_I_BEG1 = 83;
    public static final short IMG_I_MAPARROW2 = 107;
    public static final short IMG_F15 = 61;
    public static final byte CODE_10 = 10;
    public static final int INT_CODE_0 = 0;
    public static final short IMG_UI_LINE = 204;
    public static final byte CODE_3_ALT = 3;
    public static final short IMG_UI_WORD = 217;
    public static final short IMG_BT_MENUWORD = 16;
    public static final short IMG_I_STONE = 114;
    public static final short IMG_F20 = 67;
    public static final short IMG_BT_MAINBOX = 15;
    public static final short IMG_I_JING = 98;
    public static final byte CODE_12 = 12;
    public static final short IMG_EFT4 = 47;
    public static final short IMG_I_KOU = 99;
    public static final short IMG_I_GUIZI2 = 96;
    public static final short IMG_F14 = 60;
    public static final short IMG_EFT3 = 41;
    public static final short IMG_EFT9 = 52;
    public static final short IMG_I_GUIZI1 = 95;
    public static final short IMG_MACHENEI = 145;
    public static final short IMG_F16 = 62;
    public static final short IMG_F13 = 59;
    public static final short IMG_EFT2 = 31;
    public static final short IMG_EFT1 = 21;
    public static final byte CODE_2_ALT = 2;
    public static final short IMG_UI_TILE2 = 211;
    public static final short IMG_UI_TILE1 = 210;
    public static final short IMG_BBG3_FIRE = 3;
    public static final short IMG_EFT8 = 51;
    public static final short IMG_I_MACHE = 104;
    public static final byte CODE_2_ALT2 = 2;
    public static final short IMG_UI_HEAD = 202;
    public static final short IMG_I_TIZI = 117;
    public static final short IMG_S42 = 190;
    public static final short IMG_F12 = 58;
    public static final byte CODE_3_ALT2 = 3;
    public static final short IMG_S41 = 189;
    public static final short IMG_EFT7 = 50;
    public static final short IMG_S40 = 188;
    /**
     * The last entry of imageNames, at position 225.
     */
    public static final short IMG_SP = 225;
    public static final short IMG_BT_HEADBOX = 13;
    
    /**
     * Position in this array is the image id used by getImage, and, taken modulo 1000, by effect
     * ids. Each file is loaded from /images/<name>.png. Entries run in string sort order, which is
     * why eft10 sits before eft2. Every IMG_ constant must equal its name's position, for example
     * IMG_EFT1 = 21, so inserting an entry shifts every later id.
     */
    public static final String[] imageNames={
            "bbg1",
            "bbg2",
            "bbg3",
            "bbg3_fire",
            "bbg4",
            "bbg5",
            "bing",
            "bomb",
            "bt_actbar",
            "bt_arrow1",
            "bt_arrow2",
            "bt_boxwen",
            "bt_head",
            "bt_headbox",
            "bt_line",
            "bt_mainbox",
            "bt_menuword",
            "bt_num1",
            "bt_num2",
            "bt_uinum",
            "cp",
            "eft1",//21
            "eft10",
            "eft11",
            "eft13",
            "eft14",
            "eft15",
            "eft16",
            "eft17",
            "eft18",
            "eft19",
            "eft2",
            "eft20",
            "eft21",
            "eft22",
            "eft23",
            "eft24",
            "eft25",
            "eft26",
            "eft28",
            "eft29",
            "eft3",
            "eft30",
            "eft31",
            "eft32",
            "eft33",
            "eft34",
            "eft4",
            "eft5",
            "eft6",
            "eft7",
            "eft8",
            "eft9",
            "equicon",
            "f0",
            "f1",
            "f10",
            "f11",
            "f12",
            "f13",
            "f14",
            "f15",
            "f16",
            "f17",
            "f18",
            "f19",
            "f2",
            "f20",
            "f3",
            "f4",
            "f5",
            "f6",
            "f7",
            "f8",
            "f9",
            "fog",
            "head0",
            "head1",
            "head2",
            "head3",
            "head4",
            "head5",
            "i_baomen",
            "i_beg1",
            "i_beg2",
            "i_buttom",
            "i_button",
            "i_chengmen",
            "i_chezi",
            "i_chuang1",
            "i_chuang2",
            "i_chuang3",
            "i_chuang4",
            "i_door",
            "i_fangzi",
            "i_guizi1",
            "i_guizi2",
            "i_huopeng",
            "i_jing",
            "i_kou",
            "i_kulou",
            "i_lazhu",
            "i_luzi",
            "i_ma",
            "i_mache",
            "i_majiu",
            "i_maparrow",
            "i_maparrow2",
            "i_men1",
            "i_men2",
            "i_pai1",
            "i_pai2",
            "i_pai3",
            "i_qizhi",
            "i_stone",
            "i_tai1",
            "i_tai2",
            "i_tizi",
            "i_wall1",
            "i_wall2",
            "i_wall3",
            "i_wall4",
            "i_wall5",
            "i_yaobao",
            "i_yaojia",
            "i_zalan",
            "i_zhangpeng",
            "i_zhaopai1",
            "i_zhaopai2",
            "i_zhaopai3",
            "i_zhaopai4",
            "i_zhuzi1",
            "i_zhuzi2",
            "iscon",//133
            "itemicon",//134
            "kj_0",
            "kj_1",
            "kj_bj",
            "kj_c1",
            "kj_c2",
            "kj_f",
            "kj_r",
            "kj_t",
            "kj_w",
            "loading",
            "machenei",
            "menuarrow",
            "menuword",
            "money",
            "moneyicon",
            "noescape",
            "nu",
            "openimg",
            "s0",//153
            "s1",
            "s10",
            "s11",
            "s12",
            "s13",
            "s14",
            "s15",
            "s16",
            "s17",
            "s18",
            "s19",
            "s2",
            "s20",
            "s21",
            "s22",
            "s23",
            "s24",
            "s25",
            "s26",
            "s27",
            "s28",
            "s29",//175
            "s3",//176
            "s30",
            "s31",
            "s32",
            "s33",
            "s34",
            "s35",
            "s36",
            "s37",
            "s38",
            "s39",
            "s4",
            "s40",
            "s41",
            "s42",
            "s5",
            "s6",
            "s7",
            "s8",
            "s9",//195
            "snows",//196
            "ui_arrow1",
            "ui_arrow2",//198
            "ui_back",
            "ui_bar1",
            "ui_expbar",
            "ui_head",
            "ui_info",
            "ui_line",
            "ui_name",
            "ui_roleequicon",
            "ui_sel",
            "ui_selection",
            "ui_skillIcon",
            "ui_tile1",
            "ui_tile2",
            "ui_title",
            "ui_use",
            "ui_vaule",
            "ui_vauleicon",
            "ui_wenlu",
            "ui_word",
            "ui_word1",
            "ui_word2",
            "ui_word3",
            "more_ks",
            "more_jzgmd",
            "more_tq",
            "more_word",
            "sp",
        };
    /**
     * Filled lazily by getImage, one slot per name; clearImage and clearImagesExcept drop entries
     * so the next getImage reloads them.
     */
    private static Image[] imageCache=new Image[imageNames.length];
    /**
     * This array is only used in drawImageRegion, for ids 1000 and above, at index id % 1000. It
     * is filled there on first use, from the same image names.
     */
    private static Image[] effectImages=new Image[imageNames.length];
    /**
     * Three tile groups, each an array built by loadTileImages and read by getTileImage;
     * releaseTileImages nulls whole groups.
     */
    private static Image[][] tileImages=new Image[3][];
    //绘图区
    static int writeIndex=0;      //写入队列的下标
    /**
     * Entry k holds the slot index of the k-th record queued since queueCount was last 0.
     */
    public static int[] slotOrder=new int[600];  //绘图队列  
    /**
     * advanceSlot increments this without a bound check, so it must be set back to 0 before 600
     * records accumulate, or the slotOrder write runs past the array.
     */
    public static short queueCount=0;             //当前绘图队列长度
    /**
     * The arrays from here to kind form one record per slot index. Which of them a slot uses
     * depends on kind, and fields an add method does not write keep the values of the slot's
     * previous record.
     */
    static short[] clipX=new short[600];  //裁剪Ｘ
    static short[] clipY=new short[600];  //裁剪Ｙ
    static short[] clipWidth=new short[600];  //宽度
    static short[] clipHeight=new short[600];  //高度
    static short[] posX=new short[600];  //Ｘ坐标
    static short[] posY=new short[600];  //Ｙ坐标
    static short[] shapeWidth=new short[600];  //绘图宽度
    static short[] shapeHeight=new short[600];  //绘图高度
    static short[] arcWidth=new short[600];  //弧宽
    static short[] arcHeight=new short[600];  //弧高
    static short[] layer=new short[600];  //层次
    static short[] spriteId=new short[600];  //图片ID
    /**
     * Despite the name, for images and strings this holds the Graphics anchor, which is also the
     * type passed to isVisible; the RGB used for shapes and text is in paint.
     */
    static int[] color=new int[600];  //图片锚点／颜色
    /**
     * Flip mode 0 to 3, which drawImageRegion turns into a drawRegion transform.
     */
    static byte[] anchor=new byte[600];  //翻转方式
    static boolean[] filled=new boolean[600];  //是否填充
    static int[] paint=new int[600];  //图元颜色
    static String[] text=new String[600];  //文字内容
    /**
     * Selects the case in drawSlot: 0 round rectangle, 1 rectangle, 2 arc, 4 text, 5 image region;
     * any other value draws nothing.
     */
    static byte[] kind=new byte[600];  //绘图标记
    
    /**
     * Maps a signed byte onto 0 to 255, for example -56 becomes 200 and 100 stays 100;
     * addImageBytes uses it for region bytes.
     */
    public static int toUnsigned(byte value)
    {
    	return value < 0 ? value + 256 : value;
	}
    
    /**
     * 平方根（结果放大100倍）
     */
    public static final long isqrt(long a)
    {
        long result;
        if(a > 0L)
        {
            // Scaling by 10000 before taking the root multiplies the result by 100, since
            // sqrt(10000·a) = 100·sqrt(a). a·10000 exceeds the long range once a passes about
            // 9.2·10^14.
            long scaled = a * 10000L;
            long next = scaled;
            do
            {
                result = next;
                // Newton step (scaled / next + next) / 2, because + binds tighter than >>. The
                // guess falls until it stops decreasing. For a = 2 it runs 20000, 10000, 5001,
                // 2502, 1254, 634, 332, 196, 149, 141, 141, so the result is 141.
                next = scaled / next + next >> 1;
            }while(next < result);
        }
        else
        {
            // Zero and negative input both give 0.
            result = 0L;
        }
       
        return result;
    }
    /**
     * 取地图图片
     * @param id 图片编号（组号 * 300 + 组内下标）
     * @param reserved 不使用
     */
    public static Image getTileImage(int id, int reserved)
    {
        // Id 305 reads group 1, index 5. The group must already have been loaded by
        // loadTileImages, and ids must be below 900 because tileImages holds three groups.
        return tileImages[id / 300][id % 300];
    }
    /**
     * 加载图片
     * @param imgName 图片
     */
    public static Image loadImage(String imgName){
        Image img = null;
        try {
            // On any failure the name is printed and null is returned, so getImage stores nothing
            // and tries again on its next call.
            img = Image.createImage("/images/" + imgName + ".png");
        } catch(Exception e) {
            System.out.println("imgName:" + imgName);
            e.printStackTrace();
        }
        return img;
    }
    
    public static final short readShort(InputStream dis) throws Exception {
    	// Builds a big-endian 16-bit value from two single-byte reads, high byte first.
    	return (short) ((dis.read() << 8) | dis.read());
    }
    private static void advanceSlot()
    {
        // Records the slot just written in draw order, then advances the write position; each add
        // method calls this once per record, after filling the slot.
        slotOrder[queueCount++] = writeIndex;
        if (++writeIndex == MAX_RECORDS) writeIndex = 0;
    }
    /**
     * 添加精灵绘制记录到队列（不做可见判断）
     * @param kind 类型
     * @param id 图片id
     * @param x 当前坐标
     * @param y 当前坐标
     * @param w 剪切X
     * @param color 锚点
     * @param anchor 翻转方式
     * @param layer 层次
     */
    public static void addSprite(byte kind, byte id, int x, int y, int w, int color, byte anchor, int layer)
    {
    	// Queues an image record with no visibility test. Only id, position, w (kept in clipX),
    	// anchor, flip, layer and kind are written; clipY, clipWidth and clipHeight keep whatever
    	// the slot held before.
    	spriteId[writeIndex] = id;
        posX[writeIndex] = (short)x;
        posY[writeIndex] = (short)y;
        clipX[writeIndex] = (short)w;
        DrawQueue.color[writeIndex] = color;
        DrawQueue.anchor[writeIndex] = (byte)anchor;
        DrawQueue.layer[writeIndex]  = (short)layer;
        DrawQueue.kind[writeIndex] = kind;
        advanceSlot();
    }
    /**
     * 添加图形到队列（可见时）
     * @param kind 类型
     * @param x 当前坐标
     * @param y 当前坐标
     * @param rw 宽度
     * @param rh 高度
     * @param color 锚点
     * @param strokeColor 颜色
     * @param i 层次
     */
    public static void addClippedRect(byte kind, int x, int y, int rw, int rh, int color, int strokeColor, int i)
    {
        // The color argument is the anchor given to isVisible, so anchors other than 20 and 36
        // queue nothing. arcWidth and arcHeight are not written, so a kind 0 record would use the
        // slot's earlier values.
        if(isVisible(x, y, rw, rh, color))
        {
            DrawQueue.kind[writeIndex] = kind;
            posX[writeIndex] = (short)x;
            posY[writeIndex] = (short)y;
            shapeWidth[writeIndex] = (short)rw;
            shapeHeight[writeIndex] = (short)rh;
            DrawQueue.color[writeIndex] = color;
            paint[writeIndex] = strokeColor;
            // The shape is outlined in strokeColor, never filled.
            DrawQueue.filled[writeIndex] = false;
            DrawQueue.layer[writeIndex]  = (short)i;
            advanceSlot();
        }
    }
    /**
     * 绘图函数（各种绘图）
     * @param kind 类型
     * @param x 当前坐标
     * @param y 当前坐标
     * @param width 宽度
     * @param height 高度
     * @param w 圆角宽度／弧起始角度
     * @param h 圆角高度／弧角度
     * @param filled 是否填充
     * @param color 锚点
     * @param paint 颜色
     * @param layer 图层
     */
    public static void addFilledRect(byte kind, int x, int y, int width, int height, int w, int h, boolean filled, int color, int paint, int layer)
    {
        // w and h go to arcWidth and arcHeight. drawSlot reads them as corner arc size for kind 0
        // and as start angle and arc angle for kind 2.
        if(isVisible(x, y, width, height, color))
        {
        	int slot = writeIndex;
            DrawQueue.kind[slot] = kind;
            posX[slot] = (short)x;
            posY[slot] = (short)y;
            shapeWidth[slot] = (short)width;
            shapeHeight[slot] = (short)height;
            arcWidth[slot] = (short)w;
            arcHeight[slot] = (short)h;
            DrawQueue.filled[slot] = filled;
            DrawQueue.color[slot] = color;
            DrawQueue.paint[slot] = paint;
            DrawQueue.layer[slot]  = (short)layer;
            advanceSlot();
        }
    }
    /**
     * 添加图形到队列（可选填充）
     * @param kind 类型
     * @param x 当前坐标
     * @param y 当前坐标
     * @param width 显示尺寸
     * @param height 显示尺寸
     * @param filled 是否填充
     * @param color 锚点
     * @param paint 颜色
     * @param layer 显示层次
     */
    public static void addFilledShape(byte kind, int x, int y, int width, int height, boolean filled, int color, int paint, int layer)
    {
        // Same as addFilledRect without the arc fields, which suits kind 1; for kinds 0 and 2 the
        // slot's earlier arcWidth and arcHeight would be used.
        if(isVisible(x, y, width, height, color))
        {
            DrawQueue.kind[writeIndex] = kind;
            posX[writeIndex] = (short)x;
            posY[writeIndex] = (short)y;
            shapeWidth[writeIndex] = (short)width;
            shapeHeight[writeIndex] = (short)height;
            DrawQueue.color[writeIndex] = color;
            DrawQueue.paint[writeIndex] = paint;
            DrawQueue.filled[writeIndex] = filled;
            DrawQueue.layer[writeIndex]  = (short)layer;
            advanceSlot();
        }
    }
    /**
     * 添加字符串
     * @param kind 类型
     * @param text 显示内容
     * @param x 当前坐标
     * @param y 当前坐标
     * @param anchor 锚点选择选项
     * @param color 颜色
     * @param layer 图层次序
     */
    public static void addString(byte kind,String text,int x,int y,int anchor,int color,int layer)
    {
    	// Strings are queued without a visibility test. The anchor goes into color and the RGB
    	// into paint, which is where drawSlot reads them for kind 4.
    	int slot = writeIndex;
        DrawQueue.text[slot] = text;
        DrawQueue.kind[slot] = kind;
        posX[slot] = (short)x;
        posY[slot] = (short)y;
        DrawQueue.color[slot] = anchor;
        DrawQueue.paint[slot] = color;
        DrawQueue.layer[slot]  = (short)layer;
        advanceSlot();
    }
    /**
     * 带边框字符串显示（四个方向偏移一像素画边框，再在原位置画文字）
     * @param kind 类型
     * @param text 显示内容
     * @param x 当前坐标
     * @param y 当前坐标
     * @param anchor 锚点
     * @param bordercolor 边框颜色
     * @param color 文字颜色
     * @param layer 图层
     */
    public static void addOutlinedString(byte kind,String text,int x,int y,int anchor,int bordercolor,int color,int layer)
    {

    	// Takes five slots from the ring per call, so 600 slots hold at most 120 outlined strings.
    	// The main text is queued after its four border copies, all on the same layer.
    	int slot = writeIndex;
    	DrawQueue.text[slot] = text;
        DrawQueue.kind[slot] = kind;
        posX[slot] = (short)(x + 1);
        posY[slot] = (short)y;
        DrawQueue.color[slot] = anchor;
        DrawQueue.paint[slot] = bordercolor;
        DrawQueue.layer[slot]  = (short)layer;
        advanceSlot();
    	slot = writeIndex;
        DrawQueue.text[slot] = text;
        DrawQueue.kind[slot] = kind;
        posX[slot] = (short)(x - 1);
        posY[slot] = (short)y;
        DrawQueue.color[slot] = anchor;
        DrawQueue.paint[slot] = bordercolor;
        DrawQueue.layer[slot] = (short)layer;
        advanceSlot();
    	slot = writeIndex;
        DrawQueue.text[slot] = text;
        DrawQueue.kind[slot] = kind;
        posX[slot] = (short)x;
        posY[slot] = (short)(y + 1);
        DrawQueue.color[slot] = anchor;
        DrawQueue.paint[slot] = bordercolor;
        DrawQueue.layer[slot] = (short)layer;
        advanceSlot();
    	slot = writeIndex;
        DrawQueue.text[slot] = text;
        DrawQueue.kind[slot] = kind;
        posX[slot] = (short)x;
        posY[slot] = (short)(y - 1);
        DrawQueue.color[slot] = anchor;
        DrawQueue.paint[slot] = bordercolor;
        DrawQueue.layer[slot] = (short)layer;
        advanceSlot();
    	slot = writeIndex;
        DrawQueue.text[slot] = text;
        DrawQueue.kind[slot] = kind;
        posX[slot] = (short)x;
        posY[slot] = (short)y;
        DrawQueue.color[slot] = anchor;
        DrawQueue.paint[slot] = color;
        DrawQueue.layer[slot] = (short)layer;
        advanceSlot();
    }
    /**
     * 添加图片到队列
     * @param image 图片ID
     * @param x 图片当前坐标
     * @param y 图片当前坐标
     * @param i 锚点
     * @param anchor 翻转方式
     * @param layer 图层
     */
    public static void addImage(int image,int x,int y,int i,byte anchor,int layer)
    {
        // Asks getImage for the size, which loads the image on first use. The record cuts the
        // whole image from (0, 0) and is drawn as kind 5.
        if(isVisible(x, y, getImage(image).getWidth(), getImage(image).getHeight(), i))
        {
        	int slot = writeIndex;
            DrawQueue.spriteId[slot] = (short)image;
            posX[slot] = (short)x;
            posY[slot] = (short)y;
            DrawQueue.clipX[slot] = 0;
            DrawQueue.clipY[slot] = 0;
            DrawQueue.clipWidth[slot] = (short)getImage(image).getWidth();
            DrawQueue.clipHeight[slot] = (short)getImage(image).getHeight();
            DrawQueue.color[slot] = i;
            DrawQueue.anchor[slot] = (byte)anchor;
            DrawQueue.layer[slot]  = (short)layer;
            DrawQueue.kind[slot] = (byte)5;
            advanceSlot();
        }
    }
    
    /**
     * 添加数字显示（血量、经验等）
     * @param i 数字大小
     * @param nums 数字贴图id
     * @param x 当前坐标
     * @param y 当前坐标
     * @param w 单个数字宽度
     * @param h 单个数字高度
     * @param interval 间距
     * @param type 1时从右往左排列，否则从左往右
     * @param layer 图层
     */
    public static void addNumber(int i,int nums,int x,int y,int w,int h,int interval,int type,int layer)
    {
        // Digits are cut from a strip holding 0 to 9 left to right, each w wide, so digit d starts
        // at offset d·w. With type 1 the units digit goes at x and the rest recurse leftwards: 123
        // puts 3 at x, 2 at x - w - interval and 1 at x - 2(w + interval).
        if(type == 1)
        {
            addImageRegion(nums,x,y,i % 10 * w,0,w,h,36, (byte)0,layer);
            if(i / 10 > 0)
                addNumber(i / 10,nums,x - w - interval,y,w,h,interval,1,layer);
        } else
        {
            int temp = i;
            // Left-to-right case: for 123, digitCount gives 3 and the loop cuts 123 / 100 = 1,
            // then 23 / 10 = 2, then 3 / 1 = 3, moving t by w + interval each step. An input of 0
            // draws a single 0.
            int j = digitCount(i) - 1;
            for(int t = 0,l = j; j >= 0; l = --j)
            {
                addImageRegion(nums,x + t,y,temp / power(10,l) * w,0,w,h,36, (byte)0,layer);
                temp %= power(10,l);
                t += w + interval;
            }
        }
    }
    /**
     * 添加指定图片区域到队列
     * @param imageId 图片id
     * @param x 图片当前坐标
     * @param y 图片当前坐标
     * @param clipX 剪切图片坐标
     * @param clipY 剪切图片坐标
     * @param clipWidth 剪切尺寸
     * @param clipHeight 剪切尺寸
     * @param i 锚点
     * @param anchor 翻转方式
     * @param layer 图层
     */
    public static void addImageRegion(int imageId,int x,int y,int clipX,int clipY,int clipWidth,int clipHeight,int i, byte anchor,int layer)
    {
        // Visibility is judged on the cut size, not the full image size.
        if(isVisible(x, y, clipWidth, clipHeight, i))
        {
        	int slot = writeIndex;
            DrawQueue.spriteId[slot] = (short)imageId;
            posX[slot] = (short)x;
            posY[slot] = (short)y;
            DrawQueue.clipX[slot] = (short)clipX;
            DrawQueue.clipY[slot] = (short)clipY;
            DrawQueue.clipWidth[slot] = (short)clipWidth;
            DrawQueue.clipHeight[slot] = (short)clipHeight;
            DrawQueue.color[slot] = i;
            DrawQueue.anchor[slot] = (byte)anchor;
            DrawQueue.layer[slot]  = (short)layer;
            DrawQueue.kind[slot] = (byte)5;
            advanceSlot();
        }
    }
    /**
     * 添加指定的图片队列（剪切区域以无符号字节给出）
     * @param imageId 图片id
     * @param x 当前坐标
     * @param y 当前坐标
     * @param region 剪切区域 {x, y, 宽, 高}
     * @param i 锚点
     * @param anchor 翻转方式
     * @param layer 图层
     */
    public static void addImageBytes(int imageId,int x,int y,byte region[],int i,byte anchor,int layer)
    {
        // Region bytes are read as unsigned, so x, y, width and height each span 0 to 255; a width
        // byte of -1 means 255.
        if(isVisible(x, y, toUnsigned(region[2]), toUnsigned(region[3]), i))
        {
        	int slot = writeIndex;
            DrawQueue.spriteId[slot] = (short)imageId;
            posX[slot] = (short)x;
            posY[slot] = (short)y;
            DrawQueue.clipX[slot] = (short)toUnsigned(region[0]);
            DrawQueue.clipY[slot] = (short)toUnsigned(region[1]);
            DrawQueue.clipWidth[slot] = (short)toUnsigned(region[2]);
            DrawQueue.clipHeight[slot] = (short)toUnsigned(region[3]);
            DrawQueue.color[slot] = i;
            DrawQueue.anchor[slot] = (byte)anchor;
            DrawQueue.layer[slot]  = (short)layer;
            DrawQueue.kind[slot] = (byte)5;
            advanceSlot();
        }
    }

    public static void addImageInts(int imageId,int x,int y,int region[],int i, byte anchor,int layer)
    {
        // Same as addImageBytes with int region values, narrowed to short when stored.
        if(isVisible(x, y, region[2], region[3], i))
        {
        	int slot = writeIndex;
            DrawQueue.spriteId[slot] = (short)imageId;
            posX[slot] = (short)x;
            posY[slot] = (short)y;
            DrawQueue.clipX[slot] = (short)region[0];
            DrawQueue.clipY[slot] = (short)region[1];
            DrawQueue.clipWidth[slot] = (short)region[2];
            DrawQueue.clipHeight[slot] = (short)region[3];
            DrawQueue.color[slot] = i;
            DrawQueue.anchor[slot] = (byte)anchor;
            DrawQueue.layer[slot] = (short)layer;
            DrawQueue.kind[slot] = (byte)5;
            advanceSlot();
        }
    }

    public static void addImageShorts(int imageId,int x,int y,short region[],int i, byte anchor,int layer)
    {
        // Same as addImageBytes with short region values stored unchanged.
        if(isVisible(x, y, region[2], region[3], i))
        {
        	int slot = writeIndex;
            DrawQueue.spriteId[slot] = (short)imageId;
            posX[slot] = (short)x;
            posY[slot] = (short)y;
            DrawQueue.clipX[slot] = region[0];
            DrawQueue.clipY[slot] = region[1];
            DrawQueue.clipWidth[slot] = region[2];
            DrawQueue.clipHeight[slot] = region[3];
            DrawQueue.color[slot] = i;
            DrawQueue.anchor[slot] = (byte)anchor;
            DrawQueue.layer[slot] = (short)layer;
            DrawQueue.kind[slot] = (byte)5;
            advanceSlot();
        }
    }
    /**
     * 绘图主函数
     * @param g 画笔
     * @param i 记录下标
     */
    public static void drawSlot(Graphics g,int i)
    {
    	// Records keep world coordinates; subtracting the scroll at draw time turns them into
    	// screen coordinates.
    	int x = posX[i] - StageMap.scrollX;
        int y = posY[i] - StageMap.scrollY;
        switch(DrawQueue.kind[i])
        {

        case 1: //显示矩形
            // The shape and text cases set the clip to the whole 240 by 320 screen, so a clip left
            // on g by earlier drawing does not cut them.
            g.setClip(0, 0, 240, 320);
            // With anchor 16 | 4 (top-left) y is the top edge. Any other anchor makes y the bottom
            // edge, so a rectangle 20 high at y 100 is drawn from 80.
            if(DrawQueue.color[i] != (16 | 4))
                y -= shapeHeight[i];
            g.setColor(DrawQueue.paint[i]);
            if(DrawQueue.filled[i])
                g.fillRect(x, y, shapeWidth[i], shapeHeight[i]);
            else
                g.drawRect(x, y, shapeWidth[i], shapeHeight[i]);
            break;

        case 0: //显示圆角矩形
            g.setClip(0, 0, 240, 320);
            if(DrawQueue.color[i] != (16 | 4))
                y -= shapeHeight[i];
            g.setColor(DrawQueue.paint[i]);
            if(DrawQueue.filled[i])
                g.fillRoundRect(x, y, shapeWidth[i], shapeHeight[i], arcWidth[i], arcHeight[i]);
            else
                g.drawRoundRect(x, y, shapeWidth[i], shapeHeight[i], arcWidth[i], arcHeight[i]);
            break;

        case 4: //文字 显示
            int tempX2 = 0;
            // Anchor 33 is BOTTOM|HCENTER. Such text moves down by half of GameCanvas.lineHeight,
            // for example 8 for a line height of 16.
            if(DrawQueue.color[i] == 33)
                tempX2 = GameCanvas.lineHeight / 2;
            drawText(g,text[i],x,y + tempX2,DrawQueue.color[i],DrawQueue.paint[i]);
            // The slot drops its string once drawn, so drawing the same record again has no text.
            text[i] = null;
            break;

        case 2: //显示弧线
            g.setClip(0, 0, 240, 320);
            // Arcs compare against 20, the same value as the 16 | 4 used for rectangles.
            if(DrawQueue.color[i] != 20)
                y -= shapeHeight[i];
            g.setColor(DrawQueue.paint[i]);
            if(DrawQueue.filled[i])
                g.fillArc(x, y, shapeWidth[i], shapeHeight[i], arcWidth[i], arcHeight[i]);
            else
                g.drawArc(x, y, shapeWidth[i], shapeHeight[i], arcWidth[i], arcHeight[i]);
            break;

        case 5: //图片
            // Image records carry the flip mode in anchor and the Graphics anchor in color.
            drawImageRegion(g,spriteId[i],x,y,clipX[i],clipY[i],clipWidth[i],clipHeight[i],color[i],anchor[i]);
            break;
        }
    }
    /**
     * 绘制图片的指定区域（编号300以上取地图图片，1000以上取特效图片）
     * @param g 画笔
     * @param imageId 图片id
     * @param x 坐标
     * @param y 坐标
     * @param clipX 剪切坐标
     * @param clipY 剪切坐标
     * @param clipWidth 剪切尺寸
     * @param clipHeight 剪切尺寸
     * @param i 锚点
     * @param anchorint 翻转方式
     */
    public static void drawImageRegion(Graphics g,int imageId,int x,int y,int clipX,int clipY,int clipWidth,int clipHeight,int i, int anchorint)
    {
        // Effect ids index imageNames modulo 1000; for example 1021 loads eft1 into effectImages
        // on first use, apart from imageCache.
        if(imageId >= 1000 && effectImages[imageId % 1000] == null)
            effectImages[imageId % 1000] = loadImage(imageNames[imageId % 1000]);
        // The tile branch goes through getTileImage, so id 650 reads group 2, index 50.
        Image img = imageId >= 300? (imageId < 1000 ? getTileImage(imageId,0) : effectImages[imageId % 1000]) : getImage(imageId);
        int transform = 0;
        // Flip modes map onto javax.microedition.lcdui.game.Sprite transforms: 1 to TRANS_MIRROR
        // (2), 2 to TRANS_MIRROR_ROT180 (1, a vertical flip), 3 to TRANS_ROT180 (3, both flips).
        // Any other value draws untransformed.
        switch(anchorint)
        {
        case 1: //图片左右颠倒
            transform = 2;
            break;

        case 2: //图片上下颠倒
            transform = 1;
            break;

        case 3: //左右上下颠倒
            transform = 3;
            break;

        case 0: //无翻转
        	break;
        }
        // A region with no width or height, or with a negative origin, draws nothing.
        if(clipWidth <= 0 || clipHeight <= 0 || clipX < 0 || clipY < 0){
        	return;
    	}
        // A region running past the image edge is cut at that edge: clipX 10 and width 50 on a
        // 40-pixel-wide image draw 30 pixels. The anchor i places the transformed region at (x,
        // y).
        g.drawRegion(img, clipX, clipY, clipX+clipWidth>img.getWidth()?img.getWidth()-clipX:clipWidth, clipY+clipHeight>img.getHeight()?img.getHeight()-clipY:clipHeight, transform, x, y,i);
    }

    
    /**
     * Draws at once instead of queuing; x and y are screen coordinates and anchor is a Graphics
     * anchor constant.
     */
    public static void drawText(Graphics g,String text,int x,int y,int anchor,int color)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.drawString(text,x,y,anchor);
    }
    /**
     * 将一帧的各个部件加入绘图队列
     * @param imageId 图片id
     * @param frames 每帧部件数据（每5个一组：区域下标、X、翻转X、Y、翻转方式）
     * @param regions 剪切区域表
     * @param x 坐标
     * @param y 坐标
     * @param frame 帧下标
     * @param flip 是否左右翻转
     * @param layer 图层
     */
    public static void drawFrames(short imageId, byte frames[][], byte regions[][], int x,int y, int frame,boolean flip,int layer)
    {
        // Going by the code, each part is five values: region index, x offset, y offset, the x
        // offset used when flipped, then the flip mode.
        byte parts[] = frames[frame];
        // Flipping switches to the mirrored x offset and toggles bit 0 of the flip mode, swapping
        // 0 with 1 and 2 with 3. Part {4, -10, -30, 6, 0}, flipped, draws region 4 at (x + 6, y -
        // 30) in mode 1, always with anchor 36.
        for(int i = 0; i < parts.length; i += 5)
            addImageBytes(imageId,x + parts[i + (flip ? 3 : 1)],y + parts[i + 2],regions[parts[i]], 
            	36,(byte)(flip ? parts[i + 4] ^ 1 : parts[i + 4]),layer);

    }

    public static void drawFramesShort(short imageId, short frames[][], byte regions[][], int x,int y, int frame, boolean flip,int layer)
    {
        // Same as drawFrames with short part values, so offsets and region indexes can go beyond
        // the byte range.
        short parts[] = frames[frame];
        for(int i = 0; i < parts.length; i += 5)
            addImageBytes(imageId,x + parts[i + (flip ? 3 : 1)],y + parts[i + 2],regions[parts[i]], 
            	36,(byte)(flip ? parts[i + 4] ^ 1 : parts[i + 4]),layer);

    }
    /**
     * 释放地图资源（除过参数表中的）
     * @param keepIds 不需要释放的地图id
     */
    public static void releaseTileImages(int keepIds[])
    {
        // Groups not listed in keepIds are dropped; an empty keepIds drops all three.
        for(int i = 0; i < tileImages.length; i++)
        {
            boolean flag = true;
            for(int j = 0; j < keepIds.length; j++)
                if(keepIds[j] == i)
                {
                    flag = false;
                    break;
                }

            if(flag)
                tileImages[i] = null;
        }

    }
    /**
     * 加载地图素材包
     * @param names 需要的图片名
     * @param group 地图组号
     */
    public static void loadTileImages(String names[], int group)
    {
        // The pack is read front to back in one pass: a header word, a name table, an offset
        // table, then image data.
        DataInputStream inputstream = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(),"/imgMapPackage.dat"));
        String packNames[] = null;
        short count = 0;
        try
        {
            // The first two bytes must equal the character 'A'; if not, the method returns before
            // touching tileImages[group].
            char c = (char)readShort(inputstream);
            if(c != 'A')
            {
                System.out.println("map file format error");
                return;
            }
            // Name count, then each name as a one-byte length followed by that many UTF-8 bytes,
            // so a name is at most 255 bytes.
            count = readShort(inputstream);
            packNames = new String[count];
            for(int j = 0; j < packNames.length; j++)
            {
                byte nameBytes[] = new byte[inputstream.read()];
                inputstream.readFully(nameBytes);
                packNames[j] = new String(nameBytes,"UTF-8");
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // The group is replaced by a fresh array with one slot per requested name, in the caller's
        // order.
        tileImages[group] = null;
        tileImages[group] = new Image[names.length];
        // indexes holds each requested name's pack position by slot, and sorted holds the same
        // positions in ascending order. A name missing from the pack keeps position 0, and a name
        // found twice in the pack takes its later position.
        int indexes[] = new int[names.length];
        int sorted[] = new int[names.length];
        for(int k = 0; k < names.length; k++)
        {
            for(int l = 0; l < packNames.length; l++)
                if(names[k].equals(packNames[l]))
                    sorted[k] = indexes[k] = l;

        }

        //按包内顺序排序，以便顺序读取
        for(int m = 0; m < sorted.length; m++)
        {
            // Exchange sort into ascending pack position, because the stream can only skip
            // forward.
            for(int n = m + 1; n < sorted.length; n++)
                if(sorted[m] > sorted[n])
                {
                    sorted[m] ^= sorted[n];
                    sorted[n] ^= sorted[m];
                    sorted[m] ^= sorted[n];
                }

        }

        try
        {
            // Two ints per pack entry, a start and an end offset, both counted from the first byte
            // after this table, since position starts at 0 there.
            int offsets[] = new int[count << 1];
            for(int n = 0; n < offsets.length; n++)
                offsets[n] = readInt(inputstream);

            int position = 0;
            for(int s = 0; s < sorted.length; s++)
            {
                // A position requested twice was read and decoded into all its slots already.
                if(s > 0 && sorted[s] == sorted[s - 1])
                    continue;
                int start = offsets[sorted[s] * 2];
                // The second value is an end offset, so length is end minus start: start 120 and
                // end 480 give 360 bytes.
                int length = offsets[sorted[s] * 2 + 1] - start;
                byte data[] = new byte[length];
                // Because the positions are ascending and repeats are passed over, the skip from
                // the end of the previous image is never negative.
                inputstream.skip(start - position);
                inputstream.readFully(data,0,length);
                // The decoded image goes into every requested slot whose pack position matches.
                for(int t = 0; t < indexes.length; t++)
                {
                    if(indexes[t] != sorted[s])
                        continue;
                    tileImages[group][t] = Image.createImage(data,0,data.length);
                }

                // The next skip is measured from the end of this image.
                position = start + length;
            }

            inputstream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 触发控制
     * @param i 概率（百分比）
     */
    public static boolean rollChance(int i)
    {
        // The comparison is inclusive, so a draw equal to i counts as a hit.
        return GameMain.randomUpTo(100) <= i;
    }
    /**
     * 判断是否可见
     * @param x 坐标
     * @param y 坐标
     * @param w 宽度
     * @param h 高度
     * @param type 锚点（20或36）
     */
    public static final boolean isVisible(int x,int y,int w,int h,int type)
    {
        // Only anchors 36 and 20 are handled; any other anchor returns false, so the add methods
        // that test visibility queue nothing for it.
        switch(type)
        {
        		
        case 36:
            // With 36, y is the bottom edge. The record counts as visible when screen x lies in
            // (-w, 240) and the screen bottom in (0, 320 + h); for w 32 and h 48 the bottom may be
            // 1 to 367.
            if(x - StageMap.scrollX > -w && x - StageMap.scrollX < 240 && y - StageMap.scrollY > 0 && y - StageMap.scrollY < 320 + h)
                return true;
            break;

        case 20:
            // With 20, y is the top edge, and the top must lie in (-h, 320).
            if(x - StageMap.scrollX > -w && x - StageMap.scrollX < 240 && y - StageMap.scrollY > -h && y - StageMap.scrollY < 320)
                return true;
            break;
        }
        return false;
    }
    /**
     * 是否重叠（y为底边坐标）
     */
    public static boolean overlaps(int a1,int b1,int w1,int h1,int a2,int b2,int w2,int h2)
    {
        // Both y values are bottom edges and become tops here before a strict interval test. Boxes
        // that only touch do not overlap: x ranges 0 to 10 and 10 to 20 give false.
        b1 -= h1;
        b2 -= h2;
        return a1 < a2 + w2 && a2 < a1 + w1 && b1 < b2 + h2 && b2 < b1 + h1;
    }
    /**
     * 判断指定位是否为1
     * @param value 数值
     * @param bit 位
     */
    public static boolean testBit(short value,byte bit)
    {
        // The shift sign-extends the short, so bit 15 of a negative value reads 1, as do bits
        // above 15.
        return ((value >> bit) & 1) == 1;
    }
    /**
     * 乘方运算（number的exp次幂）
     */
    static int power(int number,int exp)
    {
        // Repeated multiplication: an exp of 0 or less gives 1, power(10, 3) gives 1000, and large
        // results wrap in int.
        int result = 1;
        for(int t = 0; t < exp; t++)
            result *= number;

        return result;
    }
    /**
     * 清除图片缓存
     * @param imgId 图片id
     */
    public static void clearImage(int imgId)
    {
        // Dropping the reference makes the next getImage reload from the resource; effect and tile
        // images are not affected.
        imageCache[imgId] = null;
    }
    public static final int readInt(InputStream dis) throws Exception {

		// Big-endian 32-bit value from four single-byte reads, highest byte first.
		return (dis.read() 
				<< 24)
				| 
				(dis.read() 
				<< 16)
				| 
				(dis.read() 
				<< 8)
				| 
				(dis.read());
	}
    /**
     * 获取图片 
     * @param imgId 图片id
     */
    public static Image getImage(int imgId)
    {
        // Loaded on first request and cached; a failed load leaves the entry null, so each later
        // call tries again.
        Image cur=imageCache[imgId];
        if(cur == null)
        {
            imageCache[imgId] = loadImage(imageNames[imgId]);
            cur = imageCache[imgId];
        }
        return cur;
    }
    /**
     * 生成指定长宽的图片对象
     */
    public static Image newImage(int width, int height) {
        // Creates a blank mutable image of the given size.
        return Image.createImage(width, height);
    }
    /**
     * 清除设定之外的图片
     * @param id 设定的图片id
     */
    public static void clearImagesExcept(int[] id) {
        // Clears every cache entry whose index is not in id, so an empty id empties the whole
        // cache.
        for (int i = 0; i < imageCache.length; i++) {
            boolean doClear = true;
            for (int j = 0; j < id.length; j++) {
                if (id[j] == i) {
                    doClear = false;
                    break;
                }
            }
            if (doClear) {
                clearImage(i);
            }
        }
    }

    /**
     * 数字的位数
     */
    static int digitCount(int i) {
        int j;
        
        // Divides by 10 until one digit remains: 1234 gives 4, 0 gives 1, and any negative value
        // gives 1.
        for(j = 1; i / 10 > 0; i /= 10)
            j++;

        return j;
    }

    //查表求值，放大1000倍：0度为0，90度为1000
    public int sin(int angle)
    {
        // The angle must not be negative, because Java's % keeps the sign and the index would
        // leave the table. The result has 10-degree steps, for example sin(30) = 500 and sin(200)
        // = -342.
        return 180 - angle % 360 >= 0 ? angleTable[9 - Math.abs(90 - angle % 360) / 10] : angleTable[9 - Math.abs(270 - angle % 360) / 10] * -1;
    }

    //查表求值，放大1000倍：0度为1000，90度为0
    public int cos(int angle)
    {
        // The angle must not be negative, as in sin. For example, cos(0) = 1000 and cos(120) =
        // -500.
        return 90 - angle % 360 < 0 && angle % 360 - 270 < 0 ? 180 - angle % 360 >= 0 ? angleTable[(angle % 360 - 90) / 10] * -1 : angleTable[9 - angle % 360 % 90 / 10] * -1
                : 90 - angle % 360 >= 0 ? angleTable[9 - angle % 360 / 10] : angleTable[angle % 360 % 90 / 10];
    }
    /**
     * Entry k is the sine of 10·k degrees times 1000, for 0 to 90 degrees; sin and cos fold every
     * angle into this quarter, so angleTable[3] = 500 is sin 30.
     */
    public static final int angleTable[] = {
        0, 174, 342, 500, 643, 766, 866, 940, 985, 1000
    };

}
