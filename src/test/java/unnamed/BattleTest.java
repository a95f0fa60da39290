package unnamed;

import static org.junit.Assert.*;
import static unnamed.Fight.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/** The battle as the player meets it: the encounter, the command cross, the monsters' turn, the win. */
@RunWith(Emu.class)
public class BattleTest {
    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    /** The start map's roaming monster, shown again if an earlier battle hid it. */
    private static Monster2 roamer() {
        Monster2 monster = (Monster2) MainMidlet.theGame.triggers.get(0);
        monster.hidden = false;
        monster.blinking = false;
        return monster;
    }

    /** Walks the hero into the roaming monster from 24 px to its left. */
    private static void walkIntoRoamer() throws Exception {
        Game game = MainMidlet.theGame;
        Monster2 monster = roamer();
        game.hero.posX = monster.posX - 24;
        game.hero.posY = monster.posY;
        game.keyPressed(RIGHT);
        for (int i = 0; i < 40 && !fighting(); i++) {
            Play.frames(1);
        }
        game.keyReleased(RIGHT);
    }

    /** A battle at the party's turn, everyone healthy, at full strength and hitting what he aims at. */
    private static void atPlayersTurn() throws Exception {
        if (!fighting()) {
            walkIntoRoamer();
        }
        awaitPlayerTurn();
        HeroUnit hero = MainMidlet.theGame.hero;
        hero.currentHp = hero.maxHp;
        hero.currentMp = hero.maxMp;
        heal(hero());
        for (int i = 0; i < monsters().size; i++) {
            monster(i).actor.currentHp = monster(i).actor.maxHp;
            heal(monster(i));
        }
        noDodging();
    }

    /** Clears the statuses a critical blow may have left (status 7 is healthy). */
    private static void heal(Actor unit) {
        unit.status = 7;
        unit.statusValues = new int[5][];
        unit.speedBonus = 0;
    }

    @Test
    public void walkingIntoARoamingMonsterOpensTheBattleAgainstTheMapsMonsters() throws Exception {
        if (fighting()) {
            for (int i = 0; i < monsters().size; i++) {
                monster(i).actor.currentHp = 0;
            }
            awaitMap();
        }
        Game game = MainMidlet.theGame;
        BattleScene before = game.battle;
        walkIntoRoamer();
        assertTrue(fighting());
        // The battle fades in (from black, 8 alpha a frame) before it goes on.
        Play.frames(1);
        for (int i = 0; i < 30; i++) {
            assertTrue(game.transitioning);
            assertEquals(0, phase());
            Play.frames(1);
        }
        assertNotSame(before, game.battle);
        assertTrue(((Monster2) game.triggers.get(0)).hidden);
        // Map 0101's row of map.att: 2001/2001.
        assertEquals(2, monsters().size);
        assertEquals(2001, monster(0).actor.id);
        assertEquals(2001, monster(1).actor.id);
        assertSame(game.hero, hero().player);
        awaitPlayerTurn();
    }

    @Test
    public void attackHitsTheChosenTargetAndThenTheMonstersStrikeBack() throws Exception {
        atPlayersTurn();
        HeroUnit hero = MainMidlet.theGame.hero;
        command(0);
        awaitMenu(1);
        Play.key(DOWN);
        Play.key(FIRE);
        awaitMonstersTurn();
        assertEquals(40, monster(0).actor.currentHp);
        assertTrue(monster(1).actor.currentHp < 40);
        // Each monster takes its turn, then the party's turn comes back.
        awaitPlayerTurn();
        assertTrue(hero.currentHp <= hero.maxHp - 2 * 7);
    }

    @Test
    public void defendingEndsTheTurnWithTheHeroOnGuard() throws Exception {
        atPlayersTurn();
        command(RIGHT);
        awaitMonstersTurn();
        assertTrue(hero().defending);
        assertEquals(40, monster(0).actor.currentHp);
        assertEquals(40, monster(1).actor.currentHp);
    }

    @Test
    public void aSkillFromTheCrossStrikesTheChosenMonsterAndCostsMp() throws Exception {
        atPlayersTurn();
        HeroUnit hero = MainMidlet.theGame.hero;
        command(UP);
        awaitMenu(6);
        Play.key(FIRE);
        awaitMenu(1);
        Play.key(FIRE);
        awaitMonstersTurn();
        assertTrue(monster(0).actor.currentHp < 40);
        assertEquals(40, monster(1).actor.currentHp);
        assertEquals(hero.maxMp - Game.skillTable.getMpCost(1, 1), hero.currentMp);
    }

    @Test
    public void anItemFromTheCrossHealsTheChosenHeroAndIsUsedUp() throws Exception {
        atPlayersTurn();
        HeroUnit hero = MainMidlet.theGame.hero;
        while (Game.itemList.size > 0) {
            Game.itemList.removeAtShift(0);
        }
        Game.addItem(1, 2);
        hero.currentHp = 50;
        command(LEFT);
        awaitMenu(4);
        Play.key(FIRE);
        awaitMenu(2);
        Play.key(FIRE);
        awaitMonstersTurn();
        // Item 1 heals 50, once.
        assertEquals(100, hero.currentHp);
        assertEquals(1, ((int[]) Game.itemList.get(0))[1]);
    }

    /** The shop command (down) opens shop 1 over the battle, which waits while it is open. */
    @Test
    public void theShopCommandOpensTheShopOverTheWaitingBattle() throws Exception {
        atPlayersTurn();
        Game game = MainMidlet.theGame;
        Game.gold = 100;
        while (Game.itemList.size > 0) {
            Game.itemList.removeAtShift(0);
        }
        command(DOWN);
        assertTrue(game.shopOpen);
        Object time = get(scene(), "elapsedTime");
        // Item 1 (price 20) heads the shop's first tab; the battle's item list has it.
        Play.key(FIRE);
        assertEquals(80, Game.gold);
        assertArrayEquals(new int[] {1, 1}, (int[]) Game.itemList.get(0));
        assertEquals(time, get(scene(), "elapsedTime"));
        Play.key(-7);
        assertFalse(game.shopOpen);
        // The command cross is back: defend.
        command(RIGHT);
        awaitMonstersTurn();
    }

    /** A monster from id 3006 on with no skill turns to stone, and the battle says so in a box over it. */
    @Test
    public void aMonstersMessageShowsInABoxOverTheBattle() throws Exception {
        atPlayersTurn();
        monster(0).scripted = true;
        monster(0).actor.id = 3006;
        command(RIGHT);
        boolean shown = false;
        for (int i = 0; i < 200 && !shown; i++) {
            Play.frames(1);
            // The fill of the message box, above its text.
            shown = (Play.screen().getRGB(64, 71) & 0xffffff) == 0x3a1e08;
        }
        assertTrue(shown);
        for (int i = 0; i < monsters().size; i++) {
            monster(i).actor.currentHp = 0;
        }
        awaitMap();
    }

    @Test
    public void winningReturnsToTheMapWithExpAndGold() throws Exception {
        atPlayersTurn();
        Game game = MainMidlet.theGame;
        HeroUnit hero = game.hero;
        int gold = Game.gold;
        int exp = hero.expPoints;
        int level = hero.level;
        int coins = game.battle.coinCount;
        assertTrue(coins > 0);
        // Six rewards more than the drops come on pages of four; no key is pressed, and each page,
        // the last one too, waits its turn.
        ObjectList rewards = (ObjectList) get(scene(), "itemDrops");
        int[] ids = {1, 2, 3, 4, 101, 131};
        for (int i = 0; i < ids.length; i++) {
            rewards.add(new int[] {ids[i], 1});
        }
        monster(1).actor.currentHp = 0;
        monster(0).actor.currentHp = 1;
        command(0);
        awaitMenu(1);
        Play.key(FIRE);
        for (int i = 0; i < 200 && !(phase() == 3 && getInt(scene(), "stage") == 2 && rewards.selection == rewards.size); i++) {
            Play.frames(1);
        }
        Play.frames(5);
        assertEquals(3, phase());
        awaitMap();
        // The battle faded out before the map came back.
        assertTrue(game.transitionStep > 20);
        assertEquals(10, Game.nextScene);
        assertEquals(gold + coins, Game.gold);
        assertTrue(hero.level > level || hero.expPoints > exp);
        assertTrue(Game.gameMap.objects.indexOf(hero) >= 0);
        // The map runs again: the hero walks.
        int x = hero.posX;
        game.keyPressed(LEFT);
        Play.frames(3);
        game.keyReleased(LEFT);
        assertTrue(hero.posX < x);
    }
}
