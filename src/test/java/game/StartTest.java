package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void introGivesWayToTheMainMenu() {
        GameScreen game = Phone.start(false);
        assertEquals(GameScreen.S_INTRO, game._mainState);
        Phone.waitFor(() -> game._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, game._menuState);
    }
}
