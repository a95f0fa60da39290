package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

@RunWith(Emu.class)
public class SaveLoadTest {
    private static final int FIRE = -5;

    /** The statue NPC 3 at (40, 250) on the start map opens the save window; fire saves and closes it. */
    @Test
    public void aSaveLoadsWhenTheMidletStartsAgain() throws Throwable {
        Play.skipScript();
        Game game = MainMidlet.theGame;
        Game.gold = 345;
        Game.addItem(2, 3);
        Game.addItem(131, 1);
        // addGroup: a second hero joins the party.
        game.joinParty(1002);
        game.hero.posX = 40;
        game.hero.posY = 226;
        // The statue talks as soon as the hero comes near it.
        for (int i = 0; i < 10 && !game.saveWindowOpen; i++) {
            Play.frames(1);
        }
        assertTrue(game.saveWindowOpen);
        Play.key(FIRE);
        Play.frames(5);
        assertFalse(game.saveWindowOpen);
        Play.restart(this, "loaded");
    }

    /** Runs in the game started again. */
    public void loaded() throws Exception {
        Play.frames(3);
        Game game = MainMidlet.theGame;
        assertEquals("/spa/0101.spa", game.currentMap);
        assertEquals("/map/0101.map", Game.gameMap.mapName);
        assertEquals(40, game.hero.posX);
        assertEquals(226, game.hero.posY);
        assertEquals(345, Game.gold);
        assertEquals(1, Game.itemList.size);
        assertArrayEquals(new int[] {2, 3}, (int[]) Game.itemList.get(0));
        assertEquals(1, Game.equipmentItems.size);
        assertArrayEquals(new int[] {131, 1}, (int[]) Game.equipmentItems.get(0));
        // The opening, a task done before the save, does not run again.
        assertNull(Game.currentScript);
        // Every party member comes back with his map sprite.
        assertEquals(2, game.teamList.size);
        assertNotNull(((HeroUnit) game.teamList.get(1)).sprites);
        // The opening's music plays again; the headman's story battle, which keeps it playing, runs.
        assertEquals(Player.STARTED, Game.musicPlayer.getState());
        ScriptBattleTest.talkTo(1);
        ScriptBattleTest.talkUntilBattle();
        Play.frames(5);
        assertTrue(Fight.fighting());
    }
}
