package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dream.MainMidlet;

/** The story-script commands for items, equipment and the party, each run from a test story script. */
@RunWith(Emu.class)
public class PartyScriptTest {
    @Before
    public void skipOpening() throws Exception {
        Play.skipScript();
    }

    /** How many of item id the bag (consumables, or equipment from id 100 on) holds. */
    static int carried(int id) {
        ObjectList bag = id >= 100 ? Game.equipmentItems : Game.itemList;
        for (int i = 0; i < bag.size; i++) {
            if (((int[]) bag.get(i))[0] == id) {
                return ((int[]) bag.get(i))[1];
            }
        }
        return 0;
    }

    private static boolean hasRow(ObjectList bag, int id) {
        for (int i = 0; i < bag.size; i++) {
            if (((int[]) bag.get(i))[0] == id) {
                return true;
            }
        }
        return false;
    }

    private static HeroUnit member(int id) {
        ObjectList team = MainMidlet.theGame.teamList;
        for (int i = 0; i < team.size; i++) {
            if (((HeroUnit) team.get(i)).id == id) {
                return (HeroUnit) team.get(i);
            }
        }
        return null;
    }

    @Test
    public void addItemAndRemoveItemFillAndEmptyTheBags() throws Exception {
        int potions = carried(1);
        int swords = carried(101);
        StoryScriptTest.play("tbag");
        // addItem(1, 3), addItem(101, 1), addItem(1, 2): consumables stack in one row, equipment goes to its own bag.
        for (int i = 0; i < 10 && carried(1) != potions + 5; i++) {
            Play.frames(1);
        }
        assertEquals(potions + 5, carried(1));
        assertEquals(swords + 1, carried(101));
        assertFalse(hasRow(Game.equipmentItems, 1));
        assertFalse(hasRow(Game.itemList, 101));
        // removeItem(1, 4), removeItem(101, 1): what is left of the potions stays, the sword's row goes.
        for (int i = 0; i < 20 && carried(1) != potions + 1; i++) {
            Play.frames(1);
        }
        Play.frames(1);
        assertEquals(potions + 1, carried(1));
        assertEquals(swords, carried(101));
        assertEquals(swords > 0, hasRow(Game.equipmentItems, 101));
    }

    @Test
    public void equipItemRaisesTheHerosAttackAndUnEquipItemTakesItOff() throws Exception {
        HeroUnit hero = MainMidlet.theGame.hero;
        int attack = hero.attackPower;
        int defence = hero.magicPower;
        int swords = carried(101);
        StoryScriptTest.play("tequip");
        // addItem(101, 1), equipItem(1001, 101): the sword leaves the bag for his weapon slot, attack + 8.
        for (int i = 0; i < 10 && hero.equipment[0] != 101; i++) {
            Play.frames(1);
        }
        assertEquals(101, hero.equipment[0]);
        assertEquals(attack + 8, hero.attackPower);
        assertEquals(defence, hero.magicPower);
        assertEquals(swords, carried(101));
        // unEquipItem(1001, 101): back in the bag, the slot empty, attack as before.
        for (int i = 0; i < 20 && hero.equipment[0] == 101; i++) {
            Play.frames(1);
        }
        assertEquals(-1, hero.equipment[0]);
        assertEquals(attack, hero.attackPower);
        assertEquals(swords + 1, carried(101));
        // An item the equipment table has no row for gives nothing, put on or taken off.
        Game.equipTable.equip(999, hero);
        assertEquals(999, hero.equipment[0]);
        Game.equipTable.equip(-1, hero);
        assertEquals(-1, hero.equipment[0]);
        assertEquals(attack, hero.attackPower);
    }

    @Test
    public void heroesWearOnlyWhatSuitsThemAndRemoveGroupSendsTheSecondAway() throws Exception {
        Game game = MainMidlet.theGame;
        HeroUnit hero = game.hero;
        int[] worn = {hero.equipment[0], hero.equipment[1], hero.equipment[2]};
        int defence = hero.magicPower;
        StoryScriptTest.play("tsuit");
        // addGroup(1002): she joins; her weapon class is 2 and she is recruitable.
        for (int i = 0; i < 10 && member(1002) == null; i++) {
            Play.frames(1);
        }
        HeroUnit second = member(1002);
        assertNotNull(second);
        assertEquals(2, game.teamList.size);
        // Sword 101 (class 1) does not suit her; leather 132 (for recruitable heroes) does, and cloth
        // 131 (for heroes who are not) does not take its place; 132 does not suit hero 1001.
        for (int i = 0; i < 10 && second.equipment[1] != 132; i++) {
            Play.frames(1);
        }
        Play.frames(2);
        assertEquals(-1, second.equipment[0]);
        assertEquals(132, second.equipment[1]);
        // Her defence 10 (hero table) + 4 (leather, equipment table).
        assertEquals(10 + 4, second.magicPower);
        assertEquals(worn[0] + "," + worn[1] + "," + worn[2], hero.equipment[0] + "," + hero.equipment[1] + "," + hero.equipment[2]);
        assertEquals(defence, hero.magicPower);
        // removeGroup(1002): the party is the hero alone again.
        for (int i = 0; i < 20 && member(1002) != null; i++) {
            Play.frames(1);
        }
        assertNull(member(1002));
        assertEquals(1, game.teamList.size);
        assertSame(hero, game.teamList.get(0));
        // Ids below 1001 read their stat and name rows by the id itself: row 0 is hero 1001's.
        assertEquals(hero.name, new HeroUnit(0, 0, 0, 0).name);
    }
}
