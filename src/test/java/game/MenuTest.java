/*
 * Walks the help, credits, options and language screens, checking the menu state, page counters,
 * music flag and chosen language after each key. One game, started once in start(), is shared by
 * every test in the class.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// Each test starts and ends on the main menu, its cursor on the first line
public class MenuTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start(true);
    }

    /**
     * Moves the cursor down line times from the first line and presses OK: open(1) is help,
     * open(3) options, open(4) credits, and inside the options open(1) opens the languages.
     */
    static void open(int line) {
        for (int i = 0; i < line; i++) {
            Phone.press(game, Phone.DOWN);
        }
        Phone.press(game, Phone.OK);
    }

    @Test
    public void helpPagesThenBack() {
        open(1);
        assertEquals(GameScreen.M_HELP, game._menuState);
        // Three OK presses set the help page to 1, 2 and 3; a fourth returns to the main menu, and
        // SOFT2 leaves help at once.
        for (int page = 1; page <= 3; page++) {
            Phone.press(game, Phone.OK);
            assertEquals(page, game._help);
        }
        Phone.press(game, Phone.OK);
        assertEquals(GameScreen.M_MAIN, game._menuState);
        open(1);
        Phone.press(game, Phone.SOFT2);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }

    @Test
    public void creditsTwoPagesThenBack() {
        open(4);
        assertEquals(GameScreen.M_CREDITS, game._menuState);
        Phone.press(game, Phone.OK);
        assertEquals(1, game._credit);
        Phone.press(game, Phone.OK);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }

    @Test
    public void optionsSwitchMusicAndOpenTheLanguages() {
        open(3);
        assertEquals(GameScreen.M_OPTIONS, game._menuState);
        // OK on the first options line toggles _musicOff, 0 to 1 and back; DOWN then OK opens the
        // languages, and OK there returns straight to the main menu.
        Phone.press(game, Phone.OK);
        assertEquals(1, game._musicOff);
        Phone.press(game, Phone.OK);
        assertEquals(0, game._musicOff);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.OK);
        assertEquals(GameScreen.M_LANGUAGE, game._menuState);
        Phone.press(game, Phone.OK);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }

    @Test
    public void arrowsAndDigitsMoveBetweenTheSixFlags() {
        open(3);
        open(1);
        // Traced from flag 0: DOWN gives 1, '6' gives 4, RIGHT stays on 4, UP gives 3, '4' and
        // LEFT give 0, '2' gives 5, '8' gives 0.
        int[] keys = {Phone.DOWN, '6', Phone.RIGHT, Phone.UP, '4', Phone.LEFT, '2', '8'};
        int[] flags = {1, 4, 4, 3, 0, 0, 5, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(game, keys[i]);
            assertEquals("after key " + i, flags[i], game._language);
        }
        // OK keeps flag 0 and returns to the main menu for the next test.
        Phone.press(game, Phone.OK);
    }

    @Test
    public void chosenLanguageGivesItsTexts() {
        open(3);
        open(1);
        // One DOWN from flag 0 picks flag 1, which the test expects to set sLang to "de" and load
        // the German texts into mu.sTrad.
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.OK);
        assertEquals("de", game_2.sLang);
        assertEquals("Spielen", game.mu.sTrad[0]);
        assertEquals("danach schneller", game.mu.sTrad[58]);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }
}
