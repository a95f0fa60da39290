/*
 * Holds the state that map and battle actors share: position, walk and route data, animation,
 * dialogs, and combat numbers copied from a short stats row. Call loadStats first, because getType
 * and the power getters read what it stores. Subclasses supply update, draw, setState and getName,
 * and may fill initItems, which loadStats calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor2 {
  public short[] stats;
  private static int INDEX_ID = 0;
  /**
   * A stats row is laid out as id 0, element 1, hp 2, attack 3, magic 4, defense 5. Each slot is
   * the previous one plus one, so baseIndex ends at 5, the last fixed column.
   */
  public static int slotElement = INDEX_ID + 1;
  public static int slotHp = slotElement + 1;
  public static int slotAttack = slotHp + 1;
  public static int slotMagic = slotAttack + 1;
  public static int slotDefense = slotMagic + 1;
  public static int baseIndex = slotDefense;
  public int gutId;
  public int id;
  public int level;
  public int moveFlag;
  public int facing;
  public int state;
  public int sequenceId;
  public byte mode;
  public int posX;
  public int posY;
  public int walkStartX;
  public int walkStartY;
  public int walkEndX;
  public int walkEndY;
  public int direction;
  public int speed;
  public int talkMode;
  public int targetX;
  public int targetY;
  public int[] buffs;
  public int statusTimer;
  public int energy;
  public int extentX;
  public int extentY;

  /** 动画精灵 */
  public FrameAnimator sprites;
  public ObjectList skillList;
  public short flags = 0;
  // 名字
  public String name;
  public int element;
  /** The map the actor stands on; its camera is static. */
  public GameMap map;
  /** Route being walked, {x, y} tiles from the goal back. */
  public ObjectList route;
  public int[][][] dialogs;
  public int cooldown;
  public boolean talkedTo;
  public boolean targeted;
  public int boxLeft;
  public int boxRight;
  public int boxTop;
  public int actionCount;
  public int boxBottom;
  /** Pixels per step of a wander; 0 never wanders. */
  public byte walkStep;
  /** 物品 */
  public ObjectList items;
  public int maxHp;
  public int currentHp;
  public int maxMp;
  public int currentMp;
  public int attackPower;
  public int magicPower;
  /** 防御值 */
  public int defensePower;
  public byte status;
  public byte arrived;
  private short flagA = 0;
  private short flagB = 1;
  private short flagC = (short) (flagB + 1);

  /**
   * Keeps a reference to the row, not a copy, so getType sees later writes to it. Hp starts full,
   * status becomes 7 (the value AttributeTable.useItem treats as nothing to cure), and gutId is -1
   * until a script id is given.
   */
  public final void loadStats(short[] stats) {
    this.stats = stats;
    this.id = this.stats[INDEX_ID];
    // The hook runs after id is set, before the combat values are copied and before items is
    // replaced by a fresh list.
    this.initItems();
    this.maxHp = this.stats[slotHp];
    this.currentHp = this.maxHp;
    this.attackPower = this.stats[slotAttack];
    this.magicPower = this.stats[slotMagic];
    this.defensePower = this.stats[slotDefense];
    this.status = (byte) 7;
    this.items = new ObjectList();
    this.gutId = -1;
  }

  public abstract void update();

  public abstract String getName();

  public final int getType() {
    return this.stats[slotElement];
  }

  /**
   * The short casts keep only the low 16 bits, so x = 70000 is stored as 4464.
   */
  public final void setPosition(int x, int y) {
    this.posX = (short) x;
    this.posY = (short) y;
  }

  /**
   * Returns maxHp, not currentHp; getMp likewise returns maxMp.
   */
  public final int getHp() {
    return this.maxHp;
  }

  public int getMp() {
    return this.maxMp;
  }

  public final int getDefensePower() {
    return this.defensePower;
  }

  public final int getAttackPower() {
    return this.attackPower;
  }

  public final int getMagicPower() {
    return this.magicPower;
  }

  public abstract void draw(Graphics graphics);

  public abstract void setState(int state);

  /**
   * The argument is not read; status always becomes 7.
   */
  public final void resetStatus(byte type) {
    this.status = (byte) 7;
  }

  /**
   * Each skillList entry is an int[] of {skill id, level, ...} and the first match wins. An
   * unknown id logs the actor's name and returns -1.
   */
  public final int getSkillLevel(int skillId) {
    for (int i = 0; i < this.skillList.size; ++i) {
      if (((int[]) this.skillList.get(i))[0] == skillId) {
        return ((int[]) this.skillList.get(i))[1];
      }
    }
    System.out.println("index out of " + this.getName() + "'s skillList");
    return -1;
  }

  public void initItems() {
  }
}
