package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

@RunWith(Emu.class)
public class GameStartTest {
    @Test
    public void startsFullScreenAndKeepsPaintingAcrossPauseAndResume() throws Exception {
        Game game = MainMidlet.theGame;
        assertNotNull(game);
        assertSame(game, Display.getDisplay(MainMidlet.mid).getCurrent());
        assertEquals(128, game.getWidth());
        assertEquals(160, game.getHeight());
        Play.frames(3);

        MainMidlet.mid.pauseApp();
        MainMidlet.mid.startApp();
        assertSame(game, MainMidlet.theGame);
        Play.frames(3);
    }
}
