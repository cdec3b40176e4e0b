package game;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts game_2 as MicroEmulator runs it, with no window, and plays it with the phone's key codes
class Phone {
    /**
     * Key codes MicroEmulator gives the arrows, the centre key and the soft keys; digit keys are
     * passed as their characters, '0' to '9'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int OK = -5;
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;

    static MIDlet midlet;

    // The game's screen as soon as the MIDlet shows it; with skipIntro, once the main menu is up
    static GameScreen start(boolean skipIntro) {
        // --usesystemclassloader loads the MIDlet in the tests' own class loader, so the cast to
        // GameScreen and the reads of its fields here work.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "game.game_2"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        GameScreen game = (GameScreen) Display.getDisplay(midlet).getCurrent();
        if (skipIntro) {
            // Moves the intro's start time back so it ends sooner; the wait below then sees the
            // menu.
            game._begin -= 5000;
            waitFor(() -> game._mainState == GameScreen.S_MENU);
        }
        return game;
    }

    // Holds the key until a whole frame has read it
    static void press(GameScreen game, int keyCode) {
        game.keyPressed(keyCode);
        // A key that arrives just after a frame read the keys is seen by the next one, so two
        // frames make sure one whole frame saw it held.
        frames(game, 2);
        game.keyReleased(keyCode);
        // One frame with the key up, so the next press is seen as a new one.
        frames(game, 1);
    }

    static void frames(GameScreen game, int n) {
        int end = game._cptMain + n;
        waitFor(() -> game._cptMain >= end);
    }

    static void waitFor(BooleanSupplier condition) {
        // Times out after 20 s, so a stalled game fails the test rather than hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
