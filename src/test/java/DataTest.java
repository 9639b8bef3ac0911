/*
 * Runs the shipped data through the game's own loaders once Phone.startToMainMenu has brought the
 * emulated phone to the main menu. The first test cuts sheet 0 out of a.bin, draws it and checks a
 * probe pixel, then draws a Sprite through that same sheet and expects the identical pixel. The
 * other tests load every text pack for both language indexes and start each of fourteen levels.
 * All three share GameCanvas's static state, which they read and set through Phone's reflection
 * helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data through the game's own loaders: a sheet drawn, every text pack and level. */
public class DataTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.startToMainMenu();
   }

   @Test
   public void sheetFromABinDrawsItsFrameAndAnObjectDrawsThroughIt() throws Exception {
      byte[] data = (byte[]) Phone.call("loadResource", new Class<?>[] {String.class}, "a.bin");
      SpriteSheet sheet = new SpriteSheet();
      // a.bin opens with a u16 sheet count, so the u32 offset of sheet 0 starts at byte 2.
      sheet.load(data, GameCanvas.readIntLE(data, 2));
      // SpriteSheet.draw returns without drawing while GameCanvas.images[imageIndex] is null, so
      // image slot 0 must be loaded first.
      Phone.call("ensureImageLoaded", new Class<?>[] {int.class, int.class}, 0, 0);
      sheet.imageIndex = 0;
      Image target = Image.createImage(64, 64);
      Graphics g = target.getGraphics();
      g.setColor(0x123456);
      g.fillRect(0, 0, 64, 64);
      RenderContext context = new RenderContext();
      context.bindGraphics(target.getGraphics());
      // The probe at (30, 50) lies 2 pixels left of and 10 above the anchor (32, 60). The
      // assertion expects frame 0's offsets to place it over that pixel, replacing the background
      // colour.
      sheet.draw(context, 0, 0, 32, 60, 0);
      int[] pixel = new int[1];
      target.getRGB(pixel, 0, 1, 30, 50, 1, 1);
      assertNotEquals(0x123456, pixel[0] & 0xffffff);

      Image second = Image.createImage(64, 64);
      context.bindGraphics(second.getGraphics());
      GameCanvas.animations[0] = sheet;
      // The position is the camera plus pixel offsets shifted left by 10, so world units here are
      // 1024 per pixel.
      new Sprite(200, GameCanvas.cameraX + (32 << 10), GameCanvas.cameraY + (56 << 10), 0, 0, 1).draw(context);
      int[] drawn = new int[1];
      second.getRGB(drawn, 0, 1, 30, 50, 1, 1);
      assertEquals(pixel[0], drawn[0]);
   }

   @Test
   public void everyTextPackHoldsEveryText() throws Exception {
      // Counting down leaves languageIndex at 0 when the loop ends.
      for (int language = 1; language >= 0; language--) {
         Phone.set("languageIndex", (byte) language);
         for (int pack = 0; pack < 3; pack++) {
            // All three packs are loaded before the check, so every slot of frames must be filled
            // by one of them.
            Phone.call("loadPack", new Class<?>[] {int.class}, pack);
         }
         byte[][] frames = (byte[][]) Phone.get("frames");
         for (int id = 0; id < frames.length; id++) {
            assertNotNull("text " + id, frames[id]);
         }
      }
   }

   @Test
   public void everyLevelLoadsAndPlays() throws Exception {
      for (int level = 0; level < 14; level++) {
         Phone.set("levelIndex", level);
         Phone.call("startGame", new Class<?>[] {boolean.class}, false);
         // The wait uses 101, the state Phone.waitForPlay also treats as play having begun.
         Phone.set("loadStage", -1);
         Phone.waitUntil(() -> Phone.num("screenState") == 101, 20000);
         assertNotNull(GameCanvas.player);
         assertNotNull(Phone.find(110));
         assertTrue(GameCanvas.maxCameraX > 0);
      }
   }
}
