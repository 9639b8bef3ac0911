import javax.microedition.lcdui.Image;

/**
 * A game object: the player, enemies, items, triggers, scripts, the HUD pieces and the menu
 * actors. Positions are world fixed point (pixels << 10). The static fields are the level state
 * that GameCanvas and the objects share.
 *
 * Anchor: an object's sheet frames are drawn at screen ((x - cameraX) >> 10, ((y - cameraY) >> 10)
 * + 4); that point is its feet (the first pixel row under it, a record's y). Art faces right;
 * flags bit 0 mirrors it (faces left). Menu actors (190) are drawn at screen (x >> 10, y >> 10).
 *
 * Sequences used (a missing sequence falls back to 0):
 * - player (type 0): 0 stand, 1 run, 2 jump and fall, 3 hurt and defeated;
 * - shots and sparks, sheet 3 (always loaded): 0 shot, 1 spark, 2 charged shot;
 *   the charge orb, sheet 34 (always loaded): 0, drawn at the player's hand while charging;
 * - enemies (50): the sequence of their kind (vars[1], 0..4); a hit makes them blink;
 * - items (21): the sequence of their variant (vars[1] = param / 6);
 * - cursor (Sprite.cursor, sheet 14): 0; HUD (200) and menu actors (190): the sequence their
 *   owner set, looped; every other object: its action (the record's param), looped.
 *
 * Types: 0 player; 1 camera sprite (boss mode); 21 item; 50 enemy (the first kind 4 is the boss);
 * 96 marker; 97 gate (with a boss exit x); 100..115 triggers (102 starts the boss fight, 105
 * checkpoint, 109 camera offset, 110 exit, 114 camera clip, the others fire event vars[2]);
 * scripts (any type, sheet -1, layer 10; use type 99); 190 menu actor; 200 HUD piece; made here:
 * 300 shot, 301 spark, 1000 arena wall. Any other type just loops its sequence.
 *
 * Tile values (GameCanvas.tileFlagAt): 0 air, 1 solid, 2 platform (solid from above only; down
 * drops through), 3 spikes (solid, hurts), 4 deadly (air that defeats the player), 5..7 solid.
 *
 * Script commands [op, v, a, b, c, d] (GameCanvas.loadLevel): 0 text box of texts v..v+c-1 said
 * by b (0 nobody, 1 player, 2 boss); 1 wait v ticks; 2 sound v played a times (0 loops); 3 camera
 * on path point v; 4 letterbox on (c != 0) or off; 5 camera back; 6 move speaker b to path point
 * d at v px a tick; 7 fire event b; other ops do nothing. A script starts when the player is in
 * [scriptStart, scriptEnd] (pixels) or on its event vars[1]; the skip key ends it.
 *
 * Save record (GameCanvas.serializeSprites): [u16 id][u8 type][u8 n][n x s32 little-endian]
 * holding x, y, flags, action, vars[0], vars[2]; shots and sparks write none.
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
   static int winFanfarePending;
   static int timer;
   static int focusIndex = -1;
   static int focusX;
   static int focusY;
   static boolean skipScript;
   static boolean paused;
   static int levelEndLock;
   static boolean bossFightView;
   static boolean bossWaiting;
   static int bossHp;
   static int bossMaxHp = 1;
   static boolean lockedView;
   static int spriteType;
   static int playerState;
   static int cameraOffsetX;
   static int offsetY;
   static int lastCameraX;
   static boolean frozen;
   static boolean letterboxOn;
   static int letterboxStep;
   static boolean letterboxShown;
   static int letterboxDrawStep;
   static int[] ratings = new int[3];
   static int[] progress = new int[3];
   static byte[] sizeBytes = new byte[3];
   static int maxWidth;
   static int stageIndex;
   static int savedState;
   static Image[] specialImages;
   static int staticEntryCount;
   static boolean checkpointAbsent;
   static int gateHeight;
   static int gateStep;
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
   static int itemIcon;
   static int nextId;
   static int alpha;
   static boolean shaking;
   static int shakeTime;
   static boolean bossActive;
   static boolean playerArmed;
   static int lastHitIndex;
   static int lastTouchId;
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

   /** Sprite.state values: playing (set by GameCanvas at load), won, lost. */
   static final int PLAYING = 100;
   static final int WON = 101;
   static final int LOST = 102;
   /** Types of the objects made here. */
   static final int SHOT = 300;
   static final int SPARK = 301;
   static final int WALL = 1000;

   private static final int TILE = 8 << 10;
   private static final int FOOT = 4 << 10;
   /** Player box: half width and height. */
   private static final int PW = 5 << 10;
   private static final int PH = 22 << 10;
   private static final int WALK = 3 << 10;
   private static final int JUMP = 7 << 10;
   private static final int GRAVITY = 1 << 10;
   private static final int MAX_FALL = 7 << 10;
   private static final int SHOT_SPEED = 6 << 10;
   private static final int HURT_TICKS = 24;
   private static final int HURT_LOCK = 8;
   private static final int K_LEFT = 0x40010;
   private static final int K_RIGHT = 0x100040;
   private static final int K_UP = 0x400004;
   private static final int K_DOWN = 0x1000100;
   private static final int K_FIRE = 0x10020;

   // ---- player and level bookkeeping ----
   private static boolean onGround;
   private static boolean jumpPressed;
   private static boolean jumpHeld;
   private static boolean dropPressed;
   private static int dropTicks;
   private static int fireTicks;
   private static int fireCooldown;
   private static int hurtTicks;
   private static int actionTicks;
   private static int endTicks;
   private static int winDelay;
   private static int comboTimer;
   private static int levelTicks;
   private static int enemiesTotal;
   private static int kills;
   private static int itemsTotal;
   private static int itemsTaken;
   private static boolean exitPresent;
   private static boolean bossBeaten;
   private static boolean barRedraw;
   private static boolean areaSet;
   private static int areaX;
   private static int focusPointX;
   private static int focusPointY;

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
   int sequence;
   int[] vars = new int[20];
   int[] animState = new int[1];
   int subtype;
   int id;
   boolean removeFlag;
   boolean missing;
   private int vx;
   private int vy;
   private int step;
   private int ticks;
   private int halfWidth;

   Sprite(int type, int x, int y, int sheetIndex, int imageIndex, int layer) {
      this.type = type;
      this.x = x;
      this.y = y;
      this.sheetIndex = sheetIndex;
      this.imageIndex = imageIndex;
      this.layer = (byte) layer;
      id = nextId++;
   }

   /** Drops the input latches when the game resumes from suspension. */
   static void clearFlags() {
      jumpPressed = false;
      jumpHeld = false;
      dropPressed = false;
      fireTicks = 0;
   }

   /** Restarts the animation of every level object. */
   static void resetAll() {
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         if (GameCanvas.sprites[i] != null) {
            GameCanvas.sprites[i].resetAnimation();
         }
      }
   }

   /**
    * Load stage 19, once every object exists and a checkpoint save is applied (retry): removes
    * the objects the save lacks, counts enemies and items for the results, puts the boss to sleep and asks
    * GameCanvas for a fresh HUD.
    */
   static void initAll() {
      Sprite[] all = GameCanvas.sprites;
      enemiesTotal = kills = itemsTotal = itemsTaken = levelTicks = 0;
      exitPresent = false;
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite s = all[i];
         exitPresent |= s.type == 110;
         enemiesTotal += s.type == 50 ? 1 : 0;
         itemsTotal += s.type == 21 ? 1 : 0;
      }
      if (GameCanvas.savedState != null) {
         for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Sprite s = all[i];
            if (s.missing) {
               s.removeFlag = true;
               kills += s.type == 50 ? 1 : 0;
               itemsTaken += s.type == 21 ? 1 : 0;
               if (s == boss) {
                  boss = null;
                  bossBeaten = true;
               }
            }
         }
      }
      applyBossMode();
      if (marker != null && boss == null) {
         marker.flags &= ~0x300;
      }
      onGround = false;
      GameCanvas.hudDirty = true;
      barRedraw = true;
   }

   /** Level release: drops every per-level reference and flag. */
   static void releaseAll() {
      player = boss = marker = leftWall = rightWall = overlay = null;
      firstMarker = secondMarker = firstTarget = secondTarget = null;
      lastHit = lastTarget = lockTarget = null;
      markers = null;
      scriptCount = 0;
      scriptStart = scriptEnd = null;
      scriptPathX = scriptPathY = null;
      scriptCommands = null;
      focusIndex = -1;
      bossFightView = bossWaiting = bossActive = bossBeaten = areaSet = false;
      cinematic = letterboxOn = letterboxShown = false;
      letterboxStep = letterboxDrawStep = timer = levelEndLock = bossHp = winFanfarePending = winDelay = endTicks = 0;
      hurtTicks = actionTicks = comboTimer = fireTicks = 0;
      enemiesTotal = kills = itemsTotal = itemsTaken = levelTicks = 0;
      bossMaxHp = 1;
      checkpointAbsent = true;
      gateHeight = 0;
   }

   // ---- the player, one tick: input in player.update, then these steps ----

   /** Starts a jump from the ground; letting go of up early cuts it short; down drops off a platform. */
   static void updateJump() {
      Sprite p = player;
      if (p == null) {
         return;
      }
      if (jumpPressed && onGround) {
         p.vy = -JUMP;
         onGround = false;
      } else if (!jumpHeld && p.vy < -JUMP / 2 && state == PLAYING && hurtTicks <= HURT_TICKS - HURT_LOCK) {
         p.vy = -JUMP / 2;
      }
      if (dropPressed && onGround && tileAt(p.x, p.y + FOOT) == 2) {
         dropTicks = 6;
         onGround = false;
      }
      if (dropTicks > 0) {
         dropTicks--;
      }
   }

   /** Moves the player sideways, stopped by solid tiles, closed arena walls and closed gates. */
   static void updateMove() {
      Sprite p = player;
      if (p == null || p.vx == 0) {
         return;
      }
      int nx = p.x + p.vx;
      int edge = p.vx > 0 ? nx + PW - 1 : nx - PW;
      if (blockedColumn(edge, p.y + FOOT, PH)) {
         int col = (edge >> 13) << 13;
         nx = p.vx > 0 ? col - PW : col + TILE + PW;
      }
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite w = GameCanvas.sprites[i];
         boolean closed = w.type == WALL && w.vars[0] == 1 || w.type == 97 && w.vars[1] >= 0 && boss != null;
         if (closed) {
            if (p.x <= w.x && nx + PW > w.x) {
               nx = w.x - PW;
            } else if (p.x > w.x && nx - PW < w.x) {
               nx = w.x + PW;
            }
         }
      }
      p.x = nx;
   }

   /**
    * Gravity and the vertical move: lands on solid tiles and platforms, bumps the head, and
    * applies the spikes and deadly tiles.
    */
   static void updateFall() {
      Sprite p = player;
      if (p == null) {
         return;
      }
      p.vy = Math.min(p.vy + GRAVITY, MAX_FALL);
      int feet = p.y + FOOT;
      int nfeet = feet + p.vy;
      if (p.vy >= 0) {
         int top = (nfeet >> 13) << 13;
         if (groundAt(p.x, nfeet, feet <= top)) {
            p.y = top - FOOT;
            p.vy = 0;
            onGround = true;
         } else {
            p.y += p.vy;
            onGround = false;
         }
      } else {
         int head = nfeet - PH;
         if (blocked(tileAt(p.x - PW, head)) || blocked(tileAt(p.x + PW - 1, head))) {
            p.y = (((head >> 13) + 1) << 13) + PH - FOOT;
            p.vy = 0;
         } else {
            p.y += p.vy;
         }
         onGround = false;
      }
      feet = p.y + FOOT;
      if (onGround && tileAt(p.x, feet) == 3) {
         hurtPlayer(20, p.x + ((p.flags & 1) != 0 ? -TILE : TILE));
      }
      for (int dy = 1 << 10; dy < PH && state == PLAYING; dy += 7 << 10) {
         if (tileAt(p.x, feet - dy) == 4) {
            health = 0;
            lose();
         }
      }
   }

   /**
    * Picks the player's sequence and steps it; runs the timers (combo, warning, letterbox),
    * the aim cursor, the win delay and the fade at the end of a level.
    */
   static void updateAnim() {
      Sprite p = player;
      levelTicks++;
      if (warningTimer > 0) {
         warningTimer--;
      }
      if (comboTimer > 0 && --comboTimer == 0) {
         comboCount = comboLevel = 0;
         barRedraw = true;
      }
      if (letterboxOn) {
         letterboxShown = true;
      } else if (letterboxStep > 0) {
         letterboxStep--;
      } else {
         letterboxShown = false;
      }
      letterboxDrawStep = letterboxStep;
      if (p != null) {
         int seq = 0;
         if (state == LOST || hurtTicks > HURT_TICKS - HURT_LOCK) {
            seq = 3;
         } else if (!onGround) {
            seq = 2;
         } else if (p.vx != 0) {
            seq = 1;
         }
         p.setSeq(seq);
         p.step++;
         aim(p);
      }
      if (barRedraw && GameCanvas.hudSprites != null && GameCanvas.hudSprites[1] != null) {
         GameCanvas.requestHudRedraw();
         barRedraw = false;
      }
      if (winDelay > 0 && --winDelay == 0) {
         win();
      }
      if (state == WON || state == LOST) {
         if (++endTicks == (state == WON ? 15 : 20)) {
            timer = 29;
         } else if (timer > 1) {
            timer--;
         } else if (timer == 1) {
            finishLevel();
         }
      }
   }

   /** During the boss fight: the boss's health is the HUD's second marker. */
   static void updateBossHp() {
      bossHp = boss != null ? Math.max(0, boss.vars[2]) : 0;
   }

   static boolean isFrozen() {
      return frozen;
   }

   /** Sprites are drawn in layer order, merged with the static entries. */
   static boolean useDepthOrder() {
      return true;
   }

   /** Fills sortedIndices with the on-screen sprites that have a sheet, by layer, stably. */
   static void sortByDepth() {
      if (sortedIndices == null || sortedIndices.length < GameCanvas.spriteCount) {
         sortedIndices = new int[Math.max(250, GameCanvas.spriteCount)];
      }
      sortedCount = 0;
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite s = GameCanvas.sprites[i];
         int sx = s == null ? 0 : (s.x - GameCanvas.cameraX) >> 10;
         if (s == null || s.sheetIndex < 0 || sx < -64 || sx > GameCanvas.screenWidth + 64) {
            continue;
         }
         int j = sortedCount++;
         while (j > 0 && GameCanvas.sprites[sortedIndices[j - 1]].layer > s.layer) {
            sortedIndices[j] = sortedIndices[j - 1];
            j--;
         }
         sortedIndices[j] = i;
      }
   }

   /** The levels have no lower layer of their own; nothing to draw. */
   static void drawLowerLayer(RenderContext c) {
   }

   /** The aim cursor over the enemy the player faces. */
   static void drawForeground(RenderContext c) {
      if (cursor != null && lastTarget != null && state == PLAYING) {
         cursor.draw(c);
      }
   }

   /** While a script holds the camera: the cursor on the point it shows. */
   static void drawFocusCursor(RenderContext c) {
      if (cursor != null) {
         int cx = cursor.x;
         int cy = cursor.y;
         cursor.x = focusPointX;
         cursor.y = focusPointY - FOOT;
         cursor.draw(c);
         cursor.x = cx;
         cursor.y = cy;
      }
   }

   /**
    * After the objects of a boss level exist: the boss sleeps until the fight, its marker is
    * pinned at the right end of the HUD track, and the arena walls stand open.
    */
   static void applyBossMode() {
      if (boss != null) {
         boss.vars[0] = 0;
         bossWaiting = true;
         bossMaxHp = Math.max(1, boss.vars[16]);
         bossHp = boss.vars[2];
      }
      if (leftWall != null) {
         leftWall.vars[0] = 0;
      }
      if (rightWall != null) {
         rightWall.vars[0] = 0;
      }
   }

   /** The arena of a type 104 object: entering it (past its left wall) starts the boss fight. */
   static void setArea(int x, int y, int a, int b) {
      areaX = x;
      areaSet = true;
   }

   /** An arena wall at x, invisible; closed only during the fight. */
   static Sprite createWall(boolean left, int x) {
      Sprite w = new Sprite(WALL, x, 0, -1, -1, 0);
      w.subtype = left ? 0 : 1;
      return w;
   }

   static Sprite byId(int id) {
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].id == id) {
            return GameCanvas.sprites[i];
         }
      }
      return null;
   }

   /** One game tick of this object. */
   void update() {
      if (removeFlag) {
         return;
      }
      ticks++;
      if (isScript()) {
         updateScript();
         return;
      }
      if (type >= 100 && type <= 115) {
         Sprite p = player;
         if (p != null && state == PLAYING && Math.abs(p.x - x) <= halfWidth + PW) {
            fire();
         }
         return;
      }
      switch (type) {
         case 0:
            updatePlayer();
            return;
         case 50:
            updateEnemy();
            break;
         case 21:
            if (player != null && state == PLAYING && GameCanvas.rectsOverlap(getBox(), player.getBox())) {
               pickUp();
            }
            break;
         case 97:
            if (vars[1] >= 0 && bossBeaten && x != vars[1] << 10) {
               int d = (vars[1] << 10) - x;
               int s = Math.max(gateStep, 1 << 10);
               x += d > 0 ? Math.min(d, s) : Math.max(d, -s);
            }
            break;
         case 96:
            y += (ticks & 8) != 0 ? 1 << 9 : -(1 << 9);
            break;
         case SHOT:
            updateShot();
            return;
         case SPARK:
            if (ticks > 6) {
               removeFlag = true;
            }
            break;
         case 190:
            if (x != vars[5]) {
               int d = x - vars[5];
               x -= d > 0 ? Math.max(d >> 2, Math.min(d, 1024)) : Math.min(d >> 2, Math.max(d, -1024));
            }
            break;
         default:
            break;
      }
      if ((flags & 0x200) == 0) {
         step++;
      }
   }

   /** Draws the current frame at its screen position; nothing without a sheet. */
   void draw(RenderContext c) {
      if (sheetIndex < 0 || removeFlag || sequence < 0 || GameCanvas.animations == null) {
         return;
      }
      SpriteSheet sheet = GameCanvas.animations[sheetIndex];
      if (sheet == null || sheet.frameSeqs.length == 0 || type == 96 && (flags & 0x100) != 0
            || this == player && hurtTicks > 0 && state == PLAYING && (ticks & 2) != 0
            || type == 50 && vars[13] > 0 && (ticks & 1) != 0) {
         return;
      }
      int sx = type == 190 ? x >> 10 : (x - GameCanvas.cameraX) >> 10;
      int sy = type == 190 ? y >> 10 : ((y - GameCanvas.cameraY) >> 10) + 4;
      drawFrame(c, sheet, imageIndex, sequence, step >> 1, sx, sy, flags & 1);
      if (this == player && fireTicks > 6 && charge >= 60 && GameCanvas.animations[34] != null) {
         int hand = (flags & 1) != 0 ? -10 : 10;
         drawFrame(c, GameCanvas.animations[34], 39, 0, ticks >> 1, sx + hand, sy - 12, 0);
      }
   }

   /** The overlay and target markers draw like any sprite. */
   void render(RenderContext c) {
      draw(c);
   }

   void drawOverlay(RenderContext c) {
      draw(c);
   }

   /**
    * Sets the action: for triggers and scripts their event (vars[1]) fires or starts them; for
    * the player it is the held action; for other objects it is the sequence they loop.
    */
   void setAction(int action) {
      this.action = action;
      if (isScript()) {
         if (action == vars[1] && action != 0 && vars[0] == 0) {
            vars[0] = 1;
         }
      } else if (type >= 100 && type <= 115) {
         if (action == vars[1] && action != 0) {
            fire();
         }
      } else if (type != 0) {
         setSeq(action);
      }
   }

   /**
    * The player holds action for duration milliseconds. Action 3 is the armed start: a full
    * charge and a short shield.
    */
   void setAction(int action, int duration) {
      this.action = action;
      actionTicks = Math.max(1, duration / 66);
      if (action == 3) {
         charge = 180;
         hurtTicks = Math.min(actionTicks, HURT_TICKS - HURT_LOCK);
      }
   }

   /** Shows sequence seq from its first step (the step is kept if seq is already shown). */
   void showSequence(int seq) {
      setSeq(seq);
   }

   /** HUD item widget: mode 0 hides it; any other mode shows the item icon, sequence vars[1]. */
   void showItemIcon(int mode) {
      setSeq(mode != 0 && vars[1] > 0 ? vars[1] : -1);
   }

   /** Enemy mode: 0 asleep (the boss before its fight), 1 patrol, 2 fighting. */
   void setMode(int mode) {
      vars[0] = mode;
   }

   /** Phase of a type 120 object: the sequence it shows. */
   void setPhase(int phase) {
      vars[0] = phase;
      setSeq(phase);
   }

   /** Triggers: half width of the line they watch; kept for the others. */
   void setHalfWidth(int halfWidth) {
      this.halfWidth = halfWidth;
   }

   /** Items: the variant (param / 6) picks the item and its sequence. */
   void configure(int param) {
      vars[1] = param / 6;
      setSeq(vars[1]);
   }

   /** The player record's last byte: bit 0 starts the level armed (GameCanvas.playerArmed). */
   void setup(int param) {
      if ((param & 1) != 0) {
         GameCanvas.playerArmed = true;
      }
   }

   /** Enemies: an ordered patrol range, facing its far end, showing the sequence of the kind. */
   void prepare() {
      if (vars[6] < vars[5]) {
         int t = vars[5];
         vars[5] = vars[6];
         vars[6] = t;
      }
      flags &= ~1;
      setSeq(vars[1]);
   }

   void resetAnimation() {
      step = 0;
      if (type == 0) {
         setSeq(0);
         vx = vy = 0;
      }
   }

   /**
    * Menu actors slide in from the right edge of the screen to the x they were made with (an
    * actor made at the right edge stays there: its art hangs left of its anchor).
    */
   void start() {
      vars[5] = x;
      x = GameCanvas.screenWidth << 10;
      step = 0;
   }

   /** Gate (97) back to its first state: its action's sequence; open once the boss is beaten. */
   void restoreDefaults() {
      step = 0;
      setSeq(action);
      if (vars[1] >= 0 && bossBeaten) {
         x = vars[1] << 10;
      }
   }

   /** The level ends: the shared fields stop pointing at this object. */
   void release() {
      if (this == player) {
         player = null;
      }
      if (this == lastTarget) {
         lastTarget = null;
      }
   }

   int serialize(byte[] buf, int off) {
      if (type == SHOT || type == SPARK) {
         return 0;
      }
      buf[off] = (byte) id;
      buf[off + 1] = (byte) (id >> 8);
      buf[off + 2] = (byte) type;
      buf[off + 3] = 6;
      int[] v = {x, y, flags, action, vars[0], vars[2]};
      for (int i = 0; i < 6; i++) {
         for (int b = 0; b < 4; b++) {
            buf[off + 4 + 4 * i + b] = (byte) (v[i] >> (8 * b));
         }
      }
      return 28;
   }

   /**
    * Reads a record body (after id and type) and returns its length. With apply the values are
    * taken and missing cleared; without it a throwaway object made to skip the record gives its
    * id back, so the ids of level objects stay the same on every load.
    */
   int deserialize(byte[] buf, int off, boolean apply) {
      int n = buf[off] & 255;
      if (apply) {
         int[] v = new int[6];
         for (int i = 0; i < n && i < 6; i++) {
            v[i] = GameCanvas.readIntLE(buf, off + 1 + 4 * i);
         }
         x = v[0];
         y = v[1];
         flags = v[2];
         action = v[3];
         vars[0] = v[4];
         vars[2] = v[5];
         vx = vy = 0;
         missing = false;
      } else if (id == nextId - 1) {
         nextId--;
      }
      return 1 + 4 * n;
   }

   /** [min x, min y, max x, max y], fixed point, inclusive. */
   int[] getBox() {
      int feet = y + FOOT;
      if (type == 0) {
         return new int[] {x - PW, feet - PH, x + PW - 1, feet - 1};
      }
      if (type == SHOT) {
         return new int[] {x - (3 << 10), feet - (3 << 10), x + (3 << 10), feet + (3 << 10)};
      }
      int w = 16;
      int h = 16;
      SpriteSheet s = sheetIndex >= 0 && GameCanvas.animations != null ? GameCanvas.animations[sheetIndex] : null;
      if (s != null && s.frameSeqs.length > 0 && s.frameSeqs[seqIn(s, sequence)].length > 0) {
         int f = s.frameSeqs[seqIn(s, sequence)][0];
         w = s.frameWidths[f];
         h = s.frameHeights[f];
      }
      return new int[] {x - (w << 9), feet - (h << 10), x + (w << 9) - 1, feet - 1};
   }

   /** The boss while it fights (drawn once more, above the decorations). */
   boolean isActive() {
      return this == boss && bossActive;
   }

   void tick() {
      step++;
   }

   boolean isDone() {
      return true;
   }

   // ---- helpers ----

   private boolean isScript() {
      return sheetIndex < 0 && layer == 10 && type != WALL && (type < 100 || type > 115);
   }

   private void setSeq(int seq) {
      SpriteSheet s = sheetIndex >= 0 && GameCanvas.animations != null ? GameCanvas.animations[sheetIndex] : null;
      if (s != null && seq >= 0) {
         seq = seqIn(s, seq);
      }
      if (seq != sequence) {
         step = 0;
      }
      sequence = animation = seq;
   }

   private static int seqIn(SpriteSheet s, int seq) {
      return seq >= 0 && seq < s.frameSeqs.length ? seq : 0;
   }

   /** Draws with image slot image; slot 21 comes from specialImages in the object's palette. */
   private void drawFrame(RenderContext c, SpriteSheet sheet, int image, int seq, int st, int sx, int sy, int transform) {
      Image keep = null;
      if (image == 21 && specialImages != null) {
         keep = GameCanvas.images[21];
         GameCanvas.images[21] = specialImages[subtype & 3];
      }
      sheet.imageIndex = image;
      sheet.draw(c, seqIn(sheet, seq), st, sx, sy, transform);
      if (image == 21 && specialImages != null) {
         GameCanvas.images[21] = keep;
      }
   }

   /** Tile value at a point; left, right and below the map count as solid. */
   private static int tileAt(int fx, int fy) {
      if (fx < 0 || GameCanvas.tileIndexAt(fx, fy) == -100 && fy >= GameCanvas.baseTop << 13) {
         return 1;
      }
      return GameCanvas.tileFlagAt(fx, fy);
   }

   private static boolean blocked(int v) {
      return v == 1 || v == 3 || v >= 5;
   }

   private static boolean blockedColumn(int fx, int feet, int height) {
      for (int dy = 1 << 10; dy <= height; dy += 7 << 10) {
         if (blocked(tileAt(fx, feet - dy))) {
            return true;
         }
      }
      return blocked(tileAt(fx, feet - height));
   }

   /** Ground under the feet at row fy: solid tiles, or platforms when landing from above. */
   private static boolean groundAt(int fx, int fy, boolean fromAbove) {
      int[] xs = {fx - PW, fx, fx + PW - 1};
      for (int i = 0; i < 3; i++) {
         int v = tileAt(xs[i], fy);
         if (blocked(v) || v == 2 && fromAbove && dropTicks == 0) {
            return true;
         }
      }
      return false;
   }

   /** Reads the keys, fires, and handles the hurt and end states (the player's update). */
   private void updatePlayer() {
      if (hurtTicks > 0) {
         hurtTicks--;
      }
      if (actionTicks > 0 && --actionTicks == 0) {
         action = 0;
      }
      if (fireCooldown > 0) {
         fireCooldown--;
      }
      boolean locked = state != PLAYING || cinematic || hurtTicks > HURT_TICKS - HURT_LOCK;
      int held = locked ? 0 : GameCanvas.keysHeld;
      int pressed = locked ? 0 : GameCanvas.keysPressed;
      if (hurtTicks <= HURT_TICKS - HURT_LOCK) {
         vx = 0;
         if ((held & K_LEFT) != 0) {
            vx = -WALK;
            flags |= 1;
         } else if ((held & K_RIGHT) != 0) {
            vx = WALK;
            flags &= ~1;
         }
      }
      jumpPressed = (pressed & K_UP) != 0;
      jumpHeld = (held & K_UP) != 0;
      dropPressed = (pressed & K_DOWN) != 0;
      if ((pressed & K_FIRE) != 0 && fireCooldown == 0) {
         shoot(0);
      }
      if ((held & K_FIRE) != 0) {
         if (++fireTicks > 6) {
            charge = Math.min(180, charge + 4);
         }
      } else {
         if (fireTicks > 6 && charge >= 60) {
            shoot(charge / 60);
            charge -= charge / 60 * 60;
         }
         fireTicks = 0;
      }
   }

   /** A shot from the player's hand; bars > 0 makes a charged one, stronger by 15 a bar. */
   private void shoot(int bars) {
      int dir = (flags & 1) != 0 ? -1 : 1;
      Sprite s = new Sprite(SHOT, x + dir * (10 << 10), y - (12 << 10), 3, 5, layer);
      s.vx = dir * SHOT_SPEED;
      s.flags = flags & 1;
      s.vars[2] = 10 + 15 * bars;
      s.setSeq(bars > 0 ? 2 : 0);
      fireCooldown = 4;
      GameCanvas.addSprite(s);
   }

   private void updateShot() {
      x += vx;
      int[] box = getBox();
      int sx = (x - GameCanvas.cameraX) >> 10;
      boolean gone = ticks > 30 || sx < -16 || sx > GameCanvas.screenWidth + 16 || blocked(tileAt(x, y + FOOT));
      for (int i = 0; i < GameCanvas.enemyCount && !gone; i++) {
         Sprite e = GameCanvas.enemies[i];
         if (e != null && !e.removeFlag && GameCanvas.rectsOverlap(box, e.getBox())) {
            e.hit(vars[2]);
            gone = true;
         }
      }
      if (gone) {
         removeFlag = true;
         Sprite spark = new Sprite(SPARK, x, y, 3, 5, layer);
         spark.setSeq(1);
         GameCanvas.addSprite(spark);
      }
   }

   /** An enemy takes damage from a shot: it blinks, counts for the combo, and goes at 0. */
   private void hit(int damage) {
      vars[2] -= damage;
      vars[13] = 6;
      lastHit = this;
      comboLevel = comboTimer > 0 ? comboLevel + 1 : 1;
      comboTimer = 45;
      barRedraw = true;
      if (this == boss && !bossActive && !bossBeaten) {
         startBossFight();
      }
      if (vars[2] <= 0) {
         removeFlag = true;
         kills++;
         comboCount++;
         GameCanvas.totalScore += 100 * (vars[1] + 1) * comboCount;
         if (this == boss) {
            bossDefeated();
         }
      }
   }

   /**
    * Patrols vars[5]..vars[6] at the record's speed byte px a tick (vars[8] / 15), never off a
    * ledge or into a wall; turns to the player within vars[7] px and walks at double speed;
    * pattern bit 0 hops.
    * Touching the player hurts it by 10 + 5 per kind.
    */
   private void updateEnemy() {
      if (vars[13] > 0) {
         vars[13]--;
      }
      Sprite p = player;
      if (this == boss && !bossActive) {
         if (bossBeaten || p == null || state != PLAYING) {
            return;
         }
         int range = bossRange > 0 ? bossRange << 13 : GameCanvas.screenWidth << 9;
         if (Math.abs(p.x - x) < range || areaSet && leftWall != null && p.x - PW > leftWall.x && p.x < x) {
            startBossFight();
         }
         return;
      }
      int sx = (x - GameCanvas.cameraX) >> 10;
      if (sx < -GameCanvas.screenWidth || sx > 2 * GameCanvas.screenWidth) {
         return;
      }
      int v = (vars[8] << 10) / 15;
      if (p != null && state == PLAYING && Math.abs(p.y - y) < 32 << 10 && Math.abs(p.x - x) < vars[7] << 10) {
         flags = p.x < x ? flags | 1 : flags & ~1;
         v *= 2;
      }
      int nx = x + ((flags & 1) != 0 ? -v : v);
      if (nx < vars[5]) {
         nx = vars[5];
         flags &= ~1;
      } else if (nx > vars[6]) {
         nx = vars[6];
         flags |= 1;
      }
      int feet = vars[9] + FOOT;
      if (nx != x && ((vars[12] & 1) == 0 && !GameCanvas.isPathClear(x, nx, feet - TILE, false)
            || !GameCanvas.isPathClear(x, nx, feet - (4 << 10), true))) {
         nx = x;
         flags ^= 1;
      }
      x = nx;
      if ((vars[12] & 1) != 0) {
         int t = ticks % 40;
         int height = 8 + 4 * vars[11];
         y = vars[9] - (t < 10 ? (t * (10 - t) * height / 25) << 10 : 0);
      }
      if (p != null && GameCanvas.rectsOverlap(getBox(), p.getBox())) {
         hurtPlayer(10 + 5 * vars[1], x);
      }
   }

   /** Item variants: even ones give 40 health, odd ones 60 charge; each shows in the HUD. */
   private void pickUp() {
      removeFlag = true;
      itemsTaken++;
      if (vars[1] % 2 == 0) {
         health = Math.min(200, health + 40);
      } else {
         charge = Math.min(180, charge + 60);
      }
      itemIcon = vars[1] % 10 + 1;
      GameCanvas.totalScore += 50;
      GameCanvas.hudDirty = true;
      barRedraw = true;
   }

   /** A trigger reached by the player (or woken by its event). */
   private void fire() {
      if (vars[0] != 0 && type != 109) {
         return;
      }
      lastTouchId = id;
      switch (type) {
         case 102:
            if (boss != null && !bossActive && !bossBeaten) {
               startBossFight();
               vars[0] = 1;
            }
            return;
         case 105:
            vars[0] = 1;
            GameCanvas.savedState = GameCanvas.serializeSprites();
            return;
         case 109:
            cameraOffsetX = (byte) vars[3];
            return;
         case 110:
            if (boss == null || bossBeaten) {
               vars[0] = 1;
               win();
            }
            return;
         case 114:
            vars[0] = 1;
            GameCanvas.bonusReady = vars[4] > vars[3];
            GameCanvas.clipMinX = vars[3];
            GameCanvas.clipMaxX = vars[4];
            return;
         default:
            vars[0] = 1;
            if (vars[2] != 0) {
               fireEvent(vars[2]);
            }
            return;
      }
   }

   /** Like GameCanvas.triggerEvent: a music-bit id is a sound, any other wakes its objects. */
   private static void fireEvent(int event) {
      if ((event & 0x8000) != 0) {
         GameCanvas.queueSound(event, 1);
         return;
      }
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite s = GameCanvas.sprites[i];
         if (s != null && s.sheetIndex < 0 && s.vars[1] == event) {
            s.setAction(event);
         }
      }
   }

   /** Runs the script's commands from vars[4]; vars[0] is 0 waiting, 1 running, 2 done. */
   private void updateScript() {
      int ix = vars[3];
      if (scriptCommands == null || ix < 0 || ix >= scriptCount || vars[0] == 2) {
         return;
      }
      Sprite p = player;
      if (vars[0] == 0) {
         int px = p != null ? p.x >> 10 : -1;
         if (scriptStart[ix] < scriptEnd[ix] && px >= scriptStart[ix] && px <= scriptEnd[ix] && state == PLAYING) {
            vars[0] = 1;
         } else {
            return;
         }
      }
      if (skipScript) {
         skipScript = false;
         vars[4] = scriptCommands[ix].length;
      }
      if (vars[5] > 0) {
         vars[5]--;
         return;
      }
      int[][] cmds = scriptCommands[ix];
      while (vars[4] < cmds.length) {
         int[] c = cmds[vars[4]];
         Sprite who = c[3] == 1 ? p : c[3] == 2 ? boss : null;
         switch (c[0]) {
            case 0: {
               int[] texts = new int[Math.max(1, c[4])];
               for (int i = 0; i < texts.length; i++) {
                  texts[i] = c[1] + i;
               }
               vars[4]++;
               GameCanvas.openTextBox(texts, who != null ? who.id : -1, false);
               return;
            }
            case 1:
               vars[4]++;
               vars[5] = c[1];
               return;
            case 2:
               GameCanvas.queueSound(c[1], c[2] == 0 ? -1 : c[2]);
               break;
            case 3:
               if (c[1] < scriptPathX[ix].length) {
                  focusIndex = c[1];
                  focusPointX = scriptPathX[ix][c[1]];
                  focusPointY = scriptPathY[ix][c[1]];
                  focusX = Math.max(0, focusPointX - ((GameCanvas.screenWidth / 2) << 10));
                  focusY = Math.max(0, focusPointY - (((GameCanvas.screenHeight - 19) / 2) << 10));
               }
               break;
            case 4:
               cinematic = letterboxOn = c[4] != 0;
               break;
            case 5:
               focusIndex = -1;
               break;
            case 6:
               if (who != null && c[5] < scriptPathX[ix].length) {
                  int d = scriptPathX[ix][c[5]] - who.x;
                  int s = Math.max(1, c[1]) << 10;
                  who.x += d > 0 ? Math.min(d, s) : Math.max(d, -s);
                  who.flags = d < 0 ? who.flags | 1 : d > 0 ? who.flags & ~1 : who.flags;
                  if (who.type != 0) {
                     int dy = scriptPathY[ix][c[5]] - who.y;
                     who.y += dy > 0 ? Math.min(dy, s) : Math.max(dy, -s);
                  }
                  if (who.x != scriptPathX[ix][c[5]] || who.type != 0 && who.y != scriptPathY[ix][c[5]]) {
                     return;
                  }
               }
               break;
            case 7:
               fireEvent(c[3]);
               break;
            default:
               break;
         }
         vars[4]++;
      }
      vars[0] = 2;
      focusIndex = -1;
      cinematic = letterboxOn = false;
   }

   /** The player loses damage health, is knocked back from fromX, and is defeated at 0. */
   private static void hurtPlayer(int damage, int fromX) {
      Sprite p = player;
      if (p == null || hurtTicks > 0 || state != PLAYING) {
         return;
      }
      health = Math.max(0, health - damage);
      warningTimer = 8;
      GameCanvas.cameraVelY = 2 << 10;
      if (health == 0) {
         lose();
         return;
      }
      hurtTicks = HURT_TICKS;
      p.vx = fromX > p.x ? -(2 << 10) : 2 << 10;
      p.vy = -(4 << 10);
      onGround = false;
   }

   /** The aim cursor marks the nearest enemy ahead of the player within a screen. */
   private static void aim(Sprite p) {
      Sprite best = null;
      int bestD = GameCanvas.screenWidth << 10;
      int dir = (p.flags & 1) != 0 ? -1 : 1;
      for (int i = 0; i < GameCanvas.enemyCount; i++) {
         Sprite e = GameCanvas.enemies[i];
         int d = e == null ? -1 : (e.x - p.x) * dir;
         if (d >= 0 && d < bestD && !e.removeFlag && Math.abs(e.y - p.y) < 24 << 10) {
            best = e;
            bestD = d;
         }
      }
      lastTarget = best;
      if (cursor != null && best != null) {
         int[] b = best.getBox();
         cursor.x = best.x;
         cursor.y = (b[1] + b[3]) / 2 - FOOT;
         cursor.step++;
      }
   }

   /** The fight starts: walls close, the camera holds the arena, boss music, the HUD marker. */
   private static void startBossFight() {
      bossActive = true;
      boss.vars[0] = 2;
      if (leftWall != null) {
         leftWall.vars[0] = 1;
      }
      if (rightWall != null) {
         rightWall.vars[0] = 1;
      }
      if (GameCanvas.bossMode && GameCanvas.cameraSprite != null) {
         GameCanvas.cameraSprite.flags &= ~0x200;
      }
      bossFightView = true;
      bossWaiting = false;
      bossMaxHp = Math.max(1, boss.vars[16]);
      bossHp = boss.vars[2];
      if (GameCanvas.bossIcon == null && GameCanvas.progressBar != null) {
         GameCanvas.bossIcon = new Sprite(200, 0, 0, 18, 20, 1);
         GameCanvas.bossIcon.showSequence(16);
      }
      GameCanvas.prepareEventMusic(true);
      GameCanvas.queueSound(32770, -1);
   }

   /** The boss is beaten: the arena opens, the camera follows the player, the gates and the marker open. */
   private static void bossDefeated() {
      bossActive = false;
      bossBeaten = true;
      boss = null;
      bossFightView = bossWaiting = false;
      bossHp = 0;
      if (leftWall != null) {
         leftWall.vars[0] = 0;
      }
      if (rightWall != null) {
         rightWall.vars[0] = 0;
      }
      if (GameCanvas.cameraSprite != null) {
         GameCanvas.cameraSprite.flags |= 0x200;
      }
      if (marker != null) {
         marker.flags &= ~0x300;
      }
      GameCanvas.cameraVelY = 4 << 10;
      GameCanvas.totalScore += 1000;
      if (!exitPresent) {
         winDelay = 30;
      }
   }

   /** Level won: the player stops, the fanfare a5 plays, and the fade to the results begins. */
   private static void win() {
      if (state != PLAYING) {
         return;
      }
      state = WON;
      levelEndLock = 1000;
      endTicks = 0;
      winFanfarePending = 1;
      if (player != null) {
         player.vx = 0;
      }
      GameCanvas.queueSound(32773, 1);
   }

   /** Level lost: the player falls, the jingle a3 plays, and the fade to game over begins. */
   private static void lose() {
      state = LOST;
      levelEndLock = 1000;
      endTicks = 0;
      winFanfarePending = 0;
      player.vx = 0;
      player.vy = -(5 << 10);
      GameCanvas.prepareEventMusic(false);
      GameCanvas.queueSound(32771, 1);
   }

   /**
    * After the fade: won gives the ratings (speed against the map width, enemies beaten, items
    * found, 0..4 each), the health bonus, the next chapter and the results screen (14); lost
    * opens the game over screen (15), whose fade-in runs on timer.
    */
   private static void finishLevel() {
      levelEndLock = 0;
      if (state == WON) {
         int par = Math.max(1, GameCanvas.layerTileWidth * 4);
         ratings[0] = levelTicks <= par ? 4 : Math.max(0, 5 - (levelTicks + par - 1) / par);
         ratings[1] = enemiesTotal == 0 ? 4 : kills * 4 / enemiesTotal;
         ratings[2] = itemsTotal == 0 ? 4 : itemsTaken * 4 / itemsTotal;
         GameCanvas.totalScore += health * 5;
         GameCanvas.savedState = null;
         winFanfarePending = 0;
         timer = 0;
         GameCanvas.advanceChapter();
         GameCanvas.setScreen(14, 0, true);
      } else {
         timer = 1;
         GameCanvas.setScreen(15, 0, true);
      }
   }
}
