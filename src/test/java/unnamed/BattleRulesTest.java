package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/**
 * The rules a battle rests on: elements, criticals and defending, damage, statuses and their
 * effect each turn. They run on a battle scene of their own, hero 1001 against two bandits 2001,
 * beside the running game (which stays on its map).
 */
@RunWith(Emu.class)
public class BattleRulesTest {
    private BattleScene scene;
    private EnemySprite hero;
    private BattleActor bandit;

    @Before
    public void buildAScene() throws Exception {
        Play.skipScript();
        Game.frozen = true;
        HeroUnit unit = new HeroUnit(1001, 0, 0, 0);
        unit.recalcStats();
        unit.learnSkills();
        unit.createSprite(3);
        ObjectList party = new ObjectList();
        party.add(unit);
        ObjectList monsters = new ObjectList();
        monsters.add(new Monster(2001));
        monsters.add(new Monster(2001));
        scene = new BattleScene(MainMidlet.theGame);
        scene.setup(Tools.loadImage("/map/b1.png"), party, monsters);
        hero = (EnemySprite) ((ObjectList) Fight.get(scene, "heroes")).get(0);
        bandit = (BattleActor) ((ObjectList) Fight.get(scene, "monsters")).get(0);
    }

    private int element(Actor attacker, Actor defender, boolean skill) throws Throwable {
        return ((Integer) Fight.call(scene, "getElementBonus", new Class[] {Actor.class, Actor.class, boolean.class},
                new Object[] {attacker, defender, Boolean.valueOf(skill)})).intValue();
    }

    private static int hitMultiplier(Actor attacker, Actor defender) throws Throwable {
        return ((Integer) Fight.call(null, "rollHitMultiplier", new Class[] {Actor.class, Actor.class},
                new Object[] {attacker, defender})).intValue();
    }

    private int damage(Actor attacker, Actor defender) throws Throwable {
        return ((Integer) Fight.call(scene, "calcDamage", new Class[] {Actor.class, Actor.class},
                new Object[] {attacker, defender})).intValue();
    }

    private static void inflict(int status, Actor unit) throws Throwable {
        Fight.call(null, "applyStatusValues", new Class[] {int.class, Actor.class}, new Object[] {new Integer(status), unit});
    }

    /** One turn of the unit's status, and the damage it queued. */
    private int nextTurn(Actor unit) throws Throwable {
        unit.pendingHit = 0;
        unit.turnDone = false;
        Fight.call(scene, "advanceStatusEffects", new Class[] {Actor.class}, new Object[] {unit});
        return unit.pendingHit;
    }

    @Test
    public void elementsGoRoundACycleOfAdvantage() throws Throwable {
        // 1 beats 2, 2 beats 5, 5 beats 3, 3 beats 4, 4 beats 1: 120 %, and 85 % the other way.
        int[][] beats = {{1, 2}, {2, 5}, {5, 3}, {3, 4}, {4, 1}};
        for (int k = 0; k < beats.length; k++) {
            hero.player.element = beats[k][0];
            bandit.actor.element = beats[k][1];
            assertEquals(120, element(hero, bandit, false));
            assertEquals(85, element(bandit, hero, false));
        }
        bandit.actor.element = 4;
        assertEquals(100, element(hero, bandit, false));
        hero.player.element = 7;
        assertEquals(100, element(hero, bandit, false));
        // A skill strikes with its own element: fireball (skill 2) is element 1, which beats 2.
        hero.skillId = 2;
        bandit.actor.element = 2;
        assertEquals(120, element(hero, bandit, true));
        assertEquals(100, element(hero, bandit, false));
        // Monster 3005 overrides the elements, attacking or attacked.
        bandit.actor.id = 3005;
        assertEquals(120, element(bandit, hero, false));
        assertEquals(85, element(hero, bandit, true));
    }

    @Test
    public void criticalsStrikeHalfAgainAtMostHalfTheTimeAndDefendingHalvesEveryBlow() throws Throwable {
        bandit.defending = true;
        bandit.critical = true;
        assertEquals(50, hitMultiplier(hero, bandit));
        assertFalse(bandit.critical);
        bandit.defending = false;
        bandit.critical = true;
        assertEquals(150, hitMultiplier(hero, bandit));
        // The chance is 5 % per time the attacker's attack goes into the defender's.
        hero.player.attackPower = 0;
        for (int i = 0; i < 100; i++) {
            bandit.critical = false;
            assertEquals(100, hitMultiplier(hero, bandit));
        }
        // ... and no more than 50 %.
        hero.player.attackPower = 1000;
        bandit.actor.attackPower = 1;
        int criticals = 0;
        for (int i = 0; i < 400; i++) {
            bandit.critical = false;
            if (hitMultiplier(hero, bandit) == 150) {
                criticals++;
            }
        }
        assertTrue(criticals > 120 && criticals < 280);
    }

    @Test
    public void damageComesFromAttackAgainstDefenceBySkillPowerAndElement() throws Throwable {
        // No criticals: the bandit's attack dwarfs the hero's.
        bandit.actor.attackPower = 1000;
        hero.maxHits = 1;
        // A normal attack: (attack 18 - defence 4) * 50 %.
        hero.actionType = 1;
        assertEquals(7, damage(hero, bandit));
        // An auto battle keeps a critical set before the blow for that blow alone.
        scene.autoBattle = true;
        bandit.critical = true;
        assertEquals(10, damage(hero, bandit));
        assertEquals(7, damage(hero, bandit));
        scene.autoBattle = false;
        // Skill 1 (physical) at level 1: 150 + 10 per level = 160 % of 14.
        hero.actionType = 2;
        hero.skillId = 1;
        hero.skillLevel = 1;
        assertEquals(22, damage(hero, bandit));
        // Monster 3003 takes 1 while another monster stands behind it.
        bandit.actor.id = 3003;
        assertEquals(1, damage(hero, bandit));
        bandit.actor.id = 2001;
        // A blow never does less than 1.
        hero.actionType = 1;
        bandit.actor.defensePower = 100;
        assertEquals(1, damage(hero, bandit));
        // Skill 2 (magic) burns the target on its last hit: its status chance is 100 %.
        hero.actionType = 3;
        hero.skillId = 2;
        damage(hero, bandit);
        assertEquals(4, bandit.status);
    }

    @Test
    public void aSkillOnTheCastersAttackGivesHimATenthOfItsAmountAsProgress() throws Throwable {
        // Skill 3 at level 1 heals 40 + 8 % of the caster's attack: 96 of 200.
        hero.player.skillList.clear();
        hero.player.skillList.add(new int[] {3, 1, 0});
        hero.player.skillList.selection = 0;
        hero.skillId = 3;
        hero.player.attackPower = 200;
        Fight.call(scene, "applySkill", new Class[] {boolean.class, Actor.class, Actor.class},
                new Object[] {Boolean.FALSE, hero, hero});
        assertEquals(96, hero.healPending);
        assertEquals(9, ((int[]) hero.player.skillList.get(0))[2]);
    }

    @Test
    public void theShakenBackgroundEasesBackToRest() throws Throwable {
        BattleScene.shaking = false;
        BattleScene.shakeY = -5;
        for (int i = 0; i < 3; i++) {
            Fight.call(null, "updateShake", new Class[0], new Object[0]);
        }
        assertEquals(0, BattleScene.shakeY);
    }

    @Test
    public void statusesHurtOrHoldTheirVictimTurnByTurnUntilTheyWearOff() throws Throwable {
        // Bleeding: 3, 6, 9 and 12 % of max HP (120), then healthy (status 7).
        inflict(1, hero);
        assertEquals(1, hero.status);
        assertEquals(3, nextTurn(hero));
        assertEquals(7, nextTurn(hero));
        assertEquals(10, nextTurn(hero));
        assertEquals(14, nextTurn(hero));
        assertEquals(7, hero.status);
        // Poison: 1 a turn, and it does not wear off.
        inflict(2, hero);
        for (int i = 0; i < 5; i++) {
            assertEquals(1, nextTurn(hero));
        }
        assertEquals(2, hero.status);
        // Burning: 2 % of max HP for three turns, defence down 30 % meanwhile.
        inflict(4, hero);
        assertEquals(-BattleScene.scaleByPercent(hero.getDefense(), 30), hero.speedBonus);
        for (int i = 0; i < 3; i++) {
            assertEquals(2, nextTurn(hero));
        }
        assertEquals(7, hero.status);
        // Frostbite (three turns) and paralysis (two) make the victim lose its turns.
        inflict(3, bandit);
        for (int i = 0; i < 3; i++) {
            assertEquals(3, bandit.status);
            nextTurn(bandit);
            assertTrue(bandit.turnDone);
        }
        assertEquals(7, bandit.status);
        inflict(5, bandit);
        for (int i = 0; i < 2; i++) {
            nextTurn(bandit);
            assertTrue(bandit.turnDone);
        }
        assertEquals(7, bandit.status);
        nextTurn(bandit);
        assertFalse(bandit.turnDone);
    }
}
