/*
 * Runs the game canvas's splash sequence at startup and at the end, and sets up the static state
 * for the rest of the game. updateSplash counts each splash down. On the first call after
 * resetSplash it loads the image and colors the background from the image's first palette entry.
 * For captioned splashes, a caption wider than the screen must scroll fully off before the next
 * splash may start. Each frame the draw methods share the same static fields: drawBottomBar
 * decides whether the bottom bar exists, drawCaptionBar stacks the caption bar above it, and
 * drawStatusImage centers the image in the space left over. showMessage parks the sequence in a
 * state that updateSplash skips.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every member is static, so all methods share one set of fields no matter which instance is
 * running.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static boolean splashActive;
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
   private static long splashStartTime;
   /**
    * Holds an RGB color, not an index: the splash background fill, read from the current image's
    * palette by loadSplash.
    */
   private static int cursorIndex;
   private static byte splashIndex;
   private static Image splashImage;
   /**
    * Set by resetSplash; the next updateSplash loads the image, restarts the timers and clears it.
    */
   private static boolean splashNeedsLoad;
   private static boolean splashPending;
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
   private static int languageIndex;
   /**
    * Values used here: 1 and 3 count against the intro and outro totals, 0 holds between splashes,
    * and 4 makes updateSplash do nothing.
    */
   private static byte splashState;
   private static byte previousSplashState;
   private static int splashCounter;
   private static byte splashMode;
   private static byte languageCount;
   /**
    * Splash indices below this value have a caption row and a label; indices at or above it have
    * neither.
    */
   private static byte colorIndexB;
   private static byte splashCount;
   private static byte introSplashCount;
   private static byte outroSplashCount;
   private static String[] splashImageNames;
   private static String[] labels;
   private static String message;
   /**
    * One row per splash and language, indexed splash * languageCount + languageIndex; with 3
    * languages, splash 2 in language 1 uses row 7.
    */
   private static byte[][] captionTexts;
   private static boolean[] optionFlags;
   private static byte[] languageCodes;
   private static byte[][] textTable;
   private static String[] resourceNames;
   private static byte[] soundTypes;
   private static byte[] soundLoops;
   private static boolean[] soundLoaded;
   private static byte[] soundVolumes;
   private static byte[] soundPriorities;
   private static boolean[] soundCached;
   private static byte[] levelTypes;
   private static byte[] levelThemes;
   private static byte[] levelMusic;
   private static byte[] levelGoals;
   private static byte[] levelLimits;
   private static short[] levelTimes;
   private static byte[] levelRewards;
   private static byte[] levelFlags;
   private static byte[] levelUnlocks;
   private static int levelCount;
   private static int selectedLevel = 0;
   private static Image[] fontImages;
   private static int fontImageCount;
   private static int fontSpacing;
   private static byte[][] textCache = new byte[10][];
   private static int[] textCacheKeys = new int[10];
   private static String[] textCacheStrings = new String[10];
   private static char[] charBuffer;
   private static int cachedTextIndex = -1;
   private static int lineWidth;
   private static int lineCount;
   private static boolean wrapText;
   private static int fontBaseline;
   private static byte fontStyle;
   private static int fontHeight;
   private static byte[][] glyphData;
   private static short[] glyphIndex;
   private static int glyphCount = 0;
   private static byte[][] glyphOffsets;
   private static byte glyphGap;
   private static short[] angleTable = new short[51];
   private static short[][] pathTables = new short[5][];
   private static byte pathCount = 0;
   private static byte[][] mapLayers;
   private static int[] palette;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled = false;
   private static byte volumeLevel = 0;
   private static int[] soundQueue = null;
   private static boolean musicEnabled = true;
   private static boolean effectsEnabled = true;
   private static boolean soundMuted = false;
   private static Player[] players = new Player[8];
   private static InputStream[] audioStreams = new InputStream[8];
   private static int[] soundDurations = new int[8];
   private static int[] soundLoopCounts = new int[8];
   private static int[] soundStates = new int[8];
   private static byte currentSound;
   private static byte pendingSound = -1;
   private static int playingSoundIndex = -1;
   private static int soundVolume;
   private static AppMidlet midlet;
   private static boolean paintPending = false;
   private static boolean inputLocked = false;
   private static boolean keyRepeat;
   private static int lastKeyCode = -1;
   private static int keyState = 0;
   private static int pressedKey = -1;
   private static int[] keyBuffer;
   private static int keyBufferStart;
   private static int keyBufferEnd;
   private static long[] keyTimes;
   private static int[] keyCodes;
   private static int keyCount;
   private static byte keyMode;
   private static int keyRepeatDelay;
   private static final short[] keyCharTable;
   public static int[] gameKeys;
   public static int keyFlags;
   private static int heldKeys;
   public static GameCanvas instance;
   private static Display display;
   private static long lastFrameTime;
   private static long frameStartTime;
   private static long frameDuration;
   private static int frameSkip;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   private static long lastRepaintTime;
   private static Image offscreenImage;
   private static short loadingStep;
   private static int loadingProgress;
   private static BC connection;
   private static byte connectionState;
   private static byte connectionResult;
   public static boolean connectionBusy;
   private static int connectionTimeout;
   static int score;
   static int bestScore;
   static int scoreBonus;
   private static int scoreDisplay;
   private static int scoreTarget;
   private static int[] highScores;
   private static boolean firstRun;
   private static int gameState;
   private static int previousGameState;
   private static int stateTimer;
   private static int stateCounter;
   static long gameTime;
   static int currentLevel;
   static int levelProgress;
   private static int menuIndex;
   private static int menuScroll;
   private static Image titleImage;
   private static Image[] backgroundImages;
   private static Image hudImage;
   private static Sprite playerSprite;
   private static int[] spriteXs;
   private static int[] spriteYs;
   private static byte[] spriteFrames;
   private static int[] skyColors;
   private static Sprite cursorSprite;
   private static Sprite arrowSprite;
   private static Sprite iconSprite;
   private static Sprite effectSprite;
   private static long effectTime;
   private static SaveData saveData;
   private static InputStream resourceStream;
   static Image[] images;
   private static int[] crcTable;
   private static byte[] pngBuffer;
   private static boolean[] tileVisible;
   private static int tileCount;
   private static byte[] tileTypes;
   private static byte[] tileFrames;
   private static int mapWidth;
   private static boolean[] tileSolid;
   static final byte[] itemOrder;
   private static byte[] mapData;
   private static int[] mapOffsets;
   static int enemyCount;
   static Sprite[] enemies;
   static int bulletCount;
   static Sprite[] bullets;
   static int itemCount;
   static Sprite[] items;
   static int effectCount;
   static Sprite[] effects;
   static int doorCount;
   static Sprite[] doors;
   static int platformCount;
   static Sprite[] platforms;
   static int objectTotal;
   private static byte[] objectTypes;
   private static byte[] objectStates;
   static byte[] objectFlags;
   static short[] objectXs;
   private static short[] objectYs;
   private static byte[] objectLinks;
   private static boolean sortSprites;
   private static int drawListSize;
   private static Sprite[] drawList;
   static Sprite player;
   static Sprite boss;
   static int cameraX;
   static int cameraY;
   static int cameraTargetX;
   static int cameraTargetY;
   private static int cameraSpeed;
   static int animationCount;
   static Animation[] animations;
   private static byte[] animationFrames;
   static byte[] animationFlags;
   private static short animationTick;
   static byte difficulty;
   static boolean gamePaused;
   static boolean gameOver;
   static int playerStartX;
   static int playerStartY;
   private static boolean levelComplete;
   static boolean levelFailed;
   private static boolean bossDefeated;
   private static int lives;
   static boolean soundOn;
   static boolean hudVisible;
   private static int[] actionMap;
   private static int[] keyMasks;
   private static Sprite targetSprite;
   static boolean leftPressed;
   static boolean rightPressed;
   private static int[] particleXs;
   private static int[] particleYs;
   private static int[] particleDxs;
   private static int[] particleDys;
   private static int[] particleLives;
   private static int[] particleColors;
   static byte[][] levelLayouts;
   private static short[] layerWidths;
   static short mapColumns;
   private static byte[] tileMap;
   static short mapRows;
   static short tileSize;
   private static boolean[] layerDirty;
   private static Image[] layerImages;
   private static Graphics[] layerGraphics;
   private static short layerCount;
   private static short[] layerOffsetX;
   private static short[] layerOffsetY;
   private static Image[] extraImages;
   private static int scrollX;
   private static int scrollY;
   private static int lastTileIndex;
   private static boolean scrolling;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static byte[] tileAttributes;
   private static int tileAttributeCount;
   private static int loadedLength;
   private static short[] exitXs;
   private static short[] exitYs;
   private static boolean hasExtra;
   private static byte[] exitTypes;
   private static short overlayX;
   private static short overlayY;
   private static short overlayWidth;
   private static short overlayHeight;
   private static int overlayColor;
   private static int[] pulseColors;
   static Sprite[] hudSprites;
   static Sprite hudBar;
   static Sprite hudHeart;
   static Sprite hudCoin;
   private static int hudBarX;
   private static int hudAltX;
   private static int hudValue;
   private static int hudMaxValue;
   private static int hudTimer;
   static Sprite hudIcon;
   private static int[] hudColors;
   private static int hudFlash;
   private static boolean hudChanged;
   private static int comboCount;
   private static int comboTimer;
   private static int[] comboScores;
   private static int bonusTimer;
   private static int bonusValue;
   private static int bonusX;
   private static int bonusY;
   private static int bonusType;
   private static int[] starXs;
   private static int[] starYs;
   private static int starCount;
   private static boolean debrisActive;
   private static boolean snowActive;
   private static int debrisCount;
   private static short[] debrisX;
   private static short[] debrisY;
   private static byte[] debrisKind;
   private static boolean hasSnow;
   private static short[] snowX;
   private static short[] snowY;
   private static int flashTimer;
   private static int[] menuItems;
   private static int menuItemCount;
   private static int cursorIndex2;
   private static int[] menuCodes;
   private static int selectedMenuCode;
   private static int[] menuIds;
   private static int menuTop;
   private static int menuHeight;
   private static int[][] entryIndex;
   private static int entryTotal;
   private static int[] singleEntry;
   private static byte[] entryTypes;
   static int entryCursor;
   private static boolean entryLocked;
   static boolean entryChanged;
   private static int[] optionsA;
   private static int[] optionsB;
   private static int optionX;
   private static int optionY;
   private static int optionCount;
   private static int optionSelected;
   private static byte menuType;
   private static byte menuSubType;
   private static byte menuPage;
   private static boolean menuOpen;
   private static int[][] menuTable;
   private static byte[][] menuActions;
   private static int[] dialogMenus;
   private static int[] pauseMenus;
   private static int[] menuOrder;
   private static int pendingAction;
   private static Animation lockSprite;
   private static int[] menuIcons;
   private static int[] menuTitles;

   static {
      String[] statsFields = {"bestRank", "s", "notCompleted", "s", "avgScore", "s", "gamesPlayed", "s", "lastPlayed", "s"};
      String[] rankFields = {"rank", "i", "name", "s", "score", "i"};
      (new int[1])[0] = 17409;
      keyBuffer = null;
      keyCount = 0;
      keyCharTable = new short[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -1, 0, -4, 0, -26, 0, -61, 0, -62, 0, -59, 0,
            -60, 0, -32766};
      keyFlags = 0;
      lastFrameTime = 0L;
      frameDuration = 0L;
      frameSkip = 1;
      // Starting screen size; all splash layout arithmetic below is done against these two fields.
      screenWidth = 132;
      screenHeight = 176;
      lastRepaintTime = 0L;
      offscreenImage = null;
      loadingStep = -1;
      short[] cosTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
            788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
            173, 139, 104, 69, 34, 0};
      String[] connectionStatus = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
            "Connection error.", "Done."};
      score = 0;
      bestScore = 0;
      scoreBonus = 0;
      scoreDisplay = 0;
      scoreTarget = 0;
      highScores = new int[10];
      firstRun = true;
      stateTimer = 0;
      new Random();
      gameTime = 0L;
      currentLevel = 0;
      levelProgress = 0;
      menuIndex = 0;
      menuScroll = 0;
      backgroundImages = new Image[5];
      skyColors = new int[]{728865, 2575696, 3971490, 6933461};
      saveData = new SaveData();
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
      pngBuffer = null;
      tileSolid = new boolean[]{true, false, false, true, false, false, true, false, false, true, false, true, false, false,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, false, true, true, false, true, true, true};
      itemOrder = new byte[]{5, 2, 1, 3, 6, 9, 10, 4, 7, 8, 11};
      mapData = null;
      mapOffsets = null;
      enemies = null;
      bullets = null;
      items = null;
      effects = null;
      doors = null;
      platforms = null;
      objectTypes = null;
      objectStates = null;
      objectFlags = null;
      objectXs = null;
      objectYs = null;
      objectLinks = null;
      drawList = new Sprite[128];
      player = null;
      boss = null;
      animationTick = 0;
      gamePaused = false;
      gameOver = false;
      levelComplete = false;
      levelFailed = false;
      bossDefeated = false;
      actionMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
      keyMasks = new int[]{4194308, 16777472, 262160, 1048640, 128, 512, 4096, 16384, 2048, 65568, 1, 1, 67108864};
      leftPressed = false;
      rightPressed = false;
      extraImages = null;
      scrollX = 0;
      scrollY = 0;
      lastTileIndex = -1;
      tileAttributes = null;
      loadedLength = 1;
      exitXs = null;
      exitYs = null;
      hasExtra = false;
      pulseColors = new int[]{474627, 2191893, 8299567, 2191893, 474627, 474627};
      hudSprites = new Sprite[6];
      hudBarX = 0;
      hudAltX = 0;
      hudColors = new int[]{10170, 14079, 2776575};
      hudFlash = 0;
      starXs = new int[3];
      starYs = new int[3];
      debrisActive = false;
      debrisX = new short[128];
      debrisY = new short[128];
      debrisKind = new byte[128];
      snowX = new short[90];
      snowY = new short[90];
      flashTimer = 0;
      cursorIndex2 = -1;
      menuCodes = new int[]{-1, -1, -1};
      selectedMenuCode = -1;
      menuIds = new int[]{-1, -1, -1};
      entryIndex = new int[105][2];
      singleEntry = new int[1];
      optionsA = new int[]{81, 82};
      optionSelected = -1;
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
      dialogMenus = new int[]{12, 18, 19};
      pauseMenus = new int[]{11, 18, 19};
      menuOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 13, 14, 15, 16, 17, 18, 19};
      pendingAction = -1;
      lockSprite = null;
      menuIcons = new int[]{97, 98, 97, 96, 96, 96, 99, 100, 100, 96, 96, 96, 96, 96};
      menuTitles = new int[]{101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114};
   }

   // Reads the first palette entry (PLTE chunk) of a PNG resource as an RGB color.
   private static int readChunkValue(String name) {
      // Stays 0 if a read fails before the color bytes. Running past the last chunk makes readInt
      // throw EOFException, and the catch below swallows it, so a missing chunk also yields 0.
      int value = 0;

      try {
         // Bytes to skip before the next chunk header; 0 at first because the stream sits right
         // after the 8-byte PNG signature skipped below.
         int chunkSkip = 0;
         DataInputStream stream;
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
      }

      return value;
   }

   private static void drawStatusImage(Graphics graphics, byte splash, byte nextArrow) {
      // Both heights follow the font but are capped: fontHeight 8 gives 16 and 24, while
      // fontHeight 10 hits the caps of 18 and 28.
      int barHeight = Math.min(2 * fontHeight, 18);
      int captionHeight = Math.min(3 * fontHeight, 28);
      // With no image loaded nothing is drawn, not even the background fill.
      if (splashImage != null) {
         // A full-screen clip undoes the narrow clips the bar-drawing methods leave set.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(cursorIndex);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // Anchor 3 centers the image on this point, which is the middle of the space left above
         // the bars. On a 176-pixel screen with bars of 18 and 28: caption only gives 74, caption
         // plus bottom bar 65, bottom bar only 79, and no bars 88.
         int imageY;
         if (splash < colorIndexB) {
            // Mirrors drawBottomBar's test: a captioned splash reserves room for the bottom bar
            // only when there is a next arrow or non-empty label text.
            if (nextArrow == 0 && labels[splash].compareTo("") == 0) {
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
         cursorIndex = readChunkValue(splashImageNames[splash]);
         if (splash < colorIndexB) {
            // Measured once here so that the per-frame update and draw methods can compare against
            // screenWidth without re-measuring.
            captionWidth = textWidth(captionTexts[splash * languageCount + languageIndex]);
         }
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void updateSplash(byte splash, boolean advance, long elapsed) {
      // State 4 is set by showMessage; while it holds, neither the countdown nor the caption
      // moves.
      if (splashState != 4) {
         if (splashNeedsLoad) {
            loadSplash(splash);
            if (splash < colorIndexB) {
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
            splashPending = false;
         }
         splashTimeLeft -= elapsed;
         // Captions wider than the screen scroll left one pixel every 30 ms
         if (splash < colorIndexB && captionWidth >= screenWidth) {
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
      if (splash < colorIndexB) {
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
            drawText(graphics, captionTexts[splash * languageCount + languageIndex], screenWidth / 2, barY + Math.min(3 * fontHeight, 28) / 3 - 2, 17);
            return;
         }
         // A wider caption is drawn from the moving captionScrollX kept by updateSplash, at the
         // same height.
         drawScrollingText(graphics, captionTexts[splash * languageCount + languageIndex], captionScrollX, barY + Math.min(3 * fontHeight, 28) / 3 - 2);
      }
   }

   private static void drawBottomBar(Graphics graphics, byte splash, byte nextArrow) {
      int barHeight = Math.min(2 * fontHeight, 18);
      // Only captioned splashes with non-empty label text count as labelled; for the others,
      // labels is never read.
      boolean hasLabel = splash < colorIndexB && labels[splash].compareTo("") != 0;
      // Recording the hidden state here also lets drawCaptionBar drop the caption to the bottom of
      // the screen.
      if (nextArrow == 0 && !hasLabel) {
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
            drawText(graphics, arrows, screenWidth - 2 * textWidth(arrows), barY + 2, 16);
         }
         // The label only decides whether a line appears here; the text drawn is the skipTextId
         // entry, not labels[splash].
         if (hasLabel) {
            drawTextById(graphics, skipTextId, 8, barY + 4, 16);
            return;
         }
      }
   }

   private static void showMessage(String text) {
      // Saves the current state before entering state 4, which updateSplash skips, so the splash
      // timers freeze; the text itself is kept in message.
      previousSplashState = splashState;
      splashState = 4;
      message = text;
   }
}
