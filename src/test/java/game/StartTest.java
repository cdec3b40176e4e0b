/*
 * Starts without skipping the intro, checking that S_INTRO gives way to the main menu and that a
 * locale with no section falls back to the English texts.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test(timeout = 30000)
    public void introGivesWayToTheMainMenu() {
        System.setProperty("microedition.locale", "nl"); // a phone language that trad.txt has no section for
        GameScreen game = Phone.start(false);
        assertEquals(GameScreen.S_INTRO, game._mainState);
        Phone.waitFor(() -> game._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, game._menuState);
        assertEquals("Play", game.mu.sTrad[0]);
    }
}
