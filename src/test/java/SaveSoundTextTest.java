/*
 * Checks the settings record with a failed save, the music switch across an interruption, and the
 * switch to the second language. The tests run in name order, and each goes on from the screen the
 * one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22-24: the save record, sound and music, and the texts in the other language. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSoundTextTest {
   @Test
   public void job22SaveRecordHoldsTheSettingsAndAFailedWriteIsShown() throws Exception {
      Phone.startToMainMenu();
      // After startup the record holds 0, 1 and 1 in its first three bytes and 6 in byte 11.
      byte[] saved = Phone.record();
      assertEquals(0, saved[0]);
      assertEquals(1, saved[1]);
      assertEquals(1, saved[2]);
      assertEquals(6, saved[11]);
      // Deleting record 1 of store "BOCO" makes the next settings change fail to save, which must
      // set errorCode. LEFT_SOFT clears the code.
      RecordStore store = RecordStore.openRecordStore("BOCO", false);
      store.deleteRecord(1);
      store.closeRecordStore();
      Phone.moveTo(7);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      assertNotEquals(0, Phone.num("errorCode"));
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(0, Phone.num("errorCode"));
      Phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void job23MusicFollowsItsToggleAndSurvivesAnInterruption() throws Exception {
      Phone.moveTo(7);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.LEFT);
      // LEFT on the music row stops the music, leaving musicSlot at -1. A second LEFT plays track
      // 32768 in a slot again.
      assertEquals(-1, Phone.num("musicSlot"));
      Phone.press(Phone.LEFT);
      Phone.waitUntil(() -> Phone.num("musicSlot") >= 0, 2000);
      assertEquals(32768, ((int[]) Phone.get("playerTracks"))[Phone.num("musicSlot")]);
      // hideNotify mutes the sound but keeps currentTrack, so the FIRE that resumes plays the same
      // track in the same slot.
      GameCanvas.instance.hideNotify();
      assertEquals(true, Phone.get("soundMuted"));
      assertEquals(32768, Phone.num("currentTrack"));
      Phone.press(Phone.FIRE);
      assertEquals(false, Phone.get("soundMuted"));
      assertEquals(32768, ((int[]) Phone.get("playerTracks"))[Phone.num("musicSlot")]);
   }

   @Test
   public void job24TextsFollowTheLanguageWithKeyNamesAndVersion() throws Exception {
      // Two rows below where job23 left the cursor, RIGHT switches the language and LEFT switches
      // it back.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      assertEquals("Neues Spiel", Phone.text(36));
      assertEquals("Version 1.0.0", Phone.text(73));
      assertEquals("Springe mit 2, ducke dich mit 8.", Phone.text(2));
      Phone.press(Phone.LEFT);
      assertEquals("New game", Phone.text(36));
   }
}
