package dream.actor;

import app.map.Animator;
import app.map.ObjectList;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
  public short[] stats;
  private static int INDEX_ID = 0;
  private static int INDEX_TYPE = INDEX_ID + 1;
  private static int INDEX_RESERVED_A = INDEX_TYPE + 1;
  private static int INDEX_RESERVED_B = INDEX_RESERVED_A + 1;
  public static int INDEX_HP = INDEX_RESERVED_B + 1;
  public static int INDEX_AGILITY = INDEX_HP + 1;
  public static int INDEX_INTELLECT = INDEX_AGILITY + 1;
  public static int INDEX_LUCK = INDEX_INTELLECT + 1;
  public int lastTarget;
  public int id;
  public int modelId;
  public int maxLevel;
  public int speed;
  public int variant;
  public int hitCount;
  public byte mode;
  public int posX;
  public int posY;
  public int moveX;
  public int moveY;
  public int frame;
  public int frameCount;
  public int atkPower;
  public int defPower;
  public int critRate;
  public int hitRate;
  public int dodgeRate;
  public int[] buffs;
  public int statusTimer;
  public int energy;
  public int rage;
  public int shield;

  /** 动画精灵 */
  public Animator sprite;
  public ObjectList skills;
  public short flags = 0;
  // 名字
  public String name;
  public int[][][] frames;
  public int cooldown;
  public boolean isAlive;
  public boolean isHidden;
  public int turn;
  public int actionPoints;
  public int actionCount;
  public int damageBonus;
  /** 属性类型 */
  public byte elementType;
  /** 物品 */
  public ObjectList items;
  public int hp;
  public int maxHp;
  public int mp;
  public int exp;
  public int agility;
  public int intellect;
  /** 幸运值 */
  public int luck;
  public byte actionType;
  public byte moveType;
  private short flagA = 0;
  private short flagB = 1;
  private short flagC = (short) (flagB + 1);

  public final void loadStats(short[] stats) {
    this.stats = stats;
    this.id = this.stats[INDEX_ID];
    this.initItems();
    this.hp = this.stats[INDEX_HP];
    this.maxHp = this.hp;
    this.agility = this.stats[INDEX_AGILITY];
    this.intellect = this.stats[INDEX_INTELLECT];
    this.luck = this.stats[INDEX_LUCK];
    this.actionType = (byte) 7;
    this.items = new ObjectList();
    this.lastTarget = -1;
  }

  public abstract void update();

  public abstract String getName();

  public final int getType() {
    return this.stats[INDEX_TYPE];
  }

  public final void setPosition(int x, int y) {
    this.posX = (short) x;
    this.posY = (short) y;
  }

  public final int getHp() {
    return this.hp;
  }

  public final int getMp() {
    return this.mp;
  }

  public final int getLuck() {
    return this.luck;
  }

  public final int getAgility() {
    return this.agility;
  }

  public final int getIntellect() {
    return this.intellect;
  }

  public abstract void draw(Graphics graphics);

  public abstract void onStateChange(int state);

  public final void resetActionType(byte type) {
    this.actionType = (byte) 7;
  }

  public final int getSkillLevel(int skillId) {
    for (int i = 0; i < this.skills.size(); ++i) {
      if (((int[]) this.skills.get(i))[0] == skillId) {
        return ((int[]) this.skills.get(i))[1];
      }
    }
    System.out.println("index out of " + this.getName() + "'s skillList");
    return -1;
  }

  public void initItems() {
  }
}
