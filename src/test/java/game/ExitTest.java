/*
 * Selects the main menu's exit line and checks that leaving ends the MIDlet, clears its music
 * object and writes the scores and music flag to record 1 of KawaiRecord.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesTheRecordsAndEndsTheMidlet() throws Exception {
        GameScreen game = Phone.start(true);
        // From the first line, five DOWN presses reach the sixth menu line.
        for (int i = 0; i < 5; i++) {
            Phone.press(game, Phone.DOWN);
        }
        game._musicOff = 1;
        // Phone.press would wait for frames that never come and time out after 20 seconds, so the
        // key goes in directly.
        game.keyPressed(Phone.OK);  // the loop ends: no frame follows
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertEquals(GameScreen.S_EXIT, game._mainState);
        assertNull(game.mu);
        byte[] saved = RecordStore.openRecordStore("KawaiRecord", false).getRecord(1);
        assertEquals(5, saved[2]);   // the lowest score, 50
        assertEquals(1, saved[35]);  // music off
    }
}
