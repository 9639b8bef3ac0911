/*
 * Runs a scrolling game driven by static state. loadSplash steps through numbered splash PNGs and
 * reads a fill colour from each file's bytes. advanceTicks turns elapsed milliseconds into fixed
 * 66 ms ticks, and tick2 runs one tick for the current screenState. State 20 opens a paged text
 * box, pages through it, closes it and switches to state 101. State 101 picks and smooths the
 * camera, redraws tile columns and rows that scroll into ring-buffered layers, moves stars and
 * snow, updates and compacts sprite lists, adds deferred sprites and places the HUD; positions use
 * fixed point with 1024 units per pixel.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas and game engine.
 */
public final class GameCanvas extends Canvas implements Runnable {

    //<editor-fold defaultstate="collapsed" desc="Fields">
    private static boolean paused;
    private static int cameraY2;
    private static long lastTickTime;
    private static int cursorIndex;
    private static Image splashImage;
    private static boolean dirty3;
    private static boolean busy;
    private static boolean gameOver;
    private static int lastState;
    private static int bonus;
    private static byte fontSizeCode;
    private static byte hudScale;
    private static int actionCount;
    private static byte colorIndexA;
    private static byte colorIndexD;
    private static boolean[] enabled;
    private static byte[][] altCells;
    private static String[] labels2;
    private static byte[] altJumpSteps;
    private static byte[] glyphWidth;
    private static byte[] animData;
    private static byte[] animIndex;
    private static byte[] pairOffsetX;
    private static boolean extendedFormat;
    private static byte[][] cachedLines;
    /**
     * One delay per entry for 51 entries; the audio arrays below are parallel, eight slots each.
     */
    private static short[] animDelays = new short[51];
    private static boolean gameOver2;
    private static boolean initialized = false;
    private static boolean soundOn = true;
    private static boolean allowRepeat = true;
    private static boolean debugMode = false;
    private static InputStream[] audioStreams = new InputStream[8];
    private static int[] playerHandles2 = new int[8];
    private static int[] playerTimers = new int[8];
    private static boolean pendingRedraw = false;
    private static boolean needsRedraw = false;
    private static int[] keyMasks;
    public static int[] colorTable;
    public static int currentScore;
    public static GameCanvas instance;
    private static Display display;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Milliseconds since the current splash image was shown; loadSplash moves to the next image
     * once this reaches 2000.
     */
    private static long frameTime;
    private static Image background;
    /**
     * Number of the splash image being shown, used in the name "spl<n>.png"; a value of -1 makes
     * loadSplash load the next image at once instead of waiting 2000 ms.
     */
    private static short fadeLevel;
    /**
     * Colour read from the current splash file as 0xRRGGBB, or 0 when the read fails before any
     * byte.
     */
    private static int fillColor;
    /** The MIDlet; used to read JAD properties. */
    private static BC midlet;
    static int cameraEnabled;
    /**
     * Selects the branch tick2 runs; only 20 and 101 do work there.
     */
    private static int screenState;
    private static int nextScreen;
    /**
     * Incremented once per tick2 call, so it counts game ticks rather than milliseconds.
     */
    static long lastUpdate;
    static int dialogState;
    /**
     * Key bits read by tick2: 0x1000 opens screen 12, 0x4000 and 0x10020 drive the text box, and
     * bit 0 acts as the action key.
     */
    static int dialogResult;
    /**
     * Leftover milliseconds not yet spent on a tick; always below 66 after advanceTicks returns.
     */
    private static long lastTrack;
    /**
     * Count of the sprites packed at the front of sprites; slots from spriteTotal on are null
     * after a removal.
     */
    static int spriteTotal;
    static Sprite[] sprites;
    /**
     * Sprites of kind 50 are also listed here and are removed from this list when they leave
     * sprites.
     */
    static int bulletCount;
    static Sprite[] bulletSprites;
    /**
     * Count for enemies, which holds the kind 60 sprites.
     */
    static int bulletCount2;
    static Sprite[] enemies;
    /**
     * Count for effectSprites, which holds sprites of kinds 21, 16, 11, 31, 10 and 97.
     */
    static int effectCount;
    static Sprite[] effectSprites;
    /**
     * Count for doors, which holds kinds 100 to 115; kind 107 entries here are the only ones tick2
     * updates.
     */
    static int doorTotal;
    static Sprite[] doors;
    /**
     * True while tick2 updates sprites; cleared before the deferred sprites are added at the end
     * of the tick.
     */
    private static boolean deferSprites;
    private static int deferCount;
    private static Sprite[] deferredSprites;

    /** Main player */
    static Sprite player;
    static Sprite cameraSprite;
    /**
     * Top-left of the view in fixed point (pixels << 10); tick2 snaps both to whole pixels after
     * smoothing.
     */
    static int cameraX, cameraY;
    /**
     * Upper bounds for the camera target, in the same units as sprite posX, as the HUD bar ratio
     * divides by mapWidth.
     */
    static int mapWidth, mapHeight;
    /**
     * Camera offset added once per tick and then multiplied by -3/4, which makes a decaying shake.
     */
    private static int cameraVelX;
    static int cameraVelY;
    static boolean bonusCollected;
    static boolean bonusReady;
    /**
     * Pixel range the camera is held inside while bonusReady is set.
     */
    static int clipMinX, clipMaxX;
    static boolean bossMode;
    /**
     * Per layer, the number of tile rows held in the layer's buffer.
     */
    private static int[] enemyHp;
    /**
     * Per layer, the first tile column held in the buffer; tick2 moves it as the view scrolls.
     */
    private static int[] colStart;
    /**
     * Per layer, the first tile row held in the buffer; only layer 0 ever changes it by scrolling.
     */
    private static int[] enemyY;
    /**
     * Per layer, the ring offset of colStart inside the column buffer, kept between 0 and the
     * buffered column count.
     */
    private static int[] colWrap;
    /**
     * Per layer, the ring offset of the first row inside the row buffer, kept between 0 and
     * enemyHp for that layer.
     */
    private static int[] enemyFrames;
    /** Base tile row offset per layer */
    private static short[] baseRows;
    /**
     * Layer width in tiles, which caps colStart, and the last tile row, which caps the buffered
     * rows.
     */
    static short layerTileWidth, layerBottom;
    /**
     * False forces tick2 to redraw the whole buffer of that layer; set true after each layer is
     * handled.
     */
    private static boolean[] frameFlags;
    private static short layerCount;
    private static short[] layerHeights;
    /**
     * View position in pixels for the layer being handled, after parallax scaling.
     */
    private static int scrollPxX, scrollPxY;
    private static int curLayer;
    /**
     * Parallax ratio for layers 1 and up, indexed by layer minus one: layer x = camera x * exitXs
     * / exitYs.
     */
    private static short[] exitXs, exitYs;
    /**
     * Cycles 0 to 9, one step per tick.
     */
    private static int animStep;
    static Sprite[] hudSprites;
    static Sprite hpBar;
    static Sprite messageSprite;
    static Sprite bossIcon;
    /**
     * Pixel x of the player marker on the HUD bar, and of the second marker.
     */
    private static int hudBarX, hudAltX;
    /**
     * Counts down to 0 each tick and lifts the HUD bar and markers by that many pixels.
     */
    private static int cursorState;
    static Sprite dialogSprite;
    private static boolean canFire;
    /**
     * Text box phase in state 20: 0 opening, 1 shown, 2 closing.
     */
    private static int pathStart;
    /**
     * Open size of the text box, grown to 5 and shrunk to 0, one step per tick.
     */
    private static int cellSize;
    /**
     * Entries shown per page; listOffset is the first shown entry, and paging stops once
     * listOffset + listHeight reaches entryCount2.
     */
    private static int listHeight;
    private static int listOffset;
    private static boolean hasStars;
    /**
     * 128 star positions in pixels, moved each tick while hasStars is set.
     */
    private static short[] debrisX;
    private static short[] debrisY;
    /**
     * The high nibble is each star's leftward speed in pixels per tick.
     */
    private static byte[] debrisKind;
    private static boolean hasSnow;
    /**
     * 90 snow flake positions in pixels, moved while hasSnow is set.
     */
    private static short[] snowX;
    private static short[] snowY;
    /**
     * Counts up to 5, then restarts from a random value between -450 and -225 ticks.
     */
    private static int flashTimer;
    private static int entryCount2;
    private static int[][] menuTable;
    private static int[] backRow;
    /**
     * Paths passed to startPath when the action key is pressed in state 101.
     */
    private static int[] midRow;
    private static int[] frontRow;
    //</editor-fold>

    /**
     * Loads splash
     */
    private static boolean loadSplash(long elapsed) {
        // Counts time on the current image; the swap below runs once 2000 ms have passed.
        frameTime += elapsed;
        for (int i = 0; i < currentScore; i++) {
            // Any of the first currentScore colorTable entries with bit 0x4000000 set makes this
            // call exitGame() before the splash logic.
            if ((colorTable[i] & 0x4000000) > 0) {
                exitGame();
            }
        }
        // Resetting frameTime here means each image stays shown for at least 2000 ms counted from
        // its load.
        if (frameTime >= 2000 || fadeLevel == -1) {
            frameTime = 0;
            fadeLevel++;
            background = null;
            int size = 0;
            // A PNG file starts with an 8-byte signature, and each chunk after it is a 4-byte
            // length, a 4-byte type, the data and a 4-byte CRC.
            int startOffset = 8;
            int endOfFileMarker = 1347179589; // IEND chunk
            int colorRGB = 0;

            // Read the 24-bit fill color that follows the IEND chunk type
            try {
                String imgPath = "spl" + fadeLevel + ".png";

                DataInputStream stream = openResource(imgPath);
                stream.skip(startOffset); // Skip 8-byte header

                // Walk the chunks up to the IEND chunk
                for (int chunkType = 0; chunkType != endOfFileMarker; chunkType = stream.readInt()) {
                    stream.skip(size);
                    size = stream.readInt() + 4;
                }

                for (int i = 0; i < 3; i++) {
                    // Builds the colour from three bytes, the first one most significant; bytes
                    // 0x12, 0x34, 0x56 give 0x123456.
                    colorRGB = (colorRGB << 8) + stream.readUnsignedByte();
                }

                stream.close();
            } catch (Exception e) {}

            // Store color
            fillColor = colorRGB;

            // Load splash image for drawing
            try {
                // A missing image leaves background null, which makes this method return true to
                // say no further splash image exists.
                background = Image.createImage("/spl" + fadeLevel + ".png");
            } catch (Exception e) {
            }

            elapsedMillis();
            if (background == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text for the given entry; entry 0 gives the MIDlet version.
     */
    private static String getKeyChar(int keyCode) {
        // Codes 1 to 9 map to single characters; 0 and any other code fall through to the checks
        // below.
        if (0 < keyCode && keyCode < 10) {
            if (keyCode == 1) {
                return "2";
            }
            if (keyCode == 2) {
                return "8";
            }
            if (keyCode == 3) {
                return "4";
            }
            if (keyCode == 4) {
                return "6";
            }
            if (keyCode == 5) {
                return "5";
            }
            if (keyCode == 6) {
                return "0";
            }
            if (keyCode == 7) {
                return "*";
            }
            if (keyCode == 8) {
                return "7";
            }
            if (keyCode == 9) {
                return "9";
            }
        }
        if (keyCode == 0) {
            try {
                // Reads the MIDlet-Version attribute from the application descriptor; a failure
                // yields an empty string.
                return ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Resets the menu state and switches to state 3.
     */
    private static void resetState() {
        loadTextResource();
        // Mark the entries of menu row 3 whose flag is off
        for (int i = 0; i < 3; i++) {
            if (!enabled[i]) {
                menuTable[3][i + 4] |= 128;
            }
        }
        // A zero colorIndexD sets gameOver; any other value clears the action count, resets the
        // timer and sets hudScale to 1.
        if (colorIndexD == 0) {
            fontSizeCode = 0;
            gameOver = true;
        } else {
            actionCount = 0;
            gameOver = false;
            resetTimer();
            hudScale = 1;
            fontSizeCode = 0;
        }
        setState(3);
    }

    /**
     * Runs one game tick for every 66 ms of elapsed time.
     */
    private static void advanceTicks(long elapsed) {
        lastTrack += elapsed;
        // 1000 / 15 is 66 in integer maths, so a tick runs every 66 ms.
        if (lastTrack < 1000 / 15) {
            return;
        }
        // Runs as many ticks as the time allows and keeps the rest; 150 ms gives two ticks and
        // leaves 18 ms for the next call.
        while (lastTrack >= 1000 / 15) {
            lastTrack -= 1000 / 15;
            tick2();

        }
    }

    /**
     * Game play. Moves and animates sprites and points. Deletes sprites flagged
     * for removal. Reacts to keys.
     */
    private static void tick2() {
        lastUpdate++;
        int scrollX, scrollY;

        switch (screenState) {
            case 20:
                // Bit 0x1000 opens screen 12 and records 20 so the game can return here; the text
                // box logic still runs this tick.
                if ((dialogResult & 0x1000) != 0) {
                    nextScreen = 20;
                    setScreen(12, 1, true);
                }


                switch (pathStart) {
                    case 0:
                        // Skipping while opening jumps to closing from size 1, so the box shrinks
                        // away in one tick.
                        if ((dialogResult & 0x4000) != 0) {
                            cellSize = 1;
                            pathStart = 2;
                            Sprite.recenter = true;
                        } else {
                            // Without a skip the box grows one step per tick and is fully open
                            // after reaching 5.
                            if (++cellSize >= 5) {
                                cellSize = 5;
                                pathStart = 1;
                            }
                        }
                        return;
                    case 1: {
                        // Skipping closes the box when more pages remain or a focus is set, and
                        // the action key closes it when canFire is set.
                        if ((dialogResult & 0x4000) != 0 && (listOffset + listHeight < entryCount2 || Sprite.focusIndex >= 0) || canFire && (dialogResult & 1) != 0) {
                            pathStart = 2;
                            Sprite.recenter = true;
                        } else if ((dialogResult & 0x10020) != 0) {
                            // Bits 0x10020 page forward by listHeight entries, or close the box on
                            // the last page; resetScroll runs either way.
                            if (listOffset + listHeight < entryCount2) {
                                listOffset += listHeight;
                            } else {
                                pathStart = 2;
                            }
                            resetScroll();
                        }
                        return;
                    }
                    case 2:
                        // After the box has shrunk to 0 the game enters state 101.
                        if (--cellSize <= 0) {
                            setState(101);
                            setBarFlag();
                        }
                        return;
                }
                return;
            case 101: {
                // Screen 12 opens only when no stun is running; the camera target is zeroed, and
                // the camera is not moved this tick.
                if ((dialogResult & 0x1000) != 0 && Sprite.stunTicks <= 0) {
                    nextScreen = 101;
                    scrollY = scrollX = 0;
                    setScreen(12, 1, true);

                    resetScroll();

                } else if ((dialogResult & 1) != 0 && Sprite.stunTicks <= 0 && Sprite.focusIndex < 0) {
                    int[] path;
                    path = frontRow;
                    if (Sprite.wideView) {
                        path = midRow;
                    }
                    if (Sprite.isFrozen()) {
                        path = backRow;
                    }
                    startPath(path, -1, true);
                } else {
                    // Camera target order: a set focus point first, then the camera sprite in boss
                    // mode without flag 0x0200, then rules based on the player.
                    if (Sprite.focusIndex >= 0 && Sprite.focusX >= 0 && Sprite.focusY >= 0) {
                        scrollX = Sprite.focusX;
                        scrollY = Sprite.focusY;
                    } else if (bossMode && (cameraSprite.flags & 0x0200) == 0) {
                        // Places the camera sprite a third of the screen from the left edge, less
                        // Sprite.offsetX pixels.
                        scrollX = cameraSprite.posX - ((screenWidth / 3) << 10) - (Sprite.offsetX << 10);
                        scrollY = mapHeight;
                    } else {
                        if (bossMode) {
                            scrollX = player.posX - ((screenWidth / 2) << 10);
                        } else if (Sprite.spriteType >= 20 && Sprite.spriteType <= 24 || Sprite.spriteType >= 80 && Sprite.spriteType <= 87) {
                            scrollX = player.posX - ((screenWidth / 2) << 10);
                        } else if (Sprite.wideView) {
                            // 24576 is 24 pixels in fixed point.
                            scrollX = player.posX - 24576;
                        } else if (bonusCollected && Sprite.lockedView) {
                            // Bit 0 of player.flags chooses the side: clear keeps the player at
                            // the left edge, set puts the player at the right edge.
                            if ((player.flags & (1 << 0)) == 0) {
                                scrollX = player.posX;
                            } else {
                                scrollX = player.posX - (screenWidth << 10);
                            }
                        } else if ((player.flags & (1 << 0)) == 0) {
                            // Keeps the player a third of the screen from the side the player
                            // faces, leaving two thirds of the view ahead.
                            scrollX = player.posX - ((screenWidth / 3) << 10);
                        } else {
                            scrollX = player.posX - (((2 * screenWidth) / 3) << 10);
                        }
                        int[] box = player.getBox();
                        // Centres the average of box[1] and box[3] in the view, whose height is
                        // screenHeight - 19 throughout.
                        scrollY = (box[1] + box[3]) / 2 - (((screenHeight - 19) / 2) << 10);
                    }
                    // The target is kept within 0 to mapWidth and 0 to mapHeight before smoothing.
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    if (scrollX > mapWidth) {
                        scrollX = mapWidth;
                    }
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    if (scrollY > mapHeight) {
                        scrollY = mapHeight;
                    }
                    // Sprite.lastCameraX keeps the camera x from before this tick's move.
                    Sprite.lastCameraX = cameraX;
                    // A frozen state snaps the camera to the target and skips smoothing, shake,
                    // pixel snapping and the clamps below.
                    if (Sprite.isFrozen()) {
                        cameraX = scrollX;
                        cameraY = scrollY;
                    } else {
                        // Caps the target at 32 pixels (32768) from the camera each tick, so a
                        // large jump is spread over ticks.
                        if (scrollX > cameraX && scrollX - cameraX > 32768) {
                            scrollX = cameraX + 32768;
                        }
                        if (scrollX < cameraX && cameraX - scrollX > 32768) {
                            scrollX = cameraX - 32768;
                        }
                        if (Sprite.wideView) {
                            // With wideView the camera moves halfway to the target each tick.
                            cameraX = (2 * cameraX + 2 * scrollX) >> 2;
                        } else {
                            // From 0 toward a target of 4096, the camera moves to 1024, then 1792.
                            cameraX = (3 * cameraX + scrollX) >> 2; // Smooth camera horizontal
                        }
                        cameraY = (3 * cameraY + scrollY) >> 2; // Smooth camera vertical
                        // Adds the shake offset; a value of 1024 becomes -768 after the damping
                        // line, then 576.
                        cameraX += cameraVelX;
                        cameraY += cameraVelY;
                        // Unary minus applies before the shift, so this is (-(3 * v)) >> 2, which
                        // rounds toward negative infinity.
                        cameraVelX = -(3 * cameraVelX) >> 2;
                        cameraVelY = -(3 * cameraVelY) >> 2;
                        if (bonusReady) {
                            if (cameraX < (clipMinX << 10)) {
                                cameraX = clipMinX << 10;
                            } else if (cameraX + (screenWidth << 10) > (clipMaxX << 10)) {
                                // By precedence this is (clipMaxX - screenWidth) << 10, keeping
                                // the right edge of the view at clipMaxX.
                                cameraX = (clipMaxX - screenWidth << 10);
                            }
                        }
                        // Clearing the low 10 bits snaps the camera to whole pixels, so tiles are
                        // drawn at whole-pixel offsets.
                        cameraX &= ~1023;
                        cameraY &= ~1023;
                        // Clamping runs after smoothing and shake, so neither can push the view
                        // past the map edges.
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        if (cameraX > mapWidth - screenWidth) {
                            cameraX = mapWidth - screenWidth;
                        }
                        if (cameraY > mapHeight - (screenHeight - 19)) {
                            cameraY = mapHeight - (screenHeight - 19);
                        }
                    }

                    // Redraw the tiles that scrolled into view on each layer
                    for (int layer = 0; layer < layerCount; layer++) {
                        curLayer = layer;
                        scrollPxX = cameraX >> 10;
                        scrollPxY = cameraY >> 10;
                        // Layers 1 and up scroll horizontally at exitXs / exitYs of the camera;
                        // with 1 and 2, a camera at 200 px puts the layer at 100 px.
                        if (curLayer != 0 && exitXs != null && exitYs != null) {
                            if (exitXs[curLayer - 1] != 0 && exitYs[curLayer - 1] != 0) {
                                scrollPxX = scrollPxX * exitXs[curLayer - 1] / exitYs[curLayer - 1];
                            }
                        }
                        // Addition binds before the shift, so a layer other than 0 whose bottom
                        // row in pixels is above the view top is skipped and keeps its flag.
                        if (baseRows[curLayer] + layerHeights[curLayer] << 3 < scrollPxY && curLayer != 0) {
                            continue;
                        }
                        // A layer never drawn since its flag was cleared is redrawn whole;
                        // otherwise only the exposed columns and rows are drawn.
                        boolean drawAll = !frameFlags[curLayer];
                        if (!drawAll) {
                            // The view has moved left of the first buffered column, so columns
                            // must be added on the left.
                            if (scrollPxX - (colStart[curLayer]<<3) < 0) {
                                int xshiftpix = -(scrollPxX - (colStart[curLayer]<<3));
                                // Rounds up to whole tiles: 9 pixels gives 2 columns.
                                int xshift = (xshiftpix + 8 - 1) / 8;
                                // Shifting by the whole buffer width or more means nothing can be
                                // reused, so the layer is redrawn whole.
                                if (xshift >= (screenWidth + 8 - 1) / 8 + 1) {
                                    drawAll = true;
                                } else {
                                    // colStart and the ring offset move together; the ring offset
                                    // wraps by the buffer width, (screenWidth + 7) / 8 + 1
                                    // columns, 23 for a 176-pixel screen.
                                    colStart[curLayer] -= xshift;
                                    colWrap[curLayer] -= xshift;
                                    if (colWrap[curLayer] < 0) {
                                        colWrap[curLayer] += (screenWidth + 8 - 1) / 8 + 1;
                                    }
                                    // One row fewer is drawn when the buffered rows would pass
                                    // layerBottom.
                                    int yshifttrim = 0;
                                    if (enemyY[curLayer] + enemyHp[curLayer] > layerBottom) {
                                        yshifttrim = 1;
                                    }
                                    // Draws the xshift new columns at the left, over all buffered
                                    // rows.
                                    drawTiles(colStart[curLayer],
                                            enemyY[curLayer],
                                            xshift,
                                            enemyHp[curLayer] 
                                            - yshifttrim);
                                }
                            } else {
                                // The buffer extends past the view's right edge by its slack; with
                                // 23 columns and a 176-pixel screen the slack is 8 pixels, and new
                                // columns are needed once the offset exceeds it.
                                if (scrollPxX - (colStart[curLayer]<<3) > ((screenWidth + 8 - 1) / 8 + 1 << 3) - screenWidth) {
                                    int xshiftpix = scrollPxX - (colStart[curLayer]<<3);
                                    // Rounds down after subtracting 1: an offset of 10 gives 1
                                    // column and leaves 2 pixels, while 17 gives 2 and leaves 1.
                                    int xshift = (xshiftpix - 1) / 8;
                                    if (xshift >= (screenWidth + 8 - 1) / 8 + 1) {
                                        drawAll = true;
                                    } else {
                                        colStart[curLayer] += xshift;
                                        colWrap[curLayer] += xshift;
                                        if (colWrap[curLayer] >= (screenWidth + 8 - 1) / 8 + 1) {
                                            colWrap[curLayer] -= (screenWidth + 8 - 1) / 8 + 1;
                                        }
                                        int yshifttrim = 0;
                                        if (enemyY[curLayer] + enemyHp[curLayer] > layerBottom) {
                                            yshifttrim = 1;
                                        }
                                        // The new columns are the last xshift of the buffer after
                                        // colStart moved right.
                                        drawTiles(colStart[curLayer] + (screenWidth + 8 - 1) / 8 + 1 - xshift,
                                                enemyY[curLayer],
                                                xshift,
                                                enemyHp[curLayer] 
                                                - yshifttrim);
                                    }
                                }
                            } 

                            if (drawAll == false) {
                                // Only layer 0 scrolls vertically; other layers keep their rows at
                                // baseRows.
                                if (curLayer == 0) {
                                    // The rows work like the columns above, with enemyY as the
                                    // first row, enemyFrames as the ring offset and enemyHp as
                                    // both the buffer height and the wrap size.
                                    if (scrollPxY - (enemyY[curLayer]<<3) < 0) {
                                        int yshiftpix = -(scrollPxY - (enemyY[curLayer]<<3));
                                        int yshift = (yshiftpix + 8 - 1) / 8;
                                        if (yshift >= enemyHp[curLayer]) {
                                            drawAll = true;
                                        } else {
                                            enemyY[curLayer] -= yshift;
                                            enemyFrames[curLayer] -= yshift;
                                            if (enemyFrames[curLayer] < 0) {
                                                enemyFrames[curLayer] += enemyHp[curLayer];
                                            }
                                            drawTiles(colStart[curLayer],
                                                    enemyY[curLayer],
                                                    (screenWidth + 8 - 1) / 8 + 1,
                                                    yshift);
                                        }
                                    } else if (scrollPxY - (enemyY[curLayer]<<3) > (enemyHp[curLayer] << 3) - (screenHeight - 19)) {
                                        int yshiftpix = scrollPxY - (enemyY[curLayer]<<3);
                                        int yshift = (yshiftpix - 1) / 8;
                                        if (yshift >= enemyHp[curLayer]) {
                                            drawAll = true;
                                        } else {
                                            enemyY[curLayer] += yshift;
                                            enemyFrames[curLayer] += yshift;
                                            if (enemyFrames[curLayer] >= enemyHp[curLayer]) {
                                                enemyFrames[curLayer] -= enemyHp[curLayer];
                                            }
                                            int yshifttrim = 0;
                                            if (enemyY[curLayer] + enemyHp[curLayer] > layerBottom) {
                                                yshifttrim = 1;
                                            }
                                            // The new rows are the last yshift of the row buffer,
                                            // less one when the buffer passes layerBottom.
                                            drawTiles(colStart[curLayer],
                                                    enemyY[curLayer] + enemyHp[curLayer] - yshift,
                                                    (screenWidth + 8 - 1) / 8 + 1,
                                                    yshift - yshifttrim);
                                        }
                                    }
                                }
                            } // if drawAll==false

                        } // if drawAll==false

                        if (drawAll == true) {
                            // A full redraw puts the buffer at the view's tile position; layers
                            // other than 0 use their base row.
                            colStart[curLayer] = scrollPxX / 8;
                            if (curLayer == 0) {
                                enemyY[curLayer] = scrollPxY / 8;
                            } else {
                                enemyY[curLayer] = baseRows[curLayer];
                            }
                            colWrap[curLayer] = 0;
                            enemyFrames[curLayer] = 0;
                            // The buffer may not pass the layer's right edge; the excess goes into
                            // the ring offset, so a layer 100 tiles wide with 23 buffered columns
                            // and a view at tile 90 gives colStart 77 and colWrap 13.
                            if (colStart[curLayer] > layerTileWidth - ((screenWidth + 8 - 1) / 8 + 1)) {
                                colWrap[curLayer] = colStart[curLayer] 
                                        - (layerTileWidth - ((screenWidth + 8 - 1) / 8 + 1));
                                colStart[curLayer] = layerTileWidth - ((screenWidth + 8 - 1) / 8 + 1);
                            }
                            // The same limit applies to rows against layerBottom, with the excess
                            // held in enemyFrames.
                            if (enemyY[curLayer] > layerBottom - enemyHp[curLayer]) {
                                enemyFrames[curLayer] = enemyY[curLayer] - (layerBottom - enemyHp[curLayer]);
                                enemyY[curLayer] = layerBottom - enemyHp[curLayer];
                            }
                            drawTiles(colStart[curLayer],
                                    enemyY[curLayer],
                                    (screenWidth + 8 - 1) / 8 + 1,
                                    enemyHp[curLayer]);
                        }
                        // Marks the layer drawn so the next tick only adds the tiles that scrolled
                        // in.
                        frameFlags[curLayer] = true;
                    }
                }
                if (hasStars) {
                    scrollX = cameraX >> 10;
                    scrollY = cameraY >> 10;
                    for (int i = 0; i < 128; i++) {
                        // Each star moves left by its speed and down 1 pixel; one that leaves the
                        // view re-enters on the other side and is set up again by initDebrisItem.
                        debrisX[i] -= (debrisKind[i] & 0xF0) >> 4;
                        debrisY[i]++;
                        if (debrisX[i] < scrollX) {
                            debrisX[i] += screenWidth;
                            initDebrisItem(i, false);
                        }
                        if (debrisX[i] > scrollX + screenWidth) {
                            debrisX[i] -= screenWidth;
                            initDebrisItem(i, false);
                        }
                        if (debrisY[i] < scrollY) {
                            debrisY[i] += screenHeight - 19;
                            initDebrisItem(i, false);
                        }
                        if (debrisY[i] > scrollY + (screenHeight - 19)) {
                            debrisY[i] -= screenHeight - 19;
                            initDebrisItem(i, false);
                        }
                        // roll is 0 to 3; on a 2 a new value is ORed into the high nibble, so bits
                        // there can be added but not cleared.
                        int roll = 0 + (random.nextInt() & 0x7FFFFFFF) % 4;
                        if (roll == 2) {
                            int angle = (((debrisKind[i] & 0xF0) >> 4) + roll) % 3;
                            debrisKind[i] = (byte) (angle << 4 | (int) debrisKind[i]);
                        }
                    }
                }
                if (hasSnow) {
                    for (int i = 0; i < 90; i++) {
                        // Flakes move 10 pixels left and 20 down per tick; one past the left or
                        // bottom edge restarts at x 0 to 2 * screenWidth and y -16 to 0.
                        snowX[i] -= 10;
                        snowY[i] += 20;
                        if (snowX[i] < 0 || snowY[i] > screenHeight - 19) {
                            snowX[i] = (short) (0 + (random.nextInt() & 0x7FFFFFFF) % ((screenWidth << 1) + 1));
                            snowY[i] = (short) (0 + (random.nextInt() & 0x7FFFFFFF) % (16 + 1) - 16);
                        }
                    }
                    if (flashTimer < 5) {
                        flashTimer++;
                    } else {
                        // 225 plus 0 to 225 gives 225 to 450, so the counter is negative for 15 to
                        // 30 seconds at 15 ticks per second.
                        flashTimer = -(225 + 0 + (random.nextInt() & 0x7FFFFFFF) % 226);
                    }
                }
                deferSprites = true;
                // Doors of kind 107 update first; the sprite loop below skips kind 107 and the
                // player, so those update only from doors and once from player.update().
                for (int i = 0; i < doorTotal; i++) {
                    if (doors[i] != null) {
                        if (doors[i].kind == 107) {
                            doors[i].update();
                        }
                    }
                }
                for (int i = 0; i < spriteTotal; i++) {
                    if (sprites[i] != null) {
                        if (sprites[i] != player) {
                            if (sprites[i].kind != 107) {
                                sprites[i].update();
                            }
                        }
                    }
                }
                // The player and the static Sprite steps run after the other sprites, in this
                // order.
                player.update();
                Sprite.updateJump();
                Sprite.updateMove();
                Sprite.updateFall();
                Sprite.updateAnim();
                if (Sprite.wideView) {
                    Sprite.updateCamera();
                }
                // Removal runs after every update, so no list is compacted while sprites are still
                // being updated.
                for (int j = 0; j < spriteTotal; j++) {
                    if (sprites[j] != null && sprites[j].removeFlag) {
                        Sprite s = sprites[j];
                        for (int i = 0; i < spriteTotal; i++) {
                            if (sprites[i] == s) {
                                // Shifts later sprites down one slot to keep the list packed and
                                // in order, then clears the freed tail slot.
                                i++;
                                for (; i < spriteTotal; i++) {
                                    sprites[i - 1] = sprites[i];
                                }
                                spriteTotal--;
                                sprites[spriteTotal] = null;
                                // A kind 50 sprite also stops being lastHit or lastTarget and is
                                // removed from bulletSprites in the same way.
                                if (s.kind == 50) {
                                    if (s == Sprite.lastHit) {
                                        Sprite.lastHit = null;
                                    }
                                    if (s == Sprite.lastTarget) {
                                        Sprite.lastTarget = null;
                                    }

                                    Sprite toRem = s;
                                    for (i = 0; i < bulletCount; i++) {
                                        if (bulletSprites[i] == toRem) {
                                            for (i = i + 1; i < bulletCount; i++) {
                                                bulletSprites[i - 1] = bulletSprites[i];
                                            }
                                            bulletCount--;
                                            bulletSprites[bulletCount] = null;
                                            break;
                                        }
                                    }
                                }
                                if (s.kind == 60) {
                                    Sprite toRem = s;
                                    for (i = 0; i < bulletCount2; i++) {
                                        if (enemies[i] == toRem) {
                                            for (i = i + 1; i < bulletCount2; i++) {
                                                enemies[i - 1] = enemies[i];
                                            }
                                            bulletCount2--;
                                            enemies[bulletCount2] = null;
                                            break;
                                        }
                                    }
                                }
                                // The kind of the removed sprite decides which extra lists must
                                // drop it as well.
                                if (s.kind >= 100 && s.kind <= 115) {
                                    Sprite toRem = s;
                                    for (i = 0; i < doorTotal; i++) {
                                        if (doors[i] == toRem) {
                                            for (i = i + 1; i < doorTotal; i++) {
                                                doors[i - 1] = doors[i];
                                            }
                                            doorTotal--;
                                            doors[doorTotal] = null;
                                            break;
                                        }
                                    }
                                }
                                if (s.kind == 21 || s.kind == 16 || s.kind == 11 || s.kind == 31 || s.kind == 10 || s.kind == 97) {
                                    Sprite toRem = s;
                                    for (i = 0; i < effectCount; i++) {
                                        if (effectSprites[i] == toRem) {
                                            for (i = i + 1; i < effectCount; i++) {
                                                effectSprites[i - 1] = effectSprites[i];
                                            }
                                            effectCount--;
                                            effectSprites[effectCount] = null;
                                            break;
                                        }
                                    }
                                }
                                // The loops above reuse i; leaving the search here means its
                                // changed value is not used again.
                                break;
                            }
                        }
                        // The next sprite has moved into slot j, so stepping back makes the loop
                        // check that slot again.
                        j--;
                    }
                }
                //<editor-fold defaultstate="collapsed" desc="ADD NEW SPRITES">
                deferSprites = false;
                // With deferSprites cleared, each queued sprite goes to addSprite and its slot is
                // nulled; the count reset leaves the queue empty for the next tick.
                for (int i = 0; i < deferCount; i++) {
                    addSprite(deferredSprites[i]);
                    deferredSprites[i] = null;
                }
                deferCount = 0;
                //</editor-fold>
                if (Sprite.canLevelUp && Sprite.stage < 3) {
                    Sprite.stage++;
                }
                if (hpBar != null) {
                    if (cursorState > 0) {
                        cursorState--;
                    }
                    // Example: a 176-pixel screen with the player at half of mapWidth gives 80,
                    // then 88 after the 8-pixel margin.
                    hudBarX = player.posX * (screenWidth - 16) / mapWidth; // player position mapped onto the bar
                    hudBarX += 8;
                    if (Sprite.wideView) {
                        hudBarX += 8;
                        // Moves the second marker left by up to 16 pixels as hp drops; maxHp 10
                        // and hp 5 give 80 / 10 = 8.
                        hudAltX = hudBarX - ((Sprite.maxHp - Sprite.hp) << 4) / Sprite.maxHp;
                        if (hudAltX > hudBarX) {
                            hudAltX = hudBarX;
                        }
                        bossIcon.posX = cameraX + (hudAltX << 10);
                        bossIcon.posY = cameraY + ((8 - cursorState - 4) << 10);
                        bossIcon.update();
                    }
                    if (Sprite.mirrored) {
                        hudAltX = screenWidth - 8;
                        bossIcon.posX = cameraX + (hudAltX << 10);
                        bossIcon.posY = cameraY + ((8 - cursorState - 4) << 10);
                        bossIcon.update();
                    }
                    hpBar.posX = cameraX;
                    // The bar sits on the camera and rises by cursorState + 4 pixels, so it slides
                    // into place while cursorState counts down.
                    hpBar.posY = cameraY - ((cursorState + 4) << 10);
                    hpBar.update();
                    messageSprite.posX = cameraX + (hudBarX << 10);
                    messageSprite.posY = cameraY + ((8 - cursorState - 4) << 10);
                    messageSprite.update();
                }
                scrollY = cameraY + ((screenHeight - 19) << 10) - (4 << 10); // bottom edge of the view, less 4 px
                for (int i = 0; i < 6; i++) {
                    hudSprites[i].posX = cameraX;
                    hudSprites[i].posY = scrollY;
                }
                // HUD sprites 1 and 2 sit screenWidth - 134 pixels to the right of the others; of
                // these, only 1 and 5 are updated here.
                hudSprites[1].posX += ((screenWidth - 134) << 10);
                hudSprites[2].posX += ((screenWidth - 134) << 10);
                hudSprites[1].update();
                // Frame 22 when bit 0 of the main player's flags is clear, 21 when it is set.
                hudSprites[5].setFrame((Sprite.mainPlayer.flags & (1 << 0)) == 0 ? 22 : 21);
                hudSprites[5].update();
                // Pre-increment and then modulo keep animStep cycling from 0 to 9.
                animStep = ++animStep % 10;
                // The dialog sprite ticks each tick and is dropped once it reports done.
                if (dialogSprite != null) {
                    dialogSprite.tick();
                    if (dialogSprite.isDone()) {
                        dialogSprite = null;
                    }
                }
                return;
            }
            default:
                break;
        }
    }
    
}
