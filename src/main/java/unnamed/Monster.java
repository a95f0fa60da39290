/*
 * Builds one enemy from its STATS_SIZE-value row in Game.monsterData and derives its level,
 * element, sprite sheet, skills, boss flag and display name from that row. The reward methods read
 * the same row: experience comes from level and reward type, gold from a min–max range, and drops
 * from five (item id, rate) pairs. Game buffs 2 and 3 raise those rewards. The index constants lay
 * the row out after Actor2.baseIndex, so they must keep their order and stay below STATS_SIZE.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor2 {

	public String monsterName;

	public boolean boss;

	public short stats[];

	public static int skillSlots = 3;

	public static int levelIndex = Actor2.baseIndex + 1;

	public static int spriteFlagIndex = levelIndex + 1;

	public static int bossFlagIndex = spriteFlagIndex + 1;

	public static int skillBase = bossFlagIndex + 1;

	public static int rewardTypeIndex = skillBase + skillSlots * 2;

	public static int goldMinIndex = rewardTypeIndex + 1;

	public static int goldMaxIndex = goldMinIndex + 1;

	public static int unusedIndex = goldMaxIndex + 1;

	public static int dropTableIndex = unusedIndex + 1;

	public static int STATS_SIZE = 29;

	static {
		String[][] bossNames = {
				{ "mon_mifeng001", "1" }, { "bet", "4" }, { "mon_xie001", "7" },
				{ "mon_she", "10" }, { "wolf", "12" }, { "mon_heiyiren001", "14" },
				{ "mon_mingjiang001", "14" }, { "mon_shanzei001", "16" },
				{ "mon_shanzeiwang001", "16" }, { "mon_mutouren", "19" },
				{ "mon_shouhushou", "20" }

		};
	}

	public Monster(int monsterId) {
		// Rows are scanned in steps of STATS_SIZE, with the id in each row's first value. A later
		// row with the same id overwrites an earlier copy. When no row matches, stats stays null
		// and the next stat read throws.
		for (int i = 0; i < Game.monsterData.length / STATS_SIZE; i++) {
			if (Game.monsterData[i * STATS_SIZE] == monsterId) {
				stats = new short[STATS_SIZE];
				for (int j = 0; j < STATS_SIZE; j++)
					stats[j] = Game.monsterData[i * STATS_SIZE + j];
			}
		}
		// initialize matches names against the monster id.
		id = monsterId;
		level = stats[levelIndex];
		element = stats[this.slotElement];
		if (stats[spriteFlagIndex] != 0) {
			sprites = new FrameAnimator(new SpriteSheet("/enemy/"
					+ Game.monsterFileName(monsterId, state) + ".j10"));
		} else {
			sprites = new FrameAnimator(new SpriteSheet("/enemy/"
					+ Game.monsterFileName(monsterId, state) + ".j10"));
		}
		initialize();
	}

	public Monster() {
	}

	/**
	 * Must run after stats is filled. Names come from Game.monsterNames read as triples whose
	 * first entry is the name and second the id as text. The last matching triple wins, and an
	 * unmatched id gets a fixed default name.
	 */
	private void initialize() {
		super.loadStats(stats);
		loadSkills();
		checkBoss();
		for (int m = 0; m < Game.monsterNames.length / 3; m++) {
			if (Integer.parseInt(Game.monsterNames[m * 3 + 1]) == id) {
				monsterName = Game.monsterNames[m * 3];
			}
		}
		if (monsterName == null) {
			monsterName = "无名怪物";
		}
	}

	public final String getName() {
		return monsterName;
	}

	public final int getExpReward() {
		int multiplier = 1;
		if (Game.hasBuff(2)) {
			multiplier = 2;
		}
		// e.g. level 10 gives 90 for reward type 1, else 650; buff 2 doubles it.
		if (stats[rewardTypeIndex] == 1)
			return (level * 3 + 60) * multiplier;
		else
			return (level * 15 + 500) * multiplier;
	}

	public final int getGoldReward() {
		int multiplier = 1;
		if (Game.hasBuff(3)) {
			multiplier = 4;
		}
		// Integer arithmetic multiplies before it divides. Min 10, max 30 and a roll of 50 give 10
		// + 20*50/100 = 20, and buff 3 quadruples that to 80.
		return (stats[goldMinIndex] + (stats[goldMaxIndex] - stats[goldMinIndex])
				* Tools.randomRange(1, 100) / 100)
				* multiplier;
	}

	public final void loadSkills() {
		skillList = new ObjectList();
		for (int i = 0; i < skillSlots; i++) {
			// Each slot is a pair of values. A first value of 0 or 1 leaves the slot out, so
			// skillList holds between 0 and 3 pairs.
			if (stats[skillBase + i * 2] > 1) {
				int skill[] = new int[2];
				skill[0] = stats[skillBase + i * 2];
				skill[1] = stats[skillBase + i * 2 + 1];
				skillList.add(skill);
			}
		}
	}

	private void checkBoss() {
		// boss becomes true only when the flag value is 0; any other value leaves the field at its
		// default false.
		if (stats[bossFlagIndex] == 0) {
			boss = true;
		}
	}

	public final ObjectList rollItems(int levelGap) {
		ObjectList items = new ObjectList();
		int dropRate = 1;
		if (levelGap > 5)
			dropRate = 4;
		int multiplier = 1;
		if (Game.hasBuff(3)) {
			multiplier = 4;
		}
		for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
			// The rate is a percentage out of 10000: rate 5 gives 500, or 125 when levelGap > 5. The
			// division truncates before the buff multiplies. Zero ids never drop.
			if (Tools.randomRange(1, 10000) <= stats[dropTableIndex
					+ itemIndex * 2 + 1]
					* 100 / dropRate
					* multiplier
					&& stats[dropTableIndex + itemIndex * 2] != 0) {
				int itm[] = new int[] { stats[dropTableIndex + itemIndex * 2],
						1 };
				boolean found = false;
				// Entries with the same item id are merged, so a second hit on the same id raises
				// its count from 1 to 2 instead of adding a new pair.
				for (int j = 0; j < items.size; j++) {
					if (((int[]) items.get(j))[0] == itm[0]) {
						found = true;
						((int[]) items.get(j))[1]++;
					}
				}
				if (!found) {
					items.add(itm);
				}
			}
		}
		return items;
	}

	public final void update() {
	}

	public final void setState(int action) {
	}

	public final void draw(Graphics g) {
		sprites.draw(g, posX, posY);
	}

}
