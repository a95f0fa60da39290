package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

@RunWith(Emu.class)
public class TaskScriptTest {
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /** Holds a direction key until the current task script is the one named, or frames run out. */
    static void walkTo(int keyCode, String spa) throws InterruptedException {
        Game game = MainMidlet.theGame;
        game.keyPressed(keyCode);
        for (int i = 0; i < 60 && !spa.equals(game.currentMap); i++) {
            Play.frames(1);
        }
        game.keyReleased(keyCode);
        Play.frames(3);
        assertEquals(spa, game.currentMap);
    }

    /** Back on the start map: from the room, through its door on the left. */
    static void toStartMap() throws InterruptedException {
        Game game = MainMidlet.theGame;
        if (!"/spa/0101.spa".equals(game.currentMap)) {
            game.hero.posX = 40;
            game.hero.posY = 90;
            walkTo(-3, "/spa/0101.spa");
        }
    }

    /** Into the room: the hero steps east onto the start map's trigger (x 328..352, y 144..184). */
    static void toRoom() throws InterruptedException {
        toStartMap();
        Game game = MainMidlet.theGame;
        game.hero.posX = 312;
        game.hero.posY = 164;
        walkTo(-4, "/spa/0102.spa");
    }

    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    @Test
    public void steppingOnTheTriggerTakesTheHeroToTheSecondMap() throws Exception {
        Game game = MainMidlet.theGame;
        toStartMap();
        assertEquals("/map/0101.map", Game.gameMap.mapName);
        toRoom();
        assertEquals("/map/0102.map", Game.gameMap.mapName);
        assertEquals("/spa/0101.spa", game.previousMap);
        // 0102's load task put the hero by its door and the sage NPC 4 in the room.
        assertEquals(40, game.hero.posX);
        assertEquals(90, game.hero.posY);
        assertTrue(game.findNpcIndex(4) >= 0);
        assertTrue(game.findNpcIndex(2) < 0);
    }

    @Test
    public void theShopSellsAnItemForItsPriceAndBuysItBack() throws Exception {
        Game game = MainMidlet.theGame;
        toStartMap();
        Game.gold = 100;
        // Item 1 (伤药, price 20) heads the shop's first tab.
        game.hero.posX = 300;
        game.hero.posY = 80;
        // The merchant NPC 2 talks (as soon as the hero is near); the shop opens after his talk.
        Play.frames(2);
        Play.key(FIRE);
        for (int i = 0; i < 10 && game.talking; i++) {
            Play.key(FIRE);
        }
        for (int i = 0; i < 20 && Game.windowBackdrop == null; i++) {
            Play.frames(1);
        }
        assertTrue(game.shopOpen);
        Play.frames(2);
        // Three rows under the tab strip (13 px each from y 58) show their prices (20, 30, 15) on the right.
        for (int row = 0; row < 3; row++) {
            boolean text = false;
            for (int x = 96; x < 116; x++) {
                for (int y = 58 + row * 13; y < 71 + row * 13; y++) {
                    text |= (Play.screen().getRGB(x, y) & 0xffffff) == 0xffffff;
                }
            }
            assertTrue("row " + row, text);
        }
        int carried = PartyScriptTest.carried(1);
        Play.key(FIRE);
        assertEquals(80, Game.gold);
        assertEquals(carried + 1, PartyScriptTest.carried(1));
        Play.key(LEFT_SOFT);
        Play.key(FIRE);
        assertEquals(100, Game.gold);
        assertEquals(carried, PartyScriptTest.carried(1));
        Play.key(RIGHT_SOFT);
        Play.frames(2);
        assertFalse(game.shopOpen);
        assertNull(Game.windowBackdrop);
    }

    /**
     * /spa/tselect.spa (test data) opens a select window, whose choice no branch takes, then a second
     * one, whose second option a branch takes (setScriptName).
     */
    @Test
    public void eachSelectWindowTakesItsChoiceAndLetsTheMapGo() throws Exception {
        Game game = MainMidlet.theGame;
        toStartMap();
        Game.scriptName = null;
        Game.taskHost.changeMap("/spa/tselect.spa");
        Play.frames(5);
        assertNotNull(Game.windowBackdrop);
        Play.key(FIRE);
        Play.frames(5);
        assertNotNull(Game.windowBackdrop);
        Play.key(-2);
        Play.key(FIRE);
        Play.frames(3);
        assertEquals("second", Game.scriptName);
        assertNull(Game.windowBackdrop);

        game.currentMap = "/spa/0101.spa";
        game.mapChanging = true;
        Play.frames(3);
    }

    @Test
    public void textSplitsAtDelimitersOfAnyLength() throws Exception {
        assertArrayEquals(new String[] {"a", "b", "c"}, TextParser.split("a::b:: c", "::"));
        assertArrayEquals(new int[] {1, 2}, TextParser.splitInts("1, 2", ", "));
    }

    /**
     * /spa/9901.spa (test data): the conditions of a branch must all hold, "!" negates one, and the
     * first branch that holds runs (setScriptName); a second task sees which branch finished. NPC 77,
     * whom the third branch asks about (where he stands, whether he is enabled), is nowhere.
     */
    @Test
    public void aBranchRunsOnlyWhenAllItsConditionsHoldNegatedOnesInverted() throws Exception {
        Game game = MainMidlet.theGame;
        toStartMap();
        Game.scriptName = null;
        Game.scriptFlag = false;
        game.currentMap = "/spa/9901.spa";
        game.mapChanging = true;
        for (int i = 0; i < 10 && Game.scriptName == null; i++) {
            Play.frames(1);
        }
        assertEquals("third", Game.scriptName);
        assertTrue(Game.taskRunner.checkVar(1, 3));
        assertTrue(Game.scriptFlag);

        game.currentMap = "/spa/0101.spa";
        game.mapChanging = true;
        Play.frames(3);
    }
}
