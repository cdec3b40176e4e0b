/*
 * Checks that another Displayable taking the screen makes the game save its records, clear its
 * music object and end the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HiddenTest {
    @Test
    public void hiddenScreenSavesTheRecordsAndEndsTheMidlet() throws Exception {
        GameScreen game = Phone.start(true);
        // The test expects this plain Form replacing the game screen to trigger the shutdown by
        // itself, with no key pressed.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("Call"));
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNull(game.mu);
        byte[] saved = RecordStore.openRecordStore("KawaiRecord", false).getRecord(1);
        assertEquals(5, saved[2]);   // the lowest score, 50
    }
}
