/*
 * Checks that the started MIDlet shows its game canvas at 128 by 160, and that the game's own loop
 * keeps drawing after pauseApp then startApp. loopFrames counts a frame each time Game.graphics
 * takes a new object.
 */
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
        loopFrames(3);

        MainMidlet.mid.pauseApp();
        MainMidlet.mid.startApp();
        // Resuming must keep the same Game, not build another.
        assertSame(game, MainMidlet.theGame);
        loopFrames(3);
    }

    /** Waits for the game's own loop to draw n more frames. */
    private static void loopFrames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Object last = Game.graphics;
            // Each frame gets up to 200 sleeps of 5 ms, about one second, before the assertion
            // fails.
            for (int t = 0; t < 200 && Game.graphics == last; t++) {
                Thread.sleep(5);
            }
            assertNotSame(last, Game.graphics);
        }
    }
}
