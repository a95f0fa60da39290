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
        assertEquals(2, game.hero.maxMp);
        // The start map's outer wall is its top row of tiles, y 0 to 15.
        hold(UP, 30);
        int stopped = game.hero.posY;
        hold(UP, 5);
        assertEquals(stopped, game.hero.posY);
        assertTrue(stopped > 16 && stopped < 32);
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
        assertEquals(15, monster.attack);
        assertTrue(distance(monster, game.hero) < before);
    }
}
