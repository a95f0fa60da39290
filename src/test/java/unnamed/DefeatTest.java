/*
 * Sets the hero on the start map's roaming monster so a battle opens, waits for the party's turn,
 * leaves him at 1 HP and defends, then lets frames run until the monsters' blows stop the game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Fight.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/** Losing every hero ends the game (its own class: the game does not survive it). */
@RunWith(Emu.class)
public class DefeatTest {
    @Test
    public void losingEveryHeroEndsTheGame() throws Exception {
        Play.skipScript();
        Game game = MainMidlet.theGame;
        Monster2 monster = (Monster2) game.triggers.get(0);
        game.hero.posX = monster.posX;
        game.hero.posY = monster.posY;
        awaitPlayerTurn();
        noDodging();
        game.hero.currentHp = 1;
        command(RIGHT);
        // This waits at most 200 frames, and the loop ends as soon as running turns false.
        for (int i = 0; i < 200 && ((Boolean) get(game, "running")).booleanValue(); i++) {
            Play.frames(1);
        }
        assertEquals(8, hero().state);
        assertFalse(((Boolean) get(game, "running")).booleanValue());
    }
}
