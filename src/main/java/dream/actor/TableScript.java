/*
 * Wraps an equipment table and its text table loaded from script files, looking rows up by the id
 * in column 0 rather than by position. Column offsets build on Entity: type at 3, price at 4, five
 * stats at 5 to 9, and column 10, with names and descriptions in the text rows. equip ties it to
 * Hero: it picks a slot from the item type, adds the stat difference between the new item and the
 * one in that slot, then records the new id.
 */
package dream.actor;

import app.map.GameUtil;

public final class TableScript extends Entity {
  /** 字符串数组 */
  private String[][] strings;
  /** 短整型数组 */
  private short[][] records;

  /** 物品类型列索引 - 3 (在 Entity 类的 baseTwo = 2 基础上 +1) */
  private int typeColumn = super.baseTwo + 1;

  /** 价格列索引 - 4 (在 typeColumn 基础上 +1) */
  private int costColumn = typeColumn + 1;

  // 属性起始索引 - 5
  private int statsStart = costColumn + 1;

  /** 范围列索引 - 10 */
  private int rangeColumn = statsStart + 5;

  /** 构造函数，读取脚本数据表 */
  public TableScript(String name) {
    // The short table is read first because the text array is sized from its length before the
    // _des table replaces it.
    this.records = GameUtil.readShortTable("/script/" + name + ".att", this.records);
    this.strings = new String[this.records.length][3];
    this.strings = GameUtil.readCsvTable("/script/" + name + "_des" + ".att");
  }

  /** 获取物品属性 */
  public final int getAttribute(int id) {
    for (int i = 0; i < this.strings.length; ++i) {
      if (Integer.parseInt(this.strings[i][0]) == id) {
        // Returns the third text column parsed as an int; a non-numeric value there throws.
        return Integer.parseInt(this.strings[i][2]);
      }
    }
    return -1;
  }

  /** 获取物品类型 */
  public final int getType(int index) {
    for (int i = 0; i < this.records.length; ++i) {
      if (this.records[i][0] == index) {
        return this.records[i][typeColumn];
      }
    }
    return -1;
  }

  /** 获取物品所占的装备栏 */
  public final int getSlot(int index) {
    // Types 1 to 5 use slot 0, 6 to 7 slot 1, 8 to 9 slot 2; other types, including -1 for an
    // unknown id, give -1. Each getType call rescans the table.
    if (this.getType(index) >= 1 && this.getType(index) <= 5) {
      return 0;
    }
    return this.getType(index) >= 6 && this.getType(index) <= 7 ? 1
        : this.getType(index) >= 8 && this.getType(index) <= 9 ? 2 : -1;
  }

  /** 获取物品价格 */
  public final int getPrice(int index) {
    for (int i = 0; i < this.records.length; ++i) {
      if (this.records[i][0] == index) {
        return this.records[i][costColumn];
      }
    }
    return -1;
  }

  /** 获取物品冷却时间 */
  public final int getCooldown(int index) {
    for (int i = 0; i < this.records.length; ++i) {
      if (this.records[i][0] == index) {
        // Returns column 10; an id with no row gives 1, not -1 as the other lookups do.
        return this.records[i][rangeColumn];
      }
    }
    return 1;
  }

  /** 获取物品属性 */
  public final int[] getStats(int id) {
    int[] stats = new int[5];
    for (int row = 0; row < this.records.length; ++row) {
      if (this.records[row][0] == id) {
        // Copies columns 5 to 9 into stats[0] to stats[4].
        for (int column = this.statsStart; column < stats.length + this.statsStart; ++column) {
          stats[column - this.statsStart] = this.records[row][column];
        }
        return stats;
      }
    }
    // An id with no row gives five zeros, as a negative id does in getStatDiff.
    return stats;
  }

  /** 判断物品是否可用 */
  public final boolean canUse(int id, Hero hero) {
    // Types 6 and 8 need a hero whose isRebornable is false, 7 and 9 one where it is true; any
    // other type, including -1 for an unknown id, must equal hero.getBaseExp().
    switch (this.getType(id)) { // 获取物品类型
      case 6:
      case 8:
        if (!hero.isRebornable()) {
          return true;
        }
        break;
      case 7:
      case 9:
        if (hero.isRebornable()) {
          return true;
        }
        break;
      default:
        if (this.getType(id) == hero.getBaseExp()) {
          return true;
        }
        break;
    }
    return false;
  }

  public final int[] getStatDiff(int newId, int oldId) {
    int[] newStats = new int[5];
    int[] oldStats = new int[5];
    if (newId >= 0) {
      newStats = this.getStats(newId);
    }
    if (oldId >= 0) {
      oldStats = this.getStats(oldId);
    }
    for (int i = 0; i < newStats.length; ++i) {
      // New minus old per stat: new {5,0,...} over old {2,3,...} gives {3,-3,...}, so adding it
      // swaps the old item's stats for the new one's.
      newStats[i] = newStats[i] - oldStats[i];
    }
    return newStats;
  }

  public final void equip(int id, Hero hero) {
    // Negative ids pick a slot without a row: -2 clears slot 1, -3 slot 2, -1 and any other
    // negative id slot 0; an unknown non-negative id has type -1 and also lands in slot 0.
    int type = 0;
    if (id >= 0) {
      type = this.getType(id);
    } else if (id == -2) {
      type = 6;
    } else if (id == -3) {
      type = 8;
    } else if (id == -1) {
      type = 1;
    }
    switch (type) {
      case 6:
      case 7:
        // The difference must be taken before equipped is overwritten, because getEquipped
        // supplies the old id whose stats are removed.
        hero.addStats(this.getStatDiff(id, hero.getEquipped(1)));
        hero.equipped[1] = id;
        break;
      case 8:
      case 9:
        hero.addStats(this.getStatDiff(id, hero.getEquipped(2)));
        hero.equipped[2] = id;
        break;
      default:
        hero.addStats(this.getStatDiff(id, hero.getEquipped(0)));
        hero.equipped[0] = id;
    }
  }

  public final String getName(int id) {
    // -100 gets its own label; other negative ids mean nothing is equipped.
    if (id == -100) {
      return "卸下";
    } else if (id < 0) {
      return "无";
    } else {
      for (int i = 0; i < this.strings.length; ++i) {
        if (id == Integer.parseInt(this.strings[i][0])) {
          return this.strings[i][1];
        }
      }
      return "找不到";
    }
  }

  public final String getDescription(int id) {
    if (id < 0) {
      return "无";
    } else {
      for (int i = 0; i < this.strings.length; ++i) {
        if (id == Integer.parseInt(this.strings[i][0])) {
          return this.strings[i][2];
        }
      }
      return "找不到";
    }
  }

  public final int getRange(int id) {
    for (int i = 0; i < this.records.length; ++i) {
      if (this.records[i][0] == id) {
        // Reads column 1 (baseOne); an unknown id gives 0.
        return this.records[i][super.baseOne];
      }
    }
    return 0;
  }
}
