package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the phone starts it, it shows the GameScreen
public class game_2 extends MIDlet {
    static String sLang = null;   // language chosen in the options, null until then
    GameScreen _screen;

    protected void startApp() {
        if (_screen == null) {
            _screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(_screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
