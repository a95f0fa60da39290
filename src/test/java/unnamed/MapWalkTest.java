package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

@RunWith(Emu.class)
public class MapWalkTest {
    private static final int RIGHT = -4;
    private static final int DOWN = -2;
    private static final int UP = -1;
    private static final int LEFT = -3;

    private static void hold(int keyCode, int frames) throws InterruptedException {
        MainMidlet.theGame.keyPressed(keyCode);
        Play.frames(frames);
        MainMidlet.theGame.keyReleased(keyCode);
        Play.frames(2);
    }

    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    /** Sets the collision cell (col, row) of the current map; returns what it held. */
    private static int collision(int col, int row, int value) throws Exception {
        int[] cells = ((int[][]) Fight.get(Game.gameMap.tiles, "tileData"))[1];
        int at = row * Game.gameMap.tiles.getColumnCount(1) + col;
        int old = cells[at];
        cells[at] = value;
        return old;
    }

    /** Sets each {col, row, value} cell; returns the values they held, in the same form. */
    private static int[][] collisions(int[][] cells) throws Exception {
        int[][] old = new int[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            old[i] = new int[] {cells[i][0], cells[i][1], collision(cells[i][0], cells[i][1], cells[i][2])};
        }
        return old;
    }

    private static int distance(Actor2 a, Actor2 b) {
        return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
    }

    @Test
    public void theArrowKeysWalkTheHeroUntilAWallStopsHim() throws Exception {
        Game game = MainMidlet.theGame;
        assertEquals("/map/0101.map", Game.gameMap.mapName);
        assertTrue(Game.gameMap.objects.indexOf(game.hero) >= 0);
        game.hero.posX = 250;
        game.hero.posY = 100;
        int x = game.hero.posX;
        hold(RIGHT, 3);
        assertTrue(game.hero.posX > x);
        assertEquals(2, game.hero.facing);
        // The start map's outer wall is its top row of tiles, y 0 to 15.
        hold(UP, 30);
        int stopped = game.hero.posY;
        hold(UP, 5);
        assertEquals(stopped, game.hero.posY);
        assertTrue(stopped > 16 && stopped < 32);
    }

    @Test
    public void aBlockingNpcStopsTheHeroWhereverHeStandsInTheList() throws Exception {
        Game game = MainMidlet.theGame;
        game.hero.posX = 250;
        game.hero.posY = 100;
        Monster2 blocker = new Monster2();
        blocker.flags = 17;
        blocker.posX = 262;
        blocker.posY = 100;
        game.npcList.insert(0, blocker);
        boolean free = Game.gameMap.canMove(game.hero, 4, 2, 12, 5);
        game.npcList.remove(blocker);
        assertFalse(free);
    }

    @Test
    public void walkingLeftIntoAWallTheHeroSlidesTowardItsNearerEnd() throws Exception {
        Game game = MainMidlet.theGame;
        // A wall in column 12 from row 14 down to row 17, open above; the hero stands in column 13, row
        // 14, away from the villagers.
        int[][] old = collisions(new int[][] {{12, 13, 0}, {12, 14, 1}, {12, 15, 1}, {12, 16, 1}, {12, 17, 1},
                {13, 12, 0}, {13, 13, 0}, {13, 14, 0}, {13, 15, 0}});
        game.hero.posX = 216;
        game.hero.posY = 232;
        hold(LEFT, 2);
        int y = game.hero.posY;
        collisions(old);
        assertTrue("slid to " + y, y < 232);
    }

    @Test
    public void aRouteIsFoundAgainAfterASearchThatFoundNone() throws Exception {
        Game game = MainMidlet.theGame;
        // The hero's tile (5, 5) and the one right of it, walled in: no route leads out.
        int[][] old = collisions(new int[][] {{4, 5, 1}, {7, 5, 1}, {5, 4, 1}, {6, 4, 1}, {5, 6, 1}, {6, 6, 1},
                {5, 5, 0}, {6, 5, 0}});
        game.hero.posX = 88;
        game.hero.posY = 88;
        Game.routeTo(game.hero, 9, 5, 3);
        ObjectList none = game.hero.route;
        // The walls gone, the tile right is one step away.
        collisions(new int[][] {{4, 5, 0}, {7, 5, 0}, {5, 4, 0}, {6, 4, 0}, {5, 6, 0}, {6, 6, 0}});
        Game.routeTo(game.hero, 6, 5, 3);
        ObjectList route = game.hero.route;
        game.hero.route = null;
        collisions(old);
        assertNull(none);
        assertEquals(1, route.size);
        assertArrayEquals(new int[] {6, 5}, (int[]) route.get(0));
    }

    /** /spa/tfill.spa (test data) loads map 0102fill, whose empty layer 3 is filled dark red (RGB565 0xf800). */
    @Test
    public void aLayerWithABackgroundColourFillsTheView() throws Exception {
        Game game = MainMidlet.theGame;
        game.currentMap = "/spa/tfill.spa";
        game.mapChanging = true;
        for (int i = 0; i < 20 && !"/map/0102fill.map".equals(Game.gameMap.mapName); i++) {
            Play.frames(1);
        }
        Play.frames(10);
        int camera = GameMap.cameraX;
        int left = Play.screen().getRGB(2, 100) & 0xffffff;
        int right = Play.screen().getRGB(125, 100) & 0xffffff;
        game.currentMap = "/spa/0101.spa";
        game.mapChanging = true;
        Play.frames(3);
        assertTrue(camera > 0);
        assertEquals("1f0000 1f0000", Integer.toHexString(left) + " " + Integer.toHexString(right));
    }

    /**
     * Each sheet takes its own images out of the shared cache; an image that is missing is left out of it;
     * a sheet file cut short fails its load.
     */
    @Test
    public void aSheetReleasesItsOwnImagesAndLoadsWithoutAMissingOne() throws Exception {
        SpriteSheet cursor = new SpriteSheet("/UI/cursor.j10");
        SpriteSheet button = new SpriteSheet("/UI/buttom.j10");
        java.util.Hashtable cache = (java.util.Hashtable) Fight.get(cursor, "imageCache");
        cursor.release();
        assertFalse(cache.containsKey("/UI/cursor.png"));
        assertTrue(cache.containsKey("/UI/buttom.png"));
        // /UI/tnopng.j10 (test data) names an image no file holds.
        new SpriteSheet("/UI/tnopng.j10");
        // /UI/tcut.j10 (test data) is the cursor sheet's first 40 bytes.
        try {
            new SpriteSheet("/UI/tcut.j10");
            fail("a sheet cut short loaded");
        } catch (RuntimeException e) {
            assertEquals("/UI/tcut.j10", e.getMessage());
        }
    }

    @Test
    public void theCameraFollowsTheHeroAcrossTheMap() throws Exception {
        Game game = MainMidlet.theGame;
        assertTrue(Game.gameMap.mapPixelWidth > 128 && Game.gameMap.mapPixelHeight > Game.screenHeight);
        game.hero.posX = 100;
        game.hero.posY = 160;
        Play.frames(2);
        int cameraX = GameMap.cameraX;
        int cameraY = GameMap.cameraY;
        hold(RIGHT, 25);
        assertTrue(GameMap.cameraX > cameraX);
        hold(DOWN, 20);
        assertTrue(GameMap.cameraY > cameraY);
        int screenX = game.hero.posX - GameMap.cameraX;
        int screenY = game.hero.posY - GameMap.cameraY;
        assertTrue(screenX > 0 && screenX < 128 && screenY > 0 && screenY < Game.screenHeight);
        // The camera jumps from the right edge of the map back to the left one, whose wall shows.
        game.hero.posX = 300;
        game.hero.posY = 100;
        Play.frames(2);
        game.hero.posX = 20;
        Play.frames(2);
        int wall = Play.screen().getRGB(2, 60) & 0xffffff;
        game.hero.posX = 100;
        Play.frames(2);
        assertEquals("7a7a7a", Integer.toHexString(wall));
    }

    @Test
    public void aRoamingMonsterWandersAndChasesTheHeroWhenHeComesNear() throws Exception {
        Game game = MainMidlet.theGame;
        assertEquals(1, game.triggers.size);
        Monster2 monster = (Monster2) game.triggers.get(0);
        assertTrue(Game.gameMap.objects.indexOf(monster) >= 0);
        int x = monster.posX;
        int y = monster.posY;
        for (int i = 0; i < 100 && monster.posX == x && monster.posY == y; i++) {
            Play.frames(1);
        }
        assertFalse(monster.posX == x && monster.posY == y);

        game.hero.posX = monster.posX + 24;
        game.hero.posY = monster.posY + 8;
        int before = distance(monster, game.hero);
        Play.frames(6);
        assertEquals(15, monster.state);
        assertTrue(distance(monster, game.hero) < before);
        // It hides, so that no battle starts under the tests that follow.
        monster.hide();
    }
}
