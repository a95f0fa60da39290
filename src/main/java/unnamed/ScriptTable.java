/*
 * Loads a data table from /script/<name>.att as rows of rowSize shorts per id, plus a text grid of
 * textStride strings per id from the matching _des file. Each getter reads row id*rowSize plus a
 * column offset. The cost, effect and experience methods combine several columns with the level
 * passed in by the caller.
 */
package unnamed;

public final class ScriptTable {
	public short data[];

	public String texts[];

	public int idField = 0;

	public int animField = idField + 1;

	public int statusField = animField + 1;

	public int typeField = statusField + 1;

	public int kindField = typeField + 1;

	public int rangeField = kindField + 1;

	public int valueField = rangeField + 1;

	public int elementField = valueField + 1;

	/**
	 * Column 8 marks an effect row when it is 1. Columns 9 and 10 give a base value and a
	 * per-level step, and columns 15 and 16 give a second such pair.
	 */
	public int effectField = elementField + 1;

	/**
	 * hitCountField is column 17 and holds the hit count; factors follow from column 18, so at most
	 * 10 fit in a row.
	 */
	public int hitCountField = effectField + 9;

	public int rowSize = 28;

	public int textStride = 3;

	public ScriptTable(String scriptName) {
		data = Tools.readShortTable("/script/" + scriptName + ".att");
		texts = Tools.readStringGrid("/script/" + scriptName + "_des" + ".att");
	}

	public final String getText(int id) {
		// Column 0 of each text triple is not read by these getters.
		return texts[id * textStride + 1];
	}

	public final String getDescription(int id) {
		return texts[id * textStride + 2];
	}

	public final int getStatusType(int id) {
		return data[id * rowSize + statusField];
	}

	public final int getAnimId(int id) {
		return data[id * rowSize + animField];
	}

	private int getType(int id) {
		return data[id * rowSize + typeField];
	}

	public final int getRange(int id) {
		return data[id * rowSize + rangeField];
	}

	public final int getElement(int id) {
		return data[id * rowSize + elementField];
	}

	public final int getMpCost(int id, int level) {
		int cost;
		// The cost follows the player level, e.g. level 30 gives 5 + 2*4*4/4 = 13.
		if (id == 29) {
			return 5 + 2 * (Game.playerLevel / 15 + 2)
					* (Game.playerLevel / 15 + 2) / 4;
		}
		// Each factor that applies adds one division by 10 at the end. For a row that is not type
		// 0 with effect 1, has element 7 and a kind other than 5, with an id not in the list and
		// level 3: add is 1, cost = 10*(5+16)/4 = 52, and the single division by 10 gives 5.
		cost = 10;
		int power = 1;
		if (getType(id) == 0 && data[id * rowSize + effectField] == 1) {
			cost = 350;
			power++;
		}
		if (data[id * rowSize + elementField] != 7) {
			cost *= 30;
			power++;
		}
		if (data[id * rowSize + kindField] == 5) {
			cost *= 25;
			power++;
		}

		int add = 0;
		{
			if (id == 6 || id == 24 || id == 28 || id == 20 || id == 34) {
				add++;
			}

			if (getType(id) == 0 && data[id * rowSize + effectField] == 1) {
				add += 0;
			} else {
				add += 1;
			}
		}
		cost = cost * (5 + (level + add) * (level + add)) / 4;
		for (int i = 0; i < power; i++) {
			cost /= 10;
		}
		return cost;
	}

	public final ObjectList getEffects(int id, int level) {
		ObjectList effects;
		int effect[];
		int c;
		effects = new ObjectList();
		if (data[id * rowSize + effectField] == 1) {
			(effect = new int[5 + data[id * rowSize + hitCountField]])[0] = 1;
			effect[1] = 1;
			effect[2] = data[id * rowSize + effectField + 1] + level
					* data[id * rowSize + effectField + 2];
			effect[3] = data[id * rowSize + hitCountField];
			effect[4] = data[id * rowSize + effectField + 1 + 4 + 2] + level
					* data[id * rowSize + effectField + 1 + 4 + 3];

			for (c = 0; c < data[id * rowSize + hitCountField]; c++) {
				effect[c + 5] = data[id * rowSize + hitCountField + c + 1];
			}

			effects.add(effect);
		}
		return effects;
	}

	public final int getKind(int id) {
		return data[id * rowSize + kindField];
	}

	public final int getExp(int level, int id, int count) {
		int add = 0;
		// A count of 10 returns 0. Otherwise, with old count c, the result is
		// c*(3(c+1)+6)*(c+1)*add/10, so c 0 gives 0, and c 1 at level 1 (add 13) gives 24*13/10 =
		// 31.
		if (count == 10) {
			return 0;
		} else {
			count++;
		}
		{
			add += 10 + (level + 2);
			if (data[id * rowSize + kindField] == 5) {
				add += 25;
			}
			if (getType(id) == 0 && data[id * rowSize + effectField] == 1) {
				add += 15;
			}
		}
		return (count - 1) * (3 * count + 6) * count * add / 10;
	}
}
