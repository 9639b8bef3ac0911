import javax.microedition.lcdui.Image;

/**
 * A game object: the player, enemies, items, triggers, scripts, the HUD pieces and the menu
 * actors. Positions are world fixed point (pixels << 10). The static fields are the level state
 * that GameCanvas and the objects share.
 */
final class Sprite {
   // ---- shared level state ----
   static Sprite player;
   static Sprite boss;
   static Sprite marker;
   static Sprite leftWall;
   static Sprite rightWall;
   static Sprite cursor;
   static Sprite overlay;
   static Sprite firstMarker;
   static Sprite secondMarker;
   static Sprite firstTarget;
   static Sprite secondTarget;
   static Sprite lastHit;
   static Sprite lastTarget;
   static Sprite lockTarget;
   static Sprite[] markers;
   static boolean secondMarkerActive;
   static int markerHiddenFlags;
   static int[] sortedIndices;
   static int sortedCount;
   static int state;
   static int pendingCount;
   static int timer;
   static int focusIndex = -1;
   static int focusX;
   static int focusY;
   static boolean recenter;
   static boolean paused;
   static int stunTicks;
   static boolean wideView;
   static boolean mirrored;
   static int hp;
   static int maxHp = 1;
   static boolean lockedView;
   static int spriteType;
   static int playerState;
   static int offsetX;
   static int offsetY;
   static int lastCameraX;
   static boolean frozen;
   static boolean canLevelUp;
   static int stage;
   static boolean visible;
   static int power;
   static int[] counts = new int[3];
   static int[] progress = new int[3];
   static byte[] sizeBytes = new byte[3];
   static int maxWidth;
   static int stageIndex;
   static int savedState;
   static Image[] specialImages;
   static int staticEntryCount;
   static boolean checkpointAbsent;
   static int baseHeight;
   static int baseStep;
   static int[] healthByKind = {20, 30, 40, 60, 200};
   static int bossRange;
   static int bossHealth;
   static int bossTileCount;
   static int scriptCount;
   static short[] scriptStart;
   static short[] scriptEnd;
   static int[][] scriptPathX;
   static int[][] scriptPathY;
   static int[][][] scriptCommands;
   static int itemFlag;
   static int liveCount;
   static int alpha;
   static boolean shaking;
   static int shakeTime;
   static boolean bossActive;
   static boolean playerArmed;
   static int lastHitIndex;
   static int lastTouchIndex;
   static int lastSpawnIndex;
   static int[] pathData;
   static int[] trail;
   static byte[] levelData;
   static Object frameCache;
   static Object tileCache;
   static Object mapCache;
   static Object spriteCache;
   static int[] pathCache;
   static int cutsceneId = -1;
   static int transitionStep;
   static boolean cinematic;
   static boolean pulseActive;
   static int comboCount;
   static int comboLevel;
   static int charge;
   static int warningTimer;
   static int alertLow;
   static int alertMid;
   static int alertHigh;
   static int overload;
   static int health;
   static int unlockMode;
   static int helpPage;

   // ---- one object ----
   int type;
   int x;
   int y;
   int sheetIndex;
   int imageIndex;
   byte layer;
   int flags;
   int action;
   int animation;
   int frameNo;
   int[] vars = new int[20];
   int[] animState = new int[1];
   int subtype;
   int id;
   boolean removeFlag;
   boolean missing;

   Sprite(int type, int x, int y, int sheetIndex, int imageIndex, int layer) {
      this.type = type;
      this.x = x;
      this.y = y;
      this.sheetIndex = sheetIndex;
      this.imageIndex = imageIndex;
      this.layer = (byte) layer;
      id = liveCount++;
   }

   static void clearFlags() {
   }

   static void resetAll() {
   }

   static void initAll() {
   }

   static void releaseAll() {
   }

   static void updateJump() {
   }

   static void updateMove() {
   }

   static void updateFall() {
   }

   static void updateAnim() {
   }

   static void updateCamera() {
   }

   static boolean isFrozen() {
      return frozen;
   }

   static boolean useDepthOrder() {
      return false;
   }

   static void sortByDepth() {
   }

   static void drawLowerLayer(RenderContext c) {
   }

   static void drawForeground(RenderContext c) {
   }

   static void drawInfo(RenderContext c) {
   }

   static void applyBossMode() {
   }

   static void setArea(int x, int y, int a, int b) {
   }

   static Sprite createWall(boolean left, int x) {
      return new Sprite(1000, x, 0, -1, -1, 0);
   }

   static Sprite byId(int id) {
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].id == id) {
            return GameCanvas.sprites[i];
         }
      }
      return null;
   }

   void update() {
   }

   void draw(RenderContext c) {
   }

   void render(RenderContext c) {
   }

   void drawOverlay(RenderContext c) {
   }

   void setAction(int action) {
      this.action = action;
   }

   void setAction(int action, int duration) {
      this.action = action;
   }

   void setFrame(int seq) {
      frameNo = seq;
   }

   void setState(int mode) {
   }

   void setMode(int mode) {
   }

   void setPhase(int phase) {
   }

   void setSpeed(int speed) {
   }

   void configure(int param) {
   }

   void setup(int param) {
   }

   void prepare() {
   }

   void resetAnimation() {
   }

   void start() {
   }

   void restoreDefaults() {
   }

   void release() {
   }

   int serialize(byte[] buf, int off) {
      return 0;
   }

   int deserialize(byte[] buf, int off, boolean apply) {
      return 0;
   }

   int[] getBox() {
      return new int[] {x, y, x, y};
   }

   boolean isActive() {
      return false;
   }

   void tick() {
   }

   boolean isDone() {
      return true;
   }
}
