package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    public static int screenWidth = 128;
    public boolean autoBattle;
    public boolean dirty;
    public int turnCount;
    public AttributeTable battleField;
    public static boolean debugMode;
    public static boolean paused;
    public int phase;
    public int selectedIndex;
    public ObjectList enemies;
    public ObjectList enemyList;

    public static ObjectList activeBullets;
    public static ObjectList actionQueue;
    public static ObjectList animations;

    private Image bgImage;
    private Image frameImage;
    private static Image hudImage;
    private Image fontColor;
    public ObjectList projectiles;

    public SpriteSheet arenaMap;
    public SpriteSheet iconLayer;
    public static long elapsedTime;
    public int coinCount;
    public static int barHeight = 191;

    public boolean isBusy;
    private int menuState;
    private boolean isPanelOpen;

    public static int actionDelay = 20;
    public Image alternateImage;

    // 繪製角色頭上的標記
    private void drawTopMarker(Graphics graphics, Actor actor) {
        Object image = null;

        if (Game.isInputLocked()) {
            return;
        }

        if (enemies.size <= 0) {
            return;
        }

        // elapsedTime % 4 - 2 runs through -2, -1, 0, 1, so the marker bobs within 3 pixels. At
        // elapsedTime 5 it sits 1 pixel below the base, at 0 it sits 2 below.
        int y = actor.y - actor.getOffsetYFor(0) - 30 - ((int) (elapsedTime % 4L) - 2);
        drawIconAt(graphics, actor.x, y);
    }
    // 繪製 enemyList 中角色頭上的標記
    private void drawBottomMarker(Graphics graphics, Actor actor) {
        if (enemyList.size <= 0) {
            return;
        }

        int x = actor.x;
        // Same bob as drawTopMarker, raised by actionDelay (20) for offsetFlag actors and lowered
        // 15 for path 3005.
        int y = actor.y - actor.getOffsetYFor(0) - (actor.offsetFlag ? actionDelay : 0) - 30;

        if (actor.path.id == 3005) {
            y += 15;
        }

        y = y - ((int) (elapsedTime % 4L) - 2);
        drawStatusIcon(graphics, x, y);
    }

    // 繪製標記圖示
    private void drawStatusIcon(Graphics graphics, int x, int y) {
        Object image = null;

        if (Game.isInputLocked()) {
            return;
        }

        // The marker is the 14x19 region at (54, 82) of fontColor; nothing is drawn until that
        // image is set.
        if (fontColor != null) {
            Tools.drawImageRegion(graphics, fontColor, x, y, 54, 82, 14, 19);
        }
    }
    // 繪製標記圖示
    private void drawIconAt(Graphics graphics, int x, int y) {
        if (fontColor != null) {
            Tools.drawImageRegion(graphics, fontColor, x, y, 54, 82, 14, 19);
        }
    }

    // 依目前選單狀態處理按鍵
    private void handleMenuInput(KeyInput keys) {
        if (enemies.size < 0) {
            return;
        }

        // Any enemyList unit in status 8 blocks all menu input for this frame.
        for (int i = 0; i < enemyList.size; ++i) {
            BattleActor unit = (BattleActor) enemyList.get(i);
            if (unit.statusId == 8) {
                return;
            }
        }

        if (!isBusy) {
            return;
        }

        // enemies.modCount is the index of the creature whose turn it is, and every menu works on
        // that creature.
        Creature creature = (Creature) enemies.get(enemies.modCount);

        switch (creature.actState) {
            case 0:
                switch (menuState) {
                    case 0: // 指令選單
                        handleCommandMenu(creature, keys);
                        break;
                    case 1:
                        handleTargetMenu(creature, keys);
                        break;
                    case 2:
                        handleActorMenu(creature, keys);
                        break;
                    case 3:
                        break;
                    case 4: // 道具清單
                        handleItemMenu(Game.itemList, creature, keys);
                        break;
                    case 5:
                        handleConfirmMenu(creature, keys);
                        break;
                    case 6: // 技能清單
                        handleItemMenu(creature.player.skillList, creature, keys);
                        break;
                }
                break;
            case 1:
                // Picks the first enemy still in the turn. Status-8 entries are marked removed on
                // the way. The one found becomes current and opens menuState 5, and waitingFlag
                // sends it back to actState 0.
                for (int i = 0; i < enemies.size; ++i) {
                    Actor actor = (Actor) enemies.get(i);

                    if (actor.statusId == 8) {
                        actor.removed = true;
                        continue;
                    }

                    if (!actor.removed) {
                        if (actor.waitingFlag) {
                            actor.actState = 0;
                        }
                        enemies.modCount = i;
                        menuState = 5;
                        return;
                    }
                }

                // No actor is left: move to phase 6 and restart elapsedTime from 0.
                phase = 6;
                elapsedTime = 0L;
                break;
            case 2:

                if (enemyList.size <= 0) {
                    return;
                }
                dispatchActorUpdate(creature);
                break;
        }
    }



    /**
     * Charges above 1 are spent one at a time and return the actor to actState 0. At 1 or less the
     * actor is removed without decrementing, so 2 charges give one more turn and then removal.
     */
    private static void consumeCharge(Actor actor) {
        if (actor.charges > 1) {
            --actor.charges;
            actor.actState = 0;
        } else {
            actor.removed = true;
        }
    }
    // 左迴轉
    private static void moveCursorPrev(ObjectList list, boolean flag) {
        if (list.size <= 0) {
            return;
        }

        if (flag){
            list.modCount = --list.modCount < 0 ? list.size - 1 : list.modCount;
        }else {
            list.modCount = --list.modCount < 0 ? 0 : list.modCount;
        }

        // On a wrap to the last row the window jumps to the final page. With 8 rows and a page of
        // 5 (lastIndex), growStep becomes 7 and marker 3, so rows 3 to 7 show. A list shorter than
        // a page clamps marker to 0.
        if (list.modCount == list.size - 1) {
            list.growStep = list.size - 1;
            list.marker = list.growStep - list.lastIndex + 1 > 0 ? list.growStep - list.lastIndex + 1 : 0;
        } else if (list.modCount < list.marker) {
            --list.marker;
            --list.growStep;
        }
    }

    /**
     * Resets the cursor to row 0 and shows the first page. lastIndex holds the page height and
     * growStep the last visible row, capped at size - 1. With 3 rows and a page of 5, growStep is
     * 2; on an empty list it is -1.
     */
    private static void initPaging(ObjectList list, int size) {
        list.lastIndex = size;
        list.marker = 0;
        list.growStep = list.marker + list.lastIndex - 1 > list.size - 1 ? list.size - 1 : list.marker + list.lastIndex - 1;
        list.modCount = 0;
    }
    // 右迴轉
    private void moveCursorNext(ObjectList list, boolean flag) {
        if (list.size <= 0) {
            return;
        }

        if (flag){
            list.modCount = ++list.modCount > list.size - 1 ? 0 : list.modCount;
        }else {
            list.modCount = ++list.modCount > list.size - 1 ? list.size - 1 : list.modCount;
        }

        // Landing on row 0 resets the window to the first page with the same height.
        if (list.modCount == 0) {
            initPaging(list, list.lastIndex);
        } else if (list.modCount > list.growStep) {
            ++list.growStep;
            ++list.marker;
        }
    }

    // 選擇 enemies 清單中的目標
    private void handleActorMenu(Creature creature, KeyInput keys) {
        if (keys.isKeyPressed(0x20 | 0x40000)) {
            // In autoBattle a confirm moves to menuState 3 only when the choice fits.
            // Single-target mode needs the entry at stunDuration to be alive.
            if (autoBattle) {
                if (creature.targetMode == 1) {
                    if (((Creature) enemies.get(creature.stunDuration)).isAlive) {
                        selectedIndex = 0;
                        menuState = 3;
                        return;
                    }
                } else if (creature.targetMode > 1) {
                    selectedIndex = 0;
                    menuState = 3;
                }

                return;
            }

            creature.actState = 2;
            creature.stateTimer = 0;
            menuState = 3;
            actionQueue.clear();
            // Only a non-friendly creature earns the reward when its action is confirmed here.
            if (!creature.isFriendly) {
                this.awardCombatReward(creature);
            }
            return;
        } else if (keys.isKeyPressed(16388)) {
            // Each cursor move clears actionQueue. The block at the end, which runs only while it
            // is empty, then posts the hint for the new choice.
            rotateListLeft(enemies);
            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            rotateListRight(enemies);
            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(8192)) {
            if (autoBattle) {
                return;
            }
            // Back returns to the list the target choice came from: skills for non-friendly
            // creatures, items for friendly ones.
            if (!creature.isFriendly) {
                menuState = 6;
            } else {
                menuState = 4;
            }

            creature.stateTimer = 0;
            actionQueue.clear();
            return;
        }

        // Single-target mode shows the card of the first living entry, not the one under the
        // cursor. Other modes show an all-target text.
        if (actionQueue.size <= 0) {
            if (creature.targetMode == 1) {
                for (int i = 0; i < enemies.size; i++) {
                    if (((Creature) enemies.get(i)).isAlive) {
                        drawSelectedCard((Actor) (Creature) enemies.get(i));
                        break;
                    }
                }
                return;
            }
            this.addTextEntry(false, "全体治疗", 16777215, 16777215);
        }
    }

    // 選擇 enemyList 清單中的目標
    private void handleTargetMenu(Creature creature, KeyInput keys) {
        // stateTimer counts frames in this menu, so the first frame after entry ignores keys.
        ++creature.stateTimer;
        if (creature.stateTimer < 2) { // 緩衝時間
            return;
        }

        if (keys.isKeyPressed(0x20 | 0x40000)) {
            if (autoBattle) {
                if (creature.targetMode == 1) {
                    if (((BattleActor) enemyList.get(creature.stunDuration)).isAlive) {
                        selectedIndex = 0;
                        menuState = 3;
                        return;
                    }

                    // A wrong pick in autoBattle clears animations before showing the message.
                    animations.clear();
                    this.addTextEntry(true, "选错了", 16777215, 16711680);
                } else if (creature.targetMode > 1) {
                    selectedIndex = 0;
                    menuState = 3;
                }

                return;
            }
            creature.actState = 2;
            creature.stateTimer = 0;
            menuState = 3;
            actionQueue.clear();
            return;
        } else if (keys.isKeyPressed(16388)) {
            rotateListLeft(enemyList);
            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            rotateListRight(enemyList);
            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(8192)) {
            if (autoBattle) {
                return;
            }

            menuState = 0;
            creature.stateTimer = 0;
            actionQueue.clear();
            return;
        }

        // Only living units in enemyList show their bars while targeting.
        for (int i = 0; i < enemyList.size; ++i) {
            BattleActor unit = (BattleActor) enemyList.get(i);
            if (unit.isAlive) {
                unit.barVisible = true;
                continue;
            }
            unit.barVisible = false;
        }

        if (actionQueue.size <= 0) {
            if (creature.targetMode == 1) {
                for (int i = 0; i < enemyList.size; ++i) {
                    if (((BattleActor) enemyList.get(i)).isAlive) {
                        drawSelectedCard((Actor) (BattleActor) enemyList.get(i));
                        break;
                    }
                }
                return;
            }
            this.addTextEntry(false, "对全体攻击", 16777215, 16777215);
        }
    }

    // 往後找下一個未移除且狀態不為 8 的角色
    private int nextAvailableIndex(ObjectList list) {
        moveCursorNext(list, true);
        Actor unit = (Actor) list.get(list.modCount);

        if (unit.removed || unit.statusId == 8) {
            return nextAvailableIndex(list);
        }
        return list.modCount;
    }

    // 往前找上一個未移除且狀態不為 8 的角色
    private int prevAvailableIndex(ObjectList list) {
        moveCursorPrev(list, true);
        Actor unit = (Actor) list.get(list.modCount);

        if (unit.removed || unit.statusId == 8) {
            return prevAvailableIndex(list);
        }
        return list.modCount;
    }
    // 道具與技能清單
    private void handleItemMenu(ObjectList list, Creature creature, KeyInput keys) {
        // Keys and hints wait until stateTimer reaches 20; this method never advances it.
        if (creature.stateTimer < 20) {
            return;
        }

        switch (creature.cmdIndex) {
            case 2: // 技能
            case 3: // 道具
                if (keys.isKeyPressed(8192)) {
                    if (autoBattle) {
                        return;
                    }

                    creature.stateTimer = 0;
                    menuState = 0;
                    actionQueue.clear();
                    return;
                } else if (keys.isKeyPressed(0x100 | 0x20000)) {
                    moveCursorNext(list, true);
                    if (!autoBattle)
                        actionQueue.clear();
                } else if (keys.isKeyPressed(16388)) {
                    moveCursorPrev(list, true);
                    if (!autoBattle)
                        actionQueue.clear();
                } else if (keys.isKeyPressed(0x20 | 0x40000)) {
                    if (list.size <= 0) {
                        return;
                    }

                    // Each list entry is an int[] whose element 0 is the id passed on.
                    int desIndex = ((int[])(int[]) list.get(list.modCount))[0];

                    // In autoBattle nothing is cast. The press only clears selectedIndex when the
                    // cursor is on the row given by stunDuration.
                    if (autoBattle) {
                        if (list.modCount == creature.stunDuration) {
                            selectedIndex = 0;
                        }
                        return;
                    }

                    if (menuState == 6) { // 技能
                        assignEnemySkill(creature, desIndex);
                    } else if (menuState == 4) { // 道具
                        castSkill(creature, desIndex);
                    }

                    if (!autoBattle)
                        actionQueue.clear();
                    return;
                }
                break;
        }

        // The item hint reads Game.itemList directly, not the list passed in.
        if (actionQueue.size <= 0) {
            if (creature.cmdIndex == 3) {
                if (Game.itemList.size > 0) {

                    int itemId = ((int[])(int[]) Game.itemList.get(Game.itemList.modCount))[0];

                    this.addTextEntry(false, battleField.getDescription(itemId), 16777215, 16777215);
                    return;
                }
                this.addTextEntry(false, "无可用道具", 16777215, 16777215);

            } else if (creature.cmdIndex == 2) {

                if (creature.player.skillList.size > 0) {

                    int desIndex = ((int[])(int[]) creature.player.skillList.get(creature.player.skillList.modCount))[0];

                    drawSkillIcon(Game.attributeTable.getDescription(desIndex));
                    this.addTextEntry(false, Game.attributeTable.findTypeById(desIndex), 16777215, 16777215);
                    return;
                }
                this.addTextEntry(false, "无可用技能", 16777215, 16777215);

            }
        }
    }

    // 指令選單
    private void handleCommandMenu(Creature actor, KeyInput keys) {
        // A creature in status 8 drops out of the turn; actState 1 makes the next handleMenuInput
        // pass move on.
        if (actor.statusId == 8) {
            actor.removed = true;
            actor.actState = 1;
        }

        // While the panel is open, stateTimer counts up to 6 and stops there. Keys are read only
        // once it reaches 3, so each reopen ignores keys for 3 frames.
        if (isPanelOpen) {
            if (actor.stateTimer < 6) {
                ++actor.stateTimer;
            }
        } else {
            // After a confirm closes the panel, the command runs over two passes. This pass resets
            // stateTimer. The next one, with the timer at 0, waits until no enemyList unit
            // isActing, then reopens the panel and carries out cmdIndex.
            if (actor.stateTimer > 0) {
                actor.stateTimer = 0;
            } else if (actor.stateTimer == 0) {
                for (int i = 0; i < enemyList.size; ++i) {
                    BattleActor unit = (BattleActor) enemyList.get(i);

                    if (unit.isActing) {
                        return;
                    }
                }

                isPanelOpen = true;

                switch (actor.cmdIndex) {
                    // Attack opens the enemyList target menu in single-target mode, with its
                    // cursor on row 0.
                    case 0:
                        menuState = 1;
                        actor.defaultState = 1;
                        enemyList.modCount = 0;
                        actor.layoutIndex = 1;
                        actor.targetMode = 1;
                        markTargets(1, enemyList);
                        actionQueue.clear();
                        return;
                    // Defend ends this creature's turn at once; actState 1 makes handleMenuInput
                    // pick the next actor.
                    case 1:
                        actor.removed = true;
                        actor.actState = 1;
                        actor.statusId = 0;
                        actor.hasAction = true;
                        break;
                    case 2:
                        // Skill and item lists open on the first page with 5 visible rows.
                        menuState = 6;
                        initPaging(actor.player.skillList, 5);
                        break;
                    case 3:
                        menuState = 4;
                        initPaging(Game.itemList, 5);
                        break;
                    case 4:
                        Game.shopWindow.openShop(Game.shopId);
                        break;
                }
                actionQueue.clear();
            }
        }

        if (actor.stateTimer < 3) { // 緩衝時間
            return;
        }

        if (keys.isKeyPressed(0x20 | 0x40000)) {
            if (autoBattle) {
                if (actor.cmdIndex == actor.stunDuration) {
                    actor.removed = true;
                    selectedIndex = 0;
                    alternateImage = null;
                    menuState = 3;
                }
            } else {
                isPanelOpen = false;
            }
        } else if (keys.isKeyPressed(16388)) {
            // Commands sit on a cross around 0. Each direction key moves to its arm (2, 4, 3 or
            // 1), and the opposite key from the far arm returns to 0. Here, from 4 this key gives
            // 0; from 1 or 3 it gives 2.
            if (actor.cmdIndex == 4) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 2;
            }

            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            if (actor.cmdIndex == 2) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 4;
            }

            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(0x10 | 0x8000)) {
            if (actor.cmdIndex == 1) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 3;
            }

            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(0x40 | 0x10000)) {
            if (actor.cmdIndex == 3) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 1;
            }

            if (!autoBattle)
                actionQueue.clear();
        } else if (keys.isKeyPressed(8192)) {
            if (autoBattle) {
                return;
            }

            // Back from the command menu goes to menuState 5, where the cursor moves between
            // actors in enemies.
            drawSelectedCard((Actor) actor);

            menuState = 5;

            if (!autoBattle)
                actionQueue.clear();
            return;
        }

        if (actionQueue.size <= 0) {
            switch (actor.cmdIndex) {
                case 0:
                    this.addTextEntry(false, "发起普通攻击", 16777215, 16777215);
                    return;
                case 1:
                    this.addTextEntry(false, "进行防御", 16777215, 16777215);
                    return;
                case 2:
                    this.addTextEntry(false, "使用法术技能", 16777215, 16777215);
                    break;
                case 3:
                    this.addTextEntry(false, "使用道具", 16777215, 16777215);
                    return;
                case 4:
                    this.addTextEntry(false, "进入", 16777215, 16777215);
                    this.addTextEntry(false, "游戏商城", 15789630, 16327973);
                    return;
            }
        }
    }

    private void handleConfirmMenu(Creature creature, KeyInput keys) {
        // The confirm menu waits while any enemyList unit is in status 6 or 8 or still has pending
        // damage.
        for (int i = 0; i < enemyList.size; i++) {
            BattleActor unit = (BattleActor) enemyList.get(i);
            if (unit.statusId == 8 || unit.statusId == 6 || unit.pendingDamageRate != 0) {
                return;
            }
        }

        if (creature.statusId == 8) {
            creature.removed = true;
            creature.actState = 1;
        }

        if (keys.isKeyPressed(16388)) {
            creature.stateTimer = 0;
            enemies.modCount = prevAvailableIndex(enemies);
            actionQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            creature.stateTimer = 0;
            nextAvailableIndex(enemies);
            actionQueue.clear();
        } else if (keys.isKeyPressed(0x1020 | 0x40000)) {
            // This key returns to the command menu on its first entry, attack.
            actionQueue.clear();
            menuState = 0;
            creature.cmdIndex = 0;
            creature.stateTimer = 0;
            return;
        }

        if (actionQueue.size <= 0) {
            drawSelectedCard((Actor) (Creature) enemies.get(enemies.modCount));
        }
    }
    // 選擇特效
    private static String pickEffectPath(boolean flag, Actor actor) {
        if (flag) { // 回復
            return "/hero/effect_recover.j10";
        }

        switch (actor.typeId) {
            case 3:
            case 6:
                switch (Game.attributeTable.getRewards(actor.skillId)) {
                    case 2:
                        return "/hero/efe_(b)_002.j10";
                    case 12:
                        return "/hero/efe_(c)_08.j10";
                    case 24:
                        return "/hero/efe_(s.a.b.c)_001.j10";
                    case 25:
                        return "/hero/efe_(j.l.c.y)_015.j10";
                    case 26:
                        return "/hero/efe_(m.j.x.f)_001.j10";
                    case 51:
                        return "/hero/effe_(a)_001.j10";
                    case 52:
                        return "/hero/effe_(s)_001.j10";
                    case 54:
                        return "/hero/effe_(a)_002.j10";
                    case 55:
                        return "/hero/effe_(c)_004.j10";
                    case 57:
                        return "/hero/effe_(a)_004.j10";
                    case 58:
                        return "/hero/effe_(b)_005.j10";
                    default:
                        return "/hero/effect_recover.j10";
                }
            case 2:
                switch (Game.attributeTable.getRewards(actor.skillId)) {
                    case 3:
                        return "/hero/efe_Estate.j10";
                    case 10:
                        return "/hero/effe_(a)_003.j10";
                    case 59:
                        return "/hero/effe_(a)_007.j10";
                    default:
                        return "/hero/efe_(m.j.x.f)_001.j10";
                }
            case 4:
                switch (Game.attributeTable.getRewards(actor.skillId)) {
                    case 26:
                        return "/hero/efe_(m.j.x.f)_001.j10";
                    case 43:
                        return "/hero/effe_(s)_005.j10";
                    case 50:
                        return "/hero/efe_(s)_003.j10";
                    case 52:
                        return "/hero/effe_(s)_001.j10";
                    case 53:
                        return "/hero/effe_(a)_006.j10";
                    case 56:
                        return "/hero/effe_(s)_004.j10";
                    case 60:
                        return "/hero/effe_(a)_009.j10";
                    case 61:
                        return "/hero/effe_(s)_002.j10";
                }
                break;
            case 5:
                return "/hero/effect_recover.j10";
        }

        return null;
    }

    /**
 * Releases the current effect animation and loads the one chosen by
 * pickEffectPath; skill 7 loads it with an extra argument of 100 while
 * Game.loading is set.
 */
private void rebuildPopup(boolean flag, Actor actor) {
    if (arenaMap != null) {
        arenaMap.release();
    }

    if (actor.skillId == 7) {
        Game.loading = true;
        arenaMap = new SpriteSheet(pickEffectPath(flag, actor), 100);
    } else {
        arenaMap = new SpriteSheet(pickEffectPath(flag, actor));
    }

    // Cleared after both branches, so it stays set only during the skill 7 load.
    Game.loading = false;
}

/**
 * Creates a popup sprite at the actor's position (grid position and the
 * icon layer when kind is 2, otherwise the effect animation) and adds it to
 * {@code projectiles} and {@code activeBullets}.
 */
private void addDamageText(Actor actor, int value, int kind, int y) {
    Object effectImage = null;

    ImageSprite effectSprite;
    // Kind 2 uses the actor's grid coordinates with the icon layer; other kinds use pixel
    // coordinates with the effect animation.
    if (kind == 2) {
        effectSprite = new ImageSprite(iconLayer, actor.gridX, actor.gridY + 1);
    } else {
        effectSprite = new ImageSprite(arenaMap, actor.x, actor.y + 1);
    }
    effectSprite.drawMode = 2;
    effectSprite.setSequence(y, (byte) 2);
    effectSprite.elapsed = kind;
    effectSprite.damageValue = value;
    effectSprite.yOffset = -13;
    if (kind != 2) {
        // Non-grid popups shift by a third of the sequence offsets. An X offset of 30 moves the
        // sprite 10 pixels right.
        effectSprite.x += effectSprite.getOffsetXFor(effectSprite.sequenceId) / 3;
        effectSprite.y -= effectSprite.getOffsetYFor(effectSprite.sequenceId) / 3;
    }
    if (actor.offsetFlag) {
        effectSprite.y -= actionDelay;
    }
    effectSprite.useMapOffset = true;
    effectSprite.active = true;
    effectSprite.endY = 0;
    effectSprite.speed = 0;

    // Each popup goes into both projectiles and the shared activeBullets.
    projectiles.add(effectSprite);
    activeBullets.add(effectSprite);
}

/**
 * Creates a popup sprite at the actor's position for the target's skill.
 * The icon layer is used when the target is friendly or its skill value is
 * 5, otherwise the effect animation.
 */
private void addStatusText(Actor actor, int value, Actor target, int y) {
    Object effectImage = null;

    ImageSprite effectSprite;
    if (target.isFriendly) {
        effectSprite = new ImageSprite(iconLayer, actor.x, actor.y + 1);
    } else if (Game.attributeTable.findValueById(target.skillId) == 5) {
        effectSprite = new ImageSprite(iconLayer, actor.x, actor.y + 1);
    } else {
        effectSprite = new ImageSprite(arenaMap, actor.x, actor.y + 1);
    }
    effectSprite.drawMode = 2;
    effectSprite.setSequence(y, (byte) 2);
    effectSprite.elapsed = target.skillId;
    effectSprite.damageValue = value;
    effectSprite.yOffset = -13;
    effectSprite.spriteIndex = 0;
    effectSprite.endY = 0;
    effectSprite.speed = 0;

    projectiles.add(effectSprite);
    activeBullets.add(effectSprite);
}

/**
 * Creates a popup sprite from the effect animation at the actor's position.
 * Kind 3 uses sequence 0 and is raised by half the actor's height, kind 30
 * uses sequence 1 and kind 4 sequence 3.
 */
private void addIconText(Actor actor, int value, int kind) {
    ImageSprite effectSprite = new ImageSprite(arenaMap, actor.x, actor.y + 1);
    effectSprite.drawMode = 2;
    effectSprite.setSequence(0, (byte) 2);
    effectSprite.elapsed = kind;
    effectSprite.damageValue = value;
    effectSprite.yOffset = -17;
    if (kind == 3) {
        effectSprite.setSequence(0, (byte) 2);
        effectSprite.y -= actor.getOffsetYFor(actor.sequenceId) / 2;
        effectSprite.useMapOffset = true;
    } else if (kind == 30) {
        effectSprite.setSequence(1, (byte) 2);
    } else if (kind == 4) {
        effectSprite.setSequence(3, (byte) 2);
    }
    effectSprite.endY = 0;
    effectSprite.speed = 0;

    projectiles.add(effectSprite);
    activeBullets.add(effectSprite);
}
/** Dispatches by the creature's actionId. */
private void dispatchActorEvent(Creature actor) {
    // Unlisted actionIds do nothing.
    switch (actor.actionId) {
        case 28:                      updatePlayerTurn(actor); break;
        case 18:                      updateEnemyTurn((Actor) actor); break;
        case 34:                      updateRangedTurn(actor); break;
        case 24:                      updateMeleeTurn(actor); break;
        case 6:                       stepDefendTurn(actor); break;
        case 20:                      updateAttacker(actor); break;
    }
}
}
