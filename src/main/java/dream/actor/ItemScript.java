/*
 * Loads an item table of short rows and a matching text table from two script files, then answers
 * lookups by row position. The column fields chain from 0 so each names a fixed column:
 * hasEffectColumn is 8 and effectCountColumn is 17, with effect values in columns 9 to 16 and
 * effect parameters from column 18 on. calcCost, getEffects and requiredExp combine several of
 * these columns with a level passed by the caller.
 */
package dream.actor;

import app.map.GameUtil;
import app.map.ObjectList;

/** 物品脚本类 */
public final class ItemScript {
  /** 二维短整型数组，存储物品信息 */
  public short[][] rows;

  /** 字符串数组，存储物品信息 */
  private String[][] names;

  /** ID列索引 - 0 */
  private int idColumn = 0;

  /** 名称列索引 - 1 */
  private int nameColumn = idColumn + 1;

  /** 价格列索引 - 2 */
  private int priceColumn = nameColumn + 1;

  // 种类列索引 - 3
  private int kindColumn = priceColumn + 1;

  // 品质列索引 - 4
  private int qualityColumn = kindColumn + 1;

  // 等级列索引 - 5
  private int levelColumn = qualityColumn + 1;

  // 持续时间列索引 - 6
  private int durationColumn = levelColumn + 1;

  // 属性列索引 - 7
  public int elementColumn = durationColumn + 1;

  // Effect列索引 - 8
  private int hasEffectColumn = elementColumn + 1;

  // Effect Count列索引 - 17
  private int effectCountColumn = hasEffectColumn + 9;

  public ItemScript(String name) {
    // The short table must be read first, because the text array is sized from rows.length before
    // the _des table replaces it.
    this.rows = GameUtil.readShortTable("/script/" + name + ".att", this.rows);
    this.names = new String[this.rows.length][3];
    this.names = GameUtil.readCsvTable("/script/" + name + "_des" + ".att");
  }

  /** 获取物品名称 */
  public final String getName(int itemIndex) {
    // Column 1 of a text row is the name and column 2 the description.
    return this.names[itemIndex][1];
  }

  /** 获取物品描述 */
  public final String getDescription(int itemIndex) {
    return this.names[itemIndex][2];
  }

  /** 获取物品价格 */
  public final int getPrice(int itemIndex) {
    return this.rows[itemIndex][this.priceColumn];
  }

  public final int getNameId(int itemIndex) {
    return this.rows[itemIndex][this.nameColumn];
  }

  /** 获取物品等级 */
  public final int getLevel(int itemIndex) {
    return this.rows[itemIndex][this.levelColumn];
  }

  /** 获取物品品质 */
  public final int getQuality(int itemIndex) {
    // 从物品数据行中提取品质值（quality），该列在物品数据中存储物品的品质等级
    return this.rows[itemIndex][this.qualityColumn];
  }

  /** 获取物品种类 */
  private int getCategory(int itemIndex) {
    return this.rows[itemIndex][this.kindColumn];
  }

  /** 计算物品价格 */
  public final int calcCost(int itemIndex, int level) {
    // ID=29 的物品使用简单的等级相关公式
    if (itemIndex == 29) {
      // Price depends only on party level: at partyLevel 30, 30/15+2 is 4, so 5 + 2*4*4/4 gives
      // 13.
      return 5 + 2 * (dream.Actor.partyLevel / 15 + 2) * (dream.Actor.partyLevel / 15 + 2) / 4;
    } else {
      // 基础价格 10
      int price = 10;
      // scale counts the multipliers applied and sets how many times the result is divided by ten,
      // pulling the larger base prices back down.
      int scale = 1;
      if (this.getCategory(itemIndex) == 0
          && this.rows[itemIndex][this.hasEffectColumn] == 1) {// 如果物品种类为0(itemKind=0)
        //且具有效果（hasEffect=1），基础价格变为 350 ，乘数因子 +1
        price = 350;
        ++scale;
      }

      if (this.rows[itemIndex][this.elementColumn] != 7) {// 如果物品属性不为7（element≠7），
        //价格乘以30，乘数因子 +1
        price *= 30;
        ++scale;
      }

      if (this.rows[itemIndex][this.qualityColumn] == 5) {// 如果物品品质为5（quality=5），
        //价格乘以25，乘数因子 +1
        price *= 25;
        ++scale;
      }

      // penalty is added to level before squaring, so an item with both penalties at level 3 is
      // priced as level 5.
      int penalty = 0;
      if (itemIndex == 6 || itemIndex == 24 || itemIndex == 28 || itemIndex == 20 || itemIndex == 34) {// 如果是特殊物品（6, 24, 28, 20, 34），等级惩罚 +1
        ++penalty;
      }

      if (this.getCategory(itemIndex) != 0 || this.rows[itemIndex][this.hasEffectColumn] != 1) {// 如果不是种类0且有效果的物品，等级惩罚 +1
        ++penalty;
      }

      // Worked example: category 1, element 7, quality 1, index not listed, level 3 gives price
      // 10, scale 1, penalty 1, so 10*(5+16)/4 = 52, divided once by ten to 5. With element not 7
      // the price is 300, scale 2, and 1575/100 gives 15.
      int result = price * (5 + (level + penalty) * (level + penalty)) / 4;
      // 根据乘数因子连续除以10
      for (int i = 0; i < scale; ++i) {
        result /= 10;
      }

      return result;
    }
  }

  /** 获取效果列表 */
  public final ObjectList getEffects(int index, int level) {
    ObjectList effects = new ObjectList();
    // Rows without the flag give an empty list; otherwise the list holds exactly one array.
    if (this.rows[index][this.hasEffectColumn] == 1) {
      // Layout is two leading ones, a per-level value, the parameter count, a second per-level
      // value, then the parameters, so the length is 5 plus the count.
      int[] effect = new int[5 + this.rows[index][this.effectCountColumn]];
      effect[0] = 1;
      effect[1] = 1;
      effect[2] =
          this.rows[index][this.hasEffectColumn + 1]
              + // 基础值
              level * this.rows[index][this.hasEffectColumn + 2]; // + 随等级增长的值
      effect[3] = this.rows[index][this.effectCountColumn];
      System.out.println("temp[3] =" + effect[3]);
      // Reads columns 15 and 16.
      effect[4] =
          this.rows[index][this.hasEffectColumn + 1 + 4 + 2] + // 基础附加值
              level * this.rows[index][this.hasEffectColumn + 1 + 4 + 3]; // + 随等级增长

      // 复制参数到效果数组（从 effectCountColumn 的下一列开始）
      for (int i = 0; i < this.rows[index][this.effectCountColumn]; i++) {
        // Parameters come from column 18 onward, so the row must hold at least 18 plus count
        // columns.
        effect[i + 5] = this.rows[index][this.effectCountColumn + i + 1];
      }
      effects.add(effect);
    }

    return effects;
  }

  /** 升到下一级所需的经验 */
  public final int requiredExp(int baseLevel, int itemIndex, int skillLevel) {
    // Level 10 is the cap and needs no further experience.
    if (skillLevel == 10) {
      return 0;
    } else {
      int nextLevel = skillLevel + 1;
      int cost = 10 + (baseLevel + 2);
      if (this.rows[itemIndex][this.qualityColumn] == 5) {
        cost += 25;
      }

      if (this.getCategory(itemIndex) == 0 && this.rows[itemIndex][this.hasEffectColumn] == 1) {
        cost += 15;
      }

      // For skillLevel 1, baseLevel 0 and no bonuses: nextLevel 2, cost 12, so 1*12*2*12/10 = 28.
      // skillLevel 0 always gives 0 because nextLevel-1 is 0.
      return (nextLevel - 1) * (nextLevel * 3 + 6) * nextLevel * cost / 10;
    }
  }
}
