/*
 * Loads item records from two files under /script/. One is a table of shorts split into rows of
 * recordSize values, keyed by column 0. The other is a grid of string triples: id, name and extra
 * text. Each lookup scans the rows in order and uses the first row with a matching key. equip maps
 * an item's equip type to one of a hero's three slots: 6 and 7 go to slot 1, 8 and 9 to slot 2,
 * and anything else to slot 0. It then applies the stat difference from the old item to the new
 * one.
 */
package unnamed;

public final class ScriptData extends Slot {

	public short[] records;

	private String[] descriptions;

	/**
	 * The column offsets follow nextIndex from Slot: type, then price, then five stat columns,
	 * then the result value.
	 */
	public int equipTypeOffset = nextIndex + 1;
	public int priceOffset = equipTypeOffset + 1;
	public int statsOffset = priceOffset + 1;
	public int resultOffset = statsOffset + 5;
	/**
	 * Row width. Values beyond the last full row are ignored, because the loops divide the length
	 * by this.
	 */
	public int recordSize = 10;

	public ScriptData(String fileName) {
		records = Tools.readShortTable("/script/" + fileName + ".att");
		this.descriptions = Tools.readStringGrid("/script/" + fileName + "_des" + ".att");
	}

	/**
	 * Reads the third column of the triple as a number; parseInt throws if that text is not
	 * numeric.
	 */
	public final int getDescriptionId(int itemId) {
		for (int i = 0; i < this.descriptions.length / 3; i++) {
			if (Integer.parseInt(this.descriptions[i * 3]) == itemId)
				return Integer.parseInt(this.descriptions[i * 3 + 2]);
		}
		return -1;
	}

	public final int getEquipType(int index) {
		for (int i = 0; i < this.records.length / recordSize; i++) {
			if (this.records[i * recordSize] == index) {
				return this.records[i * recordSize + equipTypeOffset];
			}
		}
		return -1;
	}

	/**
	 * Example: type 3 gives 0, type 7 gives 1, type 9 gives 2, and 0, 10 or a missing item give
	 * -1.
	 */
	public final int getCategory(int index) {
		if (getEquipType(index) >= 1 && getEquipType(index) <= 5)
			return 0;
		else if (getEquipType(index) >= 6 && getEquipType(index) <= 7)
			return 1;
		else if (getEquipType(index) >= 8 && getEquipType(index) <= 9)
			return 2;
		else
			return -1;
	}

	public final int getPrice(int index) {
		for (int i = 0; i < this.records.length / recordSize; i++) {
			if (this.records[i * recordSize] == index) {
				return this.records[i * recordSize + priceOffset];
			}
		}
		return -1;
	}

	/**
	 * A missing item gives 1 here, while the other record lookups give -1 or 0.
	 */
	public final int getResultValue(int itemId) {
		for (int i = 0; i < this.records.length / recordSize; i++) {
			if (this.records[i * recordSize] == itemId)
				return this.records[i * recordSize + resultOffset];
		}
		return 1;
	}

	/**
	 * Returns five zeros when no row has this key.
	 */
	public final int[] getStats(int itemId) {
		int[] stats = new int[5];
		for (int i = 0; i < this.records.length / recordSize; i++) {
			if (this.records[i * recordSize] == itemId) {
				// Copies the five columns statsOffset to statsOffset + 4 of the matching row.
				for (int j = this.statsOffset; j < stats.length + this.statsOffset; j++) {
					stats[j - this.statsOffset] = this.records[i * recordSize + j];
				}
				return stats;
			}
		}
		return stats;
	}

	/**
	 * Types 6 and 8 are met when the unit is not recruitable, and types 7 and 9 when it is. Any
	 * other value must equal the unit's weapon type.
	 */
	public final boolean canEquip(int itemId, HeroUnit unit) {
		switch (getEquipType(itemId)) {
		case 6:
		case 8:
			if (!unit.isRecruitable()) {
				return true;
			}
			break;

		case 7:
		case 9:
			if (unit.isRecruitable()) {
				return true;
			}
			break;

		default:
			if (getEquipType(itemId) == unit.getWeaponType())
				return true;
			break;
		}
		return false;
	}

	/**
	 * A negative id, or one with no row, counts as five zeros. Example: new (5, 0, 3, 0, 0) minus old (2, 0, 0, 0, 0) gives
	 * (3, 0, 3, 0, 0).
	 */
	public final int[] getDelta(int newItemId, int oldItemId) {
		int[] newStats = new int[5];
		int[] oldStats = new int[5];

		if (newItemId >= 0)
			newStats = getStats(newItemId);
		if (oldItemId >= 0)
			oldStats = getStats(oldItemId);

		for (int i = 0; i < newStats.length; i++) {
			newStats[i] -= oldStats[i];
		}
		return newStats;
	}

	public final void equip(int itemId, HeroUnit unit) {
    int type = 0;

    // The empty markers -2 and -3 pick slots 1 and 2. -1, any other negative id, and an id with no
    // row all fall through to slot 0.
    if (itemId >= 0) {
        type = getEquipType(itemId);
    } else if (itemId == -2) {
        type = 6;
    } else if (itemId == -3) {
        type = 8;
    } else if (itemId == -1) {
        type = 1;
    }

    switch (type) {
    case 6:
    case 7:
        // The bonus is the new stats minus the old slot's stats. Example: equipping marker -2 over
        // an item with stats (4, 0, 0, 0, 2) applies (-4, 0, 0, 0, -2), which removes that item's
        // bonus.
        unit.applyBonus(getDelta(itemId, unit.getEquipSlot(1)));
        unit.equipment[1] = itemId;
        break;

    case 8:
    case 9:
        unit.applyBonus(getDelta(itemId, unit.getEquipSlot(2)));
        unit.equipment[2] = itemId;
        break;

    default:
        unit.applyBonus(getDelta(itemId, unit.getEquipSlot(0)));
        unit.equipment[0] = itemId;
        break;
    }
}

	public final String getName(int index) {
		// -100 and every other negative id get fixed strings before any lookup; an id with no row
		// gets a third fixed string.
		if (index == -100)
			return "\u5378\u4e0b";
		else if (index < 0)
			return "\u65e0";

		for (int i = 0; i < this.descriptions.length / 3; i++) {
			if (index == Integer.parseInt(this.descriptions[i * 3])) {
				return this.descriptions[i * 3 + 1];
			}
		}
		return "\u627e\u4e0d\u5230";
	}

	public final String getExtra(int index) {
		if (index < 0)
			return "\u65e0";

		for (int i = 0; i < this.descriptions.length / 3; i++) {
			if (index == Integer.parseInt(this.descriptions[i * 3])) {
				return this.descriptions[i * 3 + 2];
			}
		}
		return "\u627e\u4e0d\u5230";
	}

	/**
	 * Matches the column at the inherited index and returns the column at nextIndex, or 0 when no
	 * row matches.
	 */
	public final int getLinkedValue(int index) {
		for (int i = 0; i < this.records.length / recordSize; i++) {
			if (this.records[i * recordSize + this.index] == index) {
				return this.records[i * recordSize + nextIndex];
			}
		}
		return 0;
	}
}
