import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/** Test helper: starts BC in MicroEmulator headless and uses it as the phone's user does. */
final class Phone {
   static final int LEFT_SOFT = -1;
   static final int RIGHT_SOFT = -4;
   static final int FIRE = -26;
   static final int LEFT = -61;
   static final int RIGHT = -62;
   static final int UP = -59;
   static final int DOWN = -60;

   interface Check {
      boolean holds() throws Exception;
   }

   /** Starts the MIDlet in MicroEmulator, with the classes the tests see. */
   static void start() throws Exception {
      Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/program.jad", "BC"});
      waitUntil(() -> GameCanvas.instance != null, 10000);
   }

   /** A first start taken to the main menu: English, the intro skipped, sound as it is. */
   static void startToMainMenu() throws Exception {
      start();
      waitUntil(() -> num("screenState") == 10, 30000);
      press(FIRE);
      waitUntil(() -> num("screenState") == 3, 5000);
      while (num("screenState") == 3) {
         press(RIGHT_SOFT);
      }
      press(FIRE);
      waitUntil(() -> menu() == 3, 3000);
   }

   static Object get(String field) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   static int num(String field) throws Exception {
      return ((Number) get(field)).intValue();
   }

   static void set(String field, Object value) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
   }

   /** Presses and releases a key, giving the game a few frames to act on it. */
   static void press(int keyCode) throws Exception {
      GameCanvas.instance.keyPressed(keyCode);
      Thread.sleep(200);
      GameCanvas.instance.keyReleased(keyCode);
      Thread.sleep(200);
   }

   /** Moves the menu cursor down to a row. */
   static void moveTo(int row) throws Exception {
      for (int i = 0; i < 20 && row() != row; i++) {
         press(DOWN);
      }
      if (row() != row) {
         throw new AssertionError("menu " + menu() + " has no row " + row + ", at " + row());
      }
   }

   /** The first level object of a type. */
   static Sprite find(int type) {
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].type == type) {
            return GameCanvas.sprites[i];
         }
      }
      return null;
   }

   /** Waits for the level to load and play to begin, and skips the level's opening text. */
   static void waitForPlay() throws Exception {
      waitUntil(() -> num("screenState") == 100, 3000);
      waitUntil(() -> num("screenState") == 101, 20000);
      skipTexts();
   }

   /** Reads past the scripted text boxes that are open or about to open. */
   static void skipTexts() throws Exception {
      Thread.sleep(300);
      for (int i = 0; i < 10 && num("screenState") == 20; i++) {
         press(FIRE);
         Thread.sleep(300);
      }
   }

   /** Plays on until the check holds, reading past any text box that opens meanwhile. */
   static void playUntil(Check check, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!check.holds()) {
         if (num("screenState") == 20 && num("textBoxPhase") == 1) {
            press(FIRE);
         }
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + num("screenState") + ", menu " + menu());
         }
         Thread.sleep(50);
      }
      Thread.sleep(300);
   }

   static void hold(int keyCode, long millis) throws Exception {
      GameCanvas.instance.keyPressed(keyCode);
      Thread.sleep(millis);
      GameCanvas.instance.keyReleased(keyCode);
      Thread.sleep(100);
   }

   static void waitUntil(Check check, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + num("screenState") + ", menu " + menu()
                  + ", text box phase " + num("textBoxPhase"));
         }
         Thread.sleep(50);
      }
      Thread.sleep(300);
   }

   /** The menu shown and its highlighted row. */
   static int menu() throws Exception {
      return num("currentMode");
   }

   static int row() throws Exception {
      return num("menuCursor");
   }

   /** A text of the loaded packs as the player reads it, key names and version filled in. */
   static String text(int id) throws Exception {
      return decode(((byte[][]) get("frames"))[id]);
   }

   static String decode(byte[] encoded) throws Exception {
      Method m = GameCanvas.class.getDeclaredMethod("decodeText", byte[].class);
      m.setAccessible(true);
      return (String) m.invoke(null, (Object) encoded);
   }

   /** Runs one of the game's own methods. */
   static Object call(String name, Class<?>[] types, Object... args) throws Exception {
      Method m = GameCanvas.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   /** The saved record of RMS store BOCO. */
   static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("BOCO", false);
      try {
         return store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }
}
