/*
 * Loads a map's header, two tile layers, spawn rows and per-map decorations, keeps the camera
 * scroll position, and draws the map each frame. enterMap must run first: it sizes an off-screen
 * ring buffer for tiles, parses the header from SceneLoader.sceneHeaderLines, then loads tiles,
 * sprites, objects and arrows from resources named by that header. Each frame, render redraws into
 * the ring buffer only the tile columns and rows that came into view, copies the buffer to the
 * screen in up to four pieces, then queues sprites, objects, arrows, scene extras, decorations and
 * prompts into DrawQueue. scrollTo moves the camera toward a target by scrollSpeed pixels per call
 * and can run a stored EventScript callback once it arrives, while hitObjectAt, findSpriteAt and
 * isWalkable answer position queries. Much of the state, including tile layers, scroll, objects
 * and sprites, is static and shared by all instances.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

/**
 * 地图管理器
 * 管理地图数据的加载、渲染、滚动控制和瓦片绘制
 * 支持地图对象、精灵、特效、NPC的管理
 */
public final class StageMap {

    // 地图尺寸 [0]=宽度(瓦片数), [1]=高度(瓦片数)
    static int[] mapSize = new int[2];

    // 瓦片数据: [0]=背景层, [1]=前景层
    static byte[][] tileLayers = new byte[2][];
    // 瓦片属性标志: [0]=背景层, [1]=前景层
    short[][] tileFlags = new short[2][];

    // 视口尺寸
    static int viewWidth;
    /**
     * Set by the constructor and shared by all instances; initBuffer sizes the ring buffer from
     * them and the scroll clamps subtract them from the map's pixel size.
     */
    static int viewHeight;
    // 瓦片尺寸
    static byte tileWidth;
    /**
     * initBuffer sets both to 16 before the buffer is sized; loadMapLayer then overwrites them
     * from each layer file's header, so after loading they hold the layer-1 file's values.
     */
    static byte tileHeight;

    // 滚动坐标
    static int scrollX;
    /**
     * Pixel position of the view's top-left corner in map space; renderTiles derives the visible
     * tile range and the ring-buffer offsets from it, and only setScroll and scrollTo change it.
     */
    static int scrollY;

    // 滚动目标锚点: X坐标和Y偏移
    int anchorX;
    /**
     * enterMap sets anchorX to half the view width and offsetY to half the view height plus 20, so
     * a followed point settles at the horizontal centre and 20 pixels below the vertical centre.
     * Example: a 240x320 view gives 120 and 180.
     */
    int offsetY;

    // 游戏主实例
    static GameMain game;

    // 地图ID和名称
    byte mapId;
    String mapName;

    // 地图数据文件名
    String dataName;

    int spare;
    // 瓦片缓存行起始索引
    int cachedRowStart;
    // 瓦片缓存列起始索引
    int cachedColStart;
    // 画面缓冲区高度
    int bufferHeight;

    // 回调处理
    EventScript callback;
    // 需要重绘标志
    boolean needsRedraw;
    // 回调时传入的参数
    String resumeTarget;
    // 地图滚动速度
    public static byte scrollSpeed = 10;

    // 环形画面缓冲
    Image buffer;
    /**
     * The ring buffer spans the view rounded down to whole tiles plus two extra tiles on each
     * axis, which equals the number of tile columns and rows renderTiles treats as visible.
     */
    int bufferWidth;
    // 滚动到位后执行回调
    static boolean callbackPending;

    public static final byte PHASE_ZERO = 0;
    public static final byte PHASE_ONE = 1;
    public static final byte PHASE_TWO = 2;
    public static final byte PHASE_FIVE = 5;

    public static final byte STATE_OPEN = 1;
    public static final byte STATE_CLOSED = 2;
    public static final byte STATE_LOCKED = 3;

    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_RIGHT = 1;

    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_ALT = 3;
    public static final byte MODE_HIDDEN = 4;

    public static final byte LAYER_BACK = 3;
    public static final byte LAYER_FRONT = 2;

    public static final byte ANCHOR_TOP = 0;
    public static final byte ANCHOR_LEFT = 1;
    public static final byte ANCHOR_CENTER = 2;
    public static final byte ANCHOR_MIDDLE = 2;
    public static final byte ANCHOR_BOTTOM = 4;
    public static final byte ANCHOR_RIGHT = 5;

    public static final byte KIND_NONE = 0;
    public static final byte KIND_SOLID = 1;

    // 地图对象数组 {类型, X, Y, -, 状态, 标志}
    static short[][] objects;
    // 精灵数组 {类型, X, Y, 翻转}
    static short[][] sprites;
    /**
     * Rows exactly as the loader returned them; loadSprites gives sprites its own per-row copies,
     * so edits to sprites leave these intact.
     */
    public static short[][] loadedSprites;
    // 地图箭头数组, [1]=X, [2]=Y, [4]=朝向
    short[][] mapArrows;
    // 地图装饰数组 {X, Y, 类型, 状态, 方向}
    static short[][] decorations;
    // 敌人ID列表
    byte[] enemyIds;
    // 敌人等级
    int enemyLevel;
    // 战斗背景
    short battleBg;
    // 开场特效值
    int openEffect;
    // 关闭特效值
    int closeEffect;
    // 背景音乐索引
    int bgm;

    // 精灵类型定义
    final short[][] spriteTypes = new short[][] {
        // {类型, 图像ID, 偏移X, 偏移Y, 宽, 高}
        {0, 83, 0, 0, 32, 48},
        {1, 84, 1, 0, 32, 48},
        {2, 87, -8, 0, 0, 0},
        {3, 88, 0, 0, 48, 32},
        {4, 88, 0, 0, 48, 32},
        {5, 89, 7, -6, 0, 0},
        {6, 90, 7, -6, 0, 0},
        {7, 91, 6, -7, 0, 0},
        {8, 92, 6, -7, 0, 0},
        {9, 94, 0, 0, 48, 80},
        {10, 95, 0, 0, 32, 16},
        {11, 96, 0, 0, 48, 16},
        {12, 97, 0, 0, 16, 16},
        {13, 98, 0, 0, 32, 32},
        {14, 100, 3, -2, 32, 32},
        {15, 101, 0, -7, 0, 0},
        {16, 102, 2, 0, 16, 16},
        {17, 103, 0, 0, 48, 16},
        {18, 104, 0, 0, 112, 16},
        {19, 108, 0, 0, 0, 0},
        {20, 109, -23, 0, 0, 0},
        {21, 110, -2, 0, 0, 0},
        {22, 111, -2, 0, 0, 0},
        {23, 112, -2, 0, 0, 0},
        {24, 113, -5, 0, 16, 16},
        {25, 115, 0, 0, 0, 0},
        {26, 116, 0, 0, 0, 0},
        {27, 117, 1, 0, 0, 0},
        {28, 123, -2, 23, 16, 16},
        {29, 124, -2, 0, 16, 16},
        {30, 105, 0, 0, 64, 32},
        {31, 126, 0, 0, 64, 48},
        {32, 127, 0, 9, 0, 0},
        {33, 128, 0, 9, 0, 0},
        {34, 129, 0, 11, 0, 0},
        {35, 131, -9, 0, 16, 16},
        {36, 132, 0, 0, 16, 16},
        {37, 118, 0, 0, 32, 64},
        {38, 118, 0, 0, 32, 16},
        {39, 119, 0, 0, 16, 176},
        {40, 120, 0, 0, 16, 16},
        {41, 121, 0, 6, 0, 0},
        {42, 122, 0, 0, 16, 64},
        {43, 122, 5, 0, 16, 64},
        {44, 82, 14, 0, 128, 16},
    };

    // 地图箭头动画帧矩形 {X, Y, 宽, 高}
    // [0-2]用于朝向0/2, [3-5]用于朝向1/3
    byte[][] frameRects = new byte[][] {
        {0, 0, 16, 16},
        {16, 0, 16, 16},
        {32, 0, 16, 16},
        {0, 16, 16, 16},
        {16, 16, 16, 16},
        {32, 16, 16, 16},
    };

    /**
     * 构造函数
     * 初始化地图渲染参数
     * @param canvas 游戏画布引用
     * @param width 视口宽度
     * @param height 视口高度
     */
    public StageMap(GameMain canvas, int width, int height) {
        // The view size and game reference are static, so a new instance replaces them for every
        // instance. No buffer or tiles exist yet: enterMap has to run before render, since
        // renderTiles draws into the buffer that initBuffer creates.
        viewWidth = width;
        viewHeight = height;
        setScroll(0, 0);
        game = canvas;
    }

    /**
     * 获取指定坐标和层的瓦片值
     * @param x X坐标
     * @param y Y坐标
     * @param layer 层索引
     * @return 瓦片值
     */
    public static byte tileAt(int x, int y, int layer) {
        // Tiles are stored column by column: the index is column times row count plus row.
        // Example: with 20 rows and 16-pixel tiles, point (40, 50) is column 2, row 3, index 43.
        // An index outside the layer array returns -1, which renderRegion and isWalkable treat as
        // an empty cell.
        int index = (x / tileWidth * mapSize[1]) + y / tileHeight;
        if (index >= 0 && index < tileLayers[layer].length) {
            return tileLayers[layer][index];
        }
        return -1;
    }

    /**
     * 将有符号字节值转换为无符号
     * @param byteValue 有符号字节值
     * @return 无符号整数值
     */
    static int unsignedByte(byte byteValue) {
        // Maps the signed range -128..-1 onto 128..255 and passes 0..127 through unchanged;
        // example: -56 becomes 200.
        if (byteValue < 0) {
            return byteValue + 256;
        }
        return byteValue;
    }

    /**
     * 横向循环平铺绘制图像
     * @param imageId 图像ID
     * @param y 绘制位置Y
     * @param moveSpeed 随滚动移动的比例
     * @param layerDepth 绘制层次
     */
    public static void drawRepeatedTile(int imageId, int y, int moveSpeed, int layerDepth) {
        int tileW = DrawQueue.getImage(imageId).getWidth();
        int tileH = DrawQueue.getImage(imageId).getHeight();
        // One copy per whole image width in the view plus two covers the partial copies at both
        // edges; a 240-pixel view and a 64-pixel image give five copies.
        int drawCount = (viewWidth / tileW) + 2;
        // moveSpeed acts as a percentage of the scroll: scrollX * moveSpeed * 10 / 1000 equals
        // scrollX * moveSpeed / 100, so 100 keeps pace with the map and 50 moves at half speed.
        int offsetX = ((scrollX * moveSpeed) * 10) / 1000;
        int startX = offsetX;
        // Steps the start forward in whole image widths until it lies less than one width left of
        // scrollX, so the first copy straddles the view's left edge. Example: width 64, scrollX
        // 200, moveSpeed 50 gives offset 100, then 164, where 200 - 164 = 36 ends the loop.
        while (scrollX - startX >= tileW) {
            startX += tileW;
        }
        for (int drawIndex = 0; drawIndex < drawCount; drawIndex++) {
            DrawQueue.addImageRegion(imageId, startX + (drawIndex * tileW), y, 0, 0, tileW, tileH,20, (byte) 0, layerDepth);
        }
    }

    /**
     * 解析地图条目数据
     * @param lines 行数据数组
     */
    private void parseHeader(String[] lines) {
        // Each line is split on spaces and matched on its first token; unknown keys are skipped
        // and a repeated key keeps its last value. Fields absent from the lines keep what they
        // held before, except enemyIds, which enterMap nulls before calling this.
        for (int i = 0; i < lines.length; i++) {
            String[] parts = EventScript.splitTokens(lines[i], " ");
            if (parts[0].equals("id")) {
                mapId = (byte) EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("name")) {
                mapName = parts[1];
            } else if (parts[0].equals("dat")) {
                dataName = parts[1];
            } else if (parts[0].equals("BGM")) {
                bgm = EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("enemys")) {
                // The literal value null means no enemies; any other value is read as a comma
                // list, each entry narrowed to a byte.
                if (!parts[1].equals("null")) {
                    String[] enemyIdStrs = EventScript.splitTokens(parts[1], ",");
                    enemyIds = new byte[enemyIdStrs.length];
                    for (int j = 0; j < enemyIds.length; j++) {
                        enemyIds[j] = (byte) EventScript.parseInt(enemyIdStrs[j]);
                    }
                } else {
                   enemyIds = null;
                }
            } else if (parts[0].equals("battleBg")) {
                battleBg = (short) EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("openEffect")) {
                openEffect = EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("closeEffect")) {
                closeEffect = EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("enemyLevel")) {
                enemyLevel = EventScript.parseInt(parts[1]);
            }
        }
    }

    /**
     * 获取翻转位
     * @param flags 标志值
     * @return 位值
     */
    public static int getFlipBit(int flags) {
        // Shifting left by one and then right by seven leaves bit 6 in the lowest position, which
        // & 1 isolates, since shifts bind tighter than &. Example: 0x40 becomes 0x80, then 1, then
        // 1; 0x3F becomes 0x7E, then 0.
        return (flags << 1) >> 7 & 1;
    }

    /**
     * 获取瓦片索引
     * @param flags 标志值
     * @return 瓦片索引
     */
    public static int getTileIndex(int flags) {
        // The low 6 bits are the tile index (0..63). getTileTransform takes bits 6-7 (0..3) as the
        // draw transform. Example: tile byte 0xC5 gives index 5 and transform 3. The "& 3" keeps
        // the result right for negative bytes, where the shift fills with sign bits.
        return flags & 63;
    }

    /**
     * 设置滚动位置
     * @param x X偏移
     * @param y Y偏移
     */
    public static void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * 获取瓦片标志
     * @param flags 标志值
     * @return 标志值
     */
    public static int getTileTransform(int flags) {
        // renderRegion passes this value as the transform argument when it draws each layer's tile
        // image.
        return flags >> 6 & 3;
    }

    /**
     * 检查指定位置是否有地图对象
     * 用于碰撞检测和交互
     * @param x X坐标
     * @param y Y坐标
     * @return 对象索引, -1为无碰撞对象
     */
    byte hitObjectAt(int x, int y) {
        // A null list, as left by loadObjects for a flagged scene, means no position ever hits.
        if (objects == null) {
            return -1;
        }
        for (int objIndex = 0; objIndex < objects.length; objIndex++) {
            short objType = objects[objIndex][0];
            short objX = objects[objIndex][1];
            short objY = objects[objIndex][2];
            short objState = objects[objIndex][4];
            // Box test: a point hits when objX <= x < objX + width and objY - height < y < objY,
            // so objY is the bottom edge and is excluded. Types 0 and 1 are 16x16 and type 2 is
            // 32x16; any other type keeps width 0 and never hits.
            int width = 0;
            int height = 0;
            switch (objType) {
                case 0:
                case 1:
                    width = 16;
                    height = 16;
                    break;
                case 2:
                    width = 32;
                    height = 16;
                    break;
            }
            if (x >= objX && x < objX + width && y < objY && y > objY - height) {
                switch (objType) {
                    case 0:
                        // A type-0 object in state 1 drops to state 0 and starts a 3-tick shake
                        // when touched, yet the loop goes on, so it never blocks and the call can
                        // still return -1 or a later object's result.
                        if (objState == 1) {
                            game.shakeTimer = 3;
                            objects[objIndex][4] = 0;
                        }
                        break;
                    // For a type-1 object in state 1, the marker in [5] is set and -2 less the
                    // index is returned, so callers can tell this case from a plain hit and from
                    // no hit (-1).
                    case 1:
                        if (objState == 1) {
                            objects[objIndex][5] = 1;
                            return (byte) (-objIndex - 2);
                        }
                        // Once updateObjects has moved the object to state 0, it returns its plain
                        // index, which callers see as an ordinary hit.
                        return (byte) objIndex;
                    case 2:
                        // A type-2 object reports a hit only while in state 0; after updateObjects
                        // moves it to state 1 the point passes through.
                        if (objState == 0) {
                            return (byte) objIndex;
                        }
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * 重置对象状态
     */
    void resetObjectStates() {
        // Puts every object back to its starting state: types 0 and 1 to state 1 with the type-1
        // marker cleared, type 2 to state 0. objects must be non-null here, since its length is
        // read directly.
        for (int objIndex = 0; objIndex < objects.length; objIndex++) {
            switch (objects[objIndex][0]) {
                case 0:
                    objects[objIndex][4] = 1;
                    break;
                case 1:
                    objects[objIndex][4] = 1;
                    objects[objIndex][5] = 0;
                    break;
                case 2:
                    objects[objIndex][4] = 0;
                    break;
            }
        }
    }

    /**
     * 加载精灵数据
     * @param filename 文件名
     */
    void loadSprites(String filename) {
        // Resource path is /data/<name>.bin; enterMap passes the header's dat value.
        String resourcePath = "/data/" + filename + ".bin";
        loadedSprites = game.loadSpawnData(resourcePath);
        // Each row is copied, so changes to sprites never reach loadedSprites. If the loader returns
        // null, sprites keeps whatever was there before; enterMap nulls it first.
        Vector spriteVector = new Vector();
        if (loadedSprites != null) {
            for (int i = 0; i < loadedSprites.length; i++) {
                spriteVector.addElement(loadedSprites[i]);
            }
            sprites = new short[spriteVector.size()][];
            for (int i = 0; i < sprites.length; i++) {
                short[] temp = (short[]) spriteVector.elementAt(i);
                sprites[i] = new short[temp.length];
                System.arraycopy(temp, 0, sprites[i], 0, temp.length);
            }
        }
    }

    /**
     * 获取帧索引
     * @param frameValue 帧值
     * @return 帧索引
     */
    public static int getFrameIndex(int frameValue) {
        // Keeps the low 6 bits, the same mask as getTileIndex; isWalkable uses it to turn a tile
        // byte into an index into tileFlags. Example: tile byte -59 (0xC5) gives 5.
        return frameValue & 0x3F;
    }

    /**
     * 加载地图箭头数据
     * @param sceneId 地图ID
     */
    void loadArrows(int sceneId) {
        // Rows come from /data/ck<id>.bin; renderArrows reads [0] as a flag that adds 8 to X for
        // horizontal arrows, [1] and [2] as position and [4] as direction 0..3. A null result
        // leaves no arrows to draw.
        mapArrows = null;
        String resourcePath = "/data/ck" + sceneId + ".bin";
        mapArrows = game.loadSpawnData(resourcePath);
    }

    /**
     * 限制X坐标范围
     * @param x 输入X坐标
     * @return 限制后的X坐标
     */
    public int clampX(int x) {
        // Returns the scroll X that puts x anchorX pixels from the left edge, held between 0 and
        // map width minus view width. Example: a 30-column map of 16-pixel tiles is 480 wide, so
        // with a 240 view and anchorX 120, x = 100 gives 0 and x = 500 gives 240. If the map is
        // narrower than the view, the upper bound is negative and wins.
        return (short) Math.min((short) Math.max((short) (x - anchorX), 0), mapSize[0] * tileWidth - viewWidth);
    }

    /**
     * 限制Y坐标范围
     * @param y 输入Y坐标
     * @return 限制后的Y坐标
     */
    public int clampY(int y) {
        // Same rule vertically with offsetY; with a 320 view offsetY is 180, so y = 400 on a
        // 40-row map (640 pixels) gives 220, inside the 320 limit.
        return (short) Math.min((short) Math.max((short) (y - offsetY), 0), mapSize[1] * tileHeight - viewHeight);
    }

    /**
     * 执行并清除回调
     */
    public void returnToCaller() {
        // Does nothing when no callback is stored. Both fields are cleared only after runFrom
        // returns, so a callback stored through setCallback during that run is cleared as well.
        if (callback != null) {
            callback.runFrom(resumeTarget);
            callback = null;
            resumeTarget = null;
        }
    }

    /**
     * 加载一层地图瓦片数据
     * @param filename 资源路径
     * @param layer 层索引
     */
    public void loadMapLayer(String filename, int layer) {
        // File layout: unsigned byte columns, unsigned byte rows, signed byte tile width and
        // height, columns*rows tile bytes, a short count of tile types, then per type a byte
        // length, that many ISO-8859-1 name bytes and a short flag word. mapSize and the tile
        // sizes are shared, so each layer load overwrites them.
        DataInputStream inputStream = new DataInputStream(ContextHolder.getResourceAsStream(getClass(), filename));
        try {
            // 读取地图尺寸
            mapSize[0] = DrawQueue.toUnsigned(inputStream.readByte());
            mapSize[1] = DrawQueue.toUnsigned(inputStream.readByte());
            // 读取瓦片尺寸
            tileWidth = inputStream.readByte();
            tileHeight = inputStream.readByte();
            // 读取瓦片数据
            int tileCount = mapSize[0] * mapSize[1];
            // The tile array is sized from this file's own header, so the two layers index alike
            // only when both files give the same dimensions.
            tileLayers[layer] = new byte[tileCount];
            inputStream.readFully(tileLayers[layer]);
            // 逐项回写瓦片数据
            for (int i = 0; i < tileLayers[layer].length; i++) {
                tileLayers[layer][i] = tileLayers[layer][i];
            }
            // 读取瓦片属性名称和标志
            short tileNameCount = inputStream.readShort();
            tileNames[layer] = new String[tileNameCount];
            tileFlags[layer] = new short[tileNameCount];
            for (int i = 0; i < tileNameCount; i++) {
                int nameLength = inputStream.readByte();
                byte[] nameBuffer = new byte[nameLength];
                inputStream.readFully(nameBuffer);
                tileNames[layer][i] = new String(nameBuffer, "ISO-8859-1");
                tileFlags[layer][i] = inputStream.readShort();
            }
        } catch (Exception e) {
            // A read failure is printed and swallowed; arrays already assigned stay, and parts not
            // yet read keep earlier values or stay null.
            System.out.println("map error:" + layer);
            e.printStackTrace();
        }
        // The close sits in its own try so it is still reached after a failed read.
        try {
            inputStream.close();
        } catch (Exception e) {
        }
    }

    String[][] tileNames = new String[2][];

    /**
     * 渲染地图
     * 包括瓦片层和所有图像实体
     */
    public void render(Graphics graphics) {
        // Tiles are drawn straight onto graphics first; everything else is only queued into
        // DrawQueue by renderAll.
        renderTiles(graphics, scrollX, scrollY);
        renderAll();
    }

    /**
     * 渲染地图瓦片
     * @param graphics 图形上下文
     * @param scrollPx 滚动X像素
     * @param scrollPy 滚动Y像素
     */
    void renderTiles(Graphics graphics, int scrollPx, int scrollPy) {
        Graphics bufGraphics = buffer.getGraphics();
        // The visible range counts whole tiles in the view plus one, inclusive at both ends, so a
        // view starting mid-tile is still covered. Example: scrollX 40, width 240, 16-pixel tiles
        // give columns 2 to 18, pixels 32 to 303, covering 40 to 279.
        int tileStartCol = scrollPx / tileWidth;
        int tileEndCol = (tileStartCol + (viewWidth / tileWidth)) + 1;
        int tileStartRow = scrollPy / tileHeight;
        int tileEndRow = (tileStartRow + (viewHeight / tileHeight)) + 1;
        // 填充整个缓冲区
        if (needsRedraw) {
            needsRedraw = false;
            renderRegion(bufGraphics, tileStartCol, tileStartRow, tileEndCol, tileEndRow);
            cachedColStart = tileStartCol;
            cachedRowStart = tileStartRow;
            cachedColEnd = tileEndCol;
            cachedRowEnd = tileEndRow;
        }
        // 更新新列
        if (cachedColStart != tileStartCol) {
            int colStart = tileStartCol;
            int colEnd = tileEndCol;
            if (cachedColStart < tileStartCol) {
                colStart = cachedColEnd + 1;
            } else {
                colEnd = cachedColStart - 1;
            }
            renderRegion(bufGraphics, colStart, tileStartRow, colEnd, tileEndRow);
            cachedColStart = tileStartCol;
            cachedColEnd = tileEndCol;
        }
        // 更新新行
        if (cachedRowStart != tileStartRow) {
            int rowStart = tileStartRow;
            int rowEnd = tileEndRow;
            if (cachedRowStart < tileStartRow) {
                rowStart = cachedRowEnd + 1;
            } else {
                rowEnd = cachedRowStart - 1;
            }
            renderRegion(bufGraphics, tileStartCol, rowStart, tileEndCol, rowEnd);
            cachedRowStart = tileStartRow;
            cachedRowEnd = tileEndRow;
        }
        int rightEdge = 0;
        int topEdge = 0;
        // Positions of the view's left/top and right/bottom edges inside the ring buffer. When the
        // right position is not past the left, the view wraps over the buffer's edge and is drawn
        // in two pieces; wrapping on both axes gives four.
        int leftEdge = scrollPx % bufferWidth;
        int yStart = scrollPy % bufferHeight;
        int rightXStart = (scrollPx + viewWidth) % bufferWidth;
        int bottomYStart = (scrollPy + viewHeight) % bufferHeight;
        if (rightXStart > leftEdge) {
            if (bottomYStart > yStart) {
                drawBuffer(graphics, leftEdge, yStart, viewWidth, viewHeight, rightEdge, topEdge);
            } else {
                drawBuffer(graphics, leftEdge, yStart, viewWidth, viewHeight - bottomYStart, rightEdge, topEdge);
                drawBuffer(graphics, leftEdge, 0, viewWidth, bottomYStart, rightEdge, topEdge + (viewHeight - bottomYStart));
            }
        } else if (bottomYStart > yStart) {
            // Horizontal wrap example: buffer 272 wide, scrollX 100, view 240: left 100, right 340
            // % 272 = 68, so 172 pixels come from buffer X 100..271 and the last 68 from 0..67,
            // placed at screen X 172.
            drawBuffer(graphics, leftEdge, yStart, viewWidth - rightXStart, viewHeight, rightEdge, topEdge);
            drawBuffer(graphics, 0, yStart, rightXStart, viewHeight, rightEdge + (viewWidth - rightXStart), topEdge);
        } else {
            drawBuffer(graphics, leftEdge, yStart, viewWidth - rightXStart, viewHeight - bottomYStart, rightEdge, topEdge);
            drawBuffer(graphics, leftEdge, 0, viewWidth - rightXStart, bottomYStart, rightEdge, topEdge + (viewHeight - bottomYStart));
            drawBuffer(graphics, 0, yStart, rightXStart, viewHeight - bottomYStart, rightEdge + (viewWidth - rightXStart), topEdge);
            drawBuffer(graphics, 0, 0, rightXStart, bottomYStart, rightEdge + (viewWidth - rightXStart), topEdge + (viewHeight - bottomYStart));
        }
    }

    // 缓存结束行
    int cachedRowEnd;
    // 缓存结束列
    int cachedColEnd;

    /**
     * 渲染地图瓦片区域
     * @param graphics 图形上下文
     * @param startCol 列起始索引
     * @param startRow 行起始索引
     * @param endCol 列结束索引
     * @param endRow 行结束索引
     */
    void renderRegion(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        // srcX and srcY are the cell's slot in the ring buffer, stepped by one tile and wrapped at
        // the buffer size rather than recomputed, which requires non-negative start indices.
        int srcY = (startRow * tileHeight) % bufferHeight;
        for (; startRow <= endRow; startRow++) {
            int srcX = (startCol * tileWidth) % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                byte upperTile = tileAt(col * tileWidth, startRow * tileHeight, 1);
                int upperTileIndex = getTileIndex(upperTile);
                int upperFlip = getTileTransform(upperTile);
                if (upperTile != -1) {
                    // Layer 1 is drawn first and layer 0 over it: an empty layer-1 cell is filled
                    // black, while an empty layer-0 cell leaves the layer-1 image showing. Image
                    // ids are the tile type plus 600 for layer 1 and plus 300 for layer 0, and the
                    // clip is narrowed to the cell during each draw so a tile cannot spill into
                    // neighbouring slots.
                    graphics.setClip(srcX, srcY, tileWidth, tileHeight);
                    DrawQueue.drawImageRegion(graphics, upperTileIndex + 600, srcX, srcY, 0, 0, tileWidth, tileHeight,20, upperFlip);
                    graphics.setClip(scrollX, scrollY, 240, 350);
                } else {
                    graphics.setClip(srcX, srcY, tileWidth, tileHeight);
                    graphics.setColor(0);
                    graphics.fillRect(srcX, srcY, tileWidth, tileHeight);
                    graphics.setClip(scrollX, scrollY, 240, 350);
                }
                byte lowerTile = tileAt(col * tileWidth, startRow * tileHeight, 0);
                int lowerTileIndex = getTileIndex(lowerTile);
                int lowerFlip = getTileTransform(lowerTile);
                if (lowerTile != -1) {
                    graphics.setClip(srcX, srcY, tileWidth, tileHeight);
                    DrawQueue.drawImageRegion(graphics, lowerTileIndex + TILE_IMG_OFFSET_LAYER0, srcX, srcY, 0, 0, tileWidth, tileHeight, ANCHOR_LT, lowerFlip);
                    graphics.setClip(scrollX, scrollY, 240, 350);
                }
                srcX += tileWidth;
                if (srcX >= bufferWidth) {
                    srcX -= bufferWidth;
                }
            }
            srcY += tileHeight;
            if (srcY >= bufferHeight) {
                srcY -= bufferHeight;
            }
        }
    }

    /**
     * 绘制环形缓冲区片段
     * @param graphics 图形上下文
     * @param srcX 源X坐标
     * @param srcY 源Y坐标
     * @param width 宽度
     * @param height 高度
     * @param destX 目标X坐标
     * @param destY 目标Y坐标
     */
    void drawBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Drawing the whole buffer at dest minus src puts buffer point (srcX, srcY) at (destX,
        // destY), and the clip limits output to the width by height piece. Example: src (100, 0)
        // to dest (0, 0) places the image at X -100. The clip is then reset to the full view.
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(buffer, destX - srcX, destY - srcY, 20);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * 设置回调处理器
     * @param callback 回调对象
     * @param nextMap 回调时传入的参数
     */
    public void setCallback(EventScript callback, String nextMap) {
        // Only stores the pair; scrollTo runs it through returnToCaller once callbackPending is
        // set and the view has reached its target.
        this.callback = callback;
        this.resumeTarget = nextMap;
    }

    /**
     * 释放瓦片数据
     * 用于地图切换时清理资源
     */
    public void releaseTiles() {
        // Both layer slots become null while tileFlags and tileNames stay; loadMapLayer refills
        // the slots. Requesting a collection right away gives the old tile arrays a chance to be
        // reclaimed before the next map allocates its own.
        tileLayers = new byte[2][];
        System.gc();
    }

    /**
     * 渲染地图箭头
     */
    void renderArrows() {
        if (mapArrows == null) {
            return;
        }
        // One of three animation frames is picked per tick from the global frame counter.
        // Directions 0 and 2 use frames 0 to 2 with transform 0 or 2, directions 1 and 3 use
        // frames 3 to 5 with transform 1 or 0, and other direction values draw nothing.
        byte animFrame = (byte) (GameCanvas.frameCount % 3);
        for (int arrowIndex = 0; arrowIndex < mapArrows.length; arrowIndex++) {
            switch (mapArrows[arrowIndex][4]) {
                case 0:
                case 2:
                    DrawQueue.addImageBytes(106, mapArrows[arrowIndex][1] + (mapArrows[arrowIndex][0] == 0 ? 0 : 8), 
                            mapArrows[arrowIndex][2], frameRects[animFrame], 36, 
                            mapArrows[arrowIndex][4] == 0 ? (byte) 0 : (byte) 2, 29);
                    break;
                case 1:
                case 3:
                    DrawQueue.addImageBytes(106, mapArrows[arrowIndex][1], mapArrows[arrowIndex][2], frameRects[animFrame+3],
                                                        36, mapArrows[arrowIndex][4] == 1 ? (byte) 1 : (byte) 0, 29);
                    break;
            }
        }
    }

    /**
     * 渲染精灵实体
     */
    public void renderSprites() {
        if (sprites == null) {
            return;
        }
        // Types with no row in spriteTypes are skipped. The switch uses the row index, which
        // equals the type id in every row of spriteTypes. Most types get depth spriteY + 30, so
        // depth follows Y; types 0, 1 and 27 use a fixed 30, and 32, 33, 34 and 41 a fixed 4800.
        for (int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
            short spriteType = sprites[spriteIndex][0];
            short spriteX = sprites[spriteIndex][1];
            short spriteY = sprites[spriteIndex][2];
            byte flipFlag = (byte) sprites[spriteIndex][3];
            int typeIndex = indexOfSpriteType(spriteType);
            if (typeIndex == -1) {
                continue;
            }
            short offsetX = spriteTypes[typeIndex][2];
            short offsetY = spriteTypes[typeIndex][3];
            short imageId = spriteTypes[typeIndex][1];
            switch (typeIndex) {
                case 0:
                case 1:
                case 27:
                    DrawQueue.addImage(imageId, spriteX + offsetX, spriteY + offsetY, 36, flipFlag, 30);
                    break;
                // Type 3 is built from two 16-pixel strips of its image, the one at source Y 32
                // drawn 16 pixels above the one at source Y 16; type 4 uses the top 48x32 block.
                case 3:
                    DrawQueue.addImageRegion(imageId, spriteX + offsetX, spriteY + offsetY - 16, 0, 32, 48, 16, 36, flipFlag, spriteY + 30);
                    DrawQueue.addImageRegion(imageId, spriteX + offsetX, spriteY + offsetY, 0, 16, 48, 16, 36, flipFlag, spriteY + 30);
                    break;
                case 4:
                    DrawQueue.addImageRegion(imageId, spriteX + offsetX, spriteY + offsetY, 0, 0, 48, 32, 36, flipFlag, spriteY + 30);
                    break;
                case 12:
                    // Type 12 animates over three 15-pixel-wide frames laid side by side, chosen
                    // by frameCount % 3.
                    DrawQueue.addImageRegion(imageId, spriteX + offsetX, spriteY + offsetY, (GameCanvas.frameCount % 3) * 15, 0, 15, 36, 36, flipFlag, spriteY + 30);
                    break;
                case 18:
                    // Type 18 combines image 103 at X + 64 with two regions of its own image: the
                    // 64x48 top-left block, and a 45x11 strip from source Y 48 placed at X + 64,
                    // 13 pixels up.
                    DrawQueue.addImage(103, spriteX + offsetX + 64, spriteY + offsetY - 3, 36, flipFlag, spriteY + 30);
                    DrawQueue.addImageRegion(imageId, spriteX + offsetX, spriteY + offsetY, 0, 0, 64, 48, 36, flipFlag, spriteY + 30);
                    DrawQueue.addImageRegion(imageId, spriteX + offsetX + 64, spriteY + offsetY - 13, 0, 48, 45, 11, 36, flipFlag, spriteY + 30);
                    break;
                case 32:
                case 33:
                case 34:
                case 41:
                    DrawQueue.addImage(imageId, spriteX + offsetX, spriteY + offsetY, 36, flipFlag, 4800);
                    break;
                default:
                    DrawQueue.addImage(imageId, spriteX + offsetX, spriteY + offsetY, 36, flipFlag, spriteY + 30);
                    break;
            }
        }
    }

    // ========== 地图切换相关方法 ==========

    /**
     * 进入新场景
     * 初始化地图缓冲区、加载地图数据和实体数据
     */
    public void enterMap() {
        // Order matters. The header must be parsed before loading, because dataName picks the map
        // and sprite files and mapId picks objects, map arrows and decorations. initBuffer sets needsRedraw
        // so the next frame fills the whole buffer.
        releaseTiles();
        initBuffer();
        loadedSprites = null;
        sprites = null;
        anchorX = viewWidth / 2;
        offsetY = ((viewHeight / 2) + 20);
        enemyIds = null;
        parseHeader(SceneLoader.sceneHeaderLines);
        loadMapData();
        loadSprites(dataName);
        loadObjects(mapId);
        loadArrows(mapId);
        loadDecorations();
    }

    /**
     * 加载地图数据
     */
    void loadMapData() {
        // The b file fills layer 0 and the a file fills layer 1; each layer's tile images are
        // requested from the names that layer's file listed, right after it is read.
        loadMapLayer("/map/" + dataName + "b.dat", 0);
        DrawQueue.loadTileImages(tileNames[0], 1);
        loadMapLayer("/map/" + dataName + "a.dat", 1);
        DrawQueue.loadTileImages(tileNames[1], 2);
    }

    /**
     * 查找实体类型在数组中的索引
     * @param entityType 实体类型
     * @return 索引, -1为未找到
     */
    int indexOfSpriteType(int entityType) {
        // Linear search over the 45 rows; returns the first row whose type matches, or -1.
        for (int i = 0; i < spriteTypes.length; i++) {
            if (spriteTypes[i][0] == entityType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检查指定位置是否有精灵对象
     * @param x X坐标
     * @param y Y坐标
     * @return 精灵索引, -1为无碰撞精灵
     */
    public int findSpriteAt(int x, int y) {
        // Uses the width and height from the type row, and rows with either at 0 never hit. The
        // box runs from sprite X to X + width and strictly between Y - height and Y, as in
        // hitObjectAt. Example: type 13 (32x32) at (100, 200) covers X 100..131 and Y 169..199.
        // The first match wins.
        if (sprites == null) {
            return -1;
        }
        for (int i = 0; i < sprites.length; i++) {
            int typeIndex = indexOfSpriteType(sprites[i][0]);
            if (typeIndex != -1) {
                short width = spriteTypes[typeIndex][4];
                short height = spriteTypes[typeIndex][5];
                if (width != 0 && height != 0 && x >= sprites[i][1] && x < sprites[i][1] + width &&
                        y < sprites[i][2] && y > sprites[i][2] - height) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 检查指定坐标的瓦片是否带有标志位15
     * @param x X像素坐标
     * @param y Y像素坐标
     * @return 瓦片未加载或带有该标志为true, 越界或空瓦片为false
     */
    public boolean isWalkable(int x, int y) {
        // A position counts as walkable only when the layer-1 tile has flag bit 15 set and the
        // layer-0 tile is either empty or has bit 15 as well. The tile byte is masked to 0..63
        // before indexing tileFlags.
        if (tileLayers == null) {
            return true;
        } else if ((x < 0 || x > mapSize[0] * tileHeight) || (y < 0 || y > mapSize[1] * tileHeight)) {
            return false;
        } else if (tileAt(x, y, 1) == -1) {
            return false;
        } else {
            if (DrawQueue.testBit(tileFlags[1][getFrameIndex(tileAt(x, y, 1))], (byte) 15)) {
                if (tileAt(x, y, 0) == -1) {
                    return true;
                }
                if (DrawQueue.testBit(tileFlags[0][getFrameIndex(tileAt(x, y, 0))], (byte) 15)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 加载场景对象
     * @param sceneId 场景ID
     */
    void loadObjects(int sceneId) {
        // Rows come from /data/sg<id>.bin as {type, X, Y, -, state, marker}; column 3 is not read
        // in this class. In scene 23 once flag 233 is set, and in scene 35 once flag 234 is set,
        // the list is dropped, so hitObjectAt and updateObjects see no objects there.
        String resourcePath = "/data/sg" + sceneId + ".bin";
        objects = null;
        objects = game.loadSpawnData(resourcePath);
        if (sceneId == SCENE_ID_PRISON && SceneLoader.flags[233] == 1) {
            objects = null;
        }
        if (sceneId == SCENE_ID_HARBOR_CISSA && SceneLoader.flags[234] == 1) {
            objects = null;
        }
    }

    /**
     * 更新实体状态
     * 刷新实体显示和处理特殊交互逻辑
     */
    void updateObjects() {
        // The same scene flags are checked every frame, so the objects vanish as soon as a script
        // sets the flag while the map is shown.
        if (mapId == SCENE_ID_PRISON && SceneLoader.flags[233] == 1) {
            objects = null;
        }
        if (mapId == SCENE_ID_HARBOR_CISSA && SceneLoader.flags[234] == 1) {
            objects = null;
        }
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            short objectType = objects[i][0];
            short objectX = objects[i][1];
            short objectY = objects[i][2];
            short objectState = objects[i][4];
            short objectAdd = objects[i][5];
            switch (objectType) {
                case 0:
                    // Type 0 draws a 16x18 frame from image 85, at source X 0 in state 1 and 16 in
                    // state 0.
                    DrawQueue.addImageRegion(85, objectX, objectY, objectState == 1 ? 0 : 16, 0, 16, 18, 36, (byte) 0, 29);
                    break;
                case 1:
                    // A marked type-1 object in state 1 drops to state 0 once none of four points
                    // just inside a 16x16 box at the current fighter's spawn position hits any
                    // object. These hitObjectAt calls can themselves lower type-0 objects and
                    // start a shake, and they re-mark a type-1 object still under the fighter.
                    if (objectAdd == 1 && objectState == 1 && 
                            hitObjectAt(GameMain.npcs[GameMain.currentFighter].spawnX + 1, GameMain.npcs[GameMain.currentFighter].spawnY - 1) == -1 &&
                            hitObjectAt(GameMain.npcs[GameMain.currentFighter].spawnX + 15, GameMain.npcs[GameMain.currentFighter].spawnY - 15) == -1 &&
                            hitObjectAt(GameMain.npcs[GameMain.currentFighter].spawnX + 15, GameMain.npcs[GameMain.currentFighter].spawnY - 1) == -1 &&
                            hitObjectAt(GameMain.npcs[GameMain.currentFighter].spawnX + 1, GameMain.npcs[GameMain.currentFighter].spawnY - 15) == -1) {
                        objects[i][4] = 0;
                        game.shakeTimer = 3;
                    }
                    // State 1 draws an 18-pixel-high frame at fixed depth 29; state 0 draws a
                    // 36-pixel-high region from source Y 18 with depth following objectY.
                    DrawQueue.addImageRegion(114, objectX, objectY, 0, objectState == 1 ? 0 : 18, 16, objectState == 1 ? 18 : 36, 36, (byte) 0, objectState == 1 ? 29 : objectY + 30);
                    break;
                case 2:
                    // A type-2 object in state 0 switches to state 1 once no type-0 object is
                    // still in state 1: it shows a one-line message, sets a 5-tick shake and from
                    // then on lets hitObjectAt pass through it.
                    if (objectState == 0 && isGateOpen()) {
                        GameCanvas.showLines(new String[] {"成功！"});
                        objects[i][4] = 1;
                        game.shakeTimer = 5;
                    }
                    // The state-0 image is a 63-pixel-high region at depth objectY + 30; state 1
                    // shows an 18-pixel strip from source Y 63 at depth 29.
                    DrawQueue.addImageRegion(93, objectX, objectY, 0, objectState == 1 ? 63 : 0, 32, objectState == 1 ? 18 : 63, 36, (byte) 0, objectState == 1 ? 29 : objectY + 30);
                    break;
            }
        }
    }

    /**
     * 初始化地图缓冲区
     */
    void initBuffer() {
        // Tile sizes are fixed at 16 before any map file is read, so the buffer is sized for
        // 16-pixel tiles. Example: a 240x320 view gives 240 + 32 = 272 by 320 + 32 = 352, that is
        // 17 by 22 tiles, the same counts as the visible range in renderTiles. Dropping the old
        // buffer first lets it be reclaimed before the new one is created.
        buffer = null;
        needsRedraw = true;
        tileWidth = 16;
        tileHeight = 16;
        bufferWidth = viewWidth - (viewWidth % tileWidth) + tileWidth * 2;
        bufferHeight = viewHeight - (viewHeight % tileHeight) + tileHeight * 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    /**
     * 检查类型0的对象是否全部不处于状态1
     * @return 全部不处于状态1为true
     */
    boolean isGateOpen() {
        // Also true when no type-0 object exists at all. objects must be non-null; updateObjects
        // calls this only after its own null check.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == 0 && objects[i][4] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载地图装饰数据
     * 根据地图预置装饰
     */
    void loadDecorations() {
        // Rows are {X, Y, type, state, direction}. Maps without a case have no decorations.
        decorations = null;
        switch (mapId) {
            case 20:
                decorations = new short[][] {
                    {80, 32, 1, 0, 2},
                };
                break;
            case 24:
            case 53:
                decorations = new short[][] {
                    {87, 198, 2, 0, 0},
                };
                break;
            case 28:
                decorations = new short[][] {
                    {112, 32, 1, 0, 2},
                };
                break;
            case 30:
                decorations = new short[][] {
                    {16, 416, 1, 1, 0},
                };
                break;
            case 31:
                decorations = new short[][] {
                    {144, 160, 0, 1, 0},
                    {176, 160, 0, 1, 0},
                    {352, 160, 0, 1, 0},
                    {384, 160, 0, 1, 0},
                };
                break;
            case 32:
                decorations = new short[][] {
                    {224, 80, 0, 1, 0},
                };
                break;
            case 33:
                decorations = new short[][] {
                    {464, 272, 0, 1, 0},
                };
                break;
            case 36:
                decorations = new short[][] {
                    {144, 192, 0, 1, 0},
                    {256, 96, 1, 1, 2},
                    {64, 240, 1, 1, 3},
                };
                break;
        }
    }

    /**
     * 渲染场景
     * 包括精灵、对象、NPC、场景事件、特效和消息
     */
    public void renderAll() {
        // updateObjects both advances object state and queues object images, so object logic runs
        // only on frames where renderAll is called.
        renderSprites();
        updateObjects();
        renderArrows();
        renderSceneEvents();
        renderDecorations();
        renderMessage();
    }

    /**
     * 渲染场景特效
     * 处理战斗背景等场景特效
     */
    void renderSceneEvents() {
        // Scenes 44 and 54 add the battle background, and scene 44 also adds image 145. Scene 9
        // adds image 130 at depth 3000 and, while flag 15 is set and flag 55 is not, a three-frame
        // 16-pixel animation of image 107.
        if (mapId == SCENE_ID_GAME_OVER) {
            game.drawBattleBackground(0, 29);
            DrawQueue.addImage(145, 48, 112, 20, (byte) 0, 29);
        }
        if (mapId == SCENE_ID_CHURCH_CONNOR) {
            DrawQueue.addImage(130, 96, 540, 20, (byte) 0, 3000);
            if (SceneLoader.flags[15] == 1 && SceneLoader.flags[55] == 0) {
                DrawQueue.addImageRegion(ENEMY_IMG_MINION, 272, 64, (GameCanvas.frameCount % 3) * 16, 0, 16, 16, 36, (byte) 1, 29);
            }
        }
        if (mapId == SCENE_ID_SHIPWRECK_HALL) {
            game.drawBattleBackground(0, 29);
        }
    }

    /**
     * 渲染地图装饰
     */
    void renderDecorations() {
        if (decorations == null) {
            return;
        }
        for (int i = 0; i < decorations.length; i++) {
            // Types 0 and 1 draw only in state 1; type 2 draws in any state as a three-frame
            // animation of 66x56 frames. For type 1, direction 0 or 2 uses the left 32x32 half of
            // image 99 with transform 0 or 2, and direction 1 or 3 the right half with transform 1
            // or 0.
            switch (decorations[i][2]) {
                case 0:
                    if (decorations[i][3] == 1) {
                        DrawQueue.addImage(125, decorations[i][0], decorations[i][1], 36, (byte) 0, decorations[i][1] + 30);
                    }
                    break;
                case 1:
                    if (decorations[i][3] == 1) {
                        switch (decorations[i][4]) {
                            case 0:
                            case 2:
                                DrawQueue.addImageRegion(99, decorations[i][0], decorations[i][1], 0, 0, 32, 32, 36, decorations[i][4] == 0 ? (byte) 0 : (byte) 2, 29);
                                break;
                            case 1:
                            case 3:
                                DrawQueue.addImageRegion(99, decorations[i][0], decorations[i][1], 32, 0, 32, 32, 36, decorations[i][4] == 1 ? (byte) 1 : (byte) 0, 29);
                                break;
                        }
                    }
                    break;
                case 2:
                    DrawQueue.addImageRegion(86, decorations[i][0], decorations[i][1], (GameCanvas.frameCount % 3) * 66, 0, 66, 56, 36, (byte) 0, 29);
                    break;
            }
        }
    }

    /**
     * 渲染消息提示
     */
    void renderMessage() {
        // frameCount % 6 < 3 shows the prompt for three frames out of every six, so it blinks. It
        // appears while the story flag (53 or 112) is set and the scene's clearing flag (233 or
        // 234) is not, the same flags that make loadObjects and updateObjects drop the objects. It
        // is centred 30 pixels below the view's top in red, 16711680 being 0xFF0000.
        if (SceneLoader.flags[53] == 1 && mapId == SCENE_ID_PRISON && SceneLoader.flags[233] == 0 && GameCanvas.frameCount % 6 < 3) {
            DrawQueue.addString((byte) 4, "0键施展神原之术", scrollX + viewWidth / 2, scrollY + 30, 33, 16711680, 9999);
        }
        if (SceneLoader.flags[112] == 1 && mapId == SCENE_ID_HARBOR_CISSA && SceneLoader.flags[234] == 0 && GameCanvas.frameCount % 6 < 3) {
            DrawQueue.addString((byte) 4, "0键施展神原之术", scrollX + viewWidth / 2, scrollY + 30, 33, 16711680, 9999);
        }
    }

    public int getTileIndexAt(int x, int y, int layer) {
        // An out-of-range position yields tileAt's -1, which the 6-bit mask turns into 63.
        int tileValue = tileAt(x, y, layer);
        return getTileIndex(tileValue);
    }

    /**
     * 清空屏幕
     * @param graphics 图形上下文
     */
    public void clearScreen(Graphics graphics) {
        // Fills a fixed 240x320 area at the scroll origin with black.
        graphics.setColor(0);
        graphics.fillRect(scrollX, scrollY, 240, 320);
    }

    /**
     * 检查是否接近目标位置
     * 判断滚动是否基本完成
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     * @return 接近目标为true
     */
    public boolean isNearTarget(int targetX, int targetY) {
        // Applies the clampX and clampY rule to the target and is true when both scroll axes are
        // within 5 pixels of it. Because the target is clamped, a target near the map edge still
        // counts as reached once the scroll stops at that edge.
        short limitedTargetX = (short) Math.min((short) Math.max((short) (targetX - anchorX), 0), mapSize[0] * tileWidth - viewWidth);
        short limitedTargetY = (short) Math.min((short) Math.max((short) (targetY - offsetY), 0), mapSize[1] * tileHeight - viewHeight);
        return Math.abs(scrollX - limitedTargetX) < 6 && Math.abs(scrollY - limitedTargetY) < 6;
    }

    /**
     * 按战斗背景预加载对应图像
     */
    public void preloadBattleBackground() {
        // Maps the battle background index through BattleController.battleBgImageIds and calls
        // DrawQueue.getImage for image 0, 1, 2 or 4, discarding the result; any other id does
        // nothing.
        switch (BattleController.battleBgImageIds[battleBg]) {
            case 0:
                DrawQueue.getImage(0);
                break;
            case 1:
                DrawQueue.getImage(1);
                break;
            case 2:
                DrawQueue.getImage(2);
                break;
            case 4:
                DrawQueue.getImage(4);
                break;
        }
    }

    /**
     * 滚动到目标位置
     * 平滑滚动地图视角
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     */
    public void scrollTo(int targetX, int targetY) {
        // Each call moves the scroll by scrollSpeed toward target minus anchor and snaps exactly
        // once the gap is within scrollSpeed. Example: speed 10, anchorX 120, scrollX 0 and
        // targetX 300 step to 10, 20 and on until the gap is 10 at 170, then jump to 180.
        if (Math.abs(targetX - scrollX - anchorX) > scrollSpeed) {
            if (targetX - scrollX -anchorX >= scrollSpeed) {
                scrollX += scrollSpeed;
            } else {
                scrollX -= scrollSpeed;
            }
        } else {
            scrollX = (short) (targetX - anchorX);
        }
        // The clamp is applied after the step, so moving toward a point near an edge stops at 0 or
        // at map size minus view size.
        scrollX = (short) Math.max(scrollX, 0);
        scrollX = (short) Math.min(scrollX, mapSize[0] * tileWidth - viewWidth);
        if (Math.abs(targetY - scrollY - offsetY) > scrollSpeed) {
            if (targetY - scrollY - offsetY >= scrollSpeed) {
                scrollY += scrollSpeed;
            } else {
                scrollY -= scrollSpeed;
            }
        } else {
            scrollY = (short) (targetY - offsetY);
        }
        scrollY = (short) Math.max(scrollY, 0);
        scrollY = (short) Math.min(scrollY, mapSize[1] * tileHeight - viewHeight);
        // The stored callback runs once, on the first call where callbackPending is set and
        // isNearTarget agrees; the flag is cleared first so returnToCaller is not reached again on
        // later calls.
        if (callbackPending && isNearTarget(targetX, targetY)) {
            callbackPending = false;
            returnToCaller();
        }
    }
    
    private static final int ENEMY_IMG_MINION = 107;
    private static final int TILE_IMG_OFFSET_LAYER0 = 300; // layer 0 瓦片图像 id = 300 + tileIndex
    private static final int ANCHOR_LT = 20; // Graphics.TOP | Graphics.LEFT

    /** 场景ID */
    private static final int SCENE_ID_PRISON          = 23;
    private static final int SCENE_ID_GAME_OVER       = 44;
    private static final int SCENE_ID_CHURCH_CONNOR   = 9;
    private static final int SCENE_ID_SHIPWRECK_HALL  = 54;
    private static final int SCENE_ID_HARBOR_CISSA    = 35;
}
