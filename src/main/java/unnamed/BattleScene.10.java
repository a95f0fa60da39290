package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
{
  public static int screenWidth = 128;
  public boolean autoBattle;       // 自动战斗模式
  public int turnCount;
  public AttributeTable battleField;        // 技能配置
  public static boolean paused;
  public static boolean battleEnded;
  /**
   * For enemies and enemyList, modCount holds the currently selected index; markTargets reads it
   * for single-target skills.
   */
  public ObjectList enemies;
  public ObjectList enemyList;
  public static ObjectList actionQueue;  // 当前行动队列
  public static ObjectList animations;
  private Image bgImage;
  private Image frameImage;
  private static Image hudImage;
  public static Image actionImage;
  public int selectedIndex2;
  public Image cursorImage;
  public Image numberImage;
  public int selectedIndex;
  public static int layoutOffset = 191;
  private int menuState;           // 当前菜单状态
  public int idleCount;            // 随机选取目标时的重试计数

  private void drawItemLabel(Graphics graphics, int[] item, int x, int rightX, int y, int width, int height, int color, boolean highlighted) {
    if(Game.isBattlePaused()) {
      return;
    }
    int id = item[0];
    int value = item[1];
    graphics.setClip(x - 2, y - 2, width + 4, height + 4);
    int valueWidth = 0;
    // Only menu states 6 (where the value becomes the skill cost) and 4 draw a name; other states
    // draw only the value.
    if(this.menuState == 6) {
      value = Game.attributes.getSkillCost(id, value);
      String name = Game.attributes.getName(id);
      graphics.setColor(12677950);
      // A highlighted name is drawn at the eight surrounding one-pixel offsets in the outline
      // colour, then in color on top.
      if(highlighted) {
        // 描边
        graphics.setColor(16759349);
        graphics.drawString(name, x - 1, y - 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x + 1, y - 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x - 1, y + 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x + 1, 1 + y + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x - 1, y + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x, y - 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x, y + 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x + 1, y + (height - this.turnCount) / 2, 20);
        graphics.setColor(color);
      }
      graphics.drawString(name, x, y + (height - this.turnCount) / 2, 20);
    } else if(this.menuState == 4) {
      String name = Game.names.getName(id);
      graphics.setColor(12677950);
      if(highlighted) {
        graphics.setColor(16759349);
        graphics.drawString(name, x - 1, 1 + y + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x - 1, y - 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x + 1, y - 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x + 1, 1 + y + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x - 1, y + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x, y - 1 + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x + 1, y + (height - this.turnCount) / 2, 20);
        graphics.drawString(name, x, 1 + y + (height - this.turnCount) / 2, 20);
        graphics.setColor(color);
      }
      graphics.drawString(name, x, y + (height - this.turnCount) / 2, 20);
    }
    // Measures the value with the mode 0 advances of drawAlignedText so it ends at rightX.
    // Example: 120 is 5 + 6 + 6 = 17 px wide and starts at rightX - 17.
    byte[] digits = RandomUtil.intToDigits(value);
    for(int i = 0; i < digits.length; i++) {
      if(digits[i] == 1) {
        valueWidth += 5;
      } else {
        valueWidth += 6;
      }
    }
    this.drawAlignedText(graphics, value, rightX - valueWidth, y + (height - 10) / 2, 0, 0);
  }

  private void setClipArea(Graphics graphics, int x, int y, int width, int height, int frame, int layer, Creature creature) {
    graphics.setClip(x, y, width, height);
  }

  private void drawEmptySlot(Graphics graphics, int x, int y, int width, int height) {
  }

  private static void drawBox(Graphics graphics, int x, int y, int width, int height, int color, int endColor, boolean filled, boolean gradient) {
    graphics.setColor(color);
    // The clip reaches one pixel past the box on every side because drawRect covers width + 1 by
    // height + 1 pixels.
    graphics.setClip(x - 1, y - 1, width + 2, height + 2);
    if(filled) {
      if(gradient) {
        RandomUtil.drawGradientLine(graphics, color, endColor, x, y, width, height, height, false);
        return;
      }
      graphics.fillRect(x, y, width, height);
      return;
    }
    graphics.drawRect(x, y, width, height);
  }

  private void resetUnitFlags(ObjectList list) {
    for(int i = 0; i < list.size; ++i) {
      Actor actor = (Actor)list.get(i);
      actor.flagged = false;
      resetPosition(actor);
      // Units in state 8 are only marked turnDone; the others return to frame 0 and phase 0.
      if(actor.state != 8) {
        actor.advanceFrame(0);
        actor.phase = 0;
      } else {
        actor.turnDone = true;
      }
    }

    list.modCount = 0;
  }

  private void startUnitTurn(Unit unit) {
    if(this.enemies.size <= 0) {
      return;
    }
    if(unit.state != 0) {
      return;
    }
    if(unit.dead) {
      unit.turnDone = true;
      return;
    }
    for(int i = 0; i < this.enemies.size; ++i) {
      Creature creature = (Creature)this.enemies.get(i);
      // The turn waits while any enemy outside state 8 is dead or still has a pendingHit;
      // updateUnitAnimation clears pendingHit once the hit shake settles.
      if(creature.state != 8 && (creature.dead || creature.pendingHit > 0)) {
        return;
      }
    }

    if(unit.selected) {
      // Selected units act by actor id: 3001 special, 3002 to 3005 normal, 3006 to 3009 countdown;
      // any other id does nothing on this call.
      switch(unit.actor.id) {
      case 3001:
        this.startSpecialTurn(unit);
        return;
      case 3002:
      case 3003:
      case 3004:
      case 3005:
        this.startNormalTurn(unit);
        return;
      case 3006:
      case 3007:
      case 3008:
      case 3009:
        this.startCountdownTurn(unit);
        break;
      default:
        break;
      }
      return;
    }
    this.enemies.modCount = this.pickActiveIndex();
    if(RandomUtil.randomRange(0, 100) < 40 && unit.actor.skills.size > 0) {
      int skillIndex = RandomUtil.randomRange(0, unit.actor.skills.size - 1);
      this.assignPlayerSkill(unit, ((int[])unit.actor.skills.get(skillIndex))[0]);
    } else {
      unit.actionType = 1;
    }

    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
  }

  private void startSpecialTurn(Unit unit) {
    if(Game.isMenuOpen()) {
      return;
    }
    // Below the threshold the unit casts skill 1 on its own slot in enemyList; setting invincible
    // keeps this branch from being taken again while it stays set.
    if(!unit.invincible && unit.actor.hp < randomRangeBase(unit.actor.maxHp, 30)) {
      unit.skipAnim = true;
      unit.actionType = 5;
      unit.canAct = false;
      unit.skillId = 1;
      this.enemyList.modCount = this.enemyList.indexOf(unit);
      markTargets(1, this.enemyList);
      unit.active = true;
      unit.hasTarget = false;
      unit.stepCount = 0;
      unit.invincible = true;
    } else {
      this.enemies.modCount = this.pickActiveIndex();
      if(RandomUtil.randomRange(0, 100) < 40 && unit.actor.skills.size > 0) {
        int skillIndex = RandomUtil.randomRange(0, unit.actor.skills.size - 1);
        this.assignPlayerSkill(unit, ((int[])unit.actor.skills.get(skillIndex))[0]);
      } else {
        unit.actionType = 1;
      }
    }

    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
  }

  private void startNormalTurn(Unit unit) {
    this.enemies.modCount = this.pickActiveIndex();
    if(RandomUtil.randomRange(0, 100) <= 100 && unit.actor.skills.size > 0) {
      int skillIndex = RandomUtil.randomRange(0, unit.actor.skills.size - 1);
      this.assignPlayerSkill(unit, ((int[])unit.actor.skills.get(skillIndex))[0]);
    } else {
      unit.actionType = 1;
    }

    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
  }

  private void startCountdownTurn(Unit unit) {
    // labelY counts the remaining countdown turns. At 0 the unit spends this turn idle (flagged,
    // turnDone, phase 1), and labelY is refilled with the number of skills.
    if(unit.labelY == 0) {
      unit.flagged = true;
      unit.turnDone = true;
      unit.phase = 1;
      unit.labelY = unit.actor.skills.size;
      return;
    }
    // labelX other than -1 holds a fixed target index; when that enemy is dead or in state 8, a
    // random living one is used instead.
    if(unit.labelX != -1) {
      if(!((Creature)this.enemies.get(unit.labelX)).dead && ((Creature)this.enemies.get(unit.labelX)).state != 8) {
        this.enemies.modCount = unit.labelX;
      } else {
        this.enemies.modCount = this.pickActiveIndex();
      }

      --unit.labelY;
    }

    this.assignPlayerSkill(unit, unit.skillId);
    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
    // Decremented after the reset so the action starts from -1, one tick later than the other turn
    // kinds.
    --unit.stepCount;
  }

  private int pickOtherIndex(ObjectList list) {
    // Returns a random index other than modCount by retrying; a single-entry list returns its only
    // index.
    int index = RandomUtil.randomRange(0, list.size - 1);
    if(list.size == 1) {
      return index;
    }
    if(index == list.modCount) {
      return this.pickOtherIndex(list);
    }
    return index;
  }

  /**
   * Picks a random enemy index whose creature is neither dead nor in state 8, retrying by
   * recursion. idleCount counts retries across calls and is reset only once it passes 40, when 0
   * is returned whatever that creature's state; this caps the recursion depth.
   */
  private int pickActiveIndex() {
    if(Game.isMenuOpen()) {
      return 0;
    }
    if(this.enemies.size == 1) {
      return 0;
    }
    if(this.idleCount > 40) {
      this.idleCount = 0;
      return 0;
    }
    int index = RandomUtil.randomRange(0, this.enemies.size - 1);
    if(((Creature)this.enemies.get(index)).state != 8 && !((Creature)this.enemies.get(index)).dead) {
      return index;
    }
    ++this.idleCount;
    return this.pickActiveIndex();
  }

  private void markActiveUnits() {
    if(Game.isBattlePaused()) {
      return;
    }
    // Walking from the end means the last write wins, so modCount ends at the lowest index outside
    // state 8 without turnDone; if none qualifies it is left unchanged.
    for(int i = this.enemies.size - 1; i >= 0; --i) {
      Creature creature = (Creature)this.enemies.get(i);
      if(creature.state != 8 && !creature.turnDone) {
        this.enemies.modCount = i;
      }
    }
  }

  /**
   * Removes null entries and entries in state 11. i is stepped back after each removal because
   * removeAtShift moves the next entry into slot i; modCount goes back to 0 since the old selected
   * index may now point elsewhere.
   */
  private static void removeDeadUnits(ObjectList list) {
    if(list.size != 0) {
      for(int i = 0; i < list.size; ++i) {
        Actor actor = (Actor)list.get(i);
        if(actor == null || actor.state == 11) {
          list.removeAtShift(i);
          list.modCount = 0;
          --i;
        }
      }
    }
  }

  private void castSkill(Actor actor, int skillId) {
    if(Game.isMenuOpen()) {
      return;
    }
    int range = this.battleField.getIdValue(skillId);
    actor.skillSlot = range;
    actor.skillId = skillId;
    actor.skipAnim = true;
    actor.actionType = 5;
    actor.canAct = false;
    actor.hasTarget = false;
    actor.stepCount = 0;
    // Skill 23 targets enemyList. Skill 22 is refused in auto battle or while any unit in
    // enemyList has an actor id above 3000. Skills 25 to 27 are always refused in battle. Skill 24
    // works only while canFlip is false and makes the caster itself the active target.
    if(actor.skillId == 23) {
      this.menuState = 1;
      this.enemyList.modCount = 0;
    } else {
      if(actor.skillId == 22) {
        if(this.autoBattle) {
          animations.clear();
          this.addTextEntry(true, "现在不能使用", 16777215, 16777215);
          return;
        }

        for(int i = 0; i < this.enemyList.size; ++i) {
          Unit unit = (Unit)this.enemyList.get(i);
          if(unit.actor.id > 3000) {
            animations.clear();
            this.addTextEntry(true, "现在不能使用", 16777215, 16777215);
            return;
          }
        }
      }

      if(actor.skillId == 25 || actor.skillId == 26 || actor.skillId == 27) {
        animations.clear();
        this.addTextEntry(true, "战斗时不可用", 16777215, 16777215);
        return;
      }

      if(actor.skillId == 24) {
        if(actor.canFlip) {
          animations.clear();
          this.addTextEntry(true, "无法再使用", 16777215, 16777215);
          return;
        }

        for(int i = 0; i < this.enemies.size; ++i) {
          Creature creature = (Creature)this.enemies.get(i);
          creature.active = false;
          creature.canAct = false;
          creature.hasTarget = false;
        }

        actor.active = true;
        this.enemies.modCount = this.enemies.indexOf(actor);
        actor.phase = 2;
        actor.stepCount = 0;
        this.menuState = 3;
        return;
      }

      this.menuState = 2;
    }

    // In auto battle no targets are marked here.
    if(this.autoBattle) {
      this.menuState = 3;
      return;
    }

    if(actor.skillId == 23) {
      markTargets(range, this.enemyList);
      return;
    }

    markTargets(range, this.enemies);
    if(actor.skillId == 22) {
      actor.active = true;
      this.enemies.modCount = this.enemies.indexOf(actor);
      actor.phase = 2;
      actor.stepCount = 0;
      this.menuState = 3;
    }
  }

  private void assignPlayerSkill(Unit unit, int skillId) {
    int range = Game.attributes.getSkillRange(skillId);
    unit.skillSlot = range;
    unit.skillId = skillId;
    unit.skipAnim = false;
    unit.stepCount = 0;
    unit.skillValue = unit.actor.getSkillValue(skillId);
    int[] effect = (int[])Game.attributes.getSkillEffect(skillId, unit.skillValue).get(0);
    switch(Game.attributes.getSkillType(skillId)) {
    case 1:
      this.menuState = 1;
      this.enemyList.modCount = 0;
      unit.actionType = 1;
      break;
    case 2:
      unit.actionType = 2;
      if(unit.skillId == 16 || unit.skillId == 25) {
        unit.targetMode = 0;
      } else {
        unit.targetMode = 1;
      }

      this.menuState = 1;
      this.enemyList.modCount = 0;
      unit.canAct = false;
      unit.hasTarget = false;
      break;
    case 3:
    case 6:
      unit.actionType = Game.attributes.getSkillType(skillId);
      unit.canAct = false;
      unit.hasTarget = false;
      break;
    case 4:
      unit.actionType = Game.attributes.getSkillType(skillId);
      unit.canAct = false;
      unit.hasTarget = false;
      break;
    case 5:
      unit.actionType = 5;
      unit.canAct = false;
      unit.hasTarget = false;
      break;
    default:
      break;
    }

    // menuState ends at 3 whatever the skill type set above.
    this.menuState = 3;
    // In auto battle, skills with range 1 or less leave the target flags as they were.
    if(this.autoBattle) {
      this.menuState = 3;
      if(range > 1) {
        if(unit.actionType == 5) {
          markTargets(range, this.enemyList);
        } else {
          markTargets(range, this.enemies);
        }
      }

      unit.bonus = effect[3];
      return;
    }
    // Type 5 skills target enemyList with bonus 1; all others target enemies with effect[3].
    // effect is the first entry of getSkillEffect, so that list must not be empty.
    if(Game.attributes.getSkillType(skillId) == 5) {
      unit.bonus = 1;
      markTargets(range, this.enemyList);
      return;
    }
    unit.bonus = effect[3];
    markTargets(range, this.enemies);
  }

  /** 选择技能并标记目标，灵力不足时提示 */
  private void assignEnemySkill(Creature creature, int skillId) {
    int range = Game.attributes.getSkillRange(skillId);
    creature.skillSlot = range;
    creature.skillId = skillId;
    creature.skipAnim = false;
    creature.stepCount = 0;
    creature.hasMoved = true;
    creature.skillValue = creature.actor.getSkillValue(skillId);
    // Outside auto battle, a skill the caster lacks mp for is refused before any menu or target
    // change; the warning is shown only when no animation is queued. hasMoved is always true at
    // this point.
    if(!this.autoBattle && creature.hasMoved && creature.actor.mp < Game.attributes.getSkillCost(creature.skillId, creature.skillValue)) {
      if(animations.size == 0) {
        this.addTextEntry(true, "灵力不足", 16711680, 16777215);
      }
      return;
    }
    int[] effect = (int[])Game.attributes.getSkillEffect(skillId, creature.skillValue).get(0);
    switch(Game.attributes.getSkillType(skillId)) {
    case 1:
      this.menuState = 1;
      creature.actionType = 1;
      this.enemyList.modCount = 0;
      break;
    case 2:
      creature.actionType = 2;
      if(creature.skillId == 16 || creature.skillId == 25 || creature.skillId == 22) {
        creature.targetMode = 0;
      } else {
        creature.targetMode = 1;
      }

      this.menuState = 1;
      this.enemyList.modCount = 0;
      creature.canAct = false;
      creature.hasTarget = false;
      break;
    case 3:
    case 6:
      creature.actionType = Game.attributes.getSkillType(skillId);
      this.menuState = 1;
      creature.canAct = false;
      this.enemyList.modCount = 0;
      creature.hasTarget = false;
      break;
    case 4:
      this.menuState = 1;
      this.enemyList.modCount = 0;
      creature.actionType = 4;
      creature.canAct = false;
      creature.hasTarget = false;
      break;
    case 5:
      creature.actionType = 5;
      this.menuState = 2;
      creature.canAct = false;
      creature.hasTarget = false;
      break;
    default:
      break;
    }

    if(this.autoBattle) {
      this.menuState = 3;
      if(range > 1) {
        if(creature.actionType == 5) {
          markTargets(range, this.enemies);
        } else {
          markTargets(range, this.enemyList);
        }
      }

      creature.bonus = effect[3];
      return;
    }
    // Same rules as assignPlayerSkill with the sides swapped: type 5 targets enemies, the rest
    // target enemyList.
    if(Game.attributes.getSkillType(skillId) == 5) {
      creature.bonus = 1;
      markTargets(range, this.enemies);
    } else {
      creature.bonus = effect[3];
      markTargets(range, this.enemyList);
    }

    creature.stepCount = 0;
  }

  /**
   * Rotates only the active flags, not the entries: [T,F,F] becomes [F,T,F]. The list must not be
   * empty.
   */
  private static void rotateListRight(ObjectList list) {
    boolean lastActive = ((Actor)list.get(list.size - 1)).active;
    for(int i = list.size - 1; i >= 0; --i) {
      if(i == 0) {
        ((Actor)list.get(i)).active = lastActive;
      } else {
        ((Actor)list.get(i)).active = ((Actor)list.get(i - 1)).active;
      }
    }
  }

  /**
   * Rotates the active flags one place toward index 0: [T,F,F] becomes [F,F,T]. The list must not
   * be empty.
   */
  private static void rotateListLeft(ObjectList list) {
    boolean firstActive = ((Actor)list.get(0)).active;
    for(int i = 0; i < list.size; ++i) {
      if(i == list.size - 1) {
        ((Actor)list.get(i)).active = firstActive;
      } else {
        ((Actor)list.get(i)).active = ((Actor)list.get(i + 1)).active;
      }
    }
  }

  /**
   * Sets active on the chosen targets. If targetCount exceeds the list size, every entry becomes
   * active. Otherwise all flags are cleared first; a count of 1 selects only the entry at
   * modCount, and a larger count selects the first targetCount entries. Example: count 3 on a list
   * of 2 takes the first branch, while count 2 on a list of 2 marks both through the last loop.
   */
  private static void markTargets(int targetCount, ObjectList targetList) {
    int targetC = targetCount;
    // On this path and in the last loop, dead or state 8 entries still become active but keep
    // their hasTarget and canAct values.
    if(targetCount > targetList.size) {
      int onLen = targetList.size;
      for(int i = 0; i < onLen; ++i) {
        Actor target = (Actor)targetList.get(i);
        ((Actor)targetList.get(i)).active = true;
        if(target.state != 8 && !target.dead) {
          ((Actor)targetList.get(i)).hasTarget = false;
          ((Actor)targetList.get(i)).canAct = false;
        }
      }
      return;
    }
    for(int i = 0; i < targetList.size; ++i) {
      ((Actor)targetList.get(i)).active = false;
      ((Actor)targetList.get(i)).hasTarget = false;
      ((Actor)targetList.get(i)).canAct = false;
    }
    if(targetC == 1) {
      for(int i = 0; i < targetList.size; ++i) {
        if(i == targetList.modCount) {
          ((Actor)targetList.get(i)).active = true;
          ((Actor)targetList.get(i)).hasTarget = false;
          ((Actor)targetList.get(i)).canAct = false;
        }
      }
      return;
    }
    for(int i = 0; i < targetC; ++i) {
      Actor target = (Actor)targetList.get(i);
      ((Actor)targetList.get(i)).active = true;
      if(target.state != 8 && !target.dead) {
        ((Actor)targetList.get(i)).hasTarget = false;
        ((Actor)targetList.get(i)).canAct = false;
      }
    }
  }

  private void drawIcon(Graphics graphics, int index, int x, int y) {
    short[] frame = Game.frameCoords[Game.frameBase + index];
    RandomUtil.drawImageRegion(graphics, this.cursorImage, x, y, frame[0], frame[1], frame[2], frame[3]);
  }

  private void drawNumber(Graphics graphics, int digit, int x, int y) {
    // Digit glyphs are 7 px wide from x 46, except 1 (5 px at 48) and 0 (at 109). Example: digit 3
    // reads from 46 + 2 * 7 = 60.
    int srcX = 46 + (digit - 1) * 7;
    int width = 7;
    if(digit == 1) {
      width = 5;
      srcX = 48;
    }

    if(digit == 0) {
      srcX = 109;
    }

    if(this.cursorImage != null) {
      RandomUtil.drawImageRegion(graphics, this.cursorImage, x, y, srcX, 74, width, 10);
    }
  }

  private void drawLevelIcon(Graphics graphics, int digit, int x, int y, int style) {
    // Glyph 0 is 8 px at 0, glyph 1 is 5 px at 8, and later glyphs follow at 13 + (digit - 2) * 8,
    // so digit 3 starts at 21. style picks the row (11, 22 or 0); any other style draws nothing.
    int srcX = 0 + digit * 8;
    int width = 8;
    if(digit == 1) {
      width = 5;
    }
    if(digit > 1) {
      srcX = 13 + (digit - 2) * 8;
    }
    if(this.numberImage != null) {
      switch(style) {
      case 0:
        RandomUtil.drawImageRegion(graphics, this.numberImage, x, y, srcX, 11, width, 11);
        return;
      case 1:
        RandomUtil.drawImageRegion(graphics, this.numberImage, x, y, srcX, 22, width, 11);
        return;
      case 2:
        RandomUtil.drawImageRegion(graphics, this.numberImage, x, y, srcX, 0, width, 11);
        break;
      default:
        break;
      }
    }
  }

  public final void drawAlignedText(Graphics graphics, int value, int x, int y, int mode, int style) {
    // The clip is saved and restored so the caller's clip still holds after the digits are drawn.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    byte[] digits = RandomUtil.intToDigits(value);
    switch(mode) {
    case 0:
      {
        int offset = 0;
        // Advance is 5 px after a 1 and 6 px after other digits, one less than the glyph width.
        for(int i = 0; i < digits.length; ++i) {
          this.drawNumber(graphics, digits[i], x + offset, y);
          if(digits[i] == 1) {
            offset += 5;
          } else {
            offset += 6;
          }
        }
        break;
      }
    case 1:
      {
        // 居中绘制
        int halfWidth = 7 * digits.length / 2;
        int offset = 0;
        for(int i = 0; i < digits.length; ++i) {
          this.drawLevelIcon(graphics, digits[i], x + offset - halfWidth, y - 6, style);
          if(digits[i] == 1) {
            offset += 4;
          } else {
            offset += 7;
          }
        }
        break;
      }
    case 2:
      {
        int offset = 0;
        for(int i = 0; i < digits.length; ++i) {
          this.drawIcon(graphics, digits[i], x + offset, y);
          if(digits[i] == 1) {
            offset += 5;
          } else if(digits[i] == 2) {
            offset += 7;
          } else {
            offset += 8;
          }
        }
        break;
      }
    default:
      break;
    }

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private void updateUnitAnimation(Unit unit, int delta) {
    // A pending death is applied once the unit is back in state 0, and only if it is not already
    // dead.
    if(unit.state == 0 && unit.pendingDeath) {
      if(!unit.dead) {
        applyDefeat(unit.killerId, unit);
      }

      unit.pendingDeath = false;
    }

    if(unit.state != 6) {
      return;
    }
    ++unit.stepCount;
    // State 6 is the hit shake. Step 1 stores the offset and snaps displayX to baseX; each later
    // step shifts displayX by pendingDelta and moves the delta toward zero.
    if(unit.stepCount == 1) {
      unit.pendingDelta = delta;
      unit.displayX = unit.baseX;
      return;
    }
    if(unit.stepCount > 1) {
      if(unit.pendingDelta != 0) {
        unit.displayX += unit.pendingDelta;
        if(unit.stepCount % 1 == 0) {
          unit.pendingDelta = moveTowardZeroInverse(unit.pendingDelta, 1);
          return;
        }
      } else {
        // When the shake settles, pendingHit moves into pendingDamage and is cleared, which lets
        // startUnitTurn go ahead.
        unit.displayX = unit.baseX;
        unit.stepCount = 0;
        unit.advanceFrame(0);
        unit.pendingDamage += unit.pendingHit;
        unit.pendingDamageRate = unit.pendingDamage;
        unit.pendingHit = 0;
        if(unit.dead) {
          animations.clear();
          this.addCardText(true, unit);
          this.addTextEntry(true, "倒下了 ！", 0, 0);
          this.distributeBonus(unit);
        }
      }
    }
  }
}
