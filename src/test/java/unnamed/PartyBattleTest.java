package unnamed;

import static org.junit.Assert.*;
import static unnamed.Fight.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/** A hero brought in by a story script fights in the next battle, with the skill the script taught him. */
@RunWith(Emu.class)
public class PartyBattleTest {
    @Test
    public void addGroupAndAddNpcSkillBringAHeroWithANewSkillIntoBattle() throws Exception {
        Game game = MainMidlet.theGame;
        Play.skipScript();
        // addGroup(1002), addNpcSkill(1002, 3, 1) (PartyScriptTest checks them).
        StoryScriptTest.play("tparty");
        for (int i = 0; i < 20 && Game.currentScript != null; i++) {
            Play.frames(1);
        }
        HeroUnit second = (HeroUnit) game.teamList.get(1);

        // A roaming monster reaches the hero: both heroes are in the battle.
        BattleScene map = game.battle;
        Monster2 monster = (Monster2) game.triggers.get(0);
        monster.posX = game.hero.posX;
        monster.posY = game.hero.posY;
        for (int i = 0; i < 20 && game.battle == map; i++) {
            Play.frames(1);
        }
        BattleScene battle = game.battle;
        assertNotSame(map, battle);
        assertEquals(2, battle.heroes.size);
        assertSame(game.hero, ((EnemySprite) battle.heroes.get(0)).player);
        assertSame(second, ((EnemySprite) battle.heroes.get(1)).player);

        // Hero 1001 defends; then her turn: the skill arm of the command cross opens her skill list, which offers the new skill.
        awaitPlayerTurn();
        command(RIGHT);
        EnemySprite her = (EnemySprite) battle.heroes.get(1);
        for (int i = 0; i < 100 && !(battle.heroes.selection == 1 && menuState() == 5); i++) {
            Play.frames(1);
        }
        for (int i = 0; i < 30 && menuState() != 0; i++) {
            Play.key(FIRE);
        }
        chooseCommand(her, 2, UP);
        waitForHint(Game.skillTable.getDescription(2));
        Play.key(DOWN);
        waitForHint(Game.skillTable.getDescription(3));
        // Chosen, skill 3 is hers to cast; being a support skill, a hero is picked as its target.
        Play.key(FIRE);
        for (int i = 0; i < 10 && her.skillId != 3; i++) {
            Play.frames(1);
        }
        assertEquals(3, her.skillId);
        assertEquals(2, menuState());
    }

    /** Moves the command cross to command (with key) and opens it. */
    private static void chooseCommand(EnemySprite hero, int command, int key) throws Exception {
        for (int i = 0; i < 10 && hero.cmdIndex != command; i++) {
            Play.key(key);
        }
        assertEquals(command, hero.cmdIndex);
        Play.key(FIRE);
    }

    /** Waits until the battle's hint line shows text. */
    private static void waitForHint(String text) throws Exception {
        boolean shown = false;
        for (int i = 0; i < 30 && !shown; i++) {
            Play.frames(1);
            for (int k = 0; k < BattleScene.messageQueue.size; k++) {
                shown |= text.equals(((ImageSprite) BattleScene.messageQueue.get(k)).name);
            }
        }
        assertTrue("hint " + text, shown);
    }
}
