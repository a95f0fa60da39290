package unnamed;

import static org.junit.Assert.*;
import static unnamed.Fight.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/**
 * Battles a story script opens: the headman's talk ends in a real battle (startRealWar), the
 * trainer's in the tutorial battle (teachInitWar ... teachEndWar).
 */
@RunWith(Emu.class)
public class ScriptBattleTest {
    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    /** Stands the hero by NPC id and talks to him: his task starts his story script. */
    static void talkTo(int id) throws Exception {
        Game game = MainMidlet.theGame;
        Actor2 npc = (Actor2) game.npcList.get(game.findNpcIndex(id));
        game.hero.posX = npc.posX;
        game.hero.posY = npc.posY + 16;
        for (int i = 0; i < 10 && Game.currentScript == null; i++) {
            Play.key(FIRE);
            Play.frames(2);
        }
        assertNotNull(Game.currentScript);
    }

    /** Pages through the talk window until the battle comes up. */
    static void talkUntilBattle() throws Exception {
        for (int i = 0; i < 30 && !fighting(); i++) {
            Play.key(FIRE);
            Play.frames(3);
        }
        assertTrue(fighting());
    }

    /** Waits until the talk window shows text id, then pages on until the story script has ended. */
    private static void talkUntilEnd(int textId) throws Exception {
        for (int i = 0; i < 40 && !shows(textId); i++) {
            Play.frames(1);
        }
        assertTrue(shows(textId));
        for (int i = 0; i < 20 && Game.currentScript != null; i++) {
            Play.key(FIRE);
            Play.frames(3);
        }
        assertNull(Game.currentScript);
    }

    private static boolean shows(int textId) {
        int[][] rows = Game.dialogWindow.talkRows;
        return rows != null && rows[rows.length - 1][2] == textId;
    }

    /**
     * Waits until the tutorial asks for a choice in the given menu, ready for keys: the lessons
     * follow each other in different menus, so this fails when the last choice was not taken.
     */
    private static void lesson(int menu) throws Exception {
        for (int i = 0; i < 200 && !(getInt(scene(), "scriptCommand") == 3 && menuState() == menu); i++) {
            Play.frames(1);
        }
        assertEquals(3, getInt(scene(), "scriptCommand"));
        awaitMenu(menu);
        awaitCross();
    }

    /** Waits for a damage number n rising from the unit's place. */
    private static void awaitNumber(Actor unit, int n) throws Exception {
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            ObjectList list = (ObjectList) get(scene(), "projectiles");
            for (int k = 0; k < list.size; k++) {
                // The game's thread changes the list meanwhile.
                ImageSprite s = (ImageSprite) list.get(k);
                shown |= s != null && s.spriteType == -14 && s.number == n && s.homeX == unit.homeX;
            }
            Play.frames(1);
        }
        assertTrue("no " + n + " shown", shown);
    }

    @Test
    public void theHeadmansStoryBattleIsFoughtAndHisTalkGoesOnAfterTheWin() throws Exception {
        Game game = MainMidlet.theGame;
        talkTo(1);
        talkUntilBattle();
        assertEquals(3, game.mode);
        // A story battle keeps the story's music playing.
        assertTrue(scene().storyBattle);
        // /gut/2.gut: startRealWar(1, 2001/2001, 0).
        assertEquals(2, monsters().size);
        assertEquals(2001, monster(0).actor.id);
        assertEquals(2001, monster(1).actor.id);
        // A real battle: the party's turn comes and the player fights it.
        awaitPlayerTurn();
        noDodging();
        winWithAnAttack();
        assertEquals(0, game.mode);
        talkUntilEnd(9);
    }

    @Test
    public void theTrainersTutorialShowsABlowTakesOneAndAsksForEachChoice() throws Exception {
        Game game = MainMidlet.theGame;
        int salves = Game.itemList.size > 0 ? ((int[]) Game.itemList.get(0))[1] : 0;
        talkTo(5);
        talkUntilBattle();
        assertEquals(4, game.mode);
        assertEquals(1, monsters().size);
        // teachAttack: the hero strikes the bandit for 6; teachBeAttacked: he takes 7.
        awaitNumber(monster(0), 6);
        awaitNumber(hero(), 7);
        // teachWarSelectBaseAction(31, 1001, 0): only the attack is taken.
        lesson(0);
        Play.key(RIGHT);
        Play.key(FIRE);
        assertEquals(3, getInt(scene(), "scriptCommand"));
        assertEquals(0, menuState());
        Play.key(LEFT);
        Play.key(FIRE);
        // teachWarSetObject(32, 2001)
        lesson(1);
        Play.key(FIRE);
        // The skill command, skill row 0, the bandit.
        lesson(0);
        Play.key(UP);
        Play.key(FIRE);
        lesson(6);
        Play.key(FIRE);
        lesson(1);
        Play.key(FIRE);
        // The item command, the wound salve, the hero himself.
        lesson(0);
        Play.key(LEFT);
        Play.key(FIRE);
        lesson(4);
        Play.key(FIRE);
        lesson(2);
        Play.key(FIRE);
        // teachEndWar: back on the map, where the trainer has the last word.
        for (int i = 0; i < 100 && fighting(); i++) {
            Play.frames(1);
        }
        assertFalse(fighting());
        Play.frames(1);
        assertEquals(0, game.mode);
        talkUntilEnd(38);
        // The salve he lent for the lesson is his again.
        assertEquals(salves, Game.itemList.size > 0 ? ((int[]) Game.itemList.get(0))[1] : 0);
    }
}
