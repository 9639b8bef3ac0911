/*
 * Draws the in-game HUD (top marker bars, the 19-pixel bottom strip with charge and health bars,
 * pulse lines), lays out text lists for menu screens and for a panel that can point at an actor,
 * and sets up decorative particles and menu sprites. Everything lives in static fields, so setup
 * methods such as setScreen and startPath fill state that the draw methods later read. Both setup
 * methods call loadEntries, which fills entryIndex and entryCount2; drawEntries then walks those
 * rows. Sprite loading must run loadSprites first and releaseSprites last, because the offsets
 * table only exists between those two calls. Menu navigation keeps two small history stacks,
 * menuCodes for modes and menuIds for cursor positions, which are always pushed together.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Each of the three charge bars is given Actor.charge minus 60 times its index. With charge
     * 130 the first two bars reach the bright colour, and the third bar is handed 10.
     */
    private static final int HUD_BAR_SINGLE_MAX = 60;

    private static boolean running;
    private static int frameCount;
    private static boolean paused;
    private static long startTime;
    private static long frameTime;
    private static int alpha;
    private static byte imageCount;
    private static Image splashImage;
    private static boolean loadingScreen;
    private static int fontFace;
    private static int fontSize;
    private static int fontStyle;
    private static byte glyphHeight;
    private static int chapterStartLevel;
    private static byte textColor;
    private static byte shadowColor;
    private static byte highlightColor;
    private static byte titleColor;
    private static byte borderColor;
    private static String message;
    private static byte[][] cells;
    private static boolean[] enabled;
    private static byte[] levelBytes;
    private static boolean[] optionFlags;
    private static byte[] glyphWidth;
    private static byte[] timers;
    private static int bonus;
    private static int activeGroup = 0;
    private static Image[] imageCache;
    private static char[] charBuffer;
    private static int activeSet = -1;
    private static int lineHeight;
    private static byte[][] cachedLines;
    private static byte logoVariant;
    private static short[] advanceWidths = new short[51];
    private static InputStream[] audioStreams = new InputStream[8];
    private static long[] keyTimes;
    public static int[] colorTable;
    private static int flagBits;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    private static byte navDirection;
    private static byte currentLevel2;
    public static boolean dirty;
    private static int limitIndex;
    static int fontId;
    private static int continues;
    private static int screenState;
    static long lastUpdate;
    private static Image bannerImage;
    private static Image[] buttonImages;
    private static Image cursorImage;
    private static Actor currentMenu;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleDV;
    private static Actor bottomSprite;
    private static Actor boss;
    private static Actor centerSprite;
    private static Actor optionsScene;
    private static long lastTrack;
    static final byte[] animTable;
    private static byte[] dataBlock;
    private static int[] offsets;
    static int cameraX;
    static int cameraY;
    static Sprite[] animations;
    private static int animStep;
    private static int[] hudColors;
    static Actor[] hudSprites;
    static Actor hpBar;
    static Actor messageSprite;
    static Actor bossIcon;
    private static int hudBarX;
    private static int hudAltX;
    private static int hudScale;
    private static int actionCount;
    private static int actionCursor;
    static Actor dialogSprite;
    private static int[] pulseColors;
    private static int pulseIndex;
    private static boolean canFire;
    private static int pathOffset;
    private static int pathSource;
    private static int[] pathPoints;
    private static int pathTarget;
    private static int barHeight;
    private static int pathStep;
    private static int listHeight;
    private static int listOffset;
    private static int[] markerX;
    private static int[] markerY;
    private static int listY;
    private static boolean menuMusicStarted;
    private static boolean hasStars;
    private static short[] debrisX;
    private static short[] debrisY;
    private static byte[] debrisKind;
    private static boolean hasSnow;
    private static short[] snowX;
    private static short[] snowY;
    private static int flashTimer;
    /**
     * Row of menuTable for the current mode. Items run from index 1 to length-3, and an item with
     * bit 0x80 set is left out of entryCount.
     */
    private static int[] cellCodes;
    private static int entryCount;
    private static int cursorIndex2;
    /**
     * menuIds and menuCodes are three-deep history stacks, newest first, with -1 marking an empty
     * slot.
     */
    private static int[] menuIds;
    private static int currentMode;
    private static int[] menuCodes;
    private static int scrollOffset;
    private static int entryCount2;
    /**
     * Each row holds a text id and the line number within that text. loadEntries fills one row per
     * wrapped line.
     */
    private static int[][] entryIndex;
    private static int entryMode;
    private static int[] singleEntry;
    private static byte[] cellFlags;
    private static boolean pressedFlag;
    static boolean pendingSave;
    private static int[] optionsA;
    private static int[] optionsB;
    private static int visibleRows;
    private static int firstFreeRow;
    private static byte baseSize;
    private static byte innerSize;
    private static byte defaultDirection;
    private static int[][] menuTable;
    private static Sprite lockSprite;

    /**
     * The top rectangles are drawn only while hpBar exists. The bottom strip and the pulse lines
     * are skipped while a cutscene runs at transition step 3.
     */
    private static void drawHud(RenderContext d) {
        if (hpBar != null) {
            hpBar.draw(d);

            // The clip leaves out the bottom 19 rows, so the marker rectangles never paint over
            // the HUD strip.
            d.graphics.setClip(0, 0, screenWidth, screenHeight - 19);
            d.graphics.setColor(65280);
            // The rectangle is centred on hudBarX and is actionCount-2 wide. For example,
            // actionCount 10 gives width 8 with its left edge at hudBarX-4.
            d.graphics.fillRect(hudBarX - (actionCount - 2 >> 1), 8 - hudScale - 4 + (actionCursor + 2 >> 1), actionCount - 2, actionCursor - 2);
            messageSprite.draw(d);

            if (Actor.rivalVisible || Actor.rivalLocked) {
                d.graphics.setClip(0, 0, screenWidth, screenHeight - 19);
                d.graphics.setColor(16711680);
                d.graphics.fillRect(hudAltX - (actionCount - 2 >> 1), 8 - hudScale - 4 + (actionCursor + 2 >> 1), actionCount - 2, actionCursor - 2);
                bossIcon.draw(d);
            }
        }

        if (Actor.cutsceneId < 0 || Actor.transitionStep != 3) {

            d.clip(0, screenHeight - 19, screenWidth, 19);

            // scrolling colour segments, wrapping inside a 10 pixel strip
            int pos = animStep;
            // When pos is 9, next becomes 0. The first fill then covers column 9 and the second
            // fill has width 0, so a segment never spills past the 10-pixel strip.
            for (int a = 0; a < 6; a++) {
                int next = pos + 1;
                d.graphics.setColor(hudColors[a]);
                if (next >= 10) {
                    next %= 10;
                    d.graphics.fillRect(pos + 21 - 2, screenHeight - 19 + 2, 10 - pos, 7 + 1);
                    d.graphics.fillRect(21 - 2, screenHeight - 19 + 2, next, 7 + 1);
                } else {
                    d.graphics.fillRect(pos + 21 - 2, screenHeight - 19 + 2, 1, 7 + 1);
                }
                pos = next;
            }
            // Attribute 3 works as a one-shot redraw flag. It is cleared at the end of this block,
            // so this part is drawn only on frames where something has set it again.
            if (hudSprites[1].attributes[3] == 1) {
                // On screens wider than 134 pixels, frame 25 of sprite 18 is tiled across the
                // extra width. Tiling starts at frame 0's value and steps by frame 25's value.
                if (screenWidth - 134 > 0) {
                    animations[18].imageIndex = 20;
                    Sprite s = animations[18];
                    int x = s.frameValues[s.frameTable[0][0]];
                    int width = s.frameValues[s.frameTable[25][0]];

                    for (int j = 0; j < screenWidth - 134; j += width) {
                        animations[18].drawFrame(d, 25, 0, x + j, screenHeight - 19, 0);
                    }
                }

                hudSprites[1].draw(d);
                if (Actor.comboCount > 0 && hudSprites[1].attributes[0] == 0 && Actor.comboLevel >= 2) {
                    // Combo frames run from 11 to 14: a count of 1 picks frame 11, and any count
                    // of 4 or more stays on frame 14.
                    hudSprites[2].setFrame(11 + Math.min(Actor.comboCount - 1, 3));
                    hudSprites[2].draw(d);
                }
                hudSprites[1].attributes[3] = 0;
            }
            int col1 = 0x00A0A0;
            int col2 = 0x00A0A0;
            int col3 = 0x00A0A0;
            if (Actor.charge >= HUD_BAR_SINGLE_MAX) {
                col1 = 0xFFFF;
            }
            if (Actor.charge >= HUD_BAR_SINGLE_MAX * 2) {
                col2 = 0xFFFF;
            }
            if (Actor.charge >= HUD_BAR_SINGLE_MAX * 3) {
                col3 = 0xFFFF;
            }
            // A warning timer makes the bars blink on two of every four updates. Without it, an
            // alert sum of 20 or more gives steady red, a sum from 1 to 19 blinks, and zero leaves
            // the bars alone.
            boolean blink = false;
            if (Actor.warningTimer > 0) {
                blink = lastUpdate % 4L < 2L;
            } else {
                int sum;
                if ((sum = Actor.alertLow + Actor.alertMid + Actor.alertHigh) > 0) {
                    if (sum >= 20) {
                        blink = true;
                    } else {
                        blink = lastUpdate % 4L < 2L;
                    }
                }
            }
            // Blinking always reddens the first bar. The second turns red only when overload
            // exceeds 1, and the third only when it exceeds 2.
            if (blink) {
                col1 = 0xFF0000;
                if (Actor.overload > 1) {
                    col2 = 0xFF0000;
                }
                if (Actor.overload > 2) {
                    col3 = 0xFF0000;
                }
            }
            drawBar(d.graphics, col1, 30, Actor.charge);
            drawBar(d.graphics, col2, 48, Actor.charge - HUD_BAR_SINGLE_MAX);
            drawBar(d.graphics, col3, 67, Actor.charge - HUD_BAR_SINGLE_MAX * 2);

            hudSprites[0].draw(d);
            hudSprites[5].draw(d);

            d.clip(0, screenHeight - 19, screenWidth, 19);

            // Health is scaled to a 52-pixel bar out of 200, then turned back into a percentage of
            // the bar. Health 150 gives width 39 and value 75, which is not above 75, so it falls
            // in the second colour band.
            int width = 52 * Actor.health / 200;
            int value = width * 100 / 52;

            int colTop, colBottom;
            if (value > 75) {
                colTop = 0x00B012;
                colBottom = 0x6CFF0B;
            } else if (value > 40) {
                colTop = 0xAA9500;
                colBottom = 0xD1C600;
            } else if (value > 12) {
                colTop = 0xB63800;
                colBottom = 0xFF4E00;
            } else {
                colTop = 0x880000;
                colBottom = 0xEE0000;
            }

            // Three 2-pixel stripes alternate top, bottom, top colour. The rest of the 52 pixels
            // is then filled dark.
            d.graphics.setColor(colTop);
            d.graphics.fillRect(31 + 1, 3 + screenHeight - 19, width, 2);
            d.graphics.setColor(colBottom);
            d.graphics.fillRect(31 + 1, 3 + screenHeight - 19 + 2, width, 2);
            d.graphics.setColor(colTop);
            d.graphics.fillRect(31 + 1, 3 + screenHeight - 19 + 2 + 2, width, 2);
            d.graphics.setColor(0x041512);
            d.graphics.fillRect(width + 31 + 1, 3 + screenHeight - 19, 52 - width, 6);

            hudSprites[4].draw(d);
            hudSprites[3].draw(d);

            if (dialogSprite != null) {
                d.clip(0, 0, screenWidth, screenHeight);
                dialogSprite.drawOverlay(d);
            }

            int inc = 1;
            int pi = pulseIndex;
            int siz = 0;
            // Transition steps above 3 are mirrored, so step 2 and step 4 both give an offset of
            // 16. The offset moves the top pulse lines down only during a cutscene or cinematic.
            int off = 8 * (Actor.transitionStep > 3 ? 6 - Actor.transitionStep : Actor.transitionStep);

            if (Actor.cutsceneId >= 0 || Actor.cinematic) {
                siz = off;
            }
            if (Actor.pulseActive) {

                d.clip(0, 0, screenWidth, screenHeight);

                int c = 0;
                int step = 0;
                // pulsing lines below the top edge and above the HUD, spacing grows every four lines
                for (int i = 0; i < 19; i += step) {
                    d.graphics.setColor(pulseColors[pi]);
                    if (pi == pulseColors.length - 1) {
                        inc = -1;
                    } else if (pi == 0) {
                        inc = 1;
                    }
                    pi += inc;
                    if (c % 4 == 0) {
                        step++;
                    }
                    d.graphics.drawLine(0, siz + i, screenWidth, siz + i);
                    d.graphics.drawLine(0, screenHeight - 19 - i - 1, screenWidth, screenHeight - 19 - i - 1);
                    c++;
                }
                // The starting colour moves on by one each frame, which makes the pulse pattern
                // scroll.
                pulseIndex = (pulseIndex + 1) % pulseColors.length;
            }
        }
    }

    /**
     * Sets state 20 and wraps the given texts to screenWidth-12. It then sizes and places the
     * panel, either as a list of up to three lines linked to an actor or as a taller free list.
     */
    static void startPath(int[] p, int target, boolean alt) {
        canFire = alt;
        setState(20);
        pathOffset = 0;
        pathSource = 0;
        pathPoints = p;
        entryMode = 0;
        loadEntries(pathPoints, screenWidth - 8 - 4);
        listOffset = 0;
        listY = 4;
        pathTarget = target;

        if (!canFire && pathTarget != 1000) {
            listHeight = Math.min(3, entryCount2);
            barHeight = lineHeight * listHeight + 7;
            if (pathTarget >= 0 && pathTarget != 1000) {
                int[] extents;
                // World coordinates are shifted right by 10 to get screen pixels. x is the
                // horizontal centre of the target's bounds, and srcY sits 4 pixels below its top.
                int x = ((extents = Actor.byId(pathTarget).getBounds())[2] + extents[0] >> 1) - cameraX >> 10;
                int srcY = (extents[1] - cameraY >> 10) + 4;
                // The list is lifted 48 pixels plus its own height above the target when that
                // stays on screen. Otherwise it keeps listY 4.
                if ((srcY - 4 * 12 - barHeight) > 0) {
                    listY = srcY - 4 * 12 - barHeight;
                }
                int tgtY = listY + barHeight;
                int cx = screenWidth >> 1;
                // three markers stepping from the target towards the list
                for (int i = 0; i < 3; i++) {
                    // The markers sit at one, two and three quarters of the way from the target
                    // point to the list's bottom centre. With x 40 and cx 120 they land at 60, 80
                    // and 100.
                    markerX[i] = (x * (3 - i) + cx * (i + 1)) / 4;
                    markerY[i] = (srcY * (3 - i) + tgtY * (i + 1)) / 4;
                }
            }
        } else {
            if (alt) {
                // The alt list uses as many lines as fit in the screen height minus 20 pixels.
                listHeight = (screenHeight - 16 - 4) / lineHeight;
            } else {
                listHeight = 5;
            }
            barHeight = lineHeight * listHeight + 4;
        }
        pathStep = barHeight / 5;
        lastTrack = -1L;
    }

    /**
     * Marker boxes grow with their index, 4, 8 and 12 pixels square, and each is centred on its
     * point.
     */
    private static void drawPathMarkers(Graphics g) {
        if (pathTarget >= 0 && pathTarget != 1000) {
            g.setColor(0x4089BA);
            for (int i = 0; i < 3; i++) {
                drawBox(g, markerX[i] - (i + 1 << 1), markerY[i] - (i + 1 << 1), i + 1 << 2, i + 1 << 2);
            }
        }
    }

    /**
     * Fills every second row inside the box, one pixel in from each side. It then draws an inner
     * outline and an outer outline one pixel outside the box.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        for (int i = y; i < y + h; i += 2) {
            g.setColor(0x525B63);
            g.drawLine(x + 1, i, x + w - 1, i);
        }
        g.setColor(0x00263A);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x4089BA);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * Paints black bands h pixels tall at the top and bottom of the screen. Corner images are
     * added only when h is at least 10.
     */
    static void drawBorders(Graphics g, int h, boolean dialog, boolean action) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, h);

        g.fillRect(0, screenHeight - h, screenWidth, h);

        if (h < 10) {
            return;
        }

        drawCornerImage(g, (byte) 0, (byte) 2);
        if (dialog) {
            drawCornerImage(g, (byte) 1, (byte) 4);
        }
        if (action) {
            drawCornerImage(g, (byte) 2, (byte) 3);
        }
    }

    /**
     * Clears menuMusicStarted so that the next entry to mode 50 or 17 restarts the menu music in
     * setScreen.
     */
    static void resetState(boolean boss) {
        stopAllSounds(true);
        if (boss) {
            allocatePlayer(32770);
        } else {
            allocatePlayer(32771);
        }
        menuMusicStarted = false;
        elapsedMillis();
    }

    /**
     * The old image is dropped and collected before loading the new one, so both never need to be
     * held at once. If loading fails, bannerImage stays null.
     */
    private static void loadLogo(boolean refresh) {
        if (bannerImage == null || refresh) {
            if (bannerImage != null) {
                bannerImage = null;
                System.gc();
            }
            try {
                bannerImage = Image.createImage("/logo" + logoVariant + ".png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * a.bin starts with an unsigned short count, followed by that many 4-byte offsets. offsets[i]
     * is where sprite i's data starts inside dataBlock. The animations array is created once and
     * kept between calls.
     */
    private static void loadSprites() {
        if (animations == null) {
            animations = new Sprite[45];
        }
        dataBlock = loadBytes("a.bin");
        int ptr = 0;
        short len = readUnsignedShort(dataBlock, 0);
        ptr += 2;
        offsets = new int[len];
        for (int i = 0; i < len; i++) {
            offsets[i] = readIntAt(dataBlock, ptr);
            ptr += 4;
        }
    }

    /**
     * After this call dataBlock and offsets are null, so every Sprite.load that indexes them must
     * come first.
     */
    private static void releaseSprites() {
        dataBlock = null;
        offsets = null;
        System.gc();
    }

    /**
     * Each of the 16 stars gets its own sixteenth of the width, plus one pixel of overlap. A
     * height of 32 pixels above the bottom edge and a speed from 2 to 8 complete it. Masking with
     * 0x7FFFFFFF keeps the random value non-negative before the modulo.
     */
    private static void initStars() {
        particleX = new int[16];
        particleY = new int[16];
        particleDV = new byte[16];
        for (int i = 0; i < 16; i++) {
            particleX[i] = screenWidth * i / 16 + ((random.nextInt() & 0x7FFFFFFF) % (screenWidth * (i + 1) / 16 - screenWidth * i / 16 + 1));
            particleY[i] = screenHeight - (0 + ((random.nextInt() & 0x7FFFFFFF) % 33));
            particleDV[i] = (byte) (2 + ((random.nextInt() & 0x7FFFFFFF) % 7));
        }
    }

    /**
     * Sprite 14 and its image are loaded only once. Sprites 30 to 32, 39, 40 and the lock sprite
     * are reloaded on every call. buttonImages must already be an array of at least five slots.
     */
    private static void loadLevelSprites() {
        loadSprites();
        if (animations[14] == null) {
            animations[14] = new Sprite();
            animations[14].load(dataBlock, offsets[14]);
            animations[14].imageIndex = 16;
            loadLevelImage(16, 0);
        }
        for (int i = 30; i <= 32; i++) {
            animations[i] = new Sprite();
            animations[i].load(dataBlock, offsets[i]);
        }
        for (int i = 32; i <= 34; i++) {
            loadLevelImage(i, 0);
        }

        // These three actors start at the right screen edge. currentMenu is centred for a
        // 134-pixel-wide element.
        boss = new Actor(190, screenWidth << 10, 0, 30, 32, 1);
        centerSprite = new Actor(190, screenWidth << 10, 0, 31, 33, 1);
        optionsScene = new Actor(190, screenWidth << 10, 0, 32, 34, 1);
        boss.start();
        centerSprite.start();
        optionsScene.start();
        animations[39] = new Sprite();
        animations[39].load(dataBlock, offsets[39]);
        currentMenu = new Actor(190, (screenWidth - 134 >> 1) << 10, 0, 39, 39 + 5, 1);
        currentMenu.start();
        animations[40] = new Sprite();
        animations[40].load(dataBlock, offsets[40]);
        bottomSprite = new Actor(190, 0, 0, 40, 40 + 5, 1);
        bottomSprite.start();
        lockSprite = new Sprite();
        lockSprite.load(dataBlock, offsets[35]);

        loadLevelImage(40, 0);
        lockSprite.imageIndex = 40;

        // A missing image is ignored, which leaves its field null.
        try {
            if (cursorImage == null) {
                cursorImage = Image.createImage("/lock.png");
            }
            if (buttonImages[0] == null) {
                buttonImages[0] = Image.createImage("/check.png");
                buttonImages[1] = Image.createImage("/back.png");
                buttonImages[2] = Image.createImage("/pause.png");
                buttonImages[3] = Image.createImage("/cancel.png");
                buttonImages[4] = Image.createImage("/play.png");
            }
        } catch (Exception e) {
        }

        releaseSprites();
        elapsedMillis();
    }

    /**
     * debrisX, debrisY and debrisKind must already hold at least 128 entries.
     */
    private static void initDebris() {
        hasStars = true;
        for (int i = 0; i < 128; i++) {
            initDebrisItem(i, true);
        }
    }

    /**
     * With full true the item is placed anywhere in the camera view above the HUD strip. With full
     * false only its kind is re-rolled and its position is kept.
     */
    private static void initDebrisItem(int i, boolean full) {
        if (full) {
            debrisX[i] = (short) ((cameraX >> 10) + (0 + ((random.nextInt() & 0x7FFFFFFF) % (screenWidth - 0 + 1))));
            debrisY[i] = (short) ((cameraY >> 10) + (0 + ((random.nextInt() & 0x7FFFFFFF) % (screenHeight - 19 - 0 + 1))));
        }
        // kind in the high nibble, low bit set for three quarters of the items
        debrisKind[i] = (byte) (((0 + (random.nextInt() & 0x7FFFFFFF) % 3) << 4));
        // Rolls 0 to 24 out of the 101 possible values give bit 0.
        debrisKind[i] |= (byte) ((0 + ((random.nextInt() & 0x7FFFFFFF) % 101) < 25) ? 0 : 1);
    }

    /**
     * Snow covers the screen above the 19-pixel strip. flashTimer starts at a negative value
     * between -450 and -225.
     */
    private static void initSnow() {
        hasSnow = true;
        for (int i = 0; i < 90; i++) {
            snowX[i] = (short) (0 + ((random.nextInt() & 0x7FFFFFFF) % (screenWidth - 0 + 1)));
            snowY[i] = (short) (0 + ((random.nextInt() & 0x7FFFFFFF) % (screenHeight - 19 - 0 + 1)));
        }
        flashTimer = -(225 + ((0 + (random.nextInt() & 0x7FFFFFFF) % (450 - 225 + 1))));
    }

    /**
     * The colour is reset to black afterwards, so later drawing does not inherit the fill colour.
     */
    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
    }

    private static void resetSelection() {
        cursorIndex2 = -1;
        currentMode = -1;
        for (int i = 0; i < 3; i++) {
            menuIds[i] = -1;
            menuCodes[i] = -1;
        }
    }

    /**
     * Shifts every slot one step older and drops the oldest. Pushing x onto [a,b,c] gives [x,a,b].
     */
    private static void pushHistory(int i, int[] ids) {
        for (int a = ids.length - 1; a >= 1; a--) {
            ids[a] = ids[a - 1];
        }
        ids[0] = i;
    }

    /**
     * The last slot keeps its old value, so popping [a,b,c] leaves [b,c,c]. Popping an empty slot
     * (-1) returns 3.
     */
    private static int popHistory(int[] ids) {
        int p = ids[0];
        for (int a = 0; a < ids.length - 1; a++) {
            ids[a] = ids[a + 1];
        }
        if (p < 0) {
            p = 3;
        }
        return p;
    }

    /**
     * Switches to a menu mode. It optionally saves the old mode and cursor, resets the list state,
     * sizes the visible rows, runs per-mode setup and counts the selectable items.
     */
    public static void setScreen(int modeNumber, int modeData, boolean pushToHistory) {
        // The menu music starts only once, until resetState clears the flag again.
        if ((modeNumber == 50 || modeNumber == 17) && !menuMusicStarted) {
            stopAllSounds(true);
            allocatePlayer(32768);
            menuMusicStarted = true;
            elapsedMillis();
        }
        // The old mode is pushed before currentMode is overwritten, and the old cursor before
        // cursorIndex2 is overwritten. This keeps the two stacks in step.
        if (pushToHistory) {
            pushHistory(currentMode, menuCodes);
        }
        int pre = currentMode;
        currentMode = modeNumber;

        if (pushToHistory) {
            pushHistory(cursorIndex2, menuIds);
        }
        cursorIndex2 = modeData;

        cellCodes = menuTable[currentMode];
        // XOR with itself sets entryCount to zero, ready for the count at the end of the method.
        entryCount ^= entryCount;
        scrollOffset = 0;
        entryCount2 = 0;

        loadImages("fn" + activeSet + ".png");

        setState(10);
        // Counts how many rows of lineHeight+1 fit after 56+18+lineHeight pixels are reserved. A
        // height of 208 with lineHeight 14 gives 8.
        visibleRows = (screenHeight - 56 - 18 - lineHeight) / (lineHeight + 1);

        if (currentMode == 3 || currentMode == 0) {
            visibleRows++;
        }

        if ((cellCodes[0] & 0x7F) == 80) {
            visibleRows++;
        }

        switch (modeNumber) {
            case 3:
                pressedFlag = false;
                // With no continues left, item 1 gets bit 0x80 and is therefore not counted.
                if (continues != 0) {
                    menuTable[3][1] &= ~0x80;
                } else {
                    menuTable[3][1] |= 0x80;
                }

                if (pendingSave) {
                    pendingSave = false;
                    queueSound(32768, -1);
                }
                if (enabled == null) {
                    loadTextResource();
                }
                break;
            case 4:
                showList(37);
                entryMode = 1;
                break;
            case 6:
                queueStopSound(32771);
                dirty = false;
                if (cellFlags == null) {
                    cellFlags = new byte[cellCodes.length];
                }

                // If flagBits bit 0 is set, every item gets 2. Otherwise a non-zero currentLevel2
                // also gives every item 2. Failing both, items up to limitIndex get 1 and later
                // items get 0, so limitIndex 2 enables items 1 and 2.
                for (int i = 1; i < cellCodes.length - 2; i++) {
                    if ((flagBits & 1) != 0) {
                        navDirection = 1;
                    } else {
                        navDirection = currentLevel2;
                    }

                    if ((flagBits & 1) == 0 && i - 1 > limitIndex - 1) {
                        cellFlags[i] = 0;
                    } else {
                        cellFlags[i] = 1;
                    }
                    if ((flagBits & 1) == 1) {
                        Actor.unlockMode = 2;
                    }
                    if (navDirection != 0) {
                        cellFlags[i] = 2;
                    }
                }
                break;
            case 9:
            case 14:
                entryMode = 1;
                break;
            case 10:
                showList(40);
                entryMode = 1;
                break;
            case 12:
                stopFinishedPlayers();
                releaseMenuImages();
                break;
            case 15:
                initStars();
                loadLevelImage(44, 0);
                showEntries(optionsA);
                entryMode = 1;
                // The help page resets to 1 unless this screen was reached from mode 17.
                if (pre != 17) {
                    Actor.helpPage = 1;
                }
                break;
            case 16:
                loadLevelImage(45, 0);
                showEntries(optionsB);
                entryMode = 1;
                break;
            case 17:
                showList(44);
                entryMode = 1;
                break;
            case 18:
                showList(45);
                entryMode = 1;
                break;
            default:
                entryMode = 0;
                break;
        }
        // firstFreeRow stays -1 when every item carries bit 0x80.
        firstFreeRow = -1;

        // count the entries without the 0x80 flag and remember the first one
        for (int i = 1; i <= cellCodes.length - 3; i++) {
            if ((cellCodes[i] & 0x80) == 0) {
                if (firstFreeRow == -1) {
                    firstFreeRow = i;
                }
                entryCount++;
            }
        }

        // Modes 7 and 1 use size 16 and all other modes use 8. innerSize is always 4 less.
        innerSize = (byte) ((defaultDirection = (byte) (currentMode != 7 && currentMode != 1 ? 8 : 16)) - 4);
        baseSize = defaultDirection;
    }

    /**
     * singleEntry is a reused one-slot array, and the text is wrapped to screenWidth-4.
     */
    private static void showList(int textIndex) {
        singleEntry[0] = textIndex;
        loadEntries(singleEntry, screenWidth - 4);
    }

    /**
     * Appends one entryIndex row for each wrapped line of each text, in order. The line count is
     * the break array length minus four, halved, so a 10-element result gives 3 lines. entryIndex
     * must have room for the total.
     */
    private static void loadEntries(int[] idx, int width) {
        entryCount2 = 0;

        for (int i = 0; i < idx.length; i++) {
            int textId = idx[i];
            final int data2 = width;
            int lineHeight = 0;
            short[] res = getLineBreaks(textId, data2);
            Object lastBreak = null;

            int num = (res.length - 2 * 2) / 2;
            for (int b = 0; b < num; b++) {
                entryIndex[entryCount2 + b][0] = idx[i];
                entryIndex[entryCount2 + b][1] = b;
            }
            entryCount2 += num;
        }
    }

    private static void showEntries(int[] idx) {
        loadEntries(idx, screenWidth - 4);
    }

    /**
     * Each text is drawn once, at its first visible line. drawWrapped receives the starting line
     * number and the remaining list height, and later lines of the same text only advance y.
     */
    private static void drawEntries(Graphics g, int x, int y, int width, int lineCount) {
        activeGroup = 0;
        int lastIndex = -1;
        // In mode 15 on state 10 the list is drawn 40 pixels lower.
        if (screenState == 10 && currentMode == 15) {
            y += 40;
        }
        for (int i = scrollOffset; i < scrollOffset + lineCount && i < entryCount2; i++) {
            if (entryIndex[i][0] != lastIndex) {
                lastIndex = entryIndex[i][0];
                drawWrapped(g, entryIndex[i][0], x, y, width, (scrollOffset + lineCount - i) * lineHeight, entryIndex[i][1], entryMode);
            }
            y += lineHeight;
        }
    }

    /**
     * The square is lineHeight-11 pixels plus one, but at least 4; lineHeight 20 gives 10. An
     * active cursor is drawn at screenWidth-2-x*lineHeight+5, an inactive one at x and one pixel
     * lower.
     */
    private static void drawCursor(Graphics g, int y, int x, boolean active) {
        g.setColor(0xF7961C);
        int lineSize = lineHeight - 11 < 3 ? 3 : lineHeight - 11;
        y += 4;
        int rightX = screenWidth - 2 - x * lineHeight + 5;
        lineSize++;
        if (!active) {
            y++;
        }
        g.fillRect(active ? rightX : x, y, lineSize, lineSize);
    }
}
