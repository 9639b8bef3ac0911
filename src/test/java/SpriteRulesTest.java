/*
 * Tests the Sprite rules on a level built by hand, stepping the objects itself with tick instead
 * of the game loop. emptyLevel rebuilds the map, collision table, object arrays and player state
 * before each test, because all of them are statics shared with the game. tick copies gameTick's
 * order: the other objects, the player, the jump, move, fall and animation passes, the boss bar,
 * and finally the compaction that drops removed objects. Positions are pixels shifted left by 10,
 * so 40 << 10 is x 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play rules of Sprite (job 14, 17, 18), one group a test, on a small level built by hand:
 * 32 x 16 tiles, ground from row 12 (y 96). The game runs to the main menu once and is then held
 * suspended, so only the test moves the objects, in gameTick's order.
 */
public class SpriteRulesTest {
   static final int RIGHT = 0x100040, LEFT = 0x40010, UP = 0x400004, FIRE = 0x10020;
   /**
    * The y at which a player standing on row 12, which starts at y 96, rests.
    */
   static final int GROUND_Y = 92 << 10;
   /**
    * The keys of the previous tick, so tick can tell which keys are new.
    */
   static int held;

   @BeforeClass
   public static void startGame() throws Exception {
      Phone.startToMainMenu();
      // paintFlags 3 is the value hideNotify sets, which keeps the game loop from moving the
      // objects.
      Phone.set("paintFlags", 3);
      Thread.sleep(300);
   }

   @Before
   public void emptyLevel() throws Exception {
      Sprite.releaseAll();
      Sprite.nextId = 0;
      byte[] map = new byte[32 * 16];
      for (int i = 12 * 32; i < map.length; i++) {
         map[i] = 1;
      }
      GameCanvas.layerMaps = new byte[][] {map};
      Phone.set("layerCols", new short[] {32});
      Phone.set("layerRows", new short[] {16});
      Phone.set("baseRows", new short[] {0});
      Phone.set("collisionData", new byte[] {0, 0x20, 0x40, 0x60, (byte) 0x80});
      GameCanvas.layerTileWidth = 32;
      GameCanvas.sprites = new Sprite[250];
      GameCanvas.enemies = new Sprite[50];
      GameCanvas.doors = new Sprite[50];
      GameCanvas.effects = new Sprite[100];
      GameCanvas.heroes = new Sprite[3];
      GameCanvas.spriteCount = GameCanvas.enemyCount = GameCanvas.doorCount = GameCanvas.effectCount = 0;
      GameCanvas.savedState = null;
      Sprite.state = Sprite.PLAYING;
      Sprite.health = 200;
      Sprite.charge = Sprite.comboCount = Sprite.comboLevel = 0;
      held = 0;
      // The player, type 0, stands at x 40 on the ground.
      GameCanvas.player = Sprite.player = add(new Sprite(0, 40 << 10, GROUND_Y, 0, 0, 5));
   }

   static Sprite add(Sprite s) {
      GameCanvas.addSprite(s);
      return s;
   }

   static Sprite enemy(int px, int kind, int health) {
      Sprite e = new Sprite(50, px << 10, GROUND_Y, 0, 0, 4);
      e.vars[1] = kind;
      // Mode, home x in vars[5] and vars[6], and y in vars[9] are set before prepare(). Health
      // goes into vars[2] and vars[16] after it, so prepare cannot change the value under test.
      e.setMode(1);
      e.vars[5] = e.vars[6] = e.x;
      e.vars[9] = e.y;
      e.prepare();
      e.vars[2] = e.vars[16] = health;
      return add(e);
   }

   static Sprite trigger(int type, int px) {
      Sprite t = new Sprite(type, px << 10, GROUND_Y, -1, -1, 0);
      // A half width of 0x1000 is 4 pixels, so the trigger spans 4 pixels on each side of its x.
      t.setHalfWidth(0x1000);
      return add(t);
   }

   /** One game tick as gameTick runs it, then the removals. */
   static void tick(int keys) {
      // A key counts as pressed only on the tick it goes down. Holding UP for 30 ticks gives
      // keysPressed UP once and 0 after that, so the player jumps once.
      GameCanvas.keysPressed = keys & ~held;
      GameCanvas.keysHeld = held = keys;
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         if (GameCanvas.sprites[i] != GameCanvas.player) {
            GameCanvas.sprites[i].update();
         }
      }
      GameCanvas.player.update();
      Sprite.updateJump();
      Sprite.updateMove();
      Sprite.updateFall();
      Sprite.updateAnim();
      if (Sprite.bossFightView) {
         Sprite.updateBossHp();
      }
      // Survivors are moved down in order, and enemies is rebuilt from the type-50 survivors.
      int n = 0;
      GameCanvas.enemyCount = 0;
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite s = GameCanvas.sprites[i];
         if (!s.removeFlag) {
            GameCanvas.sprites[n++] = s;
            if (s.type == 50) {
               GameCanvas.enemies[GameCanvas.enemyCount++] = s;
            }
         }
      }
      GameCanvas.spriteCount = n;
   }

   static void ticks(int count, int keys) {
      for (int i = 0; i < count; i++) {
         tick(keys);
      }
   }

   @Test
   public void movementAndCollision() throws Exception {
      Sprite p = Sprite.player;
      ticks(5, RIGHT);
      // Running moves 3 pixels a tick: 40 + 5 * 3 = 55.
      assertEquals(55 << 10, p.x);
      assertEquals(GROUND_Y, p.y);
      assertEquals(0, p.flags & 1);
      tick(LEFT);
      assertEquals(1, p.flags & 1);
      // Tiles in column 10, rows 10 and 11, make a wall from x 80, and the run stops at 75 with
      // ticks to spare.
      GameCanvas.layerMaps[0][10 * 32 + 10] = GameCanvas.layerMaps[0][11 * 32 + 10] = 1;
      ticks(20, RIGHT);
      assertEquals(75 << 10, p.x);
      tick(UP);
      assertTrue(p.y < GROUND_Y);
      ticks(30, UP);
      assertEquals(GROUND_Y, p.y);
      // A player dropped from y 20 must land on GROUND_Y with sequence 0.
      p.y = 20 << 10;
      ticks(30, 0);
      assertEquals(GROUND_Y, p.y);
      assertEquals(0, p.sequence);
   }

   @Test
   public void damageAndHealth() throws Exception {
      // The enemy at x 44 overlaps the player at 40. Contact takes 10 health on the first tick and
      // none on the second.
      Sprite e = enemy(44, 0, 20);
      tick(0);
      assertEquals(190, Sprite.health);
      tick(0);
      assertEquals(190, Sprite.health);
      e.x = 100 << 10;
      e.vars[5] = e.vars[6] = e.x;
      ticks(10, 0);
      int count = GameCanvas.spriteCount;
      tick(FIRE);
      assertEquals(count + 1, GameCanvas.spriteCount);
      assertEquals(Sprite.SHOT, GameCanvas.sprites[count - 1].type);
      int score = GameCanvas.totalScore;
      // Firing every 8th tick until only the player remains must kill the enemy and add 100 to
      // totalScore.
      for (int i = 0; i < 40 && GameCanvas.spriteCount > 1; i++) {
         tick(i % 8 == 0 ? FIRE : 0);
      }
      assertTrue(e.removeFlag);
      assertEquals(score + 100, GameCanvas.totalScore);
      // A type-21 object configured with 0 under the player raises health from 150 to 190 and is
      // removed.
      Sprite item = add(new Sprite(21, Sprite.player.x, GROUND_Y, 15, 15, 3));
      item.configure(0);
      Sprite.health = 150;
      tick(0);
      assertEquals(190, Sprite.health);
      assertTrue(item.removeFlag);
   }

   @Test
   public void checkpointAndRetry() throws Exception {
      Sprite e = enemy(20, 0, 20);
      trigger(105, 100);
      // The enemy is removed before the checkpoint is crossed, so the save records it as gone.
      e.removeFlag = true;
      tick(0);
      Sprite.player.x = 100 << 10;
      tick(0);
      byte[] save = GameCanvas.savedState;
      assertNotNull(save);
      Sprite.player.x = 200 << 10;

      // The rebuilt objects get the same ids as before, because emptyLevel starts nextId from 0
      // again.
      emptyLevel();
      Sprite e2 = enemy(20, 0, 20);
      Sprite cp = trigger(105, 100);
      int ids = Sprite.nextId;
      // Deserializing with false from offset 3 must leave nextId unchanged.
      new Sprite(105, 0, 0, 0, 0, 0).deserialize(save, 3, false);
      assertEquals(ids, Sprite.nextId);
      GameCanvas.savedState = save;
      Phone.call("restoreSprites", new Class<?>[] {byte[].class}, (Object) save);
      Sprite.initAll();
      // After restoring, the player is back at x 100, e2 is removed as in the save, and the
      // checkpoint's vars[0] is 1.
      assertEquals(100 << 10, Sprite.player.x);
      assertTrue(e2.removeFlag);
      assertEquals(1, cp.vars[0]);
   }

   @Test
   public void levelWon() throws Exception {
      GameCanvas.enemyCount = 50; // a level that already holds 50 type-50 objects
      Sprite exit = trigger(110, 46);
      assertEquals(exit, GameCanvas.doors[GameCanvas.doorCount - 1]);
      // The player starts at x 40, and two ticks of 3 pixels reach the exit at x 46.
      ticks(2, RIGHT);
      assertEquals(Sprite.WON, Sprite.state);
      for (int i = 0; i < 100 && Phone.menu() != 14; i++) {
         tick(RIGHT);
      }
      assertEquals(14, Phone.menu());
      // Both ratings must be 4, and the win must clear savedState.
      assertEquals(4, Sprite.ratings[1]);
      assertEquals(4, Sprite.ratings[2]);
      assertNull(GameCanvas.savedState);
   }

   @Test
   public void levelLost() throws Exception {
      enemy(44, 0, 20);
      // Health 10 minus the 10-point contact leaves 0, which sets LOST.
      Sprite.health = 10;
      tick(0);
      assertEquals(0, Sprite.health);
      assertEquals(Sprite.LOST, Sprite.state);
      for (int i = 0; i < 100 && Phone.menu() != 15; i++) {
         tick(FIRE);
      }
      assertEquals(15, Phone.menu());
      assertEquals(1, Sprite.timer);
   }

   @Test
   public void boss() throws Exception {
      Sprite b = enemy(150, 4, 20);
      Sprite.boss = b;
      Sprite.bossRange = 8;
      Sprite.leftWall = add(Sprite.createWall(true, 60 << 10));
      // applyBossMode leaves the boss waiting, with vars[0] at 0, until the player walks right far
      // enough to activate it.
      Sprite.applyBossMode();
      assertTrue(Sprite.bossWaiting);
      assertEquals(0, b.vars[0]);
      for (int i = 0; i < 40 && !Sprite.bossActive; i++) {
         tick(RIGHT);
      }
      assertTrue(Sprite.bossActive);
      assertTrue(Sprite.bossFightView && !Sprite.bossWaiting);
      ticks(40, LEFT);
      // The left wall at x 60 holds the player at 65 however long LEFT is held.
      assertEquals(65 << 10, Sprite.player.x);
      for (int i = 0; i < 60 && !b.removeFlag; i++) {
         tick(i % 8 == 0 ? RIGHT | FIRE : 0);
         assertEquals(Math.max(0, b.vars[2]), Sprite.bossHp);
      }
      assertTrue(b.removeFlag);
      assertFalse(Sprite.bossActive || Sprite.bossFightView);
      // Killing the boss ends the fight view and sets the wall's vars[0] to 0. Then 31 idle ticks
      // end the level won.
      assertEquals(0, Sprite.leftWall.vars[0]);
      ticks(31, 0);
      assertEquals(Sprite.WON, Sprite.state);
   }
}
