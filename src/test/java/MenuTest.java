/*
 * Walks the menus of a first start in name order: job05, job08Level, job08b, job09, job10 and
 * job12. Only job05 starts the phone, so each later test begins in the menu, and on the row, where
 * the one before it stopped. Keys go through Phone.press, and the assertions read currentMode,
 * menuCursor, screenState and the saved BOCO record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5 and 8-12 and 21: the menus of a first start, ending with Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @Test
   public void job05MainMenuWrapsAndSkipsHiddenRows() throws Exception {
      Phone.startToMainMenu();
      // The cursor opens on row 2, UP wraps it to row 9, and DOWN brings it back to 2.
      assertEquals(2, Phone.row());
      Phone.press(Phone.UP);
      assertEquals(9, Phone.row());
      Phone.press(Phone.DOWN);
      assertEquals(2, Phone.row());
      assertEquals("New game", Phone.text(36));
   }

   @Test
   public void job08LevelSelectRefusesLockedRows() throws Exception {
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(6, Phone.menu());
      // FIRE on the locked first row must leave screenState at 10, so no level starts.
      Phone.press(Phone.FIRE);
      assertEquals(10, Phone.num("screenState"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(3, Phone.menu());
   }

   @Test
   public void job09OptionsChangeMusicAndLanguageAndSaveThem() throws Exception {
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(7, Phone.menu());
      // Turning music off must be written to the record at once, clearing byte 2.
      Phone.press(Phone.LEFT);
      assertFalse((Boolean) Phone.get("musicEnabled"));
      assertEquals(0, Phone.record()[2]);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      assertEquals(1, Phone.num("languageIndex"));
      assertEquals(1, Phone.record()[0]);
      // The language goes back to index 0, so later text checks read the English strings.
      Phone.press(Phone.LEFT);
      assertEquals(0, Phone.num("languageIndex"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(3, Phone.menu());
   }

   @Test
   public void job10HelpShowsPagesScoresAndTheVersion() throws Exception {
      Phone.moveTo(8);
      Phone.press(Phone.FIRE);
      assertEquals(13, Phone.menu());
      Phone.press(Phone.FIRE);
      assertEquals(8, Phone.menu());
      assertTrue(Phone.num("entryLineCount") > 0);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(9, Phone.menu());
      // A first start is expected to show six high scores.
      assertEquals(6, Phone.num("highScoreCount"));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals(11, Phone.menu());
      assertEquals("Version 1.0.0", Phone.text(73));
      Phone.press(Phone.RIGHT_SOFT);
      // Two backs leave both the scores page and the help menu, returning to main menu 3.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(3, Phone.menu());
   }

   @Test
   public void job08bDigitCodeUnlocksEveryLevel() throws Exception {
      // The digit code is typed on the main menu, and the test expects it to set Sprite.unlockMode
      // to 2.
      for (char c : "84832626".toCharArray()) {
         Phone.press(c);
      }
      Phone.moveTo(3);
      Phone.press(Phone.FIRE);
      assertEquals(6, Phone.menu());
      assertEquals(2, Sprite.unlockMode);
      Phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void job12ExitConfirmsPlaysTheOutroAndCloses() throws Exception {
      Phone.moveTo(9);
      Phone.press(Phone.FIRE);
      assertEquals(10, Phone.menu());
      // LEFT_SOFT confirms the exit, and state 4, the outro, is then paged through with RIGHT_SOFT
      // until the game stops running.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitUntil(() -> Phone.num("screenState") == 4, 2000);
      while (Phone.num("screenState") == 4) {
         Phone.press(Phone.RIGHT_SOFT);
      }
      Phone.waitUntil(() -> !(Boolean) Phone.get("running"), 3000);
   }
}
