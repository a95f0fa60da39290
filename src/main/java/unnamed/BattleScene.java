package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class BattleScene {
    /** 屏幕宽度 */
    public static int screenWidth;
    /** 屏幕高度 */
    public static int screenHeight;
    public AttributeTable battleField;
    public static boolean battleEnded;
    /** 是否调试模式 */
    public static boolean debugMode;
    /** 是否暂停 */
    public static boolean paused;
    /**
     * 初始为0 黑屏 场景初始化为1，然后为2 进行切换效果 等待结束 场景开始战斗中为3 战斗失败为4（只是用来区分胜败，用来播放不同的声音）逃跑为5
     * 奖励计算为6
     */
    public int phase;
    public int selectedIndex;
    /** 敌人队列 */
    /**
     * For enemies and enemyList, modCount holds the currently selected index; markTargets reads it
     * for single-target skills.
     */
    public ObjectList enemies;
    /** 玩家队列 */
    public ObjectList enemyList;
    /** 行动队列 */
    /**
     * Every spawned piece is added both to the scene's projectiles and to this static list.
     */
    public static ObjectList activeBullets;
    /** 动作队列 */
    public static ObjectList actionQueue;
    /** 特效动画队列 */
    public static ObjectList animations;
    /** 背景图 */
    private Image bgImage;
    /** 下边菜单背景图 */
    private Image faceImage;
    /** 显示动作指令 */
    private static Image hudImage;
    /** 状态图标 */
    public static Image actionImage;
    public boolean battleOver;
    private int layoutUnit;
    /** 光标位置 */
    public int cursor;
    /** 地形 */
    public int groundY;
    /** 因为大小人而进行处理天空等高度 */
    public int contentHeight;
    public int topY;
    public int selectedIndex2;
    /** 字图像，背景文字 */
    private Image fontColor;
    /** 箭头 */
    public Image cursorImage;
    /** 7段文字 */
    public Image numberImage;
    /** 子弹 */
    public ObjectList projectiles;
    /** 普通攻击命中动画 */
    public SpriteSheet mapLayer;
    /** 法术攻击命中动画 */
    public SpriteSheet magicAttackEffect;
    /** 移动指令图标 */
    public SpriteSheet arenaMap;
    /** 状态 盾 x箭等图标 */
    public SpriteSheet iconLayer;
    /** 状态效果动画 */
    public SpriteSheet estateEffect;
    /** 施放法术时效果 主要用于策划配置在效果层上の特效 */
    public SpriteSheet skillEffect;
    /** 回合计数 */
    public static long elapsedTime;
    /** 画笔 */
    private Graphics canvasGraphics;
    /** 战斗奖励 铜币 */
    public int coinCount;
    /** 战斗奖励 经验 */
    private ObjectList damageAccum;
    /** 主角站位 */
    private int[][] heroSlots;
    /** 敌人站位 */
    private int[][] monsterSlots;
    /** ui */
    public Game battleUi;
    /**
     * Set to 4 or 6 to start a hit flash. 0 is read as no flash running.
     */
    public int cursorIndex;
    public static int[] positionsX;
    /** 战斗轴XY */
    public static int[] positionsY;
    /** 动画片帧 */
    public static int frame;
    public static int barHeight;
    public static int whiteColor;
    private String[] heroNames;
    // frames left before the pending animation entries are cleared
    public int focusIndex;
    /**
     * While set, turn updates are skipped.
     */
    public boolean isBusy;
    public int stage;
    /**
     * Sub-state, set to 5 when a unit finishes its action.
     */
    private int menuState;
    private boolean autoPlay;
    /** 单位抬高时的纵向偏移 */
    public static int actionDelay;
    private int[] hpColors;
    private short[] entryPath;
    private short[] exitPath;
    private short[] shotPath;
    private boolean paused2;
    /** 阴影 */
    /**
     * Cached shadow sprite.
     */
    public static Image shadowImage;
    public int idleCount;
    public static int savedKey;
    public static boolean ended;
    public static int effectTimer;
    public static int shakeCount;
    public static boolean dodgeOn;
    public static int damage;
    public static int combo;
    public static int shakeStep;
    public static int bonus;
    public static int shakeAmplitude;
    public static byte[] offsetTable;
    public boolean headingLocked;
    public Image alternateImage;

    static {
        screenWidth = 128;
        screenHeight = 160;
        barHeight = 191;
        whiteColor = 16777215;
        actionDelay = 20;
        // Pairs of equal and opposite offsets whose size grows from 0 up to 4.
        byte[] offsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
        offsetTable = offsets;
    }
    public boolean autoBattle;

    public BattleScene(final Game battleUi) {
        // Replaces the 160 set in the static block with Game.screenHeight.
        screenHeight = Game.screenHeight;
        this.autoBattle = false;
        this.dirty = false;
        this.turnCount = Game.font.getHeight();
        this.layoutUnit = 128;
        this.cursor = 0;
        this.groundY = 30;
        this.contentHeight = 0;
        this.topY = 65;
        this.selectedIndex2 = 120;
        // Row k holds the x,y pairs for a party of k + 1 heroes, so only 1 to 3 heroes have a
        // layout. These depend on layoutUnit, topY and selectedIndex2, so those must be assigned
        // first. With 128, 65 and 120, a lone hero sits at (128 * 5 / 6 - 5, (65 + 120 >> 1) + 10)
        // = (101, 102). Note that >> binds looser than +, so the sum is halved.
        this.heroSlots = new int[][] { { this.layoutUnit * 5 / 6 - 5, (this.topY + this.selectedIndex2 >> 1) + 10 }, { this.layoutUnit * 5 / 6 - 5, this.topY + (this.selectedIndex2 - this.topY) / 3 + 7, this.layoutUnit * 6 / 7 + 5, this.topY + (this.selectedIndex2 - this.topY) * 3 / 4 + 10 }, { this.layoutUnit * 5 / 6 - 5, this.topY + (this.selectedIndex2 - this.topY) / 4 + 13, this.layoutUnit * 7 / 8 + 2, (this.topY + this.selectedIndex2 >> 1) + 13, this.layoutUnit * 5 / 6 - 5, this.topY + (this.selectedIndex2 - this.topY) * 7 / 8 } };
        // Mirror of heroSlots for 1 to 5 monsters, on the left side of the screen. A lone monster
        // sits at (128 / 5 + 5, 102) = (30, 102).
        this.monsterSlots = new int[][] { { this.layoutUnit / 5 + 5, (this.topY + this.selectedIndex2 >> 1) + 10 }, { this.layoutUnit / 5 + 4, this.topY + (this.selectedIndex2 - this.topY) / 3 + 13, this.layoutUnit / 5 + 10, this.topY + (this.selectedIndex2 - this.topY) * 3 / 4 + 13 }, { this.layoutUnit / 5 + 10, this.topY + (this.selectedIndex2 - this.topY) / 4 + 13, this.layoutUnit / 5 - 8, (this.topY + this.selectedIndex2 >> 1) + 10, this.layoutUnit / 5 + 10, this.topY + (this.selectedIndex2 - this.topY) * 7 / 8 + 5 }, { this.layoutUnit / 6 + 20, this.topY + (this.selectedIndex2 - this.topY) / 4 + 13, this.layoutUnit / 6 - 8, this.topY + this.selectedIndex2 >> 1, this.layoutUnit / 6 + 20, (this.topY + this.selectedIndex2 >> 1) + 20, this.layoutUnit / 6 - 5, this.topY + (this.selectedIndex2 - this.topY) * 7 / 8 }, { this.layoutUnit / 6 - 8, this.topY + (this.selectedIndex2 - this.topY) / 4 + 13, this.layoutUnit / 6 + 24, (this.topY + this.selectedIndex2 >> 1) - 4, this.layoutUnit / 6 + 14, (this.topY + this.selectedIndex2 >> 1) + 24, this.layoutUnit / 6 - 5, this.topY + (this.selectedIndex2 - this.topY) * 7 / 8 } };
        this.isBusy = true;
        this.menuState = 5;
        this.autoPlay = true;
        this.hpColors = new int[] { 9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116 };
        this.entryPath = new short[] { 141, 104, 160, 135, 122, 107, 151, 148, 140, 106, 128, 154, 159, 114, 128, 138, 125, 108, 154, 144 };
        this.exitPath = new short[] { 133, 92, 111, 104, 131, 124, 159, 106, 117, 143, 160, 153, 134, 160 };
        this.shotPath = new short[] { 57, 103, 15, 112, 59, 123, 21, 136, 59, 147, 31, 163, 29, 144, 51, 100 };
        this.battleUi = battleUi;
    }

    // Element advantage in percent: 120 against the weaker element, 85 against the stronger one.
    private int getElementBonus(final Actor a, final Actor b, final boolean c) {
        // Id 3005 overrides elements. The attacker is checked first, so if both sides are 3005 the
        // result is 120.
        if (a.path.id == 3005) {
            return 120;
        }
        if (b.path.id == 3005) {
            return 85;
        }
        int n = 0;
        // c picks the element of the skill being cast. Otherwise the attacker's own element is
        // used.
        if (c) {
            n = Game.scriptTable.getElement(a.skillId);
        }
        else {
            n = a.path.element;
        }
        // Element cycle: 1 beats 2, 2 beats 5, 5 beats 3, 3 beats 4 and 4 beats 1. Each reversed
        // pairing returns 85. Any other pairing or element value returns 100.
        switch (n) {
            case 1: {
                if (b.path.element == 2) {
                    return 120;
                }
                if (b.path.element == 4) {
                    return 85;
                }
                return 100;
            }
            case 2: {
                if (b.path.element == 5) {
                    return 120;
                }
                if (b.path.element == 1) {
                    return 85;
                }
                return 100;
            }
            case 3: {
                if (b.path.element == 4) {
                    return 120;
                }
                if (b.path.element == 5) {
                    return 85;
                }
                return 100;
            }
            case 4: {
                if (b.path.element == 1) {
                    return 120;
                }
                if (b.path.element == 3) {
                    return 85;
                }
                return 100;
            }
            case 5: {
                if (b.path.element == 3) {
                    return 120;
                }
                if (b.path.element == 2) {
                    return 85;
                }
                return 100;
            }
            default: {
                return 100;
            }
        }
    }
    /** 战斗回合数 */
    // height of one row in the queue box
    public int turnCount;


    private void loadImages() {
        this.faceImage = Tools.loadImage("/face/image.png");
        BattleScene.actionImage = Tools.loadImage("/estate.png");
        BattleScene.hudImage = Tools.loadImage("/hero/fight_buff.png");
    }

    public static void drawFightBuff(final Graphics g, final int x, final int y) {
        // The clip is reset to the full screen first, so a narrower clip left by earlier drawing
        // cannot cut off the icon. This icon is the 20x14 region at x 21 of hudImage.
        g.setClip(0, 0, BattleScene.screenWidth, BattleScene.screenHeight);
        Tools.drawImageRegion(g, BattleScene.hudImage, x, y, 21, 0, 20, 14);
    }

    public static void drawFightBuffAlt(final Graphics g, final int x, final int y) {
        // This icon is the 21x14 region at x 0 of hudImage.
        g.setClip(0, 0, BattleScene.screenWidth, BattleScene.screenHeight);
        Tools.drawImageRegion(g, BattleScene.hudImage, x, y, 0, 0, 21, 14);
    }
    public boolean dirty;

    public final void setup(final Image image, final ObjectList list, final ObjectList list2) {
        // The shared static lists are recreated before any unit is built, so nothing from the
        // previous battle survives.
        BattleScene.activeBullets = new ObjectList();
        BattleScene.actionQueue = new ObjectList();
        BattleScene.animations = new ObjectList();
        // damageAccum must exist before computeAverage runs below.
        this.damageAccum = new ObjectList();

        this.coinCount = 0;
        // battleField must be set before createMonsters and the effect loaders, which are handed
        // this scene.
        this.battleField = Game.battleAttributes;
        this.createHeroes(list);
        this.projectiles = new ObjectList();
        this.createMonsters(list2);
        this.bgImage = image;
        // Units can only be placed after both lists are built.
        addAllToActive(this.enemies);
        addAllToActive(this.enemyList);
        this.placeEnemies();
        this.placeUnits();
        this.loadEffects();
        this.loadImages();
        this.phase = 0;
        BattleScene.elapsedTime = 0L;
        BattleScene.battleEnded = false;
        BattleScene.debugMode = false;
        this.heroNames = new String[4];
        // At most 4 monster names are kept, and any monsters beyond that get no entry.
        for (int i = 0; i < this.enemyList.size; ++i) {
            if (i < this.heroNames.length) {
                this.heroNames[i] = ((BattleActor) this.enemyList.get(i)).actor.monsterName;
            }
        }
        BattleScene.battleEnded = false;
        this.isBusy = true;
        // When this is skipped, coinCount stays 0 from the reset above.
        if (!this.autoBattle) {
            computeAverage();
        }
        this.phase = 0;
        BattleScene.elapsedTime = 0L;
        BattleScene.paused = false;
        BattleScene.ended = false;
        BattleScene.combo = 0;
        BattleScene.damage = 0;
    }

    private void createHeroes(final ObjectList list) {
        this.enemies = new ObjectList();
        for (int i = 0; i < list.size; ++i) {
            final EnemySprite sprite = new EnemySprite(((FrameAnimator) ((HeroUnit) list.get(i)).sprites).sheet, (HeroUnit) list.get(i));
            sprite.facingRight = true;
            sprite.savedIndex = sprite.player.mode;
            if (sprite.player.status == 2) {
                sprite.layer = 2;
            }
            // Heroes take battle slots 1..n and monsters take 4 onward, so the two ranges stay
            // distinct only while there are at most 3 heroes. The previous slot is kept in
            // savedIndex.
            sprite.player.mode = (byte) (i + 1);
            this.enemies.add(sprite);
        }
    }

    private void createMonsters(final ObjectList list) {
        this.enemyList = new ObjectList();
        for (int i = 0; i < list.size; ++i) {
            final BattleActor battleActor = new BattleActor(((FrameAnimator) ((Monster) list.get(i)).sprites).sheet, (Monster) list.get(i), this);
            battleActor.isLarge = ((Monster) list.get(i)).boss;
            battleActor.facingRight = false;
            battleActor.savedIndex = battleActor.actor.mode;
            // Monster slots start at 4, after the hero slots.
            battleActor.actor.mode = (byte) (4 + i);
            if (battleActor.actor.id > 3000) {
                battleActor.isSelected = true;
                // Monsters above id 3005 start with a random skill from their list, so that list
                // must not be empty.
                if (battleActor.actor.id > 3005) {
                    battleActor.labelY = battleActor.actor.skillList.size;
                    // pick a random skill from the monster's list
                    battleActor.skillId = ((int[]) battleActor.actor.skillList.get(Tools.randomRange(0, battleActor.actor.skillList.size - 1)))[0];
                }
            }
            this.enemyList.add(battleActor);
        }
    }

    private void showHitText(final Actor actor) {
        Object o = null;
        // No hit text is created while Game.isBlocked() is true.
        if (Game.isBlocked()) {
            return;
        }
        final ImageSprite imageSprite = new ImageSprite(null, actor.posX, actor.posY + 1);
        imageSprite.spriteType = -18;
        imageSprite.variant = 2;
        imageSprite.duration = actor.getOffsetXFor(actor.sequenceId);
        imageSprite.startY = 0;
        imageSprite.endX = -12;
        imageSprite.stepCount = 0;
        // The same sprite goes into both this scene's list and the shared activeBullets list.
        this.projectiles.add(imageSprite);
        BattleScene.activeBullets.add(imageSprite);
    }

    private void showNumberText(final Actor o, final boolean b, final int l, final int alignment) {
        final ImageSprite imageSprite = new ImageSprite(null, o.posX, this.selectedIndex2 + 1);
        imageSprite.startX = l;
        // Each alignment level lifts the number 14 px. For example, row 2 starts 28 px above the
        // actor.
        imageSprite.posY = o.posY + 1 - 14 * alignment;
        imageSprite.fixed = true;
        imageSprite.duration = o.getOffsetXFor(0) / 2;
        // The sideways scatter applies only to row 0. b true sends the number left at 3 to 5 px,
        // otherwise right. The vertical speed is 5 to 8 up.
        if (imageSprite.looping && alignment == 0) {
            imageSprite.startY = (b ? -1 : 1) * Tools.randomRange(3, 5);
            imageSprite.endX = -1 * Tools.randomRange(5, 8);
        }
        else {
            imageSprite.startY = 0;
            imageSprite.endX = -12;
        }
        imageSprite.spriteType = -14;
        imageSprite.variant = alignment;
        imageSprite.stepCount = 0;
        this.projectiles.add(imageSprite);
        BattleScene.activeBullets.add(imageSprite);
    }

    private void applySkill(final boolean b, final Actor actor, final Actor actor2) {
        // Despite its name, this holds the damage or heal amount last produced, which is the
        // number shown above the target.
        int elementBonus = 0;
        // b false takes the skill path, which looks up the cast skill in Game.attributes. b true
        // takes the item path, which looks up actor.actionId in battleField.
        if (!b) {
            final int actionId = actor.skillId;
            final int[] array = (int[]) actor.path.skillList.get(actor.path.skillList.modCount);
            final int n = array[1];
            final ObjectList effects = Game.scriptTable.getEffects(actionId, n);
            final int findRecordIndex = Game.scriptTable.getStatusType(actionId);
            actor.mpLossPending = Game.scriptTable.getMpCost(actionId, n);
            actor.mpLossTick = actor.mpLossPending;
            // Status type 8 only affects a target of kind 8. Types 1 to 5 set mode 7 only when the
            // target's mode equals the type, while type 6 sets it regardless.
            if (findRecordIndex == 8) {
                if (actor2.state == 8) {
                    actor2.advanceFrame(0);
                    actor2.path.currentHp = 1;
                }
            }
            else {
                switch (findRecordIndex) {
                    case 1: {
                        if (actor2.layer == 1) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (actor2.layer == 2) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 3: {
                        if (actor2.layer == 3) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (actor2.layer == 4) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (actor2.layer == 5) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 6: {
                        actor2.layer = 7;
                        break;
                    }
                }
            }
            for (int i = 0; i < effects.size; ++i) {
                final int[] obj = (int[]) effects.get(i);
                switch (obj[0]) {
                    case 1: {
                        if (obj[1] == 0) {
                            if (obj[3] == 1) {
                                setDamage(actor2, scaleByPercent(actor2.path.maxHp, obj[2]));
                                elementBonus = actor2.healPending;
                                // Only facingRight actors, the heroes, gain skill progress: a
                                // tenth of the damage.
                                if (actor.facingRight) {
                                    ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.modCount, actor2.healPending / 10);
                                }
                            }
                            else {
                                setDamage(actor2, scaleByPercent(scaleByPercent(actor2.path.maxHp, obj[2]), obj[5]));
                                elementBonus = actor2.healPending;
                                fillMoveTable(true, obj, 1, actor2, scaleByPercent(((EnemySprite) actor2).player.maxHp, obj[2]));
                                if (actor.facingRight) {
                                    ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.modCount, actor2.healPending / 10);
                                }
                            }
                            break;
                        }
                        // obj[1] == 0 scales the target's own baseAttack, and any other value
                        // scales the attacker's attack power. A critical attacker uses a tenth of
                        // its power first.
                        if (obj[3] == 1) {
                            int attackPower = actor.getDirection();
                            if (actor.critical) {
                                attackPower /= 10;
                            }
                            setDamage(actor2, scaleByPercent(attackPower, obj[2]));
                            elementBonus = actor2.healPending;
                            if (actor.facingRight) {
                                ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.modCount, actor2.healPending / 10);
                            }
                            break;
                        }
                        // For multi-turn entries a second percent, obj[5], applies on top.
                        // Example: power 200 at 150% then 50% gives 300 then 150.
                        int attackPower2 = actor.getDirection();
                        if (actor.critical) {
                            attackPower2 /= 10;
                        }
                        setDamage(actor2, scaleByPercent(scaleByPercent(attackPower2, obj[2]), obj[5]));
                        elementBonus = actor2.healPending;
                        fillMoveTable(true, obj, 1, actor2, scaleByPercent(actor.getDirection(), obj[2]));
                        if (actor.facingRight) {
                            ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.modCount, actor2.healPending / 10);
                            break;
                        }
                        break;
                    }
                }
                if (elementBonus > 0) {
                    if (obj[0] == 3) {
                        this.showNumberText(actor2, false, elementBonus, 2);
                    }
                    else if (obj[0] == 1) {
                        this.showNumberText(actor2, false, elementBonus, 1);
                    }
                }
            }
        }
        else {
            final int actionId2 = actor.skillId;
            // Items 22, 23 and 24 have fixed behavior and return before the generic effect table.
            // Item 22 switches to phase 4, empties the action queue, pauses, and releases kind-8
            // heroes.
            if (actionId2 == 22) {
                this.phase = 4;
                BattleScene.actionQueue.clear();
                BattleScene.elapsedTime = 0L;
                BattleScene.paused = true;
                for (int j = 0; j < this.enemies.size; ++j) {
                    final EnemySprite enemySprite = (EnemySprite) this.enemies.get(j);
                    if (enemySprite.state == 8) {
                        enemySprite.player.currentHp = 1;
                        enemySprite.advanceFrame(0);
                    }
                }
                return;
            }
            if (actionId2 == 23) {
                for (int k = 0; k < this.enemyList.size; ++k) {
                    final BattleActor battleActor = (BattleActor) this.enemyList.get(k);
                    // Only monsters with id up to 3000 and at 0 hp are revived. They are marked
                    // locked, which doubles the experience they later give.
                    if (battleActor.path.id <= 3000 && battleActor.hp == 0) {
                        battleActor.hp = 9999;
                        this.showNumberText(battleActor, true, battleActor.hp, 0);
                        spawnHitSprite(battleActor, true);
                        battleActor.locked = true;
                    }
                }
                return;
            }
            if (actionId2 == 24) {
                actor2.offsetX += actor.getDirection() * 9;
                actor2.critical = true;
                return;
            }
            final ObjectList rewards = this.battleField.getItemEffects(actionId2);
            final int findTypeById = this.battleField.getCureType(actionId2);
            if (findTypeById == 8) {
                if (actor2.state == 8) {
                    actor2.advanceFrame(0);
                    actor2.path.currentHp = 1;
                }
            }
            else {
                switch (findTypeById) {
                    case 1: {
                        if (actor2.layer == 1) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (actor2.layer == 2) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 3: {
                        if (actor2.layer == 3) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (actor2.layer == 4) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (actor2.layer == 5) {
                            actor2.layer = 7;
                        }
                        break;
                    }
                    case 6: {
                        actor2.layer = 7;
                        break;
                    }
                }
            }
            // A kind-8 target takes only the status change above, never the numeric effects.
            if (actor2.state == 8) {
                return;
            }
            for (int l = 0; l < rewards.size; ++l) {
                final int[] array2 = (int[]) rewards.get(l);
                final int n2 = array2[0];
                switch (n2) {
                    case 1: {
                        if (array2[1] == 0) {
                            setDamage(actor2, scaleByPercent(actor2.path.maxHp, array2[2]));
                            elementBonus = actor2.healPending;
                            break;
                        }
                        setDamage(actor2, array2[2]);
                        elementBonus = actor2.healPending;
                        break;
                    }
                    case 3: {
                        if (array2[1] == 0) {
                            // A percentage heal is based on max hp and is applied only to
                            // facingRight targets. Other targets get nothing from it.
                            if (actor2.facingRight) {
                                setHeal(actor2, scaleByPercent(((EnemySprite) actor2).player.getMaxMp(), array2[2]));
                                elementBonus = actor2.mpGainPending;
                                break;
                            }
                            break;
                        }
                        else {
                            setHeal(actor2, array2[2]);
                            elementBonus = actor2.mpGainPending;
                            break;
                        }
                    }
                    case 5: {
                        actor2.offsetX = scaleByPercent(actor2.path.attackPower, array2[2]);
                        // falls through: this effect also sets defense
                    }
                    case 6: {
                        actor2.offsetY = scaleByPercent(actor2.path.magicPower, array2[2]);
                        break;
                    }
                    case 7: {
                        actor2.speedBonus = scaleByPercent(actor2.path.defensePower, array2[2]);
                        break;
                    }
                }
                // Entries lasting more than one turn also register a timed bonus through
                // applyStatBonus.
                if (array2[3] > 1) {
                    switch (array2[0]) {
                        case 1: {
                            fillMoveTable(true, array2, 1, actor2, scaleByPercent(((EnemySprite) actor2).player.maxHp, array2[2]));
                            break;
                        }
                        case 3: {
                            fillMoveTable(true, array2, 3, actor2, scaleByPercent(((EnemySprite) actor2).player.maxMp, array2[2]));
                            break;
                        }
                        case 5: {
                            fillMoveTable(true, array2, 5, actor2, scaleByPercent(((EnemySprite) actor2).player.attackPower, array2[2]));
                            fillMoveTable(true, array2, 6, actor2, scaleByPercent(((EnemySprite) actor2).player.magicPower, array2[2]));
                            break;
                        }
                        case 7: {
                            fillMoveTable(true, array2, 7, actor2, scaleByPercent(((EnemySprite) actor2).player.defensePower, array2[2]));
                            break;
                        }
                    }
                }
                // Attacker id 3001 replaces the effect with damage of 30% of its baseAttack. For
                // example, 200 gives 60.
                if (actor.path.id == 3001) {
                    elementBonus = scaleByPercent(actor.path.maxHp, 30);
                    setDamage(actor2, elementBonus);
                }
                // Heals (type 3) are drawn on text row 2 and damage (type 1) on row 1, so the
                // numbers do not overlap.
                if (elementBonus > 0) {
                    if (array2[0] == 3) {
                        this.showNumberText(actor2, false, elementBonus, 2);
                    }
                    else if (array2[0] == 1) {
                        this.showNumberText(actor2, false, elementBonus, 1);
                    }
                }
            }
        }
    }

    /**
     * Integer percent scaling, truncated toward zero: scaleByPercent(250, 30) = 250 * 30 * 100 /
     * 10000 = 75. The product n * n2 * 100 must stay within int range, so n * n2 has to stay below
     * about 21 million.
     */
    public static int scaleByPercent(final int n, final int n2) {
        return n * n2 * 100 / 10000;
    }

    private static void setDamage(final Actor actor, final int lastDamage) {
        actor.healPending = lastDamage;
        actor.healTick = actor.healPending;
    }

    private static void setHeal(final Actor actor, final int lastHeal) {
        actor.mpGainPending = lastHeal;
        actor.mpGainTick = actor.mpGainPending;
    }

    private void animateUnit(final Actor actor) {
        if (actor.stepCount != 1) {
            return;
        }
        // The actor steps 10 px toward the other side: heroes move left and monsters move right.
        if (actor.facingRight) {
            actor.posX -= 10;
        }
        else {
            actor.posX += 10;
        }
        final ImageSprite imageSprite = new ImageSprite(this.skillEffect, actor.posX, actor.posY + 1);
        // The effect is raised by half the frame width, plus another actionDelay (20 px) for large
        // actors.
        imageSprite.posY = actor.posY - actor.getOffsetXFor(actor.sequenceId) / 2 - (actor.isLarge ? BattleScene.actionDelay : 0);
        imageSprite.fixed = true;
        imageSprite.playMode = 2;
        imageSprite.setSequence(0, (byte) 2);
        imageSprite.elapsed = -100;
        // Silent actors show the reward text in white (0xFFFFFF) instead of the item info panel.
        if (!actor.skipAnim) {
            this.drawItemInfo(actor);
        }
        else {
            this.addTextEntry(false, this.battleField.getName(actor.skillId), 16777215, 16777215);
        }
        this.projectiles.add(imageSprite);
        BattleScene.activeBullets.add(imageSprite);
    }

    // Rewards shrink when the heroes' lowest rank is far above the monsters' average rank.
    private void computeAverage() {
        int n = 0;
        int rank = 0;
        for (int i = 0; i < this.enemies.size; ++i) {
            if (i == 0) {
                rank = ((EnemySprite) this.enemies.get(i)).player.level;
            }
            else if (rank > ((EnemySprite) this.enemies.get(i)).player.level) {
                rank = ((EnemySprite) this.enemies.get(i)).player.level;
            }
        }
        this.coinCount = 0;
        for (int j = 0; j < this.enemyList.size; ++j) {
            final BattleActor battleActor = (BattleActor) this.enemyList.get(j);
            final int rank2 = battleActor.actor.level;
            n += rank2;
            final int coreStat = battleActor.actor.getGoldReward();
            this.coinCount += coreStat;
        }
        int n4;
        if (this.enemyList.size > 0) {
            n4 = n / this.enemyList.size;
        }
        else {
            n4 = 0;
        }
        for (int k = 0; k < this.enemyList.size; ++k) {
            // Collects each monster's adjusted drop list, which is built from the rank gap, into
            // damageAccum.
            this.accumulateDamage(((BattleActor) this.enemyList.get(k)).actor.rollItems(rank - n4));
        }
        if (rank - n4 > 10) {
            this.coinCount = 0;
            return;
        }
        if (rank - n4 > 5) {
            this.coinCount /= 10;
        }
    }

    /**
     * Merges [id, amount] pairs into damageAccum by id. Amounts with an id already present are
     * summed, and unseen ids are appended.
     */
    private void accumulateDamage(final ObjectList list) {
        for (int i = 0; i < list.size; ++i) {
            final int[] array = (int[]) list.get(i);
            final int n = array[0];
            final int n2 = array[1];
            int n3 = 0;
            for (int j = 0; j < this.damageAccum.size; ++j) {
                final int[] array2 = (int[]) this.damageAccum.get(j);
                if (array2[0] == n) {
                    array2[1] += n2;
                    n3 = 1;
                    break;
                }
            }
            if (n3 == 0) {
                this.damageAccum.add(array);
            }
        }
    }

    private void distributeBonus(final BattleActor actor) {
        Object o = null;
        if (Game.isBlocked()) {
            return;
        }
        // The invincible flag makes the award happen at most once per monster. Later calls return
        // here.
        if (actor.invincible) {
            return;
        }
        actor.invincible = true;
        int share = 0;
        int rankSum = 0;
        for (int i = 0; i < this.enemies.size; ++i) {
            rankSum += ((EnemySprite) this.enemies.get(i)).player.level;
        }
        for (int j = 0; j < this.enemies.size; ++j) {
            final EnemySprite sprite = (EnemySprite) this.enemies.get(j);
            // rankSum only guards against an all-zero party. Each hero's share is the monster's
            // experience split evenly across the party. Example: 90 exp over 3 heroes gives 30. A
            // rank gap of 10 cuts that to 3, and a locked monster doubles it to 6.
            if (rankSum != 0) {
                share = actor.actor.getExpReward() / this.enemies.size;
            }
            if (sprite.player.level - actor.actor.level > 12) {
                share /= 100;
            }
            else if (sprite.player.level - actor.actor.level > 8) {
                share /= 10;
            }
            else if (sprite.player.level - actor.actor.level > 4) {
                share /= 2;
            }
            // Every hero gets at least 1 point, however large the rank gap.
            if (share <= 0) {
                share = 1;
            }
            // locked is set when item 23 revives the monster. It doubles the award and is cleared
            // below.
            if (actor.locked) {
                share += share;
            }
            sprite.attackCooldown += share;
        }
        actor.locked = false;
    }

    private void loadEffects() {
        this.mapLayer = new SpriteSheet("/xiaoguo_002.j10");
        this.magicAttackEffect = new SpriteSheet("/hero/effect_bemagicAtt.j10");
        this.estateEffect = new SpriteSheet("/hero/efe_Estate.j10");
        this.fontColor = Tools.loadImage("/ui.png");
        this.numberImage = Tools.loadImage("/ui_num.png");
        this.cursorImage = Tools.loadImage("/UI/ui_2.png");
        this.iconLayer = new SpriteSheet("/hero/effect_recover.j10");
        this.skillEffect = new SpriteSheet("/hero/skill_effect.j10");
    }

	/**
	 * 按伤害表填充各段伤害
	 * @param hitMap 伤害表
	 * @param rate 基础数值
	 */
	private static void fillMoveTable(boolean bl, int[] hitMap, int damageType, Actor player, int rate) {
		int t = 0;
		if (!bl) {
			t = 5;
		}else {
			t = 0;
		}
		//段数不大于1时不处理
		if (hitMap[3] > 1) {
			int hom = 0;
			// The five listed types map to slots 0 to 4, and bl false shifts them to 5 to 9. Any
			// other type falls back to slot 0 (or 5).
			switch (damageType) {
			case 1:
				hom = 0;
				break;
			case 3:
				hom = 1;
				break;
			case 5:
				hom = 2;
				break;
			case 6:
				hom = 3;
				break;
			case 7:
				hom = 4;
				break;
			default:
				break;
			}
			hom = hom + t;
			//类型1和3 段数为 hitMap[3] - 1，每段使用各自的系数
			if (damageType == 1 || damageType == 3) {
				player.moveTable[hom]  = null;
				player.moveTable[hom] = new int[hitMap[3] - 1];
				for (int i = 0; i < player.moveTable[hom].length; i++) {
					player.moveTable[hom][i] = scaleByPercent(rate, hitMap[5 + (i + 1)]);
				}
			} else {
				//其他类型 每段使用相同系数
				player.moveTable[hom]  = null;
				player.moveTable[hom] = new int[hitMap[3]];
				for (int i = 0; i < player.moveTable[hom].length; i++) {
					player.moveTable[hom][i] = scaleByPercent(rate, hitMap[2]);
				}
			}

		}
	}

 

	/**
	 * 防御与暴击处理，返回伤害百分比
	 * @param attacker
	 * @param defender
	 */
	private static int rollHitMultiplier(Actor attacker, Actor defender) {
		// A defending target always takes 50 and has its critical flag cleared, whatever the roll.
		if (defender.flagged) {
			defender.critical = false;
			return 50;
		}
		int avg;
		// 暴击率 = 5 * 敏捷比，最高50
		if ((avg = Tools.randomRange(0, 100)) < Math.min(5 * attacker.path.attackPower / defender.path.attackPower, 50)) {
			defender.critical = true;
		}
		if (defender.critical) {
			return 150;
		}
		return 100;
	}

	/**
	 * 伤害计算
	 * @param attacker
	 * @param defender
	 */
	private int calcDamage(Actor attacker, Actor defender) {
		ObjectList hitMapList = null;
		int[] hitMap = null;
		int damage = 0;
		if (!autoBattle) {
			defender.critical = false;
		}
		// 非普通攻击时读取伤害表
		if (attacker.actionType != 1) {
			hitMapList = Game.scriptTable.getEffects(attacker.skillId, attacker.level);
		}
		if (hitMapList != null) {
			hitMap = (int[]) hitMapList.get(0);
		}

		switch (attacker.actionType) {
		case 1:
			damage = scaleByPercent(attacker.getDirection() - defender.getHeight(),
					getElementBonus(attacker, defender, false));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			damage = scaleByPercent(damage, 50);
			break;
		case 2:
			// Layout of hitMap: [2] is the base coefficient, [4] the status chance and [5 +
			// hitIndex] the coefficient of the current segment.
			damage = scaleByPercent(attacker.getDirection() - defender.getHeight(), hitMap[2]);
			damage = scaleByPercent(damage, hitMap[5 + defender.hitsDone]);
			// 属性伤害比系数
			damage = scaleByPercent(damage, getElementBonus(attacker, defender, true));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			break;
		case 3:
		case 4:
		case 6:
			damage = scaleByPercent(attacker.getWidth() - defender.getHeight() / 2, hitMap[2]);
			damage = scaleByPercent(damage, hitMap[5 + defender.hitsDone]);
			damage = scaleByPercent(damage, getElementBonus(attacker, defender, true));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			break;
		default:
			break;
		}
		// 最后一段攻击时判断是否附加状态
		if (defender.hitsDone >= attacker.maxHits - 1) {
			boolean status = false;
			// 暴击时有一半几率附加状态
			if (defender.critical && Tools.randomRange(0, 100) < 50) {
				status = true;
			}
			if (hitMapList != null && hitMapList.size > 0) {
				int statusRate = hitMap[4];
				//按几率附加状态
				if (Tools.randomRange(0, 100) < statusRate) {
					status = true;
				}
			}
			if (status) {
				// Immunity only suppresses statusChanged. The status values and status are still
				// applied below.
				if (!defender.statusImmune) {
					defender.statusChanged = true;
				}
				//普通攻击使用攻击者属性中的状态类型
				if(attacker.actionType == 1){
					applyStatusValues(attacker.path.element, defender);
				}else{
					applyStatusValues(Game.scriptTable.getStatusType(attacker.skillId), defender);
				}
				//清空状态动画队列
				BattleScene.animations.clear();
				showStatusMessage(defender);
			}
		}
		// Auto battle keeps a critical flag set before the blow, so it is cleared once the blow has
		// used it.
		if (autoBattle) {
			defender.critical = false;
		}
		
		//类型3003的目标不在队列末尾时只受1点伤害
		if (defender.path.id == 3003) {
			if (enemyList.indexOf(defender) != enemyList.size - 1) {
				return 1;
			}
		}
		if (damage <= 0) {
			//伤害最小值为1
			return 1;
		}
		// A skill with more than one target returns here. In that case the divide by 3 for typeId
		// over 3000 is reached only by normal attacks and single-target skills.
		if (attacker.groupAttack) {
			if (attacker.actionType != 1) {
				int skillId = Game.scriptTable.getRange(attacker.skillId);
				if (skillId > 1) {
					return damage - scaleByPercent(damage,  75);
				}
			}
			if (defender.path.id > 3000) {
				return damage / 3;
			}
		}
		return damage;
	}

	/**
	 * 画状态图标
	 * @param g
	 * @param p
	 */
	public static void drawStatusMark(Graphics g, Actor p) {
		int yaixs = 0;
		if (p.isLarge) {
			yaixs = actionDelay;
		}
		int raiseX=0;
		int raiseY=0;
		// Units of type 3005 get their icon shifted by 5 and 15 pixels.
		if(p.path.id==3005){
			raiseX+=5;
			raiseY+=15;
		}

		
		
		// Each status picks a 15x15 cell in actionImage: 1 at x 60, 2 at 0, 3 at 45, 4 at 30 and 5
		// at 15.
		switch (p.layer) {
		case 1:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.posX+raiseX, p.posY - yaixs - p.getOffsetYFor(p.sequenceId)+raiseY, 60, 0, 15, 15);
			break;
		case 2:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.posX+raiseX, p.posY - yaixs - p.getOffsetYFor(p.sequenceId)+raiseY, 0, 0, 15, 15);

			break;
		case 3:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.posX+raiseX, p.posY - yaixs - p.getOffsetYFor(p.sequenceId)+raiseY, 45, 0, 15, 15);

			break;
		case 4:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.posX+raiseX, p.posY - yaixs - p.getOffsetYFor(p.sequenceId)+raiseY, 30, 0, 15, 15);

			break;
		case 5:
			Tools.drawImageRegion(g, BattleScene.actionImage, p.posX+raiseX, p.posY - yaixs - p.getOffsetYFor(p.sequenceId)+raiseY, 15, 0, 15, 15);

			break;
		default:
			break;
		}
	}

	/**
	 * 显示状态浮标
	 * @param type
	 * @param player
	 */
	private void addStatusSprite(int type, Actor player) {
		ImageSprite status = null;
		switch (type) {
		case 1:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(4, (byte) 0);
			status.iconStatus = 1;

			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? actionDelay : 0) - player.getOffsetYFor(player.sequenceId) / 2;
			break;
		case 2:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(1, (byte) 0);
			status.iconStatus = 2;

			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? actionDelay : 0) - player.getOffsetYFor(player.sequenceId) / 2;
			break;
		case 3:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(0, (byte) 0);
			status.iconStatus = 3;
			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? actionDelay : 0) - player.getOffsetYFor(player.sequenceId) / 2;
			break;
		case 4:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(2, (byte) 0);
			status.iconStatus = 4;
			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? actionDelay : 0) - player.getOffsetYFor(player.sequenceId) / 2;
			break;
		case 5:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(3, (byte) 2);
			status.iconStatus = 5;
			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? actionDelay : 0) - player.getOffsetYFor(player.sequenceId) / 2;
			// Only status 5 also advances the target's own frame.
			player.advanceFrame(6);
			break;
		default:
			break;
		}

		if (null != status) {
			status.spriteType = -16;
			// The sprite goes into both projectiles and activeBullets, so it is updated and drawn.
			status.ownerIndex = BattleScene.activeBullets.indexOf(player);
			status.homeX = player.homeX;
			status.homeY = player.homeY;
			status.active = true;
			// height is used here as a lifetime. updateTimedEffect ends the sprite once timer
			// passes 10.
			status.height = 10;
			projectiles.add(status);
			BattleScene.activeBullets.add(status);
		}
	}

	/**
	 * 应用状态值
	 * @param type
	 * @param player
	 */
	private static void applyStatusValues(int type, Actor player) {
		// An unlisted type changes nothing, including status.
		switch (type) {
		case 1:
			player.mapFlags[0] = null;
			player.mapFlags[0] = new int[4];
			for (int i = 0; i < player.mapFlags[0].length; i++) {
				// Each of the 4 entries scales maxHp by 3, 6, 9 and 12 in turn.
				player.mapFlags[0][i] = scaleByPercent(player.path.maxHp, 3 * (i + 1));
			}
			player.layer = 1;
			break;
		case 2:
			player.mapFlags[1] = null;
			player.mapFlags[1] = new int[1];
			player.layer = 2;
			break;
		case 3:
			player.mapFlags[2] = null;
			player.mapFlags[2] = new int[3];
			for (int i = 0; i < player.mapFlags[2].length; i++) {
				player.mapFlags[2][i] = scaleByPercent(player.path.magicPower, 5);
			}
			player.layer = 3;
			break;
		case 4:
			player.mapFlags[3] = null;
			player.mapFlags[3] = new int[3];
			// Status 4 also lowers defense by a share of getHeight().
			player.speedBonus = -scaleByPercent(player.getHeight(), 30);
			for (int i = 0; i < player.mapFlags[3].length; i++) {
				// Each entry is at least 1, even for very small maxHp.
				player.mapFlags[3][i] = scaleByPercent(player.path.maxHp, 2) > 0
						? scaleByPercent(player.path.maxHp, 2)
						: 1;
			}
			player.layer = 4;
			break;
		case 5:
			player.mapFlags[4] = null;
			player.mapFlags[4] = new int[2];
			for (int i = 0; i < player.mapFlags[4].length; i++) {
				player.mapFlags[4][i] = 0;
			}
			player.layer = 5;
			break;
		}
	}

	/**
	 * Despite the names, y3 is the fill colour and x2 and x3 are the width and height. The clip is
	 * 2 pixels larger than the fill.
	 */
	public static void drawFramedImage(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {

		g.setColor(y3);
		g.setClip(x1, y1, x2 + 2, x3 + 2);
		g.fillRect(x1, y1, x2, x3 + 1);
		Tools.drawGradientLine(g, x4, y4, x1 - 2, y1 - 2, x2, y2, x3, true);
	}

	private void spawnEffect(int x, int y, int z, boolean magic) {
		ImageSprite effect = new ImageSprite(magic ? magicAttackEffect : mapLayer, x, z);
		effect.posY = y;
		effect.active = true;
		effect.playMode = 2;
		effect.setSequence(0, (byte) 2);
		projectiles.add(effect);
		BattleScene.activeBullets.add(effect);
	}

	private void spawnHitSprite(Actor p, boolean magic) {
		ImageSprite effect = null;

		if (magic) {// 魔法攻击
			effect = new ImageSprite(magicAttackEffect,
					p.posX - p.getOffsetXFor(p.sequenceId) / 4 + Tools.randomRange(0, p.getOffsetXFor(p.sequenceId) / 2), // x
					p.posY - Tools.randomRange(0, p.getOffsetYFor(p.sequenceId) / 2));

			effect.homeY = p.homeY + 1;
			if (p.isLarge) {
				effect.posY -= actionDelay;
			}
			effect.active = true;
		} else {
			effect = new ImageSprite(mapLayer, p.posX - p.getOffsetXFor(p.sequenceId) / 4 + Tools.randomRange(0, p.getOffsetXFor(p.sequenceId) / 2), // x
					p.posY - Tools.randomRange(0, p.getOffsetYFor(p.sequenceId) / 2));
			effect.homeY = p.homeY + 1;
			if (p.isLarge) {
				effect.posY -= actionDelay;
			}
			effect.active = true;
		}

		effect.playMode = 2;
		effect.setSequence(0, (byte) 2);
		effect.spriteType = -10;
		projectiles.add(effect);
		BattleScene.activeBullets.add(effect);
	}

	private void updateEffects() {
		ImageSprite effect;
		Actor p;
		if (projectiles.size != 0) {
			// i-- keeps the element that shifts into slot i from being skipped. An effect marked
			// 11 is removed on the next call, not this one.
			for (int i = 0; i < projectiles.size; i++) {
				p = (Actor) projectiles.get(i);
				if (p.state == 11) {
					projectiles.removeAtShift(i);
					i--;
				}
			}
		}

		for (int k = 0; k < projectiles.size; k++) {
			effect = (ImageSprite) projectiles.get(k);

			switch (effect.spriteType) {
			case -10:
				if (effect.isFinished()) {
					effect.state = 11;
				}
				break;
			case -16:
				updateTimedEffect(effect);
				break;
			case -18:
			case -14:
				updateFallingEffect(effect);
				break;
			case -11:
				updateRisingEffect(effect);
				break;
			default:
				break;
			}
		}
	}

	/** 显示效果 */
	private static void updateTimedEffect(ImageSprite effect) {
		effect.stepCount++;
		if (effect.stepCount > effect.height) {
			effect.advanceFrame(11);
		}
	}

	private static void updateRisingEffect(ImageSprite effect) {
		effect.stepCount++;
		// On tick 1 startY becomes the horizontal step and endX the starting speed. After that
		// duration drops by a speed that grows by 1 per tick. The effect ends at timer 10, after 9
		// moves.
		if (effect.stepCount == 1) {
			effect.endY = effect.startY;
			effect.speed = effect.endX;
		} else if (effect.stepCount >= 1) {
			effect.posX += effect.endY;
			effect.duration -= effect.speed;
			effect.speed++;
			if (effect.stepCount > 9) {
				effect.state = 11;
			}
		}
	}

	private static void updateFallingEffect(ImageSprite effect) {
		// Looping variant 0 speeds up by 2 per tick and ends when duration reaches 0. Other
		// variants never move in x, change duration only on even elapsedTime and end after timer
		// 10.
		if (effect.looping && effect.variant == 0) {
			effect.stepCount++;
			if (effect.stepCount == 1) {
				effect.endY = effect.startY;
				effect.speed = effect.endX;
			} else if (effect.stepCount >= 1) {
				effect.posX += effect.endY;
				effect.duration -= effect.speed;
				effect.speed += 2;
				if (effect.duration <= 0) {
					effect.state = 11;
				}
			}
		} else {
			effect.stepCount++;
			if (effect.stepCount == 1) {
				effect.speed = effect.endX;
			} else if (effect.stepCount >= 1) {
				if (BattleScene.elapsedTime % 2 == 0) {
					effect.duration -= effect.speed;
					effect.speed++;
				}
				if (effect.stepCount > 10) {
					effect.state = 11;
				}
			}
		}
	}

	/**
	 * 敌人摆放
	 */
	private void placeEnemies() {
		EnemySprite player = null;
		if (Game.isBlocked()) {
			return;
		}
		final int count = enemies.size;
		if (enemies.size == 0) {
			return;
		}

		for (int i = 0; i < count; i++) {
			player = (EnemySprite) enemies.get(i);
			// Row count - 1 of heroSlots holds x,y pairs, so each row needs 2 * count entries.
			player.posX = heroSlots[(count - 1)][i * 2];
			player.posY = heroSlots[(count - 1)][i * 2 + 1];
			player.homeX = player.posX;
			player.homeY = player.posY;
		}
	}

	private void placeUnits() {
		int random = 0;
		BattleActor player = null;
		int count = 0;
		count = enemyList.size;
		// Four units take row 3 or 4 of monsterSlots from the roll, not row count - 1.
		if (count == 4) {
			random = Tools.randomRange(3, 4);
		}
		for (int i = 0; i < count; i++) {
			player = (BattleActor) enemyList.get(i);
			if (count == 4) {
				player.posX = monsterSlots[random][i * 2];
				player.posY = monsterSlots[random][i * 2 + 1];
				player.homeX = player.posX;
				player.homeY = player.posY;
			} else {
				player.posX = monsterSlots[(count - 1)][i * 2];
				player.posY = monsterSlots[(count - 1)][i * 2 + 1];
				player.homeX = player.posX;
				player.homeY = player.posY;
			}
		}
	}

	private static void addAllToActive(ObjectList actors) {
		for (int i = 0; i < actors.size; i++) {
			Actor actor = (Actor) actors.get(i);
			BattleScene.activeBullets.add(actor);
		}
	}

	/**
	 * 战斗结束 释放队列与资源
	 */
	private void endBattle() {
		if (autoBattle) {
			coinCount = 0;
		}
		EnemySprite enemy;
		BattleActor player;

		for (int i = 0; i < enemies.size; i++) {
			enemy = (EnemySprite) enemies.get(i);
			// Saved modes are restored before the sheets are released.
			enemy.player.mode = enemy.savedIndex;

			((FrameAnimator) enemy).sheet.release();
		}

		for (int i = 0; i < enemyList.size; i++) {
			player = (BattleActor) enemyList.get(i);
			player.actor.mode = player.savedIndex;

			// Only actors in enemyList are checked for a null sheet. Every sheet in enemies must
			// be loaded.
			if (((FrameAnimator) player).sheet != null) {
				((FrameAnimator) player).sheet.release();
			}
		}

		// After this the lists are null, so paint and calcDamage must not run again until they are
		// rebuilt.
		enemyList.clear();

		enemyList = null;

		BattleScene.actionQueue.clear();
		BattleScene.actionQueue = null;

		enemies.clear();
		enemies = null;

		bgImage = null;

		hudImage = null;
		cursor = 0;
		contentHeight = 0;

		damageAccum.clear();
		damageAccum = null;

		menuState = 5;

		// The five sheets are released together on the assumption that a non-null mapLayer means
		// all of them are loaded.
		if (null != mapLayer) {
			mapLayer.release();
			magicAttackEffect.release();
			estateEffect.release();
			iconLayer.release();
			skillEffect.release();
		}
		if (null != arenaMap) {
			arenaMap.release();
			arenaMap = null;
		}

		fontColor = null;
		cursorImage = null;
		numberImage = null;
		faceImage = null;
		actionImage = null;
		shadowImage = null;
	}

	public final void paint(Graphics g) {
		this.canvasGraphics = g;
		// While an overlay shows, no dead units are removed and no scene is drawn.
		if (battleUi.showingOverlay) {
			battleUi.drawOverlay();
			if (battleUi.showingPopup) {
				// The popup is centred on a fixed width of 128, not on screenWidth.
				battleUi.drawPopup((128 - Game.popupWidth) / 2, (Game.screenHeight - Game.popupHeight) / 2,
						Game.popupWidth, Game.popupHeight, Game.popupText);
			}
			return;

		}
		removeDeadUnits(activeBullets);
		updateShake();
		if (battleUi.showingPopup) {
			// combo and damage are the background offset below, so a popup holds the background
			// still.
			combo = 0;
			damage = 0;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.paused2) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			Tools.drawImage(g, bgImage, combo, 30 + damage);
		}
		if (positionsY != null) {
			positionsY = null;
		}

		Actor actor;
		// Sorting first sets the draw order of overlapping sprites.
		sortByPosition(activeBullets);
		for (int i = 0; i < activeBullets.size; i++) {
			actor = (Actor) activeBullets.get(i);
			// 画选中目标指示
			if (actor.spriteType == 4 && actor.skillId == 24 && actor.variant == 2) {
				drawSelector(g, actor);
			}
			switch (actor.spriteType) {
			case -18: { // 显示文本
				ImageSprite effect = (ImageSprite) activeBullets.get(i);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("闪避", effect.posX, effect.posY - effect.duration, 20);
				break;
			}
			case -14: { // 显示文本
				ImageSprite effect = (ImageSprite) activeBullets.get(i);
				drawAlignedText(g, effect.startX, effect.posX, effect.posY - effect.duration, 1, effect.variant);
				break;
			}
			case -12:
				break;
			case -11: {
				ImageSprite effect = (ImageSprite) activeBullets.get(i);
				g.setColor(0xFF0000);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawLine(effect.posX, effect.posY - effect.duration, effect.posX + 1, effect.posY
						- effect.duration);
				break;
			}
			default: {
				actor.draw(g);
				if (phase == 1) {
					if (isBusy && phase != 3
							&& phase != 4
							&& phase != 0) {
						switch (menuState) {
						case 1: // 选择敌人时
							if (enemyList.size > 0 && actor.selected && !actor.facingRight) {
								drawBottomMarker(g, actor);
							}
							break;
						case 2: // 选择我方英雄时
							if (enemies.size > 0 && actor.selected && actor.facingRight) {
								drawTopMarker(g, actor);
							}
							break;

						case 5:
							// enemies.modCount is used as an index here and must stay below
							// enemies.size.
							if (actor == enemies.get(enemies.modCount)) {
								if (!actor.canAct) {
									drawTopMarker(g, actor);
								}
							}
							break;

						case 6:
							if (enemies.size > 0) {
								if (!actor.canAct && actor == enemies.get(enemies.modCount)) {
									drawTopMarker(g, actor);
								}
							}
							break;
						}
					}
				} else if (phase == 2) {
					switch (menuState) {
					case 1: // 选择敌人时
						if (enemyList.size > 0 && actor.selected && !actor.facingRight) {
							drawBottomMarker(g, actor);
						}
						break;

					case 2: // 选择我方英雄时
						if (enemies.size > 0 && actor.selected && actor.facingRight) {
							drawTopMarker(g, actor);
						}
						break;

					case 5:
						if (actor == enemies.get(enemies.modCount)) {
							if (!actor.canAct) {
								drawTopMarker(g, actor);
							}
						}
						break;
					}
				}
				break;
			}
			}// end switch
		}// end for

		render(g);

		// 画菜单

		int buttonHeight = 50;
		int buttonY = screenHeight - buttonHeight;
		drawEmptySlot(g, 1, buttonY, screenWidth - 3, buttonHeight - 4);

		int xxx = 0;
		for (int i = 0; i < 3; i++) {
			drawSlot(g, 5 + xxx, buttonY + 4 + 6, screenWidth - 14, buttonHeight - 11 - 10, i);
			// The slot matching enemies.modCount is wider. With width 128 the next x moves by 114
			// / 2 + 2 = 59, otherwise by 114 / 4 + 2 = 30.
			if (i == enemies.modCount) {
				xxx += (screenWidth - 14) * 1 / 2 + 2;
			} else {
				xxx += (screenWidth - 14) * 1 / 4 + 2;
			}

		}
		g.setClip(0, 0, screenWidth, screenHeight);

		drawQueue(g, screenWidth / 2, (groundY + cursor) / 2);

		if (phase == 3) {
			// Example: 2 turns and 3 queued actions give a ceiling of 66.
			int ceilingY = 60 + turnCount * actionQueue.size;
			// cursor grows by 80 per frame up to screenHeight - groundY. Only then does
			// contentHeight grow by 40 per frame, up to ceilingY - groundY.
			if (cursor + 80 < screenHeight - groundY) {
				// 上移速度
				cursor = cursor + 80;
			} else {
				cursor = screenHeight - groundY;
				if (contentHeight + 40 < ceilingY - groundY) {
					contentHeight = contentHeight + 40;
				} else {
					contentHeight = ceilingY - groundY;
				}

			}
		}

		if (battleUi.showingOverlay) {
			battleUi.drawOverlay();
		}
		if (battleUi.showingPopup) {
			battleUi.drawPopup((128 - Game.popupWidth) / 2, (Game.screenHeight - Game.popupHeight) / 2, Game.popupWidth, Game.popupHeight,
					Game.popupText);
		}
		if (battleUi.showingOverlay || battleUi.showingPopup) {
			if (battleUi.popupPending && battleUi.popupConfirmed) {
				battleUi.popupPending = false;
			}

			return;
		}
	}

	/**
	 * 未设置时置为默认值
	 * @param allowSkip
	 */
	private void initCursorIndex(boolean allowSkip) {
		// 0 means unset and becomes 6. Any other value is kept.
		if (cursorIndex == 0) {
			cursorIndex = 6;
		}
	}

	/**
	 * 生成以同一颜色填充的数组，长度为 size 的两倍
	 * @param alpha 透明度
	 * @param c 色彩分量
	 * @param size 有效的长度
	 * @param s
	 * @return
	 */
	private static int[] buildColorTable(int alpha, int c, int size, int s) {
		// Also stores size in the static frame field. The array holds 2 * size copies of one ARGB
		// value.
		frame = size;

		int[] wt = new int[2 * frame];

		// For alpha up to 255 the value is inverted, so after the shift the top byte is 255 -
		// alpha. For example 64 gives 0xBF000000 and 0 gives fully opaque. Larger alpha values
		// keep only their low 8 bits after the shift.
		if (alpha <= 255) {
			alpha = alpha ^ 0xFFFFFFFF;
		}

		// c is ORed in unmasked, so it must fit in the low 24 bits or it changes the alpha byte.
		c = (alpha << 24) | c;

		for (int i = 0; i < wt.length; i++) {
			wt[i] = c;
		}
		return wt;
	}

// Battle scene drawing for the action queue, unit gauges and panels, and the helpers
// that add text and icon entries to the queues.

	// Draws the pixels two rows at a time, creating them first when none are given.
	public static void drawPixels(int[] srcPixels, Graphics g, int x, int y, int inBuff, int outBuff) {

	  int[] csp = getPixels(srcPixels, barHeight, whiteColor, inBuff, outBuff);

	  // An odd outBuff leaves out its last row. Every band reads from offset 0, so the first two
	  // rows of the array repeat down the whole height.
	  for(int i = 0; i < outBuff / 2; i++) {
	   g.drawRGB(csp, 0, inBuff, x, y + i * 2, inBuff, 2, true);
	  }
	 }
	 
	 private static int[] getPixels(int[] pixels, int r, int g, int b, int a) {
	  int[] newPixels;

	  // A given array is returned as is. With none, new pixels are created on every call.
	  if(pixels != null){
	   return pixels;
	  }  

	  newPixels = buildColorTable(r, g, b, a);

	  return newPixels;
	 }

	private void drawQueue(Graphics g, int centerX, int centerY) {
		// entries added with drawLater are shown while the timer runs
		ObjectList list = focusIndex > 0 ? animations : actionQueue;
		// focusIndex is set to 12 by addEntry and counts down one per call. Entries queued with
		// drawLater are shown while it is above 1, which is 11 frames. On the frame it reaches 1,
		// animations is emptied before drawing, so that frame draws an empty list.
		if (focusIndex > 1) {
			focusIndex--;
		} else if (focusIndex == 1) {
			animations.clear();
			focusIndex = 0;
		}
		int height = cursor + groundY;
		int width = screenWidth;

		setClipArea(g, centerX - width / 2, centerY - height / 2, width, height, 16753461, 12539458, null);
		g.setClip(centerX - width / 2, centerY - height / 2, width, height);
		g.setColor(0);

		if (phase == 3) {
			// one entry per row, centred vertically
			int totalH = list.size * turnCount;
			// Example: lineHeight 12 and three entries give totalH 36, so pointY = centerY + 12 -
			// 4 - 18 = centerY - 10.
			int pointY = centerY + turnCount - 4 - totalH / 2;
			for (int index = 0; index < list.size; index++) {
				ImageSprite queueItem = (ImageSprite) list.get(index);
				int playerImageCenter = screenWidth / 2 - queueItem.imgHeight / 2;
				// This condition does not depend on the row index, so either every row is drawn or
				// none is.
				if (groundY < 60 + turnCount * list.size - cursor)
					return;
				switch (queueItem.npcType) {
				case 0:
					// The clip stays at full screen for all later entries in this pass.
					g.setClip(0, 0, screenWidth, screenHeight);
					Game.drawLabel(queueItem.name, playerImageCenter, pointY + index * turnCount, 68, 9518848, queueItem.playerHp);
					break;
				case 1:
					Tools.drawImageRegion(g, queueItem.image, playerImageCenter, pointY + index * turnCount - queueItem.imgHeight / 2, queueItem.imgX, queueItem.imgY, queueItem.imgWidth, queueItem.imgHeight);
					break;
				case 2:
					drawAlignedText(g, queueItem.imgX, screenWidth / 2 - Game.font.stringWidth(String.valueOf(queueItem.imgX)) / 2, pointY + index * turnCount - turnCount / 2 - 1, 0, 0);
					break;
				case 3: {
					// outlined text: dark copies around, white on top
					int saved = Game.fontRenderer.defaultColor;
					Game.fontRenderer.defaultColor = 9518848;
					Game.fontRenderer.paintAt(g, 1, -1, pointY - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 1, pointY - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 0, pointY - 1 - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 0, pointY + 1 - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, -1, pointY - 1 - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 1, pointY - 1 - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 1, pointY + 1 - turnCount / 2, 4);
					Game.fontRenderer.paintAt(g, 1, -1, pointY + 1 - turnCount / 2, 4);
					Game.fontRenderer.defaultColor = 16777215;
					Game.fontRenderer.paintAt(g, 1, 0, pointY - turnCount / 2, 4);
					Game.fontRenderer.defaultColor = saved;
					break;
				}
				default:
					break;
				}
			}
			return;
		}

		// all entries in one line, centred horizontally
		int totalW = 0;
		for (int index = 0; index < list.size; index++) {
			totalW += ((Actor) list.get(index)).messageLength + 4;
		}
		// Each entry advances by its messageLength plus 4. Example: widths 30 and 20 give totalW
		// 58, so startX = (128 - 58) / 2 = 35.
		int startX = (screenWidth - totalW) / 2;
		int meanH = (cursor + groundY) / 2;
		int animIterX = 0;
		for (int index = 0; index < list.size; index++) {
			ImageSprite queueItem = (ImageSprite) list.get(index);
			switch (queueItem.npcType) {
			case 0:
				g.setClip(0, 0, screenWidth, screenHeight);
				// blinking text
				if (elapsedTime % 10L > 5L) {
					g.setColor(queueItem.playerHp);
				} else {
					g.setColor(queueItem.targetPtr);
				}
				g.drawString(queueItem.name, startX + animIterX, meanH - turnCount / 2, 20);
				break;
			case 1:
				Tools.drawImageRegion(g, queueItem.image, startX + animIterX, meanH - queueItem.imgHeight / 2, queueItem.imgX, queueItem.imgY, queueItem.imgWidth, queueItem.imgHeight);
				break;
			case 2:
				drawAlignedText(g, queueItem.imgX, startX + animIterX, meanH - queueItem.imgY / 2, 0, 0);
				break;
			case 3: {
				int saved = Game.fontRenderer.defaultColor;
				Game.fontRenderer.defaultColor = 9518848;
				Game.fontRenderer.paintAt(g, 1, -1, meanH - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 1, meanH - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 0, meanH - 1 - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 0, meanH + 1 - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, -1, meanH - 1 - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 1, meanH - 1 - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 1, meanH + 1 - turnCount / 2, 4);
				Game.fontRenderer.paintAt(g, 1, -1, meanH + 1 - turnCount / 2, 4);
				Game.fontRenderer.defaultColor = 16777215;
				Game.fontRenderer.paintAt(g, 1, 0, meanH - turnCount / 2, 4);
				Game.fontRenderer.defaultColor = saved;
				break;
			}
			default:
				break;
			}
			animIterX += queueItem.messageLength + 4;
		}
	}
	 
	/* 
	Queues the icon frame for the given type (1-5), or "???" for any other type.
	*/
	private void drawSkillIcon(int typeIndex) {
		// Type n uses frameTable row currentIndex + n - 1. Column 2 is both the entry's advance
		// width and the region width.
		switch (typeIndex) {
			case 1:
				addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex][2], 
					Game.frameTable[Game.currentIndex][0],
					Game.frameTable[Game.currentIndex][1],
					Game.frameTable[Game.currentIndex][2],
					Game.frameTable[Game.currentIndex][3], 
					0, 
					0);
				break;
			case 2:
				addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 1][2], 
					Game.frameTable[Game.currentIndex + 1][0], 
					Game.frameTable[Game.currentIndex + 1][1], 
					Game.frameTable[Game.currentIndex + 1][2], 
					Game.frameTable[Game.currentIndex + 1][3], 
					0, 
					0);
				break;
			case 3:
				addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 2][2], 
					Game.frameTable[Game.currentIndex + 2][0], 
					Game.frameTable[Game.currentIndex + 2][1], 
					Game.frameTable[Game.currentIndex + 2][2], 
					Game.frameTable[Game.currentIndex + 2][3], 
					0, 
					0);
				break;
			case 4:
				addEntry(false, 
					null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 3][2], 
					Game.frameTable[Game.currentIndex + 3][0], 
					Game.frameTable[Game.currentIndex + 3][1], 
					Game.frameTable[Game.currentIndex + 3][2], 
					Game.frameTable[Game.currentIndex + 3][3], 
					0, 
					0);
				break;
			case 5:
				addEntry(false, 
					null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.currentIndex + 4][2], 
					Game.frameTable[Game.currentIndex + 4][0], 
					Game.frameTable[Game.currentIndex + 4][1], 
					Game.frameTable[Game.currentIndex + 4][2], 
					Game.frameTable[Game.currentIndex + 4][3], 
					0, 
					0);
				break;
			default:
				addTextEntry(false, "???", 
					0, 
					0);
		}
	}
	
	// Shows the actor's name followed by its status ailment.
	private void showStatusMessage(Actor npcPtr) {
		// The name and the ailment both go to animations and restart the 12-frame countdown. Types
		// outside 1-5 show only the name.
		addCardText(true, npcPtr);
		switch (npcPtr.layer) {
			case 1:
				addTextEntry(true, "流血了！", 
					16711680, 
					16711680);
				break;
			case 2:
				addTextEntry(true, "中毒了！", 
					6669328, 
					6669328);
				break;
			case 3:
				addTextEntry(true, "冻伤了！", 
					4091120, 
					4091120);
				break;
			case 4:
				addTextEntry(true, "烧伤了！", 
					3736586, 
					3736586);
				break;
			case 5:
				addTextEntry(true, "麻痹了！", 
					14857530, 
					14857530);
				break;
		}
	}
	
	private void drawItemInfo(Actor actor) {
		if (Game.isBlocked()) return;
		
		drawSelectedCard(actor);
		// The message is appended after the card's entries, so it is drawn to their right.
		addTextEntry(false, Game.scriptTable.getText(actor.skillId),
				16777215, 16777215);
		
	}
	
	/* 
	Replaces the action queue with the card's icons and name.
	*/
	private void drawSelectedCard(Actor card) {
		if (Game.isBlocked()) return;
		
		// The queue is drawn left to right, so this order is: slot icon, number, type icon, name.
		actionQueue.clear();
		drawCardSkill(card);
		drawSkillIcon(card.path.element);
		addCardText(false, card);
		
	}
	
	
	private void drawCardSkill(Actor npcPtr) {
		if (Game.isBlocked()) return;
		addEntry(false, null, 
					1, 
					cursorImage, 
					Game.frameTable[Game.slotIndex][2], 
					Game.frameTable[Game.slotIndex][0],
					Game.frameTable[Game.slotIndex][1],
					Game.frameTable[Game.slotIndex][2],
					Game.frameTable[Game.slotIndex][3], 
					0, 
					0);
		addNumberEntry(npcPtr.path.level);
	}
	
	private void addCardText(boolean drawLater, Actor card) {
		addTextEntry(drawLater, card.path.getName(), 
							16777215, 
							16777215);
	}
	
	/* 
	Queues a number entry; the number is kept in imgX.
	*/
	private void addNumberEntry(int value) {
		// Type 2 draws the number held in imgX with a fixed advance of 16. imgY 10 serves as its
		// height in the one-line layout, and the name is not drawn.
		addEntry(false, "赵青", 
						2, 
						cursorImage, 
						16, 
						value, 
						10, 
						0, 0, 0, 0);
	}
	
	private void drawNumberPopup(int score) {
		actionQueue.clear();
		
		Game.fontRenderer.loadTextWithTags(Game.bubbleLayer, 3, (new StringBuffer()).append(score).append("").toString());
		Game.fontRenderer.layout(Game.font, 4, screenWidth, screenHeight - 10);
		
		// The text itself comes from fontRenderer. This entry only makes drawQueue draw it and
		// takes 4 pixels of advance, because its width is 0.
		addEntry(false, null, 
				3, 
				null, 
				0, 
				0, 
				0, 
				0, 
				0,
				16777215,
				268435455);
	}
	
	private void addTextEntry(boolean drawLater, String name, int playerHp, int targetPtr) {
		// While blocked, nothing is queued.
		if (Game.isBlocked()) return;
		addEntry(drawLater, name, 
					0, 
					null, 
					Game.font.stringWidth(name), 
					0, 
					0, 
					0, 
					Game.font.stringWidth(name),
					playerHp, targetPtr);
	}
	
	private void addEntry(boolean drawLater, String name, int npcType, Image image, int magicType, int imgX, int imgY, int imgWidth, int imgHeight, int playerHp, int targetPtr) {
		ImageSprite npc = new ImageSprite(null);
		npc.npcType = npcType;
		npc.messageLength = magicType;
		npc.name = name;
		npc.imgX = imgX;
		npc.imgY = imgY;
		npc.imgWidth = imgWidth;
		npc.imgHeight = imgHeight;
		npc.image = image;
		npc.playerHp = playerHp;
		npc.targetPtr = targetPtr;
		if (drawLater) {
			animations.add(npc);
			// Each drawLater add restarts the countdown, so a burst of entries stays up 11 frames
			// after the last one.
			focusIndex = 12;
		} else {
			actionQueue.add(npc);
		}
	}

	private void drawUnitBar(Graphics g, int x, int y, int width, int height, EnemySprite ePtr, boolean custom) {
		int xOffset = width - 8;
		int yOffset = height - 5;
		int colorBg = 0x95494F, colorFill = 0xFF4E00, colorEdge = 0xFFF600;
		int mp = ePtr.player.currentMp;
		// The factors of 100 cancel. Example: width 32 gives xOffset 24, and mp 5 of maxMp 10
		// fills 12 pixels. A maxMp of 0 throws ArithmeticException.
		int barWidthFill = (mp * xOffset * 100) / (ePtr.player.maxMp * 100);
		
		if (custom) {
			drawBorderedRect(g, x, y, width, height, 0xFFC56B, 0xFFC56B);
		} else {
			drawBorderedRect(g, x, y, width, height, 0xF89F42, 0xF89F42);	  
		}
		
		drawFramedImage(g, x + 5, y + 4, xOffset, barWidthFill, yOffset, colorBg, colorFill, colorEdge);
		drawAlignedText(g, mp, x + 1, y, 2, 0);

	}

	private void drawUnitHpBar(Graphics g, int x, int y, int width, int height, EnemySprite hpPtr, boolean custom) {
		if (custom) {
			drawBorderedRect(g, x, y, width, height, 0xFFC56B, 0xFFC56B);
		} else {
			drawBorderedRect(g, x, y, width, height, 0xF89F42, 0xF89F42);	  
		}
		int curHp = hpPtr.player.currentHp;
		int xOffset = width - 8;
		int yOffset = height - 5;
		// Same scaling as the MP bar, with currentHp as the current value and maxHp as the full
		// value. A maxHp of 0 throws ArithmeticException.
		int barWidthFill = (curHp * xOffset * 100) / (hpPtr.player.maxHp * 100);
		int colorBg = 0x95494F, colorFill = 0x007E64, colorEdge = 0x9DFF06;
		
		drawFramedImage(g, x + 5, y + 4, xOffset, barWidthFill, yOffset, colorBg, colorFill, colorEdge);
		drawAlignedText(g, curHp, x + 1, y, 2, 0);

	}

	private void drawUnitPanel(Graphics g, int x, int y, int width, int height, EnemySprite att, boolean custom) {
		int highlightMode = 0;
		
		if (custom) {
			highlightMode = 0xFFF5A6;
		} else {
			highlightMode = 0xFFCD6E;	  
		}
		
		int tempX, tempY;
		tempY = y + 3;
		tempX = x + 5;
		// With no unit, or during auto battle, nothing at all is drawn.
		if (att == null || autoBattle == true) {
			return;
		}
		if (custom) {
			// highlighted background strip down to the bottom of the screen
			g.setClip(tempX - 1, tempY, 36, screenHeight - tempY - 8 - 6);
			setClipArea(g, tempX - 1, tempY, 36, screenHeight - tempY - 8 - 6, 53226, 12058095, att);
		}
		tempX = x + width - 5;
		// The bars sit 5 pixels inside the right edge. Example: x 0 and width 64 give tempX 27.
		tempX = tempX - 32;
		tempY += 4;
		
		drawUnitHpBar(g, tempX, tempY, 32, 12, att, custom);
		// The MP bar sits 16 below the HP bar: 12 of bar plus a gap of 4.
		drawUnitBar(g, tempX, tempY + (4 + 12), 32, 12, att, custom);
	
	}

	private void drawSlot(Graphics g, int xPos, int yPos, int width, int height, int iPtr) {
		if (autoBattle) return;
		
		// Indexes past the last enemy pass null, which draws nothing.
		if (iPtr >= enemies.size) {
			drawUnitPanel(g, xPos, yPos, width * 1 / 4, height, null, false);
		} else {
			EnemySprite ePtr = (EnemySprite) enemies.get(iPtr);

			// The slot whose index equals enemies.modCount is drawn at half width with the
			// highlight. Others use a quarter: 64 versus 32 for a width of 128.
			if (iPtr == enemies.modCount)
				drawUnitPanel(g, xPos, yPos, width * 1 / 2, height, ePtr, true);
			else
				drawUnitPanel(g, xPos, yPos, width * 1 / 4, height, ePtr, false);
		}
	}

    public final void update(KeyInput input) {
        // This runs before the battleEnded check, so music keeps restarting every frame while
        // dirty or autoBattle is set, even after the battle has ended.
        if ((dirty || autoBattle) && Game.musicPlayer.getState() != Player.STARTED) {
            try {
                Game.musicPlayer.start();
            } catch (MediaException e) {
            }
        }
        // Once set, update does only the music check above; both startBattle and the teardown in
        // phase 4 set it, so nothing below runs again until it is cleared.
        if (battleEnded) {
            return;
        }
        Game.dialogWindow.updateTextBox();
        // Dead units are removed before the actor updates, so a unit that died last frame is not
        // updated this frame.
        removeDeadUnits(enemyList);
        removeDeadUnits(enemies);
        for (int i = 0; i < enemyList.size; i++) {
            // enemyList actors get -8 and enemies get 6; the two lists are otherwise updated the
            // same way.
            updateUnitAnimation((BattleActor) enemyList.get(i), -8);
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
                                    sprite.moveTable = new int[9][];
                                    sprite.mapFlags = new int[5][];
                                    sprite.offsetX = 0;
                                    sprite.offsetY = 0;
                                    sprite.speedBonus = 0;
                                    sprite.layer = 7;
                                    battleUi.showGameOver(0);
                                } else {
                                    for (int j = 0; j < enemies.size; j++) {
                                        EnemySprite member;
                                        (member = (EnemySprite) enemies.get(j)).player.currentHp = member.player.maxHp;
                                        member.player.currentMp = member.player.getMp();
                                        member.stateTimer = 0;
                                        member.skipAnim = true;
                                        // reviving is true only for the duration of this
                                        // addStatusText call.
                                        addStatusText(member, j, member, 0);
                                        member.skipAnim = false;
                                        member.state = 0;
                                        actionQueue.clear();
                                        member.flagged = false;
                                        member.advanceFrame(0);
                                        member.layer = 7;
                                        menuState = 5;
                                        member.turnDone = false;
                                        ended = false;
                                        combo = 0;
                                        damage = 0;
                                        dodgeOn = false;
                                        paused2 = false;
                                        member.weaponType = Game.scriptData.getPrice(member.player.equipment[0]);
                                    }
                                    isBusy = true;
                                    resetUnitFlags(enemies);
                                    resetUnitFlags(enemyList);
                                    // Leftover projectiles are switched to animation 11 and
                                    // dropped from activeBullets, so they no longer count toward
                                    // the bullet wait in phase 2.
                                    for (int j = 0; j < projectiles.size; j++) {
                                        ImageSprite projectile;
                                        (projectile = (ImageSprite) projectiles.get(j)).advanceFrame(11);
                                        activeBullets.remove(projectile);
                                    }
                                    battleOver = false;
                                    initCursorIndex(false);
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
                        updateUnitAnimation((BattleActor) enemyList.get(i), -8);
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
                            if (((BattleActor) enemyList.get(enemyList.modCount)).turnDone) {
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
                                        handleCommandMenu(sprite, input);
                                        break;
                                    case 1:
                                        handleTargetMenu(sprite, input);
                                        break;
                                    case 2:
                                        handleActorMenu(sprite, input);
                                        break;
                                    case 4:
                                        handleItemMenu(Game.itemList, sprite, input);
                                        break;
                                    case 5:
                                        handleConfirmMenu(sprite, input);
                                        break;
                                    case 6:
                                        handleItemMenu(sprite.player.skillList, sprite, input);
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
                                                sprite.attackCooldown = 0;
                                            }
                                            addTextEntry(false, new StringBuffer().append(sprite.player.getName()).append(" \u7ecf\u9a8c + ")
                                                    .append(sprite.attackCooldown).toString(), 16777215, 16777215);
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
                                        if ((message = (sprite = (EnemySprite) enemies.get(i)).player.addExperience(sprite.attackCooldown)) != null) {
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
                                        if ((messages = (sprite = (EnemySprite) enemies.get(i)).player.describeUpgrades()) != null) {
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
                                        addNumberEntry(coinCount);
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
                                            switch (Game.scriptData.getCategory(item[0])) {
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
                                        (sprite = (EnemySprite) enemies.get(i)).player.status = (byte) sprite.layer;
                                        if (sprite.state == 8) {
                                            sprite.advanceFrame(0);
                                            sprite.player.currentHp = 1;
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
                                // page is queued on the following frame, with its own wait.
                                elapsedTime = 0L;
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
                                        String[] messages = (sprite = (EnemySprite) enemies.get(i)).player.describeUpgrades();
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
                                        String[] messages = (sprite = (EnemySprite) enemies.get(i)).player.describeUpgrades();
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
                    endBattle();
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
                            if (((EnemySprite) enemies.get(i)).layer != 7) {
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
                                (actor = (BattleActor) enemyList.get(i)).phase = 0;
                                actor.turnDone = false;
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
                                if ((actor = (BattleActor) enemyList.get(i)).isSelected && actor.actor.id >= 3006) {
                                    if (actor.labelY == 0) {
                                        actionQueue.clear();
                                        Game.dialogWindow.showMessage(new StringBuffer().append(actor.actor.monsterName)
                                                .append("\u53d8\u6210\u4e86\u77f3\u50cf").toString(), 15, true);
                                        actor.flagged = true;
                                    } else {
                                        // skills.modCount holds the chosen skill's index, and the
                                        // skill id is read from the first slot of that entry.
                                        actor.actor.skillList.modCount = pickOtherIndex(actor.actor.skillList);
                                        actor.skillId = ((int[]) (int[]) actor.actor.skillList.get(actor.actor.skillList.modCount))[0];
                                        int targetType;
                                        // A skill of type 1 targets a unit in enemies, and its
                                        // index is stored in targetIndex. Any other type stores
                                        // -1.
                                        if ((targetType = Game.scriptTable.getRange(actor.skillId)) == 1) {
                                            actor.labelX = pickActiveIndex();
                                            actionQueue.clear();
                                            Game.dialogWindow.showMessage(new StringBuffer().append(actor.actor.monsterName).append("\u9762\u5411")
                                                    .append(((EnemySprite) enemies.get(actor.labelX)).player.getName()).toString(), 15, true);
                                        } else {
                                            actor.labelX = -1;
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
                                (sprite = (EnemySprite) enemies.get(i)).weaponType = Game.scriptData.getPrice(sprite.player.equipment[0]);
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
                            if (((BattleActor) enemyList.get(i)).layer != 7) {
                                delay = 20;
                                break;
                            }
                        }
                        for (int i = 0; i < projectiles.size; i++) {
                            if (((ImageSprite) projectiles.get(i)).spriteType == -16) {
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
                                    sprite.turnDone = false;
                                    sprite.phase = 0;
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
            updateEffects();
            // elapsedTime advances only on frames where the phase machine ran.
            elapsedTime += 1L;
            return;
        }
        updateEffects();
    }

    /**
     * Ends the battle and asks the game to switch to the given scene. battleEnded stops further
     * updates, and elapsedTime restarts at 0.
     */
    public final void startBattle(int value) {
        elapsedTime = 0L;
        battleEnded = true;
        Game.nextScene = value;
        endBattle();
    }

    /**
     * Draws only while isBusy is set and no overlay is visible. Menu state 0 draws the target
     * marker, 4 draws the inventory list, and 6 draws the current unit's skills.
     */
    private void render(Graphics graphics) {
        Object spare = null;
        if (Game.isBlocked()) {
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
                drawSelectionMenu(Game.itemList, graphics);
                break;
            case 6:
                drawSelectionMenu(((EnemySprite) enemies.get(enemies.modCount)).player.skillList, graphics);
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
                    Tools.drawImageRegion(graphics, image, x - 17, y - 15, 0, 0, 35, 31);
                    return;
                }
                Tools.drawImageRegion(graphics, image, x - 8, y - 8, 18, 96, 17, 17);
                return;
            case 1:
                if (large) {
                    Tools.drawImageRegion(graphics, image, x - 17, y - 15, 0, 32, 35, 31);
                    return;
                }
                Tools.drawImageRegion(graphics, image, x - 8, y - 8, 36, 82, 17, 17);
                return;
            case 2:
                if (large) {
                    Tools.drawImageRegion(graphics, image, x - 17, y - 15, 36, 32, 35, 31);
                    return;
                }
                Tools.drawImageRegion(graphics, image, x - 8, y - 8, 0, 96, 17, 17);
                break;
            case 3:
                if (large) {
                    Tools.drawImageRegion(graphics, image, x - 17, y - 15, 36, 0, 35, 31);
                    return;
                }
                Tools.drawImageRegion(graphics, image, x - 8, y - 8, 36, 64, 17, 17);
                return;
            case 4:
                if (large) {
                    Tools.drawImageRegion(graphics, image, x - 17, y - 15, 0, 64, 35, 31);
                    return;
                }
                Tools.drawImageRegion(graphics, image, x - 8, y - 8, 54, 64, 17, 17);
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
        if ((sprite = (EnemySprite) enemies.get(enemies.modCount)).phase != 0) {
            return;
        }
        // The anchor is half the unit's width left of x and one full height above y.
        int x = sprite.posX - sprite.getOffsetXFor(0) / 2;
        int y = sprite.posY - sprite.getOffsetYFor(0);
        // the arrow pattern spreads wider as the range grows
        if (sprite.stateTimer >= 1 && sprite.stateTimer < 2) {
            drawArrow(graphics, fontColor, x - 4, y - 4, 2, false);
            drawArrow(graphics, fontColor, x + 4, y - 4, 1, false);
            drawArrow(graphics, fontColor, x + 4, y + 4, 4, false);
            drawArrow(graphics, fontColor, x - 4, y + 4, 3, false);
            drawArrow(graphics, fontColor, x, y, 0, false);
            return;
        }
        if (sprite.stateTimer >= 2 && sprite.stateTimer < 3) {
            drawArrow(graphics, fontColor, x - 10, y + 6, 1, false);
            drawArrow(graphics, fontColor, x - 6, y - 10, 3, false);
            drawArrow(graphics, fontColor, x + 10, y - 6, 2, false);
            drawArrow(graphics, fontColor, x + 6, y + 10, 4, false);
            drawArrow(graphics, fontColor, x, y, 0, false);
            return;
        }
        // At range 3 or more, small arrows sit 18 pixels out in four directions, and a large arrow
        // marks the current facing.
        if (sprite.stateTimer >= 3) {
            drawArrow(graphics, fontColor, x, y - 18, 2, false);
            drawArrow(graphics, fontColor, x - 18, y, 3, false);
            drawArrow(graphics, fontColor, x + 18, y, 1, false);
            drawArrow(graphics, fontColor, x, y + 18, 4, false);
            drawArrow(graphics, fontColor, x, y, 0, false);
            Object spare = null;
            Image image;
            // The alternate image is used only in autoBattle, when the facing differs from
            // savedDirection and alternateImage is set.
            if (autoBattle && sprite.stunDuration != sprite.cmdIndex) {
                if (this.alternateImage != null) {
                    image = this.alternateImage;
                } else {
                    image = fontColor;
                }
            } else {
                image = fontColor;
            }
            switch (sprite.cmdIndex) {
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

    // 繪製角色頭上的標記
    private void drawTopMarker(Graphics graphics, Actor actor) {
        Object image = null;

        if (Game.isBlocked()) {
            return;
        }

        if (enemies.size <= 0) {
            return;
        }

        // elapsedTime % 4 - 2 runs through -2, -1, 0, 1, so the marker bobs within 3 pixels. At
        // elapsedTime 5 it sits 1 pixel below the base, at 0 it sits 2 below.
        int y = actor.posY - actor.getOffsetYFor(0) - 30 - ((int) (elapsedTime % 4L) - 2);
        drawIconAt(graphics, actor.posX, y);
    }
    // 繪製 enemyList 中角色頭上的標記
    private void drawBottomMarker(Graphics graphics, Actor actor) {
        if (enemyList.size <= 0) {
            return;
        }

        int x = actor.posX;
        // Same bob as drawTopMarker, raised by actionDelay (20) for offsetFlag actors and lowered
        // 15 for path 3005.
        int y = actor.posY - actor.getOffsetYFor(0) - (actor.isLarge ? actionDelay : 0) - 30;

        if (actor.path.id == 3005) {
            y += 15;
        }

        y = y - ((int) (elapsedTime % 4L) - 2);
        drawStatusIcon(graphics, x, y);
    }

    // 繪製標記圖示
    private void drawStatusIcon(Graphics graphics, int x, int y) {
        Object image = null;

        if (Game.isBlocked()) {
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
        if (enemies.size <= 0) {
            return;
        }

        // Any enemyList unit in status 8 blocks all menu input for this frame.
        for (int i = 0; i < enemyList.size; ++i) {
            BattleActor unit = (BattleActor) enemyList.get(i);
            if (unit.state == 8) {
                return;
            }
        }

        if (!isBusy) {
            return;
        }

        // enemies.modCount is the index of the creature whose turn it is, and every menu works on
        // that creature.
        EnemySprite creature = (EnemySprite) enemies.get(enemies.modCount);

        switch (creature.phase) {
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

                    if (actor.state == 8) {
                        actor.turnDone = true;
                        continue;
                    }

                    if (!actor.turnDone) {
                        if (actor.waitingFlag) {
                            actor.phase = 0;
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
            actor.phase = 0;
        } else {
            actor.turnDone = true;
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
    private void handleActorMenu(EnemySprite creature, KeyInput keys) {
        if (keys.isKeyPressed(0x20 | 0x40000)) {
            // In autoBattle a confirm moves to menuState 3 only when the choice fits.
            // Single-target mode needs the entry at stunDuration to be alive.
            if (autoBattle) {
                if (creature.skillSlot == 1) {
                    if (((EnemySprite) enemies.get(creature.stunDuration)).selected) {
                        selectedIndex = 0;
                        menuState = 3;
                        return;
                    }
                } else if (creature.skillSlot > 1) {
                    selectedIndex = 0;
                    menuState = 3;
                }

                return;
            }

            creature.phase = 2;
            creature.stateTimer = 0;
            menuState = 3;
            actionQueue.clear();
            // Only a non-friendly creature earns the reward when its action is confirmed here.
            if (!creature.skipAnim) {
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
            if (!creature.skipAnim) {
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
            if (creature.skillSlot == 1) {
                for (int i = 0; i < enemies.size; i++) {
                    if (((EnemySprite) enemies.get(i)).selected) {
                        drawSelectedCard((Actor) (EnemySprite) enemies.get(i));
                        break;
                    }
                }
                return;
            }
            this.addTextEntry(false, "全体治疗", 16777215, 16777215);
        }
    }

    // 選擇 enemyList 清單中的目標
    private void handleTargetMenu(EnemySprite creature, KeyInput keys) {
        // stateTimer counts frames in this menu, so the first frame after entry ignores keys.
        ++creature.stateTimer;
        if (creature.stateTimer < 2) { // 緩衝時間
            return;
        }

        if (keys.isKeyPressed(0x20 | 0x40000)) {
            if (autoBattle) {
                if (creature.skillSlot == 1) {
                    if (((BattleActor) enemyList.get(creature.stunDuration)).selected) {
                        selectedIndex = 0;
                        menuState = 3;
                        return;
                    }

                    // A wrong pick in autoBattle clears animations before showing the message.
                    animations.clear();
                    this.addTextEntry(true, "选错了", 16777215, 16711680);
                } else if (creature.skillSlot > 1) {
                    selectedIndex = 0;
                    menuState = 3;
                }

                return;
            }
            creature.phase = 2;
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
            if (unit.selected) {
                unit.barVisible = true;
                continue;
            }
            unit.barVisible = false;
        }

        if (actionQueue.size <= 0) {
            if (creature.skillSlot == 1) {
                for (int i = 0; i < enemyList.size; ++i) {
                    if (((BattleActor) enemyList.get(i)).selected) {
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

        if (unit.turnDone || unit.state == 8) {
            return nextAvailableIndex(list);
        }
        return list.modCount;
    }

    // 往前找上一個未移除且狀態不為 8 的角色
    private int prevAvailableIndex(ObjectList list) {
        moveCursorPrev(list, true);
        Actor unit = (Actor) list.get(list.modCount);

        if (unit.turnDone || unit.state == 8) {
            return prevAvailableIndex(list);
        }
        return list.modCount;
    }
    // 道具與技能清單
    private void handleItemMenu(ObjectList list, EnemySprite creature, KeyInput keys) {
        // Keys and hints wait until drawSelectionMenu has opened the list to full size.
        if (creature.stepCount < 20) {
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
                    // The list grows from its start when it opens again; an action counts from 0.
                    creature.stepCount = 0;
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

                    drawSkillIcon(Game.scriptTable.getElement(desIndex));
                    this.addTextEntry(false, Game.scriptTable.getDescription(desIndex), 16777215, 16777215);
                    return;
                }
                this.addTextEntry(false, "无可用技能", 16777215, 16777215);

            }
        }
    }

    // 指令選單
    private void handleCommandMenu(EnemySprite actor, KeyInput keys) {
        // A creature in status 8 drops out of the turn; actState 1 makes the next handleMenuInput
        // pass move on.
        if (actor.state == 8) {
            actor.turnDone = true;
            actor.phase = 1;
        }

        // While the panel is open, stateTimer counts up to 6 and stops there. Keys are read only
        // once it reaches 3, so each reopen ignores keys for 3 frames.
        if (autoPlay) {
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

                autoPlay = true;

                switch (actor.cmdIndex) {
                    // Attack opens the enemyList target menu in single-target mode, with its
                    // cursor on row 0.
                    case 0:
                        menuState = 1;
                        actor.actionType = 1;
                        enemyList.modCount = 0;
                        actor.maxHits = 1;
                        actor.skillSlot = 1;
                        markTargets(1, enemyList);
                        actionQueue.clear();
                        return;
                    // Defend ends this creature's turn at once; actState 1 makes handleMenuInput
                    // pick the next actor.
                    case 1:
                        actor.turnDone = true;
                        actor.phase = 1;
                        actor.state = 0;
                        actor.flagged = true;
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
                        Game.openShop(Game.shopId);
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
                    actor.turnDone = true;
                    selectedIndex = 0;
                    alternateImage = null;
                    menuState = 3;
                }
            } else {
                autoPlay = false;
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

    private void handleConfirmMenu(EnemySprite creature, KeyInput keys) {
        // The confirm menu waits while any enemyList unit is in status 6 or 8 or still has pending
        // damage.
        for (int i = 0; i < enemyList.size; i++) {
            BattleActor unit = (BattleActor) enemyList.get(i);
            if (unit.state == 8 || unit.state == 6 || unit.pendingDamageTick != 0) {
                return;
            }
        }

        if (creature.state == 8) {
            creature.turnDone = true;
            creature.phase = 1;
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
            drawSelectedCard((Actor) (EnemySprite) enemies.get(enemies.modCount));
        }
    }
    // 選擇特效
    private static String pickEffectPath(boolean flag, Actor actor) {
        if (flag) { // 回復
            return "/hero/effect_recover.j10";
        }

        switch (actor.actionType) {
            case 3:
            case 6:
                switch (Game.scriptTable.getAnimId(actor.skillId)) {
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
                switch (Game.scriptTable.getAnimId(actor.skillId)) {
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
                switch (Game.scriptTable.getAnimId(actor.skillId)) {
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
        effectSprite = new ImageSprite(iconLayer, actor.homeX, actor.homeY + 1);
    } else {
        effectSprite = new ImageSprite(arenaMap, actor.posX, actor.posY + 1);
    }
    effectSprite.playMode = 2;
    effectSprite.setSequence(y, (byte) 2);
    effectSprite.skillId = kind;
    effectSprite.targetIndex = value;
    effectSprite.spriteType = -13;
    if (kind != 2) {
        // Non-grid popups shift by a third of the sequence offsets. An X offset of 30 moves the
        // sprite 10 pixels right.
        effectSprite.posX += effectSprite.getOffsetXFor(effectSprite.sequenceId) / 3;
        effectSprite.posY -= effectSprite.getOffsetYFor(effectSprite.sequenceId) / 3;
    }
    if (actor.isLarge) {
        effectSprite.posY -= actionDelay;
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
    if (target.skipAnim) {
        effectSprite = new ImageSprite(iconLayer, actor.posX, actor.posY + 1);
    } else if (Game.scriptTable.getKind(target.skillId) == 5) {
        effectSprite = new ImageSprite(iconLayer, actor.posX, actor.posY + 1);
    } else {
        effectSprite = new ImageSprite(arenaMap, actor.posX, actor.posY + 1);
    }
    effectSprite.playMode = 2;
    effectSprite.setSequence(y, (byte) 2);
    effectSprite.skillId = target.skillId;
    effectSprite.targetIndex = value;
    effectSprite.spriteType = -13;
    effectSprite.lastFrame = 0;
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
    ImageSprite effectSprite = new ImageSprite(arenaMap, actor.posX, actor.posY + 1);
    effectSprite.playMode = 2;
    effectSprite.setSequence(0, (byte) 2);
    effectSprite.skillId = kind;
    effectSprite.targetIndex = value;
    effectSprite.spriteType = -17;
    if (kind == 3) {
        effectSprite.setSequence(0, (byte) 2);
        effectSprite.posY -= actor.getOffsetYFor(actor.sequenceId) / 2;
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
private void dispatchActorEvent(EnemySprite actor) {
    // Unlisted actionIds do nothing.
    switch (actor.skillId) {
        case 28:                      updatePlayerTurn(actor); break;
        case 18:                      updateEnemyTurn((Actor) actor); break;
        case 34:                      updateRangedTurn(actor); break;
        case 24:                      updateMeleeTurn(actor); break;
        case 6:                       stepDefendTurn(actor); break;
        case 20:                      updateAttacker(actor); break;
    }
}

    /**
     * Each turn routine is called once per frame. It counts attacker.timer from 1, runs setup at frame
     * 6, updates the pieces of the attack, and returns the attacker to state 1 when the turn ends.
     */

    // Spawns one piece of the type 18 attack; kind picks which piece.
    private void queueAttack(Actor attacker, Actor target, SpriteSheet map, int kind, int x, int y, int offsetY, boolean dealsDamage, boolean isLast) {
        // Only type 18 spawns pieces. Any other attacker type adds nothing.
        switch (attacker.skillId) {
            case 18:
                switch (kind) {
                    case 0:
                        {
                            ImageSprite b = new ImageSprite(map, attacker.posX, attacker.posY + 1);
                            b.homeY = attacker.homeY + 1;
                            b.followTarget = true;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = enemies.indexOf(attacker);
                            b.spriteType = -15;
                            b.playMode = 2;
                            b.setSequence(0, (byte) 2);
                            b.kind = kind;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    case 1:
                        {
                            ImageSprite b = new ImageSprite(map, attacker.posX + 8, attacker.posY - attacker.getOffsetYFor(attacker.sequenceId));
                            b.homeX = attacker.posX + 8;
                            b.homeY = attacker.homeY + 1;
                            b.followTarget = true;
                            b.finished = true;
                            // The landing height sits half the part height of sprite 3 below
                            // floorY.
                            b.targetY = groundY + b.getOffsetYFor(3) / 2;
                            b.playMode = 0;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = enemies.indexOf(attacker);
                            b.setSequence(1, (byte) 0);
                            b.spriteType = -15;
                            // Example: posY 150, targetY 100 gives velY -5. The piece moves only
                            // while posY + velY stays above targetY, then snaps to it. A gap under
                            // 10 gives velY 0, and it moves once velY starts dropping every other
                            // frame.
                            b.velocityY = -(b.posY - b.targetY) / 10;
                            b.kind = kind;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    case 2:
                        {
                            ImageSprite b = new ImageSprite(map, x, y);
                            b.homeX = target.homeX;
                            b.homeY = attacker.homeY + 1;
                            // In kinds 2 and 3, visible marks the last shot of the volley and
                            // finished marks whether it deals damage. updateEnemyTurn reads both
                            // flags back.
                            b.visible = isLast;
                            b.finished = dealsDamage;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = enemies.indexOf(target);
                            b.playMode = 3;
                            if (attacker.facingRight) {
                                b.setSequence(4, (byte) 3);
                            } else {
                                b.setSequence(10, (byte) 3);
                            }
                            b.spriteType = -15;
                            b.kind = kind;
                            if (attacker.facingRight) {
                                b.velocityX = -42;
                            } else {
                                b.velocityX = 42;
                            }
                            // targetY holds the row offset rather than a screen y.
                            b.targetY = offsetY;
                            // vertical speed chosen so the shot reaches the target's height as it reaches its x
                            b.velocityY = Math.abs(b.velocityX) * Math.abs(y - (target.homeY - offsetY)) * 100 / Math.abs(x - target.homeX) / 100;
                            b.followTarget = true;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    case 3:
                        {
                            ImageSprite b = new ImageSprite(map, x, y);
                            b.homeY = y;
                            b.visible = isLast;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = enemies.indexOf(target);
                            b.playMode = 2;
                            b.setSequence(5, (byte) 2);
                            b.finished = dealsDamage;
                            b.spriteType = -15;
                            b.kind = kind;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Player attack whose bullet spawns a second hit on the selected unit, then ends the turn.
    private void updatePlayerTurn(EnemySprite attacker) {
        if (Game.isBlocked()) {
            return;
        }
        BattleActor target = null;
        for (int y = 0; y < enemyList.size; y++) {
            if (((BattleActor) enemyList.get(y)).selected) {
                target = (BattleActor) enemyList.get(y);
                break;
            }
        }
        attacker.stepCount++;
        animateUnit(attacker);
        // Frame 6 is the single setup frame. It returns early, so the bullet loop first runs on
        // frame 7.
        if (attacker.stepCount == 6) {
            ((FrameAnimator) attacker).sheet.release();
            attacker.inBattle = true;
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            awardCombatReward(attacker);
            // Damage is looked up again on every attack from type and level. currentValue starts
            // equal to it.
            attacker.mpLossPending = Game.scriptTable.getMpCost(attacker.skillId, attacker.level);
            attacker.mpLossTick = attacker.mpLossPending;
            ImageSprite hit = new ImageSprite(this.arenaMap, attacker.posX, attacker.posY);
            hit.skillId = attacker.skillId;
            hit.playMode = 2;
            hit.setSequence(0, (byte) 2);
            hit.finished = true;
            this.projectiles.add(hit);
            activeBullets.add(hit);
            return;
        }
        if (attacker.stepCount > 6) {
            for (int x = 0; x < this.projectiles.size; x++) {
                ImageSprite b = (ImageSprite) this.projectiles.get(x);
                if (b.skillId == attacker.skillId) {
                    if (b.finished) {
                        if (b.isFinished()) {
                            b.advanceFrame(11);
                            // A unit must be selected by this point, since the second hit is
                            // placed at target.
                            ImageSprite secondAth = new ImageSprite(this.arenaMap, target.posX + target.getOffsetXFor(target.sequenceId), target.posY + 1);
                            secondAth.skillId = attacker.skillId;
                            // targets with id 3005 get the second hit half a width further back
                            if (target.actor.id == 3005) {
                                secondAth.posX = secondAth.posX - target.getOffsetXFor(target.sequenceId) / 2;
                            }
                            secondAth.playMode = 2;
                            secondAth.setSequence(1, (byte) 2);
                            secondAth.finished = false;
                            this.projectiles.add(secondAth);
                            activeBullets.add(secondAth);
                        }
                    } else {
                        if (b.getCurrentFrameValue() > 0 && !hasHitFlag(b)) {
                            initCursorIndex(false);
                            this.cursorIndex = 4;
                        }
                        // Damage is capped at maxHits per target. Example with maxHits 3: hits 0
                        // and 1 pass (true, false), and hit 2 passes (false, true).
                        if (canHitTarget(b, target) && b.lastFrame != b.frameIndex) {
                            if (target.hitsDone < attacker.maxHits) {
                                if (target.hitsDone == attacker.maxHits - 1) {
                                    queueAttack(attacker, target, false, true);
                                } else {
                                    queueAttack(attacker, target, true, false);
                                }
                                if (!ended) {
                                    startShake(0, 1, 6, false);
                                }
                                target.hitsDone++;
                            }
                        }
                        if (b.isFinished()) {
                            attacker.canAct = true;
                            // The bonus moves into totalBonus once, then is zeroed so it is not
                            // added twice.
                            if (target.bonus != 0) {
                                target.totalBonus += target.bonus;
                                target.bonus = 0;
                            }
                        }
                    }
                }
            }
            // The turn cannot end before frame 71, even if done is set earlier.
            if (attacker.canAct && attacker.stepCount > 70) {
                releaseEffectLayer();
                ((FrameAnimator) attacker).sheet.load(attacker.player.spritePath, 0);
                attacker.inBattle = false;
                if (target != null) {
                    target.lastFrame = 0;
                    BattleActor.blocking = false;
                    target.hasTarget = false;
                    target.canAct = false;
                }
                EnemySprite.blocking = false;
                attacker.lastFrame = 0;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.playMode = 0;
                attacker.phase = 1;
                attacker.stepCount = 0;
                if (attacker.comboPending) {
                    attacker.comboPending = false;
                    attacker.comboCount = 0;
                }
                // Every finished turn sets menuState to 5. In autoBattle, menuLayout also goes
                // back to 0.
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.selectedIndex = 0;
                }
                // actionQueue is static, so clearing it affects every scene.
                actionQueue.clear();
            }
        }
    }

    // Attack of either side that drops a launcher which fires a volley of shots at the selected target.
    private void updateEnemyTurn(Actor attacker) {
        if (Game.isBlocked()) {
            return;
        }
        Actor t = null;
        // A left-facing attacker targets the selected Unit in enemyList. Otherwise it targets the
        // selected Creature in enemies. A target must be selected before frame 7.
        if (attacker.facingRight) {
            for (int u = 0; u < this.enemyList.size; u++) {
                if (((BattleActor) this.enemyList.get(u)).selected) {
                    t = (BattleActor) this.enemyList.get(u);
                    break;
                }
            }
        } else {
            for (int u = 0; u < this.enemies.size; u++) {
                if (((EnemySprite) this.enemies.get(u)).selected) {
                    t = (EnemySprite) this.enemies.get(u);
                    break;
                }
            }
        }
        int offset;
        ImageSprite bullet;
        attacker.stepCount++;
        animateUnit(attacker);
        // Frame 6 queues the base piece and the launcher, then returns. The volley is driven from
        // frame 7 on.
        if (attacker.stepCount == 6) {
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            queueAttack(attacker, t, arenaMap, 0, attacker.posX, attacker.posY, 0, false, false);
            queueAttack(attacker, t, arenaMap, 1, attacker.posX, attacker.posY, 0, false, false);
            attacker.playMode = 1;
            attacker.advanceFrame(4);
            // Only reached when facing left, so a left-facing attacker must be a Creature or the
            // cast throws.
            if (attacker.facingRight) {
                awardCombatReward((EnemySprite) attacker);
            }
            attacker.mpLossPending = Game.scriptTable.getMpCost(attacker.skillId, attacker.level);
            attacker.mpLossTick = attacker.mpLossPending;
            return;
        }
        if (attacker.stepCount > 6) {
            for (int h = 0; h < this.projectiles.size; h++) {
                bullet = (ImageSprite) this.projectiles.get(h);
                // Category -15 separates this attack's pieces from other bullets sharing the owner
                // type.
                if (bullet.spriteType == -15 && bullet.skillId == attacker.skillId) {
                    switch (bullet.kind) {
                        case 0:
                            if (bullet.isFinished()) {
                                bullet.advanceFrame(11);
                            }
                            break;
                        case 1:
                            if (!bullet.landed) {
                                // launcher falls to its target height, then lands
                                if (bullet.posY + bullet.velocityY > bullet.targetY) {
                                    bullet.posY += bullet.velocityY;
                                    if (attacker.stepCount > 4 && attacker.stepCount % 2 == 0) {
                                        bullet.velocityY--;
                                    }
                                } else {
                                    bullet.posY = bullet.targetY;
                                    bullet.stepCount++;
                                    if (bullet.stepCount > 4) {
                                        bullet.playMode = 1;
                                        if (attacker.facingRight) {
                                            bullet.setSequence(2, (byte) 1);
                                        } else {
                                            bullet.setSequence(8, (byte) 1);
                                        }
                                        bullet.homeY = attacker.homeY + 1;
                                        bullet.stepCount = 0;
                                        bullet.landed = true;
                                    }
                                }
                                // Keeps the attacker's hitState at 2 or below while the launcher
                                // is still descending.
                                if (attacker.frameIndex > 2) {
                                    attacker.frameIndex = 2;
                                }
                            } else if (bullet.sequenceId == 2 || bullet.sequenceId == 8) {
                                if (bullet.isFinished()) {
                                    bullet.stepCount++;
                                    // The flash starts only on the first finished frame, and only
                                    // when no flash is already running (mode 0).
                                    if (bullet.stepCount == 1 && this.cursorIndex == 0) {
                                        this.cursorIndex = 6;
                                    }
                                    if (bullet.stepCount > 4) {
                                        bullet.homeY = attacker.homeY + 1;
                                        bullet.playMode = 0;
                                        if (attacker.facingRight) {
                                            bullet.setSequence(3, (byte) 0);
                                        } else {
                                            bullet.setSequence(9, (byte) 0);
                                        }
                                        bullet.stepCount = 0;
                                    }
                                }
                            } else {
                                // firing: one shot per frame until the target's hit count is used up
                                bullet.stepCount++;
                                Tools.randomRange(0, 100);
                                // Shot heights cycle through three rows a quarter of the launcher
                                // height apart. With a part height of 20: timer 1 gives 0, timer 2
                                // gives +5, timer 3 gives -5, then the cycle repeats.
                                offset = (bullet.stepCount % 3 - 1) * (bullet.getOffsetYFor(bullet.sequenceId) / 4);
                                boolean finished = false;
                                if (t.hitsDone < attacker.maxHits) {
                                    // A shot deals damage only when the timer's parity matches a
                                    // random 0 or 1. Only damaging shots raise t.hitsDone in case
                                    // 3, so how long the volley lasts depends on these draws.
                                    if (bullet.stepCount % 2 == Tools.randomRange(0, 1)) {
                                        finished = true;
                                    }
                                    if (attacker.facingRight) {
                                        // Each shot leaves a third of the launcher's width ahead
                                        // of it, on the side the attacker faces.
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX - bullet.getOffsetXFor(bullet.sequenceId) / 3, bullet.posY - offset, offset, finished, false);
                                    } else {
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX + bullet.getOffsetXFor(bullet.sequenceId) / 3, bullet.posY - offset, offset, finished, false);
                                    }
                                } else {
                                    // When the hit count is used up, the launcher moves to frame
                                    // 11 and fires one more shot marked as last. Its impact is the
                                    // only thing that sets attacker.done, so the turn cannot end
                                    // without it.
                                    bullet.advanceFrame(11);
                                    if (attacker.facingRight) {
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX - bullet.getOffsetXFor(bullet.sequenceId) / 3, bullet.posY - offset, offset, false, true);
                                    } else {
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX + bullet.getOffsetXFor(bullet.sequenceId) / 3, bullet.posY - offset, offset, false, true);
                                    }
                                }
                            }
                            break;
                        case 2: {
                            // shot in flight; turns into an impact once it reaches the target
                            bullet.posX += bullet.velocityX;
                            bullet.posY += bullet.velocityY;
                            // Impact triggers once the shot passes a quarter of the target's part
                            // height above t.layer. The impact is placed 10 right and 10 up from
                            // the shot.
                            if (bullet.posY > t.homeY - t.getOffsetYFor(t.sequenceId) / 4) {
                                queueAttack(attacker, t, arenaMap, 3, bullet.posX + 10, bullet.posY - 10, 0, bullet.finished, bullet.visible);
                                bullet.playMode = 2;
                                bullet.advanceFrame(11);
                            }
                            break;
                        }
                        case 3: {
                            // impact
                            if (bullet.isFinished()) {
                                bullet.playMode = 2;
                                bullet.nextFrame = 11;
                                if (bullet.visible) {
                                    attacker.canAct = true;
                                }
                            }
                            if (canHitTarget(bullet, t) && bullet.lastFrame != bullet.frameIndex) {
                                if (!ended)
                                    startShake(0, 1, 24, false);
                                // Shots that do not deal damage still shake the screen but leave
                                // hitsDone unchanged. lastHitState is updated only here, so each
                                // hitState change gives at most one damage.
                                if (bullet.finished && t.hitsDone < attacker.maxHits) {
                                    bullet.lastFrame = bullet.frameIndex;
                                    queueAttack(attacker, t, true, true);
                                    t.hitsDone++;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            if (attacker.stepCount > 40 && attacker.canAct) {
                resetPosition(attacker);
                dodgeOn = false;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.playMode = 0;
                attacker.phase = 1;
                attacker.stepCount = 0;
                this.menuState = 5;
                if (attacker.comboPending) {
                    attacker.comboPending = false;
                    attacker.comboCount = 0;
                }
                consumeCharge(attacker);
                if (autoBattle) {
                    this.selectedIndex = 0;
                }
                actionQueue.clear();
                // The effect layer is released only if no remaining projectile has this attacker's
                // type. The loop stops at the first match and releases only after reaching the
                // last index with none.
                if (this.projectiles.size == 0) {
                    releaseEffectLayer();
                } else {
                    for (int h = 0; h < this.projectiles.size; h++) {
                        bullet = (ImageSprite) this.projectiles.get(h);
                        if (bullet.skillId == attacker.skillId) {
                            break;
                        }
                        if (h == this.projectiles.size - 1) {
                            releaseEffectLayer();
                        }
                    }
                }
            }
        }
    }

    // Player attack with a thrown bullet (type 34) that bursts on the selected unit.
    private void updateRangedTurn(EnemySprite attacker) {
        if (Game.isBlocked()) {
            return;
        }
        attacker.stepCount++;
        animateUnit(attacker);
        BattleActor t = null;
        for (int s = 0; s < this.enemyList.size; s++) {
            if (((BattleActor) this.enemyList.get(s)).selected) {
                t = (BattleActor) this.enemyList.get(s);
                break;
            }
        }
        // nothing to hit: jump straight past the attack frames
        if (t == null) {
            attacker.stepCount = 41;
        }
        if (attacker.stepCount == 6) {
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            awardCombatReward(attacker);
            attacker.canAct = false;
            attacker.hasTarget = false;
            attacker.mpLossPending = Game.scriptTable.getMpCost(attacker.skillId, attacker.level);
            attacker.mpLossTick = attacker.mpLossPending;
            // Shifts the attacker 2 left for the throw. resetPosition undoes this when the turn
            // ends.
            attacker.posX -= 2;
            ImageSprite b = new ImageSprite(this.arenaMap, attacker.posX, attacker.posY + 1);
            b.posX = attacker.posX - attacker.getOffsetXFor(attacker.sequenceId) / 2;
            b.posY = attacker.posY;
            b.finished = true;
            b.skillId = attacker.skillId;
            b.playMode = 1;
            b.setSequence(0, (byte) 1);
            b.spriteType = -15;
            activeBullets.add(b);
            this.projectiles.add(b);
            return;
        }
        if (attacker.stepCount > 6) {
            ImageSprite b;
            ImageSprite ech;
            ImageSprite theBull;
            for (int h = 0; h < this.projectiles.size; h++) {
                b = (ImageSprite) this.projectiles.get(h);
                // Only bullets owned by type 34 are handled, so this turn acts only when
                // attacker.type is 34.
                switch (b.skillId) {
                    case 34:
                        if (b.finished) {
                            // attacker.triggered limits the two follow-up pieces to one spawn per
                            // attack. t.triggered is set alongside it and cleared when the turn
                            // ends.
                            if (!attacker.hasTarget && b.lastFrame != b.frameIndex && hasHitFlag(b)) {
                                b.lastFrame = b.frameIndex;
                                attacker.hasTarget = true;
                                t.hasTarget = true;
                                ech = new ImageSprite(this.arenaMap, t.posX, t.posY);
                                ech.playMode = 2;
                                ech.setSequence(1, (byte) 2);
                                ech.skillId = attacker.skillId;
                                ech.spriteType = -15;
                                this.projectiles.add(ech);
                                activeBullets.add(ech);
                                theBull = new ImageSprite(this.arenaMap, t.posX, t.posY);
                                theBull.playMode = 0;
                                theBull.setSequence(2, (byte) 0);
                                theBull.skillId = attacker.skillId;
                                theBull.spriteType = -15;
                                this.projectiles.add(theBull);
                                activeBullets.add(theBull);
                            }
                            if (b.getCurrentFrameValue() > 0 && !hasHitFlag(b) && this.cursorIndex == 0) {
                                this.cursorIndex = 6;
                            }
                        } else if (attacker.hasTarget) {
                            if (b.getCurrentFrameValue() > 0 && !hasHitFlag(b) && this.cursorIndex == 0) {
                                this.cursorIndex = 6;
                            }
                            // When any follow-up piece finishes, every type 34 piece jumps to
                            // frame 11 and the attack counts as done.
                            if (b.isFinished()) {
                                attacker.canAct = true;
                                for (int x = 0; x < this.projectiles.size; x++) {
                                    ech = (ImageSprite) this.projectiles.get(x);
                                    if (ech.skillId == 34) {
                                        ech.advanceFrame(11);
                                    }
                                }
                            }
                            // Each hitState change gives at most one damage, capped by maxHits.
                            if (hasHitFlag(b) && b.lastFrame != b.frameIndex) {
                                b.lastFrame = b.frameIndex;
                                if (t.hitsDone < attacker.maxHits) {
                                    queueAttack(attacker, t, true, true);
                                    t.hitsDone++;
                                    if (!ended)
                                        startShake(0, 1, 24, false);
                                }
                            }
                        }
                }
            }
            if (attacker.stepCount > 40 && attacker.canAct) {
                if (t != null) {
                    t.lastFrame = 0;
                    BattleActor.blocking = false;
                    t.hasTarget = false;
                    t.canAct = false;
                }
                EnemySprite.blocking = false;
                if (attacker.comboPending) {
                    attacker.comboPending = false;
                    attacker.comboCount = 0;
                }
                attacker.lastFrame = 0;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.playMode = 0;
                attacker.phase = 1;
                attacker.stepCount = 0;
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.selectedIndex = 0;
                }
                actionQueue.clear();
                releaseEffectLayer();
            }
        }
    }

    // Player attack with a type 24 bullet that sets off a wave and a rain of effects hitting all selected units.
    private void updateMeleeTurn(EnemySprite attacker) {
        attacker.stepCount++;
        animateUnit(attacker);
        if (attacker.stepCount == 6) {
            // Both lists are cleared of hit counts before the damage step.
            resetHitCounts(enemies);
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            attacker.playMode = 1;
            attacker.advanceFrame(4);
            attacker.mpLossPending = Game.scriptTable.getMpCost(attacker.skillId, attacker.level);
            attacker.mpLossTick = attacker.mpLossPending;
            awardCombatReward(attacker);
            attacker.lastFrame = 0;
            return;
        } else if (attacker.stepCount > 6) {
            // The attacker's own hit frame spawns the launch piece once, guarded by triggered. It
            // starts four part heights below floorY.
            if (!attacker.hasTarget && hasHitFlag(attacker) && attacker.lastFrame != attacker.frameIndex) {
                attacker.lastFrame = attacker.frameIndex;
                ImageSprite whatBullet = new ImageSprite(this.arenaMap, attacker.homeX - attacker.getOffsetXFor(attacker.sequenceId), attacker.homeY + 1);
                whatBullet.posY = this.groundY + whatBullet.getOffsetYFor(whatBullet.sequenceId) * 4;
                whatBullet.followTarget = true;
                whatBullet.finished = true;
                whatBullet.skillId = attacker.skillId;
                whatBullet.spriteType = 4;
                whatBullet.playMode = 1;
                whatBullet.setSequence(0, (byte) 1);
                this.projectiles.add(whatBullet);
                activeBullets.add(whatBullet);
                attacker.hasTarget = true;
            }
            for (int h = 0; h < this.projectiles.size; h++) {
                ImageSprite b = (ImageSprite) this.projectiles.get(h);
                // Only bullets owned by type 24 are handled, so this turn acts only when
                // attacker.type is 24.
                if (b.skillId == 24) {
                    if (b.finished) {
                        if (b.getCurrentFrameValue() > 0) {
                            initCursorIndex(false);
                        }
                        // b.triggered limits the wave to one spawn per launch piece.
                        if (hasHitFlag(b) && !b.hasTarget) {
                            b.hasTarget = true;
                            ImageSprite wave = new ImageSprite(this.arenaMap, screenWidth / 4, this.groundY);
                            // Example: floorY 40 and pendingSkipArena 120 put the wave at y 80 +
                            // 70 = 150.
                            wave.posY = (selectedIndex2 + this.groundY) / 2 + 70;
                            wave.followTarget = true;
                            wave.playMode = 2;
                            wave.setSequence(1, (byte) 2);
                            wave.skillId = attacker.skillId;
                            wave.spriteType = 4;
                            wave.variant = 1;
                            this.projectiles.add(wave);
                            activeBullets.add(wave);
                            startShake(0, 1, 6, true);
                            dodgeOn = true;
                        }
                    } else {
                        switch (b.variant) {
                            case 1: {
                                if (hasHitFlag(b)) {
                                    // One burst pair spawns per change of the wave's hitState.
                                    if (b.lastFrame != b.frameIndex) {
                                        b.lastFrame = b.frameIndex;
                                        ImageSprite burst = new ImageSprite(this.arenaMap, b.posX, selectedIndex2 + 1);
                                        burst.posY = b.posY;
                                        burst.followTarget = true;
                                        burst.skillId = b.skillId;
                                        burst.spriteType = 4;
                                        burst.skillId = attacker.skillId;
                                        burst.playMode = 0;
                                        burst.setSequence(2, (byte) 0);
                                        burst.variant = 2;
                                        this.projectiles.add(burst);
                                        activeBullets.add(burst);
                                        burst = new ImageSprite(this.arenaMap, b.posX, selectedIndex2 + 2);
                                        // Example: floorY 40 and pendingSkipArena 120 put this
                                        // burst at y 60, a quarter of the way between the two.
                                        burst.posY = this.groundY + (selectedIndex2 - this.groundY) / 4;
                                        burst.followTarget = true;
                                        burst.spriteType = 4;
                                        burst.skillId = attacker.skillId;
                                        burst.variant = 3;
                                        burst.playMode = 0;
                                        burst.setSequence(2, (byte) 0);
                                        this.projectiles.add(burst);
                                        activeBullets.add(burst);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                b.stepCount++;
                                if (!b.canAct) {
                                    // scatter effects over the area every other frame
                                    if (b.stepCount % 2 == 0) {
                                        // The scatter area widens after the first frames. Example
                                        // with posX 64: at timer 2, left is 32 and x falls in
                                        // 42..77; at timer 6, left is 11 and x falls in 21..97. y
                                        // runs from floorY down to pendingSkipArena - 25.
                                        int whatRange = b.stepCount < 4 ? 65 : 106;
                                        int height = selectedIndex2 - this.groundY - 25;
                                        int left = b.posX - whatRange / 2;
                                        int top = this.groundY;
                                        spawnEffect(Tools.randomRange(left + 10, left + whatRange - 20), Tools.randomRange(top, top + height), selectedIndex2 + 3, true);
                                    }
                                    // After 31 frames, b.timer is set back to 4, so the damage
                                    // step below runs when it passes 8. That is 5 frames later: 5,
                                    // 6, 7, 8, 9.
                                    if (b.stepCount > 30) {
                                        b.canAct = true;
                                        b.stepCount = 4;
                                        // Turns the battle flag back on, after it was switched off
                                        // while the launch piece showed frames.
                                        initCursorIndex(true);
                                        dodgeOn = false;
                                        break;
                                    }
                                } else if (b.stepCount > 8) {
                                    // Every selected unit takes damage here. Unlike the other
                                    // turns, hitsDone and maxHits are not checked.
                                    for (int s = 0; s < this.enemyList.size; s++) {
                                        BattleActor t = (BattleActor) this.enemyList.get(s);
                                        if (t.selected) {
                                            queueAttack(attacker, t, true, true);
                                        }
                                    }
                                    attacker.canAct = true;
                                    for (int x = 0; x < this.projectiles.size; x++) {
                                        ImageSprite ea = (ImageSprite) this.projectiles.get(x);
                                        if (ea.skillId == 24) {
                                            ea.advanceFrame(11);
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                b.stepCount++;
                                // The piece is done when its animation finishes or after 30
                                // frames, whichever comes first.
                                if (!b.isFinished() && b.stepCount <= 30) {
                                    break;
                                }
                                b.canAct = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // Unlike the other turns, this one ends as soon as attacker.done is set, with no
            // minimum timer.
            if (attacker.canAct) {
                EnemySprite.blocking = false;
                attacker.lastFrame = 0;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.playMode = 0;
                attacker.phase = 1;
                attacker.stepCount = 0;
                if (attacker.comboPending) {
                    attacker.comboPending = false;
                    attacker.comboCount = 0;
                }
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.selectedIndex = 0;
                }
                actionQueue.clear();
                // The effect layer is released only if no remaining projectile has this attacker's
                // type, as in updateEnemyTurn.
                if (this.projectiles.size == 0) {
                    releaseEffectLayer();
                } else {
                    for (int h = 0; h < this.projectiles.size; h++) {
                        ImageSprite b2 = (ImageSprite) this.projectiles.get(h);
                        if (b2.skillId == attacker.skillId) {
                            break;
                        }
                        if (h == this.projectiles.size - 1) {
                            releaseEffectLayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the per-step battle animations for each kind of unit action. Each updateX method is called
     * once per step, advances unit.actionStep, and at the end of the action returns the unit to its
     * idle state (step 0, playMode 0, stateId 1) and clears actionQueue.
     */

    /**
     * Draws stacked bars under the unit, widening after step 4 and growing each step once the
     * unit's round is done. With roundDone at step 5, w = 106 + 40 = 146 and h gains 5.
     */
    private void drawSelector(Graphics g, Actor unit) {
        int w = unit.stepCount >= 4 ? 106 : 65;
        int h = selectedIndex2 - groundY - 25;
        if (unit.canAct) {
            w += 8 * unit.stepCount;
            h += unit.stepCount;
        }
        int baseX = unit.posX - w / 2;
        int baseY = groundY;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw stacked colored layers.
        for (int i = 0; i < hpColors.length - 1; i++) {
            int barH = h + 2 * i + 1;
            int barW = w - 8 * i;
            g.setColor(hpColors[i + (unit.stepCount % 2)]);
            g.fillRect(baseX + 4 * i, baseY, barW, barH);
        }

        // Decorative edge pieces.
        Image image = Tools.loadImage("/hero/efe_(s)_004.png");
        // The left and right pieces overhang the bar by 6 pixels on each side. Their 22-pixel
        // region ends 15 below the bar's top plus h.
        Game.drawRegion(image, 45, 29, 31, 22, baseX - 6, baseY + h - 22 + 15, 8192);
        Game.drawRegion(image, 45, 29, 31, 22, baseX + w - 31 + 6, baseY + h - 22 + 15, 0);
    }

    /**
     * Step 1 only animates, and steps 2 to 5 do nothing. Step 6 launches the hero shot at the
     * first alive unit in enemyList. Later steps resolve the chain of bullets.
     */
    private void updateAttacker(EnemySprite attacker) {
        attacker.stepCount++;
        BattleActor target = null;
        for (int i = 0; i < enemyList.size; i++) {
            BattleActor u = (BattleActor) enemyList.get(i);
            if (u.selected) {
                target = u;
                break;
            }
        }

        if (attacker.stepCount == 1) {
            animateUnit(attacker);
            return;
        }

        if (attacker.stepCount == 6) {
            attacker.lastFrame = 0;
            target.lastFrame = 0;
            ((FrameAnimator) attacker).sheet.release();
            attacker.inBattle = true;
            rebuildPopup(false, attacker);
            attacker.mpLossPending = Game.scriptTable.getMpCost(attacker.skillId, attacker.level);
            attacker.mpLossTick = attacker.mpLossPending;
            awardCombatReward(attacker);
            // Starts at the target's horizontal centre, 5 pixels above target.posY + 1.
            ImageSprite b = new ImageSprite(arenaMap, target.posX + target.getOffsetXFor(0) / 2, target.posY + 1);
            b.posY = b.posY - 5;
            b.visible = true;
            b.playMode = 1;
            b.setSequence(0 , (byte) 1);
            b.skillId = attacker.skillId;
            b.facingRight = true;
            b.finished = true;
            projectiles.add(b);
            activeBullets.add(b);
            return;
        }

        if (attacker.stepCount < 6) {
            return;
        }

        // Update bullets for this attacker.
        Actor p = target;
        for (int i = 0; i < projectiles.size; i++) {
            ImageSprite b = (ImageSprite) projectiles.get(i);
            if (b.skillId != attacker.skillId) {
                continue;
            }
            if (b.facingRight) {
                // b.hit latches so the follow-up bullet and endTurn happen once per hero bullet.
                if (b.isOnLastFrame() && !b.hasTarget) {
                    b.hasTarget = true;
                    ImageSprite sub = new ImageSprite(arenaMap, target.homeX, target.homeY + 1);
                    sub.playMode = 0;
                    sub.setSequence(1, (byte) 0);
                    sub.skillId = attacker.skillId;
                    sub.facingRight = false;
                    sub.finished = true;
                    projectiles.add(sub);
                    activeBullets.add(sub);
                    p.lastFrame = 0;
                    initCursorIndex(false);
                }
                continue;
            }
            if (b.finished) {
                // lastHitFrame keeps each bullet animation frame to one effect. The target is
                // knocked 2 left and 4 up per frame until it is 24 above its anchor. After that a
                // single damaging bullet is spawned.
                if (hasHitFlag(b) && p.lastFrame != b.frameIndex) {
                    p.lastFrame = b.frameIndex;
                    if (p.posY > p.homeY - 24) {
                        p.posX -= 2;
                        p.posY -= 4;
                    } else if (!b.hasTarget) {
                        b.hasTarget = true;
                        ImageSprite next = new ImageSprite(arenaMap, target.homeX, target.homeY + 1);
                        next.visible = true;
                        next.posX = p.posX;
                        next.posY = p.posY;
                        next.playMode = 2;
                        next.setSequence(2, (byte) 2);
                        next.skillId = attacker.skillId;
                        next.facingRight = false;
                        next.finished = false;
                        ImageSprite.blocking = true;
                        p.lastFrame = 0;
                        projectiles.add(next);
                        activeBullets.add(next);
                    }
                }
            } else {
                if (hasHitFlag(b) && p.lastFrame != b.frameIndex) {
                    p.lastFrame = b.frameIndex;
                    // Damage per target is capped at attacker.maxHits for the whole action.
                    if (p.hitsDone < attacker.maxHits) {
                        if (p.hitsDone == attacker.maxHits - 1) {
                        }
                        queueAttack(attacker, target, true, false);
                        p.hitsDone = p.hitsDone + 1;
                    }
                }
                // When a damaging bullet finishes, every bullet of this attacker is sent to frame
                // 11.
                if (b.isFinished()) {
                    attacker.canAct = true;
                    for (int j = 0; j < projectiles.size; j++) {
                        ImageSprite other = (ImageSprite) projectiles.get(j);
                        if (other.skillId == attacker.skillId) {
                            other.advanceFrame(11);
                        }
                    }
                }
            }
        }

        // The action ends only after the round is done and more than 40 steps have passed.
        if (!attacker.canAct || attacker.stepCount <= 40) {
            return;
        }

        // Pending damage is folded into the total before the target is reset.
        if (p.pendingDamage != 0) {
            p.pendingHit += p.pendingDamage;
            p.pendingDamage = 0;
        }
        releaseEffectLayer();
        ((FrameAnimator) attacker).sheet.load(attacker.player.spritePath, 0);
        attacker.inBattle = false;
        resetPosition(target);
        if (target != null) {
            target.lastFrame = 0;
            BattleActor.blocking = false;
            target.hasTarget = false;
            target.canAct = false;
        }
        EnemySprite.blocking = false;
        if (attacker.comboPending) {
            attacker.comboPending = false;
            attacker.comboCount = 0;
        }
        attacker.lastFrame = 0;
        resetPosition(attacker);
        attacker.advanceFrame(0);
        attacker.playMode = 0;
        attacker.phase = 1;
        attacker.stepCount = 0;
        menuState = 5;
        consumeCharge(attacker);
        if (autoBattle) {
            selectedIndex = 0;
        }
        actionQueue.clear();
    }

    private void updateCaster(BattleActor unit) {
        // Last step of the entry phase. For example, an entryPath of 9 values gives 6 + 4 - 1 = 9.
        int bulletEnd = 6 + (entryPath.length - 1) / 2 - 1;
        unit.stepCount++;
        animateUnit(unit);

        if (unit.stepCount == 6) {
            resetHitCounts(enemies);
            rebuildPopup(false, unit);
            markTargets(5, enemies);
            // Two hidden bullets start at the first two (x, y) pairs of entryPath, using indices 0
            // to 3.
            for (int i = 0; i < 2; i++) {
                ImageSprite bullet = new ImageSprite(arenaMap, entryPath[0 + i * 2], entryPath[1 + i * 2]);
                bullet.visible = false;
                bullet.skillId = unit.skillId;
                bullet.spriteType = -15;
                bullet.playMode = 3;
                bullet.setSequence(i == 1 ? 0 : 1, (byte) 3);
                projectiles.add(bullet);
                activeBullets.add(bullet);
            }
        } else if (unit.stepCount > 6 && unit.stepCount < bulletEnd) {
            for (int i = 0; i < projectiles.size; i++) {
                ImageSprite bullet = (ImageSprite) projectiles.get(i);
                // Only bullets whose owner id is 32 are moved. The bullets spawned above carry
                // unit.unitId.
                if (unit.stepCount < bulletEnd && bullet.skillId == 32) {
                    int idx = unit.stepCount - 6;
                    // Keeps idx * 4 + 3 inside entryPath.
                    if (idx * 4 < entryPath.length - 3) {
                        for (int j = 0; j < 2; j++) {
                            bullet.posX = entryPath[idx * 4 + j * 2];
                            bullet.posY = entryPath[idx * 4 + 1 + j * 2];
                            bullet.playMode = 3;
                            bullet.setSequence(idx == 0 ? (j == 1 ? 0 : 1) : 1, (byte) 3);
                        }
                    }
                }
            }
        } else if (unit.stepCount >= bulletEnd && unit.stepCount < 31) {
            // On the first exit step, the entry bullets are flattened and sent to frame 11. The
            // screen shakes unless the battle has ended.
            if (unit.stepCount == bulletEnd) {
                for (int i = 0; i < projectiles.size; i++) {
                    ImageSprite bullet = (ImageSprite) projectiles.get(i);
                    if (bullet.skillId == 32) {
                        bullet.height = 0;
                        bullet.advanceFrame(11);
                    }
                }
                if (!ended) {
                    startShake(0, 1, 6, true);
                }
            }
            if (unit.stepCount < exitPath.length / 2 + bulletEnd + 3) {
                int idx = unit.stepCount - bulletEnd;
                // One exit bullet is spawned per step, one (x, y) pair at a time. Only the bullet
                // on the final pair is flagged finished, and it is the one that ends the round.
                if (idx * 2 < exitPath.length - 1) {
                    ImageSprite bullet = new ImageSprite(arenaMap, exitPath[idx * 2], exitPath[idx * 2 + 1]);
                    bullet.visible = false;
                    bullet.skillId = unit.skillId;
                    bullet.spriteType = -15;
                    bullet.playMode = 2;
                    bullet.setSequence(2, (byte) 2);
                    bullet.lastFrame = 0;
                    // Marked hit so the damage loop below considers it.
                    bullet.hasTarget = true;
                    if (idx * 2 == exitPath.length - 2) {
                        bullet.finished = true;
                    }
                    projectiles.add(bullet);
                    activeBullets.add(bullet);
                }
            }
            for (int i = 0; i < projectiles.size; i++) {
                ImageSprite bullet = (ImageSprite) projectiles.get(i);
                if (bullet.skillId == 32 && bullet.isFinished()) {
                    bullet.advanceFrame(11);
                    if (bullet.finished) {
                        unit.canAct = true;
                    }
                }
            }
        }

        // Each enemy takes at most one hit per bullet frame, up to unit.maxHits in total.
        for (int ei = 0; ei < enemies.size; ei++) {
            EnemySprite etTarget = (EnemySprite) enemies.get(ei);
            for (int i = 0; i < projectiles.size; i++) {
                ImageSprite bullet = (ImageSprite) projectiles.get(i);
                if (bullet.skillId != 32 || !bullet.hasTarget) {
                    continue;
                }
                if (etTarget.lastFrame == bullet.frameIndex) {
                    continue;
                }
                if (canHitTarget(bullet, etTarget)) {
                    etTarget.lastFrame = bullet.frameIndex;
                    if (etTarget.hitsDone < unit.maxHits) {
                        applyDirectDamage(unit, etTarget, true);
                        etTarget.hitsDone = etTarget.hitsDone + 1;
                    }
                }
            }
        }

        // roundDone can only be set up to step 30, so the earliest end is step 32.
        if (unit.stepCount > 31 && unit.canAct) {
            combo = 0;
            damage = 0;
            releaseEffectLayer();
            resetPosition(unit);
            unit.advanceFrame(0);
            unit.playMode = 0;
            unit.phase = 1;
            unit.stepCount = 0;
            unit.turnDone = true;
            resetHitCounts(enemies);
            actionQueue.clear();
            if (autoBattle) {
                selectedIndex = 0;
            }
        }
    }

    private void updateDefender(Actor unit) {
        unit.stepCount++;
        animateUnit(unit);

        // Hit counts are cleared in both lists because either side can be the target.
        if (unit.stepCount == 6) {
            rebuildPopup(false, unit);
            resetHitCounts(enemies);
            resetHitCounts(enemyList);
            if (unit.facingRight) {
                unit.mpLossPending = Game.scriptTable.getMpCost(unit.skillId, unit.level);
                unit.mpLossTick = unit.mpLossPending;
                // Hero defenders are looked up in enemies and cast to Creature for the reward.
                int idx = enemies.indexOf(unit);
                awardCombatReward((EnemySprite) enemies.get(idx));
            }

            if (unit.facingRight) {
                unit.playMode = 1;
                unit.advanceFrame(3);
            }
            unit.shotIndex = 0;

        } else if (unit.stepCount > 6) {
            if (unit.hasTarget) {
                // A shot is fired every second step. Non-heroes fire from the same path shifted
                // half a screen right. shotIndex still advances after the path runs out, so firing
                // stops there.
                if (unit.stepCount % 2 == 0) {
                    if (unit.shotIndex < shotPath.length - 1) {
                        ImageSprite bullet = new ImageSprite(arenaMap, shotPath[unit.shotIndex] + (unit.facingRight ? 0 : screenWidth / 2), shotPath[unit.shotIndex + 1]);
                        bullet.spriteType = -13;
                        bullet.skillId = unit.skillId;
                        bullet.playMode = 2;
                        bullet.setSequence(0, (byte) 2);
                        projectiles.add(bullet);
                        activeBullets.add(bullet);
                    }
                    unit.shotIndex += 2;
                }

                // unit.roundDone is overwritten for each alive target. It ends up reflecting the
                // last alive target in the list.
                ObjectList targetList = unit.facingRight ? enemyList : enemies;
                for (int i = 0; i < targetList.size; i++) {
                    Actor target = (Actor) targetList.get(i);
                    if (!target.selected) {
                        continue;
                    }
                    if (target.canAct) {
                        unit.canAct = true;
                    } else {
                        unit.canAct = false;
                    }

                    for (int j = 0; j < projectiles.size; j++) {
                        ImageSprite bullet = (ImageSprite) projectiles.get(j);
                        // lastHitFrame is stored on the bullet, so in one frame a bullet damages
                        // only the first target it reaches.
                        if (bullet.skillId == 13 && bullet.spriteType == -13 && target.hitsDone < unit.maxHits
                            && canHitTarget(bullet, target) && bullet.lastFrame != bullet.frameIndex) {
                            bullet.lastFrame = bullet.frameIndex;
                            if (unit.facingRight) {
                                queueAttack(unit, target, true, true);
                            } else {
                                applyDirectDamage(unit, target, true);
                            }
                            target.hitsDone++;
                        }
                    }
                    if (target.hitsDone >= unit.maxHits) {
                        target.canAct = true;
                    }
                }

                if (unit.canAct && unit.stepCount > 31) {
                    unit.lastFrame = 0;
                    resetPosition(unit);
                    unit.advanceFrame(0);
                    unit.playMode = 0;
                    unit.phase = 1;
                    unit.stepCount = 0;
                    if (unit.comboPending) {
                        unit.comboPending = false;
                        unit.comboCount = 0;
                    }
                    menuState = 5;
                    consumeCharge(unit);
                    if (autoBattle) {
                        selectedIndex = 0;
                    }
                    actionQueue.clear();
                }
            } else {
                // Before any shot, a hero waits for its own hit flag, while a non-hero waits until
                // step 10. Both then set hit and end the turn.
                if (unit.facingRight) {
                    if (hasHitFlag(unit)) {
                        unit.hasTarget = true;
                        initCursorIndex(false);
                    }
                } else if (unit.stepCount == 10) {
                    unit.hasTarget = true;
                    initCursorIndex(false);
                }
            }
        }
    }

    private void updateSummoner(BattleActor unit) {
        unit.stepCount++;
        animateUnit(unit);

        // endTurn is called at step 6. The summon itself appears at step 11.
        if (unit.stepCount == 6) {
            resetHitCounts(enemies);
            resetHitCounts(enemyList);
            rebuildPopup(false, unit);
            initCursorIndex(false);

        } else if (unit.stepCount > 6) {
            if (unit.stepCount == 5 + 6) {
                paused2 = true;
                // Placed at the first hero slot's x, 20 pixels above its y.
                ImageSprite summon = new ImageSprite(arenaMap, heroSlots[0][0], selectedIndex2);
                summon.posY = heroSlots[0][1] - 20;
                summon.visible = true;
                summon.skillId = unit.skillId;
                summon.spriteType = -15;
                summon.playMode = 2;
                summon.setSequence(0, (byte) 2);
                projectiles.add(summon);
                activeBullets.add(summon);
            }

            // The finish and shake checks sit inside the per-enemy loop, so they repeat once per
            // enemy in each step.
            for (int k = 0; k < enemies.size; k++) {
                EnemySprite target = (EnemySprite) enemies.get(k);
                for (int i = 0; i < projectiles.size; i++) {
                    ImageSprite bullet = (ImageSprite) projectiles.get(i);
                    if (bullet.skillId != unit.skillId) {
                        continue;
                    }
                    if (bullet.isFinished()) {
                        bullet.advanceFrame(11);
                        unit.canAct = true;
                    }
                    if (!ended && bullet.getCurrentFrameValue() > 0) {
                        startShake(0, 1, 6, true);
                    }
                    if (canHitTarget(bullet, target) && target.lastFrame != bullet.frameIndex) {
                        target.lastFrame = bullet.frameIndex;
                        if (target.hitsDone < unit.maxHits) {
                            applyDirectDamage(unit, target, false);
                            target.hitsDone = target.hitsDone + 1;
                        }
                    }
                }
            }

            if (unit.canAct) {
                dodgeOn = false;
                unit.lastFrame = 0;
                unit.advanceFrame(0);
                unit.playMode = 0;
                unit.phase = 1;
                paused2 = false;
                menuState = 5;
                unit.turnDone = true;
                if (autoBattle) {
                    selectedIndex = 0;
                }
                unit.stepCount = 0;
                actionQueue.clear();
                releaseEffectLayer();
            }
        }
    }

    /**
     * Also clears dodgeOn, which latches the one-off heavy shake in updateShooter.
     */
    private static void resetHitCounts(ObjectList actors) {
        for (int i = 0; i < actors.size; i++) {
            ((Actor) actors.get(i)).hitsDone = 0;
        }
        dodgeOn = false;
    }

    /**
     * Adds an hp reward for each alive enemy, based on attacker width minus target height, scaled
     * by tile[2] and divided by 10. For example, width 50 and height 30 give 20 before scaling for
     * type 2, and 35 for types 3, 4 and 6. Other types earn 0.
     */
    private void awardCombatReward(EnemySprite attacker) {
        int reward = 0;
        ObjectList tileList = Game.scriptTable.getEffects(attacker.skillId, attacker.level);
        int[] tile = null;
        if (tileList != null) {
            tile = (int[]) tileList.get(0);
        }
        for (int i = 0; i < enemyList.size; i++) {
            BattleActor target = (BattleActor) enemyList.get(i);
            if (target.selected) {
                switch (attacker.actionType) {
                    case 2:
                        // Integer division truncates each enemy's share before summing.
                        reward += (scaleByPercent(attacker.getWidth() - target.getHeight(), tile[2])) / 10;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        reward += (scaleByPercent(attacker.getWidth() - target.getHeight() / 2, tile[2])) / 10;
                        break;
                    default:
                        break;
                }
            }
        }
        // Flag 2 doubles the total reward.
        if (Game.hasBuff(2)) {
            reward += reward;
        }
        attacker.player.addSkillProgress(attacker.player.skillList.modCount, reward);
    }

    /**
     * Fires a volley at every alive enemy every 4 steps. The action ends once all eligible targets
     * are done and maxSteps is reached (31, or 37 for unit 9).
     */
    private void updateShooter(BattleActor unit) {
        int maxSteps = 31;
        int burstInterval = 4;
        if (unit.skillId == 9) {
            maxSteps = 37;
        }
        unit.stepCount++;
        animateUnit(unit);
        if (unit.stepCount == 6) {
            unit.hasTarget = false;
            unit.canAct = false;
            rebuildPopup(false, unit);
            unit.playMode = 1;
            unit.advanceFrame(0);
            resetHitCounts(enemyList);
            resetHitCounts(enemies);
            unit.hitsDone = 0;
            if (unit.skillId == 6) {
                return;
            }
        } else if (unit.stepCount > 6) {
            // The non-short-circuit & evaluates both sides. Firing stops once the round is done.
            boolean timer = ((unit.stepCount % burstInterval) == 0) & (!unit.canAct);
            if (timer) {
                unit.frameIndex = unit.lastFrame;
                // Each volley counts once toward unit.hitCount, however many enemies it targets.
                if (unit.hitsDone < unit.maxHits) {
                    for (int i = 0; i < enemies.size; i++) {
                        EnemySprite target = (EnemySprite) enemies.get(i);
                        if (target.selected) {
                            int fromY = unit.posY - unit.getOffsetXFor(0) / 4 - Tools.randomRange(0, unit.getOffsetXFor(0) / 3);
                            int toY = target.posY - target.getOffsetXFor(0) / 3 - Tools.randomRange(0, target.getOffsetXFor(0) / 2);
                            ImageSprite bullet = new ImageSprite(arenaMap, unit.posX, unit.posY + 1);
                            // A mirrored unit fires actionDelay pixels higher.
                            bullet.posY = fromY - (unit.isLarge ? actionDelay : 0);
                            if (unit.skillId == 17) {
                                // This reads anchorY before it is set to selectedIndex2 below.
                                bullet.posY = bullet.homeY + 4;
                                bullet.playMode = 0;
                                bullet.setSequence(1, (byte) 0);
                            } else if (unit.skillId == 10) {
                                bullet.playMode = 0;
                                bullet.setSequence(2, (byte) 0);
                            } else {
                                bullet.playMode = 0;
                                bullet.setSequence(1, (byte) 0);
                            }
                            bullet.skillId = unit.skillId;
                            // The index is taken in enemies at firing time. The hit loop matches
                            // bullets by this index, so enemies must keep its order during the
                            // action.
                            bullet.targetIndex = enemies.indexOf(target);
                            bullet.spriteType = -13;
                            bullet.lastFrame = 0;
                            bullet.homeY = selectedIndex2;
                            bullet.visible = true;
                            bullet.velocityX = 24;
                            // Vertical step per tick, so the bullet covers the height difference
                            // over the horizontal distance. For example, 24 * -24 * 100 / (96 *
                            // 100) = -6.
                            bullet.velocityY = Math.abs(bullet.velocityX) * (toY - fromY) * 100 / (Math.abs(unit.posX - target.posX) * 100);
                            projectiles.add(bullet);
                            activeBullets.add(bullet);
                        }
                    }
                    unit.hitsDone++;
                }
            }

            for (int i = 0; i < projectiles.size; i++) {
                ImageSprite bullet = (ImageSprite) projectiles.get(i);
                if (bullet.skillId != unit.skillId) {
                    continue;
                }
                bullet.stepCount++;
                bullet.posX += bullet.velocityX;
                bullet.posY += bullet.velocityY;
                // A bullet that leaves the screen by 20 pixels is sent to frame 11 and marks the
                // round done.
                if (((FrameAnimator) bullet).sheet != null && bullet.posX > screenWidth + 20) {
                    bullet.advanceFrame(11);
                    unit.canAct = true;
                }
                // Only unit 17 shakes here. The continue statements make the loop skip all other
                // cases.
                if (!ended && !unit.canAct && bullet.getCurrentFrameValue() > 0) {
                    if (unit.skillId != 17) {
                        continue;
                    }
                    if (!ended) {
                        startShake(0, 1, 6, true);
                        continue;
                    }
                }
            }

            for (int j = 0; j < enemies.size; j++) {
                EnemySprite target = (EnemySprite) enemies.get(j);
                if (!target.selected) {
                    continue;
                }
                if (target.hitsDone >= unit.maxHits) {
                    target.canAct = true;
                }
                for (int i = 0; i < projectiles.size; i++) {
                    ImageSprite bullet = (ImageSprite) projectiles.get(i);
                    if (bullet.skillId != unit.skillId || bullet.targetIndex != j) {
                        continue;
                    }
                    if (bullet.getCurrentFrameValue() > 0) {
                        for (int k = 0; k < bullet.getCurrentFrameValue(); k++) {
                            int altHeight = bullet.getFrameValue(k, (byte) 1);
                            if (altHeight == 0) {
                                if (bullet.skillId != 17) {
                                    continue;
                                }
                                // dodgeOn limits the stronger 12-step shake to once until it is
                                // cleared.
                                if (!ended && !dodgeOn) {
                                    startShake(0, 1, 12, true);
                                    dodgeOn = true;
                                }
                            }
                        }
                    }
                    // There is no per-frame guard, so an overlapping bullet can hit on consecutive
                    // steps until the cap is reached. Unit 17 bullets and kind 8 targets leave the
                    // bullet running, while any other hit sends it to frame 11.
                    if (canHitTarget(bullet, target)) {
                        if (target.hitsDone < unit.maxHits) {
                            applyDirectDamage(unit, target, false);
                            target.hitsDone = target.hitsDone + 1;
                            if (unit.skillId == 17 || target.state == 8) {
                                continue;
                            }
                            bullet.advanceFrame(11);
                        } else {
                            target.canAct = true;
                        }
                    }
                }
            }

            // The round is done only when every alive target that is not kind 8 is done. With no
            // such target, unit.roundDone keeps its previous value.
            for (int i = 0; i < enemies.size; i++) {
                EnemySprite target = (EnemySprite) enemies.get(i);
                if (!target.selected || target.state == 8) {
                    continue;
                }
                if (!target.canAct) {
                    unit.canAct = false;
                    break;
                }
                unit.canAct = true;
            }

            if (!unit.canAct || unit.stepCount < maxSteps) {
                return;
            }

            releaseEffectLayer();
            resetPosition(unit);
            dodgeOn = false;
            unit.advanceFrame(0);
            unit.playMode = 0;
            unit.canAct = false;
            unit.hasTarget = false;
            unit.phase = 1;
            unit.stepCount = 0;
            menuState = 5;
            unit.turnDone = true;
            resetHitCounts(enemyList);
            actionQueue.clear();
            if (autoBattle) {
                selectedIndex = 0;
            }
        }
    }

	private void stepAttackTurn(EnemySprite normalUnit) {
		normalUnit.stepCount++;
		animateUnit(normalUnit);
		if (normalUnit.stepCount == 6) {
			normalUnit.hasTarget = false;
			normalUnit.canAct = false;
			for (int i4 = 0; i4 < enemyList.size; i4++) {
				BattleActor aya = (BattleActor) enemyList.get(i4);
				aya.canAct = false;
				aya.hasTarget = false;
			}
			rebuildPopup(false, normalUnit);
			normalUnit.playMode = 1;
			normalUnit.advanceFrame(4);

			if (!autoBattle) {
				// In auto battle the existing delay is kept, not looked up again.
				normalUnit.mpLossPending = Game.scriptTable.getMpCost(normalUnit.skillId, normalUnit.level);
				normalUnit.mpLossTick = normalUnit.mpLossPending;
				awardCombatReward(normalUnit);
			}
			resetHitCounts(enemyList);
			resetHitCounts(enemies);
			if (normalUnit.skillId == 6) {
				return;
			}
		} else if (normalUnit.stepCount > 6) {
			// The first hit flag seen fixes the frame the volleys start from. Bullets only go out
			// after that.
			if (!normalUnit.hasTarget && hasHitFlag((Actor) normalUnit)) {
				normalUnit.hasTarget = true;
				normalUnit.lastFrame = normalUnit.frameIndex;
			}

			// Every fourth frame one volley goes out, one bullet per living target
			if (normalUnit.hasTarget && (normalUnit.stepCount % 4 == 0 & !normalUnit.canAct) && (normalUnit.hitsDone < normalUnit.maxHits)) {

				for (int i4 = 0; i4 < enemyList.size; i4++) {
					BattleActor aya;
					if ((aya = (BattleActor) enemyList.get(i4)).selected) {
						ImageSprite ImageSprite = new ImageSprite(arenaMap, normalUnit.posX, normalUnit.posY + 1);
						ImageSprite.playMode = 0;
						ImageSprite.setSequence(0, (byte) 0);
						ImageSprite.skillId = normalUnit.skillId;
						ImageSprite.targetIndex = enemyList.indexOf(aya);
						ImageSprite.spriteType = -13;
						ImageSprite.lastFrame = 0;
						ImageSprite.endY = -16;
						ImageSprite.endY = -12;
						if (normalUnit.skillId == 27) {
							ImageSprite.endY = -14;
							ImageSprite.finished = true;
						}
						// The vertical step keeps the bullet on the line to its target: |endY|
						// times the slope dy/dx, scaled by 100 so integer division keeps two
						// digits until the end. With endY -12, dy 20 and dx 60 this is 12 * 2000 /
						// 60 / 100 = 4.
						ImageSprite.speed = Math.abs(ImageSprite.endY) * ((aya.posY - normalUnit.posY) * 100)
								/ Math.abs(normalUnit.posX - aya.posX) / 100;
						projectiles.add(ImageSprite);
						activeBullets.add(ImageSprite);
					}
					// hitsDone counts every list entry, dead ones included, and is checked only
					// before a volley, so the last volley can take it past maxHits.
					normalUnit.hitsDone++;
				}
			}
			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).spriteType == -13) {
					ImageSprite.stepCount++;
					ImageSprite.posX += ImageSprite.endY;
					ImageSprite.posY += ImageSprite.speed;

					// A bullet ends when its animation finishes or once it has moved left of the
					// screen by its own height. Ending any bullet marks the whole turn done.
					if ((ImageSprite.isFinished()) || ImageSprite.posX < -ImageSprite.getOffsetYFor(ImageSprite.sequenceId)) {
						ImageSprite.advanceFrame(11);
						normalUnit.canAct = true;
					}

					if ((ended != true) && (normalUnit.canAct != true)) {
						if ((ImageSprite.getCurrentFrameValue() > 0) && (ended != true) && normalUnit.skillId == 17) {
							startShake(0, 1, 6, true);
						}
					}
				}
			}
			for (int i4 = 0; i4 < enemyList.size; i4++) {
				BattleActor aya;
				if ((aya = (BattleActor) enemyList.get(i4)).selected == true) {
					for (int i5 = 0; i5 < projectiles.size; i5++) {
						ImageSprite ImageSprite;
						if ((ImageSprite = (ImageSprite) projectiles.get(i5)).spriteType == -13) {
							if (ImageSprite.targetIndex == i4) {

								if (ImageSprite.getCurrentFrameValue() > 0) {
									for (int i6 = 0; i6 < ImageSprite.getCurrentFrameValue(); i6++) {
										if (ImageSprite.getFrameValue(i6, (byte) 1) == 0) {
											if ((ImageSprite.skillId == 6 || normalUnit.skillId == 21)
													&& (ended != true) && dodgeOn != true) {
												startShake(0, 1, 12, true);
												// The flag holds this shake to once per turn until
												// teardown clears it.
												dodgeOn = true;
											}
										}
									}
								}
								// Only the first type 27 bullet to reach a target spawns the
								// follow-up sprite there. The return skips the rest of this frame,
								// including the end-of-turn check.
								if ((canHitTarget(ImageSprite, aya)) == true) {
									if ((ImageSprite.skillId == 27) && (ImageSprite.finished == true)) {
										ImageSprite subImageSprite = new ImageSprite(arenaMap, aya.posX, aya.posY + 1);
										subImageSprite.posY = subImageSprite.homeY
												- (aya.isLarge ? actionDelay : 0) - aya.getOffsetXFor(aya.sequenceId)
												/ 2;
										subImageSprite.fixed = true;
										subImageSprite.playMode = 2;
										subImageSprite.setSequence(1, (byte) 2);
										subImageSprite.skillId = normalUnit.skillId;
										subImageSprite.targetIndex = enemyList.indexOf(aya);
										subImageSprite.spriteType = -13;
										subImageSprite.lastFrame = 0;
										projectiles.add(subImageSprite);
										activeBullets.add(subImageSprite);
										ImageSprite.advanceFrame(11);
										return;
									}
									if (aya.hitsDone < normalUnit.maxHits) {
										queueAttack(normalUnit, aya, true, true);
										aya.hitsDone++;
									} else {
										aya.canAct = true;
									}
								}
							}
						}
					}
				}
			}
			if (normalUnit.stepCount > 6) {
				for (int i4 = 0; i4 < enemyList.size; i4++) {
					BattleActor aya;
					if ((aya = (BattleActor) enemyList.get(i4)).selected == true) {
						if (aya.canAct != true) {
							normalUnit.canAct = false;
							break;
						}
						normalUnit.canAct = true;
					}
				}
				// Jumping the timer to 41 lets the check below end the turn in this same frame,
				// once no projectile is left.
				if (normalUnit.canAct == true && (projectiles.size == 0)) {

					normalUnit.stepCount = 41;
				}
			}

			// Turn teardown. menuState 5, consumeCharge and the cleared actionQueue hand control
			// back. Clearing dodgeFlashing lets the next turn shake again.
			if (normalUnit.canAct && normalUnit.stepCount >= 41) {

				releaseEffectLayer();
				if (normalUnit.comboPending) {
					normalUnit.comboPending = false;
					normalUnit.comboCount = 0;
				}
				dodgeOn = false;
				resetPosition((Actor) normalUnit);
				normalUnit.advanceFrame(0);
				normalUnit.playMode = 0;
				normalUnit.phase = 1;

				normalUnit.stepCount = 0;
				normalUnit.lastFrame = 0;
				resetHitCounts(enemies);
				resetHitCounts(enemyList);
				menuState = 5;
				consumeCharge((Actor) normalUnit);
				resetHitCounts(enemyList);
				actionQueue.clear();

				if (autoBattle) {
					selectedIndex = 0;
				}
			}
		}

	}

	private void stepDefendTurn(EnemySprite normalUnit) {
		normalUnit.stepCount++;
		animateUnit(normalUnit);
		if (normalUnit.stepCount == 6) {
			normalUnit.hasTarget = false;
			rebuildPopup(false, normalUnit);
			normalUnit.playMode = 1;
			normalUnit.advanceFrame(4);
			normalUnit.mpLossPending = Game.scriptTable.getMpCost(normalUnit.skillId, normalUnit.level);
			normalUnit.mpLossTick = normalUnit.mpLossPending;
			awardCombatReward(normalUnit);
			resetHitCounts(enemyList);
			if (normalUnit.skillId == 6) {
				return;
			}
		} else if (normalUnit.stepCount > 6) {
			// Status text is added once per turn, as triggered stays set after the first pass.
			if (((normalUnit.getCurrentFrameValue() > 0) && (normalUnit.hasTarget != true))) {
				for (int i4 = 0; i4 < enemyList.size; i4++) {
					BattleActor aya;
					if ((aya = (BattleActor) enemyList.get(i4)).selected == true) {

						addStatusText(aya, i4, normalUnit, 0);
					}
				}
				normalUnit.hasTarget = true;
			}

			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).spriteType == -13) {
					ImageSprite.stepCount++;
					if ((ImageSprite.isFinished())) {
						ImageSprite.advanceFrame(11);
						normalUnit.canAct = true;
					}

					if ((ended != true) && (normalUnit.canAct != true)) {
						if ((ImageSprite.getCurrentFrameValue() > 0) && (ended != true)) {
							if ((normalUnit.skillId != 6) && (normalUnit.skillId != 21)) {
								startShake(0, 1, 12, false);
							}
						}
					}
				}
			}

			for (int i4 = 0; i4 < enemyList.size; i4++) {
				BattleActor aya;
				if ((aya = (BattleActor) enemyList.get(i4)).selected == true) {
					for (int i5 = 0; i5 < projectiles.size; i5++) {
						ImageSprite ImageSprite;
						if ((ImageSprite = (ImageSprite) projectiles.get(i5)).spriteType == -13) {
							if (ImageSprite.targetIndex == i4) {
								if (ImageSprite.getCurrentFrameValue() > 0) {
									for (int i6 = 0; i6 < ImageSprite.getCurrentFrameValue(); i6++) {
										if (ImageSprite.getFrameValue(i6, (byte) 1) == 0) {
											if ((ImageSprite.skillId == 6 || normalUnit.skillId == 21)
													&& (ended != true) && dodgeOn != true) {
												startShake(0, 1, 12, true);
												dodgeOn = true;
											}
										}
									}
								}
								// A projectile can land at most one hit per animation frame.
								if (ImageSprite.lastFrame != ImageSprite.frameIndex) {
									if ((canHitTarget(ImageSprite, aya)) == true) {
										ImageSprite.lastFrame = ImageSprite.frameIndex;
										if (aya.hitsDone < normalUnit.maxHits) {
											queueAttack(normalUnit, aya, true, true);
											aya.hitsDone++;
										}
									}
								}
							}
						}
					}
				}
			}

			// Ends the defend turn at 26 ticks at the earliest, and only after some projectile has
			// finished.
			if (normalUnit.canAct && normalUnit.stepCount >= 26) {
				releaseEffectLayer();
				dodgeOn = false;
				resetPosition((Actor) normalUnit);
				normalUnit.advanceFrame(0);
				normalUnit.playMode = 0;
				normalUnit.phase = 1;
				normalUnit.stepCount = 0;

				if (normalUnit.comboPending) {
					normalUnit.comboPending = false;
					normalUnit.comboCount = 0;
				}
				releaseEffectLayer();
				menuState = 5;
				consumeCharge((Actor) normalUnit);
				resetHitCounts(enemyList);
				actionQueue.clear();
				if (autoBattle) {
					selectedIndex = 0;
				}
			}
		}

	}

	/**
	 * Releases the temporary effect sprite layer after each battle turn.
	 */
	private void releaseEffectLayer() {
		// The field is nulled after release, so calling this twice in one teardown does nothing
		// the second time.
		if (arenaMap != null) {
			arenaMap.release();
			arenaMap = null;
		}
	}

	private void stepHitPhase(ObjectList parties, Actor actor) {
		boolean autoAttack = actor.skipAnim;
		actor.stepCount++;
		animateUnit(actor);
		if (actor.stepCount == 6) {
			actor.advanceFrame(4);
			actor.playMode = 1;
			if (actor.skipAnim && autoAttack) {
				// The entry at modCount holds a remaining count in slot 1. It counts down, and the
				// entry is removed when its last use is spent.
				int[] rewardInfo = (int[]) Game.itemList.get(Game.itemList.modCount);
				if (rewardInfo[1] > 1) {
					rewardInfo[1]--;
				} else {
					Game.itemList.remove(rewardInfo);
				}
			}
		} else if (actor.stepCount > 6) {
			if (actor.getCurrentFrameValue() > 0 && (actor.hasTarget != true)) {
				for (int i4 = 0; i4 < parties.size; i4++) {
					Actor target;
					if ((target = (Actor) parties.get(i4)).selected == true) {
						addStatusText(target, i4, actor, 0);
						actor.hasTarget = true;
					}
				}
			}

			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).spriteType == -13) {
					ImageSprite.stepCount++;
					for (int i5 = 0; i5 < parties.size; i5++) {
						Actor target;
						if ((target = (Actor) parties.get(i5)).selected == true) {
							if (ImageSprite.targetIndex == i5) {
								if (ImageSprite.lastFrame != ImageSprite.frameIndex) {
									if ((canHitTarget(ImageSprite, target)) == true) {
										ImageSprite.lastFrame = ImageSprite.frameIndex;
										// A unitType 8 target is only affected by a type 15
										// counter or a type 19 non-counter. Every other hit on it
										// is ignored.
										if ((actor.skipAnim != true || actor.skillId != 15)
												&& target.state == 8
												&& (actor.skillId != 19 || actor.skipAnim == true)) {
											// do nothing
										} else {
											applyHitEffect(autoAttack, actor, target);
										}
									}
								}
							}
						}
					}
					if ((ImageSprite.isFinished())) {
						ImageSprite.advanceFrame(11);
						actor.canAct = true;
					}
				}
			}
		}
		// This check sits outside the timer branches but needs a timer above 15, so it never fires
		// during setup.
		if (actor.stepCount > 15 && actor.canAct) {
			actor.lastFrame = 0;
			actor.advanceFrame(0);
			resetPosition(actor);
			resetHitCounts(enemies);
			resetHitCounts(enemyList);
			// A type 24 counter ends facing 0 and keeps its charge. It only gives up keepPosition.
			if (actor.skillId == 24 && actor.skipAnim == true) {
				actor.phase = 0;
			} else {
				actor.phase = 1;
			}
			actor.stepCount = 0;
			menuState = 5;
			if (actor.skillId == 24 && actor.skipAnim == true) {
				actor.keepPosition = false;
			} else {
				consumeCharge(actor);
			}
			actor.skipAnim = false;
			actionQueue.clear();
			if (autoBattle)
				selectedIndex = 0;
		}
	}

	/**
	 * Percent chance rolled in a normal attack; zero when the target cannot dodge.
	 */
	private static int computeCritChance(Actor attacker, Actor target) {
		if (target.cannotDodge) {
			return 0;
		}
		return 5 + Math.min(Math.max(target.path.attackPower / attacker.path.attackPower - 1, 0),
				Math.max(3 * (target.path.attackPower - attacker.path.attackPower), 0));
	}

	private void runSpecialAttack(EnemySprite normalUnit) {
		BattleActor loy;
		loy = null;
		int i5;
		// The target is the last living enemy in the list, and modCount records its index. If none
		// is alive, loy stays null.
		for (i5 = 0; i5 < enemyList.size; i5++) {
			if (((BattleActor) enemyList.get(i5)).selected == true) {
				enemyList.modCount = i5;
				loy = (BattleActor) enemyList.get(i5);
				loy.lastFrame = -1;
			}
		}
		normalUnit.stepCount++;
		animateUnit(normalUnit);

		// Tick 6 sets up the turn. Tick 7 lines up on the target. Tick 9 starts the attack
		// animation, and hits are resolved from then on.
		if (normalUnit.stepCount == 6) {

			normalUnit.mpLossPending = Game.scriptTable.getMpCost(normalUnit.skillId, normalUnit.level);
			normalUnit.mpLossTick = normalUnit.mpLossPending;

			awardCombatReward(normalUnit);
			rebuildPopup(false, normalUnit);
			resetHitCounts(enemyList);
			resetHitCounts(enemies);
			normalUnit.canAct = false;
			normalUnit.hasTarget = false;
			normalUnit.lastFrame = -1;
			loy.canAct = false;
			loy.hasTarget = false;
			normalUnit.posX -= 2;
			if ((normalUnit.skillId == 25) || (normalUnit.skillId == 22)) {
				return;
			}
		} else if (normalUnit.stepCount == 7) {
			if (loy != null) {
				if (normalUnit.attackMode == 1) {
					alignActorToUnit(normalUnit, loy, 0);
				} else {
					alignActorToUnit(normalUnit, loy, 0);
				}

			}
		} else {
			if (normalUnit.stepCount == 9) {

				normalUnit.playMode = 1;
				normalUnit.advanceFrame(3);
				normalUnit.posX += 4;
			} else if (normalUnit.stepCount > 9) {
				if (normalUnit.attackMode == 0) {
					if (((canHitTarget(normalUnit, loy)) == true) && (normalUnit.lastFrame != normalUnit.frameIndex)) {

						if ((loy.counterFlag == true) && (loy.state != 6)) {
							loy.posX += 0;
						} else if (loy.hitsDone < normalUnit.maxHits) {
							queueAttack(normalUnit, loy, false, true);
							loy.hitsDone++;
							if ((normalUnit.skillId == 22) && (ended != true)) {
								startShake(0, 1, 12, false);
							}
						}
						normalUnit.lastFrame = normalUnit.frameIndex;
					}

					if (!normalUnit.isOnLastFrame()) {
						normalUnit.posX -= 2;
					}

				} else if (normalUnit.attackMode == 1) {
					for (i5 = 0; i5 < enemyList.size; i5++) {
						if (((BattleActor) enemyList.get(i5)).canAct == true) {
							normalUnit.canAct = true;
						}
					}
					if (hasHitFlag((Actor) normalUnit)) {

						if (normalUnit.canAct != true && normalUnit.lastFrame != normalUnit.frameIndex) {
							for (i5 = 0; i5 < enemyList.size; i5++) {
								if ((loy = (BattleActor) enemyList.get(i5)).selected == true) {
									if (loy.hitsDone < normalUnit.maxHits) {
										addIconText(loy, i5, normalUnit.skillId);
									}
								}
							}
							normalUnit.lastFrame = normalUnit.frameIndex;
						}
					}
					// In mode 1 the hits come from kind -17 projectiles. A target is done once its
					// hits reach maxHits or its projectile finishes.
					for (i5 = 0; i5 < enemyList.size; i5++) {
						if ((loy = (BattleActor) enemyList.get(i5)).selected == true) {
							for (int i6 = 0; i6 < projectiles.size; i6++) {
								ImageSprite ImageSprite;
								if ((ImageSprite = (ImageSprite) projectiles.get(i6)).spriteType == -17) {
									if (ImageSprite.targetIndex == i5) {
										ImageSprite.stepCount++;
										if (ImageSprite.lastFrame != ImageSprite.frameIndex) {
											if ((canHitTarget(ImageSprite, loy)) == true) {
												ImageSprite.lastFrame = ImageSprite.frameIndex;
												if (loy.hitsDone < normalUnit.maxHits) {
													queueAttack(normalUnit, loy, true, true);
													loy.hitsDone++;
												}
												if (loy.hitsDone == normalUnit.maxHits) {
													loy.canAct = true;
												}
											}
										}
										if ((ImageSprite.isFinished())) {
											ImageSprite.advanceFrame(11);
											((BattleActor) enemyList.get(ImageSprite.targetIndex)).canAct = true;
											normalUnit.canAct = true;
										}

										if ((ended != true) && (normalUnit.canAct != true)) {
											if ((ImageSprite.getCurrentFrameValue() > 0)) {
												startShake(0, 1, 6, false);
											}
										}
									}
								}
							}

						}
					}
				}

				if (normalUnit.canAct || ((normalUnit.attackMode != 1) && (normalUnit.isFinished()))) {
					// Teardown waits for tick 27, so both position resets below run in the same
					// frame.
					if (normalUnit.stepCount > 26) {
						if (normalUnit.stepCount >= 26) {
							resetPosition((Actor) normalUnit);
							normalUnit.posX -= 2;
						}

						if (normalUnit.stepCount >= 27) {
							normalUnit.playMode = 0;
							normalUnit.advanceFrame(0);
							if (normalUnit.comboPending) {
								normalUnit.comboPending = false;
								normalUnit.comboCount = 0;
							}
							normalUnit.lastFrame = 0;
							loy.lastFrame = 0;
							resetHitCounts(enemies);
							resetHitCounts(enemyList);
							if (loy != null) {
								resetPosition((Actor) loy);
							}
							resetPosition((Actor) normalUnit);
							normalUnit.phase = 1;
							normalUnit.stepCount = 0;
							menuState = 5;
							consumeCharge((Actor) normalUnit);
							actionQueue.clear();

							if (autoBattle) {
								selectedIndex = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True when any hit slot reports flag value 1 for channel 1. No hit slots means false.
	 */
	private static boolean hasHitFlag(Actor actor) {
		if (actor.getCurrentFrameValue() > 0) {
			for (int i5 = 0; i5 < actor.getCurrentFrameValue(); i5++) {
				if ((actor.getFrameValue(i5, (byte) 1) == 1)) {
					return true;
				}
			}
		}
		return false;
	}

	private void runNormalAttack(EnemySprite normalUnit) {
		BattleActor loy;
		int i7 = 0, i5;
		loy = null;
		// Outside auto battle the last living enemy is chosen and its index saved in modCount.
		// Auto battle reuses the index saved before.
		if (!autoBattle) for (i5 = 0; i5 < enemyList.size; i5++) {
			if (((BattleActor) enemyList.get(i5)).selected == true) {
				enemyList.modCount = i5;
				loy = (BattleActor) enemyList.get(i5);
			}
		}
		else loy = (BattleActor) enemyList.get(enemyList.modCount);
		// The dodge roll happens once, before the first tick, so every hit of this attack shares
		// it. Stance 3 rules out dodging.
		if (normalUnit.stepCount == 0 && !autoBattle) {
			if (Tools.randomRange(0, 100) < computeCritChance(normalUnit, loy))
				loy.counterFlag = true;
			else
				loy.counterFlag = false;
			if (loy.layer == 3)
				loy.counterFlag = false;
		}
		if (loy != null) {
			if (loy.counterFlag == true) {
				// A dodging target is shifted by half its sprite height when the hit lands. Line
				// 640 moves it back to homeX.
				i7 = -loy.getOffsetYFor(0) / 2;
			} else {
				i7 = 0;
			}
		}

		normalUnit.stepCount++;
		// Tick 1 steps back 2 and shows the skill name. Tick 2 lines up on the target. Tick 3
		// starts the swing 4 forward, a net step of 2.
		if (normalUnit.stepCount == 1) {
			resetHitCounts(enemyList);
			normalUnit.posX -= 2;
			drawSkillIcon(normalUnit.player.element);
			addTextEntry(false, "\u666e\u901a\u653b\u51fb", 0xffffff, 0xffffff);
		} else if (normalUnit.stepCount == 2) {
			if (loy != null) {
				alignActorToUnit(normalUnit, loy, 0);
			}
		} else {
			if (normalUnit.stepCount == 3) {

				normalUnit.playMode = 1;
				normalUnit.advanceFrame(3);
				normalUnit.posX += 4;
			} else if (normalUnit.stepCount > 3) {
				// The frame check means each animation frame can land only one hit or dodge.
				if (((canHitTarget(normalUnit, loy)) == true) && (normalUnit.lastFrame != normalUnit.frameIndex)) {

					if ((loy.counterFlag == true) && (loy.state != 6)) {
						loy.posX += i7;
						showHitText(loy);
					} else if (loy.hitsDone < normalUnit.maxHits) {
						queueAttack(normalUnit, loy, false, true);
						loy.hitsDone++;
					}
					normalUnit.lastFrame = normalUnit.frameIndex;
				}
				if (((normalUnit.isFinished()))) {
					loy.posX = loy.homeX;


					// Once the animation finishes, the position is reset from tick 15 and the turn
					// is torn down from tick 16.
					if (normalUnit.stepCount >= 15) {
						resetPosition((Actor) normalUnit);
					}

					if (normalUnit.stepCount >= 16) {
						normalUnit.playMode = 0;
						normalUnit.advanceFrame(0);
						normalUnit.lastFrame = 0;
						if (normalUnit.comboPending) {
							normalUnit.comboPending = false;
							normalUnit.comboCount = 0;
						}
						resetPosition((Actor) normalUnit);
						resetPosition((Actor) loy);
						normalUnit.counterFlag = false;
						loy.counterFlag = false;

						normalUnit.phase = 1;

						normalUnit.stepCount = 0;
						menuState = 5;
						consumeCharge((Actor) normalUnit);
						actionQueue.clear();

						if (autoBattle) {
							selectedIndex = 0;
						}
					}

				}
			}
		}
	}


	private void applyHitEffect(boolean perform, Actor actor, Actor target) {
		if (Game.isBlocked()) return;
		else applySkill(perform, actor, target);
	}

	/**
	 * While an animation is running, no damage is applied at all. In auto battle presetDamage is
	 * used in place of computed damage.
	 */
	private void queueAttack(Actor attacker, Actor defender, boolean alt, boolean showMiss) {
		if (Game.isBlocked()) return;

		if (autoBattle) {
			prepareAction(defender, defender.presetDamage, true, alt);
			return;
		}
		int dmg = calcDamage(attacker, defender);
		defender.stepCount = 0;
		// With showMiss set, pendingDamage and this hit go into damageTaken at once. Without it,
		// the hit only adds to pendingDamage.
		if (showMiss) {
			defender.pendingHit += defender.pendingDamage;
			defender.pendingDamage = 0;
			defender.pendingHit += dmg;
		} else defender.pendingDamage += dmg;

		showNumberText(defender, true, dmg, 0);
		spawnHitSprite(defender, alt);
		// Callers raise hitsDone after this call, so a type 6 attacker plays the hurt frame only
		// on its last hit. With maxHits 3 that is when hitsDone is 2.
		if (attacker.skillId == 6) {

			if (defender.hitsDone >= (attacker.maxHits - 1)) {
				defender.advanceFrame(6);
			}
		} else {

			defender.advanceFrame(6);
		}
		return;
	}

	private int applyDirectDamage(Actor attacker, Actor defender, boolean alt) {
		// unitType 8 defenders take no direct damage and cause no display update.
		if (defender.state == 8) return 0;

		if (autoBattle) {
			prepareAction(defender, defender.presetDamage, false, false);
			return defender.presetDamage;
		}
		// Taking a direct hit moves a defender in stance 3 to stance 7.
		if (defender.layer == 3) defender.layer = 7;

		int damage = calcDamage(attacker, defender);
		defender.pendingHit += damage;

		showNumberText(defender, false, damage, 0);
		spawnHitSprite(defender, alt);
		defender.advanceFrame(6);
		return damage;


	}

	private void updateAttackPhase(BattleActor selectedUnit) {
		int maxSteps;
		// Unit type 31 runs for 31 steps, all others for 21
		maxSteps = selectedUnit.skillId == 31 ? 31 : 21;

		EnemySprite targetEnemy = null;

		// Find a living target enemy
		for (int i = 0; i < enemies.size; i++) {
			if (((EnemySprite) enemies.get(i)).selected) {
				enemies.modCount = i;
				targetEnemy = (EnemySprite) enemies.get(i);
			}
		}

		selectedUnit.stepCount++;
		animateUnit(selectedUnit);

		if (selectedUnit.stepCount == 6) {
			// Step 6: Reset positions and prepare for attack
			selectedUnit.lastFrame = 0;
			rebuildPopup(false, selectedUnit);
			resetHitCounts(enemies);
			selectedUnit.posX -= 2;

			// Special handling based on unit type
			if (selectedUnit.skillId == 25 || selectedUnit.skillId == 22) {
				return;
			}
		} else if (selectedUnit.stepCount == 7) {
			// Step 7: Move next to the target or check counter-attack
			if (targetEnemy != null) {
				// Check for counter-attack
				if (tryCounterAttack(selectedUnit, targetEnemy)) {
					return;
				}

				// Both turn modes use the same alignment
				if (selectedUnit.attackMode == 1) {
					alignBehindTarget(selectedUnit, targetEnemy);
				} else {
					alignBehindTarget(selectedUnit, targetEnemy);
				}
			}
		} else if (selectedUnit.stepCount == 9) {
			// Step 9: Start the attack animation
			if (selectedUnit.skillId == 31) {
			}

			selectedUnit.playMode = 1;
			selectedUnit.advanceFrame(3);
			selectedUnit.posX += 4;
		} else if (selectedUnit.stepCount > 9) {
			// Steps after 9: Handle damage and cleanup
			if (selectedUnit.attackMode == 0) {
				// Single target
				if (canHitTarget(selectedUnit, targetEnemy)
						&& selectedUnit.lastFrame != selectedUnit.frameIndex) {

					// Apply damage if under hit limit
					if (targetEnemy.hitsDone < selectedUnit.maxHits) {
						applyDirectDamage(selectedUnit, targetEnemy, false);
						targetEnemy.hitsDone++;

						if (selectedUnit.skillId == 22 && !ended) {
							startShake(0, 1, 6, false);
						}
					}

					selectedUnit.lastFrame = selectedUnit.frameIndex;
				}

				if (!selectedUnit.isOnLastFrame()) {
					selectedUnit.posX -= 2;
				}

			} else if (selectedUnit.attackMode == 1) {
				// Multiple targets

				// Mark the unit as done if any enemy is defeated
				for (int i = 0; i < enemies.size; i++) {
					if (((EnemySprite) enemies.get(i)).canAct) {
						selectedUnit.canAct = true;
					}
				}

				// Queue hits at the attack frame
				if (selectedUnit.skillId == 31 && !selectedUnit.hasTarget) {
					addIconText(targetEnemy, enemies.indexOf(targetEnemy),
							selectedUnit.skillId);
					selectedUnit.hasTarget = true;
				} else if (hasHitFlag(selectedUnit) && !selectedUnit.canAct
						&& selectedUnit.lastFrame != selectedUnit.frameIndex) {

					// Hit all living enemies
					for (int i = 0; i < enemies.size; i++) {
						EnemySprite ec;
						if ((ec = (EnemySprite) enemies.get(i)).selected
								&& ec.hitsDone < selectedUnit.maxHits) {
							addIconText(ec, i, selectedUnit.skillId);
						}
					}

					selectedUnit.lastFrame = selectedUnit.frameIndex;
				}

				// Handle projectile damage
				for (int i = 0; i < enemies.size; i++) {
					if ((targetEnemy = (EnemySprite) enemies.get(i)).selected) {
						for (int j = 0; j < projectiles.size; j++) {
							ImageSprite projectile;
							// Only -17 projectiles aimed at enemy i are processed for it.
							if (((ImageSprite) (projectile = (ImageSprite) projectiles
									.get(j))).spriteType == -17
									&& projectile.targetIndex == i) {

								projectile.stepCount++;

								// Check projectile hit
								if (canHitTarget(projectile, targetEnemy)) {
									projectile.lastFrame = projectile.frameIndex;

									// Apply hit damage
									if (targetEnemy.hitsDone < selectedUnit.maxHits) {
										selectedUnit.autoHeal = true;
										applyDirectDamage(selectedUnit, targetEnemy, true);
										targetEnemy.hitsDone++;
									}

									// Hit limit reached
									if (targetEnemy.hitsDone == selectedUnit.maxHits) {
										targetEnemy.canAct = true;
									}
								}

								// Cleanup projectile
								if (projectile.isFinished()) {
									projectile.advanceFrame(11);
									((EnemySprite) enemies.get(projectile.targetIndex)).canAct = true;
								}

								// Start shake effect
								if (!ended && !selectedUnit.canAct
										&& projectile.getCurrentFrameValue() > 0) {
									startShake(0, 1, 6, false);
								}
							}
						}
					}
				}
			}

			// Attack animation complete
			if (selectedUnit.isFinished()) {
				// The position is reset at maxSteps and the turn ends one step later. For example,
				// type 31 resets at step 31 and finishes at 32.
				if (selectedUnit.stepCount >= maxSteps) {
					resetPosition(selectedUnit);
					selectedUnit.posX -= 2;
				}

				if (selectedUnit.stepCount >= maxSteps + 1) {
					selectedUnit.playMode = 0;
					selectedUnit.advanceFrame(0);
					targetEnemy.posX = targetEnemy.homeX;
					selectedUnit.lastFrame = 0;

					// Reset positions
					resetPosition(selectedUnit);
					resetPosition(targetEnemy);

					// Move to next turn
					selectedUnit.phase = 1;
					selectedUnit.stepCount = 0;
					menuState = 5;
					selectedUnit.turnDone = true;
					actionQueue.clear();

					// Auto battle mode
					if (autoBattle) {
						selectedIndex = 0;
					}
				}
			}
		}
	}

	private void updateSkillPhase(BattleActor selectedUnit) {
		EnemySprite targetEnemy = null;

		// Pause check
		if (Game.isBlocked()) {
			return;
		}

		selectedUnit.stepCount++;
		animateUnit(selectedUnit);

		if (selectedUnit.stepCount == 6) {
			// Step 6: Setup attack
			rebuildPopup(false, selectedUnit);
			resetHitCounts(enemies);

			// Queue hits for all living enemies
			for (int i = 0; i < enemies.size; i++) {
				if ((targetEnemy = (EnemySprite) enemies.get(i)).selected) {
					addStatusText(targetEnemy, i, selectedUnit, 0);
				}
			}

		} else if (selectedUnit.stepCount > 6) {
			if (!selectedUnit.hasTarget) {
				// Outgoing -13 projectiles
				for (int i = 0; i < projectiles.size; i++) {
					ImageSprite projectile;
					if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(i))).spriteType == -13
							&& !projectile.finished) {
						// Check if projectile hit any enemy
						for (int j = 0; j < enemies.size; j++) {
							targetEnemy = (EnemySprite) enemies.get(j);

							// Verify target index and check collision
							if (projectile.targetIndex == enemies.indexOf(targetEnemy) && targetEnemy.selected
									&& projectile.lastFrame != projectile.frameIndex) {

								// Check if projectile hit
								if (canHitTarget(projectile, targetEnemy)) {
									projectile.lastFrame = projectile.frameIndex;

									// Apply damage if under hit limit
									if (targetEnemy.hitsDone < selectedUnit.maxHits) {
										// Stores the damage result so the returning projectile can
										// apply it to the caster. Each new hit overwrites the
										// previous value.
										selectedUnit.pendingHit = applyDirectDamage(selectedUnit, targetEnemy, true);
										targetEnemy.hitsDone++;
										addDamageText(selectedUnit, i, selectedUnit.skillId, 0);
									}
								}
							}
						}

						// Cleanup projectile
						if (projectile.isFinished() && !selectedUnit.hasTarget) {
							selectedUnit.hasTarget = true;
							projectile.advanceFrame(11);
						}
					}
				}
			}

			// Apply the stored hit value to the caster
			if (selectedUnit.hasTarget) {
				// Returning -13 projectiles
				for (int i = 0; i < projectiles.size; i++) {
					ImageSprite projectile;
					if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(i))).spriteType == -13
							&& projectile.finished) {

						// Check if projectile hit the caster
						if (projectile.lastFrame != projectile.frameIndex && canHitTarget(projectile, selectedUnit)) {
							projectile.lastFrame = projectile.frameIndex;

							setDamage(selectedUnit, selectedUnit.pendingHit);
							showNumberText(selectedUnit, true, selectedUnit.pendingHit, 1);
							selectedUnit.pendingHit = 0;
						}

						// Cleanup projectile
						if (projectile.isFinished() && !selectedUnit.canAct) {
							selectedUnit.canAct = true;
							projectile.advanceFrame(11);
						}
					}
				}
			}

			// Attack animation complete
			if (selectedUnit.canAct && selectedUnit.stepCount >= 26) {
				releaseEffectLayer();
				resetPosition(selectedUnit);
				selectedUnit.advanceFrame(0);
				selectedUnit.playMode = 0;

				// Move to next turn
				selectedUnit.phase = 1;
				selectedUnit.stepCount = 0;
				menuState = 5;
				selectedUnit.turnDone = true;
				resetHitCounts(enemies);
				actionQueue.clear();

				// Auto battle mode
				if (autoBattle) {
					selectedIndex = 0;
				}
			}
		}
	}

	private void updateItemPhase(BattleActor selectedUnit) {
		selectedUnit.stepCount++;
		animateUnit(selectedUnit);
		if (selectedUnit.stepCount == 6) {
			// Step 6: Setup item effect animation
			rebuildPopup(false, selectedUnit);
			selectedUnit.playMode = 1;
			selectedUnit.advanceFrame(3);
			resetHitCounts(enemies);
		} else if (selectedUnit.stepCount > 6) {
			// Queue hits once
			if (selectedUnit.getCurrentFrameValue() > 0 && !selectedUnit.hasTarget) {
				for (int i = 0; i < enemies.size; i++) {
					EnemySprite targetEnemy;
					if ((targetEnemy = (EnemySprite) enemies.get(i)).selected) {
						// Special handling for unit type 14
						if (selectedUnit.skillId == 14) {
							addStatusText(targetEnemy, i, selectedUnit, 1);
						} else {
							addStatusText(targetEnemy, i, selectedUnit, 0);
						}
					}
				}
				selectedUnit.hasTarget = true;
			}

			// Process projectiles
			for (int i = 0; i < projectiles.size; i++) {
				ImageSprite projectile;
				if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(i))).spriteType == -13) {
					projectile.stepCount++;

					// Remove finished projectiles
					if (projectile.isFinished()) {
						projectile.advanceFrame(11);
						selectedUnit.canAct = true;
					}

					if ((selectedUnit.skillId == 13 || selectedUnit.skillId == 14
							|| selectedUnit.skillId == 17 || selectedUnit.skillId == 21)
							&& !ended && !selectedUnit.canAct && projectile.getCurrentFrameValue() > 0
							&& !ended) {
						startShake(0, 1, 6, true);
					}
				}
			}

			// Check projectile collisions with targets
			for (int i = 0; i < enemies.size; i++) {
				EnemySprite enemy;
				if ((enemy = (EnemySprite) enemies.get(i)).selected) {
					for (int j = 0; j < projectiles.size; j++) {
						ImageSprite projectile;
						if (((ImageSprite) (projectile = (ImageSprite) projectiles.get(j))).spriteType == -13
								&& projectile.targetIndex == i && projectile.lastFrame != projectile.frameIndex) {
							// Check collision
							if (canHitTarget(projectile, enemy)) {
								projectile.lastFrame = projectile.frameIndex;

								// Apply damage if under hit limit
								if (enemy.hitsDone < selectedUnit.maxHits) {
									applyDirectDamage(selectedUnit, enemy, true);
									enemy.hitsDone++;
								}
							}
						}
					}
				}
			}

			// Effect animation complete
			if (selectedUnit.canAct && selectedUnit.stepCount >= 23) {
				releaseEffectLayer();
				// Reset position and state
				resetPosition(selectedUnit);
				selectedUnit.advanceFrame(0);
				selectedUnit.playMode = 0;

				// Move to next turn
				selectedUnit.phase = 1;
				selectedUnit.stepCount = 0;
				menuState = 5;
				selectedUnit.turnDone = true;
				resetHitCounts(enemies);
				actionQueue.clear();

				// Auto battle mode
				if (autoBattle) {
					selectedIndex = 0;
				}
			}
		}
	}

	private void updateNormalAttack(BattleActor selectedUnit, EnemySprite targetEnemy) {
		int targetWidth = 0;

		// Roll the counter flag once at the start of the attack
		if (selectedUnit.stepCount == 0 && !autoBattle) {
			if (Tools.randomRange(0, 100) < computeCritChance(selectedUnit, targetEnemy)) {
				targetEnemy.counterFlag = true;
			} else {
				targetEnemy.counterFlag = false;
			}

			// Action type 3 never counters.
			if (targetEnemy.layer == 3) {
				targetEnemy.counterFlag = false;
			}
		}

		// Half the target width, used to push the target back
		if (targetEnemy.counterFlag) {
			targetWidth = targetEnemy.getOffsetXFor(0) / 2;
		}

		selectedUnit.stepCount++;

		if (selectedUnit.stepCount == 3) {
			// Step 3: Setup attack
			resetHitCounts(enemies);
			selectedUnit.maxHits = 1;
			selectedUnit.posX += 2;
			actionQueue.clear();
			drawSkillIcon(selectedUnit.actor.element);
			addTextEntry(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215); // "普通攻击"

		} else if (selectedUnit.stepCount == 4) {
			// Step 4: Move next to the target
			if (tryCounterAttack(selectedUnit, targetEnemy)) {
				return;
			}

			alignBehindTarget(selectedUnit, targetEnemy);

		} else if (selectedUnit.stepCount == 6) {
			// Step 6: Trigger attack animation
			selectedUnit.playMode = 1;
			selectedUnit.advanceFrame(3);
			selectedUnit.posX += 4;

		} else if (selectedUnit.stepCount > 6) {
			// Handle attack damage
			if (selectedUnit.lastFrame != selectedUnit.frameIndex && canHitTarget(selectedUnit, targetEnemy)) {
				selectedUnit.lastFrame = selectedUnit.frameIndex;

				// A countered hit pushes the target right by half its width and up 2 on every hit
				// frame. It deals no damage and does not count toward hitCount.
				if (targetEnemy.counterFlag) {
					// Push the target back and show the hit text instead of damage
					targetEnemy.posX += targetWidth;
					targetEnemy.posY -= 2;
					showHitText(targetEnemy);
				} else {
					// Normal hit: apply damage
					if (targetEnemy.hitsDone < selectedUnit.maxHits) {
						applyDirectDamage(selectedUnit, targetEnemy, false);
					}
					// hitCount rises on every landed frame. With hitLimit set to 1 at step 3, only
					// the first frame deals damage.
					targetEnemy.hitsDone++;
				}
			}

			// Attack animation complete
			if (selectedUnit.isFinished() && selectedUnit.stepCount >= 18) {
				// Step 19 moves both actors home and step 20 ends the turn. Both steps require the
				// animation to have finished.
				if (selectedUnit.stepCount == 19) {
					// Reset positions
					resetPosition(targetEnemy);
					resetPosition(selectedUnit);
					selectedUnit.posX += 2;

				} else if (selectedUnit.stepCount == 20) {
					// Reset player position and advance to next turn
					resetPosition(selectedUnit);
					selectedUnit.advanceFrame(0);
					selectedUnit.playMode = 0;
					selectedUnit.posX = selectedUnit.homeX;
					selectedUnit.lastFrame = 0;
					selectedUnit.phase = 1;
					selectedUnit.stepCount = 0;
					selectedUnit.advanceFrame(0);
					selectedUnit.turnDone = true;

					// Auto battle mode
					if (autoBattle) {
						selectedIndex = 0;
					}
				}
			}
		}
	}

	private static void alignActorToUnit(EnemySprite creature, BattleActor unit, int i) {
		// Places the creature right of the unit. For example, with i 0, unit.posX 40, unit width
		// 20 and creature width 30, the result is 40+10+10=60. Integer division truncates.
		creature.posX = (i + unit.posX) + (unit.getOffsetXFor(0) / 2) + (creature.getOffsetXFor(0) / 3);
		creature.posY = unit.posY + 3;

		// Actor 3005 is pulled back by a third of the unit's width. In the example above that is
		// 20/3=6, giving 54.
		if (unit.actor.id == 3005) {
			creature.posX -= unit.getOffsetXFor(0) / 3;
		}

	}

	private static void alignBehindTarget(BattleActor unit, EnemySprite creature) {
		// Puts the unit's right half against the creature's left half. For example, with
		// creature.posX 100, unit width 20 and creature width 30, the result is 100-10-15=75.
		unit.posX = creature.posX - (unit.getOffsetXFor(0) / 2) - (creature.getOffsetXFor(0) / 2);
		unit.posY = creature.posY + 3;
	}

	private static void resetPosition(Actor actor) {
		actor.posX = actor.homeX;
		actor.posY = actor.homeY;
		// Also clears the static combo and damage counters, so every position reset ends the
		// running combo.
		combo = 0;
		damage = 0;
	}

	public static void drawShadow(Graphics g, int x, int y) {
		int originalClipX = g.getClipX();
		int originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth();
		int originalClipHeight = g.getClipHeight();

		// The first call only loads the image
		if (shadowImage == null) {
			shadowImage = Tools.loadImage("/shadow.png");
		} else {
			g.setClip(x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2, shadowImage.getWidth(),
					shadowImage.getHeight());
			Tools.drawImage(g, shadowImage, x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2);
		}

		g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
	}

	private void updateTurn() {
		BattleActor m;
		int i;

		if (isBusy) {
			return;
		}

		if (enemyList.size <= 0) {
			return;
		}

		// enemyList.modCount is the index of the acting unit. Turn updates wait while that unit
		// still has damage pending.
		if ((m = (BattleActor) enemyList.get(enemyList.modCount)).pendingDamage != 0) {
			return;
		}

		switch (m.phase) {
			case 0 :
				// Turn state 0: Initialize turn
				startUnitTurn(m);
				return;
			case 1 :
				// Turn state 1: Advance to next queued unit
				for (i = 0; i < enemyList.size; i++) {
					BattleActor unit_m;
					if (!(unit_m = (BattleActor) enemyList.get(i)).turnDone && !unit_m.queued) {
						enemyList.modCount = i;
						unit_m.advanceFrame(0);
						return;
					}
				}

				// Check if any units still have pending damage
				for (i = 0; i < enemies.size; i++) {
					if (((EnemySprite) enemies.get(i)).pendingDamageTick != 0) {
						return;
					}
				}

				// All units have finished their turn
				actionQueue.clear();
				// Phase 5 follows once all units have acted, with the timer restarted from 0.
				phase = 5;
				elapsedTime = 0L;
				return;
			case 2 :
				dispatchUnitUpdate(m);
				return;
		}
	}

	private void advanceStatusEffects(Actor actor) {
		int index = 0;

		// --- Handle specific action types
		switch (actor.layer) {
			case 1 : {
				index = 0;
				if (actor.mapFlags[0] == null) {
					return;
				}

				actor.pendingHit += actor.mapFlags[0][0];

				actor.advanceFrame(6);
				showNumberText(actor, !actor.facingRight, actor.mapFlags[0][0], 0);
				addStatusSprite(actor.layer, actor);
				break;
			}
			case 2 : {
				index = 1;

				actor.pendingHit++;
				actor.advanceFrame(6);
				showNumberText(actor, !actor.facingRight, 1, 0);
				addStatusSprite(actor.layer, actor);
				break;
			}
			case 3 : {
				index = 2;
				actor.offsetX = -10;

				if (actor.facingRight) {
					actor.startPos = actor.mapFlags[2][0];
					actor.endPos = actor.startPos;

					showNumberText(actor, !actor.facingRight, actor.startPos, 2);
				}

				BattleActor unit;

				if (actor.path.id == 3001
						&& !(unit = (BattleActor) actor).invincible
						&& unit.actor.currentHp < scaleByPercent(unit.actor.maxHp, 30)) // HP below 30% of max
				{
					actor.layer = 7;
					// Clears the jump values and offset so the switch to type 7 starts from a
					// neutral position.
					actor.mapFlags[2] = null;
					actor.offsetX = 0;
					return;
				}

				// Otherwise end the turn
				actor.turnDone = true;
				actor.phase = 1;
				addStatusSprite(actor.layer, actor);
				break;
			}
			case 4 : {
				index = 3;

				// The drop offset is 30% of the actor's height, negated.
				actor.speedBonus = -scaleByPercent(actor.getHeight(), 30);

				actor.pendingHit += actor.mapFlags[3][0];
				actor.advanceFrame(6);

				showNumberText(actor, !actor.facingRight, actor.mapFlags[3][0], 0);

				addStatusSprite(actor.layer, actor);
				break;
			}
			case 5 : {
				index = 4;

				BattleActor unit;

				if (actor.path.id == 3001 &&
						!(unit = (BattleActor) actor).invincible &&
						unit.actor.currentHp < scaleByPercent(unit.actor.maxHp, 30)) // HP below 30%
				{
					actor.layer = 7;
					actor.mapFlags[2] = null;
					actor.offsetX = 0;
					return;
				}

				addStatusSprite(5, actor);

				// Mark turn as finished
				actor.turnDone = true;
				actor.phase = 1;
				break;
			}
		}

		// Type ids above 3000 keep only the last remaining value
		if (actor.path.id > 3000 && actor.mapFlags[index] != null) {
			int[] newFlags = new int[1];
			newFlags[0] = actor.mapFlags[index][actor.mapFlags[index].length - 1];
			actor.mapFlags[index] = newFlags;
		}

		// With only one value left the slot is emptied and the action type becomes 7. For type ids
		// above 3000 the step above has already cut the array to one value, so their slot is
		// always emptied here after one use. Action type 2 never consumes values in this method.
		if (actor.layer != 2 && actor.mapFlags[index] != null) {
			if (actor.mapFlags[index].length > 1) {
				// Drop the first element
				int[] newFlags = new int[actor.mapFlags[index].length - 1];
				for (int i = 0; i < newFlags.length; i++) {
					newFlags[i] = actor.mapFlags[index][i + 1];
				}
				actor.mapFlags[index] = newFlags;
			} else {
				// Last value used - remove it entirely
				actor.mapFlags[index] = null;

				actor.layer = 7;
			}
		}
	}

	private int[] consumeEffectValues(int index, EnemySprite creature) {
		int[] newArray = null;
		int length;

		// Get the number of remaining values for this move type
		if ((length = creature.moveTable[index].length) <= 0) {
			return null;
		}

		// --- Apply effect based on move index type ---
		switch (index) {
			case 0 :
				setDamage(creature, creature.moveTable[index][0]);
				showNumberText(creature, false, creature.healPending, 1);
				break;

			case 1 :
				setHeal(creature, creature.moveTable[index][0]);
				showNumberText(creature, false, creature.mpGainPending, 2);
				break;

			case 2 :
				creature.offsetX = creature.moveTable[index][0];
				break;

			case 3 :
				creature.offsetY = creature.moveTable[index][0];
				break;

			case 4 :
				creature.speedBonus = creature.moveTable[index][0];
				break;
		}

		// --- Consume one value ---
		if (length > 1) {
			newArray = new int[length - 1];
			for (int i = 0; i < newArray.length; i++) {
				newArray[i] = creature.moveTable[index][i + 1];
			}
		} else {
			// No values left, reset related attributes
			switch (index) {
				case 2 :
					creature.offsetX = 0;
					break;
				case 3 :
					creature.offsetY = 0;
					break;
				case 4 :
					creature.speedBonus = 0;
					break;
			}
		}

		return newArray;
	}

	private void advanceAllEffects() {
		EnemySprite unit;

		for (int i = 0; i < enemies.size; i++) {
			unit = (EnemySprite) enemies.get(i);

			// Process each active move type for this creature
			for (int j = 0; j < unit.moveTable.length; j++) {
				if (unit.moveTable[j] != null) {
					// State code 8 clears the move
					if (unit.state == 8) {
						unit.moveTable[j] = null;
					} else {
						unit.moveTable[j] = consumeEffectValues(j, unit);
					}
				}
			}

			advanceStatusEffects((Actor) unit);
		}
	}

	private void drawSelectionMenu(ObjectList item, Graphics g) {
		// Five rows are visible at a time.
		item.lastIndex = 5;

		// --- Determine base size from the width of seven wide characters
		int baseWidth = Game.font.stringWidth("\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5") + 10;
		// The height grows with turnCount. For example, turnCount 9 gives 8*5=40.
		int baseHeight = 8 * (turnCount - 4);

		EnemySprite creature;

		// --- Animation counter of the currently selected unit
		if ((creature = (EnemySprite) enemies.get(enemies.modCount)).stepCount < 20) {
			creature.stepCount += 20;
		}

		// --- Calculate animation-based width and height
		int anchorX = BattleScene.screenWidth / 2;
		int anchorY = BattleScene.screenHeight / 2 - 8;
		int targetWidth = 5 * creature.stepCount;
		int targetHeight = 8 * creature.stepCount;

		int centerX, centerY;

		centerX = anchorX - (targetWidth > baseWidth ? baseWidth : targetWidth) / 2;
		centerY = anchorY - (targetHeight > baseHeight ? baseHeight : targetHeight) / 2;

		if (creature.stepCount >= 20) {
			// Once step >= 20, fix size and center at base size
			centerX = anchorX - baseWidth / 2;
			centerY = anchorY - baseHeight / 2;
		}

		// Draw expanding empty slot background
		if (creature.stepCount < 20) {
			drawEmptySlot(g, centerX, centerY, targetWidth >= baseWidth ? baseWidth : targetWidth,
					targetHeight >= baseHeight ? baseHeight : targetHeight);
		} else {
			drawEmptySlot(g, centerX, centerY, baseWidth, baseHeight);
		}

		// --- Draw selection menu options
		int innerWidth = baseWidth - 10;  // Inner content width (minus padding)
		int innerHeight = baseHeight - 12; // Inner content height (minus padding)

		int innerX = centerX + 5;
		int innerY = centerY + 6;

		if (creature.stepCount >= 20) {
			// --- Draw vertical scroll bar
			Game.drawScrollFrame(item, g, innerX + innerWidth - 9, innerY, 9, innerHeight - 1, item.marker,
					item.growStep, item.lastIndex, 11224357, 16774566);

			// --- Draw menu item backgrounds (slots)
			for (int k = 0; k < 5; k++) {
				drawBorderedRect(g, innerX, innerY + k * (innerHeight / 5), innerWidth - 11,
						innerHeight / 5 - 1 - 1, 16764270, 6890006);
			}

			// Each row gets innerHeight/5 pixels. Rows from marker to growStep are drawn relative
			// to marker.
			int rowHeight = innerHeight / 5;
			for (int i = item.marker; i <= item.growStep; i++) {
				// --- Draw highlighted selected item
				if (i == item.modCount) {
					drawBorderedRect(g, innerX, innerY + (i - item.marker) * (innerHeight / 5), innerWidth - 11,
							innerHeight / 5 - 1 - 1, 16774566, 6890006);
				}

				// Determine text color based on auto battle mode
				int stringColor = 16777215; // Default white
				if (autoBattle) {
					// In auto battle only the row matching creature.stunDuration stays white.
					if (i != creature.stunDuration) {
						stringColor = 11184810; // Gray
					} else {
						stringColor = 16777215; // White
					}
				}

				drawItemLabel(g, (int[]) item.get(i), innerX + 4, centerX + innerWidth - 9,
						innerY + (i - item.marker) * rowHeight + 0, innerWidth - 9, rowHeight - 1, stringColor,
						i == item.modCount);
			}
		}
	}

	private static void drawBorderedRect(Graphics g, int x, int y, int w, int h, int color, int sep) {
		// Draw the offset border if sep differs from color
		if (sep != color) {
			g.setClip(x + 1, y + 1, w, h);
			g.setColor(sep);
			g.fillRect(x + 1, y + 2, w, h - 2);
			g.fillRect(x + 2, y + 1, w - 2, h);
		}

		// Fill the rectangle with rounded corners in the main color
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
	}

  private void drawItemLabel(Graphics graphics, int[] item, int x, int rightX, int y, int width, int height, int color, boolean highlighted) {
    if(Game.isBlocked()) {
      return;
    }
    int id = item[0];
    int value = item[1];
    graphics.setClip(x - 2, y - 2, width + 4, height + 4);
    int valueWidth = 0;
    // Only menu states 6 (where the value becomes the skill cost) and 4 draw a name; other states
    // draw only the value.
    if(this.menuState == 6) {
      value = Game.scriptTable.getMpCost(id, value);
      String name = Game.scriptTable.getText(id);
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
      String name = AttributeTable.getName(id);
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
    byte[] digits = Tools.intToDigits(value);
    for(int i = 0; i < digits.length; i++) {
      if(digits[i] == 1) {
        valueWidth += 5;
      } else {
        valueWidth += 6;
      }
    }
    this.drawAlignedText(graphics, value, rightX - valueWidth, y + (height - 10) / 2, 0, 0);
  }

  private void setClipArea(Graphics graphics, int x, int y, int width, int height, int frame, int layer, EnemySprite creature) {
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
        Tools.drawGradientLine(graphics, color, endColor, x, y, width, height, height, false);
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

  private void startUnitTurn(BattleActor unit) {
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
      EnemySprite creature = (EnemySprite)this.enemies.get(i);
      // The turn waits while any enemy outside state 8 is dead or still has a pendingHit;
      // updateUnitAnimation clears pendingHit once the hit shake settles.
      if(creature.state != 8 && (creature.dead || creature.pendingHit > 0)) {
        return;
      }
    }

    if(unit.isSelected) {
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
    if(Tools.randomRange(0, 100) < 40 && unit.actor.skillList.size > 0) {
      int skillIndex = Tools.randomRange(0, unit.actor.skillList.size - 1);
      this.assignPlayerSkill(unit, ((int[])unit.actor.skillList.get(skillIndex))[0]);
    } else {
      unit.actionType = 1;
    }

    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
  }

  private void startSpecialTurn(BattleActor unit) {
    if(Game.isBlocked()) {
      return;
    }
    // Below the threshold the unit casts skill 1 on its own slot in enemyList; setting invincible
    // keeps this branch from being taken again while it stays set.
    if(!unit.invincible && unit.actor.currentHp < scaleByPercent(unit.actor.maxHp, 30)) {
      unit.skipAnim = true;
      unit.actionType = 5;
      unit.canAct = false;
      unit.skillId = 1;
      this.enemyList.modCount = this.enemyList.indexOf(unit);
      markTargets(1, this.enemyList);
      unit.selected = true;
      unit.hasTarget = false;
      unit.stepCount = 0;
      unit.invincible = true;
    } else {
      this.enemies.modCount = this.pickActiveIndex();
      if(Tools.randomRange(0, 100) < 40 && unit.actor.skillList.size > 0) {
        int skillIndex = Tools.randomRange(0, unit.actor.skillList.size - 1);
        this.assignPlayerSkill(unit, ((int[])unit.actor.skillList.get(skillIndex))[0]);
      } else {
        unit.actionType = 1;
      }
    }

    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
  }

  private void startNormalTurn(BattleActor unit) {
    this.enemies.modCount = this.pickActiveIndex();
    if(Tools.randomRange(0, 100) <= 100 && unit.actor.skillList.size > 0) {
      int skillIndex = Tools.randomRange(0, unit.actor.skillList.size - 1);
      this.assignPlayerSkill(unit, ((int[])unit.actor.skillList.get(skillIndex))[0]);
    } else {
      unit.actionType = 1;
    }

    actionQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.enemies);
  }

  private void startCountdownTurn(BattleActor unit) {
    // labelY counts the remaining countdown turns. At 0 the unit spends this turn idle (flagged,
    // turnDone, phase 1), and labelY is refilled with the number of skills.
    if(unit.labelY == 0) {
      unit.flagged = true;
      unit.turnDone = true;
      unit.phase = 1;
      unit.labelY = unit.actor.skillList.size;
      return;
    }
    // labelX other than -1 holds a fixed target index; when that enemy is dead or in state 8, a
    // random living one is used instead.
    if(unit.labelX != -1) {
      if(!((EnemySprite)this.enemies.get(unit.labelX)).dead && ((EnemySprite)this.enemies.get(unit.labelX)).state != 8) {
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
    int index = Tools.randomRange(0, list.size - 1);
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
    if(Game.isBlocked()) {
      return 0;
    }
    if(this.enemies.size == 1) {
      return 0;
    }
    if(this.idleCount > 40) {
      this.idleCount = 0;
      return 0;
    }
    int index = Tools.randomRange(0, this.enemies.size - 1);
    if(((EnemySprite)this.enemies.get(index)).state != 8 && !((EnemySprite)this.enemies.get(index)).dead) {
      return index;
    }
    ++this.idleCount;
    return this.pickActiveIndex();
  }

  private void markActiveUnits() {
    if(Game.isBlocked()) {
      return;
    }
    // Walking from the end means the last write wins, so modCount ends at the lowest index outside
    // state 8 without turnDone; if none qualifies it is left unchanged.
    for(int i = this.enemies.size - 1; i >= 0; --i) {
      EnemySprite creature = (EnemySprite)this.enemies.get(i);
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
    if(Game.isBlocked()) {
      return;
    }
    int range = this.battleField.getRange(skillId);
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
          BattleActor unit = (BattleActor)this.enemyList.get(i);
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
          EnemySprite creature = (EnemySprite)this.enemies.get(i);
          creature.selected = false;
          creature.canAct = false;
          creature.hasTarget = false;
        }

        actor.selected = true;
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
      actor.selected = true;
      this.enemies.modCount = this.enemies.indexOf(actor);
      actor.phase = 2;
      actor.stepCount = 0;
      this.menuState = 3;
    }
  }

  private void assignPlayerSkill(BattleActor unit, int skillId) {
    int range = Game.scriptTable.getRange(skillId);
    unit.skillSlot = range;
    unit.skillId = skillId;
    unit.skipAnim = false;
    unit.stepCount = 0;
    unit.level = unit.actor.getSkillLevel(skillId);
    int[] effect = (int[])Game.scriptTable.getEffects(skillId, unit.level).get(0);
    switch(Game.scriptTable.getKind(skillId)) {
    case 1:
      this.menuState = 1;
      this.enemyList.modCount = 0;
      unit.actionType = 1;
      break;
    case 2:
      unit.actionType = 2;
      if(unit.skillId == 16 || unit.skillId == 25) {
        unit.attackMode = 0;
      } else {
        unit.attackMode = 1;
      }

      this.menuState = 1;
      this.enemyList.modCount = 0;
      unit.canAct = false;
      unit.hasTarget = false;
      break;
    case 3:
    case 6:
      unit.actionType = Game.scriptTable.getKind(skillId);
      unit.canAct = false;
      unit.hasTarget = false;
      break;
    case 4:
      unit.actionType = Game.scriptTable.getKind(skillId);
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

      unit.maxHits = effect[3];
      return;
    }
    // Type 5 skills target enemyList with bonus 1; all others target enemies with effect[3].
    // effect is the first entry of getSkillEffect, so that list must not be empty.
    if(Game.scriptTable.getKind(skillId) == 5) {
      unit.maxHits = 1;
      markTargets(range, this.enemyList);
      return;
    }
    unit.maxHits = effect[3];
    markTargets(range, this.enemies);
  }

  /** 选择技能并标记目标，灵力不足时提示 */
  private void assignEnemySkill(EnemySprite creature, int skillId) {
    int range = Game.scriptTable.getRange(skillId);
    creature.skillSlot = range;
    creature.skillId = skillId;
    creature.skipAnim = false;
    creature.stepCount = 0;
    creature.hasMoved = true;
    creature.level = creature.player.getSkillLevel(skillId);
    // Outside auto battle, a skill the caster lacks mp for is refused before any menu or target
    // change; the warning is shown only when no animation is queued. hasMoved is always true at
    // this point.
    if(!this.autoBattle && creature.hasMoved && creature.player.currentMp < Game.scriptTable.getMpCost(creature.skillId, creature.level)) {
      if(animations.size == 0) {
        this.addTextEntry(true, "灵力不足", 16711680, 16777215);
      }
      return;
    }
    int[] effect = (int[])Game.scriptTable.getEffects(skillId, creature.level).get(0);
    switch(Game.scriptTable.getKind(skillId)) {
    case 1:
      this.menuState = 1;
      creature.actionType = 1;
      this.enemyList.modCount = 0;
      break;
    case 2:
      creature.actionType = 2;
      if(creature.skillId == 16 || creature.skillId == 25 || creature.skillId == 22) {
        creature.attackMode = 0;
      } else {
        creature.attackMode = 1;
      }

      this.menuState = 1;
      this.enemyList.modCount = 0;
      creature.canAct = false;
      creature.hasTarget = false;
      break;
    case 3:
    case 6:
      creature.actionType = Game.scriptTable.getKind(skillId);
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

      creature.maxHits = effect[3];
      return;
    }
    // Same rules as assignPlayerSkill with the sides swapped: type 5 targets enemies, the rest
    // target enemyList.
    if(Game.scriptTable.getKind(skillId) == 5) {
      creature.maxHits = 1;
      markTargets(range, this.enemies);
    } else {
      creature.maxHits = effect[3];
      markTargets(range, this.enemyList);
    }

    creature.stepCount = 0;
  }

  /**
   * Rotates only the active flags, not the entries: [T,F,F] becomes [F,T,F]. The list must not be
   * empty.
   */
  private static void rotateListRight(ObjectList list) {
    boolean lastActive = ((Actor)list.get(list.size - 1)).selected;
    for(int i = list.size - 1; i >= 0; --i) {
      if(i == 0) {
        ((Actor)list.get(i)).selected = lastActive;
      } else {
        ((Actor)list.get(i)).selected = ((Actor)list.get(i - 1)).selected;
      }
    }
  }

  /**
   * Rotates the active flags one place toward index 0: [T,F,F] becomes [F,F,T]. The list must not
   * be empty.
   */
  private static void rotateListLeft(ObjectList list) {
    boolean firstActive = ((Actor)list.get(0)).selected;
    for(int i = 0; i < list.size; ++i) {
      if(i == list.size - 1) {
        ((Actor)list.get(i)).selected = firstActive;
      } else {
        ((Actor)list.get(i)).selected = ((Actor)list.get(i + 1)).selected;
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
        ((Actor)targetList.get(i)).selected = true;
        if(target.state != 8 && !target.dead) {
          ((Actor)targetList.get(i)).hasTarget = false;
          ((Actor)targetList.get(i)).canAct = false;
        }
      }
      return;
    }
    for(int i = 0; i < targetList.size; ++i) {
      ((Actor)targetList.get(i)).selected = false;
      ((Actor)targetList.get(i)).hasTarget = false;
      ((Actor)targetList.get(i)).canAct = false;
    }
    if(targetC == 1) {
      for(int i = 0; i < targetList.size; ++i) {
        if(i == targetList.modCount) {
          ((Actor)targetList.get(i)).selected = true;
          ((Actor)targetList.get(i)).hasTarget = false;
          ((Actor)targetList.get(i)).canAct = false;
        }
      }
      return;
    }
    for(int i = 0; i < targetC; ++i) {
      Actor target = (Actor)targetList.get(i);
      ((Actor)targetList.get(i)).selected = true;
      if(target.state != 8 && !target.dead) {
        ((Actor)targetList.get(i)).hasTarget = false;
        ((Actor)targetList.get(i)).canAct = false;
      }
    }
  }

  private void drawIcon(Graphics graphics, int index, int x, int y) {
    short[] frame = Game.frameTable[Game.frameBase + index];
    Tools.drawImageRegion(graphics, this.cursorImage, x, y, frame[0], frame[1], frame[2], frame[3]);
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
      Tools.drawImageRegion(graphics, this.cursorImage, x, y, srcX, 74, width, 10);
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
        Tools.drawImageRegion(graphics, this.numberImage, x, y, srcX, 11, width, 11);
        return;
      case 1:
        Tools.drawImageRegion(graphics, this.numberImage, x, y, srcX, 22, width, 11);
        return;
      case 2:
        Tools.drawImageRegion(graphics, this.numberImage, x, y, srcX, 0, width, 11);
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
    byte[] digits = Tools.intToDigits(value);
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

  private void updateUnitAnimation(BattleActor unit, int delta) {
    // A pending death is applied once the unit is back in state 0, and only if it is not already
    // dead.
    if(unit.state == 0 && unit.pendingStart) {
      if(!unit.dead) {
        addStatusSprite(unit.effectId, unit);
      }

      unit.pendingStart = false;
    }

    if(unit.state != 6) {
      return;
    }
    ++unit.stepCount;
    // State 6 is the hit shake. Step 1 stores the offset and snaps displayX to baseX; each later
    // step shifts displayX by pendingDelta and moves the delta toward zero.
    if(unit.stepCount == 1) {
      unit.velocity = delta;
      unit.posX = unit.homeX;
      return;
    }
    if(unit.stepCount > 1) {
      if(unit.velocity != 0) {
        unit.posX += unit.velocity;
        if(unit.stepCount % 1 == 0) {
          unit.velocity = moveTowardZeroInverse(unit.velocity, 1);
          return;
        }
      } else {
        // When the shake settles, pendingHit moves into pendingDamage and is cleared, which lets
        // startUnitTurn go ahead.
        unit.posX = unit.homeX;
        unit.stepCount = 0;
        unit.advanceFrame(0);
        unit.pendingDamage += unit.pendingHit;
        unit.pendingDamageTick = unit.pendingDamage;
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

  /**
   * Knockback for an actor in state 6. The first step only stores offsetY as the starting
   * velocity. Each later step moves x by the velocity and shrinks it while flipping its sign, so
   * the actor shakes in place until the velocity reaches 0.
   */
  private void updateActor(EnemySprite entity,int offsetY){
    Object unused=null;
    if(Game.isBlocked())
      return;
    if(entity.state==0&&entity.pendingStart){
      addStatusSprite(entity.effectId,(Actor)entity);
      entity.pendingStart=false;
    }
    // Clamps negative hp back to 0 and switches to frame 8. This runs every frame while hp stays
    // at or below 0.
    if(entity.path.currentHp<=0){
      entity.path.currentHp=0;
      entity.advanceFrame(8);
    }
    if(entity.state!=6)
      return;
    entity.stepCount++;
    if(entity.stepCount==1){
      entity.velocity=offsetY;
      return;
    }
    if(entity.stepCount>1){
      if(entity.velocity!=0){
        entity.posX+=entity.velocity;
        if(entity.stepCount%1==0)
          entity.velocity=moveTowardZeroInverse(entity.velocity,1);
      }else{
        // The shake has ended, so the stored hit moves into pendingDamage. pendingHit is then
        // cleared, so the same hit is never counted twice.
        resetPosition((Actor)entity);
        entity.stepCount=0;
        entity.advanceFrame(0);
        entity.pendingDamage+=entity.pendingHit;
        entity.pendingDamageTick=entity.pendingDamage;
        entity.pendingHit=0;
        if(entity.dead){
          animations.clear();
          addCardText(true,entity);
          addTextEntry(true,"倒下了！",0,0);
        }
      }
    }
  }

  /**
   * Takes step off the magnitude and keeps the sign. If step is larger than the magnitude the
   * result is 0. Examples: (5,2) gives 3, (-5,2) gives -3, (1,2) gives 0.
   */
  private static int moveTowardZero(int value,int step){
    if(step>Math.abs(value))
      return 0;
    return Math.abs(value)>0?(value>0?value-step:value+step):0;
  }

  /**
   * Takes step off the magnitude and flips the sign. Examples: (5,1) gives -4 and (-5,1) gives 4.
   * Repeated calls from 5 give 5, -4, 3, -2, 1, 0.
   */
  private static int moveTowardZeroInverse(int value,int step){
    if(step>Math.abs(value))
      return 0;
    return Math.abs(value)>0?(value>0?-(value-step):-value-step):0;
  }

  private static boolean canHitTarget(Actor attacker,Actor target){
    if(target==null)
      return false;
    // Actors in state 8 or 11 can no longer be hit unless they are creatures.
    if((target.state==8||target.state==11)&&!target.facingRight)
      return false;
    // Actors half a screen or more apart on either axis skip the hitbox test.
    if(Math.abs(attacker.posX-target.posX)>=(screenWidth>>1))
      return false;
    if(Math.abs(attacker.posY-target.posY)>=(screenHeight>>1))
      return false;
    if(attacker==null)
      return false;
    if(target.getCurrentFrameValue()<=0)
      return false;
    if(attacker.getCurrentFrameValue()>0){
      for(int i=0;i<attacker.getCurrentFrameValue();i++){
        // Only attacker boxes whose field 1 is 1 are tested, and only against target boxes whose
        // field 1 is 0. Fields 2 and 3 are added to the actor position, and fields 2 to 5 are
        // passed to rectsIntersect. The first such target box gives the result; later boxes are
        // not tried.
        if(attacker.getFrameValue(i,(byte)1)==1&&target.getCurrentFrameValue()>0){
          for(int j=0;j<target.getCurrentFrameValue();j++){
            if(target.getFrameValue(j,(byte)1)==0)
              return!Tools.rectsIntersect(attacker.posX+attacker.getFrameValue(i,(byte)2),attacker.posY+attacker.getFrameValue(i,(byte)3),attacker.getFrameValue(i,(byte)4),attacker.getFrameValue(i,(byte)5),target.posX+target.getFrameValue(j,(byte)2),target.posY+target.getFrameValue(j,(byte)3),target.getFrameValue(j,(byte)4),target.getFrameValue(j,(byte)5))?false:true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Where an actor has endY, that value is used in place of y. The actor with the smaller value
   * comes first.
   */
  private static boolean isBeforeInOrder(Actor a,Actor b){
    if(a.hasEndY&&b.hasEndY){
      if(a.endY<b.endY)
        return true;
      return false;
    }
    if(a.hasEndY){
      if(a.endY<b.posY)
        return true;
      return false;
    }
    if(b.hasEndY){
      if(a.posY<b.endY)
        return true;
      return false;
    }
    return a.posY<b.posY?true:false;
  }

  /**
   * Insertion sort. Swaps happen only on a strict "before", so actors with equal keys keep their
   * current order.
   */
  private static void sortByPosition(ObjectList list){
    int i=1;
    while(i<list.size){
      for(int j=i;j > 0&&isBeforeInOrder((Actor)list.get(j),(Actor)list.get(j-1));j--){
        Actor temp=(Actor)list.get(j);
        list.set(j,list.get(j-1));
        list.set(j-1,temp);
      }
      i++;
    }
  }

  private void dispatchActorUpdate(EnemySprite entity){
    switch(entity.actionType){
      case 1:
        runNormalAttack(entity);
        return;
      case 2:
        runSpecialAttack(entity);
        return;
      case 3:
        // Defenders with skill 13 use the shared defender update.
        if(entity.skillId==13){
          updateDefender((Actor)entity);
        }else{
          stepDefendTurn(entity);
        }
        return;
      case 4:
        dispatchActorEvent(entity);
        return;
      case 5:
        // Elite actors with skill 23 act on enemyList. All other kind 5 actors act on enemies.
        if(entity.skipAnim&&entity.skillId==23){
          stepHitPhase(enemyList,entity);
        }else{
          stepHitPhase(enemies,entity);
        }
        return;
      case 6:
        stepAttackTurn(entity);
        return;
      default:
        return;
    }
  }

  private void dispatchUnitUpdate(BattleActor unit){
    switch(unit.actionType){
      case 1:
        // The target is whichever enemy enemies.modCount currently selects.
        updateNormalAttack(unit,(EnemySprite)enemies.get(enemies.modCount));
        return;
      case 2:
        updateAttackPhase(unit);
        return;
      case 3:
        if(unit.skillId==2){
          updateSkillPhase(unit);
        }else if(unit.skillId==13){
          updateDefender((Actor)unit);
        }else if(unit.skillId==18){
          updateEnemyTurn((Actor)unit);
        }else{
          updateItemPhase(unit);
        }
        return;
      case 4:
        if(unit.skillId==32){
          updateCaster(unit);
        }else if(unit.skillId==33){
          updateSummoner(unit);
        }else if(unit.skillId==18){
          updateEnemyTurn((Actor)unit);
        }
        return;
      case 5:
        stepHitPhase(enemyList,unit);
        return;
      case 6:
        updateShooter(unit);
        return;
      default:
        return;
    }
  }

  /**
   * While ended is true, updateShake applies the shake. savedKey is the number of steps in one
   * cycle and shakeCount is the number of cycles. Mode 2 picks a random sign for the ±4 sideways
   * swing of combo.
   */
  private static void startShake(int mode,int targetShake,int speed,boolean dodge){
    damage=0;
    ended=true;
    savedKey=speed;
    shakeStep=0;
    elapsedTime=0L;
    dodgeOn=dodge;
    if(mode==2){
      if(Tools.randomRange(0,10)>5)
        shakeAmplitude=4;
      else
        shakeAmplitude=-4;
    }
    effectTimer=mode;
    shakeCount=targetShake;
  }

  private static void updateShake(){
    // Once the shake has stopped, damage keeps easing toward 0 by at most 2 per call.
    if(!ended){
      if(damage!=0)
        damage=moveTowardZero(damage,2);
      return;
    }
    // In dodge mode shakeStep does not advance and bonus never grows, so this count never stops
    // the shake.
    if(!dodgeOn)
      shakeStep++;
    if(!dodgeOn&&bonus>=shakeCount){
      ended=false;
      bonus=0;
      shakeStep=0;
      return;
    }
    // Counts down from savedKey, so each cycle reads the table from index savedKey back toward 0.
    int t=savedKey-shakeStep;
    int offset=sampleShakeOffset(dodgeOn?(int)elapsedTime:t,offsetTable);
    switch(effectTimer){
      case 0:
      case 1:
        if(effectTimer==0){
          damage+=offset;break;
        }else{
          combo+=offset;
        }
        break;
      case 2:
        damage+=offset;
        if(shakeStep%2==0)
          combo-=shakeAmplitude;
        else
          combo+=shakeAmplitude;
        break;
      default:
        break;
    }
    // One cycle is complete: restart the step and count it in bonus.
    if(shakeStep>=savedKey){
      shakeStep=0;
      bonus++;
    }
  }

  /**
   * Dodge mode, and any index past the end, read only the last two entries, choosing one by
   * whether the index is even or odd. Negative indexes clamp to 0.
   */
  private static int sampleShakeOffset(int index,byte[] offsets){
    if(dodgeOn)
      return offsets[index%2==0?(offsets.length-2):(offsets.length-1)];
    if(index>offsets.length-1)
      return offsets[index%2==0?(offsets.length-2):(offsets.length-1)];
    if(index<0)
      index=0;
    return offsets[index];
  }

  private void prepareAction(Actor actor,int number,boolean showNumber,boolean mirrored){
    actor.stepCount=0;
    showNumberText(actor,showNumber,number,0);
    spawnHitSprite(actor,mirrored);
    actor.advanceFrame(6);
  }

  public final void applySkill(int casterId,int targetId,int mode,int mirrorFlag,int lockFlag,int skillId){
    Object unused=null;
    if(Game.isBlocked())
      return;
    Actor caster=null;
    // In the scan below, the last live actor matching casterId becomes the caster. Its side sets
    // headingLocked, and the list index selection is kept in modCount.
    autoBattle=true;
    int i=0;
    while(i<activeBullets.size){
      Actor entity=(Actor)activeBullets.get(i);
      if(!entity.removed){
        if(entity.path.id==casterId){
          if(entity.facingRight){
            headingLocked=true;
            enemies.modCount=enemies.indexOf(entity);
          }else{
            headingLocked=false;
            enemyList.modCount=enemyList.indexOf(entity);
          }
          caster=entity;
          entity.stepCount=0;
        }
        if(entity.path.id==targetId){
          if(entity.facingRight)
            enemies.modCount=enemies.indexOf(entity);
          else
            enemyList.modCount=enemyList.indexOf(entity);
          entity.stepCount=0;
          if(mirrorFlag==1)
            entity.flipped=true;
          else
            entity.flipped=false;
          if(lockFlag==1)
            entity.mirrored=true;
          else
            entity.mirrored=false;
          entity.presetDamage=skillId;
        }
      }
      i++;
    }
    if(caster==null)
      return;
    autoBattle=true;
    // Mode -1 is a plain attack: only the selected actor on the opposing side is marked.
    if(mode==-1){
      int j;
      if(headingLocked){
        j=0;
        while(j<enemyList.size){
          if(j==enemyList.modCount){
            ((BattleActor)enemyList.get(j)).selected=true;
            ((BattleActor)enemyList.get(j)).presetDamage=skillId;
          }else
            ((BattleActor)enemyList.get(j)).selected=false;
          j++;
        }
      }else{
        j=0;
        while(j<enemies.size){
          if(j==enemies.modCount){
            ((EnemySprite)enemies.get(j)).selected=true;
            ((EnemySprite)enemies.get(j)).presetDamage=skillId;
          }else{
            ((EnemySprite)enemies.get(j)).selected=false;
          }
          j++;
        }
      }
      caster.actionType=1;
      caster.actionFlag=1;
      // One blow, as the command cross's attack sets it: a new unit's cap is 0, no hit would land.
      caster.maxHits=1;
    }else{
      int skillIdValue=0;
      // mode is used as an index into the caster's skills. It is not range-checked.
      if(caster.path.skillList.size>0)
        skillIdValue=((int[])caster.path.skillList.get(mode))[0];
      else
        System.out.println("对象无技能");
      if(caster.facingRight)
        assignEnemySkill((EnemySprite)caster,skillIdValue);
      else
        assignPlayerSkill((BattleActor)caster,skillIdValue);
      // One target marks only the selected actor. More than one target gives every actor on that
      // side the skill, without changing marked.
      if(caster.skillSlot==1){
        int j;
        if(headingLocked){
          j=0;
          while(j<enemyList.size){
            if(j==enemyList.modCount){
              ((BattleActor)enemyList.get(j)).selected=true;
              ((BattleActor)enemyList.get(j)).presetDamage=skillId;
            }else{
              ((BattleActor)enemyList.get(j)).selected=false;
            }
            j++;
          }
        }else{
          j=0;
          while(j<enemies.size){
            if(j==enemies.modCount){
              ((EnemySprite)enemies.get(j)).selected=true;
              ((EnemySprite)enemies.get(j)).presetDamage=skillId;
            }else{
              ((EnemySprite)enemies.get(j)).selected=false;
            }
            j++;
          }
        }
      }else if(caster.skillSlot>1){
        int j;
        if(headingLocked){
          j=0;
          while(j<enemyList.size){
            ((BattleActor)enemyList.get(j)).presetDamage=skillId;
            j++;
          }
        }else{
          j=0;
          while(j<enemies.size){
            ((EnemySprite)enemies.get(j)).presetDamage=skillId;
            j++;
          }
        }
      }
      caster.turnDone=false;
      caster.stepCount=0;
    }
    caster.turnDone=false;
    caster.stepCount=0;
    // selectedIndex 1 makes isPhaseActive report false until another call changes it.
    selectedIndex=1;
    phase=2;
    menuState=3;
    actionQueue.clear();
  }

  public final boolean isPhaseActive(){
    if(selectedIndex==1)
      return false;
    return true;
  }

  /**
   * Only the first matching actor is set up, and only that one sets selectedIndex to 2. If there
   * is no match, nothing changes.
   */
  public final void startActionOnUnit(int casterId,int mode,int value){
    autoBattle=true;
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if((entity=(Actor)activeBullets.get(i)).path.id==casterId){
        entity.stepCount=0;
        entity.presetDamage=mode;
        showNumberText(entity,!entity.facingRight,mode,0);
        entity.advanceFrame(6);
        if(value!=0){
          entity.pendingStart=true;
          // Effects exist only for values 1 to 5. Other values still set pendingStart.
          switch(value){
            case 1:
              addStatusSprite(1,entity);break;
            case 2:
              addStatusSprite(2,entity);break;
            case 3:
              addStatusSprite(3,entity);break;
            case 4:
              addStatusSprite(4,entity);break;
            case 5:
              addStatusSprite(5,entity);break;
            default:
              break;
          }
        }
        selectedIndex=2;
        entity.stepCount=0;
        return;
      }
      i++;
    }
  }

  public final boolean isReady(){
    if(selectedIndex==2)
      return false;
    return true;
  }

  public final void startMove(int casterId,int mode,int mirrorFlag){
    Object unused=null;
    if(Game.isBlocked())
      return;
    Actor mover=null;
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed){
        if(entity.path.id==casterId){
          // A second live actor with the same id aborts the move. headingLocked and modCount were
          // already set by the first match.
          if(mover!=null)
            return;
          mover=entity;
          if(entity.facingRight){
            headingLocked=true;
            enemies.modCount=enemies.indexOf(entity);
          }else{
            headingLocked=false;
            enemyList.modCount=enemyList.indexOf(entity);
          }
        }
        if(entity.path.id==mode)
          entity.selected=true;
      }
      i++;
    }
    if(mover==null)
      return;
    actionQueue.clear();
    castSkill(mover,mirrorFlag);
    mover.phase=3;
    mover.stepCount=0;
    selectedIndex=1;
  }

  public final boolean isNotMoving(){
    if(selectedIndex==1)
      return false;
    return true;
  }

  /**
   * Toggles every live actor with the id, not just the first.
   */
  public static void toggleFlipped(int casterId){
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed&&entity.path.id==casterId)
        entity.flagged=(entity.flagged==true)?false:true;
      i++;
    }
  }

  public static boolean alwaysReady(){
    return true;
  }

  public final void defeatUnit(int casterId){
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed){
        // Only the first live match is defeated. The action queue is emptied before the defeat
        // text is queued.
        if(entity.path.id==casterId){
          entity.path.currentHp=0;
          actionQueue.clear();
          addCardText(true,entity);
          addTextEntry(true,"倒下了 ！",0,0);
          return;
        }
      }
      i++;
    }
  }

  /**
   * True if any live actor with the id is in state 8.
   */
  public static boolean isSummoner(int casterId){
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed)
        if(entity.path.id==casterId){
          if(entity.state==8)
            return true;
        }
      i++;
    }
    return false;
  }

  public final void beginMenu(int casterId,int menuType,int actionIndex){
    // Only action indexes 0 to 4 are accepted. Anything else leaves all state untouched.
    if(actionIndex<0||actionIndex>4)
      return;
    int i=0;
    while(i<enemies.size){
      EnemySprite entity;
      if((entity=(EnemySprite)enemies.get(i)).path.id==menuType){
        enemies.modCount=enemies.indexOf(entity);
        entity.stateTimer=0;
        entity.stunDuration=actionIndex;
        entity.stepCount=0;
        entity.turnDone=false;
        entity.phase=0;
      }
      i++;
    }
    autoBattle=true;
    // The menu image is reloaded and converted with mode 2 on every call.
    alternateImage=loadImage("/ui.png",2,null);
    menuState=0;
    selectedIndex=3;
    drawNumberPopup(casterId);
  }

  /**
   * A palette selects the gradient map. Without one, the image is converted to grayscale.
   */
  private static Image loadImage(String resourcePath,int mode,int[] customPalette){
    PngImage source=new PngImage(resourcePath,(byte)1);
    if(customPalette!=null)
      source.applyGradientMap(mode,customPalette);
    else
      source.toGrayscale(mode);
    return source.toImage();
  }

  public final boolean isNotMenuOpen(){
    Object unused=null;
    if(Game.isBlocked())
      return false;
    if(selectedIndex==3)
      return false;
    return true;
  }

  public final void selectActorSkill(int casterId,int targetId,int skillIndex){
    int i=0;
    while(i<enemies.size){
      EnemySprite entity;
      // This method and selectItem match on player.id rather than path.id. An out-of-range skill
      // index returns at once, after any earlier matches were already updated.
      if((entity=(EnemySprite)enemies.get(i)).player.id==targetId){
        if(skillIndex>=entity.player.skillList.size)
          return;
        enemies.modCount=enemies.indexOf(entity);
        entity.stunDuration=skillIndex;
        entity.stepCount=0;
        entity.turnDone=false;
        entity.phase=0;
        entity.player.skillList.modCount=0;
      }
      i++;
    }
    autoBattle=true;
    menuState=6;
    selectedIndex=3;
    drawNumberPopup(casterId);
    initPaging(((EnemySprite)enemies.get(enemies.modCount)).player.skillList,5);
  }

  public final boolean isNotSkillMenu(){
    if(selectedIndex==3)
      return false;
    return true;
  }

  public final void selectItem(int casterId,int targetId,int itemId){
    int i=0;
    while(i<enemies.size){
      EnemySprite entity;
      if((entity=(EnemySprite)enemies.get(i)).player.id==targetId){
        entity.stunDuration=-1;
        // stunDuration ends up as the index of the last item whose first value equals itemId. It
        // stays -1, and the method returns, when no item matches.
        int i2=0;
        while(i2<Game.itemList.size){
          int[] values;
          if((values=(int[])Game.itemList.get(i2))[0]==itemId)
            entity.stunDuration=i2;
          i2++;
        }
        if(entity.stunDuration==-1)
          return;
        enemies.modCount=enemies.indexOf(entity);
        entity.stepCount=0;
        entity.turnDone=false;
        entity.phase=0;
        Game.itemList.modCount=0;
        break;
      }
      i++;
    }
    autoBattle=true;
    menuState=4;
    selectedIndex=3;
    drawNumberPopup(casterId);
    initPaging(Game.itemList,5);
  }

  public final boolean isNotItemMenu(){
    if(selectedIndex==3)
      return false;
    return true;
  }

  public final void chooseTarget(int casterId,int targetId){
    enemies.modCount=pickActiveIndex();
    EnemySprite selectedOther=(EnemySprite)enemies.get(enemies.modCount);
    autoBattle=true;
    // -1 targets every actor in enemyList and -2 every actor in enemies. Any other value targets
    // the single live actor with that id.
    if(targetId==-1){
      markTargets(enemyList.size,enemyList);
      selectedOther.skillSlot=enemyList.size;
      menuState=1;
      enemyList.modCount=0;
    }else if(targetId==-2){
      markTargets(enemies.size,enemies);
      selectedOther.skillSlot=enemies.size;
      menuState=2;
    }else{
      int i=0;
      while(i<activeBullets.size){
        Actor entity;
        if(!(entity=(Actor)activeBullets.get(i)).removed){
          if(entity.path.id==targetId){
            if(entity.facingRight){
              menuState=2;
              selectedOther.skillSlot=1;
              selectedOther.stunDuration=enemies.indexOf(entity);
              markTargets(selectedOther.skillSlot,enemies);
            }else{
              menuState=1;
              enemyList.modCount=0;
              selectedOther.skillSlot=1;
              selectedOther.stunDuration=enemyList.indexOf(entity);
              markTargets(selectedOther.skillSlot,enemyList);
            }
            break;
          }
        }
        i++;
      }
    }
    selectedIndex=3;
    drawNumberPopup(casterId);
  }

  private boolean tryCounterAttack(BattleActor actor,EnemySprite target){
    // A counter attack happens only when the target is in state 8 or defeated. The actor then
    // returns to its position and restarts its action.
    if(target.state!=8&&!target.dead)
      return false;
    resetPosition((Actor)actor);
    actor.stepCount=0;
    actor.phase=0;
    return true;
  }

  public final boolean isNotTargetMenu(){
    if(selectedIndex==3)
      return false;
    return true;
  }
}
