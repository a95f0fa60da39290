package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/** The game as started: the start map's opening script, then the headman's own script when the hero walks up. */
@RunWith(Emu.class)
public class OpeningTest {
    private static final int FIRE = -5;
    private static final int RIGHT = -4;

    @Test
    public void theOpeningPlaysAndTheHeadmanTalksWhenTheHeroWalksUpToHim() throws Exception {
        Game game = MainMidlet.theGame;
        for (int i = 0; i < 20 && Game.currentScript == null; i++) {
            Play.frames(1);
        }
        assertEquals("/gut/1.gut", Game.currentScript);

        // The camera pans across the map in steps, then follows the headman as he walks left.
        boolean between = false;
        for (int i = 0; i < 60 && GameMap.cameraX < 120; i++) {
            between |= GameMap.cameraX > 0;
            Play.frames(1);
        }
        assertTrue(between);
        Actor2 headman = (Actor2) game.npcList.get(game.findNpcIndex(1));
        boolean walking = false;
        for (int i = 0; i < 80 && headman.posX > 150; i++) {
            walking |= headman.posX < 190 && headman.posY == 60;
            Play.frames(1);
        }
        assertTrue(walking);
        assertEquals(150, headman.posX);

        // The talk window: the headman's two pages, turned by the fire key, then the hero's answer.
        NpcActionController talk = Game.dialogWindow;
        waitForTalk("\u6751\u957f", 1);
        assertEquals(2, talk.pageCount);
        assertTrue(new String(talk.bubbles[1].text).startsWith("\u4f60\u7ec8\u4e8e\u9192\u4e86"));
        Play.key(FIRE);
        waitForTalk("\u6751\u957f", 2);
        Play.key(FIRE);
        waitForTalk("\u4e3b\u89d2", 1);
        assertTrue(new String(talk.bubbles[1].text).startsWith("\u6211\u8fd9\u5c31\u53bb\u770b\u770b"));
        Play.key(FIRE);
        for (int i = 0; i < 10 && talk.talkState != -1; i++) {
            Play.frames(1);
        }
        assertEquals(-1, talk.talkState);
        // The rest of the opening (colours, a quake and a fade) is the other tests' business.
        Play.skipScript();
        assertNull(Game.currentScript);

        // Walking up to the headman starts his own script (/gut/2.gut, played on in ScriptBattleTest): the camera on him, his own text.
        game.keyPressed(RIGHT);
        for (int i = 0; i < 60 && Game.currentScript == null; i++) {
            Play.frames(1);
        }
        game.keyReleased(RIGHT);
        assertEquals("/gut/2.gut", Game.currentScript);
        waitForTalk("\u6751\u957f", 1);
        assertEquals(86, GameMap.cameraX);
        assertTrue(new String(talk.bubbles[1].text).startsWith("\u5c0f\u5fc3\u5c71\u8d3c"));
    }

    /** Waits until the talk window shows page page under the speaker's name and takes a key again. */
    static void waitForTalk(String speaker, int page) throws Exception {
        NpcActionController talk = Game.dialogWindow;
        for (int i = 0; i < 100 && !(talk.talkState == 2 && talk.blinkCountdown < 0 && speaker.equals(title()) && talk.pageIndex == page); i++) {
            Play.frames(1);
        }
        assertEquals(speaker, title());
        assertEquals(page, talk.pageIndex);
        assertEquals(2, talk.talkState);
    }

    /** The speaker's name the talk window draws in its title. */
    static String title() throws Exception {
        java.lang.reflect.Field title = NpcActionController.class.getDeclaredField("speakerName");
        title.setAccessible(true);
        return (String) title.get(Game.dialogWindow);
    }
}
