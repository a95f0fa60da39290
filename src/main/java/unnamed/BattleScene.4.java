package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public boolean autoBattle;
    public boolean dirty;
    public int turnCount;
    public AttributeTable battleField;
    public static boolean battleEnded;
    public static boolean debugMode;
    public static boolean paused;
    public int phase;
    public int selectedIndex;
    public ObjectList enemies;
    public ObjectList enemyList;
    public static ObjectList activeBullets;
    public static ObjectList actionQueue;
    private Image bgImage;
    private Image frameImage;
    private static Image hudImage;
    public static Image actionImage;
    public boolean battleOver;
    public int groundY;
    public int selectedIndex2;
    private Image markerImage;
    public ObjectList projectiles;
    public SpriteSheet mapLayer;
    public SpriteSheet magicAttackEffect;
    public static long elapsedTime;
    private Graphics canvasGraphics;
    public int coinCount;
    private ObjectList damageAccum;
    public Game battleUi;
    public int cursorIndex;
    public static int[] positionsX;
    public static int frame;
    public static int barHeight = 191;
    public static int whiteColor = 16777215;
    private String[] heroNames;
    public boolean isBusy;
    public int stage;
    private int menuState;
    public static int actionDelay = 20;
    private boolean paused2;
    public int idleCount;
    public static int savedKey;
    public static boolean ended;
    public static boolean dodgeOn;
    public static int damage;
    public static int combo;
    public static byte[] offsetTable = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
    public boolean headingLocked;
    public Image alternateImage;

    public final void update(KeyInput input) {
        // This runs before the battleEnded check, so music keeps restarting every frame while
        // dirty or autoBattle is set, even after the battle has ended.
        if ((dirty || autoBattle) && !Game.musicPlayer.isPlaying()) {
            Game.musicPlayer.play();
        }
        // Once set, update does only the music check above; both startBattle and the teardown in
        // phase 4 set it, so nothing below runs again until it is cleared.
        if (battleEnded) {
            return;
        }
        Game.messageBox.update();
        // Dead units are removed before the actor updates, so a unit that died last frame is not
        // updated this frame.
        removeDeadUnits(enemyList);
        removeDeadUnits(enemies);
        for (int i = 0; i < enemyList.size; i++) {
            // enemyList actors get -8 and enemies get 6; the two lists are otherwise updated the
            // same way.
            updateActor((BattleActor) enemyList.get(i), -8);
        }
        for (int i = 0; i < enemies.size; i++) {
            updateActor((EnemySprite) enemies.get(i), 6);
        }
        // While a menu or dialog is open, the phase machine is frozen and elapsedTime does not
        // advance, but updateBattle still runs.
        if (!battleUi.menuOpen && !battleUi.dialogOpen) {
            l1: switch (phase) {
                case 0:
                    // elapsedTime counts frames from 0 and is incremented only at the end of
                    // update, so the transition starts once, on the first frame of this phase.
                    if (elapsedTime == 0L) {
                        battleUi.startTransition(screenHeight / 20, 0, 0, 1);
                    }
                    if (!battleUi.transitioning) {
                        if (autoBattle) {
                            phase = 2;
                            break;
                        }
                        phase = 5;
                    }
                    break;
                case 1:
                    {
                        EnemySprite sprite;
                        // the loop only reaches the last index when every unit is in state 8
                        for (int i = 0; i < enemies.size && (sprite = (EnemySprite) enemies.get(i)).state == 8; i++) {
                            if (i == enemies.size - 1) {
                                // Every unit is down. Without battleOver this is a game over, and
                                // only the last unit checked has its status arrays and bonuses
                                // reset.
                                if (!battleOver) {
                                    ended = false;
                                    combo = 0;
                                    damage = 0;
                                    dodgeOn = false;
                                    sprite.statusEffects = new int[9][];
                                    sprite.statusTimers = new int[5][];
                                    sprite.attackBonus = 0;
                                    sprite.defenseBonus = 0;
                                    sprite.speedBonus = 0;
                                    sprite.pose = 7;
                                    battleUi.showGameOver(0);
                                } else {
                                    for (int j = 0; j < enemies.size; j++) {
                                        EnemySprite member;
                                        (member = (EnemySprite) enemies.get(j)).stats.hp = member.stats.maxHp;
                                        member.stats.mp = member.stats.maxMp();
                                        member.flashTimer = 0;
                                        member.reviving = true;
                                        // reviving is true only for the duration of this
                                        // addStatusText call.
                                        addStatusText(member, j, member, 0);
                                        member.reviving = false;
                                        member.state = 0;
                                        actionQueue.clear();
                                        member.defending = false;
                                        member.setAnimation(0);
                                        member.pose = 7;
                                        menuState = 5;
                                        member.acted = false;
                                        ended = false;
                                        combo = 0;
                                        damage = 0;
                                        dodgeOn = false;
                                        paused2 = false;
                                        member.weaponType = Game.itemTable.typeOf(member.stats.equipment[0]);
                                    }
                                    isBusy = true;
                                    resetUnitFlags(enemies);
                                    resetUnitFlags(enemyList);
                                    // Leftover projectiles are switched to animation 11 and
                                    // dropped from activeBullets, so they no longer count toward
                                    // the bullet wait in phase 2.
                                    for (int j = 0; j < projectiles.size; j++) {
                                        ImageSprite projectile;
                                        (projectile = (ImageSprite) projectiles.get(j)).setAnimation(11);
                                        activeBullets.remove(projectile);
                                    }
                                    battleOver = false;
                                    setHeal(false);
                                }
                            }
                        }
                        updateTurn();
                        handleMenuInput(input);
                        // No opponents are left, so results start at stage 1. Stage 0 is reachable
                        // only if stage is set to 0 elsewhere.
                        if (enemyList.size <= 0) {
                            dodgeOn = false;
                            cursorIndex = 0;
                            phase = 3;
                            stage = 1;
                            elapsedTime = 0L;
                            cursorIndex = 0;
                            actionQueue.clear();
                            resetUnitFlags(enemies);
                        }
                        break;
                    }
                case 2:
                    for (int i = 0; i < enemies.size; i++) {
                        updateActor((EnemySprite) enemies.get(i), 6);
                    }
                    for (int i = 0; i < enemyList.size; i++) {
                        updateActor((BattleActor) enemyList.get(i), -8);
                    }
                    switch (selectedIndex) {
                        case 1:
                            if (headingLocked) {
                                // enemies.modCount is used here as the index of the unit whose
                                // turn it is, not as a count.
                                dispatchActorUpdate((EnemySprite) enemies.get(enemies.modCount));
                                break;
                            }
                            dispatchUnitUpdate((BattleActor) enemyList.get(enemyList.modCount));
                            // Control returns to selectedIndex 0 only after the current enemyList
                            // actor reports that it has acted.
                            if (((BattleActor) enemyList.get(enemyList.modCount)).acted) {
                                selectedIndex = 0;
                            }
                            break;
                        case 2:
                            {
                                // With no active bullets this stays 1, so an empty list ends the
                                // wait at once; any unfinished bullet in state 6 keeps it waiting.
                                int done = 1;
                                for (int i = 0; i < activeBullets.size; i++) {
                                    Actor actor;
                                    if (!(actor = (Actor) activeBullets.get(i)).finished && actor.state == 6) {
                                        done = 0;
                                        break;
                                    }
                                }
                                if (done != 0) {
                                    selectedIndex = 0;
                                }
                                break;
                            }
                        case 3:
                            {
                                EnemySprite sprite = (EnemySprite) enemies.get(enemies.modCount);
                                switch (menuState) {
                                    case 0:
                                        handleDirectionMenu(sprite, input);
                                        break;
                                    case 1:
                                        handleTargetMenu(sprite, input);
                                        break;
                                    case 2:
                                        handleActorMenu(sprite, input);
                                        break;
                                    case 4:
                                        handleItemMenu(Game.inventory, sprite, input);
                                        break;
                                    case 5:
                                        handleConfirmMenu(sprite, input);
                                        break;
                                    case 6:
                                        handleItemMenu(sprite.stats.skills, sprite, input);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 3:
                    {
                        int row = 0;
                        int col = 0;
                        switch (stage) {
                            case 0:
                                // An empty actionQueue means this stage's text has not been queued
                                // yet, so the text is added once per stage even though this runs
                                // every frame.
                                if (actionQueue.size == 0) {
                                    addTextEntry(false, "\u9a71 \u9b54 \u6210 \u529f", 16777215, 16711935);
                                    addTextEntry(false, "   ", 0, 0);
                                    if (heroNames != null) {
                                        for (int i = 0; i < heroNames.length; i++) {
                                            addTextEntry(false, heroNames[i], 16777215, 16777215);
                                        }
                                    }
                                }
                                // The stage holds until elapsedTime passes 15, or until key mask
                                // 4128 is pressed after elapsedTime passes 5. A press at frame 3
                                // is ignored, a press at frame 8 advances, and frame 16 advances
                                // without a press.
                                if (elapsedTime <= 15 && (!input.isKeyPressed(4128) || elapsedTime <= 5)) {
                                    break l1;
                                }
                                elapsedTime = 0L;
                                stage = 1;
                                break;
                            case 1:
                                {
                                    if (actionQueue.size == 0) {
                                        for (int i = 0; i < enemies.size; i++) {
                                            EnemySprite sprite;
                                            // Units in state 8 have expGained zeroed before their
                                            // line is queued, so they are shown and given 0.
                                            if ((sprite = (EnemySprite) enemies.get(i)).state == 8) {
                                                sprite.expGained = 0;
                                            }
                                            addTextEntry(false, new StringBuffer().append(sprite.stats.getName()).append(" \u7ecf\u9a8c + ")
                                                    .append(sprite.expGained).toString(), 16777215, 16777215);
                                        }
                                    }
                                    if (elapsedTime <= 15 && (!input.isKeyPressed(4128) || elapsedTime <= 5)) {
                                        break l1;
                                    }
                                    actionQueue.clear();
                                    for (int i = 0; i < enemies.size; i++) {
                                        EnemySprite sprite;
                                        String message;
                                        // Experience is applied only when the player leaves the
                                        // experience screen, not when the lines are first shown.
                                        if ((message = (sprite = (EnemySprite) enemies.get(i)).stats.addExperience(sprite.expGained)) != null) {
                                            addTextEntry(false, message, 16777215, 16777215);
                                        }
                                    }
                                    if (actionQueue.size > 0) {
                                        elapsedTime = 0L;
                                        stage = 3;
                                        // Returning here skips updateBattle and the elapsedTime
                                        // increment for this frame; elapsedTime is already 0 for
                                        // the next stage.
                                        return;
                                    }
                                    Object spare = null;
                                    // enemies.modCount records which unit's new skills are on
                                    // screen, so addCardText and later stages know the unit.
                                    enemies.modCount = 0;
                                    for (int i = 0; i < enemies.size; i++) {
                                        EnemySprite sprite;
                                        String[] messages;
                                        if ((messages = (sprite = (EnemySprite) enemies.get(i)).stats.takeNewSkills()) != null) {
                                            for (int j = 0; j < messages.length; j++) {
                                                if (messages[j] != null) {
                                                    if (actionQueue.size == 0) {
                                                        addCardText(false, sprite);
                                                    }
                                                    addTextEntry(false, messages[j], 16777215, 16777215);
                                                }
                                            }
                                        }
                                        // Only one unit's skill messages are shown per page; the
                                        // scan stops at the first unit that queued text.
                                        if (actionQueue.size > 0) {
                                            enemies.modCount = i;
                                            stage = 4;
                                            elapsedTime = 0L;
                                            return;
                                        }
                                    }
                                    // No unit has new skills, so go straight to the rewards stage
                                    // with the item page cursor reset.
                                    stage = 2;
                                    elapsedTime = 0L;
                                    // damageAccum.modCount is the index of the next reward entry
                                    // to show, and it advances as entries are queued.
                                    damageAccum.modCount = 0;
                                    break l1;
                                }
                            case 2:
                                if (actionQueue.size == 0) {
                                    // The money line is shown only on the first reward page.
                                    if (damageAccum.modCount == 0) {
                                        addTextEntry(false, "\u83b7\u5f97\u91d1\u94b1 ", 16777215, 16777215);
                                        addMoneyText(coinCount);
                                    }
                                    if (damageAccum.size > 0) {
                                        addTextEntry(false, "\u83b7\u5f97\u9053\u5177", 16777215, whiteColor);
                                        int start;
                                        // at most four entries per page
                                        for (int i = start = damageAccum.modCount; i < (start + 4 > damageAccum.size ? damageAccum.size : start + 4); i++) {
                                            int[] item = (int[]) (int[]) damageAccum.get(i);
                                            int color = 16777215;
                                            // Rarity 1 and 2 get their own text colors; any other
                                            // rarity keeps the default.
                                            switch (Game.itemTable.rarity(item[0])) {
                                                case 1:
                                                    color = 2536048;
                                                    break;
                                                case 2:
                                                    color = 10289325;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (item[1] > 1) {
                                                addTextEntry(false, new StringBuffer().append(Game.itemName(item[0])).append(" x ")
                                                        .append(item[1]).toString(), color, 16777215);
                                            } else {
                                                addTextEntry(false, Game.itemName(item[0]), color, 16777215);
                                            }
                                            damageAccum.modCount++;
                                        }
                                    }
                                }
                                if (elapsedTime <= 15 && (elapsedTime <= 5 || !input.isKeyPressed(4128))) {
                                    break l1;
                                }
                                // This is reached only after the last reward page. Poses are saved
                                // into record, units in state 8 come back with 1 hp, and all
                                // accumulated items are granted together.
                                if (damageAccum.modCount >= damageAccum.size) {
                                    for (int i = 0; i < enemies.size; i++) {
                                        EnemySprite sprite;
                                        (sprite = (EnemySprite) enemies.get(i)).record.pose = (byte) sprite.pose;
                                        if (sprite.state == 8) {
                                            sprite.setAnimation(0);
                                            sprite.stats.hp = 1;
                                        }
                                    }
                                    for (int i = 0; i < damageAccum.size; i++) {
                                        Game.addItem(((int[]) (int[]) damageAccum.get(i))[0], ((int[]) (int[]) damageAccum.get(i))[1]);
                                    }
                                    actionQueue.clear();
                                    debugMode = true;
                                    phase = 7;
                                    elapsedTime = 0L;
                                    break l1;
                                }
                                // More entries remain, so the queue is cleared below and the next
                                // page is queued on the following frame.
                                break;
                            case 3:
                                {
                                    // Stage 3 follows the level-up messages and then checks for
                                    // new skills the same way stage 1 does.
                                    if (elapsedTime <= 15 && (elapsedTime <= 5 || !input.isKeyPressed(4128))) {
                                        break l1;
                                    }
                                    actionQueue.clear();
                                    enemies.modCount = 0;
                                    Object spare = null;
                                    for (int i = 0; i < enemies.size; i++) {
                                        EnemySprite sprite;
                                        String[] messages = (sprite = (EnemySprite) enemies.get(i)).stats.takeNewSkills();
                                        for (int j = 0; j < messages.length; j++) {
                                            if (messages[j] != null) {
                                                if (actionQueue.size == 0) {
                                                    addCardText(false, sprite);
                                                }
                                                addTextEntry(false, messages[j], 16777215, 16777215);
                                            }
                                        }
                                        if (actionQueue.size > 0) {
                                            enemies.modCount = i;
                                            stage = 4;
                                            elapsedTime = 0L;
                                            return;
                                        }
                                    }
                                    stage = 2;
                                    elapsedTime = 0L;
                                    damageAccum.modCount = 0;
                                    break l1;
                                }
                            case 4:
                                {
                                    // Stage 4 rescans from index 0 each time and leaves only after
                                    // a full pass queues no text. It therefore depends on
                                    // takeNewSkills no longer yielding non-null entries for units
                                    // already shown.
                                    if (elapsedTime <= 15 && (elapsedTime <= 5 || !input.isKeyPressed(4128))) {
                                        break l1;
                                    }
                                    actionQueue.clear();
                                    enemies.modCount = 0;
                                    Object spare = null;
                                    for (int i = 0; i < enemies.size; i++) {
                                        EnemySprite sprite;
                                        String[] messages = (sprite = (EnemySprite) enemies.get(i)).stats.takeNewSkills();
                                        for (int j = 0; j < messages.length; j++) {
                                            if (messages[j] != null) {
                                                if (actionQueue.size == 0) {
                                                    addCardText(false, sprite);
                                                }
                                                addTextEntry(false, messages[j], 16777215, 16777215);
                                            }
                                        }
                                        if (actionQueue.size > 0) {
                                            enemies.modCount = i;
                                            stage = 4;
                                            elapsedTime = 0L;
                                            return;
                                        }
                                    }
                                    stage = 2;
                                    elapsedTime = 0L;
                                    damageAccum.modCount = 0;
                                    break l1;
                                }
                            default:
                                break l1;
                        }
                        // This is reached after stage 0 advances and after a partial reward page.
                        // Clearing the queue lets the next stage or page queue its text.
                        actionQueue.clear();
                        break;
                    }
                // Teardown order: clearBattle first, then the static battle state is reset and the
                // next scene is set, so the next update returns early.
                case 4:
                    clearBattle();
                    battleEnded = true;
                    debugMode = false;
                    positionsX = null;
                    whiteColor = 16777215;
                    // barHeight starts at 191 and is left at 127 after this teardown.
                    barHeight = 127;
                    phase = 7;
                    Game.nextScene = 36;
                    battleUi.menuCursor = 0;
                    input.reset();
                    break;
                case 5:
                    {
                        // The wait is 5 frames when every unit is in pose 7 and 20 frames
                        // otherwise.
                        int delay = 5;
                        for (int i = 0; i < enemies.size; i++) {
                            if (((EnemySprite) enemies.get(i)).pose != 7) {
                                delay = 20;
                                break;
                            }
                        }
                        // The steps keyed to exact elapsedTime values 1 and 3 run at most once per
                        // pass through this phase, because elapsedTime only increases until it is
                        // reset.
                        if (elapsedTime == 1L) {
                            actionQueue.clear();
                            addTextEntry(false, "\u6211\u65b9\u884c\u52a8", 16777215, 16777215);
                            for (int i = 0; i < enemyList.size; i++) {
                                BattleActor actor;
                                (actor = (BattleActor) enemyList.get(i)).actionStep = 0;
                                actor.acted = false;
                            }
                            menuState = 5;
                            resetUnitFlags(enemies);
                            markActiveUnits();
                            advanceAllEffects();
                            break;
                        }
                        if (elapsedTime == 3L) {
                            for (int i = 0; i < enemyList.size; i++) {
                                BattleActor actor;
                                // Only special actors with typeId 3006 or higher choose their
                                // action here; energy 0 turns them to stone instead.
                                if ((actor = (BattleActor) enemyList.get(i)).special && actor.stats.typeId >= 3006) {
                                    if (actor.energy == 0) {
                                        actionQueue.clear();
                                        Game.messageBox.show(new StringBuffer().append(actor.stats.name)
                                                .append("\u53d8\u6210\u4e86\u77f3\u50cf").toString(), 15, true);
                                        actor.petrified = true;
                                    } else {
                                        // skills.modCount holds the chosen skill's index, and the
                                        // skill id is read from the first slot of that entry.
                                        actor.stats.skills.modCount = pickOtherIndex(actor.stats.skills);
                                        actor.skillId = ((int[]) (int[]) actor.stats.skills.get(actor.stats.skills.modCount))[0];
                                        int targetType;
                                        // A skill of type 1 targets a unit in enemies, and its
                                        // index is stored in targetIndex. Any other type stores
                                        // -1.
                                        if ((targetType = Game.skillTable.typeOf(actor.skillId)) == 1) {
                                            actor.targetIndex = pickActiveIndex();
                                            actionQueue.clear();
                                            Game.messageBox.show(new StringBuffer().append(actor.stats.name).append("\u9762\u5411")
                                                    .append(((EnemySprite) enemies.get(actor.targetIndex)).stats.getName()).toString(), 15, true);
                                        } else {
                                            actor.targetIndex = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // With delay 20, control passes to phase 1 on the frame elapsedTime
                        // reaches 21, and isBusy turns on so render draws the menus.
                        if (elapsedTime > delay) {
                            phase = 1;
                            for (int i = 0; i < enemies.size; i++) {
                                EnemySprite sprite;
                                (sprite = (EnemySprite) enemies.get(i)).weaponType = Game.itemTable.typeOf(sprite.stats.equipment[0]);
                            }
                            isBusy = true;
                            elapsedTime = 0L;
                            actionQueue.clear();
                        }
                        break;
                    }
                case 6:
                    {
                        // The wait is 10 frames, or 20 if any enemyList actor is not in pose 7 or
                        // any projectile still has motion -16.
                        int delay = 10;
                        for (int i = 0; i < enemyList.size; i++) {
                            if (((BattleActor) enemyList.get(i)).pose != 7) {
                                delay = 20;
                                break;
                            }
                        }
                        for (int i = 0; i < projectiles.size; i++) {
                            if (((ImageSprite) projectiles.get(i)).motion == -16) {
                                delay = 20;
                                break;
                            }
                        }
                        if (elapsedTime == 1L) {
                            actionQueue.clear();
                            addTextEntry(false, "\u654c\u4eba\u884c\u52a8", 16777215, 16777215);
                            for (int i = 0; i < enemies.size; i++) {
                                EnemySprite sprite;
                                // Units in state 8 keep their acted flag and actionStep; only
                                // units that are not down are made ready.
                                if ((sprite = (EnemySprite) enemies.get(i)).state != 8) {
                                    sprite.acted = false;
                                    sprite.actionStep = 0;
                                    menuState = 5;
                                    enemies.modCount = 0;
                                }
                            }
                            resetUnitFlags(enemyList);
                            for (int i = 0; i < enemyList.size; i++) {
                                advanceStatusEffects((Actor) (BattleActor) enemyList.get(i));
                            }
                            break;
                        }
                        if (elapsedTime > delay) {
                            phase = 1;
                            elapsedTime = 0L;
                            // Clearing isBusy makes render draw nothing for this turn.
                            isBusy = false;
                        }
                        break;
                    }
                case 7:
                    if (elapsedTime == 1L) {
                        battleUi.startTransition(screenHeight / 20, 0, 0, 0);
                    }
                    // startBattle fires once the transition is within 6 steps of its length. It
                    // sets battleEnded, so this phase does not repeat.
                    if (battleUi.transitionStep + 6 > battleUi.transitionLength) {
                        startBattle(10);
                    }
                    break;
                default:
                    break;
            }
            updateBattle();
            // elapsedTime advances only on frames where the phase machine ran.
            elapsedTime += 1L;
            return;
        }
        updateBattle();
    }

    /**
     * Ends the battle and asks the game to switch to the given scene. battleEnded stops further
     * updates, and elapsedTime restarts at 0.
     */
    public final void startBattle(int value) {
        elapsedTime = 0L;
        battleEnded = true;
        Game.nextScene = value;
        clearBattle();
    }

    /**
     * Draws only while isBusy is set and no overlay is visible. Menu state 0 draws the target
     * marker, 4 draws the inventory list, and 6 draws the current unit's skills.
     */
    private void render(Graphics graphics) {
        Object spare = null;
        if (Game.isOverlayVisible()) {
            return;
        }
        if (!isBusy) {
            return;
        }
        switch (menuState) {
            case 0:
                drawTargetMarker(graphics);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                drawSelectionMenu(Game.inventory, graphics);
                break;
            case 6:
                drawSelectionMenu(((EnemySprite) enemies.get(enemies.modCount)).stats.skills, graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Draws one arrow from the sheet, centered on x and y. Large arrows use 35x31 cells offset by
     * 17 and 15, and small ones use 17x17 cells offset by 8. Directions outside 0 to 4 draw
     * nothing.
     */
    private static void drawArrow(Graphics graphics, Image image, int x, int y, int direction, boolean large) {
        switch (direction) {
            case 0:
                if (large) {
                    ImageUtil.drawImageRegion(graphics, image, x - 17, y - 15, 0, 0, 35, 31);
                    return;
                }
                ImageUtil.drawImageRegion(graphics, image, x - 8, y - 8, 18, 96, 17, 17);
                return;
            case 1:
                if (large) {
                    ImageUtil.drawImageRegion(graphics, image, x - 17, y - 15, 0, 32, 35, 31);
                    return;
                }
                ImageUtil.drawImageRegion(graphics, image, x - 8, y - 8, 36, 82, 17, 17);
                return;
            case 2:
                if (large) {
                    ImageUtil.drawImageRegion(graphics, image, x - 17, y - 15, 36, 32, 35, 31);
                    return;
                }
                ImageUtil.drawImageRegion(graphics, image, x - 8, y - 8, 0, 96, 17, 17);
                break;
            case 3:
                if (large) {
                    ImageUtil.drawImageRegion(graphics, image, x - 17, y - 15, 36, 0, 35, 31);
                    return;
                }
                ImageUtil.drawImageRegion(graphics, image, x - 8, y - 8, 36, 64, 17, 17);
                return;
            case 4:
                if (large) {
                    ImageUtil.drawImageRegion(graphics, image, x - 17, y - 15, 0, 64, 35, 31);
                    return;
                }
                ImageUtil.drawImageRegion(graphics, image, x - 8, y - 8, 54, 64, 17, 17);
                return;
            default:
                break;
        }
    }

    /**
     * The marker is drawn only for the unit at enemies.modCount, and only while its actionStep is
     * 0.
     */
    private void drawTargetMarker(Graphics graphics) {
        if (enemies.size <= 0) {
            return;
        }
        EnemySprite sprite;
        if ((sprite = (EnemySprite) enemies.get(enemies.modCount)).actionStep != 0) {
            return;
        }
        // The anchor is half the unit's width left of x and one full height above y.
        int x = sprite.x - sprite.width(0) / 2;
        int y = sprite.y - sprite.height(0);
        // the arrow pattern spreads wider as the range grows
        if (sprite.moveRange >= 1 && sprite.moveRange < 2) {
            drawArrow(graphics, markerImage, x - 4, y - 4, 2, false);
            drawArrow(graphics, markerImage, x + 4, y - 4, 1, false);
            drawArrow(graphics, markerImage, x + 4, y + 4, 4, false);
            drawArrow(graphics, markerImage, x - 4, y + 4, 3, false);
            drawArrow(graphics, markerImage, x, y, 0, false);
            return;
        }
        if (sprite.moveRange >= 2 && sprite.moveRange < 3) {
            drawArrow(graphics, markerImage, x - 10, y + 6, 1, false);
            drawArrow(graphics, markerImage, x - 6, y - 10, 3, false);
            drawArrow(graphics, markerImage, x + 10, y - 6, 2, false);
            drawArrow(graphics, markerImage, x + 6, y + 10, 4, false);
            drawArrow(graphics, markerImage, x, y, 0, false);
            return;
        }
        // At range 3 or more, small arrows sit 18 pixels out in four directions, and a large arrow
        // marks the current facing.
        if (sprite.moveRange >= 3) {
            drawArrow(graphics, markerImage, x, y - 18, 2, false);
            drawArrow(graphics, markerImage, x - 18, y, 3, false);
            drawArrow(graphics, markerImage, x + 18, y, 1, false);
            drawArrow(graphics, markerImage, x, y + 18, 4, false);
            drawArrow(graphics, markerImage, x, y, 0, false);
            Object spare = null;
            Image image;
            // The alternate image is used only in autoBattle, when the facing differs from
            // savedDirection and alternateImage is set.
            if (autoBattle && sprite.savedDirection != sprite.direction) {
                if (this.alternateImage != null) {
                    image = this.alternateImage;
                } else {
                    image = markerImage;
                }
            } else {
                image = markerImage;
            }
            switch (sprite.direction) {
                case 0:
                    drawArrow(graphics, image, x, y, 0, true);
                    break;
                case 1:
                    drawArrow(graphics, image, x + 18, y, 1, true);
                    return;
                case 2:
                    drawArrow(graphics, image, x, y - 18, 2, true);
                    return;
                case 3:
                    drawArrow(graphics, image, x - 18, y, 3, true);
                    return;
                case 4:
                    drawArrow(graphics, image, x, y + 18, 4, true);
                    return;
                default:
                    break;
            }
        }
    }

}
