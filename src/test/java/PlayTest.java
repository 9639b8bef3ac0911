/*
 * Drives the game through a whole story on the running phone, one step per test. Each test starts
 * from the screen, level and statics that the test before it left. NAME_ASCENDING runs the methods
 * in the order of the letter at the front of their names, not their place in the file, so f runs
 * before g and i. Renaming or reordering a test therefore changes the state the next one sees. The
 * tests reach the game through Phone, which presses keys, waits on conditions and reads or sets
 * named fields, and through the public statics of GameCanvas and Sprite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 7 and 13-20: a story played from New game, through winning, losing and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @Test
   public void a_job06NewGameStartsTheStoryAndFilesTheOldTotal() throws Exception {
      Phone.startToMainMenu();
      // The total set before New game is the value the next lines expect to be filed as a high
      // score and then cleared to 0.
      GameCanvas.totalScore = 1225;
      Phone.press(Phone.FIRE);
      assertEquals(100, Phone.num("screenState"));
      assertEquals(true, Phone.get("storyMode"));
      assertEquals(0, Phone.num("levelIndex"));
      // highScoreCount - 1 picks the last filled entry, which must hold the old total of 1225.
      assertEquals(1225, ((int[]) Phone.get("highScores"))[Phone.num("highScoreCount") - 1]);
      assertEquals(0, GameCanvas.totalScore);
   }

   @Test
   public void b_job13LevelLoadsItsMapObjectsAndSheets() throws Exception {
      Phone.waitForPlay();
      assertNotNull(GameCanvas.player);
      // Type 110 is the object the won-level tests send the player to, so finding it shows the map
      // objects were created.
      assertNotNull(Phone.find(110));
      assertNotNull(GameCanvas.animations[GameCanvas.player.sheetIndex]);
      assertTrue(GameCanvas.maxCameraX > 0);
   }

   @Test
   public void c_job14PlayerRunsJumpsAndFires() throws Exception {
      int x = GameCanvas.player.x;
      Phone.hold(Phone.RIGHT, 600);
      assertTrue(GameCanvas.player.x > x);
      // Bit 0 of flags is 0 after running right and becomes 1 once LEFT is held.
      assertEquals(0, GameCanvas.player.flags & 1);
      // The key stays down from keyPressed until keyReleased, so it is held for the whole wait.
      GameCanvas.instance.keyPressed(Phone.LEFT);
      Phone.waitUntil(() -> (GameCanvas.player.flags & 1) == 1, 1000);
      GameCanvas.instance.keyReleased(Phone.LEFT);
      int y = GameCanvas.player.y;
      GameCanvas.instance.keyPressed(Phone.UP);
      Phone.waitUntil(() -> GameCanvas.player.y < y, 1000);
      GameCanvas.instance.keyReleased(Phone.UP);
      GameCanvas.instance.keyPressed(Phone.FIRE);
      Phone.waitUntil(() -> Phone.find(300) != null, 1000);
      GameCanvas.instance.keyReleased(Phone.FIRE);
   }

   @Test
   public void d_job15HelpKeyOpensPagedTextThatFirePagesAndSkipCloses() throws Exception {
      Phone.skipTexts();
      Phone.press('0');
      // Waits for screen state 20 with textBoxPhase 1, so the FIRE below reaches the text box that
      // is shown.
      Phone.waitUntil(() -> Phone.num("screenState") == 20 && Phone.num("textBoxPhase") == 1, 2000);
      Phone.press(Phone.FIRE);
      // One FIRE moves listOffset on by exactly listHeight.
      assertEquals(Phone.num("listHeight"), Phone.num("listOffset"));
      Phone.press(Phone.FIRE);
      Phone.waitUntil(() -> Phone.num("screenState") == 101, 2000);
      // The box is opened a second time to check that RIGHT_SOFT closes it without paging.
      Phone.press('0');
      Phone.waitUntil(() -> Phone.num("textBoxPhase") == 1, 2000);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitUntil(() -> Phone.num("screenState") == 101, 2000);
   }

   @Test
   public void e_job16PauseMenuOpensAndResumes() throws Exception {
      Phone.press(Phone.LEFT_SOFT);
      // LEFT_SOFT in play opens menu 12 on screen state 10, and FIRE returns to screen state 101.
      assertEquals(12, Phone.menu());
      assertEquals(10, Phone.num("screenState"));
      Phone.press(Phone.FIRE);
      assertEquals(101, Phone.num("screenState"));
   }

   @Test
   public void g_job18LostLevelShowsGameOverAndRetriesFromTheCheckpoint() throws Exception {
      // Positions are pixels shifted left by 10, so 4 << 10 puts the player 4 pixels past the
      // checkpoint object, type 105.
      int checkpoint = Phone.find(105).x;
      GameCanvas.player.x = checkpoint + (4 << 10);
      Phone.playUntil(() -> GameCanvas.savedState != null, 3000);
      // With 1 health left, moving onto the type-50 object loses the level, which shows as menu
      // 15.
      Sprite.health = 1;
      GameCanvas.player.x = Phone.find(50).x;
      GameCanvas.player.y = Phone.find(50).y;
      Phone.playUntil(() -> Phone.menu() == 15, 8000);
      Phone.waitUntil(() -> Sprite.timer < 0, 5000);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForPlay();
      // The retry must put the player back at the saved x, within 4 pixels.
      assertEquals(checkpoint + (4 << 10), GameCanvas.player.x, 4 << 10);
   }

   @Test
   public void i_job19EndingUnlocksEveryLevelAndHardModeThenAHardLevel() throws Exception {
      assertEquals(0, Phone.num("endingShown"));
      // Level index 13 is set before the player reaches the exit. The win then leads through menus
      // 14 and 16 to main menu 3, with endingShown set.
      Phone.set("levelIndex", 13);
      GameCanvas.player.x = Phone.find(110).x;
      Phone.playUntil(() -> Phone.menu() == 14, 8000);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(16, Phone.menu());
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitUntil(() -> Phone.menu() == 3, 3000);
      assertEquals(1, Phone.num("endingShown"));
      Phone.moveTo(3);
      Phone.press(Phone.FIRE);
      assertEquals(2, ((byte[]) Phone.get("cellFlags"))[14]);
      Phone.press(Phone.RIGHT);
      // RIGHT switches alternateMode on. Each type-50 object in the level it starts must then get
      // 3/2 of its kind's health, so a kind with 20 gets 20 * 3 / 2 = 30.
      assertEquals(true, Phone.get("alternateMode"));
      Phone.press(Phone.FIRE);
      Phone.waitForPlay();
      Sprite enemy = Phone.find(50);
      assertEquals(Sprite.healthByKind[enemy.vars[1]] * 3 / 2, enemy.vars[2]);
   }

   @Test
   public void f_job17WonLevelShowsResultsThenTheNextLevel() throws Exception {
      GameCanvas.player.x = Phone.find(110).x;
      Phone.playUntil(() -> Phone.menu() == 14, 8000);
      // Results menu 14 must already have stored chapter 1 and a rating above 0.
      assertEquals(1, Phone.num("savedChapter"));
      assertTrue(Sprite.ratings[0] > 0);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForPlay();
      assertEquals(1, Phone.num("levelIndex"));
   }

   @Test
   public void h_job20InterruptionSuspendsAndAnyKeyResumes() throws Exception {
      // hideNotify sets paintFlags to 3. Any key, here '1', moves them to 5 and play goes on at
      // screen state 101.
      GameCanvas.instance.hideNotify();
      assertEquals(3, Phone.num("paintFlags"));
      Phone.press('1');
      assertEquals(5, Phone.num("paintFlags"));
      assertEquals(101, Phone.num("screenState"));
   }

   @Test
   public void j_job07ContinueStartsTheSavedChapter() throws Exception {
      Phone.press(Phone.LEFT_SOFT);
      Phone.moveTo(5);
      Phone.press(Phone.FIRE);
      assertEquals(17, Phone.menu());
      // savedChapter is forced to 5, so the entry picked below must load level 5.
      Phone.set("savedChapter", 5);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(3, Phone.menu());
      Phone.moveTo(2);
      Phone.press(Phone.UP);
      Phone.press(Phone.FIRE);
      Phone.waitForPlay();
      assertEquals(5, Phone.num("levelIndex"));
   }

   @Test
   public void k_job13AnOverlayLandsInItsOwnRowsAndColumns() throws Exception {
      // Level 5 again, its file given a 2 x 2 overlay at column 3, row 30, of tile 8, which no layer
      // of level 5 holds, with its third cell empty. The copy stands ahead of the built file on the
      // class path while Continue loads the level.
      byte[] level = Files.readAllBytes(Paths.get("target/classes/l5.bin"));
      // The 8 padding bytes take the overlay record: width 2, height 2, column 3, row 30, then its
      // four cells row by row, with -1 for the empty one.
      byte[] withOverlay = Arrays.copyOf(level, level.length + 8);
      System.arraycopy(new byte[] {2, 2, 3, 30, 8, 8, -1, 8}, 0, withOverlay, level.length, 8);
      // Bytes 0 and 1 take level.length + 4 as a 16-bit value, low byte first.
      withOverlay[0] = (byte) (level.length + 4);
      withOverlay[1] = (byte) ((level.length + 4) >> 8);
      withOverlay[8] = 1; // header[3]: an overlay follows the layers
      withOverlay[15] = 2; // the layer count includes it
      // The file is written to target/test-classes so the class path finds it first. The finally
      // deletes it so later loads get the built file.
      Path shadow = Paths.get("target/test-classes/l5.bin");
      Files.write(shadow, withOverlay);
      try {
         Phone.press(Phone.LEFT_SOFT);
         Phone.moveTo(5);
         Phone.press(Phone.FIRE);
         Phone.press(Phone.LEFT_SOFT);
         Phone.moveTo(2);
         Phone.press(Phone.UP);
         Phone.press(Phone.FIRE);
         Phone.waitForPlay();
      } finally {
         Files.delete(shadow);
      }
      // The layer is indexed with 64 cells a row. The empty cell at row 31, column 3 stays 0, and
      // so does cell 3 of row 0, so the overlay landed at its own row, not from the top.
      byte[] map = GameCanvas.layerMaps[0];
      assertArrayEquals(new byte[] {8, 8, 0, 8, 0}, new byte[] {map[30 * 64 + 3], map[30 * 64 + 4], map[31 * 64 + 3],
            map[31 * 64 + 4], map[3]});
      // tileImages[8] must be loaded even though only the overlay uses tile 8.
      assertNotNull(((Image[]) Phone.get("tileImages"))[8]);
   }
}
