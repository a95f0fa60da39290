/*
 * Looks up item rows of /script/<name>.att by the id in column 0 and turns them into effects,
 * ranges, costs and cures. Names and descriptions come from /script/<name>_des.att, held in a
 * static table. useItem expands a row into effect arrays with getItemEffects, hands each to the
 * hero, then clears the hero's status when the row's cure column allows it. Column positions are
 * fixed offsets from Slot's nextIndex.
 */
package unnamed;

public final class AttributeTable extends Slot {
  private short[][] skillRows;
  private static String[][] skillNames;
  /**
   * Set after Slot's constructor has run. With nextIndex n, the range, cure, cost and effect-count
   * columns are n+2, n+3, n+4 and n+5, and the effect groups start at n+6.
   */
  private int rangeColumn = super.nextIndex + 2;
  private int cureColumn = rangeColumn + 1;
  private int costColumn = cureColumn + 1;
  private int effectCountColumn = costColumn + 1;

  public AttributeTable(String name) {
    this.skillRows = Tools.readShortGrid("/script/" + name + ".att");
    skillNames = new String[this.skillRows.length][3];
    // skillNames is static, so the table built last serves every getName and getDescription call.
    // Each row holds the id as text, then the name, then the description.
    skillNames = Tools.readStringTable("/script/" + name + "_des" + ".att");
  }

  public final int getRange(int itemId) {
    int row = this.indexOf(itemId);
    // An id with no row makes indexOf return -1, and the array access throws; getCost and
    // getItemEffects behave the same way.
    return this.skillRows[row][this.rangeColumn];
  }

  public final ObjectList getItemEffects(int itemId) {
    ObjectList effects = new ObjectList();
    int offset = 0;
    int row = this.indexOf(itemId);

    // Each effect takes four shorts after the count column. With a count of 2, the groups are read
    // at offsets 1 to 4 and 5 to 8 past it.
    for (int i = 0; i < this.skillRows[row][this.effectCountColumn]; ++i) {
      int[] effect;
      // Types 1 and 3 keep only the first three shorts of their group and get the fixed values 1
      // and 100 in slots 3 and 4. Every other type keeps all four shorts.
      if (this.skillRows[row][this.effectCountColumn + 1 + offset] != 1
          && this.skillRows[row][this.effectCountColumn + 1 + offset] != 3) {
        (effect = new int[4])[0] = this.skillRows[row][this.effectCountColumn + 1 + offset];
        effect[1] = this.skillRows[row][this.effectCountColumn + 2 + offset];
        effect[2] = this.skillRows[row][this.effectCountColumn + 3 + offset];
        effect[3] = this.skillRows[row][this.effectCountColumn + 4 + offset];
      } else {
        (effect = new int[5])[0] = this.skillRows[row][this.effectCountColumn + 1 + offset];
        effect[1] = this.skillRows[row][this.effectCountColumn + 2 + offset];
        effect[2] = this.skillRows[row][this.effectCountColumn + 3 + offset];
        effect[3] = 1;
        effect[4] = 100;
      }
      effects.add(effect);
      offset += 4;
    }
    return effects;
  }

  public final int getCureType(int itemId) {
    // 遍历所有技能
    for (int i = 0; i < this.skillRows.length; i++) {
      // 检查当前技能ID是否匹配
      if (this.skillRows[i][0] == itemId) {
        // 返回该技能的类型值
        return this.skillRows[i][this.cureColumn];
      }
    }
    // 未找到匹配技能时返回0
    return 0;
  }

  public final void useItem(int itemId, HeroUnit hero) {
    // Items 26 and 27 skip the table: 26 grants 10,000,000 experience, and 27 adds 100000 progress
    // to each skill and then reports the upgrades.
    if (itemId == 26) {
      hero.addExperience(10000000);
    } else if (itemId == 27) {
      for (int i = 0; i < hero.skillList.size; ++i) {
        hero.addSkillProgress(i, 100000);
      }
      hero.describeUpgrades();
    } else {
      ObjectList effects = this.getItemEffects(itemId);
      for (int i = 0; i < effects.size; ++i) {
        hero.applyItemEffect((int[]) effects.get(i));
      }

      byte status = hero.status;
      int row = this.indexOf(itemId);
      // Status 7 is left alone. Otherwise cure value 6 clears any status and any other value
      // clears only the matching one: status 3 with cure 3 resets, with cure 4 it stays.
      if (status != 7
          && (this.skillRows[row][this.cureColumn] == 6
              || this.skillRows[row][this.cureColumn] == status)) {
        hero.resetStatus((byte) 7);
      }
    }
  }

  public static String getName(int itemId) {
    // A negative id returns the fixed none text without a lookup, and an id with no row returns
    // the not-found text. Column 0 is parsed again on every comparison.
    if (itemId < 0) {
      return "无";
    } else {
      for (int i = 0; i < skillNames.length; ++i) {
        if (itemId == Integer.parseInt(skillNames[i][0])) {
          return skillNames[i][1];
        }
      }

      return "找不到";
    }
  }

  public static String getDescription(int itemId) {
    if (itemId < 0) {
      return "无";
    } else {
      for (int i = 0; i < skillNames.length; ++i) {
        if (itemId == Integer.parseInt(skillNames[i][0])) {
          return skillNames[i][2];
        }
      }

      return "找不到";
    }
  }

  /**
   * The max level sits in column nextIndex itself; 0 means the id has no row.
   */
  public final int getMaxLevel(int itemId) {
    for (int i = 0; i < this.skillRows.length; ++i) {
      if (this.skillRows[i][0] == itemId) {
        return this.skillRows[i][super.nextIndex];
      }
    }
    return 0;
  }

  private int indexOf(int itemId) {
    for (int i = 0; i < this.skillRows.length; ++i) {
      if (this.skillRows[i][0] == itemId) {
        return i;
      }
    }
    return -1;
  }

  public final int getCost(int itemId) {
    return this.skillRows[this.indexOf(itemId)][this.costColumn];
  }
}
