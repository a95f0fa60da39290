package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

@RunWith(Emu.class)
public class MapWalkTest {
    private static final int RIGHT = -4;
    private static final int DOWN = -2;

    private static void hold(int keyCode, int frames) throws InterruptedException {
        MainMidlet.theGame.keyPressed(keyCode);
        Play.frames(frames);
        MainMidlet.theGame.keyReleased(keyCode);
        Play.frames(2);
    }

    private static int distance(Actor2 a, Actor2 b) {
        return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
    }

    @Test
    public void theArrowKeysWalkTheHeroUntilAWallStopsHim() throws Exception {
        Game game = MainMidlet.theGame;
        assertEquals("/map/0101.map", Game.gameMap.mapName);
        assertTrue(Game.gameMap.objects.indexOf(game.hero) >= 0);
        int x = game.hero.posX;
        hold(RIGHT, 3);
        assertTrue(game.hero.posX > x);
        assertEquals(2, game.hero.maxMp);
        hold(RIGHT, 120);
        int stopped = game.hero.posX;
        hold(RIGHT, 5);
        assertEquals(stopped, game.hero.posX);
        assertTrue(stopped < Game.gameMap.mapPixelWidth - 16);
    }

    @Test
    public void theCameraFollowsTheHeroAcrossTheMap() throws Exception {
        Game game = MainMidlet.theGame;
        assertTrue(Game.gameMap.mapPixelWidth > 128 && Game.gameMap.mapPixelHeight > Game.screenHeight);
        hold(DOWN, 60);
        hold(RIGHT, 60);
        assertTrue(GameMap.cameraX > 0);
        assertTrue(GameMap.cameraY > 0);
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
