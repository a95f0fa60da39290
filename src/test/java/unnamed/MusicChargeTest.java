package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

@RunWith(Emu.class)
public class MusicChargeTest {
    private static final int FIRE = -5;
    private static final int RIGHT_SOFT = -7;

    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    /** The opening's playMusic(1) plays /music/sg1.mid; the room's playMusic 24(2) replaces it. */
    @Test
    public void playMusicStartsTheMidiAndTheNextOneReplacesIt() throws Exception {
        TaskScriptTest.toStartMap();
        Player first = Game.musicPlayer;
        assertNotNull(first);
        assertEquals(Player.STARTED, first.getState());
        TaskScriptTest.toRoom();
        assertNotSame(first, Game.musicPlayer);
        assertEquals(Player.STARTED, Game.musicPlayer.getState());
        assertEquals(Player.CLOSED, first.getState());
    }

    /** Whether the charge window's box (palette colour) covers the screen at (9, 80). */
    private static boolean chargeWindowShown() throws Exception {
        return (Play.screen().getRGB(9, 80) & 0xffffff) == GameConstants.palette;
    }

    /** Waits up to n frames for the charge window to show (shown) or to be gone. */
    private static boolean await(boolean shown, int n) throws Exception {
        for (int i = 0; i < n && chargeWindowShown() != shown; i++) {
            Play.frames(1);
        }
        return chargeWindowShown() == shown;
    }

    /**
     * The sage NPC 4 in the room opens charge 1 while ifQueryCharge(1) is false. Fire sends the
     * order, which the SMS stand-in refuses, so the window reports it unpaid, and talking to the
     * sage again opens the charge again, not his talk behind it (/gut/3.gut); a soft key cancels.
     */
    @Test
    public void theChargeWindowReportsUnpaidAndTheContentStaysLocked() throws Exception {
        Game game = MainMidlet.theGame;
        TaskScriptTest.toRoom();
        // The sage talks as soon as the hero comes near him.
        game.hero.posX = 150;
        game.hero.posY = 84;
        assertTrue(await(true, 10));
        Play.key(FIRE);
        Field answer = Game.class.getDeclaredField("chargeAnswer");
        answer.setAccessible(true);
        assertEquals("\u8ba1\u8d39\u672a\u6210\u529f", answer.get(game));
        assertFalse(Game.isUnlocked(1));
        assertTrue(chargeWindowShown());
        Play.key(FIRE);
        assertTrue(await(false, 3));
        Play.frames(5);
        assertFalse(chargeWindowShown());

        Play.key(FIRE);
        assertTrue(await(true, 10));
        assertNull(Game.currentScript);
        Play.key(RIGHT_SOFT);
        assertTrue(await(false, 3));
    }
}
