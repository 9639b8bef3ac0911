import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all methods share one set of fields no matter which instance is
 * running.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /*
    * Runs the game canvas's splash sequence at startup and at the end, and sets up the static state
    * for the rest of the game. updateSplash counts each splash down. On the first call after
    * resetSplash it loads the image and colors the background from the image's first palette entry.
    * For captioned splashes, a caption wider than the screen must scroll fully off before the next
    * splash may start. Each frame the draw methods share the same static fields: drawBottomBar
    * decides whether the bottom bar exists, drawCaptionBar stacks the caption bar above it, and
    * drawSplashImage centers the image in the space left over. showLinkPrompt parks the sequence in a
    * state that updateSplash skips.
    */

   /**
    * Values for state that have names; run also dispatches on the unnamed states 0, 1, 3, 4, 5,
    * 100 and 101.
    */
   private static final int ST_LOAD_ASSET = 2;
   private static final int ST_MENU = 10;
   private static final int ST_TEXT_BOX = 20;
   private static final int ST_EXIT = 102;
   /**
    * Each of the three charge bars is given Sprite.charge minus 60 times its index. With charge
    * 130 the first two bars reach the bright colour, and the third bar is handed 10.
    */
   private static final int HUD_BAR_SINGLE_MAX = 60;
   /**
    * When true, paint returns before drawing anything, so the screen keeps its previous frame.
    */
   private static boolean exitRequested;
   private static int titleTextId;
   private static int skipTextId;
   private static int backTextId;
   private static boolean captionDone;
   /**
    * Milliseconds left on the current splash; it drops by the elapsed time on each update and can
    * go below zero.
    */
   private static long splashTimeLeft;
   /**
    * Reference point on the splashTimeLeft countdown; the gap between the two is time not yet
    * turned into caption scroll pixels.
    */
   private static long captionTime;
   private static long scrollTimer;
   /**
    * Holds an RGB color, not an index: the splash background fill, read from the current image's
    * palette by loadSplash.
    */
   private static int splashBgColor;
   private static byte splashIndex;
   private static Image splashImage;
   /**
    * Set by resetSplash; the next updateSplash loads the image, restarts the timers and clears it.
    */
   private static boolean splashNeedsLoad;
   private static boolean splashDrawn;
   /**
    * Set once splashCounter reaches the intro or outro count for the state that just ended.
    */
   private static boolean splashesFinished;
   /**
    * Written by drawBottomBar and read by drawCaptionBar, so within a frame the bottom bar must be
    * drawn first or the caption uses the previous frame's layout.
    */
   private static boolean bottomBarVisible;
   /**
    * X position of a scrolling caption; it starts at 2 and drops by one pixel per 30 ms.
    */
   private static int captionScrollX;
   /**
    * Pixel width of the current caption, measured at load and refreshed only for captioned
    * splashes.
    */
   private static int captionWidth;
   private static int activeLanguage;
   /**
    * Values used here: 1 and 3 count against the intro and outro totals, 0 holds between splashes,
    * and 4 makes updateSplash do nothing.
    */
   private static byte splashState;
   private static byte previousSplashState;
   /**
    * Row index into introSteps/introJumpSteps (state 1) or outroSteps/outroJumpSteps (state 3), so it must stay
    * below introSplashCount or outroSplashCount respectively.
    */
   private static int splashCounter;
   private static byte splashImageCount;
   private static byte languageCount;
   /**
    * Splash indices below this value have a caption row and a label; indices at or above it have
    * neither.
    */
   private static byte captionedSplashCount;
   private static byte uncaptionedSplashCount;
   private static byte introSplashCount;
   private static byte outroSplashCount;
   private static String[] splashImageNames;
   private static String[] splashLinks;
   private static String linkUrl;
   /**
    * One row per splash and language, indexed splash * languageCount + activeLanguage; with 3
    * languages, splash 2 in language 1 uses row 7.
    */
   private static byte[][] captionTexts;
   private static boolean[] slotEnabled;
   private static byte[] slotSplashes;
   private static byte[][] textTable;
   private static String[] slotLinks;
   private static byte[] introSteps;
   private static byte[] introJumpSteps;
   private static boolean[] introAutoAdvance;
   private static byte[] outroSteps;
   private static byte[] outroJumpSteps;
   private static boolean[] outroAutoAdvance;
   private static byte[] glyphWidth;
   private static byte[] glyphHeight;
   private static byte[] glyphTop;
   private static byte[] glyphSrcX;
   private static byte[] glyphSrcY;
   private static short[] glyphPartSlot;
   private static byte[] pairGlyph;
   private static byte[] pairOffsetX;
   private static byte[] pairOffsetY;
   private static int imageCount;
   /**
    * Index of the fontImages entry that drawGlyph uses as the font bitmap.
    */
   private static int fontImageIndex = 0;
   private static Image[] fontImages;
   /**
    * Second font header byte; drawLine adds it to the top y to get the glyph baseline, and
    * alignment flag 0x40 shifts text up by it.
    */
   private static int fontBaseline;
   /**
    * Extra pixels added after every glyph's width, giving letter spacing; it is also stored in
    * each line-break record, so changing it forces a re-wrap.
    */
   private static int fontSpacing;
   /**
    * textCache, textCacheWidths and textCacheStrings form a ten-entry cache keyed by the byte that follows a
    * 255 escape: the encoded text, its pixel width and the string it was built from.
    */
   private static byte[][] textCache = new byte[10][];
   private static int[] textCacheWidths = new int[10];
   private static String[] textCacheStrings = new String[10];
   /**
    * Maps glyph index to character, with charCount entries in use; encodeText searches it
    * linearly.
    */
   private static char[] charBuffer;
   /**
    * Set to -1 by allocateBuffers and to 0 once loadFont finishes; it is part of each line-break
    * record's validity check.
    */
   private static int activeSet = -1;
   private static int charCount;
   /**
    * Number of plain glyphs read from the font plus 2, because the read loop starts at 2.
    */
   private static int glyphTotal;
   /**
    * True when the font file starts with the "FAC" header, which enables composed glyphs.
    */
   private static boolean extendedFormat;
   /**
    * Count of composed glyphs (0 for the plain format); each uses two consecutive part slots in
    * pairGlyph, pairOffsetX and pairOffsetY.
    */
   private static int composedGlyphCount;
   /**
    * Advance width for byte 254 and for the space and no-break-space glyphs.
    */
   private static byte spaceWidth;
   /**
    * First font header byte; it sizes the bottom bar in paintState and drives vertical alignment
    * flags 0x20 and 2.
    */
   private static int fontHeight;
   /**
    * Expanded text per lineBreakCache slot, as built by expandText.
    */
   private static byte[][] cachedLines;
   /**
    * Ring of frame ids already scanned by expandText; bit 0x8000 marks frames that contain a 255
    * escape, and cacheCursor cycles modulo 5.
    */
   private static short[] cacheKeys;
   private static int cacheCursor = 0;
   /**
    * Encoded text per frame id, in encodeText's byte format.
    */
   private static byte[][] frames;
   private static byte languageIndex;
   /**
    * Three bands of 17: entries 0–16 hold the pack variant loaded for each pack index, entries
    * 17–33 the first frame slot, and entries 34–50 the frame count.
    */
   private static short[] packTable = new short[51];
   /**
    * Five line-break records laid out as getLineBreaks describes; a two-element record with width
    * -1 is a placeholder that forces recomputation.
    */
   private static short[][] lineBreakCache = new short[5][];
   /**
    * Next slot findCacheSlot evicts, advancing round-robin through 0 to 4.
    */
   private static byte cacheNext = 0;
   private static byte[][] languageNames;
   private static int[] languages;
   private static boolean packLoaded;
   private static boolean saveDisabled = false;
   /**
    * Any nonzero value makes paint draw only the error screen, ahead of every other state.
    */
   private static byte errorCode = 0;
   private static int[] savedKeyMasks = null;
   private static boolean musicEnabled = true;
   private static boolean effectsEnabled = true;
   /**
    * Guards the save-and-close step in hideNotify so it runs only once while this stays true.
    */
   private static boolean soundMuted = false;
   /**
    * Parallel slots: playerTracks[i] holds the track number for players[i], and case 0 of run
    * sets every entry to -1 before any track is played.
    */
   private static Player[] players = new Player[8];
   private static InputStream[] audioStreams = new InputStream[8];
   /**
    * Bits 13 and 14 of each slot's sound id, set by createPlayer, and -1 after stopPlayer.
    */
   private static int[] playerGroups = new int[8];
   /**
    * Per-slot player data, indexed 0 to 7, the same range hideNotify closes: playerTracks holds
    * the sound id assigned to a slot, or -1 when free, and playerPlaysLeft holds how many more
    * plays remain.
    */
   private static int[] playerTracks = new int[8];
   private static int[] playerPlaysLeft = new int[8];
   private static byte activeCount;
   /**
    * Slot of the player currently used for music; -1 when none.
    */
   private static byte musicSlot = -1;
   /**
    * A value of -1 means no track is current; confirming quit in menu 10 resets it to -1.
    */
   private static int currentTrack = -1;
   private static int savedPlayCount;
   private static CanvasWorker worker;
   private static volatile boolean workerStopped = false;
   private static volatile boolean holdSoundWorker = false;
   private static boolean running;
   /**
    * One-slot mailbox read by soundLoop; -1 means empty.
    */
   private static int pendingSound = -1;
   private static int pendingPlayCount = 0;
   private static int pendingStopSound = -1;
   /**
    * Game-key masks; keyPressed queues every mask that contains the pressed key's bit.
    */
   private static int[] keyMasks;
   private static int numberBuffer;
   private static int numberLimit;
   private static long[] keyTimes;
   /**
    * Queued input: keyQueue[i] is pushed into pressedKeys once now reaches keyTimes[i],
    * for the first keyCount entries.
    */
   private static int[] keyQueue;
   private static int keyCount;
   private static byte keyMode;
   private static int inputPos;
   private static final short[] keyCharTable;
   /**
    * Key codes received this frame; run ORs them into keysHeld and then sets pressedKeyCount back
    * to 0 at the end of the frame.
    */
   public static int[] pressedKeys;
   public static int pressedKeyCount;
   private static int cheatFlags;
   public static GameCanvas instance;
   private static Display display;
   private static long nextFrameTime;
   private static long now;
   private static long lastFrameTime;
   /**
    * Bit mask read by run: bits 1 and 2 both set make a frame only sleep and repaint, bit 8 makes
    * the frame wait for bits 1 and 2, and bit 1 keeps the repaint-and-reschedule tail going.
    */
   private static int paintFlags;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Milliseconds since the current splash image was shown; stepSplashImages moves to the next image
    * once this reaches 2000.
    */
   private static long splashImageTime;
   private static Image background;
   /**
    * Number of the splash image being shown, used in the name "spl<n>.png"; a value of -1 makes
    * stepSplashImages load the next image at once instead of waiting 2000 ms.
    */
   private static short splashImageNumber;
   /**
    * Colour read from the current splash file as 0xRRGGBB, or 0 when the read fails before any
    * byte.
    */
   private static int fillColor;
   /** The MIDlet; used to read JAD properties. */
   private static BC midlet;
   private static byte chaptersUnlocked;
   private static byte endingShown;
   public static boolean alternateMode;
   private static int reachedChapter;
   static int totalScore;
   static int attempt;
   static int scoreBonus;
   private static int savedChapter;
   private static int highScoreCount;
   private static int[] highScores;
   private static boolean firstRun;
   /**
    * Selects the paint branch: 0 to 5 for early screens, 10 for menus, 20 for the framed list,
    * 100 for the locking animation, 101 for gameplay.
    */
   private static int screenState;
   private static int previousScreen;
   private static int loadStep;
   /**
    * Assigned 16 when the splash finishes.
    */
   private static int loadStepTotal;
   /**
    * Incremented once per gameTick call and once per updateMenu frame, so it counts ticks rather
    * than milliseconds.
    */
   static long gameTime;
   /**
    * keysHeld is the OR of this frame's pressed keys, and keysPressed keeps only the bits that
    * were not held in the previous frame.
    */
   static int keysHeld;
   /**
    * Key bits read by gameTick: 0x1000 opens screen 12, 0x4000 and 0x10020 drive the text box, and
    * bit 0 acts as the action key.
    */
   static int keysPressed;
   private static int previousKeys;
   /**
    * Frames left during which keysHeld and keysPressed are forced to 0.
    */
   private static int inputDelay;
   private static Image titleImage;
   private static Image[] buttonImages;
   private static Image lockImage;
   private static Sprite titleSprite;
   /**
    * The star field uses 16 parallel entries in starX, starY and starSpeed, updated only while
    * menu 15 is shown and dropped by action 19.
    */
   private static int[] starX;
   private static int[] starY;
   private static byte[] starSpeed;
   private static int[] skyColors;
   /**
    * Four vertical positions filled at load step 0, from three quarters of the screen height down
    * to 0.
    */
   private static int[] heightLevels;
   private static Sprite bottomSprite;
   private static Sprite leftSprite;
   private static Sprite centerSprite;
   private static Sprite optionsScene;
   /**
    * Leftover milliseconds not yet spent on a tick; always below 66 after advanceTicks returns.
    */
   private static long tickRemainder;
   private static RenderContext screenBuffer;
   private static InputStream resourceStream;
   static Image[] images;
   private static int[] crcTable;
   private static byte[] tilesetData;
   private static boolean[] tileUsed;
   private static int tileCount;
   private static byte[] imageHeader;
   private static byte[] imageTrailer;
   private static int tilesetOffset;
   /**
    * Indexed by sprite sheet index. A live Sprite is built only when the entry is true or the
    * index is negative; otherwise the object is stored as a static entry.
    */
   private static boolean[] liveSheets;
   static final byte[] itemOrder;
   private static byte[] dataBlock;
   private static int[] offsets;
   /**
    * Count of the sprites packed at the front of sprites; slots from spriteCount on are null
    * after a removal.
    */
   static int spriteCount;
   /**
    * Live sprites ordered by ascending layer, with the first spriteCount slots in use; addSprite
    * refuses any beyond 250.
    */
   static Sprite[] sprites;
   /**
    * Sprites of kind 50 are also listed here and are removed from this list when they leave
    * sprites.
    */
   static int enemyCount;
   /**
    * Side list of type 50 sprites, capped at 50 by addSprite; it holds the same objects as
    * sprites.
    */
   static Sprite[] enemies;
   /**
    * Count for heroes, which holds the kind 60 sprites.
    */
   static int heroCount;
   /**
    * Side list of type 60 sprites, capped at 3 by addSprite.
    */
   static Sprite[] heroes;
   /**
    * Count for effects, which holds sprites of kinds 21, 16, 11, 31, 10 and 97.
    */
   static int effectCount;
   /**
    * Side list shared by types 10, 11, 16, 21, 31 and 97, capped at 100.
    */
   static Sprite[] effects;
   /**
    * Count for doors, which holds kinds 100 to 115; kind 107 entries here are the only ones gameTick
    * updates.
    */
   static int doorCount;
   /**
    * Side list of sprites whose type is 100 to 115.
    */
   static Sprite[] doors;
   static int markerCount;
   /**
    * Side list of type 22 sprites, capped at 3.
    */
   static Sprite[] markers;
   /**
    * Number of entries used in the parallel decoration arrays below. addDecoration caps it at 400
    * and keeps the entries sorted by ascending depth, so drawWorld can merge them with sprites in a
    * single forward pass.
    */
   static int decorationCount;
   /**
    * Parallel arrays describing static entries: sheet index, frame, flags and pixel position.
    * drawDecoration reads slot i of each.
    */
   private static byte[] decorationSheet;
   private static byte[] decorationFrame;
   static byte[] decorationImage;
   static short[] decorationX;
   private static short[] decorationY;
   private static byte[] decorationDepth;
   /**
    * True while gameTick updates sprites; cleared before the deferred sprites are added at the end
    * of the tick.
    */
   private static boolean deferSprites;
   private static int deferCount;
   private static Sprite[] deferredSprites;
   /** Main player */
   static Sprite player;
   static Sprite cameraSprite;
   /**
    * Top-left of the view in fixed point (pixels << 10); gameTick snaps both to whole pixels after
    * smoothing.
    */
   static int cameraX;
   /**
    * Top-left of the view in fixed point (pixels << 10); gameTick snaps both to whole pixels after
    * smoothing.
    */
   static int cameraY;
   /**
    * Upper bounds for the camera target, in the same units as sprite x, as the HUD bar ratio
    * divides by maxCameraX.
    */
   static int maxCameraX;
   /**
    * Upper bounds for the camera target, in the same units as sprite x, as the HUD bar ratio
    * divides by maxCameraX.
    */
   static int maxCameraY;
   /**
    * Camera offset added once per tick and then multiplied by -3/4, which makes a decaying shake.
    */
   private static int cameraVelX;
   static int cameraVelY;
   /**
    * Sprite sheets by sheet index, filled lazily by the non-init pass of loadLevel from dataBlock
    * at offsets[index].
    */
   static SpriteSheet[] animations;
   static boolean hasLowerLayer;
   /**
    * Packed entity stream parsed by loadLevel, with the entity count at offset 2.
    */
   private static byte[] levelObjects;
   static byte[] savedState;
   private static short levelEffect;
   static byte levelType;
   static boolean bonusCollected;
   static boolean bonusReady;
   /**
    * Pixel range the camera is held inside while bonusReady is set.
    */
   static int clipMinX;
   /**
    * Pixel range the camera is held inside while bonusReady is set.
    */
   static int clipMaxX;
   private static boolean exitOpen;
   /**
    * Set by a type 102 entity; after the entity loop it changes flags on types 90 and 91 and
    * triggers Sprite.applyBossMode.
    */
   static boolean bossMode;
   private static boolean checkpointReached;
   private static int levelIndex;
   static boolean storyMode;
   static boolean hudDirty;
   private static int[] levelFileIds;
   private static int[] defaultKeyMasks;
   /**
    * The type 104 entity whose position anchors the two walls added at the end of loadLevel.
    */
   private static Sprite focusSprite;
   static boolean spritesResetPending;
   static boolean playerArmed;
   /**
    * Buffer height in pixels for each layer; layerBufferRows holds the same height in tile rows.
    */
   // = new int[layerCount]
   private static int[] layerWrapHeights;
   /**
    * Per layer, the number of tile rows held in the layer's buffer.
    */
   private static int[] layerBufferRows;
   /**
    * Per layer, the first tile column held in the buffer; gameTick moves it as the view scrolls.
    */
   private static int[] layerStartX;
   /**
    * Per layer, the first tile row held in the buffer; only layer 0 ever changes it by scrolling.
    */
   private static int[] layerStartY;
   /**
    * Per layer, the ring offset of layerStartX inside the column buffer, kept between 0 and the
    * buffered column count.
    */
   private static int[] layerScrollX;
   /**
    * Per layer, the ring offset of the first row inside the row buffer, kept between 0 and
    * layerBufferRows for that layer.
    */
   private static int[] layerScrollY;
   /**
    * Per-layer tile indices, read unsigned. loadTileset builds images only for tiles that appear
    * here or in overlayTiles.
    */
   static byte[][] layerMaps;
   /** Base tile row offset per layer */
   private static short[] baseRows;
   /**
    * Layer width in tiles, which caps layerStartX, and the last tile row, which caps the buffered
    * rows.
    */
   static short layerTileWidth;
   /**
    * Attribute byte for each tile image; bits 5 to 7 give the collision value read by tileAttrAt
    * and tileFlagAt.
    */
   private static byte[] collisionData;
   /**
    * Layer width in tiles, which caps layerStartX, and the last tile row, which caps the buffered
    * rows.
    */
   static short layerBottom;
   // = baseRows[0]
   static short baseTop;
   /**
    * False forces gameTick to redraw the whole buffer of that layer; set true after each layer is
    * handled.
    */
   private static boolean[] layerDrawn;
   // = new Image[layerCount]
   private static Image[] layerImages;
   // = new Graphics[layerCount]
   private static Graphics[] layerGraphics;
   private static short layerCount;
   // = new short[layerCount]
   private static short[] layerCols;
   // = new short[layerCount]
   private static short[] layerRows;
   private static Image[] tileImages;
   /**
    * Image index that the non-init pass of loadLevel never reloads or clears.
    */
   private static int tilesetImageId;
   private static int weatherType;
   private static int levelPaletteIndex;
   private static int levelObjectCount;
   /**
    * When set, used image slots are nulled before ensureImageLoaded runs for them.
    */
   private static boolean flushImages;
   /**
    * View position in pixels for the layer being handled, after parallax scaling.
    */
   private static int scrollPxX;
   /**
    * View position in pixels for the layer being handled, after parallax scaling.
    */
   private static int scrollPxY;
   private static int curLayer;
   private static byte[] levelData;
   /**
    * Read cursor shared by readUnsigned, loadLevel and readLayerData; loadLevel resets it before
    * it reads.
    */
   private static int levelReadPos;
   /**
    * Number of times finishLayers repeats the main layer horizontally.
    */
   private static int mainLayerRepeats;
   /**
    * Parallax ratio for layers 1 and up, indexed by layer minus one: layer x = camera x * parallaxNumerators
    * / parallaxDenominators.
    */
   private static short[] parallaxNumerators;
   /**
    * Parallax ratio for layers 1 and up, indexed by layer minus one: layer x = camera x * parallaxNumerators
    * / parallaxDenominators.
    */
   private static short[] parallaxDenominators;
   private static boolean hasOverlay;
   private static byte[] overlayTiles;
   private static short overlayX;
   private static short overlayY;
   private static short overlayWidth;
   private static short overlayHeight;
   /**
    * Cycles 0 to 9, one step per tick.
    */
   private static int animStep;
   private static int[] hudColors;
   static Sprite[] hudSprites;
   static Sprite progressBar;
   static Sprite playerMarker;
   static Sprite bossIcon;
   /**
    * Pixel x of the player marker on the HUD bar, and of the second marker.
    */
   private static int hudBarX;
   /**
    * Pixel x of the player marker on the HUD bar, and of the second marker.
    */
   private static int hudAltX;
   /**
    * Counts down to 0 each tick and lifts the HUD bar and markers by that many pixels.
    */
   private static int hudSlideOffset;
   private static int hudMarkerWidth;
   private static int hudMarkerHeight;
   static Sprite dialogSprite;
   private static int[] pulseColors;
   private static int pulseIndex;
   private static boolean helpTextBox;
   /**
    * Text box phase in state 20: 0 opening, 1 shown, 2 closing.
    */
   private static int textBoxPhase;
   /**
    * Open size of the text box, grown to 5 and shrunk to 0, one step per tick.
    */
   private static int textBoxSize;
   private static int[] textBoxTexts;
   private static int textBoxSpeakerId;
   private static int textBoxHeight;
   private static int textBoxStepHeight;
   /**
    * Entries shown per page; listOffset is the first shown entry, and paging stops once
    * listOffset + listHeight reaches entryLineCount.
    */
   private static int listHeight;
   private static int listOffset;
   private static int[] markerX;
   private static int[] markerY;
   private static int textBoxY;
   private static boolean menuMusicStarted;
   private static boolean hasDebris;
   private static int particleColor;
   /**
    * 128 star positions in pixels, moved each tick while hasDebris is set.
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
   /**
    * Row of menuTable for the current mode. Items run from index 1 to length-3, and an item with
    * bit 0x80 set is left out of selectableCount.
    */
   private static int[] menuItems;
   private static int selectableCount;
   private static int menuCursor;
   /**
    * cursorStack and menuStack are three-deep history stacks, newest first, with -1 marking an empty
    * slot.
    */
   private static int[] cursorStack;
   private static int currentMode;
   private static int[] menuStack;
   private static int scrollOffset;
   private static int entryLineCount;
   /**
    * Each row holds a text id and the line number within that text. loadEntries fills one row per
    * wrapped line.
    */
   private static int[][] entryIndex;
   private static int entryAlign;
   private static int[] singleEntry;
   /**
    * Indexed by cursor in the level-select menu, where chapter becomes cursor - 1.
    */
   private static byte[] cellFlags;
   static int fadeColor;
   private static boolean inGame;
   static boolean pendingSave;
   private static int[] optionsA;
   private static int[] endingPages;
   private static int visibleLines;
   /**
    * Cycles from 0 to 15, advancing once per menu frame.
    */
   private static int blinkCounter;
   private static int visibleRows;
   private static int firstSelectableRow;
   /**
    * Set back to itemTextX whenever the cursor changes row.
    */
   private static byte selectedTextX;
   private static byte selectedTextMinX;
   private static byte itemTextX;
   /**
    * Set by the side keys in menus 1 and 7 before the current entry's action runs; action 1 reads
    * it to step the language backward or forward.
    */
   private static boolean cycleBackward;
   /**
    * Indexed by menu id and then by entry. A label with bit 0x80 marks a disabled entry, as
    * action 3 checks for menu 3 entry 1.
    */
   private static int[][] menuTable;
   private static byte[][] menuActions;
   private static int[] frozenHelpPages;
   /**
    * Text ids passed to openTextBox when the action key is pressed in state 101.
    */
   private static int[] wideViewHelpPages;
   private static int[] helpPages;
   /**
    * Reset to -1 by handleAction whenever the current screen is 100.
    */
   private static int loadStage;
   private static SpriteSheet lockSprite;
   private static int[] levelHeadingTextIds;
   private static int[] levelSubheadingTextIds;

   static {
      String[] statsFields = {"bestRank", "s", "notCompleted", "s", "avgScore", "s", "gamesPlayed", "s", "lastPlayed", "s"};
      String[] rankFields = {"rank", "i", "name", "s", "score", "i"};
      (new int[1])[0] = 17409;
      keyMasks = null;
      keyCount = 0;
      keyCharTable = new short[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -1, 0, -4, 0, -26, 0, -61, 0, -62, 0, -59, 0,
            -60, 0, -32766};
      pressedKeyCount = 0;
      nextFrameTime = 0L;
      lastFrameTime = 0L;
      paintFlags = 1;
      // Starting screen size; all splash layout arithmetic below is done against these two fields.
      screenWidth = 132;
      screenHeight = 176;
      splashImageTime = 0L;
      background = null;
      splashImageNumber = -1;
      short[] cosTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
            788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
            173, 139, 104, 69, 34, 0};
      String[] connectionStatus = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
            "Connection error.", "Done."};
      totalScore = 0;
      attempt = 0;
      scoreBonus = 0;
      savedChapter = 0;
      highScoreCount = 0;
      highScores = new int[10];
      firstRun = true;
      loadStep = 0;
      new Random();
      gameTime = 0L;
      keysHeld = 0;
      keysPressed = 0;
      previousKeys = 0;
      inputDelay = 0;
      buttonImages = new Image[5];
      skyColors = new int[]{728865, 2575696, 3971490, 6933461};
      screenBuffer = new RenderContext();
      resourceStream = null;
      images = new Image[50];
      // CRC-32 lookup table
      crcTable = new int[256];
      // Each entry is the byte value n pushed through eight bit-at-a-time CRC-32 rounds with the
      // reflected polynomial, so a CRC can later consume a whole byte per lookup; entry 0 stays 0
      // because no bit is ever set.
      for (int n = 0; n < 256; n++) {
         int crc = n;
         for (int bit = 8; bit > 0; bit--) {
            if ((crc & 1) == 1) {
               // When the low bit is set, shift it out and fold in the polynomial; otherwise only
               // shift. The unsigned >>> keeps a set sign bit from smearing into the value.
               crc = crc >>> 1 ^ 0xedb88320;
            } else {
               crc >>>= 1;
            }
         }
         crcTable[n] = crc;
      }
      tilesetData = null;
      liveSheets = new boolean[]{true, false, false, true, false, false, true, false, false, true, false, true, false, false,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, false, true, true, false, true, true, true};
      itemOrder = new byte[]{5, 2, 1, 3, 6, 9, 10, 4, 7, 8, 11};
      dataBlock = null;
      offsets = null;
      sprites = null;
      enemies = null;
      heroes = null;
      effects = null;
      doors = null;
      markers = null;
      decorationSheet = null;
      decorationFrame = null;
      decorationImage = null;
      decorationX = null;
      decorationY = null;
      decorationDepth = null;
      deferredSprites = new Sprite[128];
      player = null;
      cameraSprite = null;
      levelEffect = 0;
      bonusCollected = false;
      bonusReady = false;
      exitOpen = false;
      bossMode = false;
      checkpointReached = false;
      levelFileIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
      defaultKeyMasks = new int[]{4194308, 16777472, 262160, 1048640, 128, 512, 4096, 16384, 2048, 65568, 1, 1, 67108864};
      spritesResetPending = false;
      playerArmed = false;
      tileImages = null;
      tilesetImageId = 0;
      weatherType = 0;
      levelPaletteIndex = -1;
      levelData = null;
      mainLayerRepeats = 1;
      parallaxNumerators = null;
      parallaxDenominators = null;
      hasOverlay = false;
      hudColors = new int[]{474627, 2191893, 8299567, 2191893, 474627, 474627};
      hudSprites = new Sprite[6];
      hudBarX = 0;
      hudAltX = 0;
      pulseColors = new int[]{10170, 14079, 2776575};
      pulseIndex = 0;
      markerX = new int[3];
      markerY = new int[3];
      menuMusicStarted = false;
      debrisX = new short[128];
      debrisY = new short[128];
      debrisKind = new byte[128];
      snowX = new short[90];
      snowY = new short[90];
      flashTimer = 0;
      menuCursor = -1;
      cursorStack = new int[]{-1, -1, -1};
      currentMode = -1;
      menuStack = new int[]{-1, -1, -1};
      entryIndex = new int[105][2];
      singleEntry = new int[1];
      optionsA = new int[]{81, 82};
      firstSelectableRow = -1;
      menuTable = new int[][]{new int[0], {80, 52, 50, 94, 80}, new int[0],
            {80, 159, 36, 47, 80, 80, 80, 32, 56, 33, 35, 80}, {80, 83, 84}, new int[0],
            {48, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 35, 93}, {32, 52, 50, 34, 80, 93},
            {49, 80, 93}, {39, 80, 93}, {80, 83, 84}, {38, 80, 93}, {41, 46, 42, 32, 56, 43, 33, 35, 93},
            {56, 49, 39, 38, 35, 93}, {87, 35, 93}, {80, 35, 93}, {80, 35, 80}, {80, 83, 84}, {80, 83, 84},
            {41, 80, 93}};
      menuActions = new byte[][]{new byte[0], {0, 28, 13, 15, 0}, new byte[0], {0, 4, 3, 5, 30, 30, 30, 7, 25, 11, 21, 0},
            {0, 22, 23}, {0, 12, 12, 12, 14}, {0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 14},
            {0, 28, 13, 1, 21, 14}, {0, 0, 14}, {0, 0, 14}, {0, 22, 23}, {0, 0, 14},
            {0, 18, 26, 7, 25, 19, 11, 21, 14}, {0, 8, 6, 9, 21, 14}, {0, 24, 19}, {0, 27, 19}, {0, 19, 0},
            {0, 22, 23}, {0, 22, 23}, {0, 0, 29}};
      frozenHelpPages = new int[]{12, 18, 19};
      wideViewHelpPages = new int[]{11, 18, 19};
      helpPages = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 13, 14, 15, 16, 17, 18, 19};
      loadStage = -1;
      lockSprite = null;
      levelHeadingTextIds = new int[]{97, 98, 97, 96, 96, 96, 99, 100, 100, 96, 96, 96, 96, 96};
      levelSubheadingTextIds = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114};
   }

   // Reads the first palette entry (PLTE chunk) of a PNG resource as an RGB color.
   private static int readPaletteColor(String name) {
      // Stays 0 if a read fails before the color bytes. Running past the last chunk makes readInt
      // throw EOFException, and the catch below swallows it, so a missing chunk also yields 0.
      int value = 0;
      DataInputStream stream = null;

      try {
         // Bytes to skip before the next chunk header; 0 at first because the stream sits right
         // after the 8-byte PNG signature skipped below.
         int chunkSkip = 0;
         (stream = openResource(name)).skip(8L);

         // The body reads a chunk's length and the update reads its type, so when the loop exits
         // the stream is at the start of the wanted chunk's data. Each pass first skips the
         // previous chunk's data plus its 4-byte CRC, hence length + 4: a 13-byte chunk sets
         // chunkSkip to 17.
         for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
            stream.skip(chunkSkip);
            chunkSkip = stream.readInt() + 4;
         }

         // Packs the first three data bytes big-endian into 0xRRGGBB form; bytes 0x12, 0x34, 0x56
         // give 0x123456.
         for (int n = 0; n < 3; n++) {
            value = (value << 8) + stream.readUnsignedByte();
         }

         stream.close();
         return value;
      } catch (Exception e) {
         // A failed read still closes the stream it opened.
         try {
            stream.close();
         } catch (Exception e2) {
         }
      }

      return value;
   }

   private static void drawSplashImage(Graphics graphics, byte splash, byte nextArrow) {
      // Both heights follow the font but are capped: fontHeight 8 gives 16 and 24, while
      // fontHeight 10 hits the caps of 18 and 28.
      int barHeight = Math.min(2 * fontHeight, 18);
      int captionHeight = Math.min(3 * fontHeight, 28);
      // With no image loaded nothing is drawn, not even the background fill.
      if (splashImage != null) {
         // A full-screen clip undoes the narrow clips the bar-drawing methods leave set.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(splashBgColor);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // Anchor 3 centers the image on this point, which is the middle of the space left above
         // the bars. On a 176-pixel screen with bars of 18 and 28: caption only gives 74, caption
         // plus bottom bar 65, bottom bar only 79, and no bars 88.
         int imageY;
         if (splash < captionedSplashCount) {
            // Mirrors drawBottomBar's test: a captioned splash reserves room for the bottom bar
            // only when there is a next arrow or non-empty label text.
            if (nextArrow == 0 && splashLinks[splash].compareTo("") == 0) {
               imageY = (screenHeight - captionHeight) / 2;
            } else {
               imageY = (screenHeight - (barHeight + captionHeight)) / 2;
            }
         } else if (nextArrow != 0) {
            imageY = (screenHeight - barHeight) / 2;
         } else {
            imageY = screenHeight / 2;
         }
         graphics.drawImage(splashImage, screenWidth / 2, imageY, 3);
      }
   }

   private static void loadSplash(byte splash) {
      try {
         // The stored name is used as an absolute resource path behind a leading slash; if
         // anything here throws, the previous image, color and width stay in place.
         splashImage = Image.createImage(new StringBuffer().append("/").append(splashImageNames[splash]).toString());
         // The screen behind the image is filled with this palette color.
         splashBgColor = readPaletteColor(splashImageNames[splash]);
         if (splash < captionedSplashCount) {
            // Measured once here so that the per-frame update and draw methods can compare against
            // screenWidth without re-measuring.
            captionWidth = measureLine(captionTexts[splash * languageCount + activeLanguage]);
         }
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void updateSplash(byte splash, boolean advance, long elapsed) {
      // State 4 is set by showLinkPrompt; while it holds, neither the countdown nor the caption
      // moves.
      if (splashState != 4) {
         if (splashNeedsLoad) {
            loadSplash(splash);
            if (splash < captionedSplashCount) {
               // Captioned splashes run 3 s with scrolling held back for the first 1.5 s, because
               // captionTime 1500 minus splashTimeLeft 3000 stays negative until 1500 ms have
               // passed; other splashes run 2 s.
               splashTimeLeft = 3000L;
               captionTime = 1500L;
            } else {
               splashTimeLeft = 2000L;
            }
            splashNeedsLoad = false;
            // Returns to the state that was saved when the previous splash advanced.
            splashState = previousSplashState;
            splashDrawn = false;
         }
         splashTimeLeft -= elapsed;
         // Captions wider than the screen scroll left one pixel every 30 ms
         if (splash < captionedSplashCount && captionWidth >= screenWidth) {
            // Integer division truncates toward zero, so any gap under 30 ms in either direction
            // gives 0 steps. Example: captionTime 1440 and splashTimeLeft 1375 leave a 65 ms gap,
            // which gives 2 steps with 5 ms over; the caption moves 2 pixels and captionTime
            // becomes 1380, carrying the 5 ms into the next frame.
            int steps = (int) (captionTime - splashTimeLeft) / 30;
            long remainder = (captionTime - splashTimeLeft) % 30L;
            if (steps >= 1) {
               captionScrollX -= steps;
               if (captionWidth + captionScrollX >= 0) {
                  captionTime = splashTimeLeft + remainder;
               } else {
                  // The text's right edge has passed x 0, so the caption is fully off screen.
                  // Zeroing splashTimeLeft lets the splash end now, and captionTime -1500
                  // recreates the opening 1.5 s pause before scrolling starts again from x 2 if
                  // the caller does not advance.
                  captionScrollX = 2;
                  splashTimeLeft = 0L;
                  captionTime = -1500L;
                  captionDone = true;
               }
            }
         } else {
            // Captions that fit on screen, and splashes without a caption, never hold back the
            // advance.
            captionDone = true;
         }
         // A scrolling caption counts as done only after it leaves the screen, so its splash can
         // run past the 3 s countdown; without the advance flag the splash just keeps running.
         if (advance && captionDone && splashTimeLeft <= 0L) {
            // The ending state is saved so the next load restores it; splashState stays 0 until
            // that load.
            previousSplashState = splashState;
            splashState = 0;
            splashCounter++;
            // Only states 1 and 3 are counted: with introSplashCount 3, the intro is marked
            // finished on the third advance.
            switch (previousSplashState) {
               case 1:
                  if (splashCounter >= introSplashCount) {
                     splashState = 0;
                     splashesFinished = true;
                  }
                  break;
               case 3:
                  if (splashCounter >= outroSplashCount) {
                     splashState = 0;
                     splashesFinished = true;
                  }
                  break;
               default:
                  break;
            }
            // The next splash is loaded on the following update, not in this one.
            resetSplash();
         }
      }
   }

   private static void resetSplash() {
      // The next updateSplash reloads the image and restarts both timers, and the caption restarts
      // 2 pixels in from the left edge.
      splashNeedsLoad = true;
      captionDone = false;
      captionScrollX = 2;
   }

   private static void drawCaptionBar(Graphics graphics, byte splash) {
      int captionHeight = Math.min(3 * fontHeight, 28);
      if (splash < captionedSplashCount) {
         int barY;
         // With fontHeight 8 on a 176-pixel screen, the caption bar spans y 136 to 159 above a
         // 16-pixel bottom bar, or starts at 152 without one.
         if (bottomBarVisible) {
            barY = screenHeight - (captionHeight + Math.min(2 * fontHeight, 18));
         } else {
            barY = screenHeight - captionHeight;
         }
         // The clip keeps scrolling text inside the bar, and it stays set after this method
         // returns.
         graphics.setClip(0, barY, screenWidth, captionHeight);
         graphics.setColor(10994376);
         graphics.fillRect(0, barY, screenWidth, captionHeight);
         graphics.setColor(856089);
         // One-pixel border lines on the bar's top and bottom rows.
         graphics.drawLine(0, barY, screenWidth, barY);
         graphics.drawLine(0, barY + captionHeight - 1, screenWidth, barY + captionHeight - 1);
         // A caption narrower than the screen is centered and never scrolls. Its top sits a third
         // of the bar height down, less 2: barY 136 with height 24 gives y 142.
         if (captionWidth < screenWidth) {
            drawLine(graphics, captionTexts[splash * languageCount + activeLanguage], screenWidth / 2, barY + Math.min(3 * fontHeight, 28) / 3 - 2, 17);
            return;
         }
         // A wider caption is drawn from the moving captionScrollX kept by updateSplash, at the
         // same height.
         drawLine(graphics, captionTexts[splash * languageCount + activeLanguage], captionScrollX, barY + Math.min(3 * fontHeight, 28) / 3 - 2);
      }
   }

   private static void drawBottomBar(Graphics graphics, byte splash, byte nextArrow) {
      int barHeight = Math.min(2 * fontHeight, 18);
      // Only captioned splashes with a non-empty link count as linked; for the others,
      // splashLinks is never read.
      boolean hasLink = splash < captionedSplashCount && splashLinks[splash].compareTo("") != 0;
      // Recording the hidden state here also lets drawCaptionBar drop the caption to the bottom of
      // the screen.
      if (nextArrow == 0 && !hasLink) {
         bottomBarVisible = false;
      } else {
         bottomBarVisible = true;
         int barY = screenHeight - barHeight;
         graphics.setClip(0, barY, screenWidth, barHeight);
         graphics.setColor(7804174);
         graphics.fillRect(0, barY, screenWidth, barHeight);
         if (nextArrow != 0) {
            // The x is screenWidth minus twice the text's width: 132 - 2 * 10 = 112 for a
            // 10-pixel-wide ">>".
            byte[] arrows = encodeText(">>");
            drawLine(graphics, arrows, screenWidth - 2 * measureLine(arrows), barY + 2, 16);
         }
         // The link only decides whether a line appears here; the text drawn is the skipTextId
         // entry, not splashLinks[splash].
         if (hasLink) {
            drawText(graphics, skipTextId, 8, barY + 4, 16);
            return;
         }
      }
   }

   private static void showLinkPrompt(String url) {
      // Saves the current state before entering state 4, which updateSplash skips, so the splash
      // timers freeze; the link itself is kept in linkUrl.
      previousSplashState = splashState;
      splashState = 4;
      linkUrl = url;
   }

   /*
    * Holds a bitmap font, text tables and a small text-layout cache as static state for a canvas.
    * loadFont reads glyph metrics into parallel arrays indexed by glyph index and registers each
    * character in charBuffer. loadImages loads the font bitmap into fontImages. encodeText turns
    * strings into glyph-index bytes, which drawLine, measureRange and getLineBreaks consume. Byte 255
    * is an escape: the next byte picks an entry that cacheLine encodes from getKeyChar, and
    * expandText splices those entries into frames before getLineBreaks stores wrap points in the
    * five-slot lineBreakCache table chosen by findCacheSlot. The font must be loaded before any text is
    * encoded, because encodeText looks characters up in charBuffer.
    */

    private static void loadTextResource() {
        try {
            // The stream is sequential, so every read must match the resource layout in order; the
            // first seven values are header fields that are read and discarded.
            DataInputStream stream;
            (stream = openResource("gmg2")).readByte();
            stream.readUTF();
            stream.readByte();
            stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            // languageCount is the number of cells per row, splashImageCount sizes splashImageNames, and
            // captionedSplashCount is the number of rows; each row stores an image name, a label, then
            // languageCount cell strings.
            languageCount = stream.readByte();
            splashImageCount = stream.readByte();
            captionedSplashCount = stream.readByte();
            splashImageNames = new String[splashImageCount];
            splashLinks = new String[captionedSplashCount];
            // captionTexts is a flattened grid: row i, column c is at i * languageCount + c, so with
            // languageCount = 3, row 2 fills entries 6 to 8.
            captionTexts = new byte[languageCount * captionedSplashCount][];
            for (int i = 0; i < captionedSplashCount; i++) {
                splashImageNames[i] = stream.readUTF();
                splashLinks[i] = stream.readUTF();
                for (int col = i * languageCount; col < (i + 1) * languageCount; col++) {
                    captionTexts[col] = encodeText(stream.readUTF());
                }
            }
            // uncaptionedSplashCount extra image names are stored after the row names, from index captionedSplashCount
            // onward; splashImageCount must cover captionedSplashCount + uncaptionedSplashCount, or the exception ends
            // loading through the catch below.
            uncaptionedSplashCount = stream.readByte();
            for (int extra = captionedSplashCount; extra < captionedSplashCount + uncaptionedSplashCount; extra++) {
                splashImageNames[extra] = stream.readUTF();
            }
            textTable = new byte[3 * languageCount][];
            slotEnabled = new boolean[3];
            slotSplashes = new byte[3];
            slotLinks = new String[3];
            // Reads up to three optional extra rows into textTable using the same flattened layout;
            // the first disabled row clears the rest and sets i to 4 to end the loop, so nothing
            // more is read for those rows.
            for (int i = 0; i < 3; i++) {
                slotEnabled[i] = stream.readBoolean();
                if (slotEnabled[i]) {
                    slotLinks[i] = stream.readUTF();
                    // The splash index byte is present in the stream only when the row's link
                    // compares equal to the empty string.
                    if (slotLinks[i].compareTo("") == 0) {
                        slotSplashes[i] = stream.readByte();
                    }
                    for (int col = i * languageCount; col < (i + 1) * languageCount; col++) {
                        textTable[col] = encodeText(stream.readUTF());
                    }
                } else {
                    for (int col = i + 1; col < 3; col++) {
                        slotEnabled[col] = false;
                    }
                    i = 4;
                }
            }
            // introSplashCount records of (introSteps, introJumpSteps, introAutoAdvance) follow, stored in parallel arrays that
            // paintState state 1 indexes by splashCounter.
            introSteps = new byte[introSplashCount = stream.readByte()];
            introJumpSteps = new byte[introSplashCount];
            introAutoAdvance = new boolean[introSplashCount];
            for (int i = 0; i < introSplashCount; i++) {
                introSteps[i] = stream.readByte();
                introJumpSteps[i] = stream.readByte();
                introAutoAdvance[i] = stream.readBoolean();
            }
            // outroSplashCount records of (outroSteps, outroJumpSteps, outroAutoAdvance) follow, used by paintState
            // state 3.
            outroSteps = new byte[outroSplashCount = stream.readByte()];
            outroJumpSteps = new byte[outroSplashCount];
            outroAutoAdvance = new boolean[outroSplashCount];
            for (int i = 0; i < outroSplashCount; i++) {
                outroSteps[i] = stream.readByte();
                outroJumpSteps[i] = stream.readByte();
                outroAutoAdvance[i] = stream.readBoolean();
            }
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drops every table built by loadTextResource, plus splashImage and linkUrl; paintState states
     * 1 and 3 index introSteps and outroSteps, so they must not be drawn after this until the tables
     * are reloaded.
     */
    private static void releaseTextData() {
        outroAutoAdvance = null;
        outroJumpSteps = null;
        outroSteps = null;
        introAutoAdvance = null;
        introJumpSteps = null;
        introSteps = null;
        slotLinks = null;
        textTable = null;
        slotSplashes = null;
        slotEnabled = null;
        captionTexts = null;
        splashLinks = null;
        splashImageNames = null;
        splashImage = null;
        linkUrl = null;
    }

    /**
     * Draws the overlay for the current splashState; states 1 and 3 read the record at
     * splashCounter and set splashDrawn, and states 2 and 4 paint a bottom bar.
     */
    private static void paintState(Graphics graphics) {
        switch (splashState) {
            case 1:
                drawSplashImage(graphics, introSteps[splashCounter], introJumpSteps[splashCounter]);
                drawBottomBar(graphics, introSteps[splashCounter], introJumpSteps[splashCounter]);
                drawCaptionBar(graphics, introSteps[splashCounter]);
                splashDrawn = true;
                return;
            case 2:
                {
                    drawSplashImage(graphics, splashIndex, (byte) 1);
                    drawCaptionBar(graphics, splashIndex);
                    // The bar is two lines of fontHeight but at most 18 pixels: fontHeight = 7
                    // gives 14, and fontHeight = 12 gives 18, placing the bar at screenHeight -
                    // 18.
                    int barHeight = Math.min(2 * fontHeight, 18);
                    int barY = screenHeight - barHeight;
                    bottomBarVisible = true;
                    // The clip must be reset here, because drawGlyph leaves it set to the last
                    // glyph's rectangle.
                    graphics.setClip(0, barY, screenWidth, barHeight);
                    graphics.setColor(7804174);
                    graphics.fillRect(0, barY, screenWidth, barHeight);
                    // The bar text sits 8 pixels in from the right edge and 4 pixels below the bar
                    // top.
                    drawText(graphics, backTextId, screenWidth - 8, barY + 4, 8);
                    return;
                }
            case 3:
                drawSplashImage(graphics, outroSteps[splashCounter], outroJumpSteps[splashCounter]);
                drawBottomBar(graphics, outroSteps[splashCounter], outroJumpSteps[splashCounter]);
                drawCaptionBar(graphics, outroSteps[splashCounter]);
                splashDrawn = true;
                return;
            case 4:
                {
                    // The dialog box is inset by an eighth of the screen: on a 176x208 screen with
                    // an 18-pixel bar, it starts at (22, 23) and is 132 wide and 147 high.
                    int barHeight = Math.min(2 * fontHeight, 18);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(6250854);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(14149610);
                    graphics.fillRect(screenWidth / 8, (screenHeight - barHeight) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - barHeight / 2);
                    graphics.setColor(856089);
                    // The outline is one pixel smaller than the fill, so its right and bottom
                    // edges land inside the filled area.
                    graphics.drawRect(screenWidth / 8, (screenHeight - barHeight) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - barHeight / 2 - 1);
                    drawWrapped(graphics, titleTextId, screenWidth / 8, (screenHeight - barHeight) / 8 + fontHeight, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - barHeight / 2, 0, 1);
                    int barY = screenHeight - barHeight;
                    graphics.setClip(0, barY, screenWidth, barHeight);
                    graphics.setColor(7804174);
                    graphics.fillRect(0, barY, screenWidth, barHeight);
                    drawText(graphics, backTextId, screenWidth - 8, barY + 4, 8);
                    // The bar shows backTextId at the right edge and skipTextId at x = 8, with
                    // alignment flag 16.
                    drawText(graphics, skipTextId, 8, barY + 4, 16);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The resource's first byte gives the image count; the stream is then closed, and each image i
     * is loaded through loadImage with the same name. A read of -1 at end of stream makes the
     * array size negative, and that exception is swallowed like the others.
     */
    private static void loadImages(String name) {
        try {
            DataInputStream stream;
            imageCount = (stream = openResource(name)).read();
            stream.close();
            // Asks for garbage collection before allocating the image array, so old images can be
            // freed first.
            System.gc();
            fontImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                fontImages[i] = loadImage(name, i, null, false);
            }
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    // A glyph either comes from the font image or is composed of two other glyphs.
    private static void drawGlyph(Graphics graphics, int index, int x, int y) {
        // glyphPartSlot holds the first of two consecutive part slots; each part is drawn recursively
        // at its own x and y offset, so parts can themselves be composed.
        if (glyphPartSlot[index] != -1) {
            int pair = glyphPartSlot[index];
            drawGlyph(graphics, pairGlyph[pair], x + pairOffsetX[pair], y + pairOffsetY[pair]);
            pair++;
            drawGlyph(graphics, pairGlyph[pair], x + pairOffsetX[pair], y + pairOffsetY[pair]);
            return;
        }
        int drawX = x;
        // y is the baseline, and glyphTop lifts the glyph above it.
        int drawY = y - glyphTop[index];
        byte width = glyphWidth[index];
        byte height = glyphHeight[index];
        // Source coordinates are masked to 0 to 255, because the font bitmap offsets are stored as
        // unsigned bytes.
        int srcX = glyphSrcX[index] & 0xff;
        int srcY = glyphSrcY[index] & 0xff;
        // Glyphs that are fully off screen or have zero height are skipped.
        if (drawX <= screenWidth && drawY <= screenHeight && drawX + width >= 0 && drawY + height >= 0 && height != 0) {
            // Clipping to the glyph rectangle and drawing the whole font image shifted back by
            // (srcX, srcY) shows only this glyph's cell; anchor 20 is TOP | LEFT.
            graphics.setClip(drawX, drawY, width, height);
            graphics.drawImage(fontImages[fontImageIndex], drawX - srcX, drawY - srcY, 20);
            return;
        }
    }

    private static int getLineWidth(int index) {
        cacheLine(index);
        return textCacheWidths[index];
    }

    private static byte[] getLineData(int index) {
        cacheLine(index);
        return textCache[index];
    }

    /**
     * Re-encodes entry index whenever getKeyChar returns a different string or the cached width is
     * 0, so a zero-width entry is rebuilt on every call. It returns whether the key was unchanged,
     * and an encodeText result of null leaves width 0.
     */
    private static boolean cacheLine(int index) {
        String key;
        boolean same;
        if (!(same = (key = getKeyChar(index)).equals(textCacheStrings[index])) || textCacheWidths[index] == 0) {
            byte[] bytes = encodeText(key);
            textCacheStrings[index] = key;
            textCacheWidths[index] = measureLine(bytes);
            textCache[index] = bytes;
        }
        return same;
    }

    /**
     * Returns the glyph index of c, adding c at the end when it is new: with charCount 11, a new
     * 'A' goes to slot 11, and charCount becomes 12.
     */
    private static int indexOfChar(char c) {
        for (int i = 0; i < charCount; i++) {
            if (charBuffer[i] == c) {
                return i;
            }
        }
        charBuffer[charCount] = c;
        return ++charCount - 1;
    }

    /**
     * Sizes the metric arrays to glyphTotal + composedGlyphCount, so plain and composed glyphs share one
     * index space, and sizes the part arrays at two per composed glyph.
     */
    private static void allocateBuffers() {
        if (glyphTotal != 0) {
            glyphWidth = new byte[glyphTotal + composedGlyphCount];
            glyphHeight = new byte[glyphTotal + composedGlyphCount];
            glyphSrcX = new byte[glyphTotal];
            glyphSrcY = new byte[glyphTotal];
            glyphTop = new byte[glyphTotal + composedGlyphCount];
            fontImages = null;
            imageCount = 0;
            glyphPartSlot = new short[glyphTotal + composedGlyphCount];
            if (extendedFormat) {
                pairGlyph = new byte[composedGlyphCount << 1];
                pairOffsetX = new byte[composedGlyphCount << 1];
                pairOffsetY = new byte[composedGlyphCount << 1];
            }
            charBuffer = null;
            charBuffer = new char[glyphTotal + composedGlyphCount];
            // Seeding '0' to '9' at indices 0 to 9 and '-' at 10 makes an encoded digit byte equal
            // to its numeric value, whatever order the font file lists characters in.
            if (glyphTotal + composedGlyphCount >= 10) {
                // digits and '-' always take the first slots
                for (int i = 0; i < 10; i++) {
                    charBuffer[i] = (char) (i + 48);
                }
                charBuffer[10] = '-';
                charCount = 11;
            }
            activeSet = -1;
            fontImages = null;
            glyphWidth = new byte[glyphTotal + composedGlyphCount];
            glyphHeight = new byte[glyphTotal + composedGlyphCount];
            glyphSrcX = new byte[glyphTotal + composedGlyphCount];
            glyphSrcY = new byte[glyphTotal + composedGlyphCount];
            glyphTop = new byte[glyphTotal + composedGlyphCount];
            glyphPartSlot = new short[glyphTotal + composedGlyphCount];
            if (extendedFormat) {
                pairGlyph = new byte[composedGlyphCount << 1];
                pairOffsetX = new byte[composedGlyphCount << 1];
                pairOffsetY = new byte[composedGlyphCount << 1];
            }
        }
    }

    private static boolean loadFont(int unusedId) {
        String binName = new StringBuffer().append("fn").append(0).append(".bin").toString();
        String pngName = new StringBuffer().append("fn").append(0).append(".png").toString();
        try {
            DataInputStream stream;
            byte first = (stream = openResource(binName)).readByte();
            byte second = stream.readByte();
            spaceWidth = stream.readByte();
            // "FAC" header marks the format with composed glyphs
            if (first == 70 && second == 65 && spaceWidth == 67) {
                extendedFormat = true;
                first = stream.readByte();
                second = stream.readByte();
                spaceWidth = stream.readByte();
            }
            fontBaseline = second;
            fontHeight = first;
            short slot = 0;
            try {
                // Adding 2 and starting the loop at 2 makes it read exactly the stored count of
                // plain glyphs.
                glyphTotal = stream.readShort() + 2;
                if (extendedFormat) {
                    composedGlyphCount = stream.readShort();
                } else {
                    composedGlyphCount = 0;
                }
                allocateBuffers();
                for (int i = 2; i < glyphTotal; i++) {
                    // Each plain record is a char followed by width, height, source x, source y
                    // and top, and -1 in glyphPartSlot marks the glyph as drawn straight from the
                    // bitmap.
                    char ch = stream.readChar();
                    int index = indexOfChar(ch);
                    glyphWidth[index] = stream.readByte();
                    glyphHeight[index] = stream.readByte();
                    glyphSrcX[index] = stream.readByte();
                    glyphSrcY[index] = stream.readByte();
                    glyphTop[index] = stream.readByte();
                    glyphPartSlot[index] = -1;
                }
                for (int i = 0; i < composedGlyphCount; i++) {
                    // Each composed record is a char, width, height and top, then two parts; each
                    // part is a char plus x and y offsets.
                    int index = indexOfChar(stream.readChar());
                    glyphWidth[index] = stream.readByte();
                    glyphHeight[index] = stream.readByte();
                    glyphTop[index] = stream.readByte();
                    glyphPartSlot[index] = slot;
                    for (int k = 0; k < 2; k++) {
                        // A part char is turned into a glyph index through encodeText, so it must
                        // already be registered by an earlier record.
                        pairGlyph[slot] = encodeText(new StringBuffer().append("").append(stream.readChar()).toString())[0];
                        pairOffsetX[slot] = stream.readByte();
                        pairOffsetY[slot] = stream.readByte();
                        slot++;
                    }
                }
            } catch (IOException e) {} catch (Exception e) {}
            loadImages(pngName);
            int spaceIndex = indexOfChar(' ');
            glyphWidth[spaceIndex] = spaceWidth;
            glyphPartSlot[spaceIndex] = -1;
            int nbspIndex = indexOfChar('\u00a0');
            glyphWidth[nbspIndex] = spaceWidth;
            glyphPartSlot[nbspIndex] = -1;
            stream.close();
            System.gc();
        } catch (Exception e) {}
        if (activeSet == -1) {
            activeSet = 0;
        }
        return true;
    }

    /**
     * Walks bytes start to end inclusive, advancing x by each glyph's width plus fontSpacing. Byte
     * 254 only advances by spaceWidth, and a 255 escape draws the cached entry named by the next
     * byte in place and advances by that entry's width.
     */
    private static void drawLine(Graphics graphics, byte[] bytes, int x, int y, int start, int end) {
        int baseY = y + fontBaseline;
        for (; start <= end; start++) {
            int code;
            if ((code = bytes[start] & 0xff) != 255) {
                if (code != 254) {
                    drawGlyph(graphics, code, x, baseY);
                    x += (code & 0xff) == 254 ? (int) spaceWidth : glyphWidth[code & 0xff] + fontSpacing;
                } else {
                    x += spaceWidth;
                }
            } else {
                start++;
                byte sym = bytes[start];
                drawLine(graphics, getLineData(sym), x, y);
                x += getLineWidth(sym);
            }
        }
    }

    /**
     * Vertical flags are checked in order 0x40, 0x20, then 2, and horizontal flags 1 (center) then
     * 8 (right). For example, with flag 1, a 40-pixel line at x = 100 starts at 80. Drawing always
     * begins at index 0, whatever start is passed.
     */
    private static void drawLineAligned(Graphics graphics, byte[] bytes, int x, int y, int start, int end, int align) {
        if ((align & 0x40) != 0) {
            y -= fontBaseline;
        } else if ((align & 0x20) != 0) {
            y -= fontHeight;
        } else if ((align & 2) != 0) {
            y -= fontHeight >> 1;
        }
        if ((align & 1) != 0) {
            x -= measureRange(bytes, 0, end) >> 1;
        } else if ((align & 8) != 0) {
            x -= measureRange(bytes, 0, end);
        }
        drawLine(graphics, bytes, x, y, 0, end);
    }

    private static void drawString(Graphics graphics, String text, int x, int y, int align) {
        drawLine(graphics, encodeText(text), x, y, align);
    }

    private static void drawLine(Graphics graphics, byte[] bytes, int x, int y, int align) {
        drawLineAligned(graphics, bytes, x, y, 0, bytes.length - 1, align);
    }

    private static void drawLine(Graphics graphics, byte[] bytes, int x, int y) {
        drawLine(graphics, bytes, x, y, 0, bytes.length - 1);
    }

    /**
     * A null array, such as encodeText returns for unknown characters, measures as 0.
     */
    private static int measureLine(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        return measureRange(bytes, 0, bytes.length - 1);
    }

    /**
     * Sums widths from start to end inclusive, counting an escape as the width of its embedded
     * entry: glyph widths 5 and 6 with fontSpacing 1, plus a 254 byte, give 6 + 7 + spaceWidth.
     */
    private static int measureRange(byte[] bytes, int start, int end) {
        if (bytes == null) {
            return 0;
        }
        int sum = 0;
        for (; start <= end; start++) {
            int width;
            if ((bytes[start] & 0xff) == 255) {
                start++;
                width = getLineWidth(bytes[start]);
            } else {
                width = (bytes[start] & 0xff) == 254 ? (int) spaceWidth : glyphWidth[bytes[start] & 0xff] + fontSpacing;
            }
            sum += width;
        }
        return sum;
    }

    // Maps characters to glyph indices; 254 is a line break, 255 is followed by an embedded entry id.
    private static byte[] encodeText(String text) {
        char[] chars;
        int length;
        byte[] bytes = new byte[length = (chars = text.toCharArray()).length];
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = chars[i]) == '\n') {
                // Byte 254 is stored as -2, and 255 as -1, in a signed byte.
                bytes[i] = -2;
            } else {
                if (c != '\uffff') {
                    int k;
                    for (k = 0; k < charCount; k++) {
                        if (c == charBuffer[k]) {
                            bytes[i] = (byte) k;
                            break;
                        }
                    }
                    // A character with no glyph makes the whole result null.
                    if (k == charCount) {
                        return null;
                    }
                    continue;
                }
                bytes[i] = -1;
                i++;
                bytes[i] = (byte) chars[i];
            }
        }
        return bytes;
    }

    /**
     * Reverses encodeText: 254 becomes a newline, an escape becomes its key string, and null input
     * gives an empty string.
     */
    private static String decodeText(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        if (bytes == null) {
            return "";
        }
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            if ((bytes[i] & 0xff) == 254) {
                buffer.append('\n');
            } else if ((bytes[i] & 0xff) == 255) {
                i++;
                buffer.append(getKeyChar(bytes[i]));
            } else {
                buffer.append(charBuffer[bytes[i] & 0xff]);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns frames[id] unchanged unless it contains a 255 escape; the result of that scan is
     * remembered in the cacheKeys ring. Frames with escapes are expanded by splicing in each
     * entry's encoded text, and the result is kept in cachedLines at the slot findCacheSlot gives
     * for id.
     */
    private static byte[] expandText(int id) {
        byte[] data = frames[id];
        int i = 0;
        int found;
        while (true) {
            if (i >= cacheKeys.length) {
                int j = 0;
                int hasCode;
                while (true) {
                    if (j >= data.length) {
                        hasCode = 0;
                        break;
                    }
                    if ((data[j] & 0xff) == 255) {
                        hasCode = 1;
                        break;
                    }
                    j++;
                }
                // On a miss, the id is recorded at cacheCursor with 0x8000 set if an escape was
                // seen, overwriting the oldest of five entries.
                cacheKeys[cacheCursor] = (short) id;
                if (hasCode != 0) {
                    cacheKeys[cacheCursor] |= 0x8000;
                }
                cacheCursor = ++cacheCursor % 5;
                found = hasCode;
                break;
            }
            if ((cacheKeys[i] & 0x7fff) == id) {
                found = (cacheKeys[i] & 0x8000) == 32768 ? 1 : 0;
                break;
            }
            i++;
        }
        if (found != 0) {
            int slot = findCacheSlot(id);
            int length = data.length;
            // Each escape pair shrinks the length by 2 and adds the key string's length, which
            // matches its encoded length because encodeText writes one byte per character.
            for (int j = 0; j < data.length; j++) {
                if ((data[j] & 0xff) == 255) {
                    length -= 2;
                    j++;
                    length += getKeyChar(data[j]).length();
                }
            }
            int j = 0;
            byte[] out = new byte[length];
            for (int k = 0; k < data.length; k++) {
                if ((data[k] & 0xff) == 255) {
                    k++;
                    byte[] part = getLineData(data[k]);
                    for (int m = 0; m < part.length; m++) {
                        out[j] = part[m];
                        j++;
                    }
                } else {
                    out[j] = data[k];
                    j++;
                }
            }
            data = out;
            if (cachedLines[slot] != null) {
                // When a slot holds text but no break record, the new text is returned without
                // being stored.
                if (lineBreakCache[slot] == null) {
                    return data;
                }
                byte[] prev = cachedLines[slot];
                int same = 0;
                int sameText;
                if (prev == null) {
                    sameText = 0;
                } else {
                    int len;
                    if ((len = data.length) == prev.length) {
                        same = 1;
                        for (int n = len - 1; n >= 0; n--) {
                            if (data[n] != prev[n]) {
                                same = 0;
                                n = -1;
                            }
                        }
                    }
                    sameText = same;
                }
                // Identical text keeps the existing break record; otherwise the text is stored and
                // the record is reset to a placeholder with width -1 so getLineBreaks recomputes.
                if (sameText != 0) {
                    return data;
                }
            }
            cachedLines[slot] = data;
            lineBreakCache[slot] = new short[2];
            lineBreakCache[slot][0] = (short) id;
            lineBreakCache[slot][1] = -1;
            return data;
        }
        return data;
    }

    /**
     * Returns null instead of throwing if the read fails.
     */
    private static String readUtfSafe(DataInputStream stream) {
        String text = null;
        try {
            text = stream.readUTF();
        } catch (IOException e) {} catch (Exception e) {}
        return text;
    }

    // Result: id, width, font set, spacing, then pairs of (last index of line, line width).
    private static short[] getLineBreaks(int id, int width) {
        int slot = findCacheSlot(id);
        // The record is recomputed when the slot is empty or when width, activeSet or fontSpacing
        // differ from the stored values.
        if (lineBreakCache[slot] == null || lineBreakCache[slot][1] != width || lineBreakCache[slot][2] != activeSet || lineBreakCache[slot][3] != fontSpacing) {
            // Byte of the space glyph, used to find word boundaries.
            byte spaceByte = encodeText(" ")[0];
            lineBreakCache[slot] = new short[2];
            lineBreakCache[slot][0] = (short) id;
            lineBreakCache[slot][1] = -1;
            byte[] bytes;
            // The output holds four header values plus at most one (end, width) pair per byte,
            // hence 2 * length + 4.
            int[] out;
            (out = new int[((bytes = expandText(id)).length << 1) + 4])[0] = id;
            out[1] = width;
            out[2] = activeSet;
            out[3] = fontSpacing;
            int outCount = 4;
            int lineStart = 0;
            int lineWidth = 0;
            int lastSpace = 0;
            int lastSpaceWidth = 0;
            for (short pos = 0; pos < bytes.length; pos++) {
                // A 254 byte forces a break; the pair stores its own position and the width
                // accumulated before it.
                if ((bytes[pos] & 0xff) == 254) {
                    out[outCount] = pos;
                    outCount++;
                    out[outCount] = lineWidth;
                    outCount++;
                    lineStart = pos + 1;
                    lineWidth = 0;
                    lastSpace = pos;
                    lastSpaceWidth = 0;
                } else {
                    if (bytes[pos] == spaceByte) {
                        lastSpace = pos;
                        lastSpaceWidth = lineWidth;
                    }
                    // Greedy wrap allowing one trailing fontSpacing. With width 20, glyph and space
                    // widths 4 and fontSpacing 1, "ab cd" reaches 25 at 'd', so it breaks at the
                    // space (index 2) with width 10. The next line restarts at index 3 with width
                    // 10.
                    if ((lineWidth += (bytes[pos] & 0xff) == 254 ? (int) spaceWidth : glyphWidth[bytes[pos] & 0xff] + fontSpacing) > width + fontSpacing) {
                        // If no space has been seen since the last break, the line is cut just
                        // before the current glyph and measured from lineStart.
                        if (lastSpace == 0 || outCount > 4 && lastSpace == out[outCount - 2]) {
                            lastSpace = pos - 1;
                            lastSpaceWidth = measureRange(bytes, lineStart, pos - 1);
                        }
                        out[outCount] = lastSpace;
                        outCount++;
                        out[outCount] = lastSpaceWidth;
                        outCount++;
                        lineStart = lastSpace + 1;
                        lineWidth = measureRange(bytes, lineStart, pos);
                    }
                }
            }
            // Appends the final partial line unless the text ended right after a break.
            if (bytes.length > 0 && lineStart != bytes.length) {
                out[outCount] = bytes.length - 1;
                outCount++;
                out[outCount] = lineWidth;
                outCount++;
            }
            // Copies the pairs into a short array of the exact length; values above 32767 would
            // wrap.
            lineBreakCache[slot] = new short[outCount];
            for (int k = 0; k < outCount; k++) {
                lineBreakCache[slot][k] = (short) out[k];
            }
        }
        return lineBreakCache[slot];
    }

    /**
     * Returns the slot whose record starts with id. On a miss, it clears and returns the slot at
     * cacheNext and advances cacheNext modulo 5, so the same index serves both lineBreakCache and
     * cachedLines.
     */
    private static final int findCacheSlot(int id) {
        for (int i = 0; i < 5; i++) {
            if (lineBreakCache[i] != null && lineBreakCache[i][0] == id) {
                return i;
            }
        }
        lineBreakCache[cacheNext] = null;
        byte oldCursor = cacheNext;
        cacheNext = (byte) (++cacheNext % 5);
        return oldCursor;
    }

   /*
    * Holds all game state in static fields, and the constructor must run first because it sets the
    * screen size, the random generator and the key buffers. Text frames are read from resource packs
    * into numbered slots and drawn with anchor math. One save record is kept in a record store. A
    * pool of eight MIDI players is run by soundLoop on its own thread, fed through the one-slot
    * mailboxes pendingSound and pendingStopSound. Main-thread code that touches players first pauses that
    * thread with the holdSoundWorker/workerStopped handshake. Key presses become bitmasks queued for the
    * game, and digit presses also feed a rolling number that can set flag bits.
    */

  // Sets up the text frame table, the pack marks and the text caches
  private static void initPageTables() {
    frames = new byte[163][];
    // Only the first band is reset, so any non-negative languageIndex differs from -1 and forces
    // each pack to load on first use.
    for (int i = 0; i < 17; i++)
    {
      packTable[i] = -1;
    }
    cachedLines = new byte[5][];
    cacheKeys = new short[5];
    for (int i = 0; i < 5; i++)
    {
      // A key of -1 marks an empty cache entry.
      cacheKeys[i] = -1;
    }
  }

  // Loads the index
  private static void loadIndex() {
    try
    {
      // Resource layout: a count byte, then for each entry a UTF string and a byte id.
      DataInputStream stream = openResource("I");
      byte count = stream.readByte();
      languageNames = new byte[count][];
      languages = new int[count];
      for (int i = 0; i < count; i++)
      {
        languageNames[i] = encodeText(readUtfSafe(stream));
        languages[i] = stream.readByte();
      }
      stream.close();
      return;
    }
    catch (Exception e)
    {
      // Any failure leaves whatever was already filled in and is otherwise ignored.
      return;
    }
  }

  // Loads one text pack
  private static void loadPack(int index) {
    // The pack is already in memory for the current variant.
    if (packTable[index] == languageIndex) return;
    try
    {
      DataInputStream inputStream = openResource("PACK" + languageIndex);
      // The pack starts with a table of shorts, one per index. Index 3 skips 6 bytes and reads the
      // short at bytes 6–7, and that offset is then skipped from byte 8 onward.
      inputStream.skip(index << 1);
      int offset = inputStream.readShort();
      inputStream.skip(offset);
      short startIndex = 0;
      short frameCount = 0;
      // A truncated header leaves start and count at 0, so no frames load but the index is still
      // marked loaded below.
      try
      {
        startIndex = inputStream.readShort();
        frameCount = inputStream.readShort();
      }
      catch (IOException ignored)
      {
      }
      catch (Exception e)
      {
      }
      packTable[index + 17] = startIndex;
      packTable[index + 34] = frameCount;
      // Frames go into consecutive global slots starting at startIndex.
      for (int id = 0; id < frameCount; id++)
      {
        frames[startIndex] = encodeText(readUtfSafe(inputStream));
        startIndex++;
      }
      inputStream.close();
      System.gc();
      // Marked loaded only after every string was read; an exception earlier leaves the mark
      // unset, so the next call retries.
      packTable[index] = languageIndex;
      if (!packLoaded)
      {
        packLoaded = true;
      }
    }
    catch (Exception e)
    {
    }
  }

  // Draws a text
  private static void drawText(Graphics graphics, int frameIndex, int x, int y, int align) {
    byte[] frameData = frames[frameIndex];
    int last = frameData.length - 1;
    
    // Bit 1 centers and bit 8 right-aligns. Each is applied here by shifting x, then cleared
    // before 0x10 is added. For a 40-pixel-wide frame with center alignment, x=100 becomes 80.
    if ((align & 1) != 0) {
      x -= measureRange(frameData, 0, last) >> 1;
      align &= ~1;
    } else if ((align & 8) != 0) {
      x -= measureRange(frameData, 0, last);
      align &= ~8;
    }
    drawLineAligned(graphics, frameData, x, y, 0, last, align | 0x10);
  }

  // Draws a text over several lines
  private static boolean drawWrapped(Graphics graphics, int index, int x, int y, int maxWidth, int maxHeight, int startLine, int align) {
    byte[] codes = expandText(index);
    // The break table has four header shorts, then an (end index, width) pair per line. A length
    // of 10 gives 3 lines.
    short[] lines = getLineBreaks(index, maxWidth);
    int total = (lines.length - 4) / 2;
    
    if (startLine >= total) return true;
    
    int spacing = fontHeight;
    int position = 0;
    
    // Last y at which another line still fits. With y=0, spacing 12 and maxHeight 36, the limit is
    // 24: lines are drawn at 0, 12 and 24, and after that y=36 stops drawing if lines remain.
    int limit = maxHeight + (y - spacing);
    
    boolean center = false;
    boolean right = false;
    
    if ((align & 1) != 0) {
      center = true;
      x += maxWidth >> 1;
    } else if ((align & 8) != 0) {
      right = true;
      x += maxWidth;
    }
    
    // Resume one character past the end of the line before startLine.
    if (startLine != 0) position = lines[2 * (startLine - 1) + 4] + 1;
    
    for (int currentLine = startLine; currentLine < total; currentLine++) {
      int lineParamIndex = (currentLine << 1) + 4;
      int adjX = 0;
      
      if (center) adjX = lines[lineParamIndex + 1] / 2;
      else if (right) adjX = lines[lineParamIndex + 1];
      
      // Centered and right-aligned lines subtract half or all of their own width from the anchor
      // set above.
      drawLine(graphics, codes, x - adjX, y, position, lines[lineParamIndex]);
      
      y += spacing;
      // The text does not fit: the remaining lines are drawn later
      if (y > limit && currentLine < total - 1) return false;
      
      position = lines[lineParamIndex] + 1;
    }
    
    // True means every remaining line was drawn; false means the caller should continue later from
    // a larger startLine.
    return true;
  }

  // Helper methods
  private static int pageWidth(int frameIndex) {
    return measureLine(frames[frameIndex]);
  }

  // Opens the RecordStore
  private static RecordStore openStore(String name) {
    RecordStore store = null;
    String[] names = null;
    try {
      // If listing fails, names stays null and the code falls through to plain creation below.
      names = RecordStore.listRecordStores();
    } catch (Exception e) {
    }
    
    if (names != null) {
      try {
        int i;
        for (i = 0; i < names.length; ++i) {
          if (names[i].compareTo(name) == 0) {
            store = RecordStore.openRecordStore(name, false);
            break;
          }
        }
        // Name not found among the existing stores, so create it.
        if (i == names.length) {
          store = RecordStore.openRecordStore(name, true);
        }
      } catch (Exception e) {
      }
    }
    
    if (store == null) {
      try {
        store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
      }
    }
    
    try {
      // A new store gets an empty record number 1
      if (store.getNextRecordID() == 1) {
        try {
          for (int i = 0; i < 1; ++i) {
            store.addRecord(new byte[0], 0, 0);
          }
          return store;
        } catch (Exception e) {
          return store;
        }
      }
    } catch (Exception e) {
      return store;
    }
    
    return store;
  }

  private static ByteArrayInputStream readSaveData(final int slot) {
    ByteArrayInputStream result = null;
    
    // Once a write has failed, storage is no longer read and null is returned.
    if (saveDisabled) {
      return null;
    } else {
      RecordStore store = openStore("BOCO");
      try {
        byte[] record;
        // Record 1 holds the whole save.
        if ((record = store.getRecord(1)) != null) {
          result = new ByteArrayInputStream(record);
        }
        store.closeRecordStore();
      } catch (Exception e) {
        // A failed read still closes the store it opened.
        try {
          store.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      return result;
    }
  }

  private static boolean writeSaveData(final int slot, final ByteArrayOutputStream data) {
    if (saveDisabled) {
      return false;
    } else {
      boolean saved = false;
      RecordStore store = null;
      try {
        byte[] bytes = data.toByteArray();
        store = openStore("BOCO");
        // Replaces record 1 as a whole.
        store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
        saved = true;
      } catch (Exception e) {
        // A failed write still closes the store it opened.
        try {
          store.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      
      // A failed write sets saveDisabled, after which both save methods return at once; errorCode
      // records 1 for failure and 0 for success.
      saveDisabled |= !saved;
      errorCode = (byte)(saved ? 0 : 1);
      return saved;
    }
  }

  // Sound control
  private static void stopPlayer(int index) {
    // Clearing the assignment lets allocatePlayer treat the slot as free.
    playerTracks[index] = -1;
    playerGroups[index] = -1;
    closePlayer(index);
    playerPlaysLeft[index] = 0;
    if (index == musicSlot) {
      musicSlot = -1;
    }
  }

  private static void closePlayer(int index) {
    try {
      players[index].close();
      players[index] = null;
    } catch (Exception e) {
    }
    // The slot is cleared even when close threw.
    players[index] = null;
  }

  private static void startPlayer(int index) {
    try {
      ((VolumeControl)players[index].getControl("VolumeControl")).setLevel(100);
      // Volume is forced to 100 before each start; failures, including an empty slot, are ignored.
      players[index].start();
    } catch (Exception e) {
    }
  }

  private static void createPlayer(int index) {
    try {
      // The low 9 bits of the sound id pick the resource and bits 13–14 are kept apart. For 32771
      // (0x8003) the resource is "a3", the bits are 0, and bit 15 marks it as music.
      audioStreams[index] = openResource("a" + (playerTracks[index] & 511));
      playerGroups[index] = playerTracks[index] >> 13 & 3;
      players[index] = Manager.createPlayer(audioStreams[index], "audio/midi");
      players[index].prefetch();
    } catch (Exception e) {
    }
  }

  private static void haltPlayer(int index) {
    try {
      players[index].stop();
    } catch (Exception e) {
    }
    playerPlaysLeft[index] = 0;
  }

  // Pauses the sound thread and waits until it has stopped
  private static void waitForWorker() {
    // holdSoundWorker keeps soundLoop sleeping at the end of its pass; this waits until it reports
    // workerStopped. The caller must clear holdSoundWorker afterwards to let it run again.
    for (holdSoundWorker = true; !workerStopped; ) {
      try {
        Thread.sleep(1L);
      } catch (Exception e) {
      }
    }
  }

  private static int allocatePlayer(int sound) {
    if (soundMuted) {
      return -1;
    } else if (((sound >> 13) & 3) >= 1) {
      return 0;
    } else {
      int freeIndex = -1;
      int idleIndex = -1;
      int i;
      for (i = 0; i < players.length; i++) {
        if (players[i] != null) {
          if (players[i].getState() != Player.STARTED && i != musicSlot) {
            idleIndex = i;
            if (playerTracks[i] == sound) {
              break;
            }
          }
        } else if (freeIndex < 0) {
          freeIndex = i;
        }
      }
      if (i < players.length) {
        return i;
      } else {
        int slot;
        if (freeIndex >= 0) {
          slot = freeIndex;
        } else {
          // No empty slot: the last idle player is evicted and rebuilt.
          slot = idleIndex;
          stopPlayer(idleIndex);
        }
        playerTracks[slot] = sound;
        createPlayer(slot);
        return slot;
      }
    }
  }

  public static void queueSound(int sound, int playCount)
  {
    if (!soundMuted)
    {
      // Busy-waits until soundLoop has taken the previous request, because the mailbox holds only
      // one. playCount is stored in playerPlaysLeft.
      while (pendingSound >= 0) {
        try
        {
          Thread.sleep(1L);
        }
        catch (Exception e) {}
      }
      pendingSound = sound;
      pendingPlayCount = playCount;
    }
  }

  public static void stopAllSounds(boolean includeCurrent)
  {
    if (soundMuted) {
      return;
    }
    // The sound thread is paused before players are closed under it.
    waitForWorker();
    for (int i = 0; i < 8; i++) {
      // The music slot survives unless includeCurrent is set.
      if (((i != musicSlot) || includeCurrent) && (players[i] != null)) {
        stopPlayer(i);
      }
    }
    if (includeCurrent)
    {
      musicSlot = -1;
      currentTrack = -1;
    }
    holdSoundWorker = false;
  }

  private static void queueStopSound(int soundId)
  {
    if ((soundMuted) && (soundId != currentTrack)) {
      return;
    }
    // A stop already waiting for this id is not queued twice.
    if (pendingStopSound == soundId) {
      return;
    }
    while (pendingStopSound >= 0) {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e) {}
    }
    pendingStopSound = soundId;
  }

  private static void haltStartedPlayers()
  {
    // Halts every assigned player that is currently started.
    waitForWorker();
    for (int i = 0; i < 8; i++) {
      if (playerTracks[i] >= 0) {
        if (players[i].getState() == Player.STARTED) {
          haltPlayer(i);
        }
      }
    }
    holdSoundWorker = false;
  }

  public static void soundLoop()
  {
    running = true;
    do
    {
      // Stop requests are handled before new sounds in each pass.
      if (pendingStopSound >= 0) {
        int soundId = pendingStopSound;
        for (int i = 0; i < 8; i++) {
          if ((playerTracks[i] == soundId) && (players[i].getState() == Player.STARTED)) {
            haltPlayer(i);
          }
        }
        pendingStopSound = -1;
      }
      if (pendingSound >= 0) {
        int sound = pendingSound;
        int playCount = pendingPlayCount;
        // Ids with bits 13–14 set are dropped here.
        if (!soundMuted && (sound >> 13 & 3) < 1) {
          activeCount = 0;
          // Counts started players and clears the assignment of empty slots.
          for (int i = 0; i < 8; i++) {
            if (players[i] != null) {
              if (players[i].getState() == Player.STARTED) {
                activeCount++;
              }
            } else {
              playerTracks[i] = -1;
            }
          }
          play:
          {
            // Bit 0x8000 marks music
            boolean isMusic = (sound & 0x8000) != 0;
            // Music plays only while musicEnabled is set and effects only while effectsEnabled is set.
            if ((!isMusic || musicEnabled) && (isMusic || effectsEnabled)) {
              int playing;
              for (playing = 0; (playing < 8) && ((players[playing] == null) || (players[playing].getState() != Player.STARTED)); playing++) {}
              if (playing != 8)
              {
                // An ordinary sound does not interrupt one already playing
                if (!isMusic) {
                  break play;
                }
                // Music halts the first started player and takes over.
                haltPlayer(playing);
              }
              int slot;
              if ((slot = allocatePlayer(sound)) >= 0)
              {
                if (isMusic) {
                  musicSlot = (byte)slot;
                }
                playerPlaysLeft[slot] = playCount;
                startPlayer(slot);
              }
            }
          }
        }
        pendingSound = -1;
      }
      // A stopped player with a nonzero play count counts down and restarts while the count stays above
      // zero. A play count of 3 plays three times; 1 plays once.
      for (int i = 0; i < 8; i++) {
        if ((players[i] != null) && (players[i].getState() != Player.STARTED) && (playerPlaysLeft[i] != 0)) {
          playerPlaysLeft[i] -= 1;
          if (playerPlaysLeft[i] != 0) {
            startPlayer(i);
          }
        }
      }
      if (musicSlot >= 0) {
        players[musicSlot].getState();
      }
      // Signals waitForWorker, then sleeps in 20 ms steps for as long as the main thread holds
      // holdSoundWorker. holdSoundWorker is read once more after workerStopped is cleared, so a wait that
      // began just after the last check still holds this thread before its next pass.
      do {
        workerStopped = true;
        do {
          try
          {
            Thread.sleep(20L);
          }
          catch (Exception e) {}
        } while (holdSoundWorker);
        workerStopped = false;
      } while (holdSoundWorker);
    } while (running);
  }

  private static void setSoundFlags(boolean musicOn, boolean effectsOn)
  {
    // Disabling stops music too; enabling stops only effects.
    stopAllSounds(musicOn ? false : true);
    musicEnabled = musicOn;
    effectsEnabled = effectsOn;
  }

  public static void playDefaultSound()
  {
    queueSound(7, 1);
  }

  // Key handling
  private static int keyIndex(int keyCode) {
    for (int i = 0; i < keyCharTable.length; i++) {
      if (keyCharTable[i] == keyCode) return i;
    }
    // Unknown keys map to position 26, so their bit is 1<<26.
    return 26;
  }

  public final void keyPressed(int keyCode)
  {
    // When both low flag bits are set, any key resumes: players are rebuilt if needed, music
    // restarts, queued keys are dropped, and flags ends as 5.
    if ((paintFlags & 3) == 3) {
      if ((paintFlags & 3) == 3) {
        if (soundMuted) {
          soundMuted = false;
          for (int i = 0; i < 8; i++) {
            if (playerTracks[i] >= 0) createPlayer(i);
          }
          if ((currentTrack >= 0) && (savedPlayCount != 0)) {
            startPlayer(musicSlot);
            // Resumed music gets savedPlayCount as its remaining play count.
            playerPlaysLeft[musicSlot] = savedPlayCount;
          }
          holdSoundWorker = false;
        }
        if (screenState == 101) requestHudRedraw();
        Sprite.clearFlags();
        keyCount = 0;
        if (((screenState == 101) && (Sprite.state == Sprite.PLAYING)) || (currentMode == 15)) {
          queueSound(32771, 1);
        }
        paintFlags = 1;
        paintFlags = 5;
        // Resets the time baseline so the paused period is not counted.
        elapsedMillis();
      }
      return;
    }
    
    // Digit codes switch flags on
    if ((keyCode >= 48) && (keyCode <= 57)) {
      // Keeps the last eight digits typed, modulo numberLimit (10^8). Pressing 1 then 2 gives 12.
      // Either listed value sets a bit in cheatFlags and clears the buffer.
      numberBuffer *= 10;
      numberBuffer += (keyCode - 48);
      numberBuffer %= numberLimit;
      switch (numberBuffer) {
        case 62623848:
          cheatFlags |= 2;
          numberBuffer = 0;
          break;
        case 84832626:
          cheatFlags |= 1;
          numberBuffer = 0;
          break;
      }
    }
    
    int keyBit = 1 << keyIndex(keyCode);
    // Modes 1 and 3 step through introJumpSteps/introSteps or outroJumpSteps/outroSteps at splashCounter. The key at
    // table position 14 (bit 16384) jumps ahead, saves the mode in previousSplashState and sets mode 0;
    // reaching the end sets splashesFinished. Position 12 (bit 4096) shows a non-empty label.
    switch (splashState) {
      case 1:
        if (splashDrawn) {
          if (keyBit == 16384) {
            if (introJumpSteps[splashCounter] != 0) {
              previousSplashState = splashState;
              splashState = 0;
              splashCounter += introJumpSteps[splashCounter];
              if (splashCounter >= introSplashCount) {
                splashesFinished = true;
              } else {
                resetSplash();
              }
            }
          } else if ((keyBit == 4096) && (introSteps[splashCounter] < captionedSplashCount) && (splashLinks[introSteps[splashCounter]].compareTo("") != 0)) {
            showLinkPrompt(splashLinks[introSteps[splashCounter]]);
          }
        }
        break;
      case 2:
        // Modes 2 and 4 return to the mode saved in previousSplashState on key 14.
        if (keyBit == 16384) splashState = previousSplashState;
        break;
      case 3:
        if (splashDrawn) {
          if (keyBit == 16384) {
            if (outroJumpSteps[splashCounter] != 0) {
              previousSplashState = splashState;
              splashState = 0;
              splashCounter += outroJumpSteps[splashCounter];
              if (splashCounter >= outroSplashCount) {
                splashesFinished = true;
              } else {
                resetSplash();
              }
            }
          } else if ((keyBit == 4096) && (outroSteps[splashCounter] < captionedSplashCount) && (splashLinks[outroSteps[splashCounter]].compareTo("") != 0)) {
            showLinkPrompt(splashLinks[outroSteps[splashCounter]]);
          }
        }
        break;
      case 4:
        if (keyBit == 4096) {
          try {
            // The stored link is passed to platformRequest; errors are ignored and exitRequested
            // is set either way.
            midlet.platformRequest(linkUrl);
          } catch (Exception e) {
          }
          exitRequested = true;
        } else if (keyBit == 16384) {
          splashState = previousSplashState;
        }
        break;
    }
    
    if (keyMasks == null) return;
    
    // Each mask containing the key bit is queued with time 0, but only while fewer than 6 keys are
    // held.
    if (keyCount < 6) {
      for (int i = 0; i < keyMasks.length && keyCount < 6; i++) {
        if ((keyMasks[i] & keyBit) > 0) {
          synchronized (keyQueue) {
            keyQueue[keyCount] = keyMasks[i];
            keyTimes[keyCount] = 0;
            keyCount++;
          }
        }
      }
    }
  }

  public final void keyRepeated(int keyCode) { }

  public final void keyReleased(int keyCode) {
    if (keyMode != 0 && keyMasks != null) {
      int keyBit = 1 << keyIndex(keyCode);
      
      // Removes every queued mask containing the released bit and shifts later entries down; --i
      // rechecks the same position. The last slot needs no shift.
      for (int i = 0; i < keyCount; i++) {
        if ((keyQueue[i] & keyBit) > 0) {
          synchronized (keyQueue) {
            if (i < 5) {
              System.arraycopy(keyQueue, i + 1, keyQueue, i, keyCount - i - 1);
              System.arraycopy(keyTimes, i + 1, keyTimes, i, keyCount - i - 1);
            }
            --keyCount;
            --i;
          }
        }
      }
    }
  }

  private static void initKeyBuffers() {
    numberBuffer = 0;
    numberLimit = 1;
    cheatFlags = 0;
    // numberLimit becomes 10^8, so the rolling number keeps eight digits.
    for (int i = 0; i < 8; i++) numberLimit *= 10;
    
    keyTimes = new long[6];
    keyQueue = new int[6];
    pressedKeys = new int[6];
  }

  private static void setKeyMasks(int[] masks) {
    keyMasks = masks;
    // New key masks start a fresh pressed-key list and input position.
    pressedKeyCount = 0;
    inputPos = 0;
  }

  private static void setKeyMode(int mode) {
    keyMode = (byte)mode;
    // Mode 0 drops everything queued.
    if (keyMode == 0) keyCount = 0;
  }

  protected GameCanvas() { }

  public GameCanvas(BC midlet, Display display) {
    GameCanvas.midlet = midlet;
    instance = this;
    GameCanvas.display = display;
    random = new Random();
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    initKeyBuffers();
    // Sets the baseline for elapsedMillis.
    elapsedMillis();
    paintFlags |= 4;
  }

  /**
   * Returns milliseconds since the previous call and moves the baseline: calls at 1000 and 1033
   * return 33 from the second.
   */
  private static long elapsedMillis() {
    now = System.currentTimeMillis();
    long result = now - lastFrameTime;
    lastFrameTime = now;
    return result;
  }

  private static void exitGame() {
    // Errors are swallowed so the exit path never throws.
    try {
      cleanUp();
      midlet.notifyDestroyed();
    } catch (Exception e) {
    }
  }

  // Ends the sound thread and frees every player before the MIDlet is destroyed.
  private static void cleanUp() {
    stopAllSounds(true);
    waitForWorker();
    for (int i = 0; i < 8; i++) {
      closePlayer(i);
    }
    running = false;
    holdSoundWorker = false;
  }

  // Quitting from menu 10 silences every sound before the outro.
  private static void stopGame() {
    stopAllSounds(true);
  }

  private static DataInputStream openResource(String name) throws ClassNotFoundException {
    // The leading slash makes the name absolute from the resource root; callers catch the failures
    // of missing resources.
    return new DataInputStream(Class.forName("BC").getResourceAsStream("/" + name));
  }

   /*
    * Drives a MIDP game as a frame loop: each call to run advances one frame, paces it to about 65
    * ms, turns pending key codes into held and newly pressed bit masks, then dispatches on the static
    * state value to splash, asset loading, intro and outro sequences, scrolling, gameplay, level
    * transitions, staged level loading or shutdown. All game data lives in static fields shared with
    * the worker thread, the sprite class and the rest of the canvas, so state set in one frame is
    * read in the next. Loading is split into numbered steps, one per frame, so no single frame blocks
    * for long. While paintFlags bit 1 is set, each frame ends by repainting and queuing
    * BC.frameCallback through Display.callSerially.
    */

    /**
     * One frame of the loop; every path except an exit request ends in the tail that clears this
     * frame's keys and, when paintFlags bit 1 is set, repaints and reschedules.
     */
    public final void run() {
        try {
            // An exit request shuts down and returns before the tail, so no further frame is
            // queued from here.
            if (exitRequested) {
                exitGame();
                return;
            }
            // With bits 1 and 2 both set, the frame does no logic: it sleeps 100 ms, repaints and
            // queues the next frame, which is about ten frames a second.
            if ((paintFlags & 3) == 3) {
                Thread.sleep(100L);
                repaint();
                display.callSerially(BC.frameCallback);
                return;
            }
        } catch (Exception ignored) {
        }
        now = System.currentTimeMillis();
        // The first frame uses its own time as both previous and target time, so elapsed starts at
        // 0 and there is no wait.
        if (lastFrameTime == 0L) {
            lastFrameTime = now;
        }
        if (nextFrameTime == 0L) {
            nextFrameTime = now;
        }
        long waitTime;
        // Sleeps off whatever is left of the 65 ms slot and then reads the clock again, so
        // now reflects the time after the wait.
        if ((waitTime = nextFrameTime - now) > 0L) {
            try {
                Thread.sleep(waitTime);
            } catch (Exception ignored) {
            }
            now = System.currentTimeMillis();
        }
        long elapsed;
        // elapsed is capped at 150 ms so one long stall, such as a slow load step, moves timed
        // logic by at most 150 ms rather than jumping ahead.
        if ((elapsed = now - lastFrameTime) >= 150L) {
            elapsed = 150L;
        }
        // The next target is set from this frame's time, not from the previous target, so lateness
        // is never made up by shorter frames.
        nextFrameTime = now + 65L;

        // Feed queued key presses whose time has come
        if (keyMasks != null) {
            // At most 6 key codes are taken per frame, because pressedKeys is filled only while
            // pressedKeyCount is below 6.
            for (int i = 0; i < keyCount && pressedKeyCount < 6; i++) {
                if (keyTimes[i] <= now) {
                    pressedKeys[pressedKeyCount++] = keyQueue[i];
                    if (keyMode == 1 || keyTimes[i] == 0L) {
                        // This works out as keyTimes[i] = now + 10; for now 1000 the
                        // entry is due at 1010, before the next frame about 65 ms later, so a
                        // repeating entry fires every frame.
                        keyTimes[i] += now - keyTimes[i] + 10L;
                    }
                }
            }
            // Without repeat the script is used for a single pass: keyCount drops to 0 after this
            // frame whether or not each entry was due.
            if (keyMode == 0) {
                keyCount = 0;
            }
        }

        if (errorCode != 0) {
            // Wait for key 4128 before restoring the previous key masks
            if (errorCode == 1) {
                // The current masks are kept in savedKeyMasks and replaced by a one-entry table
                // holding 4128, which moves to step 2 in this same frame.
                savedKeyMasks = keyMasks;
                setKeyMasks(new int[]{4128});
                errorCode = 2;
            }
            if (errorCode == 2) {
                // Once 4128 appears among this frame's keys, the saved script is put back and the
                // wait ends; gameplay does not run in any frame while errorCode is nonzero.
                for (int i = 0; i < pressedKeyCount; i++) {
                    if (pressedKeys[i] == 4128) {
                        setKeyMasks(savedKeyMasks);
                        errorCode = 0;
                        savedKeyMasks = null;
                    }
                }
            }
        } else if ((paintFlags & 3) != 3) {
            // Gameplay runs only when no error-screen wait (errorCode) is pending and paintFlags lacks bit 1 or 2,
            // using the capped elapsed time.
            keysHeld = 0;
            for (int i = 0; i < pressedKeyCount; i++) {
                keysHeld |= pressedKeys[i];
            }
            // Edge detection: with keysHeld 5 and previousKeys 1, keysPressed is 4, so only the
            // new key counts as pressed.
            keysPressed = keysHeld & ~previousKeys;
            previousKeys = keysHeld;
            // previousKeys is updated before the delay check, so a key held through the delay is
            // not seen as newly pressed when the delay ends.
            if (inputDelay > 0) {
                inputDelay--;
                keysHeld = 0;
                keysPressed = 0;
            }
            try {
                // numberBuffer keeps counting only in ST_MENU with currentMode 3; any other state or
                // substate resets it.
                if (screenState != ST_MENU || currentMode != 3) {
                    numberBuffer = 0;
                }
                switch (screenState) {
                    case 0:
                        // Runs in the first frame only: marks all eight player slots as playing no
                        // track, starts the worker thread, then moves to the splash.
                        for (int i = 0; i < 8; i++) {
                            playerTracks[i] = -1;
                        }
                        worker = new CanvasWorker(instance);
                        new Thread(worker).start();
                        setScreenMode(1);
                        break;
                    case 1:
                        if (stepSplashImages(elapsed)) {
                            setScreenMode(ST_LOAD_ASSET);
                            loadStepTotal = 16;
                        }
                        break;
                    case ST_LOAD_ASSET: {
                        boolean finished;
                        // Each load step does one piece of setup and advances loadStep, so loading
                        // spreads over several frames; steps not listed, such as 12, just advance.
                        switch (loadStep) {
                            case 0: {
                                (heightLevels = new int[4])[0] = 3 * (screenHeight >> 2);
                                heightLevels[1] = screenHeight >> 1;
                                heightLevels[2] = screenHeight >> 2;
                                heightLevels[3] = 0;
                                setKeyMasks(defaultKeyMasks);
                                loadImageGroup(2);
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 1: {
                                activeLanguage = 0;
                                titleTextId = 22;
                                skipTextId = 23;
                                backTextId = 24;
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 2: {
                                loadSettings();
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 3: {
                                initPageTables();
                                fontSpacing = -1;
                                // Bank 0 is loaded only if another bank, or none (activeSet
                                // starts at -1), is current, which avoids reloading it.
                                if (0 != activeSet) {
                                    loadFont(0);
                                    activeSet = 0;
                                }
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 4: {
                                loadIndex();
                                clearLineBreakCache();
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                // Steps 5 to 11 call reloadPart with 0 to 6, and are skipped
                                // entirely when firstRun is set.
                                if (!firstRun) {
                                    reloadPart(false, false, loadStep - 5);
                                }
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 13: {
                                loadLogo(false);
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 14: {
                                loadMenuSprites();
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 15: {
                                // 56 + 18 pixels are taken off the screen height before dividing;
                                // for screenHeight 320 and fontHeight 16 this gives 246 / 16 = 15
                                // lines.
                                visibleLines = (screenHeight - 56 - 18) / fontHeight;
                                // On the first run (no saved settings) action 17 opens the language
                                // menu instead of showing screen 1 and starting the menu.
                                if (firstRun) {
                                    handleAction(17);
                                    loadStep++;
                                    elapsedMillis();
                                    finished = false;
                                    break;
                                }
                                setScreen(1, 2, true);
                                startIntro();
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                            case 16: {
                                elapsedMillis();
                                finished = true;
                                break;
                            }
                            default: {
                                loadStep++;
                                elapsedMillis();
                                finished = false;
                                break;
                            }
                        }
                        // Moving to ST_MENU is guarded by the state check so that if a step
                        // changed state during loading, that state is kept.
                        if (finished && screenState == ST_LOAD_ASSET) {
                            setScreenMode(ST_MENU);
                        }
                        break;
                    }
                    case 3: {
                        // The sequence is checked again after playing, so the state changes in the
                        // same frame the sequence ends.
                        if (!splashesFinished) {
                            updateSplash(introSteps[splashCounter], introAutoAdvance[splashCounter], elapsed);
                        }
                        if (splashesFinished) {
                            setScreenMode(ST_MENU);
                        }
                        break;
                    }
                    case 4: {
                        if (!splashesFinished) {
                            updateSplash(outroSteps[splashCounter], outroAutoAdvance[splashCounter], elapsed);
                        }
                        if (splashesFinished) {
                            // After the outro, resources are released before the exit state, whose
                            // next frame calls shutdown.
                            releaseTextData();
                            setScreenMode(ST_EXIT);
                        }
                        break;
                    }
                    case 5: {
                        if (splashState == 2 && splashIndex < captionedSplashCount) {
                            // One scroll step every 30 ms
                            int steps = (int) (scrollTimer += elapsed) / 30;
                            if (steps >= 1) {
                                captionScrollX -= steps;
                                scrollTimer %= 30L;
                                // When the offset passes the start, it is set to 2 and the timer
                                // to -1500, so no step happens until the timer climbs back to 30,
                                // about 1.5 s later.
                                if (captionWidth + captionScrollX < 0) {
                                    captionScrollX = 2;
                                    scrollTimer = -1500L;
                                }
                            }
                        }
                        // Only splashState 0 ends this state; other modes hold it here, and only
                        // mode 2 advances the scroll.
                        if (splashState == 0) {
                            setScreenMode(ST_MENU);
                        }
                        break;
                    }
                    case ST_MENU:
                        updateMenu();
                        break;
                    case ST_TEXT_BOX:
                        advanceTicks(elapsed);
                        break;
                    case 100: {
                        // Level loading, one stage per frame
                        switch (++loadStage) {
                            case 0:
                                resetKeysAndClock(true);
                                menuMusicStarted = true;
                                break;
                            case 1: {
                                // Stage 1 clears the previous level before anything new is loaded,
                                // then starts music track 3 + levelIndex.
                                Sprite.nextId = 0;
                                initBars();
                                releaseTextData();
                                releaseLevel();
                                releaseState();
                                elapsedMillis();
                                resetView();
                                playMusic(3 + levelIndex);
                                break;
                            }
                            case 2: {
                                inGame = true;
                                loadLevel();
                                finishLayers();
                                break;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                // Stages 3 to 12 load level parts 0 to 9, one per frame; stage 13
                                // has no case and does nothing.
                                loadTileset(tilesetImageId, levelPaletteIndex, loadStage - 3);
                                break;
                            case 14:
                                // File names are built from levelFileIds, so a level index of 2
                                // uses the file id in levelFileIds[2], not 2 itself.
                                collisionData = loadResource(new StringBuffer().append("l").append(levelFileIds[levelIndex])
                                        .append("col.bin").toString());
                                break;
                            case 15:
                                // The object count is the integer at offset 0 of the object file,
                                // and the whole file stays in levelObjects for loadLevel(false).
                                levelObjectCount = readIntLE(levelObjects = loadResource(new StringBuffer().append("lo")
                                        .append(levelFileIds[levelIndex]).append(".bin").toString()), 0);
                                loadLevel(false);
                                break;
                            case 16:
                                System.gc();
                                break;
                            case 17:
                                // Resets every per-level flag and shared Sprite setting, then
                                // allocates fresh fixed-size pools: 250 sprites, 64 deferred, 50
                                // enemies, 3 heroes, 100 effects, 50 doors, 3 markers and 400
                                // decorations.
                                focusSprite = null;
                                spritesResetPending = false;
                                playerArmed = false;
                                bonusCollected = false;
                                bonusReady = false;
                                Sprite.pathData = null;
                                Sprite.frozen = false;
                                dialogSprite = null;
                                Sprite.alpha = 255;
                                Sprite.lockTarget = null;
                                Sprite.shaking = false;
                                Sprite.shakeTime = 0;
                                exitOpen = false;
                                checkpointReached = false;
                                Sprite.bossActive = false;
                                Sprite.playerArmed = false;
                                bossMode = false;
                                deferSprites = false;
                                sprites = new Sprite[250];
                                spriteCount = 0;
                                deferredSprites = new Sprite[64];
                                deferCount = 0;
                                enemies = new Sprite[50];
                                enemyCount = 0;
                                heroes = new Sprite[3];
                                heroCount = 0;
                                effects = new Sprite[100];
                                effectCount = 0;
                                doors = new Sprite[50];
                                doorCount = 0;
                                markers = new Sprite[3];
                                markerCount = 0;
                                decorationCount = 0;
                                decorationSheet = new byte[400];
                                decorationFrame = new byte[400];
                                decorationImage = new byte[400];
                                decorationX = new short[400];
                                decorationY = new short[400];
                                decorationDepth = new byte[400];
                                resetPlayer(false);
                                resetPlayer(true);
                                tickRemainder = -1L;
                                keysPressed = 0;
                                keysHeld = 0;
                                hudDirty = false;
                                // levelEffect 2 starts the debris and levelEffect 1 the snow.
                                if (levelEffect == 2) {
                                    initDebris();
                                }
                                if (levelEffect == 1) {
                                    initSnow();
                                }
                                Sprite.cameraOffsetX = 0;
                                Sprite.offsetY = 0;
                                Sprite.lastHitIndex = -1;
                                Sprite.lastTouchId = -1;
                                Sprite.lastSpawnIndex = -1;
                                Sprite.trail = null;
                                Sprite.cursor = new Sprite(20, 0, 0, 14, 16, 4);
                                break;
                            case 18:
                                loadLevel(true);
                                // restoreSprites runs after the resets and new pools of stage 17 and
                                // once the objects exist, so nothing it sets is overwritten by them.
                                if (savedState != null) {
                                    restoreSprites(savedState);
                                }
                                // Both flags were cleared in stage 17, so they are true here only
                                // if set since then, such as during loadLevel(true).
                                if (spritesResetPending) {
                                    spritesResetPending = false;
                                    Sprite.resetAll();
                                }
                                if (playerArmed) {
                                    Sprite.playerArmed = true;
                                    player.setAction(3, 500);
                                }
                                updateCamera();
                                break;
                            case 19:
                                Sprite.initAll();
                                break;
                            case 20:
                                invalidateLayers(0);
                                break;
                            case 21:
                                System.gc();
                                break;
                            case 22: {
                                resetKeysAndClock(true);
                                // exitOpen fires event 1 only; checkpointReached fires 6 and 7; if
                                // neither is set and this is not a boss level (bossMode), 32773, 1 and 6
                                // fire; event 4 fires in every case.
                                if (exitOpen) {
                                    triggerEvent(1);
                                } else if (checkpointReached) {
                                    triggerEvent(6);
                                    triggerEvent(7);
                                } else if (!bossMode) {
                                    triggerEvent(32773);
                                    triggerEvent(1);
                                    triggerEvent(6);
                                }
                                triggerEvent(4);
                                menuMusicStarted = false;
                                elapsedMillis();
                                break;
                            }
                            // Stages 23 to 91 fall to the default and do nothing, so the level
                            // waits about 69 frames after stage 22 before state 101 begins.
                            case 92:
                                setScreenMode(101);
                                initHud();
                                break;
                            default:
                                break;
                        }
                        // Runs after every stage, including the empty ones.
                        elapsedMillis();
                        break;
                    }
                    case 101:
                        advanceTicks(elapsed);
                        break;
                    case ST_EXIT:
                        exitGame();
                        break;
                    default:
                        break;
                }
                // Any exception during the update skips this refresh, leaving hudDirty set for the
                // next frame.
                if (hudDirty) {
                    initBars();
                    hudDirty = false;
                }
            } catch (Exception ignored) {
            }
        }
        lastFrameTime = now;
        // Keys are consumed once per frame; codes arriving later start a new list for the next
        // frame.
        pressedKeyCount = 0;
        if ((paintFlags & 8) == 8) {
            // With bit 8 set, the frame spins in 1 ms sleeps until bits 1 and 2 are both set, then
            // updates the camera if in state 101 and clears bit 8.
            while ((paintFlags & 3) != 3) {
                try {
                    Thread.sleep(1L);
                } catch (Exception ignored) {
                }
            }
            if (screenState == 101) {
                updateCamera();
            }
            paintFlags &= ~8;
        }
        // The loop continues only while bit 1 is set: repaint is requested and the next frame is
        // queued through callSerially, which MIDP runs after pending paints.
        if ((paintFlags & 1) == 1) {
            repaint();
            display.callSerially(BC.frameCallback);
        }
    }

    /** Load step 0: the first count image slots, with their first palette. */
    private static void loadImageGroup(int count) {
        for (int i = 0; i < count; i++) {
            ensureImageLoaded(i, 0);
        }
    }

    /** Load step 4: text is laid out afresh with the font loaded in step 3. */
    private static void clearLineBreakCache() {
        for (int slot = 0; slot < 5; slot++) {
            lineBreakCache[slot] = null;
        }
    }

    /** Brackets level loading: keys held before it do not act after it, and time restarts. */
    private static void resetKeysAndClock(boolean clearKeys) {
        if (clearKeys) {
            keyCount = 0;
            keysHeld = 0;
            keysPressed = 0;
        }
        elapsedMillis();
    }

    /** The view of the new level starts at the map origin, without shake. */
    private static void resetView() {
        cameraX = 0;
        cameraY = 0;
        cameraVelX = 0;
        cameraVelY = 0;
        scrollPxX = 0;
        scrollPxY = 0;
    }

    /** Starts music track a<track>, looping until it is stopped. */
    private static void playMusic(int track) {
        queueSound(0x8000 | track, -1);
    }

    /**
     * Load stage 17: without full, the previous level's player and camera sprite are dropped;
     * with full, the player's health, charge and combo start again.
     */
    private static void resetPlayer(boolean full) {
        if (!full) {
            player = null;
            cameraSprite = null;
            Sprite.player = null;
            return;
        }
        Sprite.health = 200;
        Sprite.charge = 0;
        Sprite.comboCount = 0;
        Sprite.comboLevel = 0;
        Sprite.state = Sprite.PLAYING;
    }

    /** Puts the camera on its target at once, with the clamps gameTick uses but no smoothing. */
    private static void updateCamera() {
        if (player == null) {
            return;
        }
        if (bossMode && cameraSprite != null && (cameraSprite.flags & 0x0200) == 0) {
            cameraX = cameraSprite.x - ((screenWidth / 3) << 10) - (Sprite.cameraOffsetX << 10);
            cameraY = maxCameraY;
        } else {
            int[] box = player.getBox();
            cameraX = player.x - ((screenWidth / 3) << 10);
            cameraY = (box[1] + box[3]) / 2 - (((screenHeight - 19) / 2) << 10);
        }
        cameraX = Math.max(0, Math.min(cameraX, maxCameraX)) & ~1023;
        cameraY = Math.max(0, Math.min(cameraY, maxCameraY)) & ~1023;
    }

    /** Marks the layers from first on for a whole redraw at the camera, which gameTick then does. */
    private static void invalidateLayers(int first) {
        for (int layer = first; layer < layerCount; layer++) {
            layerDrawn[layer] = false;
        }
    }

    /**
     * A level-start event: an id with the music bit is a sound cue; any other starts the objects
     * without a sheet (triggers and scripts) whose first record byte names it.
     */
    private static void triggerEvent(int event) {
        if ((event & 0x8000) != 0) {
            queueSound(event, 1);
            return;
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].sheetIndex < 0 && sprites[i].vars[1] == event) {
                sprites[i].setAction(event);
            }
        }
    }

   /*
    * Draws every screen of the game on an MIDP Canvas and handles the moment the canvas is hidden.
    * paint() first checks the exit flag, then an error code, then selects a drawing branch from
    * screenState: a blank fill, a splash image, a loading bar, a menu with a scrolling row list, a
    * framed list or box, a locking animation, or the gameplay view. All state is static and set
    * outside these methods, so paint only reads it, apart from the menu's slide-in offset, the list
    * start row and the text style selector. hideNotify saves the music slot's track and remaining plays,
    * closes all eight players, and sets flags to 3, which makes the next paint show the suspended
    * screen. clearFlags resets flags to 0 so normal drawing returns.
    */

    public final void paint(Graphics graphics) {
        // Holding the Graphics lock keeps the whole frame inside one synchronized block.
        synchronized (graphics) {
            if (exitRequested) return;
            if (errorCode != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("error saving message", 10, 10, 0);
                return;
            }
            // The state drawing is skipped completely while suspended; the block at the end of
            // paint draws the suspended screen instead.
            if ((paintFlags & 3) != 3) switch (screenState) {
                case 0:
                    fillScreen(graphics, 16777215);
                    break;
                case 1: {
                    // A negative splashImageNumber leaves this frame blank, with no fill and no image.
                    if (splashImageNumber < 0) break;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(fillColor);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                case ST_LOAD_ASSET: {
                    // The bar fills the width between the screen/8 margins in proportion to
                    // loadStep over loadStepTotal; for example, a width of 240 gives a margin of
                    // 30 and a full bar of 180, so progress 5 of 10 fills 90 pixels.
                    fillScreen(graphics, 0);
                    graphics.setColor(16711680);
                    graphics.fillRect(screenWidth / 8, screenHeight - 15, (screenWidth - 2 * (screenWidth / 8)) * loadStep / loadStepTotal, 4);
                    graphics.setColor(16777215);
                    graphics.drawRect(screenWidth / 8, screenHeight - 15, screenWidth - 2 * (screenWidth / 8), 4);
                    break;
                }
                case 3:
                case 4:
                case 5:
                    // States 3 to 5 share a single drawing routine.
                    paintState(graphics);
                    break;
                case ST_MENU: {
                    // The shared RenderContext draws through this frame's Graphics, and its
                    // region is reset to the full screen before the sprites draw.
                    screenBuffer.bindGraphics(graphics);
                    screenBuffer.setRegion(0, 0, screenWidth, screenHeight);
                    if (currentMode == 15) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        titleSprite.draw(screenBuffer);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // Each of the 16 particles gets a colour by comparing its y against three
                        // falling thresholds, with skyColors[3] as the fallback; its size is x mod 4
                        // by y mod 4, so a particle at (10, 7) becomes a 2 by 3 rectangle.
                        for (int star = 0; star < 16; ++star) {
                            if (starY[star] > heightLevels[0]) {
                                graphics.setColor(skyColors[0]);
                            } else if (starY[star] > heightLevels[1]) {
                                graphics.setColor(skyColors[1]);
                            } else if (starY[star] > heightLevels[2]) {
                                graphics.setColor(skyColors[2]);
                            } else {
                                graphics.setColor(skyColors[3]);
                            }
                            graphics.fillRect(starX[star], starY[star], starX[star] % 4, starY[star] % 4);
                        }
                    } else if (currentMode == 16) {
                        graphics.setColor(4473924);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        bottomSprite.draw(screenBuffer);
                    } else {
                        screenBuffer.setRegion(0, 0, screenWidth, screenHeight);
                        leftSprite.draw(screenBuffer);
                        optionsScene.draw(screenBuffer);
                        centerSprite.draw(screenBuffer);
                        screenBuffer.setRegion(0, 0, screenWidth, screenHeight);
                        // The shift applies after the addition, giving the horizontal centre;
                        // anchor 17 is HCENTER|TOP, so the banner hangs from the top middle.
                        if (currentMode != 14) graphics.drawImage(titleImage, 0 + screenWidth >> 1, 0, 17);
                    }
                    // The title sits at y 36. When the low seven bits of the first cell equal 80,
                    // no title is drawn and the list moves up by one line height.
                    int titleY = 36;
                    fontImageIndex = 2;
                    int titleId;
                    if ((titleId = menuItems[0] & 0x7F) != 80) {
                        if (currentMode == 6) drawText(graphics, titleId, screenWidth >> 1, 36, 1);
                        else drawText(graphics, titleId, 8, 36, 4);
                    } else titleY = 36 - fontHeight;
                    // The y of the header row: one pixel below the title in mode 6, three pixels
                    // in other modes.
                    int headerY = titleY + (fontHeight + (currentMode == 6 ? 1 : 3));
                    if (currentMode == 6) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawText(graphics, 75, 2, headerY, 4);
                        drawText(graphics, 76, screenWidth - 2, headerY, 8);
                    }
                    int lineY = headerY + fontHeight;
                    int firstRow = 1;
                    // pick the first visible row so that the selected row stays in view
                    if (selectableCount > visibleRows) {
                        // Rows with bit 0x80 are hidden and skipped. The last two cells are corner
                        // labels and never list rows. prevRows keeps the latest visibleRows rows
                        // at or before the cursor, newest first; rowsUpToCursor counts those rows and rowsAfterCursor
                        // counts rows after the cursor.
                        int halfRows = visibleRows >> 1;
                        int[] prevRows = new int[visibleRows];
                        int rowsUpToCursor = 0;
                        int rowsAfterCursor = 0;
                        for (int row = firstSelectableRow; row < menuItems.length - 2; ++row) {
                            if ((menuItems[row] & 0x80) != 0) continue;
                            if (row <= menuCursor) {
                                ++rowsUpToCursor;
                                for (int k = prevRows.length - 1; k > 0; --k) prevRows[k] = prevRows[k - 1];
                                prevRows[0] = row;
                            } else ++rowsAfterCursor;
                            if (firstSelectableRow == -1) firstSelectableRow = row;
                        }
                        // With 5 visible rows, halfRows is 2. If at least 2 rows follow the cursor, the
                        // list starts two rows above it, so the cursor sits in the middle.
                        // Otherwise it starts at prevRows[4 - rowsAfterCursor], so the last row ends the list,
                        // and with rowsAfterCursor 0 the cursor is on the bottom row.
                        if (rowsAfterCursor >= visibleRows - halfRows - 1) {
                            if (rowsUpToCursor > halfRows) firstRow = prevRows[halfRows];
                            else firstRow = prevRows[rowsUpToCursor - 1];
                        } else firstRow = prevRows[visibleRows - rowsAfterCursor - 1];
                    }
                    // drawnRows counts only the rows actually drawn, so hidden rows never use up one of
                    // the visibleRows slots.
                    byte drawnRows = 0;
                    for (int row = firstRow; row < menuItems.length - 2 && drawnRows < visibleRows; ++row) {
                        int textId;
                        if (((textId = menuItems[row]) & 0x80) != 0) continue;
                        ++drawnRows;
                        // Mode 6 rows whose flag is 0 get style 3, the selected row gets 1, and
                        // every other row gets 0.
                        if (currentMode == 6 && cellFlags[row] == 0) fontImageIndex = 3;
                        else if (menuCursor == row) fontImageIndex = 1;
                        else fontImageIndex = 0;
                        if (menuCursor == row) {
                            // Highlight width, plus 4 pixels of padding: mode 0 measures the
                            // languageNames text for the row, and other modes use the text id's page
                            // width. The next line replaces it for mode 3 rows 4 to 6, which show
                            // textTable text.
                            int highlightWidth = (currentMode == 0 ? measureLine(currentMode == 3 && row >= 4 && row < 7 ? textTable[(row - 4) * languageCount + languageIndex] : languageNames[row - 1]) : pageWidth(textId)) + 4;
                            if (currentMode == 3 && row >= 4 && row < 7) highlightWidth = measureLine(textTable[(row - 4) * languageCount + languageIndex]);
                            // selectedTextX drops by one pixel on each paint until it reaches
                            // selectedTextMinX, so the selected text slides left into place over several
                            // frames.
                            if (selectedTextX > selectedTextMinX) --selectedTextX;
                            // The subtraction runs before the shift, centring the bar; a width of
                            // 240 with a label of 100 starts at 70.
                            if (currentMode == 6) drawStripes(graphics, screenWidth - highlightWidth >> 1, lineY, highlightWidth, fontHeight, 4);
                            else drawStripes(graphics, selectedTextX - 2, lineY, highlightWidth, fontHeight, 1);
                            // Modes 7 and 1 draw frames 24 and 25 of animations[14] at either end
                            // of the label. The right frame moves by the label width plus its
                            // parity bit.
                            if (currentMode == 7 || currentMode == 1) {
                                screenBuffer.bindGraphics(graphics);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                int labelWidth = textId == 34 ? measureLine(languageNames[languageIndex]) : pageWidth(textId);
                                animations[14].draw(screenBuffer, 24, 0, selectedTextX - 1, lineY + fontHeight, 0);
                                animations[14].draw(screenBuffer, 25, 0, selectedTextX + labelWidth + 2 + (labelWidth & 1), lineY + fontHeight, 0);
                            }
                        }
                        // In mode 3, row 4 draws no text until blinkCounter reaches 7, though its
                        // highlight above is still drawn.
                        if (!(currentMode == 3 && row == 4 && blinkCounter < 7)) {
                            if (currentMode == 0) {
                                // The selected text is drawn twice, one pixel lower and then at
                                // the row y, for a doubled look; other rows are drawn once at
                                // itemTextX.
                                if (menuCursor == row) {
                                    drawString(graphics, decodeText(languageNames[row - 1]), selectedTextX, lineY + 1, 4);
                                    drawString(graphics, decodeText(languageNames[row - 1]), selectedTextX, lineY, 4);
                                } else drawString(graphics, decodeText(languageNames[row - 1]), itemTextX, lineY, 4);
                            } else if (menuCursor == row) {
                                // textTable is read in blocks of languageCount per row: with
                                // languageCount 3 and languageIndex 1, row 5 uses index 4.
                                if (currentMode == 3 && row >= 4 && row < 7) {
                                    drawLine(graphics, textTable[(row - 4) * languageCount + languageIndex], selectedTextX, lineY + 1, 4);
                                    drawLine(graphics, textTable[(row - 4) * languageCount + languageIndex], selectedTextX, lineY, 4);
                                } else if (currentMode == 7 && textId == 34) {
                                    drawString(graphics, decodeText(languageNames[languageIndex]), selectedTextX, lineY + 1, 4);
                                    drawString(graphics, decodeText(languageNames[languageIndex]), selectedTextX, lineY, 4);
                                } else if (currentMode == 6) {
                                    drawText(graphics, textId, screenWidth >> 1, lineY + 1, 1);
                                    drawText(graphics, textId, screenWidth >> 1, lineY, 1);
                                } else {
                                    drawText(graphics, textId, selectedTextX, lineY + 1, 4);
                                    drawText(graphics, textId, selectedTextX, lineY, 4);
                                }
                            } else if (currentMode == 3 && row >= 4 && row < 7) {
                                drawLine(graphics, textTable[(row - 4) * languageCount + languageIndex], itemTextX, lineY, 4);
                            } else if (currentMode == 7 && textId == 34) {
                                drawString(graphics, decodeText(languageNames[languageIndex]), itemTextX, lineY, 4);
                            } else if (currentMode == 6) drawText(graphics, textId, screenWidth >> 1, lineY, 1);
                            else drawText(graphics, textId, itemTextX, lineY, 4);
                            if (currentMode == 6) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                int box = 0;
                                int boxX = 2;
                                // one check box at each side of the row
                                while (box < 2) {
                                    // The left box uses stripe style 3 and the right box style 2.
                                    // After the first pass, boxX moves to the right edge of the
                                    // screen.
                                    drawStripes(graphics, boxX, lineY, fontHeight, fontHeight, box == 0 ? 3 : 2);
                                    graphics.setColor(14969092);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.drawRect(boxX + 4, lineY + 3, 7, 7);
                                    // Box number box gets lockImage when cellFlags is at most box.
                                    // A flag of 0 checks both boxes, 1 checks only the right box,
                                    // and 2 or more checks neither.
                                    if (cellFlags[row] <= box) graphics.drawImage(lockImage, boxX + 5, lineY + 4, Graphics.LEFT | Graphics.TOP);
                                    ++box;
                                    boxX = screenWidth - fontHeight - 2;
                                }
                                // For the selected row with a nonzero flag, arrow frames surround
                                // the centred label only when the flag is above 1. The cursor goes
                                // in the right box when alternateMode (hard mode) is set and in the
                                // left box otherwise.
                                if (cellFlags[row] != 0 && row == menuCursor) {
                                    int labelWidth = pageWidth(menuItems[row]);
                                    if (cellFlags[row] > 1) {
                                        animations[14].draw(screenBuffer, 24, 0, (screenWidth - labelWidth >> 1) - 2, lineY + fontHeight, 0);
                                        animations[14].draw(screenBuffer, 25, 0, (screenWidth + labelWidth >> 1) + 3 + (labelWidth & 1), lineY + fontHeight, 0);
                                    }
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    drawCursor(graphics, lineY, alternateMode ? screenWidth - fontHeight - 2 + 6 : 8, false);
                                }
                            }
                        }
                        // Each drawn row advances by one line height plus a 1 pixel gap.
                        lineY += fontHeight + 1;
                    }
                    drawEntries(graphics, 2, 56, screenWidth - 4, visibleLines);
                    fontImageIndex = 0;
                    // Ranking list: the 1-based rank at x 20 and the value from highScores at
                    // the right edge. The list starts at menuCursor, so here the cursor works as
                    // the scroll position.
                    if (currentMode == 9) {
                        int rankY = 36 + fontHeight + 3;
                        for (int rank = menuCursor; rank < highScoreCount && rank - menuCursor < visibleRows; ++rank) {
                            drawString(graphics, new StringBuffer().append("").append(rank + 1).toString(), 20, rankY, 1);
                            drawString(graphics, new StringBuffer().append("").append(highScores[rank]).toString(), screenWidth - 20, rankY, 8);
                            rankY += fontHeight + 1;
                        }
                    }
                    if (currentMode == 14) {
                        fontImageIndex = 1;
                        int countsY = 36 + fontHeight + 3;
                        countsY += 5;
                        // Each drawCounterRow call returns the next y, so the calls are nested to
                        // stack the three count rows. The row whose index equals levelType - 1 is
                        // marked.
                        int rowY = drawCounterRow(graphics, drawCounterRow(graphics, drawCounterRow(graphics, countsY, 88, Sprite.ratings[0], true, levelType - 1 == 0), 89, Sprite.ratings[1], true, levelType - 1 == 1), 90, Sprite.ratings[2], true, levelType - 1 == 2);
                        rowY += 5;
                        // A 5 pixel gap separates the restart row from the counts; the bonus row
                        // follows only after storyMode is set.
                        int nextRowY = drawCounterRow(graphics, rowY, 91, attempt, false, false);
                        if (storyMode) drawCounterRow(graphics, nextRowY, 92, totalScore, false, false);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The last two cells hold the left and right corner labels; 80 draws nothing.
                    int cornerCell = menuItems.length - 2;
                    // In mode 6, the left corner is hidden when the selected row's flag is 0.
                    if (menuItems[cornerCell] != 80 && (currentMode != 6 || cellFlags[menuCursor] != 0)) drawSoftKey(graphics, 0, 0);
                    // In mode 12, the right corner is hidden when the cursor is on row 1. It uses
                    // style 3 in modes 4, 10, 17 and 18 and style 1 elsewhere.
                    if (menuItems[cornerCell + 1] != 80 && (currentMode != 12 || currentMode == 12 && menuCursor != 1)) drawSoftKey(graphics, 2, currentMode != 4 && currentMode != 17 && currentMode != 18 && currentMode != 10 ? 1 : 3);
                    // Scroll arrows: up when content lies above the window, down when more remains
                    // below. Mode 9 bases this on the cursor and highScoreCount, other modes on
                    // scrollOffset and entryLineCount.
                    if (currentMode == 9) drawScrollArrows(graphics, menuCursor > 0, menuCursor < highScoreCount - visibleRows);
                    else if (entryLineCount > visibleLines) drawScrollArrows(graphics, scrollOffset > 0, scrollOffset < entryLineCount - visibleLines);
                    if (selectableCount > visibleRows) drawScrollArrows(graphics, true, true);
                    // The fade covers only the frames where Sprite.timer is between 1 and 29.
                    if (currentMode == 15 && Sprite.timer < 30 && Sprite.timer > 0) drawFade(graphics);
                    break;
                }
                case ST_TEXT_BOX: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The box is textBoxSize columns of the five-column grid wide and textBoxStepHeight times
                    // textBoxSize high. With a width of 248, each column is 48; textBoxSize 3 gives a
                    // width of 144, centred at x 4 + 48 = 52.
                    int boxWidth = (screenWidth - 8) / 5 * textBoxSize, boxHeight = textBoxStepHeight * textBoxSize;
                    drawWorld(graphics);
                    switch (textBoxPhase) {
                        case 0:
                        case 2:
                            // 3 << 3 is a border value of 24. Case 0 always shows the border flag,
                            // and case 2 shows it only while Sprite.paused is false.
                            drawBorders(graphics, 3 << 3, false, textBoxPhase == 0 || !Sprite.paused);
                            drawBox(graphics, 4 + (((5 - textBoxSize) * ((screenWidth - 8) / 5)) >> 1), textBoxY + ((textBoxStepHeight * (5 - textBoxSize)) >> 1), boxWidth, boxHeight);
                            break;
                        case 1:
                            drawBorders(graphics, 3 << 3, true, Sprite.focusIndex >= 0 || listOffset + listHeight < entryLineCount);
                            drawSpeakerMarkers(graphics);
                            drawBox(graphics, 4, textBoxY, screenWidth - 8, textBoxHeight);
                            // Every paint in this state overwrites scrollOffset with listOffset
                            // and resets entryAlign before the entries are drawn.
                            scrollOffset = listOffset;
                            entryAlign = 0;
                            drawEntries(graphics, 2 + 4, textBoxY + 2, screenWidth - 8 - 4, listHeight);
                            break;
                    }
                    break;
                }
                default:
                    break;
                case 100: {
                    // loadStage serves as the animation tick: clampedTick is held at 23 for the motion
                    // and the bar, while tick keeps the raw tick for the later phases.
                    int tick = loadStage;
                    int clampedTick = tick;
                    if (clampedTick >= 23) clampedTick = 23;
                    fillScreen(graphics, 0);
                    RenderContext context;
                    (context = new RenderContext()).bindGraphics(graphics);
                    lockSprite.draw(context, 0, 0, screenHeight / 2, 2);
                    // Clipped to a 78 pixel band centred vertically.
                    graphics.setClip(0, (screenHeight - 78) >> 1, screenWidth, 78);
                    // The crosshair moves 5 pixels per tick, from 55 pixels left of centre to 60
                    // right of it.
                    int crossX = screenWidth / 2 + 5 * (clampedTick - 11);
                    // The vertical step per tick is the band's free height divided by 23 with
                    // integer division, so the crosshair descends in whole-pixel steps.
                    int crossY = ((screenHeight - 78) >> 1) + 2 + clampedTick * ((76 - 10 * screenHeight / 320 - 6 - fontHeight - 2) / 23);
                    int crossSize;
                    // The unit is 10 * screenHeight / 320, which is 10 on a 320 pixel screen, so
                    // the box starts 20 wide. After tick 23 it changes colour and shrinks by 2 per
                    // tick, down to the unit: 16 at tick 25 and 10 from tick 28.
                    if (tick >= 23) {
                        graphics.setColor(11010048);
                        if ((crossSize = 2 * (10 * screenHeight / 320) - ((tick - 23) << 1)) < 10 * screenHeight / 320) crossSize = 10 * screenHeight / 320;
                    } else {
                        graphics.setColor(35752);
                        crossSize = 2 * (10 * screenHeight / 320);
                    }
                    graphics.drawRect(crossX - crossSize / 2, crossY - crossSize / 2, crossSize, crossSize);
                    graphics.setColor(35752);
                    // Four lines run from the box edges to the screen edges, forming the
                    // crosshair.
                    graphics.drawLine(crossX, 0, crossX, crossY - crossSize / 2);
                    graphics.drawLine(crossX, crossY + crossSize / 2, crossX, screenHeight);
                    graphics.drawLine(0, crossY, crossX - crossSize / 2, crossY);
                    graphics.drawLine(crossX + crossSize / 2, crossY, screenWidth, crossY);
                    graphics.setColor(67870);
                    // The bar below the band fills to clampedTick/23 of the inner width, drawn over a
                    // darker track and a slightly larger backing rectangle.
                    graphics.fillRect(screenWidth / 8 - 2, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 2, screenWidth - 2 * (screenWidth / 8) + 3, 10 * screenHeight / 320 + 4);
                    graphics.setColor(3867454);
                    graphics.fillRect(screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6, screenWidth - 2 * (screenWidth / 8), 10 * screenHeight / 320);
                    graphics.setColor(16194601);
                    graphics.fillRect(screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6, (screenWidth - 2 * (screenWidth / 8)) * clampedTick / 23, 10 * screenHeight / 320);
                    graphics.setColor(1348504);
                    // Four 2-pixel rectangles frame the bar on the top, bottom, left and right.
                    graphics.fillRect(screenWidth / 8 - 3, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 4, screenWidth - 2 * (screenWidth / 8) + 6, 2);
                    graphics.fillRect(screenWidth / 8 - 3, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 + 10 * screenHeight / 320 + 2, screenWidth - 2 * (screenWidth / 8) + 6, 2);
                    graphics.fillRect(screenWidth / 8 - 4, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 3, 2, 10 * screenHeight / 320 + 2 * 3);
                    graphics.fillRect(screenWidth - screenWidth / 8 + 2, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 3, 2, 10 * screenHeight / 320 + 2 * 3);
                    // Before tick 23 one fixed text shows. After it, two lines come from the icon
                    // tables chosen by levelFileIds[levelIndex], and text 116 blinks, visible for
                    // two ticks out of every four.
                    if (tick < 23) drawText(graphics, 115, screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 5, 32);
                    else {
                        drawText(graphics, levelHeadingTextIds[levelFileIds[levelIndex]], 8, 8, Graphics.LEFT | Graphics.TOP);
                        drawText(graphics, levelSubheadingTextIds[levelFileIds[levelIndex]], 8, 8 + fontHeight, Graphics.LEFT | Graphics.TOP);
                        if (tick % 4 < 2) drawText(graphics, 116, screenWidth / 8, ((screenHeight - 78) >> 1) + 78 - 10 * screenHeight / 320 - 6 - 5, 32);
                    }
                    break;
                }
                case 101:
                    // Gameplay view: the world, then the HUD, the info panel when a cursor index
                    // is set, and the fade and borders; paintState is drawn last so it lies on
                    // top.
                    drawWorld(graphics);
                    drawHud(screenBuffer);
                    if (Sprite.focusIndex >= 0) Sprite.drawFocusCursor(screenBuffer);
                    if (Sprite.timer < 30 && Sprite.timer > 0) drawFade(graphics);
                    // The border value grows by 8 with each point of Sprite.letterboxDrawStep.
                    if (Sprite.letterboxShown) drawBorders(graphics, 8 * Sprite.letterboxDrawStep, false, false);
                    paintState(graphics);
                    break;
            }
            // suspended: blank screen with a single message
            if ((paintFlags & 3) == 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                // fontImageIndex is saved and restored around the message, so the style choice
                // outside this block is not changed. Anchor 17 is HCENTER|TOP.
                int savedFontImage = fontImageIndex;
                fontImageIndex = 0;
                drawText(graphics, 85, screenWidth / 2, screenHeight / 2, 17);
                fontImageIndex = savedFontImage;
            }
        }
    }

    /**
     * Runs only when bit 4 is set and packLoaded is true, and acts only if bit 1 is set, the canvas
     * is not already suspended, and bit 8 is clear.
     */
    public final void hideNotify() {
        if ((paintFlags & 4) == 4 && packLoaded) {
            if ((paintFlags & 1) == 1 && (paintFlags & 3) != 3 && (paintFlags & 8) != 8) {
                // Bit 8 is set before the slow work, so a repeat call during this pass fails the
                // check above.
                paintFlags |= 8;
                if (!soundMuted) {
                    soundMuted = true;
                    // The worker is waited for before the players are read and closed.
                    waitForWorker();
                    pendingSound = -1;
                    // save the current player's state, then close all players
                    if (musicSlot >= 0) {
                        // The saved level is the player's timer minus one, held at 0 so it never
                        // goes negative.
                        savedPlayCount = playerPlaysLeft[musicSlot];
                        if (savedPlayCount != 0) --savedPlayCount;
                        currentTrack = playerTracks[musicSlot];
                    }
                    for (int slot = 0; slot < 8; ++slot) closePlayer(slot);
                }
                // Replacing all flags with 3 clears bits 4 and 8 and leaves only the suspended
                // pair. The next paint draws the suspended message, and later hideNotify calls do
                // nothing until bit 4 is set again.
                paintFlags = 3;
            }
            return;
        }
    }

    /**
     * Lifts every flag, suspension included, but only when bit 1 is set; otherwise flags stay
     * unchanged.
     */
    public static void clearFlags() {
        if ((paintFlags & 1) == 1) paintFlags = 0;
    }

   /*
    * Runs a scrolling game driven by static state. stepSplashImages steps through numbered splash PNGs and
    * reads a fill colour from each file's bytes. advanceTicks turns elapsed milliseconds into fixed
    * 66 ms ticks, and gameTick runs one tick for the current screenState. State 20 opens a paged text
    * box, pages through it, closes it and switches to state 101. State 101 picks and smooths the
    * camera, redraws tile columns and rows that scroll into ring-buffered layers, moves stars and
    * snow, updates and compacts sprite lists, adds deferred sprites and places the HUD; positions use
    * fixed point with 1024 units per pixel.
    */
    /**
     * Steps through the numbered splash images
     */
    private static boolean stepSplashImages(long elapsed) {
        // Counts time on the current image; the swap below runs once 2000 ms have passed.
        splashImageTime += elapsed;
        for (int i = 0; i < pressedKeyCount; i++) {
            // Any of the first pressedKeyCount pressedKeys entries with bit 0x4000000 set makes this
            // call exitGame() before the splash logic.
            if ((pressedKeys[i] & 0x4000000) > 0) {
                exitGame();
            }
        }
        // Resetting splashImageTime here means each image stays shown for at least 2000 ms counted from
        // its load.
        if (splashImageTime >= 2000 || splashImageNumber == -1) {
            splashImageTime = 0;
            splashImageNumber++;
            background = null;
            int size = 0;
            // A PNG file starts with an 8-byte signature, and each chunk after it is a 4-byte
            // length, a 4-byte type, the data and a 4-byte CRC.
            int startOffset = 8;
            int endOfFileMarker = 1347179589; // PLTE chunk
            int colorRGB = 0;

            // Read the 24-bit fill color that follows the PLTE chunk type: the first palette entry
            try {
                DataInputStream stream = openResource("spl" + splashImageNumber + ".png");
                stream.skip(startOffset); // Skip 8-byte header

                // Walk the chunks up to the PLTE chunk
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
                background = Image.createImage("/spl" + splashImageNumber + ".png");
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
                return midlet.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Resets the menu state and switches to state 3.
     */
    private static void startIntro() {
        loadTextResource();
        // Mark the entries of menu row 3 whose flag is off
        for (int i = 0; i < 3; i++) {
            if (!slotEnabled[i]) {
                menuTable[3][i + 4] |= 128;
            }
        }
        // A zero introSplashCount sets splashesFinished; any other value restarts the intro at its first
        // splash, makes resetSplash reload it and sets previousSplashState to 1.
        if (introSplashCount == 0) {
            splashState = 0;
            splashesFinished = true;
        } else {
            splashCounter = 0;
            splashesFinished = false;
            resetSplash();
            previousSplashState = 1;
            splashState = 0;
        }
        setScreenMode(3);
    }

    /**
     * Runs one game tick for every 66 ms of elapsed time.
     */
    private static void advanceTicks(long elapsed) {
        tickRemainder += elapsed;
        // 1000 / 15 is 66 in integer maths, so a tick runs every 66 ms.
        if (tickRemainder < 1000 / 15) {
            return;
        }
        // Runs as many ticks as the time allows and keeps the rest; 150 ms gives two ticks and
        // leaves 18 ms for the next call.
        while (tickRemainder >= 1000 / 15) {
            tickRemainder -= 1000 / 15;
            gameTick();

        }
    }

    /** A key acts once: what was pressed is spent, so later ticks of this frame do not repeat it. */
    private static void clearPressedKeys() {
        keysPressed = 0;
    }

    /**
     * Game play. Moves and animates sprites and points. Deletes sprites flagged
     * for removal. Reacts to keys.
     */
    private static void gameTick() {
        gameTime++;
        int scrollX, scrollY;

        switch (screenState) {
            case ST_TEXT_BOX:
                // Bit 0x1000 opens screen 12 and records 20 so the game can return here; the text
                // box logic still runs this tick.
                if ((keysPressed & 0x1000) != 0) {
                    previousScreen = ST_TEXT_BOX;
                    setScreen(12, 1, true);
                }


                switch (textBoxPhase) {
                    case 0:
                        // Skipping while opening jumps to closing from size 1, so the box shrinks
                        // away in one tick.
                        if ((keysPressed & 0x4000) != 0) {
                            textBoxSize = 1;
                            textBoxPhase = 2;
                            Sprite.skipScript = true;
                        } else {
                            // Without a skip the box grows one step per tick and is fully open
                            // after reaching 5.
                            if (++textBoxSize >= 5) {
                                textBoxSize = 5;
                                textBoxPhase = 1;
                            }
                        }
                        return;
                    case 1: {
                        // Skipping closes the box when more pages remain or a focus is set, and
                        // the action key closes it when helpTextBox is set.
                        if ((keysPressed & 0x4000) != 0 && (listOffset + listHeight < entryLineCount || Sprite.focusIndex >= 0) || helpTextBox && (keysPressed & 1) != 0) {
                            textBoxPhase = 2;
                            Sprite.skipScript = true;
                        } else if ((keysPressed & 0x10020) != 0) {
                            // Bits 0x10020 page forward by listHeight entries, or close the box on
                            // the last page; clearPressedKeys runs either way.
                            if (listOffset + listHeight < entryLineCount) {
                                listOffset += listHeight;
                            } else {
                                textBoxPhase = 2;
                            }
                            clearPressedKeys();
                        }
                        return;
                    }
                    case 2:
                        // After the box has shrunk to 0 the game enters state 101.
                        if (--textBoxSize <= 0) {
                            setScreenMode(101);
                            requestHudRedraw();
                        }
                        return;
                }
                return;
            case 101: {
                // Screen 12 opens only when no stun is running; the camera target is zeroed, and
                // the camera is not moved this tick.
                if ((keysPressed & 0x1000) != 0 && Sprite.levelEndLock <= 0) {
                    previousScreen = 101;
                    scrollY = scrollX = 0;
                    setScreen(12, 1, true);

                    clearPressedKeys();

                } else if ((keysPressed & 1) != 0 && Sprite.levelEndLock <= 0 && Sprite.focusIndex < 0) {
                    int[] pages;
                    pages = helpPages;
                    if (Sprite.bossFightView) {
                        pages = wideViewHelpPages;
                    }
                    if (Sprite.isFrozen()) {
                        pages = frozenHelpPages;
                    }
                    openTextBox(pages, -1, true);
                } else {
                    // Camera target order: a set focus point first, then the camera sprite in boss
                    // mode without flag 0x0200, then rules based on the player.
                    if (Sprite.focusIndex >= 0 && Sprite.focusX >= 0 && Sprite.focusY >= 0) {
                        scrollX = Sprite.focusX;
                        scrollY = Sprite.focusY;
                    } else if (bossMode && (cameraSprite.flags & 0x0200) == 0) {
                        // Places the camera sprite a third of the screen from the left edge, less
                        // Sprite.cameraOffsetX pixels.
                        scrollX = cameraSprite.x - ((screenWidth / 3) << 10) - (Sprite.cameraOffsetX << 10);
                        scrollY = maxCameraY;
                    } else {
                        if (bossMode) {
                            scrollX = player.x - ((screenWidth / 2) << 10);
                        } else if (Sprite.spriteType >= 20 && Sprite.spriteType <= 24 || Sprite.spriteType >= 80 && Sprite.spriteType <= 87) {
                            scrollX = player.x - ((screenWidth / 2) << 10);
                        } else if (Sprite.bossFightView) {
                            // 24576 is 24 pixels in fixed point.
                            scrollX = player.x - 24576;
                        } else if (bonusCollected && Sprite.lockedView) {
                            // Bit 0 of player.flags chooses the side: clear keeps the player at
                            // the left edge, set puts the player at the right edge.
                            if ((player.flags & (1 << 0)) == 0) {
                                scrollX = player.x;
                            } else {
                                scrollX = player.x - (screenWidth << 10);
                            }
                        } else if ((player.flags & (1 << 0)) == 0) {
                            // Keeps the player a third of the screen from the side the player
                            // faces, leaving two thirds of the view ahead.
                            scrollX = player.x - ((screenWidth / 3) << 10);
                        } else {
                            scrollX = player.x - (((2 * screenWidth) / 3) << 10);
                        }
                        int[] box = player.getBox();
                        // Centres the average of box[1] and box[3] in the view, whose height is
                        // screenHeight - 19 throughout.
                        scrollY = (box[1] + box[3]) / 2 - (((screenHeight - 19) / 2) << 10);
                    }
                    // The target is kept within 0 to maxCameraX and 0 to maxCameraY before smoothing.
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    if (scrollX > maxCameraX) {
                        scrollX = maxCameraX;
                    }
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    if (scrollY > maxCameraY) {
                        scrollY = maxCameraY;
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
                        if (Sprite.bossFightView) {
                            // With bossFightView the camera moves halfway to the target each tick.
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
                        if (cameraX > maxCameraX - screenWidth) {
                            cameraX = maxCameraX - screenWidth;
                        }
                        if (cameraY > maxCameraY - (screenHeight - 19)) {
                            cameraY = maxCameraY - (screenHeight - 19);
                        }
                    }

                    // Redraw the tiles that scrolled into view on each layer
                    for (int layer = 0; layer < layerCount; layer++) {
                        curLayer = layer;
                        scrollPxX = cameraX >> 10;
                        scrollPxY = cameraY >> 10;
                        // Layers 1 and up scroll horizontally at parallaxNumerators / parallaxDenominators of the camera;
                        // with 1 and 2, a camera at 200 px puts the layer at 100 px.
                        if (curLayer != 0 && parallaxNumerators != null && parallaxDenominators != null) {
                            if (parallaxNumerators[curLayer - 1] != 0 && parallaxDenominators[curLayer - 1] != 0) {
                                scrollPxX = scrollPxX * parallaxNumerators[curLayer - 1] / parallaxDenominators[curLayer - 1];
                            }
                        }
                        // Addition binds before the shift, so a layer other than 0 whose bottom
                        // row in pixels is above the view top is skipped and keeps its flag.
                        if (baseRows[curLayer] + layerRows[curLayer] << 3 < scrollPxY && curLayer != 0) {
                            continue;
                        }
                        // A layer never drawn since its flag was cleared is redrawn whole;
                        // otherwise only the exposed columns and rows are drawn.
                        boolean drawAll = !layerDrawn[curLayer];
                        if (!drawAll) {
                            // The view has moved left of the first buffered column, so columns
                            // must be added on the left.
                            if (scrollPxX - (layerStartX[curLayer]<<3) < 0) {
                                int xshiftpix = -(scrollPxX - (layerStartX[curLayer]<<3));
                                // Rounds up to whole tiles: 9 pixels gives 2 columns.
                                int xshift = (xshiftpix + 8 - 1) / 8;
                                // Shifting by the whole buffer width or more means nothing can be
                                // reused, so the layer is redrawn whole.
                                if (xshift >= (screenWidth + 8 - 1) / 8 + 1) {
                                    drawAll = true;
                                } else {
                                    // layerStartX and the ring offset move together; the ring offset
                                    // wraps by the buffer width, (screenWidth + 7) / 8 + 1
                                    // columns, 23 for a 176-pixel screen.
                                    layerStartX[curLayer] -= xshift;
                                    layerScrollX[curLayer] -= xshift;
                                    if (layerScrollX[curLayer] < 0) {
                                        layerScrollX[curLayer] += (screenWidth + 8 - 1) / 8 + 1;
                                    }
                                    // One row fewer is drawn when the buffered rows would pass
                                    // layerBottom.
                                    int yshifttrim = 0;
                                    if (layerStartY[curLayer] + layerBufferRows[curLayer] > layerBottom) {
                                        yshifttrim = 1;
                                    }
                                    // Draws the xshift new columns at the left, over all buffered
                                    // rows.
                                    drawTiles(layerStartX[curLayer],
                                            layerStartY[curLayer],
                                            xshift,
                                            layerBufferRows[curLayer] 
                                            - yshifttrim);
                                }
                            } else {
                                // The buffer extends past the view's right edge by its slack; with
                                // 23 columns and a 176-pixel screen the slack is 8 pixels, and new
                                // columns are needed once the offset exceeds it.
                                if (scrollPxX - (layerStartX[curLayer]<<3) > ((screenWidth + 8 - 1) / 8 + 1 << 3) - screenWidth) {
                                    int xshiftpix = scrollPxX - (layerStartX[curLayer]<<3);
                                    // Rounds down after subtracting 1: an offset of 10 gives 1
                                    // column and leaves 2 pixels, while 17 gives 2 and leaves 1.
                                    int xshift = (xshiftpix - 1) / 8;
                                    if (xshift >= (screenWidth + 8 - 1) / 8 + 1) {
                                        drawAll = true;
                                    } else {
                                        layerStartX[curLayer] += xshift;
                                        layerScrollX[curLayer] += xshift;
                                        if (layerScrollX[curLayer] >= (screenWidth + 8 - 1) / 8 + 1) {
                                            layerScrollX[curLayer] -= (screenWidth + 8 - 1) / 8 + 1;
                                        }
                                        int yshifttrim = 0;
                                        if (layerStartY[curLayer] + layerBufferRows[curLayer] > layerBottom) {
                                            yshifttrim = 1;
                                        }
                                        // The new columns are the last xshift of the buffer after
                                        // layerStartX moved right.
                                        drawTiles(layerStartX[curLayer] + (screenWidth + 8 - 1) / 8 + 1 - xshift,
                                                layerStartY[curLayer],
                                                xshift,
                                                layerBufferRows[curLayer] 
                                                - yshifttrim);
                                    }
                                }
                            } 

                            if (drawAll == false) {
                                // Only layer 0 scrolls vertically; other layers keep their rows at
                                // baseRows.
                                if (curLayer == 0) {
                                    // The rows work like the columns above, with layerStartY as the
                                    // first row, layerScrollY as the ring offset and layerBufferRows as
                                    // both the buffer height and the wrap size.
                                    if (scrollPxY - (layerStartY[curLayer]<<3) < 0) {
                                        int yshiftpix = -(scrollPxY - (layerStartY[curLayer]<<3));
                                        int yshift = (yshiftpix + 8 - 1) / 8;
                                        if (yshift >= layerBufferRows[curLayer]) {
                                            drawAll = true;
                                        } else {
                                            layerStartY[curLayer] -= yshift;
                                            layerScrollY[curLayer] -= yshift;
                                            if (layerScrollY[curLayer] < 0) {
                                                layerScrollY[curLayer] += layerBufferRows[curLayer];
                                            }
                                            drawTiles(layerStartX[curLayer],
                                                    layerStartY[curLayer],
                                                    (screenWidth + 8 - 1) / 8 + 1,
                                                    yshift);
                                        }
                                    } else if (scrollPxY - (layerStartY[curLayer]<<3) > (layerBufferRows[curLayer] << 3) - (screenHeight - 19)) {
                                        int yshiftpix = scrollPxY - (layerStartY[curLayer]<<3);
                                        int yshift = (yshiftpix - 1) / 8;
                                        if (yshift >= layerBufferRows[curLayer]) {
                                            drawAll = true;
                                        } else {
                                            layerStartY[curLayer] += yshift;
                                            layerScrollY[curLayer] += yshift;
                                            if (layerScrollY[curLayer] >= layerBufferRows[curLayer]) {
                                                layerScrollY[curLayer] -= layerBufferRows[curLayer];
                                            }
                                            int yshifttrim = 0;
                                            if (layerStartY[curLayer] + layerBufferRows[curLayer] > layerBottom) {
                                                yshifttrim = 1;
                                            }
                                            // The new rows are the last yshift of the row buffer,
                                            // less one when the buffer passes layerBottom.
                                            drawTiles(layerStartX[curLayer],
                                                    layerStartY[curLayer] + layerBufferRows[curLayer] - yshift,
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
                            layerStartX[curLayer] = scrollPxX / 8;
                            if (curLayer == 0) {
                                layerStartY[curLayer] = scrollPxY / 8;
                            } else {
                                layerStartY[curLayer] = baseRows[curLayer];
                            }
                            layerScrollX[curLayer] = 0;
                            layerScrollY[curLayer] = 0;
                            // The buffer may not pass the layer's right edge; the excess goes into
                            // the ring offset, so a layer 100 tiles wide with 23 buffered columns
                            // and a view at tile 90 gives layerStartX 77 and layerScrollX 13.
                            if (layerStartX[curLayer] > layerTileWidth - ((screenWidth + 8 - 1) / 8 + 1)) {
                                layerScrollX[curLayer] = layerStartX[curLayer] 
                                        - (layerTileWidth - ((screenWidth + 8 - 1) / 8 + 1));
                                layerStartX[curLayer] = layerTileWidth - ((screenWidth + 8 - 1) / 8 + 1);
                            }
                            // The same limit applies to rows against layerBottom, with the excess
                            // held in layerScrollY.
                            if (layerStartY[curLayer] > layerBottom - layerBufferRows[curLayer]) {
                                layerScrollY[curLayer] = layerStartY[curLayer] - (layerBottom - layerBufferRows[curLayer]);
                                layerStartY[curLayer] = layerBottom - layerBufferRows[curLayer];
                            }
                            drawTiles(layerStartX[curLayer],
                                    layerStartY[curLayer],
                                    (screenWidth + 8 - 1) / 8 + 1,
                                    layerBufferRows[curLayer]);
                        }
                        // Marks the layer drawn so the next tick only adds the tiles that scrolled
                        // in.
                        layerDrawn[curLayer] = true;
                    }
                }
                if (hasDebris) {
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
                            int speed = (((debrisKind[i] & 0xF0) >> 4) + roll) % 3;
                            debrisKind[i] = (byte) (speed << 4 | debrisKind[i]);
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
                for (int i = 0; i < doorCount; i++) {
                    if (doors[i] != null) {
                        if (doors[i].type == 107) {
                            doors[i].update();
                        }
                    }
                }
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != null) {
                        if (sprites[i] != player) {
                            if (sprites[i].type != 107) {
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
                if (Sprite.bossFightView) {
                    Sprite.updateBossHp();
                }
                // Removal runs after every update, so no list is compacted while sprites are still
                // being updated.
                for (int j = 0; j < spriteCount; j++) {
                    if (sprites[j] != null && sprites[j].removeFlag) {
                        Sprite s = sprites[j];
                        for (int i = 0; i < spriteCount; i++) {
                            if (sprites[i] == s) {
                                // Shifts later sprites down one slot to keep the list packed and
                                // in order, then clears the freed tail slot.
                                i++;
                                for (; i < spriteCount; i++) {
                                    sprites[i - 1] = sprites[i];
                                }
                                spriteCount--;
                                sprites[spriteCount] = null;
                                // A kind 50 sprite also stops being lastHit or lastTarget and is
                                // removed from enemies in the same way.
                                if (s.type == 50) {
                                    if (s == Sprite.lastHit) {
                                        Sprite.lastHit = null;
                                    }
                                    if (s == Sprite.lastTarget) {
                                        Sprite.lastTarget = null;
                                    }

                                    for (i = 0; i < enemyCount; i++) {
                                        if (enemies[i] == s) {
                                            for (i = i + 1; i < enemyCount; i++) {
                                                enemies[i - 1] = enemies[i];
                                            }
                                            enemyCount--;
                                            enemies[enemyCount] = null;
                                            break;
                                        }
                                    }
                                }
                                if (s.type == 60) {
                                    for (i = 0; i < heroCount; i++) {
                                        if (heroes[i] == s) {
                                            for (i = i + 1; i < heroCount; i++) {
                                                heroes[i - 1] = heroes[i];
                                            }
                                            heroCount--;
                                            heroes[heroCount] = null;
                                            break;
                                        }
                                    }
                                }
                                // The kind of the removed sprite decides which extra lists must
                                // drop it as well.
                                if (s.type >= 100 && s.type <= 115) {
                                    for (i = 0; i < doorCount; i++) {
                                        if (doors[i] == s) {
                                            for (i = i + 1; i < doorCount; i++) {
                                                doors[i - 1] = doors[i];
                                            }
                                            doorCount--;
                                            doors[doorCount] = null;
                                            break;
                                        }
                                    }
                                }
                                if (s.type == 21 || s.type == 16 || s.type == 11 || s.type == 31 || s.type == 10 || s.type == 97) {
                                    for (i = 0; i < effectCount; i++) {
                                        if (effects[i] == s) {
                                            for (i = i + 1; i < effectCount; i++) {
                                                effects[i - 1] = effects[i];
                                            }
                                            effectCount--;
                                            effects[effectCount] = null;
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
                if (Sprite.letterboxOn && Sprite.letterboxStep < 3) {
                    Sprite.letterboxStep++;
                }
                if (progressBar != null) {
                    if (hudSlideOffset > 0) {
                        hudSlideOffset--;
                    }
                    // Example: a 176-pixel screen with the player at half of maxCameraX gives 80,
                    // then 88 after the 8-pixel margin.
                    hudBarX = player.x * (screenWidth - 16) / maxCameraX; // player position mapped onto the bar
                    hudBarX += 8;
                    if (Sprite.bossFightView) {
                        hudBarX += 8;
                        // Moves the second marker left by up to 16 pixels as hp drops; maxHp 10
                        // and hp 5 give 80 / 10 = 8.
                        hudAltX = hudBarX - ((Sprite.bossMaxHp - Sprite.bossHp) << 4) / Sprite.bossMaxHp;
                        if (hudAltX > hudBarX) {
                            hudAltX = hudBarX;
                        }
                        bossIcon.x = cameraX + (hudAltX << 10);
                        bossIcon.y = cameraY + ((8 - hudSlideOffset - 4) << 10);
                        bossIcon.update();
                    }
                    if (Sprite.bossWaiting) {
                        hudAltX = screenWidth - 8;
                        bossIcon.x = cameraX + (hudAltX << 10);
                        bossIcon.y = cameraY + ((8 - hudSlideOffset - 4) << 10);
                        bossIcon.update();
                    }
                    progressBar.x = cameraX;
                    // The bar sits on the camera and rises by hudSlideOffset + 4 pixels, so it slides
                    // into place while hudSlideOffset counts down.
                    progressBar.y = cameraY - ((hudSlideOffset + 4) << 10);
                    progressBar.update();
                    playerMarker.x = cameraX + (hudBarX << 10);
                    playerMarker.y = cameraY + ((8 - hudSlideOffset - 4) << 10);
                    playerMarker.update();
                }
                scrollY = cameraY + ((screenHeight - 19) << 10) - (4 << 10); // bottom edge of the view, less 4 px
                for (int i = 0; i < 6; i++) {
                    hudSprites[i].x = cameraX;
                    hudSprites[i].y = scrollY;
                }
                // HUD sprites 1 and 2 sit screenWidth - 134 pixels to the right of the others; of
                // these, only 1 and 5 are updated here.
                hudSprites[1].x += ((screenWidth - 134) << 10);
                hudSprites[2].x += ((screenWidth - 134) << 10);
                hudSprites[1].update();
                // Frame 22 when bit 0 of the main player's flags is clear, 21 when it is set.
                hudSprites[5].showSequence((Sprite.player.flags & (1 << 0)) == 0 ? 22 : 21);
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

   /*
    * Renders one frame of the game world and keeps the supporting state: wrapping, parallax-scrolled
    * tile layers; sprites and decorations merged by depth; then particles, rain, a lightning flash
    * and target markers. It also saves and loads settings and high scores as a little-endian byte
    * record, and loads images and tilesets from length-prefixed resources, swapping in alternative
    * palettes. Everything is static and shared, so the loaders must fill the layer, tile and
    * decoration arrays before drawWorld reads them. loadTileset must run step 0 and then steps 1 to 9
    * in order, because every step advances one shared read offset.
    */

  /**
   * Stores the mode and picks the argument for setKeyMode: 0 for mode 10 and 2 for every other
   * mode.
   */
  private static void setScreenMode(int mode) {
    screenState = mode;
    if (mode == ST_MENU) {
      setKeyMode(0);
      return;
    }
    setKeyMode(2);
  }

  /**
   * Sets a 3-frame input delay and clears the held and pressed keys.
   */
  private static void resetRound() {
    inputDelay = 3;
    keysHeld = 0;
    keysPressed = 0;
  }

  /**
   * Draws layers from 0 upward into the playfield, which is the screen minus its bottom 19 pixels.
   * It then draws sprites and decorations through screenBuffer, followed by particles, rain and
   * the flash, and finally the markers.
   */
  private static void drawWorld(Graphics graphics) {

    for (int layer = 0; layer < layerCount; ++layer) {
      curLayer = layer;
      scrollPxX = cameraX >> 10;
      scrollPxY = cameraY >> 10;
      // Parallax: scale the horizontal scroll of background layers
      if (curLayer != 0 && parallaxNumerators != null && parallaxDenominators != null && parallaxNumerators[curLayer - 1] != 0 && parallaxDenominators[curLayer - 1] != 0) {
        // Integer scaling of the pixel scroll. With numerator 1, denominator 2 and the camera at
        // 200 pixels, the layer scrolls 100, so it moves at half speed.
        scrollPxX = scrollPxX * parallaxNumerators[curLayer - 1] / parallaxDenominators[curLayer - 1];
      }

      // The shift applies to the sum, so this is the layer's bottom row in pixels, at 8 pixels per
      // tile. A layer is skipped once the camera top is below that edge, except layer 0, which is
      // always drawn.
      if (baseRows[curLayer] + layerRows[curLayer] << 3 >= scrollPxY || curLayer == 0) {
        int wrapHeight = layerWrapHeights[curLayer];
        int scrollLimitX = layerScrollX[curLayer] << 3;
        int scrollLimitY = layerScrollY[curLayer] << 3;
        // Subtraction binds before the shift, so this is (scroll - start) * 8 + scrollPxX. For
        // example, scroll 10, start 4 and scrollPxX 30 give 48 + 30 = 78.
        int offsetX = (layerScrollX[curLayer] - layerStartX[curLayer] << 3) + scrollPxX;
        int offsetY = (layerScrollY[curLayer] - layerStartY[curLayer] << 3) + scrollPxY;
        // The horizontal wrap width is one tile more than the screen width rounded up to whole
        // tiles. A 176-pixel screen gives 22 + 1 = 23 tiles, or 184 pixels. Only one subtraction
        // is made, so offsets up to twice that width come back into range.
        if (offsetX > (screenWidth + 8 - 1) / 8 + 1 << 3) {
          offsetX -= (screenWidth + 8 - 1) / 8 + 1 << 3;
        }

        // Vertical wrapping uses the layer's own wrap height instead of a width derived from the
        // screen.
        if (offsetY > wrapHeight) {
          offsetY -= wrapHeight;
        }

        // Decide whether the wrapped layer has to be drawn in one or two pieces per axis
        boolean singleColumn;
        // A split is needed when the visible window runs past the right end of the wrap width.
        // With width 184 and a 176-pixel screen, an offset above 8 wraps; for example, offset 20
        // covers 20 to 196.
        if (offsetX >= scrollLimitX && offsetX > ((screenWidth + 8 - 1) / 8 + 1 << 3) - screenWidth) {
          singleColumn = false;
        } else {
          singleColumn = true;
        }

        boolean singleRow;
        // The same test is made vertically against the playfield height, which is screenHeight -
        // 19.
        if (offsetY >= scrollLimitY && offsetY > wrapHeight - (screenHeight - 19)) {
          singleRow = false;
        } else {
          singleRow = true;
        }

        // Each drawLayer call starts with its screen rectangle. Split pieces meet at splitX or
        // splitY, so up to four calls tile the playfield without gaps.
        if (singleColumn) {
          if (singleRow) {
            drawLayer(0, 0, screenWidth, screenHeight - 19, 0 - offsetX, 0 - offsetY, graphics);
          } else {
            int splitY = wrapHeight - offsetY;
            drawLayer(0, 0, screenWidth, splitY, 0 - offsetX, 0 - offsetY, graphics);
            drawLayer(0, splitY, screenWidth, screenHeight - 19 - splitY, 0 - offsetX, splitY, graphics);
          }
        } else if (singleRow) {
          // For offset 20 with width 184, splitX = 164: the first piece covers screen columns 0 to
          // 163 and the second the remaining 12 columns.
          int splitX = ((screenWidth + 8 - 1) / 8 + 1 << 3) - offsetX;
          drawLayer(0, 0, splitX, screenHeight - 19, 0 - offsetX, 0 - offsetY, graphics);
          drawLayer(splitX, 0, screenWidth - splitX, screenHeight - 19, splitX, 0 - offsetY, graphics);
        } else {
          int splitX = ((screenWidth + 8 - 1) / 8 + 1 << 3) - offsetX;
          int splitY = wrapHeight - offsetY;
          drawLayer(0, 0, splitX, splitY, 0 - offsetX, 0 - offsetY, graphics);
          drawLayer(splitX, 0, screenWidth - splitX, splitY, splitX, 0 - offsetY, graphics);
          drawLayer(0, splitY, splitX, screenHeight - 19 - splitY, 0 - offsetX, splitY, graphics);
          drawLayer(splitX, splitY, screenWidth - splitX, screenHeight - 19 - splitY, splitX, splitY, graphics);
        }

        // Called once per drawn layer, after all its pieces, with the whole playfield rectangle.
        setClipRegion(0, 0, screenWidth, screenHeight - 19, graphics);
      }
    }

    screenBuffer.bindGraphics(graphics);
    RenderContext buffer = screenBuffer;
    int decoration = 0;
    // The lower layer goes under everything else, and only while the player's y is past
    // maxCameraY.
    if (hasLowerLayer && player.y > maxCameraY) {
      Sprite.drawLowerLayer(buffer);
    }

    // Depth-ordered path. Decorations below depth 10 come first, then the sorted sprites, each
    // preceded by any decorations shallower than it. Two sprites are remembered on the way for the
    // extra draws after the loop.
    if (Sprite.useDepthOrder()) {
      while (decoration < decorationCount && decorationDepth[decoration] < 10) {
        drawDecoration(buffer, decoration);
        ++decoration;
      }

      Sprite.sortByDepth();
      int iconOwner = -1;
      int frontSprite = -1;

      for (int order = 0; order < Sprite.sortedCount; ++order) {
        // An exception from one sprite skips only that sprite, so the rest of the frame still
        // draws.
        try {
          if (sprites[Sprite.sortedIndices[order]] != null) {
            while (decoration < decorationCount && decorationDepth[decoration] < sprites[Sprite.sortedIndices[order]].layer) {
              drawDecoration(buffer, decoration);
              ++decoration;
            }

            if (sprites[Sprite.sortedIndices[order]].type == 90) {
              iconOwner = Sprite.sortedIndices[order];
            } else if (sprites[Sprite.sortedIndices[order]].type == 50 && sprites[Sprite.sortedIndices[order]].isActive()) {
              frontSprite = Sprite.sortedIndices[order];
            }

            sprites[Sprite.sortedIndices[order]].draw(buffer);
          }
        } catch (Exception ignored) {
        }
      }

      while (decoration < decorationCount) {
        drawDecoration(buffer, decoration);
        ++decoration;
      }

      // The active type-50 sprite is drawn a second time, so it ends up above the decorations
      // drawn after its first draw.
      if (frontSprite != -1) {
        sprites[frontSprite].draw(buffer);
      }

      // Draws sequence 11 of the type-90 sprite's sheet at its screen position, 4 pixels lower.
      // This is skipped when the sprite has flag bit 256 set, or when the front sprite's
      // animState[0] is 71.
      if (iconOwner != -1 && (sprites[iconOwner].flags & 256) == 0 && (frontSprite == -1 || frontSprite != -1 && sprites[frontSprite].animState[0] != 71)) {
        animations[sprites[iconOwner].sheetIndex].draw(buffer, 11, 0, sprites[iconOwner].x - cameraX >> 10, (sprites[iconOwner].y - cameraY >> 10) + 4, 0);
      }

      if (Sprite.overlay != null) {
        Sprite.overlay.render(buffer);
      }

      Sprite.drawForeground(buffer);
    } else {
      // Without depth ordering, sprites are drawn in array order and only the decorations are
      // merged by depth.
      for (int index = 0; index < spriteCount; ++index) {
        if (sprites[index] != null) {
          while (decoration < decorationCount && decorationDepth[decoration] < sprites[index].layer) {
            drawDecoration(buffer, decoration);
            ++decoration;
          }

          sprites[index].draw(buffer);
        }
      }
    }

    // Draws any decorations deeper than every sprite. After the depth-ordered path this loop finds
    // none left.
    while (decoration < decorationCount) {
      drawDecoration(buffer, decoration);
      ++decoration;
    }

    if (hasDebris) {
      buffer = screenBuffer;
      buffer.resetClip();
      buffer.graphics.setColor(particleColor);
      int viewX = cameraX >> 10;
      int viewY = cameraY >> 10;

      // Particle world pixels are shifted by the camera's pixel position.
      for (int particle = 0; particle < 128; ++particle) {
        if ((debrisKind[particle] & 15) == 1) {
          buffer.graphics.drawLine(debrisX[particle] - viewX, debrisY[particle] - viewY, debrisX[particle] - viewX, debrisY[particle] - viewY);
        } else {
          buffer.graphics.drawRect(debrisX[particle] - viewX, debrisY[particle] - viewY, 1, 1);
        }
      }
    }

    if (hasSnow) {
      buffer = screenBuffer;
      buffer.resetClip();
      // weatherType 2 selects one colour set for each rain segment, and every other value selects
      // the other set.
      if (weatherType == 2) {
        buffer.graphics.setColor(9736073);
      } else {
        buffer.graphics.setColor(13553663);
      }

      int drop;
      // First 45 drops: a two-segment streak, each segment 1 pixel left and 2 down, in two
      // colours.
      for (drop = 0; drop < 45; ++drop) {
        buffer.graphics.drawLine(snowX[drop], snowY[drop], snowX[drop] - 1, snowY[drop] + 2);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(9077108);
      } else {
        buffer.graphics.setColor(10263295);
      }

      for (drop = 0; drop < 45; ++drop) {
        buffer.graphics.drawLine(snowX[drop] - 1, snowY[drop] + 2, snowX[drop] - 2, snowY[drop] + 4);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(6971732);
      } else {
        buffer.graphics.setColor(6514126);
      }

      // Last 45 drops: a three-segment streak reaching 3 pixels left and 6 down, in three colours.
      for (drop = 45; drop < 90; ++drop) {
        buffer.graphics.drawLine(snowX[drop], snowY[drop], snowX[drop] - 1, snowY[drop] + 2);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(9077108);
      } else {
        buffer.graphics.setColor(10263295);
      }

      for (drop = 45; drop < 90; ++drop) {
        buffer.graphics.drawLine(snowX[drop] - 1, snowY[drop] + 2, snowX[drop] - 1 - 1, snowY[drop] + 2 + 2);
      }

      if (weatherType == 2) {
        buffer.graphics.setColor(9736073);
      } else {
        buffer.graphics.setColor(13553663);
      }

      for (drop = 45; drop < 90; ++drop) {
        buffer.graphics.drawLine(snowX[drop] - 1 - 1, snowY[drop] + 2 + 2, snowX[drop] - 1 - 2, snowY[drop] + 2 + 4);
      }

      // Lightning flash: black, scanlines, then white
      if (flashTimer >= 0) {
        buffer.graphics.setClip(0, 0, screenWidth, screenHeight - 19);
        // The phase repeats every 5 ticks. Remainders 0 and 1 fill black, 2 and 3 draw lines on
        // every third row, and 4 fills white. For example, flashTimer 7 gives 2, so scanlines.
        if (flashTimer % 5 < 2) {
          buffer.graphics.setColor(0);
          buffer.graphics.fillRect(0, 0, screenWidth, screenHeight - 19);
        } else if (flashTimer % 5 < 4) {
          int width = screenWidth;
          int height = screenHeight - 19;
          buffer.graphics.setClip(0, 0, width, height);
          buffer.graphics.setColor(9342368);

          for (int lineY = 0; lineY < height; lineY += 3) {
            buffer.graphics.drawLine(0, lineY, 0 + width, lineY);
          }
        } else {
          buffer.graphics.setColor(16777215);
          buffer.graphics.fillRect(0, 0, screenWidth, screenHeight - 19);
        }
      }
    }

    if (Sprite.markers != null) {
      // The first marker always shows when no second marker is active. Otherwise it needs hidden
      // bit 2 clear, its target within 16384 world units (16 pixels) of the player vertically, and
      // the target's animState[0] not equal to 31.
      if (!Sprite.secondMarkerActive || (Sprite.markerHiddenFlags & 2) == 0 && Sprite.firstTarget.y < player.y + 16384 && Sprite.firstTarget.y > player.y - 16384 && Sprite.firstTarget.animState[0] != 31) {
        Sprite.firstMarker.render(screenBuffer);
      }

      // The second marker uses the same test with hidden bit 1.
      if (Sprite.secondMarkerActive && (Sprite.markerHiddenFlags & 1) == 0 && Sprite.secondTarget.y < player.y + 16384 && Sprite.secondTarget.y > player.y - 16384 && Sprite.secondTarget.animState[0] != 31) {
        Sprite.secondMarker.render(screenBuffer);
      }
    }
  }

  /**
   * Record layout: languageIndex, effects, music, endingShown, reachedChapter, savedChapter and
   * Sprite.savedState, one byte each. Then come the 4-byte points, a count byte and 4 bytes per
   * high score. write keeps only the low 8 bits, so the single-byte fields wrap above 255.
   */
  private static void saveSettings() {
    ByteArrayOutputStream out = new ByteArrayOutputStream(150);
    out.write(languageIndex);
    out.write(effectsEnabled ? 1 : 0);
    out.write(musicEnabled ? 1 : 0);
    out.write(endingShown);
    out.write(reachedChapter);
    out.write(savedChapter);
    out.write(Sprite.savedState);
    writeInt(out, totalScore);
    out.write(highScoreCount);

    for (int index = 0; index < highScoreCount; ++index) {
      writeInt(out, highScores[index]);
    }

    writeSaveData(0, out);
    elapsedMillis();
  }

  // Little-endian 32-bit write
  private static void writeInt(ByteArrayOutputStream out, int value) {
    // Lowest byte first: 300 is written as 44, 1, 0, 0.
    out.write(value);
    out.write(value >> 8);
    out.write(value >> 16);
    // write stores only the low 8 bits of each value.
    out.write(value >> 24);
  }

  // Little-endian 32-bit read
  private static int readInt(ByteArrayInputStream in) {
    // Each byte is masked before shifting. On an exhausted stream read returns -1, and the mask
    // turns it into 255.
    return in.read() & 255 | (in.read() & 255) << 8 | (in.read() & 255) << 16 | (in.read() & 255) << 24;
  }

  // Inserts a score into the descending high score table, keeping at most 10 entries
  private static void addHighScore(int score) {
    // Non-positive scores are ignored. An equal score goes after the existing one, because the
    // test is strictly less-than.
    if (score <= 0) {
      return;
    }
    if (highScoreCount < 10) {
      ++highScoreCount;
    }

    for (int index = 0; index < highScoreCount; ++index) {
      if (highScores[index] < score) {
        // With [500, 300, 100] and 400 added, the count becomes 4, 100 and 300 each move down one
        // slot, and 400 lands at index 1. At the 10-entry limit the lowest score is dropped.
        for (int shift = Math.min(highScoreCount, 10) - 1; shift > index; --shift) {
          highScores[shift] = highScores[shift - 1];
        }

        highScores[index] = score;
        return;
      }
    }
  }

  /**
   * Reads the fields in the same order saveSettings writes them. A missing or empty record leaves
   * firstRun untouched and installs defaults instead.
   */
  private static void loadSettings() {
    ByteArrayInputStream in;
    if ((in = readSaveData(0)) != null && in.available() != 0) {
      languageIndex = (byte) in.read();
      firstRun = false;
      effectsEnabled = in.read() == 1;
      musicEnabled = in.read() == 1;
      chaptersUnlocked = endingShown = (byte) in.read();
      reachedChapter = in.read();
      savedChapter = in.read();
      Sprite.savedState = in.read();
      totalScore = readInt(in);
      highScoreCount = in.read();

      for (int index = 0; index < highScoreCount; ++index) {
        highScores[index] = readInt(in);
      }

      readInt(in);
    } else {
      // No saved data: seed the high score table with defaults
      musicEnabled = true;
      effectsEnabled = true;
      endingShown = 0;
      chaptersUnlocked = 0;
      // Default top score is three quarters of the stage count times 9750. With 8 stages that is 6
      // * 9750 = 58500.
      highScores[0] = levelFileIds.length * 3 / 4 * 9750;

      for (int index = 1; index < 6; ++index) {
        highScoreCount = index + 1;
        // Each default score lies between base = (stages / 2) * 9750 and the previous score,
        // because the masked random value is non-negative and the modulus is prev - base + 1. The
        // table therefore never increases; with 8 stages, base is 39000.
        highScores[index] = (levelFileIds.length >> 1) * 9750 + (random.nextInt() & 0x7fffffff) % (highScores[index - 1] - (levelFileIds.length >> 1) * 9750 + 1);
      }
    }

    // Applies the loaded or default flags through the sound and music toggles on both paths.
    setEffects(effectsEnabled);
    setMusic(musicEnabled);
    elapsedMillis();
  }

  static short readUByte(byte[] data, int offset) {
    return (short) (data[offset] & 255);
  }

  /**
   * Little-endian unsigned 16 bits. Bytes 0x34, 0x12 give 4660. Values above 32767 turn negative
   * in the short result.
   */
  static short readUShort(byte[] data, int offset) {
    return (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
  }

  static int readIntLE(byte[] data, int offset) {
    return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
  }

  // Reads a resource prefixed with its 32-bit little-endian length
  private static byte[] loadResource(String name) {
    byte[] data = null;

    try {
      resourceStream = openResource(name);
      // The expression b0 + b1<<8 + (b2 + b3<<8)<<16 is the same little-endian 32-bit length as
      // readIntLE. On any exception the method returns whatever data holds, which can be null.
      data = new byte[(resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) + ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16)];
      resourceStream.read(data);
      resourceStream.close();
      resourceStream = null;
    } catch (Exception ignored) {
    }

    return data;
  }

  private static Image loadImage(String name, int paletteIndex, Image image, boolean flag) {
    try {
      resourceStream = openResource(name);
      // Names built by ensureImageLoaded always contain "i", so those loads skip the 4-byte length
      // prefix.
      if (name.indexOf("i") != -1) {
        resourceStream.read();
        resourceStream.read();
        resourceStream.read();
        resourceStream.read();
      }

      // Only the low 5 bits give the palette count. A requested index past the end is clamped to
      // the last palette.
      int paletteCount = resourceStream.read() & 255 & 31;
      if (paletteIndex >= paletteCount) {
        paletteIndex = paletteCount - 1;
      }

      int imageLength = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) + ((resourceStream.read() & 255) << 16) + ((resourceStream.read() & 255) << 24);
      short paletteSize = (short) ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8));
      // The buffer holds the image, 10 more bytes and every alternative palette. Palette k (k ≥ 1)
      // starts at imageLength + (k - 1) * paletteSize.
      byte[] data = new byte[imageLength + 10 + (paletteCount - 1) * paletteSize];
      resourceStream.read(data);
      resourceStream.close();
      resourceStream = null;
      // Alternative palettes are stored after the image; copy the chosen one over the default
      if (paletteIndex != 0 && paletteIndex < paletteCount) {
        // For example, imageLength 1000, paletteSize 48 and index 2 give a start of 1048. The
        // chosen palette overwrites the bytes from offset 33, the same offset loadTileset uses for
        // its palette.
        int paletteStart = imageLength + (paletteIndex - 1) * paletteSize;

        for (int index = 0; index < paletteSize; ++index) {
          data[index + 33] = data[paletteStart + index];
        }
      }

      // Only the first imageLength bytes are decoded, so the trailing palettes are never part of
      // the image.
      return Image.createImage(data, 0, imageLength);
    } catch (Exception e) {
      return null;
    }
  }

  private static void ensureImageLoaded(int imageId, int paletteIndex) {
    // Image 21 is loaded four times, once with each palette 0 to 3, into Sprite.specialImages, and
    // only while that array is still null.
    if (imageId == 21 && Sprite.specialImages == null) {
      Sprite.specialImages = new Image[4];

      for (int index = 0; index < 4; ++index) {
        Sprite.specialImages[index] = loadImage(new StringBuffer().append("i").append(imageId + 1).toString(), index, null, false);
      }
      return;
    }

    // Other images are cached. A later call with a different paletteIndex gets the first palette
    // loaded.
    if (images[imageId] != null) {
      return;
    }

    // The file name is "i" plus imageId + 1, so id 4 reads "i5".
    images[imageId] = loadImage(new StringBuffer().append("i").append(imageId + 1).toString(), paletteIndex, null, false);
  }

  // Loads a tileset in steps: step 0 reads the header, steps 1..9 build a slice of the tile images each
  private static void loadTileset(int tilesetId, int paletteIndex, int step) {
    int first = 0;
    int last = 0;
    if (step > 0) {
      last = first = tileCount;
    }

    // Steps 1 to 9 cover these fractions of the tile count: 0 to 1/16, 1/16 to 1/8, 1/8 to 1/4,
    // then eighths up to the end. With 100 tiles: 0-6, 6-12, 12-25, 25-37, 37-50, 50-62, 62-75,
    // 75-87, 87-100. Any other step builds nothing.
    switch (step) {
      case 0: {
        tilesetData = loadResource(new StringBuffer().append("i").append(tilesetId + 1).toString());
        tilesetOffset = 0;
        // Here the palette count uses the low 7 bits, and the palette size follows as 16 bits
        // little-endian.
        int paletteCount = tilesetData[tilesetOffset++] & 127;
        if (paletteIndex >= paletteCount) {
          paletteIndex = paletteCount - 1;
        }

        short paletteSize;
        byte[] paletteData = new byte[paletteSize = (short) ((tilesetData[tilesetOffset++] & 255) + ((tilesetData[tilesetOffset++] & 255) << 8))];
        imageHeader = new byte[paletteSize + 33];
        imageTrailer = new byte[12];

        // Every palette is read so the offset moves past them all, but only the chosen one is
        // copied into imageHeader, after its 33-byte header.
        for (int index = 0; index < paletteCount; ++index) {
          tilesetOffset = copyBytes(tilesetData, paletteData, tilesetOffset);
          if (index == paletteIndex) {
            System.arraycopy(paletteData, 0, imageHeader, 33, paletteSize);
          }
        }

        byte[] header = new byte[33];
        tilesetOffset = copyBytes(tilesetData, header, tilesetOffset);
        tilesetOffset = copyBytes(tilesetData, imageTrailer, tilesetOffset);
        System.arraycopy(header, 0, imageHeader, 0, 33);
        // The tile count is one unsigned byte, so at most 255. Every layer and extra tile value
        // must be below it, or the marking throws.
        tileUsed = new boolean[tileCount = tilesetData[tilesetOffset++] & 255];
        tileImages = new Image[tileCount];

        for (int layer = 0; layer < layerCount; ++layer) {
          for (int index = 0; index < layerMaps[layer].length; ++index) {
            tileUsed[layerMaps[layer][index] & 255] = true;
          }
        }

        if (hasOverlay) {
          for (int index = 0; index < overlayTiles.length; ++index) {
            tileUsed[overlayTiles[index] & 255] = true;
          }
          return;
        }

        return;
      }
      case 1:
        first = 0;
        last >>= 4;
        break;
      case 2:
        first >>= 4;
        last >>= 3;
        break;
      case 3:
        first >>= 3;
        last >>= 2;
        break;
      case 4:
        first >>= 2;
        last = last * 3 >> 3;
        break;
      case 5:
        first = first * 3 >> 3;
        last >>= 1;
        break;
      case 6:
        first >>= 1;
        last = last * 5 >> 3;
        break;
      case 7:
        first = first * 5 >> 3;
        last = last * 3 >> 2;
        break;
      case 8:
        first = first * 3 >> 2;
        last = last * 7 >> 3;
        break;
      case 9:
        first = first * 7 >> 3;
        break;
      default:
        break;
    }

    for (int tile = first; tile < last; ++tile) {
      short tileSize;
      // Each tile record is a 16-bit little-endian size followed by that many bytes. Unused tiles
      // are still read, so the shared offset stays aligned for the next step.
      byte[] tileBytes = new byte[tileSize = (short) ((tilesetData[tilesetOffset++] & 255) + ((tilesetData[tilesetOffset++] & 255) << 8))];
      tilesetOffset = copyBytes(tilesetData, tileBytes, tilesetOffset);
      if (tileUsed[tile]) {
        // Assemble a complete PNG from the shared header, the tile data and the shared trailer
        byte[] png = new byte[imageHeader.length + tileBytes.length + imageTrailer.length];
        System.arraycopy(imageHeader, 0, png, 0, imageHeader.length);
        System.arraycopy(tileBytes, 0, png, imageHeader.length, tileSize);
        System.arraycopy(imageTrailer, 0, png, imageHeader.length + tileSize, imageTrailer.length);
        tileImages[tile] = Image.createImage(png, 0, png.length);
      }
    }

    // After the last slice the raw data and PNG parts are released. A step run out of order
    // afterwards would fail on the null tilesetData.
    if (step == 9) {
      tilesetData = null;
      tileUsed = null;
      imageHeader = null;
      imageTrailer = null;
    }

    System.gc();
  }

  /**
   * Fills the whole target from source at offset and returns the offset just past it. It throws if
   * source holds fewer bytes.
   */
  private static int copyBytes(byte[] source, byte[] target, int offset) {
    System.arraycopy(source, offset, target, 0, target.length);
    return offset + target.length;
  }

  // Adds a decoration, keeping the list ordered by depth
  private static boolean addDecoration(byte sheetIndex, byte frame, byte imageIndex, short x, short y, byte depth) {
    // Returns false, adding nothing, once 400 entries exist.
    if (decorationCount >= 400) {
      return false;
    }
    // Appends when the list is empty or the new depth is greater than the last. Otherwise it
    // inserts before the first entry whose depth is at least the new one. For depths [2, 5, 5],
    // adding 5 inserts at index 1, ahead of the equal entries.
    if (decorationCount != 0 && decorationDepth[decorationCount - 1] >= depth) {
      int insertAt;
      for (insertAt = 0; insertAt < decorationCount - 1 && decorationDepth[insertAt] < depth; ++insertAt) {
      }

      // Shifts entries up one slot from the end down to the insertion point, so index
      // decorationCount must still be free, which the 400 limit ensures.
      for (int index = decorationCount; index >= insertAt + 1; --index) {
        decorationSheet[index] = decorationSheet[index - 1];
        decorationFrame[index] = decorationFrame[index - 1];
        decorationImage[index] = decorationImage[index - 1];
        decorationX[index] = decorationX[index - 1];
        decorationY[index] = decorationY[index - 1];
        decorationDepth[index] = decorationDepth[index - 1];
      }

      decorationSheet[insertAt] = sheetIndex;
      decorationFrame[insertAt] = frame;
      decorationImage[insertAt] = imageIndex;
      decorationX[insertAt] = x;
      decorationY[insertAt] = y;
      decorationDepth[insertAt] = depth;
    } else {
      decorationSheet[decorationCount] = sheetIndex;
      decorationFrame[decorationCount] = frame;
      decorationImage[decorationCount] = imageIndex;
      decorationX[decorationCount] = x;
      decorationY[decorationCount] = y;
      decorationDepth[decorationCount] = depth;
    }

    ++decorationCount;
    return true;
  }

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

    /**
     * Registers a new object and returns whether it was accepted; null is rejected, and so is any
     * live sprite once 250 exist.
     */
    static boolean addSprite(Sprite s) {
        if (s == null) {
            return false;
        }
        // sprites whose sheet liveSheets marks static are kept as static entries
        if (s.sheetIndex >= 0 && !liveSheets[s.sheetIndex]) {
            // Positions go from fixed point to pixels by dropping the 10 fraction bits, e.g. x
            // 102400 becomes 100. The result of addDecoration is returned and the Sprite itself is not
            // kept.
            return addDecoration((byte) s.sheetIndex, (byte) s.action, (byte) s.imageIndex, (short) (s.x >> 10), (short) (s.y >> 10), s.layer);
        } else if (spriteCount == 250) {
            return false;
        } else if (deferSprites) {
            // Deferred sprites skip the layer sort and all the per-type side lists below.
            deferredSprites[deferCount++] = s;
            return true;
        } else if (spriteCount == 0) {
            sprites[0] = s;
        } else if (sprites[spriteCount - 1].layer >= s.layer) {
            // keep the list sorted by layer
            int i;
            // Finds the first sprite whose layer is not lower than the new one, so a new sprite
            // lands before existing sprites of the same layer. For example, layers 1,2,2,5 with a
            // new 2 give i = 1. Stopping at spriteCount - 1 is enough because the last sprite is
            // already known to qualify.
            for (i = 0; i < spriteCount - 1 && sprites[i].layer < s.layer; i++) ;
            // Shifts the tail right by one, starting from the end so no element is overwritten
            // before it moves; slot spriteCount must exist in the array.
            for (int j = spriteCount; j >= i + 1; j--) {
                sprites[j] = sprites[j - 1];
            }
            sprites[i] = s;
        } else {
            // A layer strictly higher than the last sprite's just appends, which keeps the order.
            sprites[spriteCount] = s;
        }
        // Counted only once the sprite is placed in the sorted list; the side lists below hold the
        // same object a second time.
        spriteCount++;
        // Type-based side lists let callers scan only the relevant sprites. The enemy (type 50),
        // type 60, door, effect and marker lists stop growing at 50, 3, 50, 100 and 3 entries, while the
        // sprite stays in the main list.
        if (s.type == 50) {
            if (s != null && enemyCount != 50) {
                enemies[enemyCount++] = s;
            }
        }
        if (s.type == 60) {
            if (s != null && heroCount != 3) {
                heroes[heroCount++] = s;
            }
        }
        if (s.type >= 100 && s.type <= 115) {
            if (s != null && doorCount != 50) {
                doors[doorCount++] = s;
            }
        }
        if (s.type == 21 || s.type == 16 || s.type == 11 || s.type == 31 || s.type == 10 || s.type == 97) {
            if (s != null && effectCount != 100) {
                effects[effectCount++] = s;
            }
        }
        if (s.type == 22) {
            if (s != null && markerCount != 3) {
                markers[markerCount++] = s;
            }
        }

        return true;
    }

    /**
     * Walks every entity record in levelObjects. With isInit true it builds sprites, static
     * entries, boss data and scripts; with isInit false it only advances the cursor and then loads
     * the sheets and images the records reference.
     */
    private static void loadLevel(boolean isInit) {
        int i = 2;
        // The cursor i moves one byte per readUByte and two per readUShort
        // throughout the method.
        short count = readUByte(levelObjects, i);
        i++;
        // Reset here because the default branch counts static entries as it creates them.
        Sprite.staticEntryCount = 0;

        // Marks which sprite sheets (45 slots) and images (50 slots) the level references; they
        // are filled in both passes but acted on only when isInit is false.
        boolean[] usedSheets = new boolean[45];
        boolean[] usedImages = new boolean[50];

        short bossExitX = 0;
        for (int ix = 0; ix < count; ix++) {
            short type = readUByte(levelObjects, i);
            i++;
            short x = readUShort(levelObjects, i);
            i += 2;
            
            short y = readUShort(levelObjects, i);
            i += 2;
            
            // The stored y is shifted up by 4 pixels; drawDecoration adds the 4 back, so static
            // entries draw at the y given in the record.
            y = (short) (y - 4);
            
            short param;
            short sheetIndex;
            short imageIndex;
            short layer;
            
            // Types 100 to 115 carry no sheet, image, param or layer bytes. They get index -1, so
            // usedSheets and usedImages are left untouched for them.
            if (type < 100 || type > 115) {
                param = readUByte(levelObjects, i);
                i++;
                sheetIndex = readUByte(levelObjects, i);
                i++;
                imageIndex = readUByte(levelObjects, i);
                i++;
                layer = readUByte(levelObjects, i);
                i++;
                // Type 97 records carry two extra bytes, read here in both passes so the cursor
                // stays aligned.
                if (type == 97) {
                    bossExitX = readUShort(levelObjects, i);
                    i += 2;
                }
                // Types 10 and 11 ignore the stored sheet, image and param, and use sheet 6 and
                // image 8 with param 60 or 6.
                if (type == 10) {
                    sheetIndex = 6;
                    imageIndex = 8;
                    param = 60;
                }
                if (type == 11) {
                    sheetIndex = 6;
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
                usedSheets[sheetIndex] = true;
                usedImages[imageIndex] = true;
            } else {
                param = 0;
                sheetIndex = -1;
                imageIndex = -1;
                layer = 0;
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
                        player = new Sprite(0, x << 10, y << 10, sheetIndex, imageIndex, layer);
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
                        if (cameraX > maxCameraX) {
                            cameraX = maxCameraX;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        if (cameraY > maxCameraY) {
                            cameraY = maxCameraY;
                        }
                        addSprite(player);

                        // The player record has two trailing bytes: a value of 1 in the first sets
                        // flag bit 1, and the second is passed to setup. The non-init branch skips
                        // the same two bytes.
                        if (levelObjects[i++] == 1) {
                            player.flags |= 1;
                        }
                        Sprite.playerState = 0;
                        player.setup(readUByte(levelObjects, i++));
                    } else {
                        i += 2;
                    }
                    break;
                case 1:
                    if (isInit) {
                        cameraSprite = new Sprite(1, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        cameraSprite.flags |= 0x200;
                        addSprite(cameraSprite);
                    }
                    break;
                default:
                    if (isInit) {
                        // A negative sheet index, or a liveSheets entry that is true, gives a live
                        // sprite; anything else becomes a static entry counted in
                        // Sprite.staticEntryCount.
                        if (sheetIndex < 0 || liveSheets[sheetIndex]) {
                            Sprite sprite = new Sprite(type, x << 10, y << 10, sheetIndex, imageIndex, layer);
                            sprite.setAction(param);
                            addSprite(sprite);
                        } else {
                            Sprite.staticEntryCount++;
                            addDecoration((byte) sheetIndex, (byte) param, (byte) imageIndex,
                                    x, y, (byte) layer);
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
                        Sprite sprite = new Sprite(type, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        if (type == 97) {
                            // A zero bossExitX is treated as none given and stored as -1.
                            if (bossExitX != 0) {
                                sprite.vars[1] = bossExitX;
                            } else {
                                sprite.vars[1] = -1;
                            }
                            sprite.restoreDefaults();

                            // gateHeight is taken from the first type 97 sprite's current
                            // animation and kept for later ones. gateStep is a third of it in
                            // fixed point, e.g. height 30 gives 30720 / 3 = 10240.
                            if (Sprite.gateHeight == 0) {
                                Sprite.gateHeight = animations[sprite.sheetIndex].firstFrameHeights[sprite.animation];
                            }
                            Sprite.gateStep = Sprite.gateHeight << 10;

                            Sprite.gateStep /= 3;

                        } else {
                            sprite.resetAnimation();
                        }
                        sprite.setAction(param);
                        addSprite(sprite);
                    }
                    break;
                case 12:
                case 13:
                case 75:
                    if (isInit) {
                        Sprite sprite = new Sprite(type, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.setHalfWidth(0x1000);
                        sprite.setAction(param);
                        addSprite(sprite);
                    }
                    break;
                case 21:
                    if (isInit) {
                        // Param packs a variant as param / 6. Variant 10 (params 60 to 65) creates
                        // a type 10 sprite with action 60 instead of a type 21 one.
                        int variant = param / 6;
                        if (variant == 10) {
                            Sprite sprite = new Sprite(10, x << 10, y << 10, sheetIndex, imageIndex, layer);
                            sprite.resetAnimation();
                            sprite.setAction(60);

                            addSprite(sprite);
                        } else {
                            Sprite sprite = new Sprite(21, x << 10, y << 10, sheetIndex, imageIndex, layer);
                            sprite.vars[1] = variant;
                            sprite.configure(param);
                            sprite.resetAnimation();

                            addSprite(sprite);
                        }
                    }
                    break;
                case 25:
                    if (isInit) {
                        Sprite sprite = new Sprite(25, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.resetAnimation();

                        addSprite(sprite);
                    }
                    break;
                case 30:
                    if (isInit) {
                        // Records of type 30 produce sprites of type 20.
                        Sprite sprite = new Sprite(20, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.setAction(param);
                        addSprite(sprite);
                    }
                    break;
                case 40:
                    if (isInit) {
                        Sprite sprite = new Sprite(type, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        // The two bytes after the common fields go to vars[5] and vars[6]; the
                        // cursor skips them outside the isInit check so both passes stay aligned.
                        sprite.vars[5] = levelObjects[i] & 255;
                        sprite.vars[6] = levelObjects[i + 1] & 255;

                        sprite.setAction(param);
                        addSprite(sprite);
                    }
                    i += 2;
                    break;
                case 50:
                    // Type 50 reads six bytes in both passes. The first is clamped to 4 for
                    // vars[1] and the health lookup, while rawKind keeps the unclamped value for
                    // itemOrder and for vars[14] of the boss.
                    short kind = readUByte(levelObjects, i);
                    i++;

                    short rawKind = kind;
                    if (kind > 4) {
                        kind = 4;
                    }
                    short patrolTiles = readUByte(levelObjects, i);
                    i++;

                    short range = readUByte(levelObjects, i);
                    i++;

                    short startDx = readUByte(levelObjects, i);
                    i++;

                    short startDy = readUByte(levelObjects, i);
                    i++;

                    short pattern = readUByte(levelObjects, i);
                    i++;

                    short bossRange = 0;
                    short bossHealth = 0;
                    short bossTileCount = 0;
                    // Kind 4 records carry five more bytes: bossRange, one skipped byte, a two-byte
                    // value later used as boss health, and a tile count.
                    if (kind == 4) {
                        bossRange = readUByte(levelObjects, i);
                        i++;
                        i++;

                        bossHealth = readUShort(levelObjects, i);
                        i += 2;

                        bossTileCount = readUByte(levelObjects, i);
                        i++;
                    }
                    if (isInit) {
                        Sprite sprite = new Sprite(50, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.vars[1] = kind;
                        sprite.resetAnimation();
                        sprite.subtype = itemOrder[rawKind];
                        sprite.setMode(1);
                        sprite.vars[5] = sprite.x;
                        // vars[6] is the start x plus patrolTiles times 8 pixels in fixed point, e.g.
                        // patrolTiles 5 adds 40 << 10 = 40960.
                        sprite.vars[6] = sprite.x + (patrolTiles << 3 << 10);
                        sprite.vars[7] = range * 15;
                        sprite.vars[8] = startDx * 15;
                        sprite.vars[9] = sprite.y;
                        sprite.vars[11] = startDy;
                        sprite.vars[12] = pattern;
                        sprite.prepare();
                        sprite.vars[2] = Sprite.healthByKind[kind];
                        // In hard mode (alternateMode), health grows by half with integer rounding, e.g. 20
                        // becomes 30 and 5 becomes 7.
                        if (alternateMode) {
                            sprite.vars[2] += sprite.vars[2] * 50 / 100;
                        }
                        // Only the first kind 4 sprite seen while Sprite.boss is null becomes the
                        // boss. Its health is replaced by the record value, so the hard-mode bonus
                        // does not apply to it.
                        if (Sprite.boss == null &&
                                kind == 4) {
                            Sprite.bossRange = bossRange;
                            Sprite.bossHealth = bossHealth;
                            Sprite.bossTileCount = bossTileCount;
                            sprite.vars[2] = Sprite.bossHealth;
                            sprite.vars[14] = rawKind - 4;
                            Sprite.boss = sprite;
                        }

                        // vars[16] keeps the starting health after any adjustment.
                        sprite.vars[16] = sprite.vars[2];
                        addSprite(sprite);
                    }
                    break;
                case 90:
                    if (isInit) {
                        Sprite sprite = new Sprite(90, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.setAction(param);
                        // Bit 0x200 is set on types 1, 90 and 91; in boss mode it is cleared again
                        // from type 91 after the loop.
                        sprite.flags |= 0x200;
                        addSprite(sprite);
                    }
                    break;
                case 91:
                    if (isInit) {
                        Sprite sprite = new Sprite(91, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.setAction(param);
                        sprite.flags |= 0x200;
                        addSprite(sprite);
                    }
                    break;
                case 96:
                    if (isInit) {
                        // The type 96 sprite is also kept in Sprite.marker and gets flag bits
                        // 0x300.
                        Sprite.marker = new Sprite(96, x << 10, y << 10, sheetIndex, imageIndex, layer);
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
                        // Type 108 always gets layer 3, whatever the record holds.
                        if (type == 108) {
                            layer = 3;
                        }
                        Sprite sprite = new Sprite(type, x << 10, y << 10, -1, -1, layer);
                        sprite.setHalfWidth(0x1000);
                        if (type == 102) {
                            bossMode = true;
                        }
                        // Every type from 100 to 115 reads two bytes into vars[1] and vars[2].
                        // Types 109, 114 and 115 read 1, 4 and 3 more, matching the skips in the
                        // non-init branch.
                        short arg1 = readUByte(levelObjects, i);
                        i++;

                        short arg2 = readUByte(levelObjects, i);
                        i++;

                        sprite.vars[1] = arg1;
                        sprite.vars[2] = arg2;
                        addSprite(sprite);

                        if (type == 110) {
                            exitOpen = true;
                        }
                        if (type == 105) {
                            checkpointReached = true;
                        }
                        if (type == 104) {
                            // Type 104 defines an area from its position and its two bytes, and is
                            // remembered in focusSprite so the walls can be added after the
                            // loop.
                            Sprite.setArea(sprite.x, sprite.y, sprite.vars[1], sprite.vars[2]);
                            focusSprite = sprite;
                        }
                        if (type == 109) {
                            sprite.vars[3] = levelObjects[i++];

                        }
                        if (type == 114) {
                            bonusCollected = false;
                            bonusReady = false;

                            sprite.vars[3] = readUShort(levelObjects, i);
                            i += 2;

                            sprite.vars[4] = readUShort(levelObjects, i);
                            i += 2;

                            // Both values are rounded down to a multiple of 8, e.g. 203 becomes
                            // 200.
                            sprite.vars[3] = sprite.vars[3] / 8 << 3;
                            sprite.vars[4] = sprite.vars[4] / 8 << 3;

                        }
                        // Leaves the switch for every type except 115, which reads three more
                        // bytes below.
                        if (type != 115) {
                            break;
                        }
                        sprite.vars[3] = readUByte(levelObjects, i);
                        i++;
                        sprite.vars[4] = readUByte(levelObjects, i);
                        i++;
                        sprite.vars[5] = readUByte(levelObjects, i);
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
                        Sprite sprite = new Sprite(type, x << 10, y << 10, sheetIndex, imageIndex, layer);
                        sprite.resetAnimation();
                        sprite.setPhase(0);
                        addSprite(sprite);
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
            Sprite.scriptStart = new short[Sprite.scriptCount = levelObjects[i++]];
            Sprite.scriptEnd = new short[Sprite.scriptCount];
            Sprite.scriptPathX = new int[Sprite.scriptCount][];
            Sprite.scriptPathY = new int[Sprite.scriptCount][];
            Sprite.scriptCommands = new int[Sprite.scriptCount][][];
            for (int ix = 0; ix < Sprite.scriptCount; ix++) {
                int type = readUByte(levelObjects, i);
                i++;
                int x = readUShort(levelObjects, i);
                i += 2;
                int y = readUShort(levelObjects, i);
                i += 2;
                int firstArg = levelObjects[i++] & 255;
                int secondArg = levelObjects[i++] & 255;
                // scriptStart and scriptEnd hold two two-byte values per script, read after the
                // two argument bytes.
                Sprite.scriptStart[ix] = readUShort(levelObjects, i);
                i += 2;
                Sprite.scriptEnd[ix] = readUShort(levelObjects, i);
                i += 2;
                // Each script gets a sprite with no sheet or image and layer 10, with vars[3]
                // holding its script index.
                Sprite s = new Sprite(type, x << 10, y << 10, -1, -1, 10);
                s.vars[1] = firstArg;
                s.vars[2] = secondArg;
                s.vars[3] = ix;
                addSprite(s);
                

                int pointCount = readUByte(levelObjects, i);
                i++;
                Sprite.scriptPathX[ix] = new int[pointCount];
                Sprite.scriptPathY[ix] = new int[pointCount];
                for (int k = 0; k < pointCount; k++) {
                    // Path points are stored in fixed point, like sprite positions.
                    Sprite.scriptPathX[ix][k] = readUShort(levelObjects, i) << 10;
                    i += 2;
                    Sprite.scriptPathY[ix][k] = readUShort(levelObjects, i) << 10;
                    i += 2;
                }
                short commandCount = readUByte(levelObjects, i);
                i++;
                // Each command is six ints: the opcode in slot 0, a two-byte value in slot 1, and
                // opcode-specific fields. Slots an opcode does not read stay 0.
                Sprite.scriptCommands[ix] = new int[commandCount][6];
                for (int k = 0; k < commandCount; k++) {
                    int[] data = Sprite.scriptCommands[ix][k];
                    
                    data[0] = readUByte(levelObjects, i);
                    i++;
                    data[1] = readUShort(levelObjects, i);
                    i += 2;
                    // Opcode 0 reads a short and a byte, 2 reads a byte and a short, 4 reads a
                    // byte, 6 reads two shorts, and 7 to 17 read one short.
                    switch (data[0]) {
                        case 0:
                            data[3] = readUShort(levelObjects, i);
                            i += 2;
                            data[4] = readUByte(levelObjects, i);
                            i++;
                            break;
                        case 2:
                            data[2] = readUByte(levelObjects, i);
                            i++;
                            data[3] = readUShort(levelObjects, i);
                            i += 2;
                            break;
                        case 4:
                            data[4] = readUByte(levelObjects, i);
                            i++;
                            break;
                        case 6:
                            data[3] = readUShort(levelObjects, i);
                            i += 2;
                            data[5] = readUShort(levelObjects, i);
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
                            data[3] = readUShort(levelObjects, i);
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
            usedSheets[18] = true;
            usedImages[20] = true;

            usedSheets[14] = true;
            usedImages[16] = true;

            usedSheets[3] = true;
            usedImages[5] = true;

            usedSheets[34] = true;
            usedImages[39] = true;

            // Only sheets that are used and not yet loaded are created, so sheets already in
            // memory survive; each is read from dataBlock at its offsets entry.
            for (int ix = 0; ix < 45; ix++) {
                if (usedSheets[ix] && animations[ix] == null) {
                    animations[ix] = new SpriteSheet();
                    animations[ix].load(dataBlock, offsets[ix]);
                }
            }
            releaseSprites();

            for (int ix = 0; ix < 50; ix++) {
                // Image slots 32 to 34, 40 and tilesetImageId are left untouched. Every other slot is
                // loaded with levelPaletteIndex if used, or set to null if not.
                if ((ix < 32 || ix > 34)) {
                    if (ix != 40) {
                        if (ix != tilesetImageId) {
                            if (usedImages[ix]) {
                                if (flushImages) {
                                    images[ix] = null;
                                }
                                ensureImageLoaded(ix, levelPaletteIndex);
                            } else {
                                images[ix] = null;
                            }
                        }
                    }
                }
            }
        }

        if (isInit && focusSprite != null) {
            // Walls are placed relative to the type 104 sprite: the left one half a screen to its
            // left, the right one 30 pixels short of half a screen to its right. On a
            // 176-pixel-wide screen that is 88 pixels left of it and 58 pixels right of it.
            Sprite.leftWall = Sprite.createWall(true, focusSprite.x - (screenWidth >> 1 << 10));
            addSprite(Sprite.leftWall);
            Sprite.rightWall = Sprite.createWall(false, focusSprite.x + ((screenWidth >> 1) - 30 << 10));
            addSprite(Sprite.rightWall);
        }
    }

    /**
     * Draws static entry i at its pixel position relative to the camera. The entry's flags are
     * written onto the shared sheet before every draw, because one sheet serves every entry with
     * that sheet index.
     */
    private static void drawDecoration(RenderContext r, int i) {
        int lx = decorationX[i] - (cameraX >> 10);
        // Adding 4 undoes the shift applied to y when the level was read.
        int ly = decorationY[i] - (cameraY >> 10) + 4;
        byte type = decorationSheet[i];
        byte frame = decorationFrame[i];

        animations[type].imageIndex = decorationImage[i];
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
        inGame = false;
        resetSelection();
        progressBar = null;
        playerMarker = null;
        bossIcon = null;
        if (levelEffect == 2) {
            hasDebris = false;
        }
        if (levelEffect == 1) {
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
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                size += sprites[i].serialize(temp, 0);
            }
        }
        byte[] out = new byte[size];
        int offset = 0;
        for (int i = 0; i < spriteCount; i++) {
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
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].missing = true;
            }
        }
        // Each record starts with a two-byte id and a type byte, followed by data whose length
        // deserialize returns.
        while (pos < data.length) {
            short id = readUShort(data, pos);
            pos += 2;

            byte type = data[pos++];
            boolean found = false;
            for (int j = 0; j < spriteCount; j++) {
                if (sprites[j] != null && sprites[j].id == id) {
                    pos += sprites[j].deserialize(data, pos, true);
                    found = true;
                    // Setting j ends the search at the first matching id.
                    j = spriteCount;
                }
            }
            
            // A record with no matching sprite is still read into a throwaway sprite, so pos moves
            // past it and later records stay aligned.
            if (!found) {
                pos += new Sprite(type, 0, 0, 0, 0, 0).deserialize(data, pos, false);
            }
        }
        // Type 97 sprites re-run restoreDefaults unless their missing flag is still set.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 97 && !sprites[i].missing) {
                sprites[i].restoreDefaults();
            }
        }
    }

   /*
    * Loads a level file into tile grids for each layer, paints those tiles into off-screen buffer
    * images that wrap around, and answers collision queries against the main layer. loadLevel parses
    * a header and one tile grid per layer through the shared cursor levelReadPos, and creates one buffer
    * image for each layer. finishLayers then repeats the main layer horizontally and merges the
    * optional overlay into it. drawTiles paints a rectangle of tile cells into the current layer's
    * buffer, and drawLayer blits that buffer to the screen; both work on whichever layer curLayer
    * selects. Query positions are fixed-point with 10 fractional bits, tiles are 8 pixels square, and
    * the bottom 19 screen pixels hold the bars.
    */

    /**
     * Parses one level: a header, then four bytes and a tile grid for each layer, then an optional
     * overlay block. It allocates per-layer arrays and buffers sized by layerCount, so any older
     * per-layer data is replaced. finishLayers must run afterwards to set layerTileWidth,
     * layerBottom and the scroll limits.
     */
    private static boolean loadLevel() {
        levelReadPos = 0;
        hasOverlay = false;
        // The file name comes from levelFileIds[levelIndex]; a value of 3 gives "l3.bin".
        levelData = loadResource(new StringBuffer().append("l").append(levelFileIds[levelIndex]).append(".bin").toString());
        // header: length byte followed by that many values
        int len = readUnsigned(levelData);
        short[] header = new short[len];
        int i = 0;
        while (i < len) {
            header[i] = readUnsigned(levelData);
            i++;
        }
        levelEffect = header[1];
        // A zero in header[4] selects white, and any other value selects the alternate color;
        // header[4] is also stored in weatherType below.
        particleColor = header[4] == 0 ? 0xffffff : 0x9295dd;
        hasOverlay = header[3] == 1;
        // When an overlay is present, the count byte includes it, so it is subtracted here and the
        // overlay is read after the layer loop.
        layerCount = readUnsigned(levelData);
        if (hasOverlay) {
            layerCount = (short) (layerCount - 1);
        }
        levelType = (byte) header[2];
        layerDrawn = new boolean[layerCount];
        layerCols = new short[layerCount];
        layerRows = new short[layerCount];
        baseRows = new short[layerCount];
        layerMaps = new byte[layerCount][];
        layerWrapHeights = new int[layerCount];
        layerBufferRows = new int[layerCount];
        layerImages = new Image[layerCount];
        layerGraphics = new Graphics[layerCount];
        layerScrollX = new int[layerCount];
        layerScrollY = new int[layerCount];
        layerStartX = new int[layerCount];
        layerStartY = new int[layerCount];
        tilesetImageId = header[0];
        weatherType = header[4];
        i = header[5];
        // flushImages is true only when header[5] differs from the value the previous level
        // stored.
        flushImages = i != levelPaletteIndex;
        levelPaletteIndex = i;
        // While storyMode is set, each limit takes the header value; otherwise a limit only
        // grows, so a stored 12 stays 12 against a header value of 10.
        if (storyMode || header[6] > Sprite.sizeBytes[0]) {
            Sprite.sizeBytes[0] = (byte) header[6];
        }
        if (storyMode || header[7] > Sprite.sizeBytes[1]) {
            Sprite.sizeBytes[1] = (byte) header[7];
        }
        if (storyMode || header[8] > Sprite.sizeBytes[2]) {
            Sprite.sizeBytes[2] = (byte) header[8];
        }
        if (storyMode || header[9] > Sprite.maxWidth) {
            Sprite.maxWidth = header[9];
        }
        curLayer = 0;
        while (curLayer < layerCount) {
            layerCols[curLayer] = readUnsigned(levelData);
            layerRows[curLayer] = readUnsigned(levelData);
            // The third layer byte is read only to advance the cursor.
            readUnsigned(levelData);
            baseRows[curLayer] = readUnsigned(levelData);
            layerMaps[curLayer] = new byte[(layerCols[curLayer] * layerRows[curLayer])];
            if (curLayer == 0) {
                // Layer 0's buffer covers the play area above the bars plus one spare row for
                // partial scrolling: with screenHeight 208 this gives (189+7)/8+1 = 25 rows, which
                // is 200 pixels.
                layerWrapHeights[curLayer] = ((((screenHeight - 19) + 8) - 1) / 8) + 1;
                layerBufferRows[curLayer] = layerWrapHeights[curLayer];
                layerWrapHeights[curLayer] = layerWrapHeights[curLayer] << 3;
            } else {
                // Every other layer's buffer holds all of that layer's rows.
                layerBufferRows[curLayer] = layerRows[curLayer];
                layerWrapHeights[curLayer] = layerBufferRows[curLayer] << 3;
            }
            // The buffer width is the screen's tile columns plus one: with screenWidth 176 this
            // gives 23 columns, which is 184 pixels.
            layerImages[curLayer] = Image.createImage((((((screenWidth + 8) - 1) / 8) + 1) << 3), layerWrapHeights[curLayer]);
            layerGraphics[curLayer] = layerImages[curLayer].getGraphics();
            readLayerData();
            curLayer++;
        }
        // At this point curLayer equals layerCount, which makes readLayerData fill overlayTiles
        // instead of a layer.
        if (hasOverlay) {
            overlayWidth = readUnsigned(levelData);
            overlayHeight = readUnsigned(levelData);
            overlayX = readUnsigned(levelData);
            overlayY = readUnsigned(levelData);
            overlayTiles = new byte[(overlayWidth * overlayHeight)];
            readLayerData();
        }
        baseTop = baseRows[0];
        images[tilesetImageId] = null;
        // Header entries from index 10 onward hold an x,y pair for each layer after the first; for
        // 3 layers that is entries 10 to 13.
        if (header.length > 10) {
            parallaxNumerators = new short[(layerCount - 1)];
            parallaxDenominators = new short[(layerCount - 1)];
            int pos = 10;
            i = 1;
            while (i < layerCount) {
                parallaxNumerators[i - 1] = header[pos];
                pos++;
                parallaxDenominators[i - 1] = header[pos];
                pos++;
                i++;
            }
        } else {
            parallaxNumerators = null;
            parallaxDenominators = null;
        }
        levelData = null;
        return true;
    }

    // Reads the tiles of the current layer, or of the overlay when curLayer == layerCount; 255 marks an empty tile
    private static void readLayerData() {
        // The count of tile bytes read is the width times height of the layer or of the overlay.
        int num = curLayer == layerCount ? overlayWidth * overlayHeight : layerCols[curLayer] * layerRows[curLayer];
        for (int i = 0; i < num; i++) {
            short newValue = readUnsigned(levelData);
            // On the main layers a 255 byte leaves the existing entry, zero in a new array; on the
            // overlay it stores -1 so that finishLayers skips that cell.
            if (newValue != 255) {
                if (curLayer < layerCount) {
                    layerMaps[curLayer][i] = (byte) newValue;
                } else {
                    overlayTiles[i] = (byte) newValue;
                }
            } else if (curLayer >= layerCount) {
                overlayTiles[i] = -1;
            }
        }
    }

    /**
     * Must run after loadLevel with mainLayerRepeats set. It widens layer 0, derives the map extents
     * and the scroll limits, and applies the overlay.
     */
    private static void finishLayers() {
        // repeat each row of the main layer mainLayerRepeats times horizontally
        if (mainLayerRepeats > 1) {
            // With a width of 10 and mainLayerRepeats 3, each row becomes 30 tiles wide, its 10 tiles
            // copied three times in a row.
            int length = layerCols[0] * layerRows[0];
            byte[] dst = new byte[(length * mainLayerRepeats)];
            int offset = 0;
            int i = 0;
            while (i < layerRows[0]) {
                for (int j = 0; j < mainLayerRepeats; j++) {
                    System.arraycopy(layerMaps[0], (i * layerCols[0]), dst, offset, layerCols[0]);
                    offset += layerCols[0];
                }
                i++;
            }
            layerMaps[0] = dst;
            layerCols[0] = (short) (layerCols[0] * mainLayerRepeats);
        }
        layerTileWidth = layerCols[0];
        layerBottom = (short) (layerRows[0] + baseRows[0]);
        // The scroll range is the map width in pixels minus the screen width, shifted into fixed
        // point: 30 tiles gives (240-176)<<10 = 65536.
        maxCameraX = ((layerTileWidth << 3) - screenWidth) << 10;
        maxCameraY = ((layerBottom << 3) - (screenHeight - 19)) << 10;
        if (hasOverlay) {
            // copy the overlay's non-empty tiles into the last repetition
            int startX = (layerTileWidth / mainLayerRepeats) * (mainLayerRepeats - 1) + overlayX;
            int rowEnd = overlayY + overlayHeight;
            int idx = 0;
            for (int y = overlayY; y < rowEnd; y++) {
                for (int x = startX; x < startX + overlayWidth; x++) {
                    int pos = (y * layerTileWidth) + x;
                    if (overlayTiles[idx] != -1) {
                        layerMaps[0][pos] = overlayTiles[idx];
                    }
                    idx++;
                }
            }
            overlayTiles = null;
        }
    }

    // Reads the next byte as an unsigned value
    private static short readUnsigned(byte[] data) {
        short b = data[levelReadPos];
        levelReadPos++;
        // Bytes above 127 come back as 128 to 255, so a stored -1 reads as 255.
        return b < 0 ? (short) (b + 256) : b;
    }

    /**
     * Arguments are in tile cells of the current layer. The rectangle is clipped to the layer's
     * rows, then to the window of columns and rows the buffer holds. Cells map to buffer positions
     * modulo the buffer size, so the buffer acts as a ring and scrolling only needs the newly
     * exposed edge repainted.
     */
    private static void drawTiles(int x, int y, int w, int h) {
        int bufferHeight = layerWrapHeights[curLayer];
        int numRows = layerBufferRows[curLayer];
        if ((y + h) <= baseRows[curLayer]) {
            return;
        }
        if (y > (baseRows[curLayer] + layerRows[curLayer])) {
            return;
        }
        if (y < baseRows[curLayer]) {
            h = ((y + h) - baseRows[curLayer]);
            y = baseRows[curLayer];
        }
        if ((y + h) > (baseRows[curLayer] + layerRows[curLayer])) {
            h = ((baseRows[curLayer] + layerRows[curLayer]) - y);
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        int x2 = x + w;
        int y2 = y + h;
        if (x < layerStartX[curLayer]) {
            x = layerStartX[curLayer];
        }
        if (x2 > (layerStartX[curLayer] + ((((screenWidth + 8) - 1) / 8) + 1))) {
            x2 = layerStartX[curLayer] + ((((screenWidth + 8) - 1) / 8) + 1);
        }
        if (y < layerStartY[curLayer]) {
            y = layerStartY[curLayer];
        }
        if (y2 > layerStartY[curLayer] + numRows) {
            y2 = layerStartY[curLayer] + numRows;
        }
        if (x >= x2 || y >= y2) {
            return;
        }
        int i;
        int imgWidth = (((((screenWidth + 8) - 1) / 8) + 1) << 3);
        Graphics g = layerGraphics[curLayer];
        g.setClip(0, 0, imgWidth, bufferHeight);
        int rowOffset = (y - baseRows[curLayer]) * layerCols[curLayer];
        // positions wrap around inside the buffer image
        int canvasX = ((x + (layerScrollX[curLayer] - layerStartX[curLayer])) % (((((screenWidth + 8) - 1) / 8) + 1)) << 3);
        int canvasY = ((y + (layerScrollY[curLayer] - layerStartY[curLayer])) % numRows) << 3;
        // repeatStart rounds x down to a multiple of the layer width, so startCol is the column within the
        // layer; the horizontal loops reset i to 0 at the layer width, which wraps drawing back to
        // the layer's first column.
        int repeatStart = x - (x % layerCols[curLayer]);
        int endCol = x2 - repeatStart;
        int startCol = x - repeatStart;
        int a;
        // A single column is drawn downward, with the buffer row wrapping at bufferHeight.
        if (w == 1) {
            a = canvasY;
            i = y;
            while (i < y2) {
                if (a >= bufferHeight) {
                    a -= bufferHeight;
                }
                drawTileSprite(layerGraphics[curLayer], layerMaps[curLayer][startCol + rowOffset], canvasX, a);
                rowOffset += layerCols[curLayer];
                a += 8;
                i++;
            }
        } else if (h == 1) {
            a = canvasX;
            i = startCol;
            while (i < endCol) {
                if (i == layerCols[curLayer]) {
                    i = 0;
                    endCol -= layerCols[curLayer];
                }
                if (a >= (((((screenWidth + 8) - 1) / 8) + 1) << 3)) {
                    a -= (((((screenWidth + 8) - 1) / 8) + 1) << 3);
                }
                drawTileSprite(layerGraphics[curLayer], layerMaps[curLayer][i + rowOffset], a, canvasY);
                a += 8;
                i++;
            }
        } else {
            // A full block is drawn column by column, each column running downward through a copy
            // of the row offset.
            a = canvasX;
            i = startCol;
            while (i < endCol) {
                if (i == layerCols[curLayer]) {
                    i = 0;
                    endCol -= layerCols[curLayer];
                }
                if (a >= (((((screenWidth + 8) - 1) / 8) + 1) << 3)) {
                    a -= (((((screenWidth + 8) - 1) / 8) + 1) << 3);
                }
                int cellOffset = rowOffset;
                int b = canvasY;
                int j = y;
                while (j < y2) {
                    if (b >= bufferHeight) {
                        b -= bufferHeight;
                    }
                    drawTileSprite(layerGraphics[curLayer], layerMaps[curLayer][i + cellOffset], a, b);
                    cellOffset += layerCols[curLayer];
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
     * baseRows 5 (40 pixels), scrollPxY 10 and y 0, topOverhang is 30, so y moves to 30 and h shrinks by
     * 30.
     */
    private static void drawLayer(int x, int y, int w, int h, int dx, int dy, Graphics g) {
        int topOverhang = (baseRows[curLayer] << 3) - scrollPxY - y;
        if (((baseRows[curLayer] << 3) > scrollPxY) && topOverhang > 0) {
            y += topOverhang;
            h -= topOverhang;
        }
        int bottomOverhang = (scrollPxY + y) + h - ((baseRows[curLayer] + layerRows[curLayer]) << 3);
        if (bottomOverhang > 0) {
            h -= bottomOverhang;
        }
        if (h <= 0) {
            return;
        }
        setClipRegion(x, y, w, h, g);
        // Anchor 20 is TOP|LEFT, so dx,dy is the buffer's top-left corner.
        g.drawImage(layerImages[curLayer], dx, dy, 20);
    }

    private static void setClipRegion(int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void drawTileSprite(Graphics g, byte index, int x, int y) {
        // The mask maps signed indexes to 0 to 255, so byte -1 selects image 255.
        g.drawImage(tileImages[index & 255], x, y, 20);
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
        if (cellX < 0 || cellX >= layerCols[0]) {
            return -100;
        }
        if (cellY < 0) {
            return -100;
        }
        if (cellY >= layerRows[0]) {
            return -100;
        }
        return (layerCols[0] * cellY) + cellX;
    }

    /**
     * Takes a cell index into layer 0. A negative index gives 0 and an index at or past the end gives 1, and
     * while bonusReady is set a column outside clipMinX to clipMaxX also gives 1. Otherwise it
     * returns bits 5 to 7 of the tile's attribute, so an attribute of 64 gives 2.
     */
    static byte tileAttrAt(int xx) {
        if (xx < 0) {
            return 0;
        }
        if (xx >= layerMaps[0].length) {
            return 1;
        }
        if (bonusReady) {
            int x = (xx % layerCols[0]) << 3;
            if (x < clipMinX || x > clipMaxX) {
                return 1;
            }
        }
        int h;
        if ((layerMaps[0][xx] & 255) == 255) {
            h = 0;
        } else {
            h = collisionData[layerMaps[0][xx] & 255];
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
        if (cellX < 0 || cellX >= layerCols[0]) {
            h = 0x20;
        } else if (cellY < 0) {
            h = 0;
        } else if (cellY >= layerRows[0]) {
            h = 0x20;
        } else {
            int idx = (layerCols[0] * cellY) + cellX;
            if ((layerMaps[0][idx] & 255) == 255) {
                h = 0;
            } else {
                h = collisionData[layerMaps[0][idx] & 255];
            }
        }
        // collisionData bytes are sign-extended, and the mask keeps three bits, so -128 gives 4.
        return 7 & (h >> 5);
    }

    /**
     * Steps from startX toward target in moves of 8192, one tile in fixed point, clamping the last
     * step onto target, and samples each step but not startX itself. In wallCheck mode any sample
     * at row y with value 1 blocks the path; otherwise any sample one tile lower with value 0
     * blocks it. When startX equals target, only target is sampled.
     */
    static boolean isPathClear(int startX, int target, int y, boolean wallCheck) {
        int sampleX = startX;
        do {
            if (target > startX) {
                sampleX += 8192;
                if (sampleX > target) {
                    sampleX = target;
                }
            } else {
                sampleX -= 8192;
                if (sampleX < target) {
                    sampleX = target;
                }
            }
            if (wallCheck) {
                if (tileFlagAt(sampleX, y) == 1) {
                    return false;
                }
            } else if (tileFlagAt(sampleX, 8192 + y) == 0) {
                return false;
            }
        } while (sampleX != target);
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
     * Runs only once, because a non-null progressBar returns early. The marker size comes from the
     * first frame in playerMarker's current sequence.
     */
    static void initHud() {
        if (progressBar != null) {
            return;
        }
        progressBar = new Sprite(200, 0, 0, 18, 20, 1);
        progressBar.showSequence(19);
        playerMarker = new Sprite(200, 0, 0, 18, 20, 1);
        playerMarker.showSequence(16);
        if (Sprite.bossFightView || Sprite.bossWaiting) {
            bossIcon = new Sprite(200, 0, 0, 18, 20, 1);
            bossIcon.showSequence(16);
        }
        SpriteSheet sheet = animations[playerMarker.sheetIndex];
        short firstFrame = sheet.frameSeqs[playerMarker.sequence][0];
        hudMarkerWidth = sheet.frameWidths[firstFrame];
        hudMarkerHeight = sheet.frameHeights[firstFrame];
        hudSlideOffset = 19;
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
        hudSprites[0].showSequence(0);
        hudSprites[1].vars[1] = Sprite.itemIcon;
        hudSprites[1].showItemIcon(2);
        hudSprites[4].showSequence(15);
        animStep = 0;
        hudSprites[5].showSequence(22);
        hudSprites[3].showSequence(23);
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
        if (value > HUD_BAR_SINGLE_MAX) {
            value = HUD_BAR_SINGLE_MAX;
        }
        int w = (value * 17) / HUD_BAR_SINGLE_MAX;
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
    static void requestHudRedraw() {
        hudSprites[1].vars[3] = 0x1;
    }

   /*
    * Draws the in-game HUD (top marker bars, the 19-pixel bottom strip with charge and health bars,
    * pulse lines), lays out text lists for menu screens and for a panel that can point at an actor,
    * and sets up decorative particles and menu sprites. Everything lives in static fields, so setup
    * methods such as setScreen and openTextBox fill state that the draw methods later read. Both setup
    * methods call loadEntries, which fills entryIndex and entryLineCount; drawEntries then walks those
    * rows. SpriteSheet loading must run loadSprites first and releaseSprites last, because the offsets
    * table only exists between those two calls. Menu navigation keeps two small history stacks,
    * menuStack for modes and cursorStack for cursor positions, which are always pushed together.
    */

    /**
     * The top rectangles are drawn only while progressBar exists. The bottom strip and the pulse lines
     * are skipped while a cutscene runs at transition step 3.
     */
    private static void drawHud(RenderContext d) {
        if (progressBar != null) {
            progressBar.draw(d);

            // The clip leaves out the bottom 19 rows, so the marker rectangles never paint over
            // the HUD strip.
            d.graphics.setClip(0, 0, screenWidth, screenHeight - 19);
            d.graphics.setColor(65280);
            // The rectangle is centred on hudBarX and is hudMarkerWidth-2 wide. For example,
            // hudMarkerWidth 10 gives width 8 with its left edge at hudBarX-4.
            d.graphics.fillRect(hudBarX - (hudMarkerWidth - 2 >> 1), 8 - hudSlideOffset - 4 + (hudMarkerHeight + 2 >> 1), hudMarkerWidth - 2, hudMarkerHeight - 2);
            playerMarker.draw(d);

            if (Sprite.bossFightView || Sprite.bossWaiting) {
                d.graphics.setClip(0, 0, screenWidth, screenHeight - 19);
                d.graphics.setColor(16711680);
                d.graphics.fillRect(hudAltX - (hudMarkerWidth - 2 >> 1), 8 - hudSlideOffset - 4 + (hudMarkerHeight + 2 >> 1), hudMarkerWidth - 2, hudMarkerHeight - 2);
                bossIcon.draw(d);
            }
        }

        if (Sprite.cutsceneId < 0 || Sprite.transitionStep != 3) {

            d.setRegion(0, screenHeight - 19, screenWidth, 19);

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
            if (hudSprites[1].vars[3] == 1) {
                // On screens wider than 134 pixels, frame 25 of sprite 18 is tiled across the
                // extra width. Tiling starts at frame 0's value and steps by frame 25's value.
                if (screenWidth - 134 > 0) {
                    animations[18].imageIndex = 20;
                    SpriteSheet s = animations[18];
                    int x = s.frameWidths[s.frameSeqs[0][0]];
                    int width = s.frameWidths[s.frameSeqs[25][0]];

                    for (int j = 0; j < screenWidth - 134; j += width) {
                        animations[18].draw(d, 25, 0, x + j, screenHeight - 19, 0);
                    }
                }

                hudSprites[1].draw(d);
                if (Sprite.comboCount > 0 && hudSprites[1].vars[0] == 0 && Sprite.comboLevel >= 2) {
                    // Combo frames run from 11 to 14: a count of 1 picks frame 11, and any count
                    // of 4 or more stays on frame 14.
                    hudSprites[2].showSequence(11 + Math.min(Sprite.comboCount - 1, 3));
                    hudSprites[2].draw(d);
                }
                hudSprites[1].vars[3] = 0;
            }
            int col1 = 0x00A0A0;
            int col2 = 0x00A0A0;
            int col3 = 0x00A0A0;
            if (Sprite.charge >= HUD_BAR_SINGLE_MAX) {
                col1 = 0xFFFF;
            }
            if (Sprite.charge >= HUD_BAR_SINGLE_MAX * 2) {
                col2 = 0xFFFF;
            }
            if (Sprite.charge >= HUD_BAR_SINGLE_MAX * 3) {
                col3 = 0xFFFF;
            }
            // A warning timer makes the bars blink on two of every four updates. Without it, an
            // alert sum of 20 or more gives steady red, a sum from 1 to 19 blinks, and zero leaves
            // the bars alone.
            boolean blink = false;
            if (Sprite.warningTimer > 0) {
                blink = gameTime % 4L < 2L;
            } else {
                int sum;
                if ((sum = Sprite.alertLow + Sprite.alertMid + Sprite.alertHigh) > 0) {
                    if (sum >= 20) {
                        blink = true;
                    } else {
                        blink = gameTime % 4L < 2L;
                    }
                }
            }
            // Blinking always reddens the first bar. The second turns red only when overload
            // exceeds 1, and the third only when it exceeds 2.
            if (blink) {
                col1 = 0xFF0000;
                if (Sprite.overload > 1) {
                    col2 = 0xFF0000;
                }
                if (Sprite.overload > 2) {
                    col3 = 0xFF0000;
                }
            }
            drawBar(d.graphics, col1, 30, Sprite.charge);
            drawBar(d.graphics, col2, 48, Sprite.charge - HUD_BAR_SINGLE_MAX);
            drawBar(d.graphics, col3, 67, Sprite.charge - HUD_BAR_SINGLE_MAX * 2);

            hudSprites[0].draw(d);
            hudSprites[5].draw(d);

            d.setRegion(0, screenHeight - 19, screenWidth, 19);

            // Health is scaled to a 52-pixel bar out of 200, then turned back into a percentage of
            // the bar. Health 150 gives width 39 and value 75, which is not above 75, so it falls
            // in the second colour band.
            int width = 52 * Sprite.health / 200;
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
                d.setRegion(0, 0, screenWidth, screenHeight);
                dialogSprite.drawOverlay(d);
            }

            int colorStep = 1;
            int colorIndex = pulseIndex;
            int topOffset = 0;
            // Transition steps above 3 are mirrored, so step 2 and step 4 both give an offset of
            // 16. The offset moves the top pulse lines down only during a cutscene or cinematic.
            int off = 8 * (Sprite.transitionStep > 3 ? 6 - Sprite.transitionStep : Sprite.transitionStep);

            if (Sprite.cutsceneId >= 0 || Sprite.cinematic) {
                topOffset = off;
            }
            if (Sprite.pulseActive) {

                d.setRegion(0, 0, screenWidth, screenHeight);

                int lineCount = 0;
                int step = 0;
                // pulsing lines below the top edge and above the HUD, spacing grows every four lines
                for (int i = 0; i < 19; i += step) {
                    d.graphics.setColor(pulseColors[colorIndex]);
                    if (colorIndex == pulseColors.length - 1) {
                        colorStep = -1;
                    } else if (colorIndex == 0) {
                        colorStep = 1;
                    }
                    colorIndex += colorStep;
                    if (lineCount % 4 == 0) {
                        step++;
                    }
                    d.graphics.drawLine(0, topOffset + i, screenWidth, topOffset + i);
                    d.graphics.drawLine(0, screenHeight - 19 - i - 1, screenWidth, screenHeight - 19 - i - 1);
                    lineCount++;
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
    static void openTextBox(int[] textIds, int speakerId, boolean help) {
        helpTextBox = help;
        setScreenMode(ST_TEXT_BOX);
        textBoxPhase = 0;
        textBoxSize = 0;
        textBoxTexts = textIds;
        entryAlign = 0;
        loadEntries(textBoxTexts, screenWidth - 8 - 4);
        listOffset = 0;
        textBoxY = 4;
        textBoxSpeakerId = speakerId;

        if (!helpTextBox && textBoxSpeakerId != 1000) {
            listHeight = Math.min(3, entryLineCount);
            textBoxHeight = fontHeight * listHeight + 7;
            if (textBoxSpeakerId >= 0 && textBoxSpeakerId != 1000) {
                int[] extents;
                // World coordinates are shifted right by 10 to get screen pixels. x is the
                // horizontal centre of the target's bounds, and srcY sits 4 pixels below its top.
                int x = ((extents = Sprite.byId(textBoxSpeakerId).getBox())[2] + extents[0] >> 1) - cameraX >> 10;
                int srcY = (extents[1] - cameraY >> 10) + 4;
                // The list is lifted 48 pixels plus its own height above the target when that
                // stays on screen. Otherwise it keeps textBoxY 4.
                if ((srcY - 4 * 12 - textBoxHeight) > 0) {
                    textBoxY = srcY - 4 * 12 - textBoxHeight;
                }
                int tgtY = textBoxY + textBoxHeight;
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
            if (help) {
                // The help list uses as many lines as fit in the screen height minus 20 pixels.
                listHeight = (screenHeight - 16 - 4) / fontHeight;
            } else {
                listHeight = 5;
            }
            textBoxHeight = fontHeight * listHeight + 4;
        }
        textBoxStepHeight = textBoxHeight / 5;
        tickRemainder = -1L;
    }

    /**
     * Marker boxes grow with their index, 4, 8 and 12 pixels square, and each is centred on its
     * point.
     */
    private static void drawSpeakerMarkers(Graphics g) {
        if (textBoxSpeakerId >= 0 && textBoxSpeakerId != 1000) {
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

        drawSoftKey(g, 0, 2);
        if (dialog) {
            drawSoftKey(g, 1, 4);
        }
        if (action) {
            drawSoftKey(g, 2, 3);
        }
    }

    /**
     * Clears menuMusicStarted so that the next entry to mode 50 or 17 restarts the menu music in
     * setScreen.
     */
    static void prepareEventMusic(boolean boss) {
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
     * held at once. If loading fails, titleImage stays null.
     */
    private static void loadLogo(boolean refresh) {
        if (titleImage == null || refresh) {
            if (titleImage != null) {
                titleImage = null;
                System.gc();
            }
            try {
                titleImage = Image.createImage("/logo" + languageIndex + ".png");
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
            animations = new SpriteSheet[45];
        }
        dataBlock = loadResource("a.bin");
        int ptr = 0;
        short len = readUShort(dataBlock, 0);
        ptr += 2;
        offsets = new int[len];
        for (int i = 0; i < len; i++) {
            offsets[i] = readIntLE(dataBlock, ptr);
            ptr += 4;
        }
    }

    /**
     * After this call dataBlock and offsets are null, so every SpriteSheet.load that indexes them must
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
        starX = new int[16];
        starY = new int[16];
        starSpeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            starX[i] = screenWidth * i / 16 + ((random.nextInt() & 0x7FFFFFFF) % (screenWidth * (i + 1) / 16 - screenWidth * i / 16 + 1));
            starY[i] = screenHeight - (0 + ((random.nextInt() & 0x7FFFFFFF) % 33));
            starSpeed[i] = (byte) (2 + ((random.nextInt() & 0x7FFFFFFF) % 7));
        }
    }

    /**
     * SpriteSheet 14 and its image are loaded only once. Sprites 30 to 32, 39, 40 and the lock sprite
     * are reloaded on every call. buttonImages must already be an array of at least five slots.
     */
    private static void loadMenuSprites() {
        loadSprites();
        if (animations[14] == null) {
            animations[14] = new SpriteSheet();
            animations[14].load(dataBlock, offsets[14]);
            animations[14].imageIndex = 16;
            ensureImageLoaded(16, 0);
        }
        for (int i = 30; i <= 32; i++) {
            animations[i] = new SpriteSheet();
            animations[i].load(dataBlock, offsets[i]);
        }
        for (int i = 32; i <= 34; i++) {
            ensureImageLoaded(i, 0);
        }

        // These three actors start at the right screen edge. titleSprite is centred for a
        // 134-pixel-wide element.
        leftSprite = new Sprite(190, screenWidth << 10, 0, 30, 32, 1);
        centerSprite = new Sprite(190, screenWidth << 10, 0, 31, 33, 1);
        optionsScene = new Sprite(190, screenWidth << 10, 0, 32, 34, 1);
        leftSprite.start();
        centerSprite.start();
        optionsScene.start();
        animations[39] = new SpriteSheet();
        animations[39].load(dataBlock, offsets[39]);
        titleSprite = new Sprite(190, (screenWidth - 134 >> 1) << 10, 0, 39, 39 + 5, 1);
        titleSprite.start();
        animations[40] = new SpriteSheet();
        animations[40].load(dataBlock, offsets[40]);
        bottomSprite = new Sprite(190, 0, 0, 40, 40 + 5, 1);
        bottomSprite.start();
        lockSprite = new SpriteSheet();
        lockSprite.load(dataBlock, offsets[35]);

        ensureImageLoaded(40, 0);
        lockSprite.imageIndex = 40;

        // A missing image is ignored, which leaves its field null.
        try {
            if (lockImage == null) {
                lockImage = Image.createImage("/lock.png");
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
        hasDebris = true;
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
        // speed in the high nibble, low bit set for three quarters of the items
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
        menuCursor = -1;
        currentMode = -1;
        for (int i = 0; i < 3; i++) {
            cursorStack[i] = -1;
            menuStack[i] = -1;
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
        // The menu music starts only once, until prepareEventMusic clears the flag again.
        if ((modeNumber == 50 || modeNumber == 17) && !menuMusicStarted) {
            stopAllSounds(true);
            allocatePlayer(32768);
            menuMusicStarted = true;
            elapsedMillis();
        }
        // The old mode is pushed before currentMode is overwritten, and the old cursor before
        // menuCursor is overwritten. This keeps the two stacks in step.
        if (pushToHistory) {
            pushHistory(currentMode, menuStack);
        }
        int pre = currentMode;
        currentMode = modeNumber;

        if (pushToHistory) {
            pushHistory(menuCursor, cursorStack);
        }
        menuCursor = modeData;

        menuItems = menuTable[currentMode];
        // XOR with itself sets selectableCount to zero, ready for the count at the end of the method.
        selectableCount ^= selectableCount;
        scrollOffset = 0;
        entryLineCount = 0;

        loadImages("fn" + activeSet + ".png");

        setScreenMode(ST_MENU);
        // Counts how many rows of fontHeight+1 fit after 56+18+fontHeight pixels are reserved. A
        // height of 208 with fontHeight 14 gives 8.
        visibleRows = (screenHeight - 56 - 18 - fontHeight) / (fontHeight + 1);

        if (currentMode == 3 || currentMode == 0) {
            visibleRows++;
        }

        if ((menuItems[0] & 0x7F) == 80) {
            visibleRows++;
        }

        switch (modeNumber) {
            case 3:
                inGame = false;
                // With no continues left, item 1 gets bit 0x80 and is therefore not counted.
                if (savedChapter != 0) {
                    menuTable[3][1] &= ~0x80;
                } else {
                    menuTable[3][1] |= 0x80;
                }

                if (pendingSave) {
                    pendingSave = false;
                    queueSound(32768, -1);
                }
                if (slotEnabled == null) {
                    loadTextResource();
                }
                break;
            case 4:
                showList(37);
                entryAlign = 1;
                break;
            case 6:
                queueStopSound(32771);
                alternateMode = false;
                if (cellFlags == null) {
                    cellFlags = new byte[menuItems.length];
                }

                // If cheatFlags bit 0 is set, every item gets 2. Otherwise a non-zero endingShown
                // also gives every item 2. Failing both, items up to reachedChapter get 1 and later
                // items get 0, so reachedChapter 2 enables items 1 and 2.
                for (int i = 1; i < menuItems.length - 2; i++) {
                    if ((cheatFlags & 1) != 0) {
                        chaptersUnlocked = 1;
                    } else {
                        chaptersUnlocked = endingShown;
                    }

                    if ((cheatFlags & 1) == 0 && i - 1 > reachedChapter - 1) {
                        cellFlags[i] = 0;
                    } else {
                        cellFlags[i] = 1;
                    }
                    if ((cheatFlags & 1) == 1) {
                        Sprite.unlockMode = 2;
                    }
                    if (chaptersUnlocked != 0) {
                        cellFlags[i] = 2;
                    }
                }
                break;
            case 9:
            case 14:
                entryAlign = 1;
                break;
            case 10:
                showList(40);
                entryAlign = 1;
                break;
            case 12:
                haltStartedPlayers();
                loadMenuImages();
                break;
            case 15:
                initStars();
                ensureImageLoaded(44, 0);
                showEntries(optionsA);
                entryAlign = 1;
                // The help page resets to 1 unless this screen was reached from mode 17.
                if (pre != 17) {
                    Sprite.helpPage = 1;
                }
                break;
            case 16:
                ensureImageLoaded(45, 0);
                showEntries(endingPages);
                entryAlign = 1;
                break;
            case 17:
                showList(44);
                entryAlign = 1;
                break;
            case 18:
                showList(45);
                entryAlign = 1;
                break;
            default:
                entryAlign = 0;
                break;
        }
        // firstSelectableRow stays -1 when every item carries bit 0x80.
        firstSelectableRow = -1;

        // count the entries without the 0x80 flag and remember the first one
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x80) == 0) {
                if (firstSelectableRow == -1) {
                    firstSelectableRow = i;
                }
                selectableCount++;
            }
        }

        // Modes 7 and 1 use x 16 and all other modes use 8. selectedTextMinX is always 4 less.
        selectedTextMinX = (byte) ((itemTextX = (byte) (currentMode != 7 && currentMode != 1 ? 8 : 16)) - 4);
        selectedTextX = itemTextX;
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
        entryLineCount = 0;

        for (int i = 0; i < idx.length; i++) {
            int textId = idx[i];
            short[] res = getLineBreaks(textId, width);

            int num = (res.length - 2 * 2) / 2;
            for (int b = 0; b < num; b++) {
                entryIndex[entryLineCount + b][0] = idx[i];
                entryIndex[entryLineCount + b][1] = b;
            }
            entryLineCount += num;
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
        fontImageIndex = 0;
        int lastIndex = -1;
        // In mode 15 on state 10 the list is drawn 40 pixels lower.
        if (screenState == ST_MENU && currentMode == 15) {
            y += 40;
        }
        for (int i = scrollOffset; i < scrollOffset + lineCount && i < entryLineCount; i++) {
            if (entryIndex[i][0] != lastIndex) {
                lastIndex = entryIndex[i][0];
                drawWrapped(g, entryIndex[i][0], x, y, width, (scrollOffset + lineCount - i) * fontHeight, entryIndex[i][1], entryAlign);
            }
            y += fontHeight;
        }
    }

    /**
     * The square is fontHeight-11 pixels plus one, but at least 4; fontHeight 20 gives 10. An
     * active cursor is drawn at screenWidth-2-x*fontHeight+5, an inactive one at x and one pixel
     * lower.
     */
    private static void drawCursor(Graphics g, int y, int x, boolean active) {
        g.setColor(0xF7961C);
        int lineSize = fontHeight - 11 < 3 ? 3 : fontHeight - 11;
        y += 4;
        int rightX = screenWidth - 2 - x * fontHeight + 5;
        lineSize++;
        if (!active) {
            y++;
        }
        g.fillRect(active ? rightX : x, y, lineSize, lineSize);
    }

   /*
    * A menu and screen controller for a full-screen game canvas, with all of its state in static
    * fields shared by every method. Each frame updateMenu reads the keysPressed and keysHeld bit
    * masks and animates the current menu. It moves the cursor through menuItems and passes action
    * codes from menuActions to handleAction. handleAction opens menus, starts or resumes play through
    * startGame and setScreenMode, toggles audio, and saves settings. Screen drawing uses helpers such as
    * drawCounterRow, drawStripes and drawFade. releaseLevel and reloadPart free level data and reload
    * resources when play ends or the language changes.
    */
    // Draws a labelled row with either four mark boxes or a right-aligned number; returns the next row's y.
    private static int drawCounterRow(Graphics graphics, int y, int labelId, int count, boolean asMarks, boolean blinkLast) {
        // The striped band is only as wide as the label, so it sits behind the text drawn next.
        drawStripes(graphics, 2, y, pageWidth(labelId), fontHeight, 1);
        drawText(graphics, labelId, 2, y, 4);
        if (asMarks) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The mark block is four cells, each fontHeight wide, ending at screenWidth - 2. For
            // example, with screenWidth 176 and fontHeight 12, left = 176 - 2 - 48 + 1 = 127.
            int left = screenWidth - 2 - 4 * fontHeight + 1;
            drawStripes(graphics, left, y, 4 * fontHeight, fontHeight, 1);
            // The eight lines draw four bracket corners, each about 4 pixels long, around the mark
            // block.
            graphics.setColor(153210);
            graphics.drawLine(left, y - 1, left + 4, y - 1);
            graphics.drawLine(left, y - 1, left, y + 4);
            graphics.drawLine(left, y + fontHeight - 1, left + 4, y + fontHeight - 1);
            graphics.drawLine(left, y + fontHeight - 1, left, y + fontHeight - 4 - 1);
            int right = screenWidth - 2 + 1;
            graphics.drawLine(right, y - 1, right - 4, y - 1);
            graphics.drawLine(right, y - 1, right, y + 4);
            graphics.drawLine(right, y + fontHeight - 1, right - 4, y + fontHeight - 1);
            graphics.drawLine(right, y + fontHeight - 1, right, y + fontHeight - 4 - 1);
            for (int slot = 0; slot < 4; slot++) {
                // The offset counts cells back from the right edge, so slot 0 is the leftmost of
                // the four cells.
                int offset = 4 - slot;
                graphics.setColor(14969092);
                // The box side is fontHeight - 8 but never less than 5. With fontHeight 12 it
                // gives 4, which is raised to 5.
                graphics.drawRect(screenWidth - 2 - offset * fontHeight + 4, y + 3, fontHeight - 8 < 5 ? 5 : fontHeight - 8, fontHeight - 8 < 5 ? 5 : fontHeight - 8);
                // the last mark blinks when requested
                if (slot < count && (!blinkLast || slot != count - 1 || (gameTime & 2L) != 0L)) {
                    // gameTime & 2 flips every two frames, so a blinking last mark shows for two
                    // frames and then hides for two.
                    drawCursor(graphics, y, 4 - slot, true);
                }
            }
        } else {
            String text = new StringBuffer().append("").append(count).toString();
            // The count is measured in encoded form, so the band under it matches the width of the
            // right-anchored string drawn next.
            int width = measureLine(encodeText(text));
            drawStripes(graphics, screenWidth - 2 - width, y, width, fontHeight, 1);
            drawString(graphics, new StringBuffer().append("").append(count).toString(), screenWidth - 2, y, 8);
        }
        // The next row starts fontHeight + 3 lower. For example, y 40 with fontHeight 12 returns
        // 55.
        return y + fontHeight + 3;
    }

    /**
     * Binds screenBuffer to the Graphics, then draws frames 18 and 19 of animation 14 at half the screen width and the
     * bottom edge, each only when its flag is set.
     */
    private static void drawScrollArrows(Graphics graphics, boolean left, boolean right) {
        screenBuffer.bindGraphics(graphics);
        if (left) {
            animations[14].draw(screenBuffer, 18, 0, screenWidth >> 1, screenHeight, 0);
        }
        if (right) {
            animations[14].draw(screenBuffer, 19, 0, screenWidth >> 1, screenHeight, 0);
        }
    }

    /**
     * Runs once per menu frame. It advances the animations, consumes key bits, moves the cursor or
     * scroll position, and forwards chosen entries to handleAction.
     */
    private static void updateMenu() {
        // gameTime drives the blinking in drawCounterRow.
        gameTime += 1L;
        if (currentMode == 15) {
            for (int star = 0; star < 16; star++) {
                // Stars rise by their speed and wrap to the bottom. For example, starY 3 with
                // speed 5 becomes -2, then screenHeight - 2.
                starY[star] -= starSpeed[star];
                if (starY[star] < 0) {
                    starY[star] += screenHeight;
                }
            }
            titleSprite.update();
        } else if (currentMode == 16) {
            bottomSprite.update();
        } else {
            leftSprite.update();
            centerSprite.update();
        }
        // While menu 15's fade runs (Sprite.timer 1 to 29), the rest of the frame is skipped, so keys
        // do nothing. Reaching 30 sets Sprite.timer to -1 to mark the fade as finished.
        if (currentMode == 15 && Sprite.timer < 30 && Sprite.timer > 0) {
            if (++Sprite.timer == 30) {
                Sprite.timer = -1;
            }
            return;
        }
        if (++blinkCounter > 15) {
            blinkCounter = 0;
        }
        if ((cheatFlags & 2) != 0) {
            // Seeing bit 2 clears both of the two low flag bits.
            cheatFlags &= ~3;
        }
        if (selectableCount > 0) {
            int previousCursor = menuCursor;
            if ((keysPressed & 0x400004) != 0) {
                // move up, skipping disabled entries
                do {
                    // Moving up from row 1 wraps to the last selectable row, length - 3, and the
                    // loop keeps stepping past entries flagged 0x80.
                    if (--menuCursor <= 0) {
                        menuCursor = menuItems.length - 3;
                    }
                } while ((menuItems[menuCursor] & 0x80) != 0);
                alternateMode = false;
            } else if ((keysPressed & 0x1000100) != 0) {
                // move down, skipping disabled entries
                do {
                    // Moving down past length - 3 wraps to row 1.
                    if (++menuCursor > menuItems.length - 3) {
                        menuCursor = 1;
                    }
                } while ((menuItems[menuCursor] & 0x80) != 0);
                alternateMode = false;
            } else if ((keysPressed & 0x40010) != 0) {
                if (currentMode != 1 && currentMode != 7) {
                    alternateMode = false;
                } else {
                    cycleBackward = true;
                    handleAction(menuActions[currentMode][menuCursor]);
                }
            } else if ((keysPressed & 0x100040) != 0) {
                if (currentMode != 1 && currentMode != 7) {
                    if (chaptersUnlocked == 1) {
                        alternateMode = true;
                    }
                } else {
                    cycleBackward = false;
                    handleAction(menuActions[currentMode][menuCursor]);
                }
            }
            if (previousCursor != menuCursor) {
                selectedTextX = itemTextX;
            }
        } else if (currentMode == 9) {
            if ((keysPressed & 0x400004) != 0) {
                if (menuCursor > 0) {
                    menuCursor--;
                }
            } else if ((keysPressed & 0x1000100) != 0 && menuCursor < highScoreCount - visibleRows) {
                menuCursor++;
            }
        } else if (entryLineCount > visibleLines) {
            if (scrollOffset < entryLineCount - visibleLines && (keysPressed & 0x1000100) != 0) {
                scrollOffset += visibleLines;
            } else if (scrollOffset > 0 && (keysPressed & 0x400004) != 0) {
                scrollOffset -= visibleLines;
            }
        }
        // This key runs the back action in the length - 2 slot, except in menu 7, where it does
        // nothing.
        if ((keysPressed & 0x1000) != 0) {
            if (currentMode != 7) {
                handleAction(menuActions[currentMode][menuItems.length - 2]);
                return;
            }
        } else if ((keysPressed & 0x10020) != 0) {
            // Selecting an entry whose action is 0, or any entry in menu 1, falls back to the back
            // action. In menu 7, select does nothing, because its entries change only with the
            // side keys.
            if (menuActions[currentMode][menuCursor] == 0) {
                handleAction(menuActions[currentMode][menuItems.length - 2]);
                return;
            }
            if (currentMode == 1) {
                handleAction(menuActions[currentMode][menuItems.length - 2]);
                return;
            }
            if (currentMode != 7) {
                handleAction(menuActions[currentMode][menuCursor]);
                return;
            }
        } else if ((keysPressed & 0x4000) != 0 && (!inGame || menuActions[currentMode][menuCursor] != 18)) {
            handleAction(menuActions[currentMode][menuItems.length - 1]);
        }
    }

    // Draws every second scan line of the given area as a background band.
    private static void drawStripes(Graphics graphics, int x, int y, int width, int height, int style) {
        // The band starts two pixels below y.
        y += 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Only styles 0, 1 and 4 draw; any other style returns without drawing.
        if (style < 2 || style == 4) {
            graphics.setColor(745602);
            int parity = y & 1;
            for (int line = y; line < y + height; line++) {
                if ((line & 1) == parity) {
                    graphics.drawLine(x, line, x + width, line);
                }
            }
            return;
        }
    }

    private static void setEffects(boolean enabled) {
        // The music setting passes through unchanged, and the label is chosen from effectsEnabled
        // as it stands after setSoundFlags returns.
        setSoundFlags(musicEnabled, enabled);
        // Menus 1 and 7 share the same entry 2 label, so both show label 50 or 51 alike.
        menuTable[7][2] = menuTable[1][2] = effectsEnabled ? 50 : 51;
    }

    private static void setMusic(boolean enabled) {
        setSoundFlags(enabled, effectsEnabled);
        // Entry 1 of menus 1 and 7 shows label 52 or 53 to match musicEnabled after the change.
        menuTable[7][1] = menuTable[1][1] = musicEnabled ? 52 : 53;
    }

    /**
     * Stores the play mode, selects screen image 1 and switches to screen 100.
     */
    private static void startGame(boolean mode) {
        alternateMode = mode;
        fontImageIndex = 1;
        setScreenMode(100);
    }

    /**
     * Drops every screen image except the one at index, then requests garbage collection so the
     * memory can be reclaimed.
     */
    private static void keepFontImage(int index) {
        fontImageIndex = index;
        for (int image = 0; image < imageCount; image++) {
            if (fontImageIndex != image) {
                fontImages[image] = null;
            }
        }
        System.gc();
    }

    /**
     * Dispatches one menu action code. Several cases call handleAction again with another code,
     * and every call ends by clearing the key masks.
     */
    private static void handleAction(int action) {
        hudSlideOffset = 19;
        switch (action) {
            case 1:
                if (currentMode == 7) {
                    if (cycleBackward) {
                        // Adding length - 1 before the modulo steps back one place without going
                        // negative. With 3 languages, index 0 backward gives (0 + 2) % 3 = 2, and
                        // index 2 forward gives 6 % 3 = 0.
                        languageIndex = (byte) (languageIndex + languages.length - 1);
                    } else {
                        languageIndex = (byte) (languageIndex + languages.length + 1);
                    }
                    languageIndex %= languages.length;
                    for (int part = 0; part < 7; part++) {
                        reloadPart(true, true, part);
                    }
                } else {
                    // In the language list, entry 0 is a header, so cursor 1 selects language 0.
                    languageIndex = (byte) (menuCursor - 1);
                    for (int part = 0; part < 7; part++) {
                        reloadPart(true, true, part);
                    }
                    setScreen(1, 2, true);
                    activeLanguage = languageIndex;
                    startIntro();
                }
                saveSettings();
                break;
            case 3:
                setScreen(4, 0, true);
                // When menu 3's entry 1 is flagged disabled, there is nothing to continue, so
                // action 22 from menu 4 starts a new story at once.
                if ((menuTable[3][1] & 0x80) != 0) {
                    firstRun = false;
                    handleAction(22);
                }
                break;
            case 4:
                storyMode = true;
                // Resumes story mode at the last saved chapter, with the level buffer dropped so
                // the level loads again.
                levelIndex = savedChapter;
                savedState = null;
                startGame(false);
                attempt = 0;
                break;
            case 5:
                setScreen(6, 1, true);
                break;
            case 6:
                setScreen(9, 0, true);
                break;
            case 7:
                setScreen(7, 1, true);
                break;
            case 8:
                setScreen(8, 0, true);
                showEntries(helpPages);
                break;
            case 9:
                setScreen(11, 0, true);
                showEntries(new int[]{72, 73, 71, 74});
                break;
            case 11:
                setScreen(10, 0, true);
                break;
            case 12:
                // Locked levels ignore the press; otherwise cursor 1 maps to chapter 0.
                if (cellFlags[menuCursor] != 0) {
                    storyMode = false;
                    levelIndex = menuCursor - 1;
                    savedState = null;
                    startGame(alternateMode);
                    attempt = 0;
                }
                break;
            case 13:
                setEffects(!effectsEnabled);
                saveSettings();
                break;
            case 14:
                // Back pops the previous menu and cursor; in menu 12 it acts as resume instead.
                if (currentMode != 12) {
                    setScreen(popHistory(menuStack), popHistory(cursorStack), false);
                    break;
                }
                handleAction(18);
                break;
            case 15:
                // Only menu 1 moves on, after saving settings and starting the track with id
                // 32768.
                if (currentMode == 1) {
                    saveSettings();
                    queueSound(32768, -1);
                    setScreen(3, 2, true);
                }
                break;
            case 17:
                // the language menu is built once from the language list
                if (menuTable[0].length == 0) {
                    int length = languages.length;
                    menuTable[0] = new int[length + 1 + 2];
                    menuTable[0][0] = 80;
                    menuTable[0][length + 1] = 35;
                    menuActions[0] = new byte[length + 1 + 2];
                    menuActions[0][0] = 0;
                    menuActions[0][length + 1] = 1;
                    for (int entry = 0; entry < length; entry++) {
                        menuTable[0][entry + 1] = 80;
                        menuActions[0][entry + 1] = 1;
                    }
                }
                // The last entry is rewritten on every visit. Before any menu exists (currentMode -1)
                // it gets action 0 and label 80; otherwise it gets back action 14 and label 93.
                // With 3 languages, the arrays have 6 entries: 0 header, 1 to 3 languages, 4
                // extra, 5 last.
                menuActions[0][menuActions[0].length - 1] = (byte) (currentMode == -1 ? 0 : 14);
                menuTable[0][menuActions[0].length - 1] = currentMode == -1 ? 80 : 93;
                setScreen(0, 1 + languageIndex, true);
                break;
            case 18:
                hudSlideOffset = 19;
                resetSelection();
                setScreenMode(previousScreen);
                // Returning from pause keeps screen image 3 when weatherType is 2 and image 0
                // otherwise, and frees the rest.
                keepFontImage(weatherType == 2 ? 3 : 0);
                releaseMenuImages();
                // Screen 101 means the level had ended, so the level finishes, with sound 32771
                // when Sprite.state is 100.
                if (screenState == 101) {
                    if (Sprite.state == Sprite.PLAYING) {
                        queueSound(32771, 1);
                    }
                    requestHudRedraw();
                } else {
                    loadEntries(textBoxTexts, screenWidth - 8 - 4);
                    // Text pages are laid out again, and listOffset is clamped to the start of the
                    // last page. For example, entryLineCount 25 with listHeight 10 gives 20.
                    if (listOffset >= entryLineCount) {
                        listOffset = entryLineCount / listHeight * listHeight;
                    }
                }
                if (Sprite.state != Sprite.PLAYING) {
                    if (Sprite.winFanfarePending > 0) {
                        queueSound(32773, 1);
                        break;
                    }
                }
                break;
            case 19:
                // Title images and the star arrays are freed before the next menu opens, and menu
                // images load afterwards.
                images[44] = null;
                starX = null;
                starY = null;
                starSpeed = null;
                System.gc();
                images[45] = null;
                if (currentMode == 15 && !storyMode) {
                    setScreen(6, 1, false);
                } else {
                    setScreen(17, 0, true);
                }
                // When the newest menu on the stack is 16, the confirm action runs right away.
                if (menuStack[0] == 16) {
                    handleAction(22);
                }
                loadMenuImages();
                break;
            case 21:
                handleAction(menuActions[currentMode][menuCursor]);
                break;
            case 22:
                switch (currentMode) {
                    case 4:
                        storyMode = true;
                        levelIndex = 0;
                        // The score is submitted before totalScore is cleared; story progress then
                        // restarts at stage 0 and is saved.
                        addHighScore(totalScore);
                        savedState = null;
                        startGame(false);
                        attempt = 0;
                        totalScore = 0;
                        savedChapter = 0;
                        Sprite.progress[0] = 1;
                        Sprite.progress[1] = 0;
                        Sprite.progress[2] = 0;
                        Sprite.stageIndex = 0;
                        saveSettings();
                        break;
                    case 10:
                        stopGame();
                        // Level data is released only when a game was in progress. outroSplashCount 0
                        // skips the outro (splashesFinished), while any other value restarts the outro
                        // at its first splash and records 3 as the previous state.
                        if (inGame) {
                            releaseLevel();
                        }
                        loadTextResource();
                        if (outroSplashCount == 0) {
                            splashState = 0;
                            splashesFinished = true;
                        } else {
                            splashCounter = 0;
                            splashesFinished = false;
                            resetSplash();
                            previousSplashState = 3;
                            splashState = 0;
                        }
                        setScreenMode(4);
                        currentTrack = -1;
                        break;
                    case 17:
                        hudDirty = true;
                        queueSound(32768, -1);
                        setScreen(3, 2, true);
                        break;
                    case 18:
                        savedState = null;
                        startGame(false);
                        // Retrying the same level counts one more attempt.
                        attempt++;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                setScreen(popHistory(menuStack), popHistory(cursorStack), false);
                break;
            case 24:
                if (currentMode == 14 && !storyMode) {
                    queueSound(32768, -1);
                    setScreen(3, 2, true);
                    setScreen(6, 1, true);
                    break;
                }
                // Chapter 0 shows menu 16 before play; later chapters start directly.
                if (levelIndex == 0) {
                    setScreen(16, 1, true);
                    break;
                }
                savedState = null;
                startGame(false);
                attempt = 0;
                break;
            case 25:
                setScreen(13, 1, true);
                break;
            case 26:
                setScreen(18, 0, true);
                break;
            case 27:
                images[44] = null;
                startGame(alternateMode);
                attempt++;
                break;
            case 28:
                setMusic(!musicEnabled);
                // The title track restarts only outside a game and not in menu 1.
                if (musicEnabled && currentMode != 1 && !inGame) {
                    queueSound(32768, -1);
                }
                saveSettings();
                break;
            case 30:
                {
                    // slots start at the fifth menu entry; a slot without a link shows a splash image
                    int slot = menuCursor - 4;
                    if (slotLinks[slot].compareTo("") == 0) {
                        previousSplashState = splashState;
                        // A slot without a link shows splash image slotSplashes[slot] in state 2
                        // with timer -1500. A slot with a link shows the link prompt in state 4,
                        // and both then show screen 5.
                        splashIndex = slotSplashes[slot];
                        resetSplash();
                        loadSplash(splashIndex);
                        scrollTimer = -1500L;
                        splashState = 2;
                    } else {
                        previousSplashState = splashState;
                        showLinkPrompt(slotLinks[slot]);
                        splashState = 4;
                    }
                    setScreenMode(5);
                    break;
                }
            default:
                break;
        }
        if (screenState == 100) {
            // When the action started a level (screen 100), loading restarts from stage 0.
            loadStage = -1;
        }
        // Clearing the keys here also covers nested calls, so the press that chose this action is
        // not seen again in the next frame.
        keysPressed = 0;
        keysHeld = 0;
    }

    // Opens a black frame: the bars from the screen edges narrow as Sprite.timer rises.
    private static void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(fadeColor);
        // Bar size is half of screenWidth * (31 - Sprite.timer) / 30. With width 176, step 1 gives 88,
        // which covers the whole screen, and step 29 gives 5, so the bars narrow as Sprite.timer
        // rises.
        int sideWidth = screenWidth * (30 - Sprite.timer + 1) / 30 >> 1;
        int sideHeight = screenHeight * (30 - Sprite.timer + 1) / 30 >> 1;
        // The four rectangles form left, right, top and bottom bars; sizes that run past the
        // screen are cut by the full-screen clip.
        graphics.fillRect(0, 0, sideWidth, screenHeight);
        graphics.fillRect(screenWidth - sideWidth, 0, screenWidth, screenHeight);
        graphics.fillRect(sideWidth, 0, screenWidth - sideWidth, sideHeight);
        graphics.fillRect(sideWidth, screenHeight - sideHeight, screenWidth - sideWidth, screenHeight);
    }

    private static void releaseMenuImages() {
        titleImage = null;
        // Images 32 to 34 are the ones loadMenuImages fills again.
        for (int image = 32; image <= 34; image++) {
            images[image] = null;
        }
        System.gc();
    }

    public static void loadMenuImages() {
        for (int image = 32; image <= 34; image++) {
            ensureImageLoaded(image, 0);
        }
        loadLogo(false);
    }

    /**
     * Moves story play on by one chapter and records it as both reached and saved. After the last
     * chapter it sets the ending pages (25 and 26 the first time, only 25 later), returns to
     * chapter 0 and submits the score. Settings are saved in both cases.
     */
    public static void advanceChapter() {
        if (storyMode) {
            // For example, with 5 chapter entries, chapter 3 moves to 4, while chapter 4 triggers
            // the ending.
            if (levelIndex < levelFileIds.length - 1) {
                int next = levelIndex + 1;
                levelIndex = next;
                reachedChapter = next;
                savedChapter = next;
            } else {
                if (endingShown == 0) {
                    endingPages = new int[]{25, 26};
                    endingShown = 1;
                } else {
                    endingPages = new int[]{25};
                }
                levelIndex = 0;
                savedChapter = 0;
                addHighScore(totalScore);
            }
            saveSettings();
        }
    }

    // position 0, 1 or 2 places the image at the left, centre or right bottom corner
    private static void drawSoftKey(Graphics graphics, int position, int imageIndex) {
        // The anchor values are the MIDP LEFT, HCENTER and RIGHT constants, combined below with
        // BOTTOM (0x20).
        int anchor;
        if (position == 0) {
            anchor = 4;
        } else if (position == 1) {
            anchor = 1;
        } else {
            anchor = 8;
        }
        // x is 0, (screenWidth - 1) / 2 or screenWidth - 1. For a width of 176 that gives 0, 87
        // and 175.
        int x = position * (screenWidth - 1) >> 1;
        graphics.drawImage(buttonImages[imageIndex], x, screenHeight, anchor | 0x20);
    }

    /**
     * Drops every level array and sprite pool and zeroes the matching counts, so no count refers
     * to a freed array. It then reloads menu images and common resources and frees remaining
     * memory.
     */
    private static void releaseLevel() {
        layerDrawn = null;
        layerCols = null;
        layerRows = null;
        baseRows = null;
        if (layerMaps != null) {
            for (int layer = 0; layer < layerMaps.length; layer++) {
                layerMaps[layer] = null;
            }
            layerMaps = null;
        }
        layerWrapHeights = null;
        layerBufferRows = null;
        if (layerImages != null) {
            for (int layer = 0; layer < layerImages.length; layer++) {
                layerImages[layer] = null;
                layerGraphics[layer] = null;
            }
            layerImages = null;
            layerGraphics = null;
        }
        layerScrollX = null;
        layerScrollY = null;
        layerStartX = null;
        layerStartY = null;
        if (tileImages != null) {
            for (int tile = 0; tile < tileImages.length; tile++) {
                tileImages[tile] = null;
            }
            tileImages = null;
        }
        parallaxNumerators = null;
        parallaxDenominators = null;
        collisionData = null;
        levelObjects = null;
        decorationSheet = null;
        decorationFrame = null;
        decorationImage = null;
        decorationX = null;
        decorationY = null;
        decorationDepth = null;
        Sprite.levelData = null;
        // Sprite's own caches and level data are cleared alongside this class's references.
        Sprite.releaseAll();
        spriteCount = 0;
        sprites = null;
        cameraSprite = null;
        player = null;
        enemyCount = 0;
        enemies = null;
        heroCount = 0;
        heroes = null;
        effectCount = 0;
        effects = null;
        doorCount = 0;
        doors = null;
        markerCount = 0;
        markers = null;
        deferCount = 0;
        deferredSprites = null;
        Sprite.frameCache = null;
        Sprite.tileCache = null;
        Sprite.mapCache = null;
        decorationCount = 0;
        Sprite.spriteCache = null;
        Sprite.pathCache = null;
        System.gc();
        // All six HUD sprites are dropped.
        for (int hud = 0; hud < 6; hud++) {
            hudSprites[hud] = null;
        }
        if (animations != null) {
            for (int animation = 0; animation < 45; animation++) {
                if ((animation < 30 || animation > 32) && animation != 14) {
                    animations[animation] = null;
                }
            }
        }
        if (images != null) {
            for (int image = 0; image < 50; image++) {
                if ((image < 32 || image > 34) && image != 40 && image != 16) {
                    images[image] = null;
                }
            }
        }
        // The menu is reloaded only after the level references are gone and memory has been
        // collected.
        loadMenuImages();
        loadMenuSprites();
        System.gc();
        resetFrameClock();
    }

    /** The time spent releasing is not counted as play. */
    private static void resetFrameClock() {
        elapsedMillis();
    }

    /**
     * Runs one numbered step of a language or resource reload; handleAction calls parts 0 to 6 in
     * order after a language change.
     */
    private static void reloadPart(boolean enabled, boolean reloadInterface, int part) {
        switch (part) {
            case 0:
                loadPack(0);
                return;
            case 1:
                // Makes the chosen language the active one.
                activeLanguage = languageIndex;
                return;
            case 2:
                loadPack(2);
                return;
            case 3:
                loadPack(1);
                return;
            case 4:
                languageIndex = (byte) languageIndex;
                // Reloads every loaded resource among the first 17 and empties the five-slot text
                // caches, setting their keys to -1, so texts are wrapped again in the new language.
                for (int resource = 0; resource < 17; resource++) {
                    if (packTable[resource] != -1) {
                        loadPack(resource);
                    }
                }
                for (int slot = 0; slot < 5; slot++) {
                    lineBreakCache[slot] = null;
                }
                cachedLines = new byte[5][];
                cacheKeys = new short[5];
                for (int slot = 0; slot < 5; slot++) {
                    cacheKeys[slot] = -1;
                }
                return;
            case 5:
                // The interface reloads only when enabled is set, passing reloadInterface on to
                // loadLogo.
                if (enabled) {
                    loadLogo(reloadInterface);
                    return;
                }
                break;
            case 6:
                System.gc();
                break;
            default:
                break;
        }
    }

}
