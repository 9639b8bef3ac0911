/*
 * Checks GameCanvas's private rules one at a time through Phone's reflection helpers, with the
 * frame loop stopped after a start to the main menu. The rules covered are the menu history stack,
 * line breaking, the settings record, the high-score table, the key queue and the sound mailbox.
 * Every test overwrites the static fields it reads before acting, for example by emptying the
 * high-score table or resetting keyCount, so the tests do not depend on their order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: menu history, word wrap, save record, high scores, keys, sound. */
public class GameRulesTest {
   @BeforeClass
   public static void startAndStopTheFrameLoop() throws Exception {
      Phone.startToMainMenu();
      // Zeroing paintFlags and then sleeping lets any frame already running finish, so the loop
      // does not change fields the tests set.
      Phone.set("paintFlags", 0);
      Thread.sleep(300);
   }

   @Test
   public void menuHistoryKeepsThreeLevelsAndFallsBackToTheMainMenu() throws Exception {
      int[] stack = {-1, -1, -1};
      Class<?>[] push = {int.class, int[].class};
      // Pushing 5 to 8 into three slots keeps the newest first and drops the oldest: {8, 7, 6}.
      for (int menu = 5; menu <= 8; menu++) {
         Phone.call("pushHistory", push, menu, stack);
      }
      assertArrayEquals(new int[] {8, 7, 6}, stack);
      assertEquals(8, Phone.call("popHistory", new Class<?>[] {int[].class}, (Object) stack));
      int[] empty = {-1, -1, -1};
      // Popping a stack whose slots are all -1 falls back to menu 3, the main menu that
      // startToMainMenu waits for.
      assertEquals(3, Phone.call("popHistory", new Class<?>[] {int[].class}, (Object) empty));
   }

   @Test
   public void wordWrapBreaksAtSpacesWithinTheWidth() throws Exception {
      short[] breaks = (short[]) Phone.call("getLineBreaks", new Class<?>[] {int.class, int.class}, 37, 80);
      byte[] text = ((byte[][]) Phone.get("frames"))[37];
      // Texts are stored in the game's own encoding, so the space byte is obtained by encoding "
      // ".
      byte space = ((byte[]) Phone.call("encodeText", new Class<?>[] {String.class}, " "))[0];
      assertTrue(breaks.length > 6);
      // Entries are read as pairs from index 4: a position in the text, then a line width. A width
      // may exceed 80 by at most fontSpacing, and every line but the last must end on a space.
      for (int k = 4; k < breaks.length; k += 2) {
         assertTrue(breaks[k + 1] <= 80 + Phone.num("fontSpacing"));
         assertTrue(k == breaks.length - 2 || text[breaks[k]] == space);
      }
   }

   @Test
   public void saveRecordRoundTripsEverySetting() throws Exception {
      Phone.set("endingShown", (byte) 1);
      Phone.set("reachedChapter", 4);
      Phone.set("savedChapter", 3);
      GameCanvas.totalScore = 70000;
      // The count is taken before saving, so the check below shows the round trip leaves the table
      // untouched.
      int scores = Phone.num("highScoreCount");
      Phone.call("saveSettings", new Class<?>[0]);
      // Clearing every field before loadSettings proves the values come back from the record
      // rather than from memory.
      Phone.set("endingShown", (byte) 0);
      Phone.set("reachedChapter", 0);
      Phone.set("savedChapter", 0);
      GameCanvas.totalScore = 0;
      Phone.call("loadSettings", new Class<?>[0]);
      assertEquals(1, Phone.num("endingShown"));
      assertEquals(4, Phone.num("reachedChapter"));
      assertEquals(3, Phone.num("savedChapter"));
      assertEquals(70000, GameCanvas.totalScore);
      assertEquals(scores, Phone.num("highScoreCount"));
   }

   @Test
   public void highScoresStayInOrderIgnoreNothingScoresAndKeepTen() throws Exception {
      Phone.set("highScoreCount", 0);
      Phone.set("highScores", new int[10]);
      Class<?>[] score = {int.class};
      // 0 and -5 are not stored, so four scores remain, sorted as 500, 400, 300, 100, with the
      // rest of the slots still zero.
      for (int s : new int[] {300, 0, 500, -5, 100, 400}) {
         Phone.call("addHighScore", score, s);
      }
      assertEquals(4, Phone.num("highScoreCount"));
      assertArrayEquals(new int[] {500, 400, 300, 100, 0, 0, 0, 0, 0, 0}, (int[]) Phone.get("highScores"));
      // Each of 1000 to 1009 beats every stored score, so the count stops at 10 and the lowest
      // kept score becomes 1000.
      for (int s = 1000; s < 1010; s++) {
         Phone.call("addHighScore", score, s);
      }
      assertEquals(10, Phone.num("highScoreCount"));
      assertEquals(1000, ((int[]) Phone.get("highScores"))[9]);
   }

   @Test
   public void keyQueueHoldsSixMasksAndDropsAReleasedKey() throws Exception {
      Phone.call("setKeyMode", new Class<?>[] {int.class}, 2);
      Phone.set("keyCount", 0);
      GameCanvas.instance.keyPressed(Phone.LEFT);
      assertEquals(0x40010, ((int[]) Phone.get("keyQueue"))[0]);
      // With LEFT already down, this makes seven keys held, but only six masks are counted.
      for (int key : new int[] {Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT}) {
         GameCanvas.instance.keyPressed(key);
      }
      assertEquals(6, Phone.num("keyCount"));
      // Releasing LEFT removes its mask and moves the next one to the front, which frees the slot
      // the digit key then takes.
      GameCanvas.instance.keyReleased(Phone.LEFT);
      assertEquals(5, Phone.num("keyCount"));
      assertEquals(0x100040, ((int[]) Phone.get("keyQueue"))[0]);
      GameCanvas.instance.keyPressed('0');
      assertEquals(6, Phone.num("keyCount"));
   }

   @Test
   public void soundMailboxHoldsOneRequestUntilTheWorkerTakesIt() throws Exception {
      // The worker must be idle first, so that request 7 is the one left sitting in the mailbox.
      Phone.call("waitForWorker", new Class<?>[0]);
      GameCanvas.queueSound(7, 1);
      Thread second = new Thread(() -> GameCanvas.queueSound(8, 1));
      second.start();
      Thread.sleep(200);
      // Request 7 is still pending and the second caller is still blocked, so the mailbox holds
      // one request at a time.
      assertEquals(7, Phone.num("pendingSound"));
      assertTrue(second.isAlive());
      Phone.set("holdSoundWorker", false);
      second.join(2000);
      // Once holdSoundWorker is cleared, the worker drains both requests and pendingSound returns
      // to -1.
      Phone.waitUntil(() -> Phone.num("pendingSound") == -1, 2000);
   }
}
