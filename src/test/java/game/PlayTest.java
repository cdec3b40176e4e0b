/*
 * Plays real games: tests wait for a pastille at some height or a game state, set score, misses,
 * gauge or level directly to jump ahead, then check hits, game over, mega combo, level changes,
 * the pause menu and high-score saving. One game serves the class, and play() brings it back to a
 * running level before each test.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Phone.start(true);
    }

    // Each test plays from a game in progress, with no score and no miss yet
    @Before
    public void play() {
        // A test that ended on a menu is resumed by leaving any submenu with SOFT2 and choosing
        // the first main-menu line; one that ended mid-game just carries on.
        if (game._mainState == GameScreen.S_MENU) {
            if (game._menuState != GameScreen.M_MAIN) {
                Phone.press(game, Phone.SOFT2);
            }
            Phone.press(game, Phone.OK);
        }
        Phone.waitFor(() -> game._mainState == GameScreen.S_GAME && game._gameState == GameScreen.G_PLAYING);
        // Zeroed after the wait, so each test's score checks start from nothing whatever earlier
        // tests earned.
        game._score = 0;
        game._scoreLap = 0;
        game._nbMissed = 0;
    }

    static int count(byte state) {
        int n = 0;
        for (int i = 0; i < GameScreen.NB_PASTILLE; i++) {
            if (game._past[i]._state == state) {
                n++;
            }
        }
        return n;
    }

    /**
     * Polls until a moving pastille has _posY within top and bottom inclusive and returns it; if
     * several match, the highest index wins. The one-element array lets the lambda store its find,
     * since captured locals must be effectively final.
     */
    static Pastille falling(int top, int bottom) {
        Pastille[] found = new Pastille[1];
        Phone.waitFor(() -> {
            for (int i = 0; i < GameScreen.NB_PASTILLE; i++) {
                Pastille p = game._past[i];
                if (p._state == Pastille.MOVE && p._posY >= top && p._posY <= bottom) {
                    found[0] = p;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void keyOfAPastilleInTheZoneExplodesIt() {
        Pastille p = falling(GameScreen.ZONE_TOP, GameScreen.ZONE_TOP + 6);
        int[] columns = {Pastille.COLUMN_0, Pastille.COLUMN_1, Pastille.COLUMN_2};
        // Values map to columns by (value - 1) % 3: value 5 gives 1, so COLUMN_1.
        assertEquals(columns[(p._value - 1) % 3], p._posX);
        // The key code is the digit character itself, so value 7 presses '7'.
        Phone.press(game, '0' + p._value);
        // Either state passes because the explosion may already have ended during the three frames
        // press waits.
        assertTrue(p._state == Pastille.XPLODE1 || p._state == Pastille.DEAD);
        assertEquals(game._scorePlus[game._level], game._score);
        assertEquals(6, game._jauge);
    }

    @Test
    public void fifteenthMissEndsTheGame() {
        // The first natural miss shows DANCE_MISS; moving the count to 14 makes the next miss the
        // fifteenth.
        Phone.waitFor(() -> game._anim == GameScreen.DANCE_MISS);
        assertEquals(1, game._nbMissed);
        game._nbMissed = 14;
        Phone.waitFor(() -> game._nbMissed == 15);
        // Two more frames let the game switch to G_LOSE, and OK from there leads back to the main
        // menu.
        Phone.frames(game, 2);
        assertEquals(GameScreen.G_LOSE, game._gameState);
        Phone.press(game, Phone.OK);
        Phone.waitFor(() -> game._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }

    @Test
    public void zeroWithAFullGaugeExplodesEveryFallingPastille() {
        // Waiting until nothing is exploding means every XPLODE1 counted later comes from the
        // combo; 84 in _jauge is the full gauge that lets '0' start G_MEGA_COMBO.
        Phone.waitFor(() -> count(Pastille.MOVE) >= 2 && count(Pastille.XPLODE1) == 0);
        game._jauge = 84;
        Phone.press(game, '0');
        assertEquals(GameScreen.G_MEGA_COMBO, game._gameState);
        assertEquals(0, count(Pastille.MOVE));
        // Each pastille the combo explodes earns _scorePlus[_level], so three of them give three
        // times that.
        assertEquals(game._scorePlus[game._level] * count(Pastille.XPLODE1), game._score);
        Phone.waitFor(() -> game._gameState == GameScreen.G_PLAYING);
    }

    @Test
    public void levelScoreStartsTheNextLevelFaster() {
        int level = game._level;
        Image2 background = game._img[GameScreen.BG];
        Player tune = game.mu.sp[0];
        // The threshold grows with the level: at level 2 the score must reach 3 * SCORE_MAX.
        game._score = (level + 1) * GameScreen.SCORE_MAX;
        Phone.waitFor(() -> game._gameState == GameScreen.G_CHANGE_LEVEL);
        assertEquals(0, count(Pastille.MOVE));
        Phone.waitFor(() -> game._gameState == GameScreen.G_PLAYING);
        assertEquals(level + 1, game._level);
        // Identity checks: the new level must load a fresh background and a fresh Player, and a
        // pastille just entering above the screen must fall at the new level's _levelSpeed.
        assertNotSame(background, game._img[GameScreen.BG]);
        assertNotSame(tune, game.mu.sp[0]);
        assertEquals(game._levelSpeed[level + 1], falling(-Pastille.SIZE, 0)._speed);
    }

    @Test
    public void afterTheTwelfthLevelTheFirstIsPlayedAgain() {
        // Level 11 is the last of twelve; the test expects the wrap to level 0 to keep the score
        // and leave _cptLevel at 0.
        game._level = 11;
        game._score = 12 * GameScreen.SCORE_MAX;
        Phone.waitFor(() -> game._gameState == GameScreen.G_CHANGE_LEVEL);
        Phone.waitFor(() -> game._gameState == GameScreen.G_PLAYING);
        assertEquals(0, game._level);
        Phone.frames(game, 5);
        assertEquals(0, game._cptLevel);
        assertEquals(12 * GameScreen.SCORE_MAX, game._score);
    }

    @Test
    public void pauseMenuContinuesSwitchesMusicAndLeaves() {
        // In the pause menu OK on the first line continues, the third line toggles music and the
        // second leaves for the main menu.
        Phone.press(game, Phone.SOFT1);
        assertEquals(GameScreen.G_PAUSE, game._gameState);
        Phone.press(game, Phone.OK);
        assertEquals(GameScreen.G_PLAYING, game._gameState);
        Phone.press(game, Phone.SOFT1);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.OK);
        assertEquals(1, game._musicOff);
        Phone.press(game, Phone.OK);
        assertEquals(0, game._musicOff);
        Phone.press(game, Phone.UP);
        Phone.press(game, Phone.OK);
        Phone.waitFor(() -> game._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }

    @Test
    public void highScoreIsNamedRankedSavedAndReadBack() throws Exception {
        // 300 beats the lowest table entry, so leaving from pause opens M_ENTER_SCORE instead of
        // the menu.
        game._score = 300;
        Phone.press(game, Phone.SOFT1);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.OK);
        Phone.waitFor(() -> game._menuState == GameScreen.M_ENTER_SCORE);
        // The test expects letters to start at 'a': DOWN makes 'b', UP from 'a' makes 'z', and
        // each OK moves to the next letter, the third confirming the name "bza".
        int[] keys = {Phone.DOWN, Phone.OK, Phone.UP, Phone.OK, Phone.OK};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(game, keys[i]);
        }
        assertEquals(GameScreen.M_SCORES, game._menuState);
        // The table stays ascending, so 300 lands in the fifth slot and its name in _names 12 to
        // 14, three bytes per slot.
        int[] table = {100, 150, 200, 250, 300};
        assertArrayEquals(table, game._highScores);
        assertEquals("bza", new String(game._names, 12, 3));
        byte[] saved = RecordStore.openRecordStore("KawaiRecord", false).getRecord(1);
        assertArrayEquals(new byte[] {0, 3, 0, 0, 'b', 'z', 'a'},
            new byte[] {saved[16], saved[17], saved[18], saved[19], saved[32], saved[33], saved[34]});
        // Reading the store back must rebuild the same table and name.
        game.Load_Records();
        assertArrayEquals(table, game._highScores);
        assertEquals("bza", new String(game._names, 12, 3));
    }
}
