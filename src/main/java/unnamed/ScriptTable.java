package unnamed;

/**
 * Rows of rowSize shorts per id, plus textStride strings per id in the text grid.
 */
public final class ScriptTable {
	public short data[];

	public String texts[];

	public int idField = 0;

	public int nameField = idField + 1;

	public int levelField = nameField + 1;

	public int typeField = levelField + 1;

	public int kindField = typeField + 1;

	public int flagField = kindField + 1;

	public int valueField = flagField + 1;

	public int extraField = valueField + 1;

	public int rewardField = extraField + 1;

	/**
	 * itemsField is column 17 and holds the item count; item ids follow from column 18, so at most
	 * 10 fit in a row.
	 */
	public int itemsField = rewardField + 9;

	public int rowSize = 28;

	public int textStride = 3;

	public ScriptTable(String scriptName) {
		data = Tools.readShortTable("/script/" + scriptName + ".att");
		texts = Tools.readStringGrid("/script/" + scriptName + "_des" + ".att");
	}

	public final String getText(int id) {
		return texts[id * textStride + 1];
	}

	public final String getDescription(int id) {
		return texts[id * textStride + 2];
	}

	public final int getLevel(int id) {
		return data[id * rowSize + levelField];
	}

	public final int getName(int id) {
		return (int) data[id * rowSize + nameField];
	}

	private int getType(int id) {
		return data[id * rowSize + typeField];
	}

	public final int getValue(int id) {
		return data[id * rowSize + flagField];
	}

	public final int getExtra(int id) {
		return data[id * rowSize + extraField];
	}

	public final int getPrice(int id, int level) {
		int price;
		// Price follows the player level, e.g. level 30 gives 5 + 2*4*4/4 = 13.
		if (id == 29) {
			return 5 + 2 * (Game.playerLevel / 15 + 2)
					* (Game.playerLevel / 15 + 2) / 4;
		}
		price = 10;
		int power = 1;
		if (getType(id) == 0 && data[id * rowSize + rewardField] == 1) {
			price = 350;
			power++;
		}
		// Each multiplier adds one division by 10 at the end, so x30 nets x3 and x25 nets x2.5,
		// truncated.
		if (data[id * rowSize + extraField] != 7) {
			price *= 30;
			power++;
		}
		if (data[id * rowSize + kindField] == 5) {
			price *= 25;
			power++;
		}

		int add = 0;
		{
			if (id == 6 || id == 24 || id == 28 || id == 20 || id == 34) {
				add++;
			}

			if (getType(id) == 0 && data[id * rowSize + rewardField] == 1) {
				add += 0;
			} else {
				add += 1;
			}
		}
		// e.g. 350 at level 3 with add 0: 350*14/4 = 1225, then /10 twice = 12.
		price = price * (5 + (level + add) * (level + add)) / 4;
		for (int i = 0; i < power; i++) {
			price /= 10;
		}
		return price;
	}

	public final ObjectList getDrops(int id, int level) {
		ObjectList drops;
		int data1[];
		int c;
		drops = new ObjectList();
		if (data[id * rowSize + rewardField] == 1) {
			(data1 = new int[5 + data[id * rowSize + itemsField]])[0] = 1;
			data1[1] = 1;
			data1[2] = data[id * rowSize + rewardField + 1] + level
					* data[id * rowSize + rewardField + 2];
			data1[3] = data[id * rowSize + itemsField];
			data1[4] = data[id * rowSize + rewardField + 1 + 4 + 2] + level
					* data[id * rowSize + rewardField + 1 + 4 + 3];

			for (c = 0; c < data[id * rowSize + itemsField]; c++) {
				data1[c + 5] = data[id * rowSize + itemsField + c + 1];
			}

			drops.add(data1);
		}
		return drops;
	}

	public final int getEquipCount(int id) {
		return data[id * rowSize + kindField];
	}

	public final int getExp(int level, int id, int count) {
		int add = 0;
		// count 10 yields 0. Otherwise c = count+1, e.g. level 1, count 1: 1*12*2*13/10 = 31.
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
			if (getType(id) == 0 && data[id * rowSize + rewardField] == 1) {
				add += 15;
			}
		}
		return (count - 1) * (3 * count + 6) * count * add / 10;
	}
}
