import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the main menu's extra rows from gmg2, a splash page and a link that closes the game. */
public class LinkTest {
   @Test
   public void job11ExtraRowsShowAPageAndOpenTheLink() throws Exception {
      Phone.startToMainMenu();
      Phone.moveTo(5);
      Phone.press(Phone.FIRE);
      assertEquals(5, Phone.num("screenState"));
      assertEquals(2, Phone.num("splashState"));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitUntil(() -> Phone.num("screenState") == 10, 2000);
      Phone.moveTo(4);
      Phone.press(Phone.FIRE);
      assertEquals(4, Phone.num("splashState"));
      assertEquals("http://localhost/", Phone.get("linkUrl"));
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(true, Phone.get("exitRequested"));
      Phone.waitUntil(() -> !(Boolean) Phone.get("running"), 3000);
   }
}
