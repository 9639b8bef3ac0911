/*
 * Loads a level file into tile grids for each layer, paints those tiles into off-screen buffer
 * images that wrap around, and answers collision queries against the main layer. loadLevel parses
 * a header and one tile grid per layer through the shared cursor readPos2, and creates one buffer
 * image for each layer. finishLayers then repeats the main layer horizontally and merges the
 * optional overlay into it. drawTiles paints a rectangle of tile cells into the current layer's
 * buffer, and drawLayer blits that buffer to the screen; both work on whichever layer curLayer
 * selects. Query positions are fixed-point with 10 fractional bits, tiles are 8 pixels square, and
 * the bottom 19 screen pixels hold the bars.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int posX;
    private static int posY;
    private static int posZ;
    private static long lastTickTime;
    private static Image splashImage;
    private static byte colorIndexA;
    private static boolean[] flags2;
    private static short[] glyphIndex;
    public static int screenWidth;
    public static int screenHeight;
    static long timeStamp;
    private static GameData gameData;
    /**
     * Horizontal scroll range in fixed point, set by finishLayers from the map width minus the
     * screen width.
     */
    static int mapWidth;
    static int mapHeight;
    static Image[] images;
    static Sprite[] hudSprites;
    static Sprite messageSprite;
    static Sprite hpBar;
    static Sprite bossIcon;
    private static int cursorState;
    private static byte[] levelData;
    private static InputStream levelStream;
    private static short gameMode;
    private static int levelIndex;
    private static int[] frameSequence;
    static boolean levelStarted;
    static short baseTop; // = baseRows[0]
    static byte levelType;
    static boolean bonusReady;
    static int clipMinX;
    static int clipMaxX;
    private static boolean[] frameFlags; // = new boolean[layerCount]
    /**
     * Buffer height in pixels for each layer; enemyHp holds the same height in tile rows.
     */
    private static int[] enemyIds; // = new int[layerCount]
    private static int[] enemyHp; // = new int[layerCount]
    /**
     * First tile column held in each layer's buffer; colWrap gives the buffer column where that
     * tile column sits, and enemyY and enemyFrames do the same for rows.
     */
    private static int[] colStart; // = new int[layerCount]
    private static int[] enemyY; // = new int[layerCount]
    private static int[] colWrap; // = new int[layerCount]
    private static int[] enemyFrames; // = new int[layerCount]
    private static boolean flushImages;
    private static short[] frameOffsetX; // = new short[layerCount]
    private static short[] layerHeights; // = new short[layerCount]
    private static short[] baseRows; // = new short[layerCount]
    private static short layerCount;
    static short layerBottom; // = baseRows[0] + layerHeights[0]
    static short layerTileWidth; // = frameOffsetX[0]
    private static byte[][] frameData; // = new byte[layerCount][]
    private static Graphics[] frameGraphics; // = new Graphics[layerCount]
    private static Image[] frameImages; // = new Image[layerCount]
    /**
     * Attribute byte for each tile image; bits 5 to 7 give the collision value read by tileAttrAt
     * and tileFlagAt.
     */
    private static byte[] frameIndex;
    private static int lastX;
    private static int lastY;
    private static int drawParam;
    private static Image[] extraImages;
    private static int curLayer;
    /**
     * Number of times finishLayers repeats the main layer horizontally.
     */
    private static int loadedLength;
    /**
     * Read cursor shared by readUnsigned, loadLevel and readLayerData; loadLevel resets it before
     * it reads.
     */
    private static int readPos2;
    private static byte[] extraTiles;
    private static int scrollPxY;
    private static short overlayWidth;
    private static short overlayHeight;
    private static short overlayX;
    private static short overlayY;
    private static boolean hasExtra;
    static Sprite2[] animations;
    private static int animStep;
    private static short[] exitXs;
    private static short[] exitYs;
    private static int cursorX;
    private static int cursorY;
    private static int debugColor;

    /**
     * Parses one level: a header, then four bytes and a tile grid for each layer, then an optional
     * overlay block. It allocates per-layer arrays and buffers sized by layerCount, so any older
     * per-layer data is replaced. finishLayers must run afterwards to set layerTileWidth,
     * layerBottom and the scroll limits.
     */
    private static boolean loadLevel() {
        readPos2 = 0;
        hasExtra = false;
        // The file name comes from frameSequence[levelIndex]; a value of 3 gives "l3.bin".
        levelData = loadBytes(new StringBuffer().append("l").append(frameSequence[levelIndex]).append(".bin").toString());
        // header: length byte followed by that many values
        int len = readUnsigned(levelData);
        short[] header = new short[len];
        int i = 0;
        while (i < len) {
            header[i] = readUnsigned(levelData);
            i++;
        }
        gameMode = header[1];
        // A zero in header[4] selects white, and any other value selects the alternate color;
        // header[4] is also stored in lastY below.
        debugColor = header[4] == (short) 0 ? 0xffffff : 0x9295dd;
        hasExtra = header[3] == (short) 1;
        // When an overlay is present, the count byte includes it, so it is subtracted here and the
        // overlay is read after the layer loop.
        layerCount = readUnsigned(levelData);
        if (hasExtra) {
            layerCount = (short) (layerCount - 1);
        }
        levelType = (byte) header[2];
        frameFlags = new boolean[layerCount];
        frameOffsetX = new short[layerCount];
        layerHeights = new short[layerCount];
        baseRows = new short[layerCount];
        frameData = new byte[layerCount][];
        enemyIds = new int[layerCount];
        enemyHp = new int[layerCount];
        frameImages = new Image[layerCount];
        frameGraphics = new Graphics[layerCount];
        colWrap = new int[layerCount];
        enemyFrames = new int[layerCount];
        colStart = new int[layerCount];
        enemyY = new int[layerCount];
        lastX = header[0];
        lastY = header[4];
        i = header[5];
        // flushImages is true only when header[5] differs from the value the previous level
        // stored.
        flushImages = i != drawParam;
        drawParam = i;
        // While levelStarted is set, each limit takes the header value; otherwise a limit only
        // grows, so a stored 12 stays 12 against a header value of 10.
        if (levelStarted || header[6] > Sprite.sizeBytes[0]) {
            Sprite.sizeBytes[0] = (byte) header[6];
        }
        if (levelStarted || header[7] > Sprite.sizeBytes[1]) {
            Sprite.sizeBytes[1] = (byte) header[7];
        }
        if (levelStarted || header[8] > Sprite.sizeBytes[2]) {
            Sprite.sizeBytes[2] = (byte) header[8];
        }
        if (levelStarted || header[9] > Sprite.maxWidth) {
            Sprite.maxWidth = header[9];
        }
        curLayer = 0;
        while (curLayer < layerCount) {
            frameOffsetX[curLayer] = readUnsigned(levelData);
            layerHeights[curLayer] = readUnsigned(levelData);
            // The third layer byte is read only to advance the cursor.
            readUnsigned(levelData);
            baseRows[curLayer] = readUnsigned(levelData);
            frameData[curLayer] = new byte[(frameOffsetX[curLayer] * layerHeights[curLayer])];
            if (curLayer == 0) {
                // Layer 0's buffer covers the play area above the bars plus one spare row for
                // partial scrolling: with screenHeight 208 this gives (189+7)/8+1 = 25 rows, which
                // is 200 pixels.
                enemyIds[curLayer] = ((((screenHeight - 19) + 8) - 1) / 8) + 1;
                enemyHp[curLayer] = enemyIds[curLayer];
                enemyIds[curLayer] = enemyIds[curLayer] << 3;
            } else {
                // Every other layer's buffer holds all of that layer's rows.
                enemyHp[curLayer] = layerHeights[curLayer];
                enemyIds[curLayer] = enemyHp[curLayer] << 3;
            }
            // The buffer width is the screen's tile columns plus one: with screenWidth 176 this
            // gives 23 columns, which is 184 pixels.
            frameImages[curLayer] = Image.createImage((((((screenWidth + 8) - 1) / 8) + 1) << 3), enemyIds[curLayer]);
            frameGraphics[curLayer] = frameImages[curLayer].getGraphics();
            readLayerData();
            curLayer++;
        }
        // At this point curLayer equals layerCount, which makes readLayerData fill extraTiles
        // instead of a layer.
        if (hasExtra) {
            overlayWidth = readUnsigned(levelData);
            overlayHeight = readUnsigned(levelData);
            overlayX = readUnsigned(levelData);
            overlayY = readUnsigned(levelData);
            extraTiles = new byte[(overlayWidth * overlayHeight)];
            readLayerData();
        }
        baseTop = baseRows[0];
        images[lastX] = null;
        // Header entries from index 10 onward hold an x,y pair for each layer after the first; for
        // 3 layers that is entries 10 to 13.
        if (header.length > 10) {
            exitXs = new short[(layerCount - 1)];
            exitYs = new short[(layerCount - 1)];
            int pos = 10;
            i = 1;
            while (i < layerCount) {
                exitXs[i - 1] = header[pos];
                pos++;
                exitYs[i - 1] = header[pos];
                pos++;
                i++;
            }
        } else {
            exitXs = null;
            exitYs = null;
        }
        levelData = null;
        return true;
    }

    // Reads the tiles of the current layer, or of the overlay when curLayer == layerCount; 255 marks an empty tile
    private static void readLayerData() {
        int x = 0;
        int y = 0;
        // The count of tile bytes read is the width times height of the layer or of the overlay.
        int num = curLayer == layerCount ? overlayWidth * overlayHeight : frameOffsetX[curLayer] * layerHeights[curLayer];
        int k = 0;
        int j = 0;
        for (int i = 0; i < num; i++) {
            short t = readUnsigned(levelData);
            j = i;
            short newValue = t;
            // On the main layers a 255 byte leaves the existing entry, zero in a new array; on the
            // overlay it stores -1 so that finishLayers skips that cell.
            if (newValue != 255) {
                if (curLayer < layerCount) {
                    frameData[curLayer][j] = (byte) newValue;
                } else {
                    extraTiles[j] = (byte) newValue;
                }
            } else if (curLayer >= layerCount) {
                extraTiles[j] = (byte) -1;
            }
        }
    }

    /**
     * Must run after loadLevel with loadedLength set. It widens layer 0, derives the map extents
     * and the scroll limits, and applies the overlay.
     */
    private static void finishLayers() {
        // repeat each row of the main layer loadedLength times horizontally
        if (loadedLength > 1) {
            // With a width of 10 and loadedLength 3, each row becomes 30 tiles wide, its 10 tiles
            // copied three times in a row.
            int length = frameOffsetX[0] * layerHeights[0];
            byte[] dst = new byte[(length * loadedLength)];
            int offset = 0;
            int i = 0;
            while (i < layerHeights[0]) {
                for (int j = 0; j < loadedLength; j++) {
                    System.arraycopy(frameData[0], (i * frameOffsetX[0]), dst, offset, frameOffsetX[0]);
                    offset += frameOffsetX[0];
                }
                i++;
            }
            frameData[0] = dst;
            frameOffsetX[0] = (short) (frameOffsetX[0] * loadedLength);
        }
        layerTileWidth = frameOffsetX[0];
        layerBottom = (short) (layerHeights[0] + baseRows[0]);
        // The scroll range is the map width in pixels minus the screen width, shifted into fixed
        // point: 30 tiles gives (240-176)<<10 = 65536.
        mapWidth = ((layerTileWidth << 3) - screenWidth) << 10;
        mapHeight = ((layerBottom << 3) - (screenHeight - 19)) << 10;
        if (hasExtra) {
            // copy the overlay's non-empty tiles into the last repetition
            int startX = (layerTileWidth / loadedLength) * (loadedLength - 1) + overlayX;
            int rowEnd = overlayY + overlayHeight;
            int idx = 0;
            for (int y = overlayY; y < rowEnd; y++) {
                for (int x = startX; x < layerTileWidth; x++) {
                    int pos = ((y - overlayY) * layerTileWidth) + x;
                    if (extraTiles[idx] != (byte) -1) {
                        frameData[0][pos] = extraTiles[idx];
                    }
                    idx++;
                }
            }
            extraTiles = null;
        }
    }

    // Reads the next byte as an unsigned value
    private static short readUnsigned(byte[] data) {
        short b = (short) data[readPos2];
        readPos2++;
        // Bytes above 127 come back as 128 to 255, so a stored -1 reads as 255.
        return b < (short) 0 ? (short) (b + 256) : b;
    }

    /**
     * Arguments are in tile cells of the current layer. The rectangle is clipped to the layer's
     * rows, then to the window of columns and rows the buffer holds. Cells map to buffer positions
     * modulo the buffer size, so the buffer acts as a ring and scrolling only needs the newly
     * exposed edge repainted.
     */
    private static void drawTiles(int x, int y, int w, int h) {
        int bufferHeight = enemyIds[curLayer];
        int numRows = enemyHp[curLayer];
        if ((y + h) <= baseRows[curLayer]) {
            return;
        }
        if (y > (baseRows[curLayer] + layerHeights[curLayer])) {
            return;
        }
        if (y < baseRows[curLayer]) {
            h = ((y + h) - baseRows[curLayer]);
            y = baseRows[curLayer];
        }
        if ((y + h) > (baseRows[curLayer] + layerHeights[curLayer])) {
            h = ((baseRows[curLayer] + layerHeights[curLayer]) - y);
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        int x2 = x + w;
        int y2 = y + h;
        if (x < colStart[curLayer]) {
            x = colStart[curLayer];
        }
        if (x2 > (colStart[curLayer] + ((((screenWidth + 8) - 1) / 8) + 1))) {
            x2 = colStart[curLayer] + ((((screenWidth + 8) - 1) / 8) + 1);
        }
        if (y < enemyY[curLayer]) {
            y = enemyY[curLayer];
        }
        if (y2 > enemyY[curLayer] + numRows) {
            y2 = enemyY[curLayer] + numRows;
        }
        if (x >= x2 || y >= y2) {
            return;
        }
        int i;
        int imgWidth = (((((screenWidth + 8) - 1) / 8) + 1) << 3);
        int imgHeight = bufferHeight;
        Graphics g = frameGraphics[curLayer];
        int row = 0;
        g.setClip(0, 0, imgWidth, imgHeight);
        int factor = (y - baseRows[curLayer]) * frameOffsetX[curLayer];
        // positions wrap around inside the buffer image
        int canvasX = ((x + (colWrap[curLayer] - colStart[curLayer])) % (((((screenWidth + 8) - 1) / 8) + 1)) << 3);
        int canvasY = ((y + (enemyFrames[curLayer] - enemyY[curLayer])) % numRows) << 3;
        // newX rounds x down to a multiple of the layer width, so theX is the column within the
        // layer; the horizontal loops reset i to 0 at the layer width, which wraps drawing back to
        // the layer's first column.
        int newX = x - (x % frameOffsetX[curLayer]);
        int xX2 = x2 - newX;
        int theX = x - newX;
        int a;
        // A single column is drawn downward, with the buffer row wrapping at bufferHeight.
        if (w == 1) {
            a = canvasY;
            i = y;
            while (i < y2) {
                if (a >= bufferHeight) {
                    a -= bufferHeight;
                }
                drawTileSprite(frameGraphics[curLayer], frameData[curLayer][theX + factor], canvasX, a);
                factor += frameOffsetX[curLayer];
                a += 8;
                i++;
            }
        } else if (h == 1) {
            a = canvasX;
            i = theX;
            while (i < xX2) {
                if (i == frameOffsetX[curLayer]) {
                    i = 0;
                    xX2 -= frameOffsetX[curLayer];
                }
                if (a >= (((((screenWidth + 8) - 1) / 8) + 1) << 3)) {
                    a -= (((((screenWidth + 8) - 1) / 8) + 1) << 3);
                }
                drawTileSprite(frameGraphics[curLayer], frameData[curLayer][i + factor], a, canvasY);
                a += 8;
                i++;
            }
        } else {
            // A full block is drawn column by column, each column running downward through a copy
            // of the row offset.
            a = canvasX;
            i = theX;
            while (i < xX2) {
                if (i == frameOffsetX[curLayer]) {
                    i = 0;
                    xX2 -= frameOffsetX[curLayer];
                }
                if (a >= (((((screenWidth + 8) - 1) / 8) + 1) << 3)) {
                    a -= (((((screenWidth + 8) - 1) / 8) + 1) << 3);
                }
                int tempFactor = factor;
                int b = canvasY;
                int j = y;
                while (j < y2) {
                    if (b >= bufferHeight) {
                        b -= bufferHeight;
                    }
                    drawTileSprite(frameGraphics[curLayer], frameData[curLayer][i + tempFactor], a, b);
                    tempFactor += frameOffsetX[curLayer];
                    b += 8;
                    j++;
                }
                a += 8;
                i++;
            }
        }
    }

    /**
     * Arguments give a screen clip rectangle in pixels and the buffer's draw position. Parts above
     * the layer's first row or below its last row, at the current scrollPxY, are trimmed off. With
     * baseRows 5 (40 pixels), scrollPxY 10 and y 0, prev is 30, so y moves to 30 and h shrinks by
     * 30.
     */
    private static void drawLayer(int x, int y, int w, int h, int dx, int dy, Graphics g) {
        int prevScrollY = 0;
        int prev = (baseRows[curLayer] << 3) - scrollPxY - y;
        if (((baseRows[curLayer] << 3) > scrollPxY) && prev > 0) {
            y += prev;
            h -= prev;
        }
        int next = (scrollPxY + y) + h - ((baseRows[curLayer] + layerHeights[curLayer]) << 3);
        if (next > 0) {
            h -= next;
        }
        if (h <= 0) {
            return;
        }
        setClipRegion(x, y, w, h, g);
        // Anchor 20 is TOP|LEFT, so dx,dy is the buffer's top-left corner.
        g.drawImage(frameImages[curLayer], dx, dy, 20);
    }

    private static void setClipRegion(int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void drawTileSprite(Graphics g, byte index, int x, int y) {
        // The mask maps signed indexes to 0 to 255, so byte -1 selects image 255.
        g.drawImage(extraImages[index & 255], x, y, 20);
    }

    /**
     * Converts a fixed-point position to a cell index in layer 0, counting rows from baseRows[0];
     * xx 40960 is pixel 40, which is column 5. Any position outside the layer returns -100.
     */
    static int tileIndexAt(int xx, int yy) {
        xx >>= 10;
        yy >>= 10;
        int cellX = xx / 8;
        int cellY = (yy / 8) - baseRows[0];
        if (cellX < 0 || cellX >= frameOffsetX[0]) {
            return -100;
        }
        if (cellY < 0) {
            return -100;
        }
        if (cellY >= layerHeights[0]) {
            return -100;
        }
        return (frameOffsetX[0] * cellY) + cellX;
    }

    /**
     * Takes a cell index into layer 0. A negative index gives 0 and one past the end gives 1, and
     * while bonusReady is set a column outside clipMinX to clipMaxX also gives 1. Otherwise it
     * returns bits 5 to 7 of the tile's attribute, so an attribute of 64 gives 2.
     */
    static byte tileAttrAt(int xx) {
        if (xx < 0) {
            return 0;
        }
        if (xx >= frameData[0].length) {
            return 1;
        }
        if (bonusReady) {
            int x = (xx % frameOffsetX[0]) << 3;
            if (x < clipMinX || x > clipMaxX) {
                return 1;
            }
        }
        int h;
        if ((frameData[0][xx] & 255) == 255) {
            h = 0;
        } else {
            h = frameIndex[frameData[0][xx] & 255];
        }
        return (byte) (7 & (h >> 5));
    }

    /**
     * Same value as tileAttrAt but taken from a fixed-point position: columns outside the map and
     * rows below the layer give 1, rows above the layer and empty tiles give 0.
     */
    static int tileFlagAt(int x, int y) {
        int xx = x >> 10;
        int yy = y >> 10;
        if (bonusReady && (xx < clipMinX || xx > clipMaxX)) {
            return 1;
        }
        byte h;
        int cellX = xx / 8;
        int cellY = (yy / 8) - baseRows[0];
        if (cellX < 0 || cellX >= frameOffsetX[0]) {
            h = (byte) 1;
        } else if (cellY < 0) {
            h = (byte) 0;
        } else if (cellY >= layerHeights[0]) {
            h = (byte) 1;
        } else {
            int idx = (frameOffsetX[0] * cellY) + cellX;
            if ((frameData[0][idx] & 255) == 255) {
                h = (byte) 0;
            } else {
                h = frameIndex[frameData[0][idx] & 255];
            }
        }
        // frameIndex bytes are sign-extended, and the mask keeps three bits, so -128 gives 4.
        return 7 & (h >> 5);
    }

    /**
     * Steps from xx toward target in moves of 8192, one tile in fixed point, clamping the last
     * step onto target, and samples each step but not xx itself. In down mode any sample at row
     * offset with value 1 blocks the path; otherwise any sample one tile lower with value 0 blocks
     * it. When xx equals target, only target is sampled.
     */
    static boolean isPathClear(int xx, int target, int offset, boolean down) {
        int divX = xx;
        do {
            if (target > xx) {
                divX += 8192;
                if (divX > target) {
                    divX = target;
                }
            } else {
                divX -= 8192;
                if (divX < target) {
                    divX = target;
                }
            }
            if (down) {
                if (tileFlagAt(divX, offset) == 1) {
                    return false;
                }
            } else if (tileFlagAt(divX, 8192 + offset) == 0) {
                return false;
            }
        } while (divX != target);
        return true;
    }

    /**
     * Each array is [min x, min y, max x, max y] with inclusive bounds, so rectangles whose edges
     * touch count as overlapping.
     */
    static boolean rectsOverlap(int[] rectA, int[] rectB) {
        return rectB[0] <= rectA[2] && rectB[2] >= rectA[0] && rectB[1] <= rectA[3] && rectB[3] >= rectA[1];
    }

    /**
     * Runs only once, because a non-null hpBar returns early. The cursor offset comes from the
     * first frame in the sequence of messageSprite's current frame.
     */
    static void initHud() {
        if (hpBar != null) {
            return;
        }
        hpBar = new Sprite(200, 0, 0, 18, 20, 1);
        hpBar.setFrame(19);
        messageSprite = new Sprite(200, 0, 0, 18, 20, 1);
        messageSprite.setFrame(16);
        if (Sprite.bossEnabled || Sprite.hudEnabled) {
            bossIcon = new Sprite(200, 0, 0, 18, 20, 1);
            bossIcon.setFrame(16);
        }
        Sprite2 sprite2 = animations[messageSprite.animId];
        short a = sprite2.frameSeqs[messageSprite.frameNo][0];
        cursorX = sprite2.frameXs[a];
        cursorY = sprite2.frameYs[a];
        cursorState = 19;
    }

    /**
     * Requires hudSprites to have at least six slots; it replaces all six sprites.
     */
    private static void initBars() {
        int i = 0;
        while (i < 6) {
            hudSprites[i] = new Sprite(200, 0, 0, 18, 20, 1);
            i++;
        }
        hudSprites[0].setFrame(0);
        hudSprites[1].stateValues[1] = Sprite.itemFlag;
        hudSprites[1].setState(2);
        hudSprites[4].setFrame(15);
        animStep = 0;
        hudSprites[5].setFrame(22);
        hudSprites[3].setFrame(23);
    }

    /**
     * Clamps value to 0 to 60 and scales it to 17 pixels, so 30 gives 8 pixels. The rest of the 17
     * pixels is filled with a fixed second color, in a 3-pixel strip 13 pixels below the top of
     * the bar area.
     */
    private static void drawBar(Graphics g, int color, int x, int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 60) {
            value = 60;
        }
        int w = (value * 17) / 60;
        g.setColor(color);
        g.fillRect(x, (13 + screenHeight) - 19, w, 3);
        if (w < 17) {
            g.setColor(20817);
            g.fillRect(x + w, (13 + screenHeight) - 19, 17 - w, 3);
        }
    }

    /**
     * Requires initBars to have created hudSprites[1].
     */
    static void setBarFlag() {
        hudSprites[1].stateValues[3] = 0x1;
    }
}
