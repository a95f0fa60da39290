/*
 * Builds a battle enemy from the shared monster stat table: the constructor finds the row for an
 * id, loads the sprite, passes the row to loadStats and pulls skills out of it. The static block
 * lays further columns out after INDEX_LUCK, including three (id, level) skill pairs and five
 * (item, chance) drop pairs. getExp, getGold and rollDrops read the same row, and dream.Actor
 * flags scale their results.
 */
package dream.actor;

import app.map.Animator;
import app.map.GameUtil;
import app.map.ObjectList;
import app.map.SpriteSheet;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
  // 用于存储怪物属性和技能数据
  private short[] statRow;
  // 技能槽数量
  private static int SKILL_SLOTS = 3;
  // 怪物等级索引
  private static int LEVEL_SLOT;
  // 怪物变体索引
  private static int VARIANT_SLOT;
  // 怪物BOSS判断标识索引
  private static int BOSS_SLOT;
  // 怪物技能起始索引
  private static int SKILL_START;
  // 怪物类型索引
  public static int TYPE_SLOT;
  // 怪物最小金币奖励索引
  private static int GOLD_MIN_SLOT;
  // 怪物最大金币奖励索引
  private static int GOLD_MAX_SLOT;
  private static int EXP_SLOT;
  // 怪物掉落奖励起始索引
  private static int REWARD_START;
  // 是否Boss
  public boolean isBoss;
  
  static {
    // Each slot follows the previous one; the skill block takes SKILL_SLOTS << 1 = 6 columns
    // because each skill is an id and a level.
    LEVEL_SLOT = INDEX_LUCK + 1;
    VARIANT_SLOT = LEVEL_SLOT + 1;
    BOSS_SLOT = VARIANT_SLOT + 1;
    SKILL_START = BOSS_SLOT + 1;
    TYPE_SLOT = SKILL_START + (SKILL_SLOTS << 1);
    GOLD_MIN_SLOT = TYPE_SLOT + 1;
    GOLD_MAX_SLOT = GOLD_MIN_SLOT + 1;
    EXP_SLOT = GOLD_MAX_SLOT + 1;
    REWARD_START = EXP_SLOT + 1;
  }

  /** 怪物精灵图 - level */
  private static String[][] SPRITE_LEVELS = new String[][]{
      // 第一列是怪物模型名称，第二列是对应的等级
      {"mon_mifeng001", "1"},
      {"bet", "4"},
      {"mon_xie001", "7"},
      {"mon_she", "10"},
      {"wolf", "12"},
      {"mon_heiyiren001", "14"},
      {"mon_mingjiang001", "14"},
      {"mon_shanzei001", "16"},
      {"mon_shanzeiwang001", "16"},
      {"mon_mutouren", "19"},
      {"mon_shouhushou", "20"}
  };

  /** 构造函数 */
  public Monster(int id) {
    // The id must appear in column 0 of monsterRows, otherwise statRow stays null and the reads
    // below throw; with duplicate ids the last matching row wins since the loop does not stop
    // early.
    for (int ix = 0; ix < dream.Actor.monsterRows.length; ix++) {
      if (dream.Actor.monsterRows[ix][0] == id) {
        this.statRow = dream.Actor.monsterRows[ix];
      }
    }
    this.id = id;
    this.maxLevel = this.statRow[LEVEL_SLOT];
    // A nonzero variant value loads the sheet with a level from findSpriteLevel, with
    // dream.Actor.inLevelLoad held true only around that construction.
    if (this.statRow[VARIANT_SLOT] != 0) {
      dream.Actor.inLevelLoad = true;
      this.sprite = new Animator(new SpriteSheet(
          "/enemy/" + dream.Actor.getModelName(id, this.variant) + ".j10", this.findSpriteLevel()));
      dream.Actor.inLevelLoad = false;
    } else {
      this.sprite = new Animator(new SpriteSheet(
          "/enemy/" + dream.Actor.getModelName(id, this.variant) + ".j10"));
    }
    // Stats and skills are read only after statRow is set, which is why the lookup loop runs
    // first.
    super.loadStats(this.statRow);
    this.initItems();
    // A zero in the boss column marks a boss; any other value leaves isBoss false.
    if (this.statRow[BOSS_SLOT] == 0) {
      this.isBoss = true;
    }
  }

  public Monster() {
  }

  /** 获取怪物名称 */
  public final String getName() {
    for (int index = 0; index < dream.Actor.monsterNames.length; ++index) {
      // Column 1 of a name row holds the id as text and column 0 the name; a non-numeric id string
      // makes parseInt throw.
      if (Integer.parseInt(dream.Actor.monsterNames[index][1]) == this.id) {
        return dream.Actor.monsterNames[index][0];
      }
    }
    return "无名氏";
  }

  /** 获取怪物经验 */
  public final int getExp() {
    int expMultiplier = 1;
    if (dream.Actor.hasFlag(2)) {
      expMultiplier = 2;
    }
    // Type 1 at maxLevel 10 gives 10*3+60 = 90, any other type 10*15+500 = 650; flag 2 doubles
    // either.
    return this.statRow[TYPE_SLOT] == 1 ? ((this.maxLevel) * 3 + 60) * expMultiplier :
        ((this.maxLevel) * 15 + 500) * expMultiplier;
  }

  /** 获取怪物金币 */
  public final int getGold() {
    int goldMultiplier = 1;
    if (dream.Actor.hasFlag(3)) {
      goldMultiplier = 4;
    }
    // The roll picks a point between minimum and maximum: with min 10, max 30 and a roll of 50, 10
    // + 20*50/100 = 20, then times 4 under flag 3.
    return (this.statRow[GOLD_MIN_SLOT]
        + (this.statRow[GOLD_MAX_SLOT]
        - this.statRow[GOLD_MIN_SLOT]) * GameUtil.randomRange(1, 100) / 100) * goldMultiplier;
  }

  public final void initItems() {
    this.skills = new ObjectList();
    // 根据技能槽数量进行循环
    for (int position = 0; position < SKILL_SLOTS; position++) {
      // 技能数据数组，包含技能ID和等级
      int[] skill;
      // 检查当前槽位的技能ID是否大于1
      if (this.statRow[SKILL_START + (position << 1)] > 1) {
        skill =
            new int[]{
                this.statRow[SKILL_START + (position << 1)], // 技能ID
                this.statRow[SKILL_START + (position << 1) + 1] // 技能等级
            };
        // 将技能数据添加到技能列表中
        this.skills.add(skill);
      }
    }
  }

  /** 根据等级和模式随机获取掉落物品列表，处理掉落概率和物品合并 */
  public final ObjectList rollDrops(int level) {
    ObjectList rewards = new ObjectList();
    int rate = 1;
    if (level > 5) {
      rate = 4;
    }

    int dropMultiplier = 1;
    if (dream.Actor.hasFlag(3)) {
      dropMultiplier = 4;
    }

    // The threshold is chance*100/rate*dropMultiplier against a roll up to 10000; chance 20 at
    // level 8 without flag 3 gives 2000/4 = 500, about a 5 percent drop. A zero item id never
    // drops whatever its chance.
    for (int slot = 0; slot < 5; ++slot) {
      if (GameUtil.randomRange(1, 10000)
          <= (this.statRow[REWARD_START + (slot << 1) + 1]) * 100 / rate * dropMultiplier
          && (this.statRow[REWARD_START + (slot << 1)]) != 0) {
        int itemId = this.statRow[REWARD_START + (slot << 1)];
        int[] reward = new int[]{itemId, 1};
        int found = 0;
        int i = 0;
        // Merges repeats: a second drop of an item already listed raises its count instead of
        // adding another {id, 1} entry.
        while (i < rewards.size()) {
          if (((int[]) rewards.get(i))[0] == itemId) {
            found = 1;
            ((int[]) rewards.get(i))[1]++;
          }

          ++i;
        }

        if (found == 0) {
          rewards.add(reward);
        }
      }
    }

    return rewards;
  }

  public final void draw(Graphics graphics) {
    this.sprite.draw(graphics, this.posX, this.posY);
  }

  public final void onStateChange(int state) {
  }

  private int findSpriteLevel() {
    for (int ix = 0; ix < SPRITE_LEVELS.length; ix++) {
      if (dream.Actor.getModelName(this.id, this.variant).equals(SPRITE_LEVELS[ix][0])) {
        // For wolf with variant value 2 this gives 12 + 2 - 1 = 13; a model name not in the table
        // gives -1.
        return Integer.parseInt(SPRITE_LEVELS[ix][1]) + this.statRow[VARIANT_SLOT] - 1;
      }
    }
    return -1;
  }

  public final void update() {
  }
}
