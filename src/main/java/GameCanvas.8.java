/*
 * Builds and keeps the live object set of a level. It parses a packed byte stream of level
 * entities into Sprite objects or lighter static entries, keeps the sprites ordered by layer, and
 * files them into per-type side lists. It also draws the static entries and saves and restores
 * sprite state. loadLevel runs in two modes: with isInit true it creates objects, boss data and
 * scripts, and with isInit false it only walks the same bytes, marking which sprite sheets and
 * images are used and loading them. Both modes must consume identical byte counts per entity. All
 * state is static and shared with Sprite through its static fields, so the class acts as one
 * global game context.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private static int spriteGroups;

    private static long startTime;
    private static long lastTime;

    private static int fontSizeCode;
    private static Image screenImage;
    private static boolean started;
    private static int tick;
    private static byte HUD_SIZES;
    private static byte selectedItem;
    private static byte state;
    private static byte[][] levelTables;
    private static byte[] levelData;
    private static String[] texts;
    private static byte[] settings;
    private static boolean[] unlocked;
    private static boolean[] completed;
    private static byte[] levelScores;
    private static short[] recordTimes;
    private static int BG_BARS = 0;
    private static Image[] icons;
    private static byte[][] records = new byte[10][];
    private static int[] recordValues = new int[10];
    private static char[] textBuffer;
    private static boolean textReady;
    private static byte[][] mapLayers;
    private static byte[][] tileLayers;
    private static short[][] paths = new short[5][];
    private static byte[][] collisionLayers;
    private static boolean running;
    private static boolean soundLoaded = false;
    private static boolean soundOn = true;
    private static boolean allowRepeat = true;
    private static boolean debugCollision = false;

    private static Player[] players = new Player[8];
    private static int[] playerHandles = new int[8];
    private static int[] playerHandles2 = new int[8];

    public static int[] keyStates;
    public static int currentScore;
    public static GameCanvas instance;
    private static Display display;
    public static int screenWidth;
    public static int screenHeight;
    private static BC midlet;
    public static boolean dirty;
    static int cameraEnabled;
    private static int[] cameraOffsetsX;
    private static int[] cameraOffsetsY;
    private static int[] particleY;
    static Image[] images;
    /**
     * Indexed by sprite sheet index. A live Sprite is built only when the entry is true or the
     * index is negative; otherwise the object is stored as a static entry.
     */
    private static boolean[] tileSolid;
    static final byte[] animTable;

    private static byte[] dataBlock;
    private static int[] offsets;
    static int spriteTotal;
    /**
     * Live sprites ordered by ascending layer, with the first spriteTotal slots in use; addSprite
     * refuses any beyond 250.
     */
    static Sprite[] sprites;
    static int bulletCount;
    /**
     * Side list of type 50 sprites, capped at 50 by addSprite; it holds the same objects as
     * sprites.
     */
    static Sprite[] bulletSprites;
    static int bulletCount2;
    /**
     * Side list of type 60 sprites, capped at 3 by addSprite.
     */
    static Sprite[] enemies;
    static int effectCount;
    /**
     * Side list shared by types 10, 11, 16, 21, 31 and 97, capped at 100.
     */
    static Sprite[] effectSprites;
    static int doorTotal;
    /**
     * Side list of sprites whose type is 100 to 115.
     */
    static Sprite[] doors;
    static int exitTotal;
    /**
     * Side list of type 22 sprites, capped at 3.
     */
    static Sprite[] exitSprites;
    /**
     * Parallel arrays describing static entries: sheet index, frame, flags and pixel position.
     * drawSprite reads slot i of each.
     */
    private static byte[] entryTypes;
    private static byte[] entryLayers;
    static byte[] entryFlags;
    static short[] entryX;
    private static short[] entryY;
    /**
     * While set, addSprite parks new sprites in deferredSprites unsorted, without counting them in
     * spriteTotal or adding them to the side lists.
     */
    private static boolean deferSprites;
    private static int deferCount;
    private static Sprite[] deferredSprites;
    static Sprite player;
    static Sprite cameraSprite;
    /**
     * Camera origin in the same fixed-point units as sprite positions (10 fraction bits);
     * drawSprite shifts right by 10 to get pixels.
     */
    static int cameraX;
    static int cameraY;
    static int mapWidth;
    static int mapHeight;
    /**
     * Sprite sheets by sheet index, filled lazily by the non-init pass of loadLevel from dataBlock
     * at offsets[index].
     */
    static SpriteSheet[] animations;
    /**
     * Packed entity stream parsed by loadLevel, with the entity count at offset 2.
     */
    private static byte[] levelBytes3;
    private static short gameMode;
    static boolean bonusCollected;
    static boolean bonusReady;
    private static boolean exitOpen;
    /**
     * Set by a type 102 entity; after the entity loop it changes flags on types 90 and 91 and
     * triggers Sprite.applyBossMode.
     */
    static boolean bossMode;
    private static boolean checkpointReached;
    /**
     * The type 104 entity whose position anchors the two walls added at the end of loadLevel.
     */
    private static Sprite currentSprite;
    /**
     * Image index that the non-init pass of loadLevel never reloads or clears.
     */
    private static int lastX;
    private static int drawParam;
    /**
     * When set, used image slots are nulled before loadImage runs for them.
     */
    private static boolean flushImages;
    static Sprite hpBar;
    static Sprite messageSprite;
    static Sprite bossIcon;
    private static boolean hasStars;
    private static boolean hasSnow;
    private static boolean pressedFlag;

    /**
     * Registers a new object and returns whether it was accepted; null is rejected, and so is any
     * live sprite once 250 exist.
     */
    static boolean addSprite(Sprite s) {
        if (s == null) {
            return false;
        }
        // sprites whose sheet is not loaded are kept as static entries
        if (s.sheetIndex >= 0 && !tileSolid[s.sheetIndex]) {
            // Positions go from fixed point to pixels by dropping the 10 fraction bits, e.g. x
            // 102400 becomes 100. The result of addEntry is returned and the Sprite itself is not
            // kept.
            return addEntry((byte) s.sheetIndex, (byte) s.action, (byte) s.imageIndex, (short) (s.x >> 10), (short) (s.y >> 10), s.layer);
        } else if (spriteTotal == 250) {
            return false;
        } else if (deferSprites) {
            // Deferred sprites skip the layer sort and all the per-type side lists below.
            deferredSprites[deferCount++] = s;
            return true;
        } else if (spriteTotal == 0) {
            sprites[0] = s;
        } else if (sprites[spriteTotal - 1].layer >= s.layer) {
            // keep the list sorted by layer
            int i;
            // Finds the first sprite whose layer is not lower than the new one, so a new sprite
            // lands before existing sprites of the same layer. For example, layers 1,2,2,5 with a
            // new 2 give i = 1. Stopping at spriteTotal - 1 is enough because the last sprite is
            // already known to qualify.
            for (i = 0; i < spriteTotal - 1 && sprites[i].layer < s.layer; i++) ;
            // Shifts the tail right by one, starting from the end so no element is overwritten
            // before it moves; slot spriteTotal must exist in the array.
            for (int j = spriteTotal; j >= i + 1; j--) {
                sprites[j] = sprites[j - 1];
            }
            sprites[i] = s;
        } else {
            // A layer strictly higher than the last sprite's just appends, which keeps the order.
            sprites[spriteTotal] = s;
        }
        // Counted only once the sprite is placed in the sorted list; the side lists below hold the
        // same object a second time.
        spriteTotal++;
        // Type-based side lists let callers scan only the relevant sprites. The bullet, enemy,
        // effect and exit lists stop growing at 50, 3, 100 and 3 entries, while the sprite stays
        // in the main list.
        if (s.type == 50) {
            Sprite sprite = s;
            if (sprite != null && bulletCount != 50) {
                bulletSprites[bulletCount++] = sprite;
            }
        }
        if (s.type == 60) {
            Sprite sprite = s;
            if (sprite != null && bulletCount2 != 3) {
                enemies[bulletCount2++] = sprite;
            }
        }
        if (s.type >= 100 && s.type <= 115) {
            Sprite sprite = s;
            if (sprite != null && bulletCount != 50) {
                doors[doorTotal++] = sprite;
            }
        }
        if (s.type == 21 || s.type == 16 || s.type == 11 || s.type == 31 || s.type == 10 || s.type == 97) {
            Sprite sprite = s;
            if (sprite != null && effectCount != 100) {
                effectSprites[effectCount++] = sprite;
            }
        }
        if (s.type == 22) {
            Sprite sprite = s;
            if (sprite != null && exitTotal != 3) {
                exitSprites[exitTotal++] = sprite;
            }
        }

        return true;
    }

    /**
     * Walks every entity record in levelBytes3. With isInit true it builds sprites, static
     * entries, boss data and scripts; with isInit false it only advances the cursor and then loads
     * the sheets and images the records reference.
     */
    private static void loadLevel(boolean isInit) {
        int i = 2;
        // The cursor i moves one byte per readUnsignedByte and two per readUnsignedShort
        // throughout the method.
        short count = readUnsignedByte(levelBytes3, i);
        i++;
        // Reset here because the default branch counts static entries as it creates them.
        Sprite.staticEntryCount = 0;

        // Marks which sprite sheets (45 slots) and images (50 slots) the level references; they
        // are filled in both passes but acted on only when isInit is false.
        boolean[] usedSprites = new boolean[45];
        boolean[] usedImages = new boolean[50];

        short bossExitX = 0;
        for (int ix = 0; ix < count; ix++) {
            short type = readUnsignedByte(levelBytes3, i);
            i++;
            short x = readUnsignedShort(levelBytes3, i);
            i += 2;
            
            short y = readUnsignedShort(levelBytes3, i);
            i += 2;
            
            // The stored y is shifted up by 4 pixels; drawSprite adds the 4 back, so static
            // entries draw at the y given in the record.
            y = (short) (y - 4);
            
            short param;
            short spriteIndex;
            short imageIndex;
            short flags;
            
            // Types 100 to 115 carry no sheet, image, param or flags bytes. They get index -1, so
            // usedSprites and usedImages are left untouched for them.
            if (type < 100 || type > 115) {
                param = readUnsignedByte(levelBytes3, i);
                i++;
                spriteIndex = readUnsignedByte(levelBytes3, i);
                i++;
                imageIndex = readUnsignedByte(levelBytes3, i);
                i++;
                flags = readUnsignedByte(levelBytes3, i);
                i++;
                // Type 97 records carry two extra bytes, read here in both passes so the cursor
                // stays aligned.
                if (type == 97) {
                    bossExitX = readUnsignedShort(levelBytes3, i);
                    i += 2;
                }
                // Types 10 and 11 ignore the stored sheet, image and param, and use sheet 6 and
                // image 8 with param 60 or 6.
                if (type == 10) {
                    spriteIndex = 6;
                    imageIndex = 8;
                    param = 60;
                }
                if (type == 11) {
                    spriteIndex = 6;
                    imageIndex = 8;
                    param = 6;
                }
                // Type 21 with param 75 or 79 is retyped to 16 or 17 before the switch, so it is
                // built by the default branch instead of case 21.
                if (type == 21) {
                    if (param == 75) {
                        type = 16;
                    }
                    if (param == 79) {
                        type = 17;
                    }
                }
                usedSprites[spriteIndex] = true;
                usedImages[imageIndex] = true;
            } else {
                param = 0;
                spriteIndex = -1;
                imageIndex = -1;
                flags = 0;
            }
            // Runs in both passes, before the switch.
            if (type == 105) {
                Sprite.checkpointAbsent = false;
            }
            // Every branch must consume the same bytes whether isInit is true or false; otherwise
            // all following records are misread.
            switch (type) {
                case 0:
                    if (isInit) {
                        // Positions become fixed point with 10 fraction bits, e.g. pixel x 100
                        // becomes 102400.
                        player = new Sprite(0, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        Sprite.player = player;
                        player.resetAnimation();

                        // Places the camera so the player starts three quarters of the way across
                        // the screen and centred in screenHeight minus 19. On a 176 by 208 screen
                        // that is 132 and 94 pixels from the camera origin.
                        cameraX = (player.x - (3 * screenWidth / 4 << 10)) ;
                        cameraY = player.y - ((screenHeight - 19) / 2 << 10);
                        
                        // keep the camera inside the map
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX > mapWidth) {
                            cameraX = mapWidth;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        if (cameraY > mapHeight) {
                            cameraY = mapHeight;
                        }
                        addSprite(player);

                        // The player record has two trailing bytes: a value of 1 in the first sets
                        // flag bit 1, and the second is passed to setup. The non-init branch skips
                        // the same two bytes.
                        if (levelBytes3[i++] == 1) {
                            player.flags |= 1;
                        }
                        Sprite.playerState = 0;
                        player.setup(readUnsignedByte(levelBytes3, i++));
                    } else {
                        i += 2;
                    }
                    break;
                case 1:
                    if (isInit) {
                        cameraSprite = new Sprite(1, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        cameraSprite.flags |= 0x200;
                        addSprite(cameraSprite);
                    }
                    break;
                default:
                    if (isInit) {
                        // A negative sheet index, or a tileSolid entry that is true, gives a live
                        // sprite; anything else becomes a static entry counted in
                        // Sprite.staticEntryCount.
                        if (spriteIndex < 0 || tileSolid[spriteIndex]) {
                            Sprite g = new Sprite(type, x << 10, y << 10, spriteIndex, imageIndex, flags);
                            g.setAction(param);
                            addSprite(g);
                        } else {
                            Sprite.staticEntryCount++;
                            addEntry((byte) spriteIndex, (byte) param, (byte) imageIndex,
                                    x, y, (byte) flags);
                        }
                    }
                    break;
                // The default label comes before these cases in the switch, but Java still matches
                // these types to their own case labels.
                case 10:
                case 11:
                case 31:
                case 70:
                case 97:
                    if (isInit) {
                        Sprite m2 = new Sprite(type, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        if (type == 97) {
                            // A zero bossExitX is treated as none given and stored as -1.
                            if (bossExitX != 0) {
                                m2.vars[1] = bossExitX;
                            } else {
                                m2.vars[1] = -1;
                            }
                            m2.restoreDefaults();

                            // baseHeight is taken from the first type 97 sprite's current
                            // animation and kept for later ones. baseStep is a third of it in
                            // fixed point, e.g. height 30 gives 30720 / 3 = 10240.
                            if (Sprite.baseHeight == 0) {
                                Sprite.baseHeight = animations[m2.sheetIndex].heights[m2.animation];
                            }
                            Sprite.baseStep = Sprite.baseHeight << 10;

                            Sprite.baseStep /= 3;

                        } else {
                            m2.resetAnimation();
                        }
                        m2.setAction(param);
                        addSprite(m2);
                    }
                    break;
                case 12:
                case 13:
                case 75:
                    if (isInit) {
                        Sprite g = new Sprite(type, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        g.setSpeed(0x1000);
                        g.setAction(param);
                        addSprite(g);
                    }
                    break;
                case 21:
                    if (isInit) {
                        // Param packs a variant as param / 6. Variant 10 (params 60 to 65) creates
                        // a type 10 sprite with action 60 instead of a type 21 one.
                        int variant = param / 6;
                        if (variant == 10) {
                            Sprite g = new Sprite(10, x << 10, y << 10, spriteIndex, imageIndex, flags);
                            g.resetAnimation();
                            g.setAction(60);

                            addSprite(g);
                        } else {
                            Sprite m2 = new Sprite(21, x << 10, y << 10, spriteIndex, imageIndex, flags);
                            m2.vars[1] = variant;
                            m2.configure(param);
                            m2.resetAnimation();

                            addSprite(m2);
                        }
                    }
                    break;
                case 25:
                    if (isInit) {
                        Sprite g = new Sprite(25, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        g.resetAnimation();

                        addSprite(g);
                    }
                    break;
                case 30:
                    if (isInit) {
                        // Records of type 30 produce sprites of type 20.
                        Sprite g = new Sprite(20, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        g.setAction(param);
                        addSprite(g);
                    }
                    break;
                case 40:
                    if (isInit) {
                        Sprite g = new Sprite(type, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        // The two bytes after the common fields go to vars[5] and vars[6]; the
                        // cursor skips them outside the isInit check so both passes stay aligned.
                        g.vars[5] = ((int) levelBytes3[i] & 255);
                        g.vars[6] = ((int) levelBytes3[i + 1] & 255);

                        g.setAction(param);
                        addSprite(g);
                    }
                    i += 2;
                    break;
                case 50:
                    // Type 50 reads six bytes in both passes. The first is clamped to 4 for
                    // vars[1] and the health lookup, while rawKind keeps the unclamped value for
                    // animTable and for vars[14] of the boss.
                    short fromX = readUnsignedByte(levelBytes3, i);
                    i++;

                    short rawKind = fromX;
                    if (fromX > 4) {
                        fromX = 4;
                    }
                    short goDown = readUnsignedByte(levelBytes3, i);
                    i++;

                    short range = readUnsignedByte(levelBytes3, i);
                    i++;

                    short startDx = readUnsignedByte(levelBytes3, i);
                    i++;

                    short startDy = readUnsignedByte(levelBytes3, i);
                    i++;

                    short pattern = readUnsignedByte(levelBytes3, i);
                    i++;

                    short range2 = 0;
                    short tileId2 = 0;
                    short tileCount = 0;
                    // Kind 4 records carry five more bytes: range2, one skipped byte, a two-byte
                    // value later used as boss health, and a tile count.
                    if (fromX == 4) {
                        range2 = readUnsignedByte(levelBytes3, i);
                        i++;
                        i++;

                        tileId2 = readUnsignedShort(levelBytes3, i);
                        i += 2;

                        tileCount = readUnsignedByte(levelBytes3, i);
                        i++;
                    }
                    if (isInit) {
                        Sprite m2 = new Sprite(50, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        m2.vars[1] = fromX;
                        m2.resetAnimation();
                        m2.subtype = animTable[rawKind];
                        m2.setMode(1);
                        m2.vars[5] = m2.x;
                        // vars[6] is the start x plus goDown times 8 pixels in fixed point, e.g.
                        // goDown 5 adds 40 << 10 = 40960.
                        m2.vars[6] = m2.x + (goDown << 3 << 10);
                        m2.vars[7] = range * 15;
                        m2.vars[8] = startDx * 15;
                        m2.vars[9] = m2.y;
                        m2.vars[11] = startDy;
                        m2.vars[12] = pattern;
                        m2.prepare();
                        m2.vars[2] = Sprite.healthByKind[fromX];
                        // When dirty is set, health grows by half with integer rounding, e.g. 20
                        // becomes 30 and 5 becomes 7.
                        if (dirty) {
                            m2.vars[2] += m2.vars[2] * 50 / 100;
                        }
                        // Only the first kind 4 sprite seen while Sprite.boss is null becomes the
                        // boss. Its health is replaced by the record value, so the dirty bonus
                        // does not apply to it.
                        if (Sprite.boss == null &&
                                fromX == 4) {
                            Sprite.bossRange = range2;
                            Sprite.bossHealth = tileId2;
                            Sprite.bossTileCount = tileCount;
                            m2.vars[2] = Sprite.bossHealth;
                            m2.vars[14] = rawKind - 4;
                            Sprite.boss = m2;
                        }

                        // vars[16] keeps the starting health after any adjustment.
                        m2.vars[16] = m2.vars[2];
                        addSprite(m2);
                    }
                    break;
                case 90:
                    if (isInit) {
                        Sprite m2 = new Sprite(90, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        m2.setAction(param);
                        // Bit 0x200 is set on types 1, 90 and 91; in boss mode it is cleared again
                        // from type 91 after the loop.
                        m2.flags |= 0x200;
                        addSprite(m2);
                    }
                    break;
                case 91:
                    if (isInit) {
                        Sprite m2 = new Sprite(91, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        m2.setAction(param);
                        m2.flags |= 0x200;
                        addSprite(m2);
                    }
                    break;
                case 96:
                    if (isInit) {
                        Sprite v = new Sprite(96, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        // The type 96 sprite is also kept in Sprite.marker and gets flag bits
                        // 0x300.
                        Sprite.marker = v;
                        Sprite.marker.flags |= 0x300;
                        addSprite(Sprite.marker);
                    }
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                case 115:
                    if (isInit) {
                        // Type 108 always gets flags 3, whatever the record holds.
                        if (type == 108) {
                            flags = 3;
                        }
                        Sprite m2 = new Sprite(type, x << 10, y << 10, -1, -1, flags);
                        m2.setSpeed(0x1000);
                        if (type == 102) {
                            bossMode = true;
                        }
                        // Every type from 100 to 115 reads two bytes into vars[1] and vars[2].
                        // Types 109, 114 and 115 read 1, 4 and 3 more, matching the skips in the
                        // non-init branch.
                        short fromX2 = readUnsignedByte(levelBytes3, i);
                        i++;

                        short arg2 = readUnsignedByte(levelBytes3, i);
                        i++;

                        m2.vars[1] = fromX2;
                        m2.vars[2] = arg2;
                        addSprite(m2);

                        if (type == 110) {
                            exitOpen = true;
                        }
                        if (type == 105) {
                            checkpointReached = true;
                        }
                        if (type == 104) {
                            // Type 104 defines an area from its position and its two bytes, and is
                            // remembered in currentSprite so the walls can be added after the
                            // loop.
                            Sprite.setArea(m2.x, m2.y, m2.vars[1], m2.vars[2]);
                            currentSprite = m2;
                        }
                        if (type == 109) {
                            m2.vars[3] = levelBytes3[i++];

                        }
                        if (type == 114) {
                            bonusCollected = false;
                            bonusReady = false;

                            m2.vars[3] = readUnsignedShort(levelBytes3, i);
                            i += 2;

                            m2.vars[4] = readUnsignedShort(levelBytes3, i);
                            i += 2;

                            // Both values are rounded down to a multiple of 8, e.g. 203 becomes
                            // 200.
                            m2.vars[3] = m2.vars[3] / 8 << 3;
                            m2.vars[4] = m2.vars[4] / 8 << 3;

                        }
                        // Leaves the switch for every type except 115, which reads three more
                        // bytes below.
                        if (type != 115) {
                            break;
                        }
                        m2.vars[3] = readUnsignedByte(levelBytes3, i);
                        i++;
                        m2.vars[4] = readUnsignedByte(levelBytes3, i);
                        i++;
                        m2.vars[5] = readUnsignedByte(levelBytes3, i);
                        i++;

                    } else {
                        // The non-init pass skips exactly the bytes the init branch reads for each
                        // of these types.
                        i += 2;

                        if (type == 109) {
                            i++;
                        }
                        if (type == 114) {
                            i += 4;
                        }
                        if (type == 115) {
                            i += 3;
                        }

                    }
                    break;
                case 120:
                    if (isInit) {
                        Sprite g = new Sprite(type, x << 10, y << 10, spriteIndex, imageIndex, flags);
                        g.resetAnimation();
                        g.setPhase(0);
                        addSprite(g);
                    }
                    break;
            }
        }
        if (isInit) {
            if (bossMode) {
                // In boss mode, type 90 sprites gain flag 0x100 and type 91 sprites lose 0x200
                // before Sprite.applyBossMode runs; the loop covers the first count slots.
                for (int k = 0; k < count; k++) {
                    if (sprites[k] != null) {
                        if (sprites[k].type == 90) {
                            sprites[k].flags |= 0x100;
                        }
                        if (sprites[k].type == 91) {
                            sprites[k].flags &= ~0x200;
                        }
                    }
                }
                Sprite.applyBossMode();
            }

            // Scripts follow the entity records and are read only when isInit is true; the count
            // byte sizes five parallel Sprite arrays indexed by script number.
            Sprite.scriptStart = new short[Sprite.scriptCount = levelBytes3[i++]];
            Sprite.scriptEnd = new short[Sprite.scriptCount];
            Sprite.scriptPathX = new int[Sprite.scriptCount][];
            Sprite.scriptPathY = new int[Sprite.scriptCount][];
            Sprite.scriptCommands = new int[Sprite.scriptCount][][];
            for (int ix = 0; ix < Sprite.scriptCount; ix++) {
                int type = readUnsignedByte(levelBytes3, i);
                i++;
                int x = readUnsignedShort(levelBytes3, i);
                i += 2;
                int y = readUnsignedShort(levelBytes3, i);
                i += 2;
                int firstArg = (int) levelBytes3[i++] & 255;
                int secondArg = (int) levelBytes3[i++] & 255;
                // scriptStart and scriptEnd hold two two-byte values per script, read after the
                // two argument bytes.
                Sprite.scriptStart[ix] = readUnsignedShort(levelBytes3, i);
                i += 2;
                Sprite.scriptEnd[ix] = readUnsignedShort(levelBytes3, i);
                i += 2;
                // Each script gets a sprite with no sheet or image and flags 10, with vars[3]
                // holding its script index.
                Sprite s = new Sprite(type, x << 10, y << 10, -1, -1, 10);
                s.vars[1] = firstArg;
                s.vars[2] = secondArg;
                s.vars[3] = ix;
                addSprite(s);
                

                int pointCount = readUnsignedByte(levelBytes3, i);
                i++;
                Sprite.scriptPathX[ix] = new int[pointCount];
                Sprite.scriptPathY[ix] = new int[pointCount];
                for (int k = 0; k < pointCount; k++) {
                    // Path points are stored in fixed point, like sprite positions.
                    Sprite.scriptPathX[ix][k] = readUnsignedShort(levelBytes3, i) << 10;
                    i += 2;
                    Sprite.scriptPathY[ix][k] = readUnsignedShort(levelBytes3, i) << 10;
                    i += 2;
                }
                short commandCount = readUnsignedByte(levelBytes3, i);
                i++;
                // Each command is six ints: the opcode in slot 0, a two-byte value in slot 1, and
                // opcode-specific fields. Slots an opcode does not read stay 0.
                Sprite.scriptCommands[ix] = new int[commandCount][6];
                for (int k = 0; k < commandCount; k++) {
                    int[] data = Sprite.scriptCommands[ix][k];
                    
                    data[0] = readUnsignedByte(levelBytes3, i);
                    i++;
                    data[1] = readUnsignedShort(levelBytes3, i);
                    i += 2;
                    // Opcode 0 reads a short and a byte, 2 reads a byte and a short, 4 reads a
                    // byte, 6 reads two shorts, and 7 to 17 read one short.
                    switch (data[0]) {
                        case 0:
                            data[3] = readUnsignedShort(levelBytes3, i);
                            i += 2;
                            data[4] = readUnsignedByte(levelBytes3, i);
                            i++;
                            break;
                        case 2:
                            data[2] = readUnsignedByte(levelBytes3, i);
                            i++;
                            data[3] = readUnsignedShort(levelBytes3, i);
                            i += 2;
                            break;
                        case 4:
                            data[4] = readUnsignedByte(levelBytes3, i);
                            i++;
                            break;
                        case 6:
                            data[3] = readUnsignedShort(levelBytes3, i);
                            i += 2;
                            data[5] = readUnsignedShort(levelBytes3, i);
                            i += 2;
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            data[3] = readUnsignedShort(levelBytes3, i);
                            i += 2;
                            break;
                        // Other opcodes carry no extra bytes.
                        default:
                            break;
                    }
                }
            }

        }
        if (!isInit) {
            // Runs before the sheets below are created.
            loadSprites();

            // sheets and images that are always needed
            usedSprites[18] = true;
            usedImages[20] = true;

            usedSprites[14] = true;
            usedImages[16] = true;

            usedSprites[3] = true;
            usedImages[5] = true;

            usedSprites[34] = true;
            usedImages[39] = true;

            // Only sheets that are used and not yet loaded are created, so sheets already in
            // memory survive; each is read from dataBlock at its offsets entry.
            for (int ix = 0; ix < 45; ix++) {
                if (usedSprites[ix] && animations[ix] == null) {
                    animations[ix] = new SpriteSheet();
                    animations[ix].load(dataBlock, offsets[ix]);
                }
            }
            releaseSprites();

            for (int ix = 0; ix < 50; ix++) {
                // Image slots 32 to 34, 40 and lastX are left untouched. Every other slot is
                // loaded with drawParam if used, or set to null if not.
                if ((ix < 32 || ix > 34)) {
                    if (ix != 40) {
                        if (ix != lastX) {
                            if (usedImages[ix]) {
                                if (flushImages) {
                                    images[ix] = null;
                                }
                                loadImage(ix, drawParam);
                            } else {
                                images[ix] = null;
                            }
                        }
                    }
                }
            }
        }

        if (isInit && currentSprite != null) {
            // Walls are placed relative to the type 104 sprite: the left one half a screen to its
            // left, the right one 30 pixels further right. On a 176-pixel-wide screen that is 88
            // and 58 pixels left of it.
            Sprite m = Sprite.leftWall = Sprite.createWall(true, currentSprite.x - (screenWidth >> 1 << 10));
            addSprite(m);
            Sprite m2 = Sprite.rightWall = Sprite.createWall(false, currentSprite.x - ((screenWidth >> 1) - 30 << 10));
            addSprite(m2);
        }
    }

    /**
     * Draws static entry i at its pixel position relative to the camera. The entry's flags are
     * written onto the shared sheet before every draw, because one sheet serves every entry with
     * that sheet index.
     */
    private static void drawSprite(ResourceReader r, int i) {
        int lx = entryX[i] - (cameraX >> 10);
        // Adding 4 undoes the shift applied to y when the level was read.
        int ly = entryY[i] - (cameraY >> 10) + 4;
        byte type = entryTypes[i];
        byte frame = entryLayers[i];

        animations[type].flags = entryFlags[i];
        animations[type].draw(r, frame, 0, lx, ly, 0);
    }

    /**
     * Drops the per-level UI sprites and the selection; the star and snow flags are cleared only
     * for game modes 2 and 1 respectively.
     */
    static void releaseState() {
        if (player != null) {
            player.release();
        }
        pressedFlag = false;
        resetSelection();
        hpBar = null;
        messageSprite = null;
        bossIcon = null;
        if (gameMode == 2) {
            hasStars = false;
        }
        if (gameMode == 1) {
            hasSnow = false;
        }
    }

    /**
     * Works in two passes. The first serializes each sprite into a 100-byte scratch buffer only to
     * add up the lengths, and the second writes into an array of exactly that size. Each sprite's
     * serialize must return its byte count and fit in 100 bytes. Null slots are skipped, and no
     * sprites gives an empty array.
     */
    static byte[] serializeSprites() {
        int size = 0;
        byte[] temp = new byte[100];
        for (int i = 0; i < spriteTotal; i++) {
            if (sprites[i] != null) {
                size += sprites[i].serialize(temp, 0);
            }
        }
        byte[] out = new byte[size];
        int offset = 0;
        for (int i = 0; i < spriteTotal; i++) {
            if (sprites[i] != null) {
                offset += sprites[i].serialize(out, offset);
            }
        }
        return out;
    }

    /**
     * Applies saved state to existing sprites matched by id; null data does nothing.
     */
    private static void restoreSprites(byte[] data) {
        int pos = 0;
        if (data == null) {
            return;
        }
        // Every sprite is first marked missing, and the final loop reads that flag.
        for (int i = 0; i < spriteTotal; i++) {
            if (sprites[i] != null) {
                sprites[i].missing = true;
            }
        }
        // Each record starts with a two-byte id and a type byte, followed by data whose length
        // deserialize returns.
        while (pos < data.length) {
            short id = readUnsignedShort(data, pos);
            pos += 2;

            byte type = data[pos++];
            boolean found = false;
            for (int j = 0; j < spriteTotal; j++) {
                if (sprites[j] != null && sprites[j].id == id) {
                    pos += sprites[j].deserialize(data, pos, true);
                    found = true;
                    // Setting j ends the search at the first matching id.
                    j = spriteTotal;
                }
            }
            
            // A record with no matching sprite is still read into a throwaway sprite, so pos moves
            // past it and later records stay aligned.
            if (!found) {
                Sprite g = new Sprite(type, 0, 0, 0, 0, 0);
                pos += g.deserialize(data, pos, false);
            }
        }
        // Type 97 sprites re-run restoreDefaults unless their missing flag is still set.
        for (int i = 0; i < spriteTotal; i++) {
            if (sprites[i].type == 97 && !sprites[i].missing) {
                sprites[i].restoreDefaults();
            }
        }
    }

}
