/*
 * Plays the first launch in name order: start-up screens, language choice, intro, then the sound
 * prompt. Each test goes on from the screen the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-4: the first start of the game, as a new phone's user sees it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   @Test
   public void job1LaunchShowsSplashesLoadingAndTheLanguageList() throws Exception {
      Phone.start();
      // Screen states 1, 2 and 10 must come in that order, and loading must end at step 16 on menu
      // 0.
      Phone.waitUntil(() -> Phone.num("screenState") == 1, 5000);
      Phone.waitUntil(() -> Phone.num("screenState") == 2, 15000);
      Phone.waitUntil(() -> Phone.num("screenState") == 10, 20000);
      assertEquals(16, Phone.num("loadStep"));
      assertEquals(0, Phone.menu());
      // Language names are stored as bytes, and entry 0 decodes to "English".
      assertEquals("English", Phone.decode(((byte[][]) Phone.get("languageNames"))[0]));
   }

   @Test
   public void job2LanguageChoiceReloadsTextsAndIsSaved() throws Exception {
      Phone.press(Phone.DOWN);
      // DOWN moves to row 2. FIRE picks language 1, writes it to byte 0 of the record and loads
      // text 52.
      assertEquals(2, Phone.row());
      Phone.press(Phone.FIRE);
      assertEquals(1, Phone.num("languageIndex"));
      assertEquals(1, Phone.record()[0]);
      assertTrue(Phone.text(52).length() > 0);
   }

   @Test
   public void job3IntroRunsAndRightSoftKeySkipsIt() throws Exception {
      Phone.waitUntil(() -> Phone.num("screenState") == 3, 5000);
      // RIGHT_SOFT is pressed for as long as screen state 3 lasts, however many presses that
      // takes.
      while (Phone.num("screenState") == 3) {
         Phone.press(Phone.RIGHT_SOFT);
      }
      assertEquals(10, Phone.num("screenState"));
      assertEquals(1, Phone.menu());
   }

   @Test
   public void job4SoundPromptTogglesMusicThenOpensTheMainMenu() throws Exception {
      // RIGHT on the row above turns the music off, with menuTable[1][1] reading 53, and a second
      // RIGHT turns it back on.
      Phone.press(Phone.UP);
      Phone.press(Phone.RIGHT);
      assertEquals(false, Phone.get("musicEnabled"));
      assertEquals(53, ((int[][]) Phone.get("menuTable"))[1][1]);
      Phone.press(Phone.RIGHT);
      assertEquals(true, Phone.get("musicEnabled"));
      Phone.press(Phone.FIRE);
      assertEquals(3, Phone.menu());
      // Music counts as started once a slot holds track 32768.
      Phone.waitUntil(() -> {
         int slot = Phone.num("musicSlot");
         return slot >= 0 && ((int[]) Phone.get("playerTracks"))[slot] == 32768;
      }, 3000);
   }

}
