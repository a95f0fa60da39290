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
    public AttributeTable consumables;
    public static boolean battleEnded;
    /** Set when the battle is won or the script ends the tutorial battle; cleared at the start and when fleeing. */
    public static boolean battleWon;
    /** Set when item 22 flees the battle; cleared at the start. */
    public static boolean fled;
    /**
     * 初始为0 黑屏 场景初始化为1，然后为2 进行切换效果 等待结束 场景开始战斗中为3 战斗失败为4（只是用来区分胜败，用来播放不同的声音）逃跑为5
     * 奖励计算为6
     */
    public int phase;
    public int scriptCommand;
    /** 玩家队列 */
    /**
     * For heroes and monsters, selection holds the currently selected index; markTargets reads it
     * for single-target skills.
     */
    public ObjectList heroes;
    /** 敌人队列 */
    public ObjectList monsters;
    /** 行动队列 */
    /**
     * Every spawned piece is added both to the scene's projectiles and to this static list.
     */
    public static ObjectList activeSprites;
    /** The text and icon entries that drawQueue shows. */
    public static ObjectList messageQueue;
    /** Entries added with drawLater, shown in place of messageQueue for 11 frames. */
    public static ObjectList notices;
    /** 背景图 */
    private Image bgImage;
    /** 下边菜单背景图 */
    private Image faceImage;
    /** The attack and defence buff icons. */
    private static Image buffImage;
    /** 状态图标 */
    public static Image statusImage;
    public boolean cannotLose;
    private int layoutWidth;
    /** 光标位置 */
    public int boxGrowth;
    /** 地形 */
    public int arenaTop;
    /** 因为大小人而进行处理天空等高度 */
    public int contentHeight;
    public int topY;
    public int bottomY;
    /** 箭头 */
    private Image arrowImage;
    /** 字图像，背景文字 */
    public Image iconAtlas;
    /** 7段文字 */
    public Image numberImage;
    /** 子弹 */
    public ObjectList projectiles;
    /** 普通攻击命中动画 */
    public SpriteSheet attackEffect;
    /** 法术攻击命中动画 */
    public SpriteSheet magicAttackEffect;
    /** 移动指令图标 */
    public SpriteSheet actionEffect;
    /** 状态 盾 x箭等图标 */
    public SpriteSheet recoverEffect;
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
    private ObjectList itemDrops;
    /** 主角站位 */
    private int[][] heroSlots;
    /** 敌人站位 */
    private int[][] monsterSlots;
    /** ui */
    public Game game;
    /**
     * Set to 4 or 6 to start a hit flash. 0 is read as no flash running.
     */
    public int hitFlash;
    public static int[] positionsX;
    /** 战斗轴XY */
    public static int[] positionsY;
    /** The size given to the last buildColorTable call. */
    public static int colorTableSize;
    public static int overlayAlpha;
    public static int whiteColor;
    private String[] monsterNames;
    // frames left before the pending notices are cleared
    public int noticeTimer;
    /**
     * While set, turn updates are skipped.
     */
    public boolean playerTurn;
    public int stage;
    /**
     * Sub-state, set to 5 when a unit finishes its action.
     */
    private int menuState;
    private boolean panelOpen;
    /** 单位抬高时的纵向偏移 */
    public static int largeRaise;
    private int[] selectorColors;
    private short[] entryPath;
    private short[] exitPath;
    private short[] shotPath;
    private boolean whiteScreen;
    /** 阴影 */
    /**
     * Cached shadow sprite.
     */
    public static Image shadowImage;
    public int pickRetries;
    public static int shakeLength;
    public static boolean shaking;
    public static int shakeMode;
    public static int shakeCount;
    public static boolean continuousShake;
    public static int shakeY;
    public static int shakeX;
    public static int shakeStep;
    public static int shakeCyclesDone;
    public static int shakeAmplitude;
    public static byte[] offsetTable;
    public boolean headingLocked;
    public Image greyArrowImage;

    static {
        screenWidth = 128;
        screenHeight = 160;
        overlayAlpha = 191;
        whiteColor = 16777215;
        largeRaise = 20;
        // Pairs of equal and opposite offsets whose size grows from 0 up to 4.
        byte[] offsets = {0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4};
        offsetTable = offsets;
    }
    public boolean autoBattle;

    public BattleScene(final Game game) {
        // Replaces the 160 set in the static block with Game.screenHeight.
        screenHeight = Game.screenHeight;
        this.autoBattle = false;
        this.storyBattle = false;
        this.lineHeight = Game.font.getHeight();
        this.layoutWidth = 128;
        this.boxGrowth = 0;
        this.arenaTop = 30;
        this.contentHeight = 0;
        this.topY = 65;
        this.bottomY = 120;
        // Row k holds the x,y pairs for a party of k + 1 heroes, so only 1 to 3 heroes have a
        // layout. These depend on layoutWidth, topY and bottomY, so those must be assigned
        // first. With 128, 65 and 120, a lone hero sits at (128 * 5 / 6 - 5, (65 + 120 >> 1) + 10)
        // = (101, 102). Note that >> binds looser than +, so the sum is halved.
        this.heroSlots = new int[][] { { this.layoutWidth * 5 / 6 - 5, (this.topY + this.bottomY >> 1) + 10 }, { this.layoutWidth * 5 / 6 - 5, this.topY + (this.bottomY - this.topY) / 3 + 7, this.layoutWidth * 6 / 7 + 5, this.topY + (this.bottomY - this.topY) * 3 / 4 + 10 }, { this.layoutWidth * 5 / 6 - 5, this.topY + (this.bottomY - this.topY) / 4 + 13, this.layoutWidth * 7 / 8 + 2, (this.topY + this.bottomY >> 1) + 13, this.layoutWidth * 5 / 6 - 5, this.topY + (this.bottomY - this.topY) * 7 / 8 } };
        // Mirror of heroSlots for 1 to 5 monsters, on the left side of the screen. A lone monster
        // sits at (128 / 5 + 5, 102) = (30, 102).
        this.monsterSlots = new int[][] { { this.layoutWidth / 5 + 5, (this.topY + this.bottomY >> 1) + 10 }, { this.layoutWidth / 5 + 4, this.topY + (this.bottomY - this.topY) / 3 + 13, this.layoutWidth / 5 + 10, this.topY + (this.bottomY - this.topY) * 3 / 4 + 13 }, { this.layoutWidth / 5 + 10, this.topY + (this.bottomY - this.topY) / 4 + 13, this.layoutWidth / 5 - 8, (this.topY + this.bottomY >> 1) + 10, this.layoutWidth / 5 + 10, this.topY + (this.bottomY - this.topY) * 7 / 8 + 5 }, { this.layoutWidth / 6 + 20, this.topY + (this.bottomY - this.topY) / 4 + 13, this.layoutWidth / 6 - 8, this.topY + this.bottomY >> 1, this.layoutWidth / 6 + 20, (this.topY + this.bottomY >> 1) + 20, this.layoutWidth / 6 - 5, this.topY + (this.bottomY - this.topY) * 7 / 8 }, { this.layoutWidth / 6 - 8, this.topY + (this.bottomY - this.topY) / 4 + 13, this.layoutWidth / 6 + 24, (this.topY + this.bottomY >> 1) - 4, this.layoutWidth / 6 + 14, (this.topY + this.bottomY >> 1) + 24, this.layoutWidth / 6 - 5, this.topY + (this.bottomY - this.topY) * 7 / 8 } };
        this.playerTurn = true;
        this.menuState = 5;
        this.panelOpen = true;
        this.selectorColors = new int[] { 9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116 };
        this.entryPath = new short[] { 141, 104, 160, 135, 122, 107, 151, 148, 140, 106, 128, 154, 159, 114, 128, 138, 125, 108, 154, 144 };
        this.exitPath = new short[] { 133, 92, 111, 104, 131, 124, 159, 106, 117, 143, 160, 153, 134, 160 };
        this.shotPath = new short[] { 57, 103, 15, 112, 59, 123, 21, 136, 59, 147, 31, 163, 29, 144, 51, 100 };
        this.game = game;
    }

    // Element advantage in percent: 120 against the weaker element, 85 against the stronger one.
    private int getElementBonus(final Actor attacker, final Actor defender, final boolean bySkill) {
        // Id 3005 overrides elements. The attacker is checked first, so if both sides are 3005 the
        // result is 120.
        if (attacker.unit.id == 3005) {
            return 120;
        }
        if (defender.unit.id == 3005) {
            return 85;
        }
        int n = 0;
        // bySkill picks the element of the skill being cast. Otherwise the attacker's own
        // element is used.
        if (bySkill) {
            n = Game.skillTable.getElement(attacker.skillId);
        }
        else {
            n = attacker.unit.element;
        }
        // Element cycle: 1 beats 2, 2 beats 5, 5 beats 3, 3 beats 4 and 4 beats 1. Each reversed
        // pairing returns 85. Any other pairing or element value returns 100.
        switch (n) {
            case 1: {
                if (defender.unit.element == 2) {
                    return 120;
                }
                if (defender.unit.element == 4) {
                    return 85;
                }
                return 100;
            }
            case 2: {
                if (defender.unit.element == 5) {
                    return 120;
                }
                if (defender.unit.element == 1) {
                    return 85;
                }
                return 100;
            }
            case 3: {
                if (defender.unit.element == 4) {
                    return 120;
                }
                if (defender.unit.element == 5) {
                    return 85;
                }
                return 100;
            }
            case 4: {
                if (defender.unit.element == 1) {
                    return 120;
                }
                if (defender.unit.element == 3) {
                    return 85;
                }
                return 100;
            }
            case 5: {
                if (defender.unit.element == 3) {
                    return 120;
                }
                if (defender.unit.element == 2) {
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
    public int lineHeight;


    private void loadImages() {
        this.faceImage = Tools.loadImage("/face/image.png");
        BattleScene.statusImage = Tools.loadImage("/estate.png");
        BattleScene.buffImage = Tools.loadImage("/hero/fight_buff.png");
    }

    public static void drawFightBuff(final Graphics g, final int x, final int y) {
        // The clip is reset to the full screen first, so a narrower clip left by earlier drawing
        // cannot cut off the icon. This icon is the 20x14 region at x 21 of buffImage.
        g.setClip(0, 0, BattleScene.screenWidth, BattleScene.screenHeight);
        Tools.drawImageRegion(g, BattleScene.buffImage, x, y, 21, 0, 20, 14);
    }

    public static void drawFightBuffAlt(final Graphics g, final int x, final int y) {
        // This icon is the 21x14 region at x 0 of buffImage.
        g.setClip(0, 0, BattleScene.screenWidth, BattleScene.screenHeight);
        Tools.drawImageRegion(g, BattleScene.buffImage, x, y, 0, 0, 21, 14);
    }
    public boolean storyBattle;

    public final void setup(final Image image, final ObjectList list, final ObjectList list2) {
        // The shared static lists are recreated before any unit is built, so nothing from the
        // previous battle survives.
        BattleScene.activeSprites = new ObjectList();
        BattleScene.messageQueue = new ObjectList();
        BattleScene.notices = new ObjectList();
        // itemDrops must exist before computeRewards runs below.
        this.itemDrops = new ObjectList();

        this.coinCount = 0;
        // consumables must be set before createMonsters and the effect loaders, which are handed
        // this scene.
        this.consumables = Game.consumableTable;
        this.createHeroes(list);
        this.projectiles = new ObjectList();
        this.createMonsters(list2);
        this.bgImage = image;
        // Units can only be placed after both lists are built.
        addAllToActive(this.heroes);
        addAllToActive(this.monsters);
        this.placeHeroes();
        this.placeMonsters();
        this.loadEffects();
        this.loadImages();
        this.phase = 0;
        BattleScene.elapsedTime = 0L;
        BattleScene.battleEnded = false;
        BattleScene.battleWon = false;
        this.monsterNames = new String[4];
        // At most 4 monster names are kept, and any monsters beyond that get no entry.
        for (int i = 0; i < this.monsters.size; ++i) {
            if (i < this.monsterNames.length) {
                this.monsterNames[i] = ((BattleActor) this.monsters.get(i)).actor.monsterName;
            }
        }
        BattleScene.battleEnded = false;
        this.playerTurn = true;
        // When this is skipped, coinCount stays 0 from the reset above.
        if (!this.autoBattle) {
            computeRewards();
        }
        this.phase = 0;
        BattleScene.elapsedTime = 0L;
        BattleScene.fled = false;
        BattleScene.shaking = false;
        BattleScene.shakeX = 0;
        BattleScene.shakeY = 0;
    }

    private void createHeroes(final ObjectList list) {
        this.heroes = new ObjectList();
        for (int i = 0; i < list.size; ++i) {
            final EnemySprite sprite = new EnemySprite(((HeroUnit) list.get(i)).sprites.sheet, (HeroUnit) list.get(i));
            sprite.isHero = true;
            sprite.savedIndex = sprite.player.mode;
            if (sprite.player.status == 2) {
                sprite.status = 2;
            }
            // Heroes take battle slots 1..n and monsters take 4 onward, so the two ranges stay
            // distinct only while there are at most 3 heroes. The previous slot is kept in
            // savedIndex.
            sprite.player.mode = (byte) (i + 1);
            this.heroes.add(sprite);
        }
    }

    private void createMonsters(final ObjectList list) {
        this.monsters = new ObjectList();
        for (int i = 0; i < list.size; ++i) {
            final BattleActor battleActor = new BattleActor(((Monster) list.get(i)).sprites.sheet, (Monster) list.get(i), this);
            battleActor.isLarge = ((Monster) list.get(i)).boss;
            battleActor.isHero = false;
            battleActor.savedIndex = battleActor.actor.mode;
            // Monster slots start at 4, after the hero slots.
            battleActor.actor.mode = (byte) (4 + i);
            if (battleActor.actor.id > 3000) {
                battleActor.scripted = true;
                // Monsters above id 3005 start with a random skill from their list, so that list
                // must not be empty.
                if (battleActor.actor.id > 3005) {
                    battleActor.countdown = battleActor.actor.skillList.size;
                    // pick a random skill from the monster's list
                    battleActor.skillId = ((int[]) battleActor.actor.skillList.get(Tools.randomRange(0, battleActor.actor.skillList.size - 1)))[0];
                }
            }
            this.monsters.add(battleActor);
        }
    }

    private void showDodgeText(final Actor actor) {
        // No hit text is created while Game.isBlocked() is true.
        if (Game.isBlocked()) {
            return;
        }
        final ImageSprite imageSprite = new ImageSprite(null, actor.posX, actor.posY + 1);
        imageSprite.spriteType = -18;
        imageSprite.variant = 2;
        imageSprite.rise = actor.getFrameWidth(actor.sequenceId);
        imageSprite.driftX = 0;
        imageSprite.startSpeed = -12;
        imageSprite.stepCount = 0;
        // The same sprite goes into both this scene's list and the shared activeSprites list.
        this.projectiles.add(imageSprite);
        BattleScene.activeSprites.add(imageSprite);
    }

    private void showNumberText(final Actor actor, final boolean driftLeft, final int number, final int row) {
        final ImageSprite imageSprite = new ImageSprite(null, actor.posX, this.bottomY + 1);
        imageSprite.number = number;
        // Each row lifts the number 14 px. For example, row 2 starts 28 px above the
        // actor.
        imageSprite.posY = actor.posY + 1 - 14 * row;
        imageSprite.fixed = true;
        imageSprite.rise = actor.getFrameWidth(0) / 2;
        // The sideways scatter applies only to row 0. driftLeft sends the number left at 3 to 5 px,
        // otherwise right. The vertical speed is 5 to 8 up.
        if (imageSprite.looping && row == 0) {
            imageSprite.driftX = (driftLeft ? -1 : 1) * Tools.randomRange(3, 5);
            imageSprite.startSpeed = -1 * Tools.randomRange(5, 8);
        }
        else {
            imageSprite.driftX = 0;
            imageSprite.startSpeed = -12;
        }
        imageSprite.spriteType = -14;
        imageSprite.variant = row;
        imageSprite.stepCount = 0;
        this.projectiles.add(imageSprite);
        BattleScene.activeSprites.add(imageSprite);
    }

    private void applySkill(final boolean b, final Actor actor, final Actor actor2) {
        // Holds the damage or heal amount last produced, which is the
        // number shown above the target.
        int shownAmount = 0;
        // b false takes the skill path, which looks up the cast skill in Game.attributes. b true
        // takes the item path, which looks up actor.skillId in consumables.
        if (!b) {
            final int skillId = actor.skillId;
            final int[] array = (int[]) actor.unit.skillList.get(actor.unit.skillList.selection);
            final int n = array[1];
            final ObjectList effects = Game.skillTable.getEffects(skillId, n);
            final int statusKind = Game.skillTable.getStatusType(skillId);
            actor.mpLossPending = Game.skillTable.getMpCost(skillId, n);
            actor.mpLossTotal = actor.mpLossPending;
            // Status type 8 only affects a target in state 8. Types 1 to 5 set status 7 only when the
            // target's status equals the type, while type 6 sets it regardless.
            if (statusKind == 8) {
                if (actor2.state == 8) {
                    actor2.setState(0);
                    actor2.unit.currentHp = 1;
                }
            }
            else {
                switch (statusKind) {
                    case 1: {
                        if (actor2.status == 1) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (actor2.status == 2) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 3: {
                        if (actor2.status == 3) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (actor2.status == 4) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (actor2.status == 5) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 6: {
                        actor2.status = 7;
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
                                startHpGain(actor2, scaleByPercent(actor2.unit.maxHp, obj[2]));
                                shownAmount = actor2.healPending;
                                // Only isHero actors, the heroes, gain skill progress: a
                                // tenth of the damage.
                                if (actor.isHero) {
                                    ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.selection, actor2.healPending / 10);
                                }
                            }
                            else {
                                startHpGain(actor2, scaleByPercent(scaleByPercent(actor2.unit.maxHp, obj[2]), obj[5]));
                                shownAmount = actor2.healPending;
                                fillMoveTable(true, obj, 1, actor2, scaleByPercent(((EnemySprite) actor2).player.maxHp, obj[2]));
                                if (actor.isHero) {
                                    ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.selection, actor2.healPending / 10);
                                }
                            }
                            break;
                        }
                        // obj[1] == 0 scales the target's own maxHp, and any other value
                        // scales the attacker's attack power. A critical attacker uses a tenth of
                        // its power first.
                        if (obj[3] == 1) {
                            int attackPower = actor.getAttack();
                            if (actor.critical) {
                                attackPower /= 10;
                            }
                            startHpGain(actor2, scaleByPercent(attackPower, obj[2]));
                            shownAmount = actor2.healPending;
                            if (actor.isHero) {
                                ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.selection, actor2.healPending / 10);
                            }
                            break;
                        }
                        // For multi-turn entries a second percent, obj[5], applies on top.
                        // Example: power 200 at 150% then 50% gives 300 then 150.
                        int attackPower2 = actor.getAttack();
                        if (actor.critical) {
                            attackPower2 /= 10;
                        }
                        startHpGain(actor2, scaleByPercent(scaleByPercent(attackPower2, obj[2]), obj[5]));
                        shownAmount = actor2.healPending;
                        fillMoveTable(true, obj, 1, actor2, scaleByPercent(actor.getAttack(), obj[2]));
                        if (actor.isHero) {
                            ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.selection, actor2.healPending / 10);
                            break;
                        }
                        break;
                    }
                }
                if (shownAmount > 0) {
                    if (obj[0] == 3) {
                        this.showNumberText(actor2, false, shownAmount, 2);
                    }
                    else if (obj[0] == 1) {
                        this.showNumberText(actor2, false, shownAmount, 1);
                    }
                }
            }
        }
        else {
            final int itemId = actor.skillId;
            // Items 22, 23 and 24 have fixed behavior and return before the generic effect table.
            // Item 22 switches to phase 4, empties the message queue, sets fled, and releases state-8
            // heroes.
            if (itemId == 22) {
                this.phase = 4;
                BattleScene.messageQueue.clear();
                BattleScene.elapsedTime = 0L;
                BattleScene.fled = true;
                for (int j = 0; j < this.heroes.size; ++j) {
                    final EnemySprite enemySprite = (EnemySprite) this.heroes.get(j);
                    if (enemySprite.state == 8) {
                        enemySprite.player.currentHp = 1;
                        enemySprite.setState(0);
                    }
                }
                return;
            }
            if (itemId == 23) {
                for (int k = 0; k < this.monsters.size; ++k) {
                    final BattleActor battleActor = (BattleActor) this.monsters.get(k);
                    // Only monsters with id up to 3000 and at 0 hp are revived. They are marked
                    // doubleExp, which doubles the experience they later give.
                    if (battleActor.unit.id <= 3000 && battleActor.hp == 0) {
                        battleActor.hp = 9999;
                        this.showNumberText(battleActor, true, battleActor.hp, 0);
                        spawnHitSprite(battleActor, true);
                        battleActor.doubleExp = true;
                    }
                }
                return;
            }
            if (itemId == 24) {
                actor2.attackBonus += actor.getAttack() * 9;
                actor2.critical = true;
                return;
            }
            final ObjectList itemEffects = this.consumables.getItemEffects(itemId);
            final int findTypeById = this.consumables.getCureType(itemId);
            if (findTypeById == 8) {
                if (actor2.state == 8) {
                    actor2.setState(0);
                    actor2.unit.currentHp = 1;
                }
            }
            else {
                switch (findTypeById) {
                    case 1: {
                        if (actor2.status == 1) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (actor2.status == 2) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 3: {
                        if (actor2.status == 3) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (actor2.status == 4) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (actor2.status == 5) {
                            actor2.status = 7;
                        }
                        break;
                    }
                    case 6: {
                        actor2.status = 7;
                        break;
                    }
                }
            }
            // A kind-8 target takes only the status change above, never the numeric effects.
            if (actor2.state == 8) {
                return;
            }
            for (int l = 0; l < itemEffects.size; ++l) {
                final int[] array2 = (int[]) itemEffects.get(l);
                final int n2 = array2[0];
                switch (n2) {
                    case 1: {
                        if (array2[1] == 0) {
                            startHpGain(actor2, scaleByPercent(actor2.unit.maxHp, array2[2]));
                            shownAmount = actor2.healPending;
                            break;
                        }
                        startHpGain(actor2, array2[2]);
                        shownAmount = actor2.healPending;
                        break;
                    }
                    case 3: {
                        if (array2[1] == 0) {
                            // A percentage heal is based on max hp and is applied only to
                            // isHero targets. Other targets get nothing from it.
                            if (actor2.isHero) {
                                startMpGain(actor2, scaleByPercent(((EnemySprite) actor2).player.getMaxMp(), array2[2]));
                                shownAmount = actor2.mpGainPending;
                                break;
                            }
                            break;
                        }
                        else {
                            startMpGain(actor2, array2[2]);
                            shownAmount = actor2.mpGainPending;
                            break;
                        }
                    }
                    case 5: {
                        actor2.attackBonus = scaleByPercent(actor2.unit.attackPower, array2[2]);
                        // falls through: this effect also sets defense
                    }
                    case 6: {
                        actor2.defenseBonus = scaleByPercent(actor2.unit.magicPower, array2[2]);
                        break;
                    }
                    case 7: {
                        actor2.speedBonus = scaleByPercent(actor2.unit.defensePower, array2[2]);
                        break;
                    }
                }
                // Entries lasting more than one turn also register a timed bonus through
                // fillMoveTable.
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
                // Attacker id 3001 replaces the effect with an hp gain of 30% of its maxHp. For
                // example, 200 gives 60.
                if (actor.unit.id == 3001) {
                    shownAmount = scaleByPercent(actor.unit.maxHp, 30);
                    startHpGain(actor2, shownAmount);
                }
                // Heals (type 3) are drawn on text row 2 and damage (type 1) on row 1, so the
                // numbers do not overlap.
                if (shownAmount > 0) {
                    if (array2[0] == 3) {
                        this.showNumberText(actor2, false, shownAmount, 2);
                    }
                    else if (array2[0] == 1) {
                        this.showNumberText(actor2, false, shownAmount, 1);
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

    private static void startHpGain(final Actor actor, final int amount) {
        actor.healPending = amount;
        actor.healTotal = actor.healPending;
    }

    private static void startMpGain(final Actor actor, final int amount) {
        actor.mpGainPending = amount;
        actor.mpGainTotal = actor.mpGainPending;
    }

    private void animateUnit(final Actor actor) {
        if (actor.stepCount != 1) {
            return;
        }
        // The actor steps 10 px toward the other side: heroes move left and monsters move right.
        if (actor.isHero) {
            actor.posX -= 10;
        }
        else {
            actor.posX += 10;
        }
        final ImageSprite imageSprite = new ImageSprite(this.skillEffect, actor.posX, actor.posY + 1);
        // The effect is raised by half the frame width, plus another largeRaise (20 px) for large
        // actors.
        imageSprite.posY = actor.posY - actor.getFrameWidth(actor.sequenceId) / 2 - (actor.isLarge ? BattleScene.largeRaise : 0);
        imageSprite.fixed = true;
        imageSprite.playMode = 2;
        imageSprite.setSequence(0, (byte) 2);
        imageSprite.elapsed = -100;
        // Silent actors show the reward text in white (0xFFFFFF) instead of the item info panel.
        if (!actor.usingItem) {
            this.drawItemInfo(actor);
        }
        else {
            this.addTextEntry(false, this.consumables.getName(actor.skillId), 16777215, 16777215);
        }
        this.projectiles.add(imageSprite);
        BattleScene.activeSprites.add(imageSprite);
    }

    // Rewards shrink when the heroes' lowest rank is far above the monsters' average rank.
    private void computeRewards() {
        int n = 0;
        int rank = 0;
        for (int i = 0; i < this.heroes.size; ++i) {
            if (i == 0) {
                rank = ((EnemySprite) this.heroes.get(i)).player.level;
            }
            else if (rank > ((EnemySprite) this.heroes.get(i)).player.level) {
                rank = ((EnemySprite) this.heroes.get(i)).player.level;
            }
        }
        this.coinCount = 0;
        for (int j = 0; j < this.monsters.size; ++j) {
            final BattleActor battleActor = (BattleActor) this.monsters.get(j);
            final int rank2 = battleActor.actor.level;
            n += rank2;
            final int coreStat = battleActor.actor.getGoldReward();
            this.coinCount += coreStat;
        }
        int averageRank;
        if (this.monsters.size > 0) {
            averageRank = n / this.monsters.size;
        }
        else {
            averageRank = 0;
        }
        for (int k = 0; k < this.monsters.size; ++k) {
            // Collects each monster's adjusted drop list, which is built from the rank gap, into
            // itemDrops.
            this.addDrops(((BattleActor) this.monsters.get(k)).actor.rollItems(rank - averageRank));
        }
        if (rank - averageRank > 10) {
            this.coinCount = 0;
            return;
        }
        if (rank - averageRank > 5) {
            this.coinCount /= 10;
        }
    }

    /**
     * Merges [id, amount] pairs into itemDrops by id. Amounts with an id already present are
     * summed, and unseen ids are appended.
     */
    private void addDrops(final ObjectList list) {
        for (int i = 0; i < list.size; ++i) {
            final int[] array = (int[]) list.get(i);
            final int n = array[0];
            final int n2 = array[1];
            int found = 0;
            for (int j = 0; j < this.itemDrops.size; ++j) {
                final int[] array2 = (int[]) this.itemDrops.get(j);
                if (array2[0] == n) {
                    array2[1] += n2;
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                this.itemDrops.add(array);
            }
        }
    }

    private void distributeExp(final BattleActor actor) {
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
        for (int i = 0; i < this.heroes.size; ++i) {
            rankSum += ((EnemySprite) this.heroes.get(i)).player.level;
        }
        for (int j = 0; j < this.heroes.size; ++j) {
            final EnemySprite sprite = (EnemySprite) this.heroes.get(j);
            // rankSum only guards against an all-zero party. Each hero's share is the monster's
            // experience split evenly across the party. Example: 90 exp over 3 heroes gives 30. A
            // rank gap of 10 cuts that to 3, and a doubleExp monster doubles it to 6.
            if (rankSum != 0) {
                share = actor.actor.getExpReward() / this.heroes.size;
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
            // doubleExp is set when item 23 revives the monster. It doubles the award and is cleared
            // below.
            if (actor.doubleExp) {
                share += share;
            }
            sprite.expGained += share;
        }
        actor.doubleExp = false;
    }

    private void loadEffects() {
        this.attackEffect = new SpriteSheet("/xiaoguo_002.j10");
        this.magicAttackEffect = new SpriteSheet("/hero/effect_bemagicAtt.j10");
        this.estateEffect = new SpriteSheet("/hero/efe_Estate.j10");
        this.arrowImage = Tools.loadImage("/ui.png");
        this.numberImage = Tools.loadImage("/ui_num.png");
        this.iconAtlas = Tools.loadImage("/UI/ui_2.png");
        this.recoverEffect = new SpriteSheet("/hero/effect_recover.j10");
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
			int slot = 0;
			// The five listed types map to slots 0 to 4, and bl false shifts them to 5 to 9. Any
			// other type falls back to slot 0 (or 5).
			switch (damageType) {
			case 1:
				slot = 0;
				break;
			case 3:
				slot = 1;
				break;
			case 5:
				slot = 2;
				break;
			case 6:
				slot = 3;
				break;
			case 7:
				slot = 4;
				break;
			default:
				break;
			}
			slot = slot + t;
			//类型1和3 段数为 hitMap[3] - 1，每段使用各自的系数
			if (damageType == 1 || damageType == 3) {
				player.effectValues[slot]  = null;
				player.effectValues[slot] = new int[hitMap[3] - 1];
				for (int i = 0; i < player.effectValues[slot].length; i++) {
					player.effectValues[slot][i] = scaleByPercent(rate, hitMap[5 + (i + 1)]);
				}
			} else {
				//其他类型 每段使用相同系数
				player.effectValues[slot]  = null;
				player.effectValues[slot] = new int[hitMap[3]];
				for (int i = 0; i < player.effectValues[slot].length; i++) {
					player.effectValues[slot][i] = scaleByPercent(rate, hitMap[2]);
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
		if (defender.defending) {
			defender.critical = false;
			return 50;
		}
		int avg;
		// 暴击率 = 5 * 敏捷比，最高50
		if ((avg = Tools.randomRange(0, 100)) < Math.min(5 * attacker.unit.attackPower / defender.unit.attackPower, 50)) {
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
			hitMapList = Game.skillTable.getEffects(attacker.skillId, attacker.skillLevel);
		}
		if (hitMapList != null) {
			hitMap = (int[]) hitMapList.get(0);
		}

		switch (attacker.actionType) {
		case 1:
			damage = scaleByPercent(attacker.getAttack() - defender.getDefense(),
					getElementBonus(attacker, defender, false));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			damage = scaleByPercent(damage, 50);
			break;
		case 2:
			// Layout of hitMap: [2] is the base coefficient, [4] the status chance and [5 +
			// hitCount] the coefficient of the current segment.
			damage = scaleByPercent(attacker.getAttack() - defender.getDefense(), hitMap[2]);
			damage = scaleByPercent(damage, hitMap[5 + defender.hitCount]);
			// 属性伤害比系数
			damage = scaleByPercent(damage, getElementBonus(attacker, defender, true));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			break;
		case 3:
		case 4:
		case 6:
			damage = scaleByPercent(attacker.getMagicAttack() - defender.getDefense() / 2, hitMap[2]);
			damage = scaleByPercent(damage, hitMap[5 + defender.hitCount]);
			damage = scaleByPercent(damage, getElementBonus(attacker, defender, true));
			damage = scaleByPercent(damage, rollHitMultiplier(attacker, defender));
			break;
		default:
			break;
		}
		// 最后一段攻击时判断是否附加状态
		if (defender.hitCount >= attacker.maxHits - 1) {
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
					applyStatusValues(attacker.unit.element, defender);
				}else{
					applyStatusValues(Game.skillTable.getStatusType(attacker.skillId), defender);
				}
				//清空状态动画队列
				BattleScene.notices.clear();
				showStatusMessage(defender);
			}
		}
		// Auto battle keeps a critical flag set before the blow, so it is cleared once the blow has
		// used it.
		if (autoBattle) {
			defender.critical = false;
		}
		
		//类型3003的目标不在队列末尾时只受1点伤害
		if (defender.unit.id == 3003) {
			if (monsters.indexOf(defender) != monsters.size - 1) {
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
				int skillId = Game.skillTable.getRange(attacker.skillId);
				if (skillId > 1) {
					return damage - scaleByPercent(damage,  75);
				}
			}
			if (defender.unit.id > 3000) {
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
		int lift = 0;
		if (p.isLarge) {
			lift = largeRaise;
		}
		int raiseX=0;
		int raiseY=0;
		// Units of type 3005 get their icon shifted by 5 and 15 pixels.
		if(p.unit.id==3005){
			raiseX+=5;
			raiseY+=15;
		}

		
		
		// Each status picks a 15x15 cell in statusImage: 1 at x 60, 2 at 0, 3 at 45, 4 at 30 and 5
		// at 15.
		switch (p.status) {
		case 1:
			Tools.drawImageRegion(g, BattleScene.statusImage, p.posX+raiseX, p.posY - lift - p.getFrameHeight(p.sequenceId)+raiseY, 60, 0, 15, 15);
			break;
		case 2:
			Tools.drawImageRegion(g, BattleScene.statusImage, p.posX+raiseX, p.posY - lift - p.getFrameHeight(p.sequenceId)+raiseY, 0, 0, 15, 15);

			break;
		case 3:
			Tools.drawImageRegion(g, BattleScene.statusImage, p.posX+raiseX, p.posY - lift - p.getFrameHeight(p.sequenceId)+raiseY, 45, 0, 15, 15);

			break;
		case 4:
			Tools.drawImageRegion(g, BattleScene.statusImage, p.posX+raiseX, p.posY - lift - p.getFrameHeight(p.sequenceId)+raiseY, 30, 0, 15, 15);

			break;
		case 5:
			Tools.drawImageRegion(g, BattleScene.statusImage, p.posX+raiseX, p.posY - lift - p.getFrameHeight(p.sequenceId)+raiseY, 15, 0, 15, 15);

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
			status.posY = player.posY - (player.isLarge ? largeRaise : 0) - player.getFrameHeight(player.sequenceId) / 2;
			break;
		case 2:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(1, (byte) 0);
			status.iconStatus = 2;

			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? largeRaise : 0) - player.getFrameHeight(player.sequenceId) / 2;
			break;
		case 3:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(0, (byte) 0);
			status.iconStatus = 3;
			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? largeRaise : 0) - player.getFrameHeight(player.sequenceId) / 2;
			break;
		case 4:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(2, (byte) 0);
			status.iconStatus = 4;
			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? largeRaise : 0) - player.getFrameHeight(player.sequenceId) / 2;
			break;
		case 5:
			status = new ImageSprite(estateEffect);
			status.playMode = 0;
			status.spriteType = -16;
			status.setSequence(3, (byte) 2);
			status.iconStatus = 5;
			status.posX = player.homeX;
			status.posY = player.posY - (player.isLarge ? largeRaise : 0) - player.getFrameHeight(player.sequenceId) / 2;
			// Only status 5 also advances the target's own frame.
			player.setState(6);
			break;
		default:
			break;
		}

		if (null != status) {
			status.spriteType = -16;
			// The sprite goes into both projectiles and activeSprites, so it is updated and drawn.
			status.ownerIndex = BattleScene.activeSprites.indexOf(player);
			status.homeX = player.homeX;
			status.homeY = player.homeY;
			status.active = true;
			// height is used here as a lifetime. updateTimedEffect ends the sprite once timer
			// passes 10.
			status.lifetime = 10;
			projectiles.add(status);
			BattleScene.activeSprites.add(status);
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
			player.statusValues[0] = null;
			player.statusValues[0] = new int[4];
			for (int i = 0; i < player.statusValues[0].length; i++) {
				// Each of the 4 entries scales maxHp by 3, 6, 9 and 12 in turn.
				player.statusValues[0][i] = scaleByPercent(player.unit.maxHp, 3 * (i + 1));
			}
			player.status = 1;
			break;
		case 2:
			player.statusValues[1] = null;
			player.statusValues[1] = new int[1];
			player.status = 2;
			break;
		case 3:
			player.statusValues[2] = null;
			player.statusValues[2] = new int[3];
			for (int i = 0; i < player.statusValues[2].length; i++) {
				player.statusValues[2][i] = scaleByPercent(player.unit.magicPower, 5);
			}
			player.status = 3;
			break;
		case 4:
			player.statusValues[3] = null;
			player.statusValues[3] = new int[3];
			// Status 4 also lowers defense by a share of getDefense().
			player.speedBonus = -scaleByPercent(player.getDefense(), 30);
			for (int i = 0; i < player.statusValues[3].length; i++) {
				// Each entry is at least 1, even for very small maxHp.
				player.statusValues[3][i] = scaleByPercent(player.unit.maxHp, 2) > 0
						? scaleByPercent(player.unit.maxHp, 2)
						: 1;
			}
			player.status = 4;
			break;
		case 5:
			player.statusValues[4] = null;
			player.statusValues[4] = new int[2];
			for (int i = 0; i < player.statusValues[4].length; i++) {
				player.statusValues[4][i] = 0;
			}
			player.status = 5;
			break;
		}
	}

	/**
	 * bgColor fills the box, then a gradient from startColor to endColor covers fill columns. The clip is
	 * 2 pixels larger than the fill.
	 */
	public static void drawGauge(Graphics g, int x, int y, int width, int fill, int height, int bgColor, int startColor, int endColor) {

		g.setColor(bgColor);
		g.setClip(x, y, width + 2, height + 2);
		g.fillRect(x, y, width, height + 1);
		Tools.drawGradientLine(g, startColor, endColor, x - 2, y - 2, width, fill, height, true);
	}

	private void spawnEffect(int x, int y, int z, boolean magic) {
		ImageSprite effect = new ImageSprite(magic ? magicAttackEffect : attackEffect, x, z);
		effect.posY = y;
		effect.active = true;
		effect.playMode = 2;
		effect.setSequence(0, (byte) 2);
		projectiles.add(effect);
		BattleScene.activeSprites.add(effect);
	}

	private void spawnHitSprite(Actor p, boolean magic) {
		ImageSprite effect = null;

		if (magic) {// 魔法攻击
			effect = new ImageSprite(magicAttackEffect,
					p.posX - p.getFrameWidth(p.sequenceId) / 4 + Tools.randomRange(0, p.getFrameWidth(p.sequenceId) / 2), // x
					p.posY - Tools.randomRange(0, p.getFrameHeight(p.sequenceId) / 2));

			effect.homeY = p.homeY + 1;
			if (p.isLarge) {
				effect.posY -= largeRaise;
			}
			effect.active = true;
		} else {
			effect = new ImageSprite(attackEffect, p.posX - p.getFrameWidth(p.sequenceId) / 4 + Tools.randomRange(0, p.getFrameWidth(p.sequenceId) / 2), // x
					p.posY - Tools.randomRange(0, p.getFrameHeight(p.sequenceId) / 2));
			effect.homeY = p.homeY + 1;
			if (p.isLarge) {
				effect.posY -= largeRaise;
			}
			effect.active = true;
		}

		effect.playMode = 2;
		effect.setSequence(0, (byte) 2);
		effect.spriteType = -10;
		projectiles.add(effect);
		BattleScene.activeSprites.add(effect);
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
		if (effect.stepCount > effect.lifetime) {
			effect.setState(11);
		}
	}

	private static void updateRisingEffect(ImageSprite effect) {
		effect.stepCount++;
		// On tick 1 driftX becomes the horizontal step and startSpeed the starting speed. After that
		// rise drops by a speed that grows by 1 per tick. The effect ends at timer 10, after 9
		// moves.
		if (effect.stepCount == 1) {
			effect.endY = effect.driftX;
			effect.speed = effect.startSpeed;
		} else if (effect.stepCount >= 1) {
			effect.posX += effect.endY;
			effect.rise -= effect.speed;
			effect.speed++;
			if (effect.stepCount > 9) {
				effect.state = 11;
			}
		}
	}

	private static void updateFallingEffect(ImageSprite effect) {
		// Looping variant 0 speeds up by 2 per tick and ends when rise reaches 0. Other
		// variants never move in x, change rise only on even elapsedTime and end after timer
		// 10.
		if (effect.looping && effect.variant == 0) {
			effect.stepCount++;
			if (effect.stepCount == 1) {
				effect.endY = effect.driftX;
				effect.speed = effect.startSpeed;
			} else if (effect.stepCount >= 1) {
				effect.posX += effect.endY;
				effect.rise -= effect.speed;
				effect.speed += 2;
				if (effect.rise <= 0) {
					effect.state = 11;
				}
			}
		} else {
			effect.stepCount++;
			if (effect.stepCount == 1) {
				effect.speed = effect.startSpeed;
			} else if (effect.stepCount >= 1) {
				if (BattleScene.elapsedTime % 2 == 0) {
					effect.rise -= effect.speed;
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
	private void placeHeroes() {
		EnemySprite player = null;
		if (Game.isBlocked()) {
			return;
		}
		final int count = heroes.size;
		if (heroes.size == 0) {
			return;
		}

		for (int i = 0; i < count; i++) {
			player = (EnemySprite) heroes.get(i);
			// Row count - 1 of heroSlots holds x,y pairs, so each row needs 2 * count entries.
			player.posX = heroSlots[(count - 1)][i * 2];
			player.posY = heroSlots[(count - 1)][i * 2 + 1];
			player.homeX = player.posX;
			player.homeY = player.posY;
		}
	}

	private void placeMonsters() {
		int random = 0;
		BattleActor player = null;
		int count = 0;
		count = monsters.size;
		// Four units take row 3 or 4 of monsterSlots from the roll, not row count - 1.
		if (count == 4) {
			random = Tools.randomRange(3, 4);
		}
		for (int i = 0; i < count; i++) {
			player = (BattleActor) monsters.get(i);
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
			BattleScene.activeSprites.add(actor);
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

		for (int i = 0; i < heroes.size; i++) {
			enemy = (EnemySprite) heroes.get(i);
			// Saved modes are restored before the sheets are released.
			enemy.player.mode = enemy.savedIndex;

			enemy.sheet.release();
		}

		for (int i = 0; i < monsters.size; i++) {
			player = (BattleActor) monsters.get(i);
			player.actor.mode = player.savedIndex;

			// Only actors in monsters are checked for a null sheet. Every sheet in heroes must
			// be loaded.
			if (player.sheet != null) {
				player.sheet.release();
			}
		}

		// After this the lists are null, so paint and calcDamage must not run again until they are
		// rebuilt.
		monsters.clear();

		monsters = null;

		BattleScene.messageQueue.clear();
		BattleScene.messageQueue = null;

		heroes.clear();
		heroes = null;

		bgImage = null;

		buffImage = null;
		boxGrowth = 0;
		contentHeight = 0;

		itemDrops.clear();
		itemDrops = null;

		menuState = 5;

		// The five sheets are released together on the assumption that a non-null attackEffect means
		// all of them are loaded.
		if (null != attackEffect) {
			attackEffect.release();
			magicAttackEffect.release();
			estateEffect.release();
			recoverEffect.release();
			skillEffect.release();
		}
		if (null != actionEffect) {
			actionEffect.release();
			actionEffect = null;
		}

		arrowImage = null;
		iconAtlas = null;
		numberImage = null;
		faceImage = null;
		statusImage = null;
		shadowImage = null;
	}

	public final void paint(Graphics g) {
		this.canvasGraphics = g;
		// While an overlay shows, no dead units are removed and no scene is drawn.
		if (game.showingOverlay) {
			game.drawOverlay();
			if (game.showingPopup) {
				// The popup is centred on a fixed width of 128, not on screenWidth.
				game.drawPopup((128 - Game.popupWidth) / 2, (Game.screenHeight - Game.popupHeight) / 2,
						Game.popupWidth, Game.popupHeight, Game.popupText);
			}
			return;

		}
		removeDeadUnits(activeSprites);
		updateShake();
		if (game.showingPopup) {
			// shakeX and shakeY are the background offset below, so a popup holds the background
			// still.
			shakeX = 0;
			shakeY = 0;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.whiteScreen) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			Tools.drawImage(g, bgImage, shakeX, 30 + shakeY);
		}
		if (positionsY != null) {
			positionsY = null;
		}

		Actor actor;
		// Sorting first sets the draw order of overlapping sprites.
		sortByPosition(activeSprites);
		for (int i = 0; i < activeSprites.size; i++) {
			actor = (Actor) activeSprites.get(i);
			// 画选中目标指示
			if (actor.spriteType == 4 && actor.skillId == 24 && actor.variant == 2) {
				drawSelector(g, actor);
			}
			switch (actor.spriteType) {
			case -18: { // 显示文本
				ImageSprite effect = (ImageSprite) activeSprites.get(i);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("闪避", effect.posX, effect.posY - effect.rise, 20);
				break;
			}
			case -14: { // 显示文本
				ImageSprite effect = (ImageSprite) activeSprites.get(i);
				drawDigits(g, effect.number, effect.posX, effect.posY - effect.rise, 1, effect.variant);
				break;
			}
			case -12:
				break;
			case -11: {
				ImageSprite effect = (ImageSprite) activeSprites.get(i);
				g.setColor(0xFF0000);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawLine(effect.posX, effect.posY - effect.rise, effect.posX + 1, effect.posY
						- effect.rise);
				break;
			}
			default: {
				actor.draw(g);
				if (phase == 1) {
					if (playerTurn && phase != 3
							&& phase != 4
							&& phase != 0) {
						switch (menuState) {
						case 1: // 选择敌人时
							if (monsters.size > 0 && actor.targeted && !actor.isHero) {
								drawMonsterMarker(g, actor);
							}
							break;
						case 2: // 选择我方英雄时
							if (heroes.size > 0 && actor.targeted && actor.isHero) {
								drawHeroMarker(g, actor);
							}
							break;

						case 5:
							// heroes.selection is used as an index here and must stay below
							// heroes.size.
							if (actor == heroes.get(heroes.selection)) {
								if (!actor.roundDone) {
									drawHeroMarker(g, actor);
								}
							}
							break;

						case 6:
							if (heroes.size > 0) {
								if (!actor.roundDone && actor == heroes.get(heroes.selection)) {
									drawHeroMarker(g, actor);
								}
							}
							break;
						}
					}
				} else if (phase == 2) {
					switch (menuState) {
					case 1: // 选择敌人时
						if (monsters.size > 0 && actor.targeted && !actor.isHero) {
							drawMonsterMarker(g, actor);
						}
						break;

					case 2: // 选择我方英雄时
						if (heroes.size > 0 && actor.targeted && actor.isHero) {
							drawHeroMarker(g, actor);
						}
						break;

					case 5:
						if (actor == heroes.get(heroes.selection)) {
							if (!actor.roundDone) {
								drawHeroMarker(g, actor);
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

		int slotX = 0;
		for (int i = 0; i < 3; i++) {
			drawSlot(g, 5 + slotX, buttonY + 4 + 6, screenWidth - 14, buttonHeight - 11 - 10, i);
			// The slot matching heroes.selection is wider. With width 128 the next x moves by 114
			// / 2 + 2 = 59, otherwise by 114 / 4 + 2 = 30.
			if (i == heroes.selection) {
				slotX += (screenWidth - 14) * 1 / 2 + 2;
			} else {
				slotX += (screenWidth - 14) * 1 / 4 + 2;
			}

		}
		g.setClip(0, 0, screenWidth, screenHeight);

		drawQueue(g, screenWidth / 2, (arenaTop + boxGrowth) / 2);

		if (phase == 3) {
			// Example: 2 turns and 3 queued actions give a ceiling of 66.
			int ceilingY = 60 + lineHeight * messageQueue.size;
			// boxGrowth grows by 80 per frame up to screenHeight - arenaTop. Only then does
			// contentHeight grow by 40 per frame, up to ceilingY - arenaTop.
			if (boxGrowth + 80 < screenHeight - arenaTop) {
				// 上移速度
				boxGrowth = boxGrowth + 80;
			} else {
				boxGrowth = screenHeight - arenaTop;
				if (contentHeight + 40 < ceilingY - arenaTop) {
					contentHeight = contentHeight + 40;
				} else {
					contentHeight = ceilingY - arenaTop;
				}

			}
		}

		if (game.showingOverlay) {
			game.drawOverlay();
		}
		if (game.showingPopup) {
			game.drawPopup((128 - Game.popupWidth) / 2, (Game.screenHeight - Game.popupHeight) / 2, Game.popupWidth, Game.popupHeight,
					Game.popupText);
		}
		if (game.showingOverlay || game.showingPopup) {
			if (game.popupPending && game.popupConfirmed) {
				game.popupPending = false;
			}

			return;
		}
	}

	/**
	 * 未设置时置为默认值
	 * @param allowSkip
	 */
	private void startHitFlash(boolean allowSkip) {
		// 0 means unset and becomes 6. Any other value is kept.
		if (hitFlash == 0) {
			hitFlash = 6;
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
		// Also stores size in the static colorTableSize field. The array holds 2 * size copies of
		// one ARGB value.
		colorTableSize = size;

		int[] table = new int[2 * colorTableSize];

		// For alpha up to 255 the value is inverted, so after the shift the top byte is 255 -
		// alpha. For example 64 gives 0xBF000000 and 0 gives fully opaque. Larger alpha values
		// keep only their low 8 bits after the shift.
		if (alpha <= 255) {
			alpha = alpha ^ 0xFFFFFFFF;
		}

		// c is ORed in unmasked, so it must fit in the low 24 bits or it changes the alpha byte.
		c = (alpha << 24) | c;

		for (int i = 0; i < table.length; i++) {
			table[i] = c;
		}
		return table;
	}

// Battle scene drawing for the message queue, unit gauges and panels, and the helpers
// that add text and icon entries to the queues.

	// Draws the pixels two rows at a time, creating them first when none are given.
	public static void drawPixels(int[] srcPixels, Graphics g, int x, int y, int width, int height) {

	  int[] pixels = getPixels(srcPixels, overlayAlpha, whiteColor, width, height);

	  // An odd height leaves out its last row. Every band reads from offset 0, so the first two
	  // rows of the array repeat down the whole height.
	  for(int i = 0; i < height / 2; i++) {
	   g.drawRGB(pixels, 0, width, x, y + i * 2, width, 2, true);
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
		ObjectList list = noticeTimer > 0 ? notices : messageQueue;
		// noticeTimer is set to 12 by addEntry and counts down one per call. Entries queued with
		// drawLater are shown while it is above 1, which is 11 frames. On the frame it reaches 1,
		// notices is emptied before drawing, so that frame draws an empty list.
		if (noticeTimer > 1) {
			noticeTimer--;
		} else if (noticeTimer == 1) {
			notices.clear();
			noticeTimer = 0;
		}
		int height = boxGrowth + arenaTop;
		int width = screenWidth;

		setClipArea(g, centerX - width / 2, centerY - height / 2, width, height, 16753461, 12539458, null);
		g.setClip(centerX - width / 2, centerY - height / 2, width, height);
		g.setColor(0);

		if (phase == 3) {
			// one entry per row, centred vertically
			int totalH = list.size * lineHeight;
			// Example: lineHeight 12 and three entries give totalH 36, so pointY = centerY + 12 -
			// 4 - 18 = centerY - 10.
			int pointY = centerY + lineHeight - 4 - totalH / 2;
			for (int index = 0; index < list.size; index++) {
				ImageSprite queueItem = (ImageSprite) list.get(index);
				int entryX = screenWidth / 2 - queueItem.imgHeight / 2;
				// This condition does not depend on the row index, so either every row is drawn or
				// none is.
				if (arenaTop < 60 + lineHeight * list.size - boxGrowth)
					return;
				switch (queueItem.entryType) {
				case 0:
					// The clip stays at full screen for all later entries in this pass.
					g.setClip(0, 0, screenWidth, screenHeight);
					Game.drawLabel(queueItem.name, entryX, pointY + index * lineHeight, 68, 9518848, queueItem.textColor);
					break;
				case 1:
					Tools.drawImageRegion(g, queueItem.image, entryX, pointY + index * lineHeight - queueItem.imgHeight / 2, queueItem.imgX, queueItem.imgY, queueItem.imgWidth, queueItem.imgHeight);
					break;
				case 2:
					drawDigits(g, queueItem.imgX, screenWidth / 2 - Game.font.stringWidth(String.valueOf(queueItem.imgX)) / 2, pointY + index * lineHeight - lineHeight / 2 - 1, 0, 0);
					break;
				case 3: {
					// outlined text: dark copies around, white on top
					int saved = Game.fontRenderer.defaultColor;
					Game.fontRenderer.defaultColor = 9518848;
					Game.fontRenderer.paintAt(g, 1, -1, pointY - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 1, pointY - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 0, pointY - 1 - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 0, pointY + 1 - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, -1, pointY - 1 - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 1, pointY - 1 - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, 1, pointY + 1 - lineHeight / 2, 4);
					Game.fontRenderer.paintAt(g, 1, -1, pointY + 1 - lineHeight / 2, 4);
					Game.fontRenderer.defaultColor = 16777215;
					Game.fontRenderer.paintAt(g, 1, 0, pointY - lineHeight / 2, 4);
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
			totalW += ((Actor) list.get(index)).entryWidth + 4;
		}
		// Each entry advances by its entryWidth plus 4. Example: widths 30 and 20 give totalW
		// 58, so startX = (128 - 58) / 2 = 35.
		int startX = (screenWidth - totalW) / 2;
		int midY = (boxGrowth + arenaTop) / 2;
		int entryOffset = 0;
		for (int index = 0; index < list.size; index++) {
			ImageSprite queueItem = (ImageSprite) list.get(index);
			switch (queueItem.entryType) {
			case 0:
				g.setClip(0, 0, screenWidth, screenHeight);
				// blinking text
				if (elapsedTime % 10L > 5L) {
					g.setColor(queueItem.textColor);
				} else {
					g.setColor(queueItem.blinkColor);
				}
				g.drawString(queueItem.name, startX + entryOffset, midY - lineHeight / 2, 20);
				break;
			case 1:
				Tools.drawImageRegion(g, queueItem.image, startX + entryOffset, midY - queueItem.imgHeight / 2, queueItem.imgX, queueItem.imgY, queueItem.imgWidth, queueItem.imgHeight);
				break;
			case 2:
				drawDigits(g, queueItem.imgX, startX + entryOffset, midY - queueItem.imgY / 2, 0, 0);
				break;
			case 3: {
				int saved = Game.fontRenderer.defaultColor;
				Game.fontRenderer.defaultColor = 9518848;
				Game.fontRenderer.paintAt(g, 1, -1, midY - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 1, midY - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 0, midY - 1 - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 0, midY + 1 - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, -1, midY - 1 - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 1, midY - 1 - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, 1, midY + 1 - lineHeight / 2, 4);
				Game.fontRenderer.paintAt(g, 1, -1, midY + 1 - lineHeight / 2, 4);
				Game.fontRenderer.defaultColor = 16777215;
				Game.fontRenderer.paintAt(g, 1, 0, midY - lineHeight / 2, 4);
				Game.fontRenderer.defaultColor = saved;
				break;
			}
			default:
				break;
			}
			entryOffset += queueItem.entryWidth + 4;
		}
	}
	 
	/* 
	Queues the icon frame for the given type (1-5), or "???" for any other type.
	*/
	private void addElementIcon(int typeIndex) {
		// Type n uses frameTable row elementIconRow + n - 1. Column 2 is both the entry's advance
		// width and the region width.
		switch (typeIndex) {
			case 1:
				addEntry(false, null, 
					1, 
					iconAtlas, 
					Game.frameTable[Game.elementIconRow][2], 
					Game.frameTable[Game.elementIconRow][0],
					Game.frameTable[Game.elementIconRow][1],
					Game.frameTable[Game.elementIconRow][2],
					Game.frameTable[Game.elementIconRow][3], 
					0, 
					0);
				break;
			case 2:
				addEntry(false, null, 
					1, 
					iconAtlas, 
					Game.frameTable[Game.elementIconRow + 1][2], 
					Game.frameTable[Game.elementIconRow + 1][0], 
					Game.frameTable[Game.elementIconRow + 1][1], 
					Game.frameTable[Game.elementIconRow + 1][2], 
					Game.frameTable[Game.elementIconRow + 1][3], 
					0, 
					0);
				break;
			case 3:
				addEntry(false, null, 
					1, 
					iconAtlas, 
					Game.frameTable[Game.elementIconRow + 2][2], 
					Game.frameTable[Game.elementIconRow + 2][0], 
					Game.frameTable[Game.elementIconRow + 2][1], 
					Game.frameTable[Game.elementIconRow + 2][2], 
					Game.frameTable[Game.elementIconRow + 2][3], 
					0, 
					0);
				break;
			case 4:
				addEntry(false, 
					null, 
					1, 
					iconAtlas, 
					Game.frameTable[Game.elementIconRow + 3][2], 
					Game.frameTable[Game.elementIconRow + 3][0], 
					Game.frameTable[Game.elementIconRow + 3][1], 
					Game.frameTable[Game.elementIconRow + 3][2], 
					Game.frameTable[Game.elementIconRow + 3][3], 
					0, 
					0);
				break;
			case 5:
				addEntry(false, 
					null, 
					1, 
					iconAtlas, 
					Game.frameTable[Game.elementIconRow + 4][2], 
					Game.frameTable[Game.elementIconRow + 4][0], 
					Game.frameTable[Game.elementIconRow + 4][1], 
					Game.frameTable[Game.elementIconRow + 4][2], 
					Game.frameTable[Game.elementIconRow + 4][3], 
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
	private void showStatusMessage(Actor actor) {
		// The name and the ailment both go to notices and restart the 12-frame countdown. Types
		// outside 1-5 show only the name.
		addNameEntry(true, actor);
		switch (actor.status) {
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
		addTextEntry(false, Game.skillTable.getText(actor.skillId),
				16777215, 16777215);
		
	}
	
	/* 
	Replaces the message queue with the card's icons and name.
	*/
	private void drawSelectedCard(Actor card) {
		if (Game.isBlocked()) return;
		
		// The queue is drawn left to right, so this order is: slot icon, number, type icon, name.
		messageQueue.clear();
		addLevelEntry(card);
		addElementIcon(card.unit.element);
		addNameEntry(false, card);
		
	}
	
	
	private void addLevelEntry(Actor actor) {
		if (Game.isBlocked()) return;
		addEntry(false, null, 
					1, 
					iconAtlas, 
					Game.frameTable[Game.levelIconRow][2], 
					Game.frameTable[Game.levelIconRow][0],
					Game.frameTable[Game.levelIconRow][1],
					Game.frameTable[Game.levelIconRow][2],
					Game.frameTable[Game.levelIconRow][3], 
					0, 
					0);
		addNumberEntry(actor.unit.level);
	}
	
	private void addNameEntry(boolean drawLater, Actor card) {
		addTextEntry(drawLater, card.unit.getName(), 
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
						iconAtlas, 
						16, 
						value, 
						10, 
						0, 0, 0, 0);
	}
	
	private void showScriptText(int textId) {
		messageQueue.clear();
		
		Game.fontRenderer.loadTextWithTags(Game.textPath, 3, (new StringBuffer()).append(textId).append("").toString());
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
	
	private void addTextEntry(boolean drawLater, String name, int textColor, int blinkColor) {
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
					textColor, blinkColor);
	}
	
	private void addEntry(boolean drawLater, String name, int entryType, Image image, int advance, int imgX, int imgY, int imgWidth, int imgHeight, int textColor, int blinkColor) {
		ImageSprite entry = new ImageSprite(null);
		entry.entryType = entryType;
		entry.entryWidth = advance;
		entry.name = name;
		entry.imgX = imgX;
		entry.imgY = imgY;
		entry.imgWidth = imgWidth;
		entry.imgHeight = imgHeight;
		entry.image = image;
		entry.textColor = textColor;
		entry.blinkColor = blinkColor;
		if (drawLater) {
			notices.add(entry);
			// Each drawLater add restarts the countdown, so a burst of entries stays up 11 frames
			// after the last one.
			noticeTimer = 12;
		} else {
			messageQueue.add(entry);
		}
	}

	private void drawUnitMpBar(Graphics g, int x, int y, int width, int height, EnemySprite sprite, boolean highlighted) {
		int xOffset = width - 8;
		int yOffset = height - 5;
		int colorBg = 0x95494F, colorFill = 0xFF4E00, colorEdge = 0xFFF600;
		int mp = sprite.player.currentMp;
		// The factors of 100 cancel. Example: width 32 gives xOffset 24, and mp 5 of maxMp 10
		// fills 12 pixels. A maxMp of 0 throws ArithmeticException.
		int barWidthFill = (mp * xOffset * 100) / (sprite.player.maxMp * 100);
		
		if (highlighted) {
			drawBorderedRect(g, x, y, width, height, 0xFFC56B, 0xFFC56B);
		} else {
			drawBorderedRect(g, x, y, width, height, 0xF89F42, 0xF89F42);	  
		}
		
		drawGauge(g, x + 5, y + 4, xOffset, barWidthFill, yOffset, colorBg, colorFill, colorEdge);
		drawDigits(g, mp, x + 1, y, 2, 0);

	}

	private void drawUnitHpBar(Graphics g, int x, int y, int width, int height, EnemySprite sprite, boolean highlighted) {
		if (highlighted) {
			drawBorderedRect(g, x, y, width, height, 0xFFC56B, 0xFFC56B);
		} else {
			drawBorderedRect(g, x, y, width, height, 0xF89F42, 0xF89F42);	  
		}
		int curHp = sprite.player.currentHp;
		int xOffset = width - 8;
		int yOffset = height - 5;
		// Same scaling as the MP bar, with currentHp as the current value and maxHp as the full
		// value. A maxHp of 0 throws ArithmeticException.
		int barWidthFill = (curHp * xOffset * 100) / (sprite.player.maxHp * 100);
		int colorBg = 0x95494F, colorFill = 0x007E64, colorEdge = 0x9DFF06;
		
		drawGauge(g, x + 5, y + 4, xOffset, barWidthFill, yOffset, colorBg, colorFill, colorEdge);
		drawDigits(g, curHp, x + 1, y, 2, 0);

	}

	private void drawUnitPanel(Graphics g, int x, int y, int width, int height, EnemySprite sprite, boolean highlighted) {
		int highlightMode = 0;
		
		if (highlighted) {
			highlightMode = 0xFFF5A6;
		} else {
			highlightMode = 0xFFCD6E;	  
		}
		
		int tempX, tempY;
		tempY = y + 3;
		tempX = x + 5;
		// With no unit, or during auto battle, nothing at all is drawn.
		if (sprite == null || autoBattle == true) {
			return;
		}
		if (highlighted) {
			// highlighted background strip down to the bottom of the screen
			g.setClip(tempX - 1, tempY, 36, screenHeight - tempY - 8 - 6);
			setClipArea(g, tempX - 1, tempY, 36, screenHeight - tempY - 8 - 6, 53226, 12058095, sprite);
		}
		tempX = x + width - 5;
		// The bars sit 5 pixels inside the right edge. Example: x 0 and width 64 give tempX 27.
		tempX = tempX - 32;
		tempY += 4;
		
		drawUnitHpBar(g, tempX, tempY, 32, 12, sprite, highlighted);
		// The MP bar sits 16 below the HP bar: 12 of bar plus a gap of 4.
		drawUnitMpBar(g, tempX, tempY + (4 + 12), 32, 12, sprite, highlighted);
	
	}

	private void drawSlot(Graphics g, int x, int y, int width, int height, int index) {
		if (autoBattle) return;
		
		// Indexes past the last enemy pass null, which draws nothing.
		if (index >= heroes.size) {
			drawUnitPanel(g, x, y, width * 1 / 4, height, null, false);
		} else {
			EnemySprite sprite = (EnemySprite) heroes.get(index);

			// The slot whose index equals heroes.selection is drawn at half width with the
			// highlight. Others use a quarter: 64 versus 32 for a width of 128.
			if (index == heroes.selection)
				drawUnitPanel(g, x, y, width * 1 / 2, height, sprite, true);
			else
				drawUnitPanel(g, x, y, width * 1 / 4, height, sprite, false);
		}
	}

    public final void update(KeyInput input) {
        // This runs before the battleEnded check, so music keeps restarting every frame while
        // storyBattle or autoBattle is set, even after the battle has ended.
        if ((storyBattle || autoBattle) && Game.musicPlayer.getState() != Player.STARTED) {
            try {
                Game.musicPlayer.start();
            } catch (MediaException e) {
            }
        }
        // Once set, update does only the music check above; both leaveBattle and the teardown in
        // phase 4 set it, so nothing below runs again until it is cleared.
        if (battleEnded) {
            return;
        }
        Game.dialogWindow.updateTextBox();
        // Dead units are removed before the actor updates, so a unit that died last frame is not
        // updated this frame.
        removeDeadUnits(monsters);
        removeDeadUnits(heroes);
        for (int i = 0; i < monsters.size; i++) {
            // monsters get -8 and heroes get 6; the two lists are otherwise updated the
            // same way.
            updateUnitAnimation((BattleActor) monsters.get(i), -8);
        }
        for (int i = 0; i < heroes.size; i++) {
            updateActor((EnemySprite) heroes.get(i), 6);
        }
        // While a menu or dialog is open, the phase machine is frozen and elapsedTime does not
        // advance, but updateBattle still runs.
        if (!game.menuOpen && !game.dialogOpen) {
            l1: switch (phase) {
                case 0:
                    // elapsedTime counts frames from 0 and is incremented only at the end of
                    // update, so the transition starts once, on the first frame of this phase.
                    if (elapsedTime == 0L) {
                        game.startTransition(screenHeight / 20, 0, 0, 1);
                    }
                    if (!game.transitioning) {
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
                        for (int i = 0; i < heroes.size && (sprite = (EnemySprite) heroes.get(i)).state == 8; i++) {
                            if (i == heroes.size - 1) {
                                // Every unit is down. Without cannotLose this is a game over, and
                                // only the last unit checked has its status arrays and bonuses
                                // reset.
                                if (!cannotLose) {
                                    shaking = false;
                                    shakeX = 0;
                                    shakeY = 0;
                                    continuousShake = false;
                                    sprite.effectValues = new int[9][];
                                    sprite.statusValues = new int[5][];
                                    sprite.attackBonus = 0;
                                    sprite.defenseBonus = 0;
                                    sprite.speedBonus = 0;
                                    sprite.status = 7;
                                    game.showGameOver(0);
                                } else {
                                    for (int j = 0; j < heroes.size; j++) {
                                        EnemySprite member;
                                        (member = (EnemySprite) heroes.get(j)).player.currentHp = member.player.maxHp;
                                        member.player.currentMp = member.player.getMp();
                                        member.stateTimer = 0;
                                        member.usingItem = true;
                                        // usingItem is true only for the duration of this
                                        // spawnTargetEffect call.
                                        spawnTargetEffect(member, j, member, 0);
                                        member.usingItem = false;
                                        member.state = 0;
                                        messageQueue.clear();
                                        member.defending = false;
                                        member.setState(0);
                                        member.status = 7;
                                        menuState = 5;
                                        member.turnDone = false;
                                        shaking = false;
                                        shakeX = 0;
                                        shakeY = 0;
                                        continuousShake = false;
                                        whiteScreen = false;
                                        member.weaponType = Game.equipTable.getPrice(member.player.equipment[0]);
                                    }
                                    playerTurn = true;
                                    resetUnitFlags(heroes);
                                    resetUnitFlags(monsters);
                                    // Leftover projectiles are switched to animation 11 and
                                    // dropped from activeSprites, so they no longer count toward
                                    // the bullet wait in phase 2.
                                    for (int j = 0; j < projectiles.size; j++) {
                                        ImageSprite projectile;
                                        (projectile = (ImageSprite) projectiles.get(j)).setState(11);
                                        activeSprites.remove(projectile);
                                    }
                                    cannotLose = false;
                                    startHitFlash(false);
                                }
                            }
                        }
                        updateTurn();
                        handleMenuInput(input);
                        // No opponents are left, so results start at stage 1. Stage 0 is reachable
                        // only if stage is set to 0 elsewhere.
                        if (monsters.size <= 0) {
                            continuousShake = false;
                            hitFlash = 0;
                            phase = 3;
                            stage = 1;
                            elapsedTime = 0L;
                            hitFlash = 0;
                            messageQueue.clear();
                            resetUnitFlags(heroes);
                        }
                        break;
                    }
                case 2:
                    for (int i = 0; i < heroes.size; i++) {
                        updateActor((EnemySprite) heroes.get(i), 6);
                    }
                    for (int i = 0; i < monsters.size; i++) {
                        updateUnitAnimation((BattleActor) monsters.get(i), -8);
                    }
                    switch (scriptCommand) {
                        case 1:
                            if (headingLocked) {
                                // heroes.selection is used here as the index of the unit whose
                                // turn it is, not as a count.
                                dispatchActorUpdate((EnemySprite) heroes.get(heroes.selection));
                                break;
                            }
                            dispatchUnitUpdate((BattleActor) monsters.get(monsters.selection));
                            // Control returns to scriptCommand 0 only after the current monster
                            // actor reports that it has acted.
                            if (((BattleActor) monsters.get(monsters.selection)).turnDone) {
                                scriptCommand = 0;
                            }
                            break;
                        case 2:
                            {
                                // With no active bullets this stays 1, so an empty list ends the
                                // wait at once; any unfinished bullet in state 6 keeps it waiting.
                                int done = 1;
                                for (int i = 0; i < activeSprites.size; i++) {
                                    Actor actor;
                                    if (!(actor = (Actor) activeSprites.get(i)).finished && actor.state == 6) {
                                        done = 0;
                                        break;
                                    }
                                }
                                if (done != 0) {
                                    scriptCommand = 0;
                                }
                                break;
                            }
                        case 3:
                            {
                                EnemySprite sprite = (EnemySprite) heroes.get(heroes.selection);
                                switch (menuState) {
                                    case 0:
                                        handleCommandMenu(sprite, input);
                                        break;
                                    case 1:
                                        handleTargetMenu(sprite, input);
                                        break;
                                    case 2:
                                        handleHeroTargetMenu(sprite, input);
                                        break;
                                    case 4:
                                        handleItemMenu(Game.itemList, sprite, input);
                                        break;
                                    case 5:
                                        handleHeroSelectMenu(sprite, input);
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
                                // An empty messageQueue means this stage's text has not been queued
                                // yet, so the text is added once per stage even though this runs
                                // every frame.
                                if (messageQueue.size == 0) {
                                    addTextEntry(false, "\u9a71 \u9b54 \u6210 \u529f", 16777215, 16711935);
                                    addTextEntry(false, "   ", 0, 0);
                                    if (monsterNames != null) {
                                        for (int i = 0; i < monsterNames.length; i++) {
                                            addTextEntry(false, monsterNames[i], 16777215, 16777215);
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
                                    if (messageQueue.size == 0) {
                                        for (int i = 0; i < heroes.size; i++) {
                                            EnemySprite sprite;
                                            // Units in state 8 have expGained zeroed before their
                                            // line is queued, so they are shown and given 0.
                                            if ((sprite = (EnemySprite) heroes.get(i)).state == 8) {
                                                sprite.expGained = 0;
                                            }
                                            addTextEntry(false, new StringBuffer().append(sprite.player.getName()).append(" \u7ecf\u9a8c + ")
                                                    .append(sprite.expGained).toString(), 16777215, 16777215);
                                        }
                                    }
                                    if (elapsedTime <= 15 && (!input.isKeyPressed(4128) || elapsedTime <= 5)) {
                                        break l1;
                                    }
                                    messageQueue.clear();
                                    for (int i = 0; i < heroes.size; i++) {
                                        EnemySprite sprite;
                                        String message;
                                        // Experience is applied only when the player leaves the
                                        // experience screen, not when the lines are first shown.
                                        if ((message = (sprite = (EnemySprite) heroes.get(i)).player.addExperience(sprite.expGained)) != null) {
                                            addTextEntry(false, message, 16777215, 16777215);
                                        }
                                    }
                                    if (messageQueue.size > 0) {
                                        elapsedTime = 0L;
                                        stage = 3;
                                        // Returning here skips updateBattle and the elapsedTime
                                        // increment for this frame; elapsedTime is already 0 for
                                        // the next stage.
                                        return;
                                    }
                                    // heroes.selection records which unit's new skills are on
                                    // screen, so addNameEntry and later stages know the unit.
                                    heroes.selection = 0;
                                    for (int i = 0; i < heroes.size; i++) {
                                        EnemySprite sprite;
                                        String[] messages;
                                        if ((messages = (sprite = (EnemySprite) heroes.get(i)).player.describeUpgrades()) != null) {
                                            for (int j = 0; j < messages.length; j++) {
                                                if (messages[j] != null) {
                                                    if (messageQueue.size == 0) {
                                                        addNameEntry(false, sprite);
                                                    }
                                                    addTextEntry(false, messages[j], 16777215, 16777215);
                                                }
                                            }
                                        }
                                        // Only one unit's skill messages are shown per page; the
                                        // scan stops at the first unit that queued text.
                                        if (messageQueue.size > 0) {
                                            heroes.selection = i;
                                            stage = 4;
                                            elapsedTime = 0L;
                                            return;
                                        }
                                    }
                                    // No unit has new skills, so go straight to the rewards stage
                                    // with the item page cursor reset.
                                    stage = 2;
                                    elapsedTime = 0L;
                                    // itemDrops.selection is the index of the next reward entry
                                    // to show, and it advances as entries are queued.
                                    itemDrops.selection = 0;
                                    break l1;
                                }
                            case 2:
                                if (messageQueue.size == 0) {
                                    // The money line is shown only on the first reward page.
                                    if (itemDrops.selection == 0) {
                                        addTextEntry(false, "\u83b7\u5f97\u91d1\u94b1 ", 16777215, 16777215);
                                        addNumberEntry(coinCount);
                                    }
                                    if (itemDrops.size > 0) {
                                        addTextEntry(false, "\u83b7\u5f97\u9053\u5177", 16777215, whiteColor);
                                        int start;
                                        // at most four entries per page
                                        for (int i = start = itemDrops.selection; i < (start + 4 > itemDrops.size ? itemDrops.size : start + 4); i++) {
                                            int[] item = (int[]) itemDrops.get(i);
                                            int color = 16777215;
                                            // Rarity 1 and 2 get their own text colors; any other
                                            // rarity keeps the default.
                                            switch (Game.equipTable.getCategory(item[0])) {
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
                                            itemDrops.selection++;
                                        }
                                    }
                                }
                                if (elapsedTime <= 15 && (elapsedTime <= 5 || !input.isKeyPressed(4128))) {
                                    break l1;
                                }
                                // This is reached only after the last reward page. Poses are saved
                                // into record, units in state 8 come back with 1 hp, and all
                                // accumulated items are granted together.
                                if (itemDrops.selection >= itemDrops.size) {
                                    for (int i = 0; i < heroes.size; i++) {
                                        EnemySprite sprite;
                                        (sprite = (EnemySprite) heroes.get(i)).player.status = (byte) sprite.status;
                                        if (sprite.state == 8) {
                                            sprite.setState(0);
                                            sprite.player.currentHp = 1;
                                        }
                                    }
                                    for (int i = 0; i < itemDrops.size; i++) {
                                        Game.addItem(((int[]) itemDrops.get(i))[0], ((int[]) itemDrops.get(i))[1]);
                                    }
                                    messageQueue.clear();
                                    battleWon = true;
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
                                    messageQueue.clear();
                                    heroes.selection = 0;
                                    for (int i = 0; i < heroes.size; i++) {
                                        EnemySprite sprite;
                                        String[] messages = (sprite = (EnemySprite) heroes.get(i)).player.describeUpgrades();
                                        for (int j = 0; j < messages.length; j++) {
                                            if (messages[j] != null) {
                                                if (messageQueue.size == 0) {
                                                    addNameEntry(false, sprite);
                                                }
                                                addTextEntry(false, messages[j], 16777215, 16777215);
                                            }
                                        }
                                        if (messageQueue.size > 0) {
                                            heroes.selection = i;
                                            stage = 4;
                                            elapsedTime = 0L;
                                            return;
                                        }
                                    }
                                    stage = 2;
                                    elapsedTime = 0L;
                                    itemDrops.selection = 0;
                                    break l1;
                                }
                            case 4:
                                {
                                    // Stage 4 rescans from index 0 each time and leaves only after
                                    // a full pass queues no text. It therefore depends on
                                    // describeUpgrades no longer yielding non-null entries for units
                                    // already shown.
                                    if (elapsedTime <= 15 && (elapsedTime <= 5 || !input.isKeyPressed(4128))) {
                                        break l1;
                                    }
                                    messageQueue.clear();
                                    heroes.selection = 0;
                                    for (int i = 0; i < heroes.size; i++) {
                                        EnemySprite sprite;
                                        String[] messages = (sprite = (EnemySprite) heroes.get(i)).player.describeUpgrades();
                                        for (int j = 0; j < messages.length; j++) {
                                            if (messages[j] != null) {
                                                if (messageQueue.size == 0) {
                                                    addNameEntry(false, sprite);
                                                }
                                                addTextEntry(false, messages[j], 16777215, 16777215);
                                            }
                                        }
                                        if (messageQueue.size > 0) {
                                            heroes.selection = i;
                                            stage = 4;
                                            elapsedTime = 0L;
                                            return;
                                        }
                                    }
                                    stage = 2;
                                    elapsedTime = 0L;
                                    itemDrops.selection = 0;
                                    break l1;
                                }
                            default:
                                break l1;
                        }
                        // This is reached after stage 0 advances and after a partial reward page.
                        // Clearing the queue lets the next stage or page queue its text.
                        messageQueue.clear();
                        break;
                    }
                // Teardown order: endBattle first, then the static battle state is reset and the
                // next scene is set, so the next update returns early.
                case 4:
                    endBattle();
                    battleEnded = true;
                    battleWon = false;
                    positionsX = null;
                    whiteColor = 16777215;
                    // overlayAlpha starts at 191 and is left at 127 after this teardown.
                    overlayAlpha = 127;
                    phase = 7;
                    Game.nextScene = 36;
                    game.menuCursor = 0;
                    input.reset();
                    break;
                case 5:
                    {
                        // The wait is 5 frames when every unit is in pose 7 and 20 frames
                        // otherwise.
                        int delay = 5;
                        for (int i = 0; i < heroes.size; i++) {
                            if (((EnemySprite) heroes.get(i)).status != 7) {
                                delay = 20;
                                break;
                            }
                        }
                        // The steps keyed to exact elapsedTime values 1 and 3 run at most once per
                        // pass through this phase, because elapsedTime only increases until it is
                        // reset.
                        if (elapsedTime == 1L) {
                            messageQueue.clear();
                            addTextEntry(false, "\u6211\u65b9\u884c\u52a8", 16777215, 16777215);
                            for (int i = 0; i < monsters.size; i++) {
                                BattleActor actor;
                                (actor = (BattleActor) monsters.get(i)).phase = 0;
                                actor.turnDone = false;
                            }
                            menuState = 5;
                            resetUnitFlags(heroes);
                            markActiveUnits();
                            advanceAllEffects();
                            break;
                        }
                        if (elapsedTime == 3L) {
                            for (int i = 0; i < monsters.size; i++) {
                                BattleActor actor;
                                // Only special actors with typeId 3006 or higher choose their
                                // action here; energy 0 turns them to stone instead.
                                if ((actor = (BattleActor) monsters.get(i)).scripted && actor.actor.id >= 3006) {
                                    if (actor.countdown == 0) {
                                        messageQueue.clear();
                                        Game.dialogWindow.showMessage(new StringBuffer().append(actor.actor.monsterName)
                                                .append("\u53d8\u6210\u4e86\u77f3\u50cf").toString(), 15, true);
                                        actor.defending = true;
                                    } else {
                                        // skills.selection holds the chosen skill's index, and the
                                        // skill id is read from the first slot of that entry.
                                        actor.actor.skillList.selection = pickOtherIndex(actor.actor.skillList);
                                        actor.skillId = ((int[]) actor.actor.skillList.get(actor.actor.skillList.selection))[0];
                                        int targetType;
                                        // A skill of type 1 targets a unit in heroes, and its
                                        // index is stored in targetIndex. Any other type stores
                                        // -1.
                                        if ((targetType = Game.skillTable.getRange(actor.skillId)) == 1) {
                                            actor.fixedTarget = pickActiveIndex();
                                            messageQueue.clear();
                                            Game.dialogWindow.showMessage(new StringBuffer().append(actor.actor.monsterName).append("\u9762\u5411")
                                                    .append(((EnemySprite) heroes.get(actor.fixedTarget)).player.getName()).toString(), 15, true);
                                        } else {
                                            actor.fixedTarget = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // With delay 20, control passes to phase 1 on the frame elapsedTime
                        // reaches 21, and playerTurn turns on so render draws the menus.
                        if (elapsedTime > delay) {
                            phase = 1;
                            for (int i = 0; i < heroes.size; i++) {
                                EnemySprite sprite;
                                (sprite = (EnemySprite) heroes.get(i)).weaponType = Game.equipTable.getPrice(sprite.player.equipment[0]);
                            }
                            playerTurn = true;
                            elapsedTime = 0L;
                            messageQueue.clear();
                        }
                        break;
                    }
                case 6:
                    {
                        // The wait is 10 frames, or 20 if any monster is not in pose 7 or
                        // any projectile still has motion -16.
                        int delay = 10;
                        for (int i = 0; i < monsters.size; i++) {
                            if (((BattleActor) monsters.get(i)).status != 7) {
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
                            messageQueue.clear();
                            addTextEntry(false, "\u654c\u4eba\u884c\u52a8", 16777215, 16777215);
                            for (int i = 0; i < heroes.size; i++) {
                                EnemySprite sprite;
                                // Units in state 8 keep their acted flag and stepCount; only
                                // units that are not down are made ready.
                                if ((sprite = (EnemySprite) heroes.get(i)).state != 8) {
                                    sprite.turnDone = false;
                                    sprite.phase = 0;
                                    menuState = 5;
                                    heroes.selection = 0;
                                }
                            }
                            resetUnitFlags(monsters);
                            for (int i = 0; i < monsters.size; i++) {
                                advanceStatusEffects((Actor) (BattleActor) monsters.get(i));
                            }
                            break;
                        }
                        if (elapsedTime > delay) {
                            phase = 1;
                            elapsedTime = 0L;
                            // Clearing playerTurn makes render draw nothing for this turn.
                            playerTurn = false;
                        }
                        break;
                    }
                case 7:
                    if (elapsedTime == 1L) {
                        game.startTransition(screenHeight / 20, 0, 0, 0);
                    }
                    // leaveBattle fires once the transition is within 6 steps of its length. It
                    // sets battleEnded, so this phase does not repeat.
                    if (game.transitionStep + 6 > game.transitionLength) {
                        leaveBattle(10);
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
    public final void leaveBattle(int value) {
        elapsedTime = 0L;
        battleEnded = true;
        Game.nextScene = value;
        endBattle();
    }

    /**
     * Draws only while playerTurn is set and no overlay is visible. Menu state 0 draws the target
     * marker, 4 draws the inventory list, and 6 draws the current unit's skills.
     */
    private void render(Graphics graphics) {
        if (Game.isBlocked()) {
            return;
        }
        if (!playerTurn) {
            return;
        }
        switch (menuState) {
            case 0:
                drawCommandCross(graphics);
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
                drawSelectionMenu(((EnemySprite) heroes.get(heroes.selection)).player.skillList, graphics);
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
     * The marker is drawn only for the unit at heroes.selection, and only while its stepCount is
     * 0.
     */
    private void drawCommandCross(Graphics graphics) {
        if (heroes.size <= 0) {
            return;
        }
        EnemySprite sprite;
        if ((sprite = (EnemySprite) heroes.get(heroes.selection)).phase != 0) {
            return;
        }
        // The anchor is half the unit's width left of x and one full height above y.
        int x = sprite.posX - sprite.getFrameWidth(0) / 2;
        int y = sprite.posY - sprite.getFrameHeight(0);
        // the arrow pattern spreads wider as the range grows
        if (sprite.stateTimer >= 1 && sprite.stateTimer < 2) {
            drawArrow(graphics, arrowImage, x - 4, y - 4, 2, false);
            drawArrow(graphics, arrowImage, x + 4, y - 4, 1, false);
            drawArrow(graphics, arrowImage, x + 4, y + 4, 4, false);
            drawArrow(graphics, arrowImage, x - 4, y + 4, 3, false);
            drawArrow(graphics, arrowImage, x, y, 0, false);
            return;
        }
        if (sprite.stateTimer >= 2 && sprite.stateTimer < 3) {
            drawArrow(graphics, arrowImage, x - 10, y + 6, 1, false);
            drawArrow(graphics, arrowImage, x - 6, y - 10, 3, false);
            drawArrow(graphics, arrowImage, x + 10, y - 6, 2, false);
            drawArrow(graphics, arrowImage, x + 6, y + 10, 4, false);
            drawArrow(graphics, arrowImage, x, y, 0, false);
            return;
        }
        // At range 3 or more, small arrows sit 18 pixels out in four directions, and a large arrow
        // marks the current facing.
        if (sprite.stateTimer >= 3) {
            drawArrow(graphics, arrowImage, x, y - 18, 2, false);
            drawArrow(graphics, arrowImage, x - 18, y, 3, false);
            drawArrow(graphics, arrowImage, x + 18, y, 1, false);
            drawArrow(graphics, arrowImage, x, y + 18, 4, false);
            drawArrow(graphics, arrowImage, x, y, 0, false);
            Image image;
            // The grey arrows are used only in autoBattle, when the command differs from
            // scriptChoice and greyArrowImage is set.
            if (autoBattle && sprite.scriptChoice != sprite.cmdIndex) {
                if (this.greyArrowImage != null) {
                    image = this.greyArrowImage;
                } else {
                    image = arrowImage;
                }
            } else {
                image = arrowImage;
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
    private void drawHeroMarker(Graphics graphics, Actor actor) {

        if (Game.isBlocked()) {
            return;
        }

        if (heroes.size <= 0) {
            return;
        }

        // elapsedTime % 4 - 2 runs through -2, -1, 0, 1, so the marker bobs within 3 pixels. At
        // elapsedTime 5 it sits 1 pixel below the base, at 0 it sits 2 below.
        int y = actor.posY - actor.getFrameHeight(0) - 30 - ((int) (elapsedTime % 4L) - 2);
        drawIconAt(graphics, actor.posX, y);
    }
    // 繪製 monsters 中角色頭上的標記
    private void drawMonsterMarker(Graphics graphics, Actor actor) {
        if (monsters.size <= 0) {
            return;
        }

        int x = actor.posX;
        // Same bob as drawHeroMarker, raised by largeRaise (20) for isLarge actors and lowered
        // 15 for unit 3005.
        int y = actor.posY - actor.getFrameHeight(0) - (actor.isLarge ? largeRaise : 0) - 30;

        if (actor.unit.id == 3005) {
            y += 15;
        }

        y = y - ((int) (elapsedTime % 4L) - 2);
        drawMarkerIcon(graphics, x, y);
    }

    // 繪製標記圖示
    private void drawMarkerIcon(Graphics graphics, int x, int y) {

        if (Game.isBlocked()) {
            return;
        }

        // The marker is the 14x19 region at (54, 82) of arrowImage; nothing is drawn until that
        // image is set.
        if (arrowImage != null) {
            Tools.drawImageRegion(graphics, arrowImage, x, y, 54, 82, 14, 19);
        }
    }
    // 繪製標記圖示
    private void drawIconAt(Graphics graphics, int x, int y) {
        if (arrowImage != null) {
            Tools.drawImageRegion(graphics, arrowImage, x, y, 54, 82, 14, 19);
        }
    }

    // 依目前選單狀態處理按鍵
    private void handleMenuInput(KeyInput keys) {
        if (heroes.size <= 0) {
            return;
        }

        // Any monster in status 8 blocks all menu input for this frame.
        for (int i = 0; i < monsters.size; ++i) {
            BattleActor unit = (BattleActor) monsters.get(i);
            if (unit.state == 8) {
                return;
            }
        }

        if (!playerTurn) {
            return;
        }

        // heroes.selection is the index of the creature whose turn it is, and every menu works on
        // that creature.
        EnemySprite creature = (EnemySprite) heroes.get(heroes.selection);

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
                        handleHeroTargetMenu(creature, keys);
                        break;
                    case 3:
                        break;
                    case 4: // 道具清單
                        handleItemMenu(Game.itemList, creature, keys);
                        break;
                    case 5:
                        handleHeroSelectMenu(creature, keys);
                        break;
                    case 6: // 技能清單
                        handleItemMenu(creature.player.skillList, creature, keys);
                        break;
                }
                break;
            case 1:
                // Picks the first enemy still in the turn. Status-8 entries are marked removed on
                // the way. The one found becomes current and opens menuState 5, and waitingFlag
                // sends it back to phase 0.
                for (int i = 0; i < heroes.size; ++i) {
                    Actor actor = (Actor) heroes.get(i);

                    if (actor.state == 8) {
                        actor.turnDone = true;
                        continue;
                    }

                    if (!actor.turnDone) {
                        if (actor.waitingFlag) {
                            actor.phase = 0;
                        }
                        heroes.selection = i;
                        menuState = 5;
                        return;
                    }
                }

                // No actor is left: move to phase 6 and restart elapsedTime from 0.
                phase = 6;
                elapsedTime = 0L;
                break;
            case 2:

                if (monsters.size <= 0) {
                    return;
                }
                dispatchActorUpdate(creature);
                break;
        }
    }



    /**
     * Charges above 1 are spent one at a time and return the actor to phase 0. At 1 or less the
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
            list.selection = --list.selection < 0 ? list.size - 1 : list.selection;
        }else {
            list.selection = --list.selection < 0 ? 0 : list.selection;
        }

        // On a wrap to the last row the window jumps to the final page. With 8 rows and a page of
        // 5 (lastIndex), growStep becomes 7 and marker 3, so rows 3 to 7 show. A list shorter than
        // a page clamps marker to 0.
        if (list.selection == list.size - 1) {
            list.growStep = list.size - 1;
            list.marker = list.growStep - list.lastIndex + 1 > 0 ? list.growStep - list.lastIndex + 1 : 0;
        } else if (list.selection < list.marker) {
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
        list.selection = 0;
    }
    // 右迴轉
    private void moveCursorNext(ObjectList list, boolean flag) {
        if (list.size <= 0) {
            return;
        }

        if (flag){
            list.selection = ++list.selection > list.size - 1 ? 0 : list.selection;
        }else {
            list.selection = ++list.selection > list.size - 1 ? list.size - 1 : list.selection;
        }

        // Landing on row 0 resets the window to the first page with the same height.
        if (list.selection == 0) {
            initPaging(list, list.lastIndex);
        } else if (list.selection > list.growStep) {
            ++list.growStep;
            ++list.marker;
        }
    }

    // 選擇 heroes 清單中的目標
    private void handleHeroTargetMenu(EnemySprite creature, KeyInput keys) {
        if (keys.isKeyPressed(0x20 | 0x40000)) {
            // In autoBattle a confirm moves to menuState 3 only when the choice fits.
            // Single-target mode needs the entry at scriptChoice to be alive.
            if (autoBattle) {
                if (creature.targetCount == 1) {
                    if (((EnemySprite) heroes.get(creature.scriptChoice)).targeted) {
                        scriptCommand = 0;
                        menuState = 3;
                        return;
                    }
                } else if (creature.targetCount > 1) {
                    scriptCommand = 0;
                    menuState = 3;
                }

                return;
            }

            creature.phase = 2;
            creature.stateTimer = 0;
            menuState = 3;
            messageQueue.clear();
            // Only a creature not using an item earns the reward when its action is confirmed here.
            if (!creature.usingItem) {
                this.awardCombatReward(creature);
            }
            return;
        } else if (keys.isKeyPressed(16388)) {
            // Each cursor move clears messageQueue. The block at the end, which runs only while it
            // is empty, then posts the hint for the new choice.
            rotateListLeft(heroes);
            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            rotateListRight(heroes);
            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(8192)) {
            if (autoBattle) {
                return;
            }
            // Back returns to the list the target choice came from: skills for a skill,
            // items for an item use.
            if (!creature.usingItem) {
                menuState = 6;
            } else {
                menuState = 4;
            }

            creature.stateTimer = 0;
            messageQueue.clear();
            return;
        }

        // Single-target mode shows the card of the first living entry, not the one under the
        // cursor. Other modes show an all-target text.
        if (messageQueue.size <= 0) {
            if (creature.targetCount == 1) {
                for (int i = 0; i < heroes.size; i++) {
                    if (((EnemySprite) heroes.get(i)).targeted) {
                        drawSelectedCard((Actor) (EnemySprite) heroes.get(i));
                        break;
                    }
                }
                return;
            }
            this.addTextEntry(false, "全体治疗", 16777215, 16777215);
        }
    }

    // 選擇 monsters 清單中的目標
    private void handleTargetMenu(EnemySprite creature, KeyInput keys) {
        // stateTimer counts frames in this menu, so the first frame after entry ignores keys.
        ++creature.stateTimer;
        if (creature.stateTimer < 2) { // 緩衝時間
            return;
        }

        if (keys.isKeyPressed(0x20 | 0x40000)) {
            if (autoBattle) {
                if (creature.targetCount == 1) {
                    if (((BattleActor) monsters.get(creature.scriptChoice)).targeted) {
                        scriptCommand = 0;
                        menuState = 3;
                        return;
                    }

                    // A wrong pick in autoBattle clears notices before showing the message.
                    notices.clear();
                    this.addTextEntry(true, "选错了", 16777215, 16711680);
                } else if (creature.targetCount > 1) {
                    scriptCommand = 0;
                    menuState = 3;
                }

                return;
            }
            creature.phase = 2;
            creature.stateTimer = 0;
            menuState = 3;
            messageQueue.clear();
            return;
        } else if (keys.isKeyPressed(16388)) {
            rotateListLeft(monsters);
            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            rotateListRight(monsters);
            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(8192)) {
            if (autoBattle) {
                return;
            }

            menuState = 0;
            creature.stateTimer = 0;
            messageQueue.clear();
            return;
        }

        // Only living monsters show their bars while targeting.
        for (int i = 0; i < monsters.size; ++i) {
            BattleActor unit = (BattleActor) monsters.get(i);
            if (unit.targeted) {
                unit.barVisible = true;
                continue;
            }
            unit.barVisible = false;
        }

        if (messageQueue.size <= 0) {
            if (creature.targetCount == 1) {
                for (int i = 0; i < monsters.size; ++i) {
                    if (((BattleActor) monsters.get(i)).targeted) {
                        drawSelectedCard((Actor) (BattleActor) monsters.get(i));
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
        Actor unit = (Actor) list.get(list.selection);

        if (unit.turnDone || unit.state == 8) {
            return nextAvailableIndex(list);
        }
        return list.selection;
    }

    // 往前找上一個未移除且狀態不為 8 的角色
    private int prevAvailableIndex(ObjectList list) {
        moveCursorPrev(list, true);
        Actor unit = (Actor) list.get(list.selection);

        if (unit.turnDone || unit.state == 8) {
            return prevAvailableIndex(list);
        }
        return list.selection;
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
                    messageQueue.clear();
                    return;
                } else if (keys.isKeyPressed(0x100 | 0x20000)) {
                    moveCursorNext(list, true);
                    if (!autoBattle)
                        messageQueue.clear();
                } else if (keys.isKeyPressed(16388)) {
                    moveCursorPrev(list, true);
                    if (!autoBattle)
                        messageQueue.clear();
                } else if (keys.isKeyPressed(0x20 | 0x40000)) {
                    if (list.size <= 0) {
                        return;
                    }

                    // Each list entry is an int[] whose element 0 is the id passed on.
                    int id = ((int[]) list.get(list.selection))[0];

                    // In autoBattle nothing is cast. The press only clears scriptCommand when the
                    // cursor is on the row given by scriptChoice.
                    if (autoBattle) {
                        if (list.selection == creature.scriptChoice) {
                            scriptCommand = 0;
                        }
                        return;
                    }

                    if (menuState == 6) { // 技能
                        assignHeroSkill(creature, id);
                    } else if (menuState == 4) { // 道具
                        useItem(creature, id);
                    }

                    if (!autoBattle)
                        messageQueue.clear();
                    return;
                }
                break;
        }

        // The item hint reads Game.itemList directly, not the list passed in.
        if (messageQueue.size <= 0) {
            if (creature.cmdIndex == 3) {
                if (Game.itemList.size > 0) {

                    int itemId = ((int[]) Game.itemList.get(Game.itemList.selection))[0];

                    this.addTextEntry(false, consumables.getDescription(itemId), 16777215, 16777215);
                    return;
                }
                this.addTextEntry(false, "无可用道具", 16777215, 16777215);

            } else if (creature.cmdIndex == 2) {

                if (creature.player.skillList.size > 0) {

                    int id = ((int[]) creature.player.skillList.get(creature.player.skillList.selection))[0];

                    addElementIcon(Game.skillTable.getElement(id));
                    this.addTextEntry(false, Game.skillTable.getDescription(id), 16777215, 16777215);
                    return;
                }
                this.addTextEntry(false, "无可用技能", 16777215, 16777215);

            }
        }
    }

    // 指令選單
    private void handleCommandMenu(EnemySprite actor, KeyInput keys) {
        // A creature in status 8 drops out of the turn; phase 1 makes the next handleMenuInput
        // pass move on.
        if (actor.state == 8) {
            actor.turnDone = true;
            actor.phase = 1;
        }

        // While the panel is open, stateTimer counts up to 6 and stops there. Keys are read only
        // once it reaches 3, so each reopen ignores keys for 3 frames.
        if (panelOpen) {
            if (actor.stateTimer < 6) {
                ++actor.stateTimer;
            }
        } else {
            // After a confirm closes the panel, the command runs over two passes. This pass resets
            // stateTimer. The next one, with the timer at 0, waits until no monster
            // isActing, then reopens the panel and carries out cmdIndex.
            if (actor.stateTimer > 0) {
                actor.stateTimer = 0;
            } else if (actor.stateTimer == 0) {
                for (int i = 0; i < monsters.size; ++i) {
                    BattleActor unit = (BattleActor) monsters.get(i);

                    if (unit.isActing) {
                        return;
                    }
                }

                panelOpen = true;

                switch (actor.cmdIndex) {
                    // Attack opens the monsters target menu in single-target mode, with its
                    // cursor on row 0.
                    case 0:
                        menuState = 1;
                        actor.actionType = 1;
                        monsters.selection = 0;
                        actor.maxHits = 1;
                        actor.targetCount = 1;
                        markTargets(1, monsters);
                        messageQueue.clear();
                        return;
                    // Defend ends this creature's turn at once; phase 1 makes handleMenuInput
                    // pick the next actor.
                    case 1:
                        actor.turnDone = true;
                        actor.phase = 1;
                        actor.state = 0;
                        actor.defending = true;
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
                messageQueue.clear();
            }
        }

        if (actor.stateTimer < 3) { // 緩衝時間
            return;
        }

        if (keys.isKeyPressed(0x20 | 0x40000)) {
            if (autoBattle) {
                if (actor.cmdIndex == actor.scriptChoice) {
                    actor.turnDone = true;
                    scriptCommand = 0;
                    greyArrowImage = null;
                    menuState = 3;
                }
            } else {
                panelOpen = false;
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
                messageQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            if (actor.cmdIndex == 2) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 4;
            }

            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(0x10 | 0x8000)) {
            if (actor.cmdIndex == 1) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 3;
            }

            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(0x40 | 0x10000)) {
            if (actor.cmdIndex == 3) {
                actor.cmdIndex = 0;
            } else {
                actor.cmdIndex = 1;
            }

            if (!autoBattle)
                messageQueue.clear();
        } else if (keys.isKeyPressed(8192)) {
            if (autoBattle) {
                return;
            }

            // Back from the command menu goes to menuState 5, where the cursor moves between
            // heroes.
            drawSelectedCard((Actor) actor);

            menuState = 5;

            if (!autoBattle)
                messageQueue.clear();
            return;
        }

        if (messageQueue.size <= 0) {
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

    private void handleHeroSelectMenu(EnemySprite creature, KeyInput keys) {
        // The confirm menu waits while any monster is in status 6 or 8 or still has pending
        // damage.
        for (int i = 0; i < monsters.size; i++) {
            BattleActor unit = (BattleActor) monsters.get(i);
            if (unit.state == 8 || unit.state == 6 || unit.pendingDamageTotal != 0) {
                return;
            }
        }

        if (creature.state == 8) {
            creature.turnDone = true;
            creature.phase = 1;
        }

        if (keys.isKeyPressed(16388)) {
            creature.stateTimer = 0;
            heroes.selection = prevAvailableIndex(heroes);
            messageQueue.clear();
        } else if (keys.isKeyPressed(0x100 | 0x20000)) {
            creature.stateTimer = 0;
            nextAvailableIndex(heroes);
            messageQueue.clear();
        } else if (keys.isKeyPressed(0x1020 | 0x40000)) {
            // This key returns to the command menu on its first entry, attack.
            messageQueue.clear();
            menuState = 0;
            creature.cmdIndex = 0;
            creature.stateTimer = 0;
            return;
        }

        if (messageQueue.size <= 0) {
            drawSelectedCard((Actor) (EnemySprite) heroes.get(heroes.selection));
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
                switch (Game.skillTable.getAnimId(actor.skillId)) {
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
                switch (Game.skillTable.getAnimId(actor.skillId)) {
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
                switch (Game.skillTable.getAnimId(actor.skillId)) {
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
private void loadActionEffect(boolean flag, Actor actor) {
    if (actionEffect != null) {
        actionEffect.release();
    }

    if (actor.skillId == 7) {
        Game.loading = true;
        actionEffect = new SpriteSheet(pickEffectPath(flag, actor), 100);
    } else {
        actionEffect = new SpriteSheet(pickEffectPath(flag, actor));
    }

    // Cleared after both branches, so it stays set only during the skill 7 load.
    Game.loading = false;
}

/**
 * Creates a popup sprite at the actor's position (grid position and the
 * icon layer when kind is 2, otherwise the effect animation) and adds it to
 * {@code projectiles} and {@code activeSprites}.
 */
private void spawnCasterEffect(Actor actor, int value, int kind, int y) {

    ImageSprite effectSprite;
    // Kind 2 uses the actor's grid coordinates with the icon layer; other kinds use pixel
    // coordinates with the effect animation.
    if (kind == 2) {
        effectSprite = new ImageSprite(recoverEffect, actor.homeX, actor.homeY + 1);
    } else {
        effectSprite = new ImageSprite(actionEffect, actor.posX, actor.posY + 1);
    }
    effectSprite.playMode = 2;
    effectSprite.setSequence(y, (byte) 2);
    effectSprite.skillId = kind;
    effectSprite.targetIndex = value;
    effectSprite.spriteType = -13;
    if (kind != 2) {
        // Non-grid popups shift by a third of the sequence offsets. An X offset of 30 moves the
        // sprite 10 pixels right.
        effectSprite.posX += effectSprite.getFrameWidth(effectSprite.sequenceId) / 3;
        effectSprite.posY -= effectSprite.getFrameHeight(effectSprite.sequenceId) / 3;
    }
    if (actor.isLarge) {
        effectSprite.posY -= largeRaise;
    }
    effectSprite.useMapOffset = true;
    effectSprite.active = true;
    effectSprite.endY = 0;
    effectSprite.speed = 0;

    // Each popup goes into both projectiles and the shared activeSprites.
    projectiles.add(effectSprite);
    activeSprites.add(effectSprite);
}

/**
 * Creates a popup sprite at the actor's position for the caster's skill.
 * The icon layer is used when the caster is using an item or its skill value is
 * 5, otherwise the effect animation.
 */
private void spawnTargetEffect(Actor actor, int value, Actor caster, int y) {

    ImageSprite effectSprite;
    if (caster.usingItem) {
        effectSprite = new ImageSprite(recoverEffect, actor.posX, actor.posY + 1);
    } else if (Game.skillTable.getKind(caster.skillId) == 5) {
        effectSprite = new ImageSprite(recoverEffect, actor.posX, actor.posY + 1);
    } else {
        effectSprite = new ImageSprite(actionEffect, actor.posX, actor.posY + 1);
    }
    effectSprite.playMode = 2;
    effectSprite.setSequence(y, (byte) 2);
    effectSprite.skillId = caster.skillId;
    effectSprite.targetIndex = value;
    effectSprite.spriteType = -13;
    effectSprite.lastHitFrame = 0;
    effectSprite.endY = 0;
    effectSprite.speed = 0;

    projectiles.add(effectSprite);
    activeSprites.add(effectSprite);
}

/**
 * Creates a popup sprite from the effect animation at the actor's position.
 * Kind 3 uses sequence 0 and is raised by half the actor's height, kind 30
 * uses sequence 1 and kind 4 sequence 3.
 */
private void spawnStrikeEffect(Actor actor, int value, int kind) {
    ImageSprite effectSprite = new ImageSprite(actionEffect, actor.posX, actor.posY + 1);
    effectSprite.playMode = 2;
    effectSprite.setSequence(0, (byte) 2);
    effectSprite.skillId = kind;
    effectSprite.targetIndex = value;
    effectSprite.spriteType = -17;
    if (kind == 3) {
        effectSprite.setSequence(0, (byte) 2);
        effectSprite.posY -= actor.getFrameHeight(actor.sequenceId) / 2;
        effectSprite.useMapOffset = true;
    } else if (kind == 30) {
        effectSprite.setSequence(1, (byte) 2);
    } else if (kind == 4) {
        effectSprite.setSequence(3, (byte) 2);
    }
    effectSprite.endY = 0;
    effectSprite.speed = 0;

    projectiles.add(effectSprite);
    activeSprites.add(effectSprite);
}
/** Dispatches by the creature's skillId. */
private void dispatchActorEvent(EnemySprite actor) {
    // Unlisted skillIds do nothing.
    switch (actor.skillId) {
        case 28:                      updatePlayerTurn(actor); break;
        case 18:                      updateLauncherVolley((Actor) actor); break;
        case 34:                      updateRangedTurn(actor); break;
        case 24:                      updateWaveRain(actor); break;
        case 6:                       stepMagicTurn(actor); break;
        case 20:                      updateAttacker(actor); break;
    }
}

    /**
     * Each turn routine is called once per frame. It counts attacker.timer from 1, runs setup at frame
     * 6, updates the pieces of the attack, and returns the attacker to state 1 when the turn ends.
     */

    // Spawns one piece of the type 18 attack; kind picks which piece.
    private void spawnVolleyPiece(Actor attacker, Actor target, SpriteSheet map, int kind, int x, int y, int offsetY, boolean dealsDamage, boolean isLast) {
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
                            b.ownerIndex = heroes.indexOf(attacker);
                            b.spriteType = -15;
                            b.playMode = 2;
                            b.setSequence(0, (byte) 2);
                            b.kind = kind;
                            projectiles.add(b);
                            activeSprites.add(b);
                            return;
                        }
                    case 1:
                        {
                            ImageSprite b = new ImageSprite(map, attacker.posX + 8, attacker.posY - attacker.getFrameHeight(attacker.sequenceId));
                            b.homeX = attacker.posX + 8;
                            b.homeY = attacker.homeY + 1;
                            b.followTarget = true;
                            b.finished = true;
                            // The landing height sits half the part height of sprite 3 below
                            // arenaTop.
                            b.targetY = arenaTop + b.getFrameHeight(3) / 2;
                            b.playMode = 0;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = heroes.indexOf(attacker);
                            b.setSequence(1, (byte) 0);
                            b.spriteType = -15;
                            // Example: posY 150, targetY 100 gives velocityY -5. The piece moves only
                            // while posY + velocityY stays above targetY, then snaps to it. A gap under
                            // 10 gives velocityY 0, and it moves once velocityY starts dropping every other
                            // frame.
                            b.velocityY = -(b.posY - b.targetY) / 10;
                            b.kind = kind;
                            projectiles.add(b);
                            activeSprites.add(b);
                            return;
                        }
                    case 2:
                        {
                            ImageSprite b = new ImageSprite(map, x, y);
                            b.homeX = target.homeX;
                            b.homeY = attacker.homeY + 1;
                            // In kinds 2 and 3, visible marks the last shot of the volley and
                            // finished marks whether it deals damage. updateLauncherVolley reads both
                            // flags back.
                            b.visible = isLast;
                            b.finished = dealsDamage;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = heroes.indexOf(target);
                            b.playMode = 3;
                            if (attacker.isHero) {
                                b.setSequence(4, (byte) 3);
                            } else {
                                b.setSequence(10, (byte) 3);
                            }
                            b.spriteType = -15;
                            b.kind = kind;
                            if (attacker.isHero) {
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
                            activeSprites.add(b);
                            return;
                        }
                    case 3:
                        {
                            ImageSprite b = new ImageSprite(map, x, y);
                            b.homeY = y;
                            b.visible = isLast;
                            b.skillId = attacker.skillId;
                            b.ownerIndex = heroes.indexOf(target);
                            b.playMode = 2;
                            b.setSequence(5, (byte) 2);
                            b.finished = dealsDamage;
                            b.spriteType = -15;
                            b.kind = kind;
                            projectiles.add(b);
                            activeSprites.add(b);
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
        for (int y = 0; y < monsters.size; y++) {
            if (((BattleActor) monsters.get(y)).targeted) {
                target = (BattleActor) monsters.get(y);
                break;
            }
        }
        attacker.stepCount++;
        animateUnit(attacker);
        // Frame 6 is the single setup frame. It returns early, so the bullet loop first runs on
        // frame 7.
        if (attacker.stepCount == 6) {
            attacker.sheet.release();
            attacker.sheetReleased = true;
            resetHitCounts(monsters);
            loadActionEffect(false, attacker);
            awardCombatReward(attacker);
            // The mp cost is looked up again on each attack from skill and level. mpLossTotal starts
            // equal to it.
            attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
            attacker.mpLossTotal = attacker.mpLossPending;
            ImageSprite hit = new ImageSprite(this.actionEffect, attacker.posX, attacker.posY);
            hit.skillId = attacker.skillId;
            hit.playMode = 2;
            hit.setSequence(0, (byte) 2);
            hit.finished = true;
            this.projectiles.add(hit);
            activeSprites.add(hit);
            return;
        }
        if (attacker.stepCount > 6) {
            for (int x = 0; x < this.projectiles.size; x++) {
                ImageSprite b = (ImageSprite) this.projectiles.get(x);
                if (b.skillId == attacker.skillId) {
                    if (b.finished) {
                        if (b.isFinished()) {
                            b.setState(11);
                            // A unit must be selected by this point, since the second hit is
                            // placed at target.
                            ImageSprite secondHit = new ImageSprite(this.actionEffect, target.posX + target.getFrameWidth(target.sequenceId), target.posY + 1);
                            secondHit.skillId = attacker.skillId;
                            // targets with id 3005 get the second hit half a width further back
                            if (target.actor.id == 3005) {
                                secondHit.posX = secondHit.posX - target.getFrameWidth(target.sequenceId) / 2;
                            }
                            secondHit.playMode = 2;
                            secondHit.setSequence(1, (byte) 2);
                            secondHit.finished = false;
                            this.projectiles.add(secondHit);
                            activeSprites.add(secondHit);
                        }
                    } else {
                        if (b.getSubpartCount() > 0 && !hasHitFlag(b)) {
                            startHitFlash(false);
                            this.hitFlash = 4;
                        }
                        // Damage is capped at maxHits per target. Example with maxHits 3: hits 0
                        // and 1 pass (true, false), and hit 2 passes (false, true).
                        if (canHitTarget(b, target) && b.lastHitFrame != b.frameIndex) {
                            if (target.hitCount < attacker.maxHits) {
                                if (target.hitCount == attacker.maxHits - 1) {
                                    queueAttack(attacker, target, false, true);
                                } else {
                                    queueAttack(attacker, target, true, false);
                                }
                                if (!shaking) {
                                    startShake(0, 1, 6, false);
                                }
                                target.hitCount++;
                            }
                        }
                        if (b.isFinished()) {
                            attacker.roundDone = true;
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
            if (attacker.roundDone && attacker.stepCount > 70) {
                releaseEffectLayer();
                attacker.sheet.load(attacker.player.spritePath, 0);
                attacker.sheetReleased = false;
                if (target != null) {
                    target.lastHitFrame = 0;
                    BattleActor.blocking = false;
                    target.triggered = false;
                    target.roundDone = false;
                }
                EnemySprite.blocking = false;
                attacker.lastHitFrame = 0;
                resetPosition(attacker);
                attacker.setState(0);
                attacker.playMode = 0;
                attacker.phase = 1;
                attacker.stepCount = 0;
                if (attacker.comboPending) {
                    attacker.comboPending = false;
                    attacker.comboCount = 0;
                }
                // Every finished turn sets menuState to 5. In autoBattle, scriptCommand also goes
                // back to 0.
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.scriptCommand = 0;
                }
                // messageQueue is static, so clearing it affects every scene.
                messageQueue.clear();
            }
        }
    }

    // Attack of either side that drops a launcher which fires a volley of shots at the selected target.
    private void updateLauncherVolley(Actor attacker) {
        if (Game.isBlocked()) {
            return;
        }
        Actor t = null;
        // A left-facing attacker targets the selected monster. Otherwise it targets the
        // selected hero. A target must be selected before frame 7.
        if (attacker.isHero) {
            for (int u = 0; u < this.monsters.size; u++) {
                if (((BattleActor) this.monsters.get(u)).targeted) {
                    t = (BattleActor) this.monsters.get(u);
                    break;
                }
            }
        } else {
            for (int u = 0; u < this.heroes.size; u++) {
                if (((EnemySprite) this.heroes.get(u)).targeted) {
                    t = (EnemySprite) this.heroes.get(u);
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
            resetHitCounts(monsters);
            loadActionEffect(false, attacker);
            spawnVolleyPiece(attacker, t, actionEffect, 0, attacker.posX, attacker.posY, 0, false, false);
            spawnVolleyPiece(attacker, t, actionEffect, 1, attacker.posX, attacker.posY, 0, false, false);
            attacker.playMode = 1;
            attacker.setState(4);
            // Only reached when facing left, so a left-facing attacker must be a Creature or the
            // cast throws.
            if (attacker.isHero) {
                awardCombatReward((EnemySprite) attacker);
            }
            attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
            attacker.mpLossTotal = attacker.mpLossPending;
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
                                bullet.setState(11);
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
                                        if (attacker.isHero) {
                                            bullet.setSequence(2, (byte) 1);
                                        } else {
                                            bullet.setSequence(8, (byte) 1);
                                        }
                                        bullet.homeY = attacker.homeY + 1;
                                        bullet.stepCount = 0;
                                        bullet.landed = true;
                                    }
                                }
                                // Keeps the attacker's frameIndex at 2 or below while the launcher
                                // is still descending.
                                if (attacker.frameIndex > 2) {
                                    attacker.frameIndex = 2;
                                }
                            } else if (bullet.sequenceId == 2 || bullet.sequenceId == 8) {
                                if (bullet.isFinished()) {
                                    bullet.stepCount++;
                                    // The flash starts only on the first finished frame, and only
                                    // when no flash is already running (mode 0).
                                    if (bullet.stepCount == 1 && this.hitFlash == 0) {
                                        this.hitFlash = 6;
                                    }
                                    if (bullet.stepCount > 4) {
                                        bullet.homeY = attacker.homeY + 1;
                                        bullet.playMode = 0;
                                        if (attacker.isHero) {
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
                                offset = (bullet.stepCount % 3 - 1) * (bullet.getFrameHeight(bullet.sequenceId) / 4);
                                boolean finished = false;
                                if (t.hitCount < attacker.maxHits) {
                                    // A shot deals damage only when the timer's parity matches a
                                    // random 0 or 1. Only damaging shots raise t.hitCount in case
                                    // 3, so how long the volley lasts depends on these draws.
                                    if (bullet.stepCount % 2 == Tools.randomRange(0, 1)) {
                                        finished = true;
                                    }
                                    if (attacker.isHero) {
                                        // Each shot leaves a third of the launcher's width ahead
                                        // of it, on the side the attacker faces.
                                        spawnVolleyPiece(attacker, t, actionEffect, 2, bullet.posX - bullet.getFrameWidth(bullet.sequenceId) / 3, bullet.posY - offset, offset, finished, false);
                                    } else {
                                        spawnVolleyPiece(attacker, t, actionEffect, 2, bullet.posX + bullet.getFrameWidth(bullet.sequenceId) / 3, bullet.posY - offset, offset, finished, false);
                                    }
                                } else {
                                    // When the hit count is used up, the launcher moves to frame
                                    // 11 and fires one more shot marked as last. Its impact is the
                                    // only thing that sets attacker.done, so the turn cannot end
                                    // without it.
                                    bullet.setState(11);
                                    if (attacker.isHero) {
                                        spawnVolleyPiece(attacker, t, actionEffect, 2, bullet.posX - bullet.getFrameWidth(bullet.sequenceId) / 3, bullet.posY - offset, offset, false, true);
                                    } else {
                                        spawnVolleyPiece(attacker, t, actionEffect, 2, bullet.posX + bullet.getFrameWidth(bullet.sequenceId) / 3, bullet.posY - offset, offset, false, true);
                                    }
                                }
                            }
                            break;
                        case 2: {
                            // shot in flight; turns into an impact once it reaches the target
                            bullet.posX += bullet.velocityX;
                            bullet.posY += bullet.velocityY;
                            // Impact triggers once the shot passes a quarter of the target's part
                            // height above t.homeY. The impact is placed 10 right and 10 up from
                            // the shot.
                            if (bullet.posY > t.homeY - t.getFrameHeight(t.sequenceId) / 4) {
                                spawnVolleyPiece(attacker, t, actionEffect, 3, bullet.posX + 10, bullet.posY - 10, 0, bullet.finished, bullet.visible);
                                bullet.playMode = 2;
                                bullet.setState(11);
                            }
                            break;
                        }
                        case 3: {
                            // impact
                            if (bullet.isFinished()) {
                                bullet.playMode = 2;
                                bullet.nextFrame = 11;
                                if (bullet.visible) {
                                    attacker.roundDone = true;
                                }
                            }
                            if (canHitTarget(bullet, t) && bullet.lastHitFrame != bullet.frameIndex) {
                                if (!shaking)
                                    startShake(0, 1, 24, false);
                                // Shots that do not deal damage still shake the screen but leave
                                // hitCount unchanged. lastHitFrame is updated only here, so each
                                // frame change gives at most one damage.
                                if (bullet.finished && t.hitCount < attacker.maxHits) {
                                    bullet.lastHitFrame = bullet.frameIndex;
                                    queueAttack(attacker, t, true, true);
                                    t.hitCount++;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            if (attacker.stepCount > 40 && attacker.roundDone) {
                resetPosition(attacker);
                continuousShake = false;
                resetPosition(attacker);
                attacker.setState(0);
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
                    this.scriptCommand = 0;
                }
                messageQueue.clear();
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
        for (int s = 0; s < this.monsters.size; s++) {
            if (((BattleActor) this.monsters.get(s)).targeted) {
                t = (BattleActor) this.monsters.get(s);
                break;
            }
        }
        // nothing to hit: jump straight past the attack frames
        if (t == null) {
            attacker.stepCount = 41;
        }
        if (attacker.stepCount == 6) {
            resetHitCounts(monsters);
            loadActionEffect(false, attacker);
            awardCombatReward(attacker);
            attacker.roundDone = false;
            attacker.triggered = false;
            attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
            attacker.mpLossTotal = attacker.mpLossPending;
            // Shifts the attacker 2 left for the throw. resetPosition undoes this when the turn
            // ends.
            attacker.posX -= 2;
            ImageSprite b = new ImageSprite(this.actionEffect, attacker.posX, attacker.posY + 1);
            b.posX = attacker.posX - attacker.getFrameWidth(attacker.sequenceId) / 2;
            b.posY = attacker.posY;
            b.finished = true;
            b.skillId = attacker.skillId;
            b.playMode = 1;
            b.setSequence(0, (byte) 1);
            b.spriteType = -15;
            activeSprites.add(b);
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
                            if (!attacker.triggered && b.lastHitFrame != b.frameIndex && hasHitFlag(b)) {
                                b.lastHitFrame = b.frameIndex;
                                attacker.triggered = true;
                                t.triggered = true;
                                ech = new ImageSprite(this.actionEffect, t.posX, t.posY);
                                ech.playMode = 2;
                                ech.setSequence(1, (byte) 2);
                                ech.skillId = attacker.skillId;
                                ech.spriteType = -15;
                                this.projectiles.add(ech);
                                activeSprites.add(ech);
                                theBull = new ImageSprite(this.actionEffect, t.posX, t.posY);
                                theBull.playMode = 0;
                                theBull.setSequence(2, (byte) 0);
                                theBull.skillId = attacker.skillId;
                                theBull.spriteType = -15;
                                this.projectiles.add(theBull);
                                activeSprites.add(theBull);
                            }
                            if (b.getSubpartCount() > 0 && !hasHitFlag(b) && this.hitFlash == 0) {
                                this.hitFlash = 6;
                            }
                        } else if (attacker.triggered) {
                            if (b.getSubpartCount() > 0 && !hasHitFlag(b) && this.hitFlash == 0) {
                                this.hitFlash = 6;
                            }
                            // When any follow-up piece finishes, every type 34 piece jumps to
                            // frame 11 and the attack counts as done.
                            if (b.isFinished()) {
                                attacker.roundDone = true;
                                for (int x = 0; x < this.projectiles.size; x++) {
                                    ech = (ImageSprite) this.projectiles.get(x);
                                    if (ech.skillId == 34) {
                                        ech.setState(11);
                                    }
                                }
                            }
                            // Each frame change gives at most one damage, capped by maxHits.
                            if (hasHitFlag(b) && b.lastHitFrame != b.frameIndex) {
                                b.lastHitFrame = b.frameIndex;
                                if (t.hitCount < attacker.maxHits) {
                                    queueAttack(attacker, t, true, true);
                                    t.hitCount++;
                                    if (!shaking)
                                        startShake(0, 1, 24, false);
                                }
                            }
                        }
                }
            }
            if (attacker.stepCount > 40 && attacker.roundDone) {
                if (t != null) {
                    t.lastHitFrame = 0;
                    BattleActor.blocking = false;
                    t.triggered = false;
                    t.roundDone = false;
                }
                EnemySprite.blocking = false;
                if (attacker.comboPending) {
                    attacker.comboPending = false;
                    attacker.comboCount = 0;
                }
                attacker.lastHitFrame = 0;
                resetPosition(attacker);
                attacker.setState(0);
                attacker.playMode = 0;
                attacker.phase = 1;
                attacker.stepCount = 0;
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.scriptCommand = 0;
                }
                messageQueue.clear();
                releaseEffectLayer();
            }
        }
    }

    // Player attack with a type 24 bullet that sets off a wave and a rain of effects hitting all selected units.
    private void updateWaveRain(EnemySprite attacker) {
        attacker.stepCount++;
        animateUnit(attacker);
        if (attacker.stepCount == 6) {
            // Both lists are cleared of hit counts before the damage step.
            resetHitCounts(heroes);
            resetHitCounts(monsters);
            loadActionEffect(false, attacker);
            attacker.playMode = 1;
            attacker.setState(4);
            attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
            attacker.mpLossTotal = attacker.mpLossPending;
            awardCombatReward(attacker);
            attacker.lastHitFrame = 0;
            return;
        } else if (attacker.stepCount > 6) {
            // The attacker's own hit frame spawns the launch piece once, guarded by triggered. It
            // starts four part heights below arenaTop.
            if (!attacker.triggered && hasHitFlag(attacker) && attacker.lastHitFrame != attacker.frameIndex) {
                attacker.lastHitFrame = attacker.frameIndex;
                ImageSprite launcher = new ImageSprite(this.actionEffect, attacker.homeX - attacker.getFrameWidth(attacker.sequenceId), attacker.homeY + 1);
                launcher.posY = this.arenaTop + launcher.getFrameHeight(launcher.sequenceId) * 4;
                launcher.followTarget = true;
                launcher.finished = true;
                launcher.skillId = attacker.skillId;
                launcher.spriteType = 4;
                launcher.playMode = 1;
                launcher.setSequence(0, (byte) 1);
                this.projectiles.add(launcher);
                activeSprites.add(launcher);
                attacker.triggered = true;
            }
            for (int h = 0; h < this.projectiles.size; h++) {
                ImageSprite b = (ImageSprite) this.projectiles.get(h);
                // Only bullets owned by type 24 are handled, so this turn acts only when
                // attacker.type is 24.
                if (b.skillId == 24) {
                    if (b.finished) {
                        if (b.getSubpartCount() > 0) {
                            startHitFlash(false);
                        }
                        // b.triggered limits the wave to one spawn per launch piece.
                        if (hasHitFlag(b) && !b.triggered) {
                            b.triggered = true;
                            ImageSprite wave = new ImageSprite(this.actionEffect, screenWidth / 4, this.arenaTop);
                            // Example: arenaTop 40 and bottomY 120 put the wave at y 80 +
                            // 70 = 150.
                            wave.posY = (bottomY + this.arenaTop) / 2 + 70;
                            wave.followTarget = true;
                            wave.playMode = 2;
                            wave.setSequence(1, (byte) 2);
                            wave.skillId = attacker.skillId;
                            wave.spriteType = 4;
                            wave.variant = 1;
                            this.projectiles.add(wave);
                            activeSprites.add(wave);
                            startShake(0, 1, 6, true);
                            continuousShake = true;
                        }
                    } else {
                        switch (b.variant) {
                            case 1: {
                                if (hasHitFlag(b)) {
                                    // One burst pair spawns per change of the wave's frameIndex.
                                    if (b.lastHitFrame != b.frameIndex) {
                                        b.lastHitFrame = b.frameIndex;
                                        ImageSprite burst = new ImageSprite(this.actionEffect, b.posX, bottomY + 1);
                                        burst.posY = b.posY;
                                        burst.followTarget = true;
                                        burst.skillId = b.skillId;
                                        burst.spriteType = 4;
                                        burst.skillId = attacker.skillId;
                                        burst.playMode = 0;
                                        burst.setSequence(2, (byte) 0);
                                        burst.variant = 2;
                                        this.projectiles.add(burst);
                                        activeSprites.add(burst);
                                        burst = new ImageSprite(this.actionEffect, b.posX, bottomY + 2);
                                        // Example: arenaTop 40 and bottomY 120 put this
                                        // burst at y 60, a quarter of the way between the two.
                                        burst.posY = this.arenaTop + (bottomY - this.arenaTop) / 4;
                                        burst.followTarget = true;
                                        burst.spriteType = 4;
                                        burst.skillId = attacker.skillId;
                                        burst.variant = 3;
                                        burst.playMode = 0;
                                        burst.setSequence(2, (byte) 0);
                                        this.projectiles.add(burst);
                                        activeSprites.add(burst);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                b.stepCount++;
                                if (!b.roundDone) {
                                    // scatter effects over the area every other frame
                                    if (b.stepCount % 2 == 0) {
                                        // The scatter area widens after the first frames. Example
                                        // with posX 64: at timer 2, left is 32 and x falls in
                                        // 42..77; at timer 6, left is 11 and x falls in 21..97. y
                                        // runs from arenaTop down to bottomY - 25.
                                        int spread = b.stepCount < 4 ? 65 : 106;
                                        int height = bottomY - this.arenaTop - 25;
                                        int left = b.posX - spread / 2;
                                        int top = this.arenaTop;
                                        spawnEffect(Tools.randomRange(left + 10, left + spread - 20), Tools.randomRange(top, top + height), bottomY + 3, true);
                                    }
                                    // After 31 frames, b.timer is set back to 4, so the damage
                                    // step below runs when it passes 8. That is 5 frames later: 5,
                                    // 6, 7, 8, 9.
                                    if (b.stepCount > 30) {
                                        b.roundDone = true;
                                        b.stepCount = 4;
                                        // Turns the battle flag back on, after it was switched off
                                        // while the launch piece showed frames.
                                        startHitFlash(true);
                                        continuousShake = false;
                                        break;
                                    }
                                } else if (b.stepCount > 8) {
                                    // Every selected unit takes damage here. Unlike the other
                                    // turns, hitCount and maxHits are not checked.
                                    for (int s = 0; s < this.monsters.size; s++) {
                                        BattleActor t = (BattleActor) this.monsters.get(s);
                                        if (t.targeted) {
                                            queueAttack(attacker, t, true, true);
                                        }
                                    }
                                    attacker.roundDone = true;
                                    for (int x = 0; x < this.projectiles.size; x++) {
                                        ImageSprite ea = (ImageSprite) this.projectiles.get(x);
                                        if (ea.skillId == 24) {
                                            ea.setState(11);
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
                                b.roundDone = true;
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
            if (attacker.roundDone) {
                EnemySprite.blocking = false;
                attacker.lastHitFrame = 0;
                resetPosition(attacker);
                attacker.setState(0);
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
                    this.scriptCommand = 0;
                }
                messageQueue.clear();
                // The effect layer is released only if no remaining projectile has this attacker's
                // type, as in updateLauncherVolley.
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
     * Runs the per-step battle animation of each kind of unit action. Each updateX method is called
     * once per step, advances unit.stepCount, and at the end of the action returns the unit to its
     * idle state (step 0, playMode 0, phase 1) and clears messageQueue.
     */

    /**
     * Draws stacked bars under the unit, widening after step 4 and growing each step once the
     * unit's round is done. With roundDone at step 5, w = 106 + 40 = 146 and h gains 5.
     */
    private void drawSelector(Graphics g, Actor unit) {
        int w = unit.stepCount >= 4 ? 106 : 65;
        int h = bottomY - arenaTop - 25;
        if (unit.roundDone) {
            w += 8 * unit.stepCount;
            h += unit.stepCount;
        }
        int baseX = unit.posX - w / 2;
        int baseY = arenaTop;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw stacked colored layers.
        for (int i = 0; i < selectorColors.length - 1; i++) {
            int barH = h + 2 * i + 1;
            int barW = w - 8 * i;
            g.setColor(selectorColors[i + (unit.stepCount % 2)]);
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
     * first alive monster. Later steps resolve the chain of bullets.
     */
    private void updateAttacker(EnemySprite attacker) {
        attacker.stepCount++;
        BattleActor target = null;
        for (int i = 0; i < monsters.size; i++) {
            BattleActor u = (BattleActor) monsters.get(i);
            if (u.targeted) {
                target = u;
                break;
            }
        }

        if (attacker.stepCount == 1) {
            animateUnit(attacker);
            return;
        }

        if (attacker.stepCount == 6) {
            attacker.lastHitFrame = 0;
            target.lastHitFrame = 0;
            attacker.sheet.release();
            attacker.sheetReleased = true;
            loadActionEffect(false, attacker);
            attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
            attacker.mpLossTotal = attacker.mpLossPending;
            awardCombatReward(attacker);
            // Starts at the target's horizontal centre, 5 pixels above target.posY + 1.
            ImageSprite b = new ImageSprite(actionEffect, target.posX + target.getFrameWidth(0) / 2, target.posY + 1);
            b.posY = b.posY - 5;
            b.visible = true;
            b.playMode = 1;
            b.setSequence(0 , (byte) 1);
            b.skillId = attacker.skillId;
            b.isHero = true;
            b.finished = true;
            projectiles.add(b);
            activeSprites.add(b);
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
            if (b.isHero) {
                // b.triggered latches so the follow-up bullet and startHitFlash happen once per hero bullet.
                if (b.isOnLastFrame() && !b.triggered) {
                    b.triggered = true;
                    ImageSprite sub = new ImageSprite(actionEffect, target.homeX, target.homeY + 1);
                    sub.playMode = 0;
                    sub.setSequence(1, (byte) 0);
                    sub.skillId = attacker.skillId;
                    sub.isHero = false;
                    sub.finished = true;
                    projectiles.add(sub);
                    activeSprites.add(sub);
                    p.lastHitFrame = 0;
                    startHitFlash(false);
                }
                continue;
            }
            if (b.finished) {
                // lastHitFrame keeps each bullet animation frame to one effect. The target is
                // knocked 2 left and 4 up per frame until it is 24 above its anchor. After that a
                // single damaging bullet is spawned.
                if (hasHitFlag(b) && p.lastHitFrame != b.frameIndex) {
                    p.lastHitFrame = b.frameIndex;
                    if (p.posY > p.homeY - 24) {
                        p.posX -= 2;
                        p.posY -= 4;
                    } else if (!b.triggered) {
                        b.triggered = true;
                        ImageSprite next = new ImageSprite(actionEffect, target.homeX, target.homeY + 1);
                        next.visible = true;
                        next.posX = p.posX;
                        next.posY = p.posY;
                        next.playMode = 2;
                        next.setSequence(2, (byte) 2);
                        next.skillId = attacker.skillId;
                        next.isHero = false;
                        next.finished = false;
                        ImageSprite.blocking = true;
                        p.lastHitFrame = 0;
                        projectiles.add(next);
                        activeSprites.add(next);
                    }
                }
            } else {
                if (hasHitFlag(b) && p.lastHitFrame != b.frameIndex) {
                    p.lastHitFrame = b.frameIndex;
                    // Damage per target is capped at attacker.maxHits for the whole action.
                    if (p.hitCount < attacker.maxHits) {
                        if (p.hitCount == attacker.maxHits - 1) {
                        }
                        queueAttack(attacker, target, true, false);
                        p.hitCount = p.hitCount + 1;
                    }
                }
                // When a damaging bullet finishes, every bullet of this attacker is sent to frame
                // 11.
                if (b.isFinished()) {
                    attacker.roundDone = true;
                    for (int j = 0; j < projectiles.size; j++) {
                        ImageSprite other = (ImageSprite) projectiles.get(j);
                        if (other.skillId == attacker.skillId) {
                            other.setState(11);
                        }
                    }
                }
            }
        }

        // The action ends only after the round is done and more than 40 steps have passed.
        if (!attacker.roundDone || attacker.stepCount <= 40) {
            return;
        }

        // Pending damage is folded into the total before the target is reset.
        if (p.pendingDamage != 0) {
            p.pendingHit += p.pendingDamage;
            p.pendingDamage = 0;
        }
        releaseEffectLayer();
        attacker.sheet.load(attacker.player.spritePath, 0);
        attacker.sheetReleased = false;
        resetPosition(target);
        if (target != null) {
            target.lastHitFrame = 0;
            BattleActor.blocking = false;
            target.triggered = false;
            target.roundDone = false;
        }
        EnemySprite.blocking = false;
        if (attacker.comboPending) {
            attacker.comboPending = false;
            attacker.comboCount = 0;
        }
        attacker.lastHitFrame = 0;
        resetPosition(attacker);
        attacker.setState(0);
        attacker.playMode = 0;
        attacker.phase = 1;
        attacker.stepCount = 0;
        menuState = 5;
        consumeCharge(attacker);
        if (autoBattle) {
            scriptCommand = 0;
        }
        messageQueue.clear();
    }

    private void updateCaster(BattleActor unit) {
        // Last step of the entry phase. For example, an entryPath of 9 values gives 6 + 4 - 1 = 9.
        int bulletEnd = 6 + (entryPath.length - 1) / 2 - 1;
        unit.stepCount++;
        animateUnit(unit);

        if (unit.stepCount == 6) {
            resetHitCounts(heroes);
            loadActionEffect(false, unit);
            markTargets(5, heroes);
            // Two hidden bullets start at the first two (x, y) pairs of entryPath, using indices 0
            // to 3.
            for (int i = 0; i < 2; i++) {
                ImageSprite bullet = new ImageSprite(actionEffect, entryPath[0 + i * 2], entryPath[1 + i * 2]);
                bullet.visible = false;
                bullet.skillId = unit.skillId;
                bullet.spriteType = -15;
                bullet.playMode = 3;
                bullet.setSequence(i == 1 ? 0 : 1, (byte) 3);
                projectiles.add(bullet);
                activeSprites.add(bullet);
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
                        bullet.lifetime = 0;
                        bullet.setState(11);
                    }
                }
                if (!shaking) {
                    startShake(0, 1, 6, true);
                }
            }
            if (unit.stepCount < exitPath.length / 2 + bulletEnd + 3) {
                int idx = unit.stepCount - bulletEnd;
                // One exit bullet is spawned per step, one (x, y) pair at a time. Only the bullet
                // on the final pair is flagged finished, and it is the one that ends the round.
                if (idx * 2 < exitPath.length - 1) {
                    ImageSprite bullet = new ImageSprite(actionEffect, exitPath[idx * 2], exitPath[idx * 2 + 1]);
                    bullet.visible = false;
                    bullet.skillId = unit.skillId;
                    bullet.spriteType = -15;
                    bullet.playMode = 2;
                    bullet.setSequence(2, (byte) 2);
                    bullet.lastHitFrame = 0;
                    // Marked hit so the damage loop below considers it.
                    bullet.triggered = true;
                    if (idx * 2 == exitPath.length - 2) {
                        bullet.finished = true;
                    }
                    projectiles.add(bullet);
                    activeSprites.add(bullet);
                }
            }
            for (int i = 0; i < projectiles.size; i++) {
                ImageSprite bullet = (ImageSprite) projectiles.get(i);
                if (bullet.skillId == 32 && bullet.isFinished()) {
                    bullet.setState(11);
                    if (bullet.finished) {
                        unit.roundDone = true;
                    }
                }
            }
        }

        // Each enemy takes at most one hit per bullet frame, up to unit.maxHits in total.
        for (int ei = 0; ei < heroes.size; ei++) {
            EnemySprite etTarget = (EnemySprite) heroes.get(ei);
            for (int i = 0; i < projectiles.size; i++) {
                ImageSprite bullet = (ImageSprite) projectiles.get(i);
                if (bullet.skillId != 32 || !bullet.triggered) {
                    continue;
                }
                if (etTarget.lastHitFrame == bullet.frameIndex) {
                    continue;
                }
                if (canHitTarget(bullet, etTarget)) {
                    etTarget.lastHitFrame = bullet.frameIndex;
                    if (etTarget.hitCount < unit.maxHits) {
                        applyDirectDamage(unit, etTarget, true);
                        etTarget.hitCount = etTarget.hitCount + 1;
                    }
                }
            }
        }

        // roundDone can only be set up to step 30, so the earliest end is step 32.
        if (unit.stepCount > 31 && unit.roundDone) {
            shakeX = 0;
            shakeY = 0;
            releaseEffectLayer();
            resetPosition(unit);
            unit.setState(0);
            unit.playMode = 0;
            unit.phase = 1;
            unit.stepCount = 0;
            unit.turnDone = true;
            resetHitCounts(heroes);
            messageQueue.clear();
            if (autoBattle) {
                scriptCommand = 0;
            }
        }
    }

    private void updateShotVolley(Actor unit) {
        unit.stepCount++;
        animateUnit(unit);

        // Hit counts are cleared in both lists because either side can be the target.
        if (unit.stepCount == 6) {
            loadActionEffect(false, unit);
            resetHitCounts(heroes);
            resetHitCounts(monsters);
            if (unit.isHero) {
                unit.mpLossPending = Game.skillTable.getMpCost(unit.skillId, unit.skillLevel);
                unit.mpLossTotal = unit.mpLossPending;
                // Hero defenders are looked up in heroes and cast to Creature for the reward.
                int idx = heroes.indexOf(unit);
                awardCombatReward((EnemySprite) heroes.get(idx));
            }

            if (unit.isHero) {
                unit.playMode = 1;
                unit.setState(3);
            }
            unit.shotIndex = 0;

        } else if (unit.stepCount > 6) {
            if (unit.triggered) {
                // A shot is fired every second step. Non-heroes fire from the same path shifted
                // half a screen right. shotIndex still advances after the path runs out, so firing
                // stops there.
                if (unit.stepCount % 2 == 0) {
                    if (unit.shotIndex < shotPath.length - 1) {
                        ImageSprite bullet = new ImageSprite(actionEffect, shotPath[unit.shotIndex] + (unit.isHero ? 0 : screenWidth / 2), shotPath[unit.shotIndex + 1]);
                        bullet.spriteType = -13;
                        bullet.skillId = unit.skillId;
                        bullet.playMode = 2;
                        bullet.setSequence(0, (byte) 2);
                        projectiles.add(bullet);
                        activeSprites.add(bullet);
                    }
                    unit.shotIndex += 2;
                }

                // unit.roundDone is overwritten for each alive target. It ends up reflecting the
                // last alive target in the list.
                ObjectList targetList = unit.isHero ? monsters : heroes;
                for (int i = 0; i < targetList.size; i++) {
                    Actor target = (Actor) targetList.get(i);
                    if (!target.targeted) {
                        continue;
                    }
                    if (target.roundDone) {
                        unit.roundDone = true;
                    } else {
                        unit.roundDone = false;
                    }

                    for (int j = 0; j < projectiles.size; j++) {
                        ImageSprite bullet = (ImageSprite) projectiles.get(j);
                        // lastHitFrame is stored on the bullet, so in one frame a bullet damages
                        // only the first target it reaches.
                        if (bullet.skillId == 13 && bullet.spriteType == -13 && target.hitCount < unit.maxHits
                            && canHitTarget(bullet, target) && bullet.lastHitFrame != bullet.frameIndex) {
                            bullet.lastHitFrame = bullet.frameIndex;
                            if (unit.isHero) {
                                queueAttack(unit, target, true, true);
                            } else {
                                applyDirectDamage(unit, target, true);
                            }
                            target.hitCount++;
                        }
                    }
                    if (target.hitCount >= unit.maxHits) {
                        target.roundDone = true;
                    }
                }

                if (unit.roundDone && unit.stepCount > 31) {
                    unit.lastHitFrame = 0;
                    resetPosition(unit);
                    unit.setState(0);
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
                        scriptCommand = 0;
                    }
                    messageQueue.clear();
                }
            } else {
                // Before any shot, a hero waits for its own hit flag, while a non-hero waits until
                // step 10. Both then set hit and end the turn.
                if (unit.isHero) {
                    if (hasHitFlag(unit)) {
                        unit.triggered = true;
                        startHitFlash(false);
                    }
                } else if (unit.stepCount == 10) {
                    unit.triggered = true;
                    startHitFlash(false);
                }
            }
        }
    }

    private void updateSummoner(BattleActor unit) {
        unit.stepCount++;
        animateUnit(unit);

        // startHitFlash is called at step 6. The summon itself appears at step 11.
        if (unit.stepCount == 6) {
            resetHitCounts(heroes);
            resetHitCounts(monsters);
            loadActionEffect(false, unit);
            startHitFlash(false);

        } else if (unit.stepCount > 6) {
            if (unit.stepCount == 5 + 6) {
                whiteScreen = true;
                // Placed at the first hero slot's x, 20 pixels above its y.
                ImageSprite summon = new ImageSprite(actionEffect, heroSlots[0][0], bottomY);
                summon.posY = heroSlots[0][1] - 20;
                summon.visible = true;
                summon.skillId = unit.skillId;
                summon.spriteType = -15;
                summon.playMode = 2;
                summon.setSequence(0, (byte) 2);
                projectiles.add(summon);
                activeSprites.add(summon);
            }

            // The finish and shake checks sit inside the per-enemy loop, so they repeat once per
            // enemy in each step.
            for (int k = 0; k < heroes.size; k++) {
                EnemySprite target = (EnemySprite) heroes.get(k);
                for (int i = 0; i < projectiles.size; i++) {
                    ImageSprite bullet = (ImageSprite) projectiles.get(i);
                    if (bullet.skillId != unit.skillId) {
                        continue;
                    }
                    if (bullet.isFinished()) {
                        bullet.setState(11);
                        unit.roundDone = true;
                    }
                    if (!shaking && bullet.getSubpartCount() > 0) {
                        startShake(0, 1, 6, true);
                    }
                    if (canHitTarget(bullet, target) && target.lastHitFrame != bullet.frameIndex) {
                        target.lastHitFrame = bullet.frameIndex;
                        if (target.hitCount < unit.maxHits) {
                            applyDirectDamage(unit, target, false);
                            target.hitCount = target.hitCount + 1;
                        }
                    }
                }
            }

            if (unit.roundDone) {
                continuousShake = false;
                unit.lastHitFrame = 0;
                unit.setState(0);
                unit.playMode = 0;
                unit.phase = 1;
                whiteScreen = false;
                menuState = 5;
                unit.turnDone = true;
                if (autoBattle) {
                    scriptCommand = 0;
                }
                unit.stepCount = 0;
                messageQueue.clear();
                releaseEffectLayer();
            }
        }
    }

    /**
     * Also clears continuousShake, which latches the one-off heavy shake in updateShooter.
     */
    private static void resetHitCounts(ObjectList actors) {
        for (int i = 0; i < actors.size; i++) {
            ((Actor) actors.get(i)).hitCount = 0;
        }
        continuousShake = false;
    }

    /**
     * Adds an hp reward for each alive enemy, based on attacker width minus target height, scaled
     * by tile[2] and divided by 10. For example, width 50 and height 30 give 20 before scaling for
     * type 2, and 35 for types 3, 4 and 6. Other types earn 0.
     */
    private void awardCombatReward(EnemySprite attacker) {
        int reward = 0;
        ObjectList tileList = Game.skillTable.getEffects(attacker.skillId, attacker.skillLevel);
        int[] tile = null;
        if (tileList != null) {
            tile = (int[]) tileList.get(0);
        }
        for (int i = 0; i < monsters.size; i++) {
            BattleActor target = (BattleActor) monsters.get(i);
            if (target.targeted) {
                switch (attacker.actionType) {
                    case 2:
                        // Integer division truncates each enemy's share before summing.
                        reward += (scaleByPercent(attacker.getMagicAttack() - target.getDefense(), tile[2])) / 10;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        reward += (scaleByPercent(attacker.getMagicAttack() - target.getDefense() / 2, tile[2])) / 10;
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
        attacker.player.addSkillProgress(attacker.player.skillList.selection, reward);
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
            unit.triggered = false;
            unit.roundDone = false;
            loadActionEffect(false, unit);
            unit.playMode = 1;
            unit.setState(0);
            resetHitCounts(monsters);
            resetHitCounts(heroes);
            unit.hitCount = 0;
            if (unit.skillId == 6) {
                return;
            }
        } else if (unit.stepCount > 6) {
            // The non-short-circuit & evaluates both sides. Firing stops once the round is done.
            boolean timer = ((unit.stepCount % burstInterval) == 0) & (!unit.roundDone);
            if (timer) {
                unit.frameIndex = unit.lastHitFrame;
                // Each volley counts once toward unit.hitCount, however many enemies it targets.
                if (unit.hitCount < unit.maxHits) {
                    for (int i = 0; i < heroes.size; i++) {
                        EnemySprite target = (EnemySprite) heroes.get(i);
                        if (target.targeted) {
                            int fromY = unit.posY - unit.getFrameWidth(0) / 4 - Tools.randomRange(0, unit.getFrameWidth(0) / 3);
                            int toY = target.posY - target.getFrameWidth(0) / 3 - Tools.randomRange(0, target.getFrameWidth(0) / 2);
                            ImageSprite bullet = new ImageSprite(actionEffect, unit.posX, unit.posY + 1);
                            // A mirrored unit fires largeRaise pixels higher.
                            bullet.posY = fromY - (unit.isLarge ? largeRaise : 0);
                            if (unit.skillId == 17) {
                                // This reads anchorY before it is set to bottomY below.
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
                            // The index is taken in heroes at firing time. The hit loop matches
                            // bullets by this index, so heroes must keep its order during the
                            // action.
                            bullet.targetIndex = heroes.indexOf(target);
                            bullet.spriteType = -13;
                            bullet.lastHitFrame = 0;
                            bullet.homeY = bottomY;
                            bullet.visible = true;
                            bullet.velocityX = 24;
                            // Vertical step per tick, so the bullet covers the height difference
                            // over the horizontal distance. For example, 24 * -24 * 100 / (96 *
                            // 100) = -6.
                            bullet.velocityY = Math.abs(bullet.velocityX) * (toY - fromY) * 100 / (Math.abs(unit.posX - target.posX) * 100);
                            projectiles.add(bullet);
                            activeSprites.add(bullet);
                        }
                    }
                    unit.hitCount++;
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
                if (bullet.sheet != null && bullet.posX > screenWidth + 20) {
                    bullet.setState(11);
                    unit.roundDone = true;
                }
                // Only unit 17 shakes here. The continue statements make the loop skip all other
                // cases.
                if (!shaking && !unit.roundDone && bullet.getSubpartCount() > 0) {
                    if (unit.skillId != 17) {
                        continue;
                    }
                    if (!shaking) {
                        startShake(0, 1, 6, true);
                        continue;
                    }
                }
            }

            for (int j = 0; j < heroes.size; j++) {
                EnemySprite target = (EnemySprite) heroes.get(j);
                if (!target.targeted) {
                    continue;
                }
                if (target.hitCount >= unit.maxHits) {
                    target.roundDone = true;
                }
                for (int i = 0; i < projectiles.size; i++) {
                    ImageSprite bullet = (ImageSprite) projectiles.get(i);
                    if (bullet.skillId != unit.skillId || bullet.targetIndex != j) {
                        continue;
                    }
                    if (bullet.getSubpartCount() > 0) {
                        for (int k = 0; k < bullet.getSubpartCount(); k++) {
                            int altHeight = bullet.getSubpartAttr(k, (byte) 1);
                            if (altHeight == 0) {
                                if (bullet.skillId != 17) {
                                    continue;
                                }
                                // continuousShake limits the stronger 12-step shake to once until it is
                                // cleared.
                                if (!shaking && !continuousShake) {
                                    startShake(0, 1, 12, true);
                                    continuousShake = true;
                                }
                            }
                        }
                    }
                    // There is no per-frame guard, so an overlapping bullet can hit on consecutive
                    // steps until the cap is reached. Unit 17 bullets and kind 8 targets leave the
                    // bullet running, while any other hit sends it to frame 11.
                    if (canHitTarget(bullet, target)) {
                        if (target.hitCount < unit.maxHits) {
                            applyDirectDamage(unit, target, false);
                            target.hitCount = target.hitCount + 1;
                            if (unit.skillId == 17 || target.state == 8) {
                                continue;
                            }
                            bullet.setState(11);
                        } else {
                            target.roundDone = true;
                        }
                    }
                }
            }

            // The round is done only when every alive target that is not kind 8 is done. With no
            // such target, unit.roundDone keeps its previous value.
            for (int i = 0; i < heroes.size; i++) {
                EnemySprite target = (EnemySprite) heroes.get(i);
                if (!target.targeted || target.state == 8) {
                    continue;
                }
                if (!target.roundDone) {
                    unit.roundDone = false;
                    break;
                }
                unit.roundDone = true;
            }

            if (!unit.roundDone || unit.stepCount < maxSteps) {
                return;
            }

            releaseEffectLayer();
            resetPosition(unit);
            continuousShake = false;
            unit.setState(0);
            unit.playMode = 0;
            unit.roundDone = false;
            unit.triggered = false;
            unit.phase = 1;
            unit.stepCount = 0;
            menuState = 5;
            unit.turnDone = true;
            resetHitCounts(monsters);
            messageQueue.clear();
            if (autoBattle) {
                scriptCommand = 0;
            }
        }
    }

	private void stepAttackTurn(EnemySprite attacker) {
		attacker.stepCount++;
		animateUnit(attacker);
		if (attacker.stepCount == 6) {
			attacker.triggered = false;
			attacker.roundDone = false;
			for (int i4 = 0; i4 < monsters.size; i4++) {
				BattleActor target = (BattleActor) monsters.get(i4);
				target.roundDone = false;
				target.triggered = false;
			}
			loadActionEffect(false, attacker);
			attacker.playMode = 1;
			attacker.setState(4);

			if (!autoBattle) {
				// In auto battle the existing delay is kept, not looked up again.
				attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
				attacker.mpLossTotal = attacker.mpLossPending;
				awardCombatReward(attacker);
			}
			resetHitCounts(monsters);
			resetHitCounts(heroes);
			if (attacker.skillId == 6) {
				return;
			}
		} else if (attacker.stepCount > 6) {
			// The first hit flag seen fixes the frame the volleys start from. Bullets only go out
			// after that.
			if (!attacker.triggered && hasHitFlag((Actor) attacker)) {
				attacker.triggered = true;
				attacker.lastHitFrame = attacker.frameIndex;
			}

			// Every fourth frame one volley goes out, one bullet per living target
			if (attacker.triggered && (attacker.stepCount % 4 == 0 & !attacker.roundDone) && (attacker.hitCount < attacker.maxHits)) {

				for (int i4 = 0; i4 < monsters.size; i4++) {
					BattleActor target;
					if ((target = (BattleActor) monsters.get(i4)).targeted) {
						ImageSprite ImageSprite = new ImageSprite(actionEffect, attacker.posX, attacker.posY + 1);
						ImageSprite.playMode = 0;
						ImageSprite.setSequence(0, (byte) 0);
						ImageSprite.skillId = attacker.skillId;
						ImageSprite.targetIndex = monsters.indexOf(target);
						ImageSprite.spriteType = -13;
						ImageSprite.lastHitFrame = 0;
						ImageSprite.endY = -16;
						ImageSprite.endY = -12;
						if (attacker.skillId == 27) {
							ImageSprite.endY = -14;
							ImageSprite.finished = true;
						}
						// The vertical step keeps the bullet on the line to its target: |endY|
						// times the slope dy/dx, scaled by 100 so integer division keeps two
						// digits until the end. With endY -12, dy 20 and dx 60 this is 12 * 2000 /
						// 60 / 100 = 4.
						ImageSprite.speed = Math.abs(ImageSprite.endY) * ((target.posY - attacker.posY) * 100)
								/ Math.abs(attacker.posX - target.posX) / 100;
						projectiles.add(ImageSprite);
						activeSprites.add(ImageSprite);
					}
					// hitCount counts every list entry, dead ones included, and is checked only
					// before a volley, so the last volley can take it past maxHits.
					attacker.hitCount++;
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
					if ((ImageSprite.isFinished()) || ImageSprite.posX < -ImageSprite.getFrameHeight(ImageSprite.sequenceId)) {
						ImageSprite.setState(11);
						attacker.roundDone = true;
					}

					if ((shaking != true) && (attacker.roundDone != true)) {
						if ((ImageSprite.getSubpartCount() > 0) && (shaking != true) && attacker.skillId == 17) {
							startShake(0, 1, 6, true);
						}
					}
				}
			}
			for (int i4 = 0; i4 < monsters.size; i4++) {
				BattleActor target;
				if ((target = (BattleActor) monsters.get(i4)).targeted == true) {
					for (int i5 = 0; i5 < projectiles.size; i5++) {
						ImageSprite ImageSprite;
						if ((ImageSprite = (ImageSprite) projectiles.get(i5)).spriteType == -13) {
							if (ImageSprite.targetIndex == i4) {

								if (ImageSprite.getSubpartCount() > 0) {
									for (int i6 = 0; i6 < ImageSprite.getSubpartCount(); i6++) {
										if (ImageSprite.getSubpartAttr(i6, (byte) 1) == 0) {
											if ((ImageSprite.skillId == 6 || attacker.skillId == 21)
													&& (shaking != true) && continuousShake != true) {
												startShake(0, 1, 12, true);
												// The flag holds this shake to once per turn until
												// teardown clears it.
												continuousShake = true;
											}
										}
									}
								}
								// Only the first type 27 bullet to reach a target spawns the
								// follow-up sprite there. The return skips the rest of this frame,
								// including the end-of-turn check.
								if ((canHitTarget(ImageSprite, target)) == true) {
									if ((ImageSprite.skillId == 27) && (ImageSprite.finished == true)) {
										ImageSprite subImageSprite = new ImageSprite(actionEffect, target.posX, target.posY + 1);
										subImageSprite.posY = subImageSprite.homeY
												- (target.isLarge ? largeRaise : 0) - target.getFrameWidth(target.sequenceId)
												/ 2;
										subImageSprite.fixed = true;
										subImageSprite.playMode = 2;
										subImageSprite.setSequence(1, (byte) 2);
										subImageSprite.skillId = attacker.skillId;
										subImageSprite.targetIndex = monsters.indexOf(target);
										subImageSprite.spriteType = -13;
										subImageSprite.lastHitFrame = 0;
										projectiles.add(subImageSprite);
										activeSprites.add(subImageSprite);
										ImageSprite.setState(11);
										return;
									}
									if (target.hitCount < attacker.maxHits) {
										queueAttack(attacker, target, true, true);
										target.hitCount++;
									} else {
										target.roundDone = true;
									}
								}
							}
						}
					}
				}
			}
			if (attacker.stepCount > 6) {
				for (int i4 = 0; i4 < monsters.size; i4++) {
					BattleActor target;
					if ((target = (BattleActor) monsters.get(i4)).targeted == true) {
						if (target.roundDone != true) {
							attacker.roundDone = false;
							break;
						}
						attacker.roundDone = true;
					}
				}
				// Jumping the timer to 41 lets the check below end the turn in this same frame,
				// once no projectile is left.
				if (attacker.roundDone == true && (projectiles.size == 0)) {

					attacker.stepCount = 41;
				}
			}

			// Turn teardown. menuState 5, consumeCharge and the cleared messageQueue hand control
			// back. Clearing continuousShake lets the running shake end.
			if (attacker.roundDone && attacker.stepCount >= 41) {

				releaseEffectLayer();
				if (attacker.comboPending) {
					attacker.comboPending = false;
					attacker.comboCount = 0;
				}
				continuousShake = false;
				resetPosition((Actor) attacker);
				attacker.setState(0);
				attacker.playMode = 0;
				attacker.phase = 1;

				attacker.stepCount = 0;
				attacker.lastHitFrame = 0;
				resetHitCounts(heroes);
				resetHitCounts(monsters);
				menuState = 5;
				consumeCharge((Actor) attacker);
				resetHitCounts(monsters);
				messageQueue.clear();

				if (autoBattle) {
					scriptCommand = 0;
				}
			}
		}

	}

	private void stepMagicTurn(EnemySprite attacker) {
		attacker.stepCount++;
		animateUnit(attacker);
		if (attacker.stepCount == 6) {
			attacker.triggered = false;
			loadActionEffect(false, attacker);
			attacker.playMode = 1;
			attacker.setState(4);
			attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
			attacker.mpLossTotal = attacker.mpLossPending;
			awardCombatReward(attacker);
			resetHitCounts(monsters);
			if (attacker.skillId == 6) {
				return;
			}
		} else if (attacker.stepCount > 6) {
			// Status text is added once per turn, as triggered stays set after the first pass.
			if (((attacker.getSubpartCount() > 0) && (attacker.triggered != true))) {
				for (int i4 = 0; i4 < monsters.size; i4++) {
					BattleActor target;
					if ((target = (BattleActor) monsters.get(i4)).targeted == true) {

						spawnTargetEffect(target, i4, attacker, 0);
					}
				}
				attacker.triggered = true;
			}

			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).spriteType == -13) {
					ImageSprite.stepCount++;
					if ((ImageSprite.isFinished())) {
						ImageSprite.setState(11);
						attacker.roundDone = true;
					}

					if ((shaking != true) && (attacker.roundDone != true)) {
						if ((ImageSprite.getSubpartCount() > 0) && (shaking != true)) {
							if ((attacker.skillId != 6) && (attacker.skillId != 21)) {
								startShake(0, 1, 12, false);
							}
						}
					}
				}
			}

			for (int i4 = 0; i4 < monsters.size; i4++) {
				BattleActor target;
				if ((target = (BattleActor) monsters.get(i4)).targeted == true) {
					for (int i5 = 0; i5 < projectiles.size; i5++) {
						ImageSprite ImageSprite;
						if ((ImageSprite = (ImageSprite) projectiles.get(i5)).spriteType == -13) {
							if (ImageSprite.targetIndex == i4) {
								if (ImageSprite.getSubpartCount() > 0) {
									for (int i6 = 0; i6 < ImageSprite.getSubpartCount(); i6++) {
										if (ImageSprite.getSubpartAttr(i6, (byte) 1) == 0) {
											if ((ImageSprite.skillId == 6 || attacker.skillId == 21)
													&& (shaking != true) && continuousShake != true) {
												startShake(0, 1, 12, true);
												continuousShake = true;
											}
										}
									}
								}
								// A projectile can land at most one hit per animation frame.
								if (ImageSprite.lastHitFrame != ImageSprite.frameIndex) {
									if ((canHitTarget(ImageSprite, target)) == true) {
										ImageSprite.lastHitFrame = ImageSprite.frameIndex;
										if (target.hitCount < attacker.maxHits) {
											queueAttack(attacker, target, true, true);
											target.hitCount++;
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
			if (attacker.roundDone && attacker.stepCount >= 26) {
				releaseEffectLayer();
				continuousShake = false;
				resetPosition((Actor) attacker);
				attacker.setState(0);
				attacker.playMode = 0;
				attacker.phase = 1;
				attacker.stepCount = 0;

				if (attacker.comboPending) {
					attacker.comboPending = false;
					attacker.comboCount = 0;
				}
				releaseEffectLayer();
				menuState = 5;
				consumeCharge((Actor) attacker);
				resetHitCounts(monsters);
				messageQueue.clear();
				if (autoBattle) {
					scriptCommand = 0;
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
		if (actionEffect != null) {
			actionEffect.release();
			actionEffect = null;
		}
	}

	private void stepHitPhase(ObjectList parties, Actor actor) {
		boolean autoAttack = actor.usingItem;
		actor.stepCount++;
		animateUnit(actor);
		if (actor.stepCount == 6) {
			actor.setState(4);
			actor.playMode = 1;
			if (actor.usingItem && autoAttack) {
				// The entry at selection holds a remaining count in slot 1. It counts down, and the
				// entry is removed when its last use is spent.
				int[] rewardInfo = (int[]) Game.itemList.get(Game.itemList.selection);
				if (rewardInfo[1] > 1) {
					rewardInfo[1]--;
				} else {
					Game.itemList.remove(rewardInfo);
				}
			}
		} else if (actor.stepCount > 6) {
			if (actor.getSubpartCount() > 0 && (actor.triggered != true)) {
				for (int i4 = 0; i4 < parties.size; i4++) {
					Actor target;
					if ((target = (Actor) parties.get(i4)).targeted == true) {
						spawnTargetEffect(target, i4, actor, 0);
						actor.triggered = true;
					}
				}
			}

			for (int i4 = 0; i4 < projectiles.size; i4++) {
				ImageSprite ImageSprite;
				if ((ImageSprite = (ImageSprite) projectiles.get(i4)).spriteType == -13) {
					ImageSprite.stepCount++;
					for (int i5 = 0; i5 < parties.size; i5++) {
						Actor target;
						if ((target = (Actor) parties.get(i5)).targeted == true) {
							if (ImageSprite.targetIndex == i5) {
								if (ImageSprite.lastHitFrame != ImageSprite.frameIndex) {
									if ((canHitTarget(ImageSprite, target)) == true) {
										ImageSprite.lastHitFrame = ImageSprite.frameIndex;
										// A state 8 target is only affected by a type 15
										// counter or a type 19 non-counter. Every other hit on it
										// is ignored.
										if ((actor.usingItem != true || actor.skillId != 15)
												&& target.state == 8
												&& (actor.skillId != 19 || actor.usingItem == true)) {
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
						ImageSprite.setState(11);
						actor.roundDone = true;
					}
				}
			}
		}
		// This check sits outside the timer branches but needs a timer above 15, so it never fires
		// during setup.
		if (actor.stepCount > 15 && actor.roundDone) {
			actor.lastHitFrame = 0;
			actor.setState(0);
			resetPosition(actor);
			resetHitCounts(heroes);
			resetHitCounts(monsters);
			// A type 24 counter ends facing 0 and keeps its charge. It only gives up keepPosition.
			if (actor.skillId == 24 && actor.usingItem == true) {
				actor.phase = 0;
			} else {
				actor.phase = 1;
			}
			actor.stepCount = 0;
			menuState = 5;
			if (actor.skillId == 24 && actor.usingItem == true) {
				actor.keepPosition = false;
			} else {
				consumeCharge(actor);
			}
			actor.usingItem = false;
			messageQueue.clear();
			if (autoBattle)
				scriptCommand = 0;
		}
	}

	/**
	 * Percent chance rolled in a normal attack; zero when the target cannot dodge.
	 */
	private static int computeDodgeChance(Actor attacker, Actor target) {
		if (target.cannotDodge) {
			return 0;
		}
		return 5 + Math.min(Math.max(target.unit.attackPower / attacker.unit.attackPower - 1, 0),
				Math.max(3 * (target.unit.attackPower - attacker.unit.attackPower), 0));
	}

	private void runSpecialAttack(EnemySprite attacker) {
		BattleActor target;
		target = null;
		int i5;
		// The target is the last living enemy in the list, and selection records its index. If none
		// is alive, target stays null.
		for (i5 = 0; i5 < monsters.size; i5++) {
			if (((BattleActor) monsters.get(i5)).targeted == true) {
				monsters.selection = i5;
				target = (BattleActor) monsters.get(i5);
				target.lastHitFrame = -1;
			}
		}
		attacker.stepCount++;
		animateUnit(attacker);

		// Tick 6 sets up the turn. Tick 7 lines up on the target. Tick 9 starts the attack
		// animation, and hits are resolved from then on.
		if (attacker.stepCount == 6) {

			attacker.mpLossPending = Game.skillTable.getMpCost(attacker.skillId, attacker.skillLevel);
			attacker.mpLossTotal = attacker.mpLossPending;

			awardCombatReward(attacker);
			loadActionEffect(false, attacker);
			resetHitCounts(monsters);
			resetHitCounts(heroes);
			attacker.roundDone = false;
			attacker.triggered = false;
			attacker.lastHitFrame = -1;
			target.roundDone = false;
			target.triggered = false;
			attacker.posX -= 2;
			if ((attacker.skillId == 25) || (attacker.skillId == 22)) {
				return;
			}
		} else if (attacker.stepCount == 7) {
			if (target != null) {
				if (attacker.attackMode == 1) {
					alignActorToUnit(attacker, target, 0);
				} else {
					alignActorToUnit(attacker, target, 0);
				}

			}
		} else {
			if (attacker.stepCount == 9) {

				attacker.playMode = 1;
				attacker.setState(3);
				attacker.posX += 4;
			} else if (attacker.stepCount > 9) {
				if (attacker.attackMode == 0) {
					if (((canHitTarget(attacker, target)) == true) && (attacker.lastHitFrame != attacker.frameIndex)) {

						if ((target.dodging == true) && (target.state != 6)) {
							target.posX += 0;
						} else if (target.hitCount < attacker.maxHits) {
							queueAttack(attacker, target, false, true);
							target.hitCount++;
							if ((attacker.skillId == 22) && (shaking != true)) {
								startShake(0, 1, 12, false);
							}
						}
						attacker.lastHitFrame = attacker.frameIndex;
					}

					if (!attacker.isOnLastFrame()) {
						attacker.posX -= 2;
					}

				} else if (attacker.attackMode == 1) {
					for (i5 = 0; i5 < monsters.size; i5++) {
						if (((BattleActor) monsters.get(i5)).roundDone == true) {
							attacker.roundDone = true;
						}
					}
					if (hasHitFlag((Actor) attacker)) {

						if (attacker.roundDone != true && attacker.lastHitFrame != attacker.frameIndex) {
							for (i5 = 0; i5 < monsters.size; i5++) {
								if ((target = (BattleActor) monsters.get(i5)).targeted == true) {
									if (target.hitCount < attacker.maxHits) {
										spawnStrikeEffect(target, i5, attacker.skillId);
									}
								}
							}
							attacker.lastHitFrame = attacker.frameIndex;
						}
					}
					// In mode 1 the hits come from kind -17 projectiles. A target is done once its
					// hits reach maxHits or its projectile finishes.
					for (i5 = 0; i5 < monsters.size; i5++) {
						if ((target = (BattleActor) monsters.get(i5)).targeted == true) {
							for (int i6 = 0; i6 < projectiles.size; i6++) {
								ImageSprite ImageSprite;
								if ((ImageSprite = (ImageSprite) projectiles.get(i6)).spriteType == -17) {
									if (ImageSprite.targetIndex == i5) {
										ImageSprite.stepCount++;
										if (ImageSprite.lastHitFrame != ImageSprite.frameIndex) {
											if ((canHitTarget(ImageSprite, target)) == true) {
												ImageSprite.lastHitFrame = ImageSprite.frameIndex;
												if (target.hitCount < attacker.maxHits) {
													queueAttack(attacker, target, true, true);
													target.hitCount++;
												}
												if (target.hitCount == attacker.maxHits) {
													target.roundDone = true;
												}
											}
										}
										if ((ImageSprite.isFinished())) {
											ImageSprite.setState(11);
											((BattleActor) monsters.get(ImageSprite.targetIndex)).roundDone = true;
											attacker.roundDone = true;
										}

										if ((shaking != true) && (attacker.roundDone != true)) {
											if ((ImageSprite.getSubpartCount() > 0)) {
												startShake(0, 1, 6, false);
											}
										}
									}
								}
							}

						}
					}
				}

				if (attacker.roundDone || ((attacker.attackMode != 1) && (attacker.isFinished()))) {
					// Teardown waits for tick 27, so both position resets below run in the same
					// frame.
					if (attacker.stepCount > 26) {
						if (attacker.stepCount >= 26) {
							resetPosition((Actor) attacker);
							attacker.posX -= 2;
						}

						if (attacker.stepCount >= 27) {
							attacker.playMode = 0;
							attacker.setState(0);
							if (attacker.comboPending) {
								attacker.comboPending = false;
								attacker.comboCount = 0;
							}
							attacker.lastHitFrame = 0;
							target.lastHitFrame = 0;
							resetHitCounts(heroes);
							resetHitCounts(monsters);
							if (target != null) {
								resetPosition((Actor) target);
							}
							resetPosition((Actor) attacker);
							attacker.phase = 1;
							attacker.stepCount = 0;
							menuState = 5;
							consumeCharge((Actor) attacker);
							messageQueue.clear();

							if (autoBattle) {
								scriptCommand = 0;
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
		if (actor.getSubpartCount() > 0) {
			for (int i5 = 0; i5 < actor.getSubpartCount(); i5++) {
				if ((actor.getSubpartAttr(i5, (byte) 1) == 1)) {
					return true;
				}
			}
		}
		return false;
	}

	private void runNormalAttack(EnemySprite attacker) {
		BattleActor target;
		int dodgeShift = 0, i5;
		target = null;
		// Outside auto battle the last living enemy is chosen and its index saved in selection.
		// Auto battle reuses the index saved before.
		if (!autoBattle) for (i5 = 0; i5 < monsters.size; i5++) {
			if (((BattleActor) monsters.get(i5)).targeted == true) {
				monsters.selection = i5;
				target = (BattleActor) monsters.get(i5);
			}
		}
		else target = (BattleActor) monsters.get(monsters.selection);
		// The dodge roll happens once, before the first tick, so every hit of this attack shares
		// it. Status 3 rules out dodging.
		if (attacker.stepCount == 0 && !autoBattle) {
			if (Tools.randomRange(0, 100) < computeDodgeChance(attacker, target))
				target.dodging = true;
			else
				target.dodging = false;
			if (target.status == 3)
				target.dodging = false;
		}
		if (target != null) {
			if (target.dodging == true) {
				// A dodging target is shifted by half its sprite height when the hit lands. Line
				// 640 moves it back to homeX.
				dodgeShift = -target.getFrameHeight(0) / 2;
			} else {
				dodgeShift = 0;
			}
		}

		attacker.stepCount++;
		// Tick 1 steps back 2 and shows the skill name. Tick 2 lines up on the target. Tick 3
		// starts the swing 4 forward, a net step of 2.
		if (attacker.stepCount == 1) {
			resetHitCounts(monsters);
			attacker.posX -= 2;
			addElementIcon(attacker.player.element);
			addTextEntry(false, "\u666e\u901a\u653b\u51fb", 0xffffff, 0xffffff);
		} else if (attacker.stepCount == 2) {
			if (target != null) {
				alignActorToUnit(attacker, target, 0);
			}
		} else {
			if (attacker.stepCount == 3) {

				attacker.playMode = 1;
				attacker.setState(3);
				attacker.posX += 4;
			} else if (attacker.stepCount > 3) {
				// The frame check means each animation frame can land only one hit or dodge.
				if (((canHitTarget(attacker, target)) == true) && (attacker.lastHitFrame != attacker.frameIndex)) {

					if ((target.dodging == true) && (target.state != 6)) {
						target.posX += dodgeShift;
						showDodgeText(target);
					} else if (target.hitCount < attacker.maxHits) {
						queueAttack(attacker, target, false, true);
						target.hitCount++;
					}
					attacker.lastHitFrame = attacker.frameIndex;
				}
				if (((attacker.isFinished()))) {
					target.posX = target.homeX;


					// Once the animation finishes, the position is reset from tick 15 and the turn
					// is torn down from tick 16.
					if (attacker.stepCount >= 15) {
						resetPosition((Actor) attacker);
					}

					if (attacker.stepCount >= 16) {
						attacker.playMode = 0;
						attacker.setState(0);
						attacker.lastHitFrame = 0;
						if (attacker.comboPending) {
							attacker.comboPending = false;
							attacker.comboCount = 0;
						}
						resetPosition((Actor) attacker);
						resetPosition((Actor) target);
						attacker.dodging = false;
						target.dodging = false;

						attacker.phase = 1;

						attacker.stepCount = 0;
						menuState = 5;
						consumeCharge((Actor) attacker);
						messageQueue.clear();

						if (autoBattle) {
							scriptCommand = 0;
						}
					}

				}
			}
		}
	}


	private void applyHitEffect(boolean isItem, Actor actor, Actor target) {
		if (Game.isBlocked()) return;
		else applySkill(isItem, actor, target);
	}

	/**
	 * While an animation is running, no damage is applied at all. In auto battle presetDamage is
	 * used in place of computed damage.
	 */
	private void queueAttack(Actor attacker, Actor defender, boolean magic, boolean lastHit) {
		if (Game.isBlocked()) return;

		if (autoBattle) {
			showScriptedHit(defender, defender.presetDamage, true, magic);
			return;
		}
		int dmg = calcDamage(attacker, defender);
		defender.stepCount = 0;
		// With lastHit set, pendingDamage and this hit go into pendingHit at once. Without it,
		// the hit only adds to pendingDamage.
		if (lastHit) {
			defender.pendingHit += defender.pendingDamage;
			defender.pendingDamage = 0;
			defender.pendingHit += dmg;
		} else defender.pendingDamage += dmg;

		showNumberText(defender, true, dmg, 0);
		spawnHitSprite(defender, magic);
		// Callers raise hitCount after this call, so a type 6 attacker plays the hurt frame only
		// on its last hit. With maxHits 3 that is when hitCount is 2.
		if (attacker.skillId == 6) {

			if (defender.hitCount >= (attacker.maxHits - 1)) {
				defender.setState(6);
			}
		} else {

			defender.setState(6);
		}
		return;
	}

	private int applyDirectDamage(Actor attacker, Actor defender, boolean magic) {
		// state 8 defenders take no direct damage and cause no display update.
		if (defender.state == 8) return 0;

		if (autoBattle) {
			showScriptedHit(defender, defender.presetDamage, false, false);
			return defender.presetDamage;
		}
		// Taking a direct hit moves a defender in status 3 to status 7.
		if (defender.status == 3) defender.status = 7;

		int damage = calcDamage(attacker, defender);
		defender.pendingHit += damage;

		showNumberText(defender, false, damage, 0);
		spawnHitSprite(defender, magic);
		defender.setState(6);
		return damage;


	}

	private void updateAttackPhase(BattleActor selectedUnit) {
		int maxSteps;
		// Unit type 31 runs for 31 steps, all others for 21
		maxSteps = selectedUnit.skillId == 31 ? 31 : 21;

		EnemySprite targetEnemy = null;

		// Find a living target enemy
		for (int i = 0; i < heroes.size; i++) {
			if (((EnemySprite) heroes.get(i)).targeted) {
				heroes.selection = i;
				targetEnemy = (EnemySprite) heroes.get(i);
			}
		}

		selectedUnit.stepCount++;
		animateUnit(selectedUnit);

		if (selectedUnit.stepCount == 6) {
			// Step 6: Reset positions and prepare for attack
			selectedUnit.lastHitFrame = 0;
			loadActionEffect(false, selectedUnit);
			resetHitCounts(heroes);
			selectedUnit.posX -= 2;

			// Special handling based on unit type
			if (selectedUnit.skillId == 25 || selectedUnit.skillId == 22) {
				return;
			}
		} else if (selectedUnit.stepCount == 7) {
			// Step 7: Move next to the target or check counter-attack
			if (targetEnemy != null) {
				// Check for counter-attack
				if (abortIfTargetDown(selectedUnit, targetEnemy)) {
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
			selectedUnit.setState(3);
			selectedUnit.posX += 4;
		} else if (selectedUnit.stepCount > 9) {
			// Steps after 9: Handle damage and cleanup
			if (selectedUnit.attackMode == 0) {
				// Single target
				if (canHitTarget(selectedUnit, targetEnemy)
						&& selectedUnit.lastHitFrame != selectedUnit.frameIndex) {

					// Apply damage if under hit limit
					if (targetEnemy.hitCount < selectedUnit.maxHits) {
						applyDirectDamage(selectedUnit, targetEnemy, false);
						targetEnemy.hitCount++;

						if (selectedUnit.skillId == 22 && !shaking) {
							startShake(0, 1, 6, false);
						}
					}

					selectedUnit.lastHitFrame = selectedUnit.frameIndex;
				}

				if (!selectedUnit.isOnLastFrame()) {
					selectedUnit.posX -= 2;
				}

			} else if (selectedUnit.attackMode == 1) {
				// Multiple targets

				// Mark the unit as done if any enemy is defeated
				for (int i = 0; i < heroes.size; i++) {
					if (((EnemySprite) heroes.get(i)).roundDone) {
						selectedUnit.roundDone = true;
					}
				}

				// Queue hits at the attack frame
				if (selectedUnit.skillId == 31 && !selectedUnit.triggered) {
					spawnStrikeEffect(targetEnemy, heroes.indexOf(targetEnemy),
							selectedUnit.skillId);
					selectedUnit.triggered = true;
				} else if (hasHitFlag(selectedUnit) && !selectedUnit.roundDone
						&& selectedUnit.lastHitFrame != selectedUnit.frameIndex) {

					// Hit all living enemies
					for (int i = 0; i < heroes.size; i++) {
						EnemySprite ec;
						if ((ec = (EnemySprite) heroes.get(i)).targeted
								&& ec.hitCount < selectedUnit.maxHits) {
							spawnStrikeEffect(ec, i, selectedUnit.skillId);
						}
					}

					selectedUnit.lastHitFrame = selectedUnit.frameIndex;
				}

				// Handle projectile damage
				for (int i = 0; i < heroes.size; i++) {
					if ((targetEnemy = (EnemySprite) heroes.get(i)).targeted) {
						for (int j = 0; j < projectiles.size; j++) {
							ImageSprite projectile;
							// Only -17 projectiles aimed at enemy i are processed for it.
							if ((projectile = (ImageSprite) projectiles
									.get(j)).spriteType == -17
									&& projectile.targetIndex == i) {

								projectile.stepCount++;

								// Check projectile hit
								if (canHitTarget(projectile, targetEnemy)) {
									projectile.lastHitFrame = projectile.frameIndex;

									// Apply hit damage
									if (targetEnemy.hitCount < selectedUnit.maxHits) {
										selectedUnit.autoHeal = true;
										applyDirectDamage(selectedUnit, targetEnemy, true);
										targetEnemy.hitCount++;
									}

									// Hit limit reached
									if (targetEnemy.hitCount == selectedUnit.maxHits) {
										targetEnemy.roundDone = true;
									}
								}

								// Cleanup projectile
								if (projectile.isFinished()) {
									projectile.setState(11);
									((EnemySprite) heroes.get(projectile.targetIndex)).roundDone = true;
								}

								// Start shake effect
								if (!shaking && !selectedUnit.roundDone
										&& projectile.getSubpartCount() > 0) {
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
					selectedUnit.setState(0);
					targetEnemy.posX = targetEnemy.homeX;
					selectedUnit.lastHitFrame = 0;

					// Reset positions
					resetPosition(selectedUnit);
					resetPosition(targetEnemy);

					// Move to next turn
					selectedUnit.phase = 1;
					selectedUnit.stepCount = 0;
					menuState = 5;
					selectedUnit.turnDone = true;
					messageQueue.clear();

					// Auto battle mode
					if (autoBattle) {
						scriptCommand = 0;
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
			loadActionEffect(false, selectedUnit);
			resetHitCounts(heroes);

			// Queue hits for all living enemies
			for (int i = 0; i < heroes.size; i++) {
				if ((targetEnemy = (EnemySprite) heroes.get(i)).targeted) {
					spawnTargetEffect(targetEnemy, i, selectedUnit, 0);
				}
			}

		} else if (selectedUnit.stepCount > 6) {
			if (!selectedUnit.triggered) {
				// Outgoing -13 projectiles
				for (int i = 0; i < projectiles.size; i++) {
					ImageSprite projectile;
					if ((projectile = (ImageSprite) projectiles.get(i)).spriteType == -13
							&& !projectile.finished) {
						// Check if projectile hit any enemy
						for (int j = 0; j < heroes.size; j++) {
							targetEnemy = (EnemySprite) heroes.get(j);

							// Verify target index and check collision
							if (projectile.targetIndex == heroes.indexOf(targetEnemy) && targetEnemy.targeted
									&& projectile.lastHitFrame != projectile.frameIndex) {

								// Check if projectile hit
								if (canHitTarget(projectile, targetEnemy)) {
									projectile.lastHitFrame = projectile.frameIndex;

									// Apply damage if under hit limit
									if (targetEnemy.hitCount < selectedUnit.maxHits) {
										// Stores the damage result so the returning projectile can
										// apply it to the caster. Each new hit overwrites the
										// previous value.
										selectedUnit.pendingHit = applyDirectDamage(selectedUnit, targetEnemy, true);
										targetEnemy.hitCount++;
										spawnCasterEffect(selectedUnit, i, selectedUnit.skillId, 0);
									}
								}
							}
						}

						// Cleanup projectile
						if (projectile.isFinished() && !selectedUnit.triggered) {
							selectedUnit.triggered = true;
							projectile.setState(11);
						}
					}
				}
			}

			// Apply the stored hit value to the caster
			if (selectedUnit.triggered) {
				// Returning -13 projectiles
				for (int i = 0; i < projectiles.size; i++) {
					ImageSprite projectile;
					if ((projectile = (ImageSprite) projectiles.get(i)).spriteType == -13
							&& projectile.finished) {

						// Check if projectile hit the caster
						if (projectile.lastHitFrame != projectile.frameIndex && canHitTarget(projectile, selectedUnit)) {
							projectile.lastHitFrame = projectile.frameIndex;

							startHpGain(selectedUnit, selectedUnit.pendingHit);
							showNumberText(selectedUnit, true, selectedUnit.pendingHit, 1);
							selectedUnit.pendingHit = 0;
						}

						// Cleanup projectile
						if (projectile.isFinished() && !selectedUnit.roundDone) {
							selectedUnit.roundDone = true;
							projectile.setState(11);
						}
					}
				}
			}

			// Attack animation complete
			if (selectedUnit.roundDone && selectedUnit.stepCount >= 26) {
				releaseEffectLayer();
				resetPosition(selectedUnit);
				selectedUnit.setState(0);
				selectedUnit.playMode = 0;

				// Move to next turn
				selectedUnit.phase = 1;
				selectedUnit.stepCount = 0;
				menuState = 5;
				selectedUnit.turnDone = true;
				resetHitCounts(heroes);
				messageQueue.clear();

				// Auto battle mode
				if (autoBattle) {
					scriptCommand = 0;
				}
			}
		}
	}

	private void updateMagicPhase(BattleActor selectedUnit) {
		selectedUnit.stepCount++;
		animateUnit(selectedUnit);
		if (selectedUnit.stepCount == 6) {
			// Step 6: Setup item effect animation
			loadActionEffect(false, selectedUnit);
			selectedUnit.playMode = 1;
			selectedUnit.setState(3);
			resetHitCounts(heroes);
		} else if (selectedUnit.stepCount > 6) {
			// Queue hits once
			if (selectedUnit.getSubpartCount() > 0 && !selectedUnit.triggered) {
				for (int i = 0; i < heroes.size; i++) {
					EnemySprite targetEnemy;
					if ((targetEnemy = (EnemySprite) heroes.get(i)).targeted) {
						// Special handling for unit type 14
						if (selectedUnit.skillId == 14) {
							spawnTargetEffect(targetEnemy, i, selectedUnit, 1);
						} else {
							spawnTargetEffect(targetEnemy, i, selectedUnit, 0);
						}
					}
				}
				selectedUnit.triggered = true;
			}

			// Process projectiles
			for (int i = 0; i < projectiles.size; i++) {
				ImageSprite projectile;
				if ((projectile = (ImageSprite) projectiles.get(i)).spriteType == -13) {
					projectile.stepCount++;

					// Remove finished projectiles
					if (projectile.isFinished()) {
						projectile.setState(11);
						selectedUnit.roundDone = true;
					}

					if ((selectedUnit.skillId == 13 || selectedUnit.skillId == 14
							|| selectedUnit.skillId == 17 || selectedUnit.skillId == 21)
							&& !shaking && !selectedUnit.roundDone && projectile.getSubpartCount() > 0
							&& !shaking) {
						startShake(0, 1, 6, true);
					}
				}
			}

			// Check projectile collisions with targets
			for (int i = 0; i < heroes.size; i++) {
				EnemySprite enemy;
				if ((enemy = (EnemySprite) heroes.get(i)).targeted) {
					for (int j = 0; j < projectiles.size; j++) {
						ImageSprite projectile;
						if ((projectile = (ImageSprite) projectiles.get(j)).spriteType == -13
								&& projectile.targetIndex == i && projectile.lastHitFrame != projectile.frameIndex) {
							// Check collision
							if (canHitTarget(projectile, enemy)) {
								projectile.lastHitFrame = projectile.frameIndex;

								// Apply damage if under hit limit
								if (enemy.hitCount < selectedUnit.maxHits) {
									applyDirectDamage(selectedUnit, enemy, true);
									enemy.hitCount++;
								}
							}
						}
					}
				}
			}

			// Effect animation complete
			if (selectedUnit.roundDone && selectedUnit.stepCount >= 23) {
				releaseEffectLayer();
				// Reset position and state
				resetPosition(selectedUnit);
				selectedUnit.setState(0);
				selectedUnit.playMode = 0;

				// Move to next turn
				selectedUnit.phase = 1;
				selectedUnit.stepCount = 0;
				menuState = 5;
				selectedUnit.turnDone = true;
				resetHitCounts(heroes);
				messageQueue.clear();

				// Auto battle mode
				if (autoBattle) {
					scriptCommand = 0;
				}
			}
		}
	}

	private void updateNormalAttack(BattleActor selectedUnit, EnemySprite targetEnemy) {
		int targetWidth = 0;

		// Roll the dodge flag once at the start of the attack
		if (selectedUnit.stepCount == 0 && !autoBattle) {
			if (Tools.randomRange(0, 100) < computeDodgeChance(selectedUnit, targetEnemy)) {
				targetEnemy.dodging = true;
			} else {
				targetEnemy.dodging = false;
			}

			// Status 3 never dodges.
			if (targetEnemy.status == 3) {
				targetEnemy.dodging = false;
			}
		}

		// Half the target width, used to push the target back
		if (targetEnemy.dodging) {
			targetWidth = targetEnemy.getFrameWidth(0) / 2;
		}

		selectedUnit.stepCount++;

		if (selectedUnit.stepCount == 3) {
			// Step 3: Setup attack
			resetHitCounts(heroes);
			selectedUnit.maxHits = 1;
			selectedUnit.posX += 2;
			messageQueue.clear();
			addElementIcon(selectedUnit.actor.element);
			addTextEntry(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215); // "普通攻击"

		} else if (selectedUnit.stepCount == 4) {
			// Step 4: Move next to the target
			if (abortIfTargetDown(selectedUnit, targetEnemy)) {
				return;
			}

			alignBehindTarget(selectedUnit, targetEnemy);

		} else if (selectedUnit.stepCount == 6) {
			// Step 6: Trigger attack animation
			selectedUnit.playMode = 1;
			selectedUnit.setState(3);
			selectedUnit.posX += 4;

		} else if (selectedUnit.stepCount > 6) {
			// Handle attack damage
			if (selectedUnit.lastHitFrame != selectedUnit.frameIndex && canHitTarget(selectedUnit, targetEnemy)) {
				selectedUnit.lastHitFrame = selectedUnit.frameIndex;

				// A dodged hit pushes the target right by half its width and up 2 on every hit
				// frame. It deals no damage and does not count toward hitCount.
				if (targetEnemy.dodging) {
					// Push the target back and show the hit text instead of damage
					targetEnemy.posX += targetWidth;
					targetEnemy.posY -= 2;
					showDodgeText(targetEnemy);
				} else {
					// Normal hit: apply damage
					if (targetEnemy.hitCount < selectedUnit.maxHits) {
						applyDirectDamage(selectedUnit, targetEnemy, false);
					}
					// hitCount rises on every landed frame. With maxHits set to 1 at step 3, only
					// the first frame deals damage.
					targetEnemy.hitCount++;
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
					selectedUnit.setState(0);
					selectedUnit.playMode = 0;
					selectedUnit.posX = selectedUnit.homeX;
					selectedUnit.lastHitFrame = 0;
					selectedUnit.phase = 1;
					selectedUnit.stepCount = 0;
					selectedUnit.setState(0);
					selectedUnit.turnDone = true;

					// Auto battle mode
					if (autoBattle) {
						scriptCommand = 0;
					}
				}
			}
		}
	}

	private static void alignActorToUnit(EnemySprite creature, BattleActor unit, int i) {
		// Places the creature right of the unit. For example, with i 0, unit.posX 40, unit width
		// 20 and creature width 30, the result is 40+10+10=60. Integer division truncates.
		creature.posX = (i + unit.posX) + (unit.getFrameWidth(0) / 2) + (creature.getFrameWidth(0) / 3);
		creature.posY = unit.posY + 3;

		// Actor 3005 is pulled back by a third of the unit's width. In the example above that is
		// 20/3=6, giving 54.
		if (unit.actor.id == 3005) {
			creature.posX -= unit.getFrameWidth(0) / 3;
		}

	}

	private static void alignBehindTarget(BattleActor unit, EnemySprite creature) {
		// Puts the unit's right half against the creature's left half. For example, with
		// creature.posX 100, unit width 20 and creature width 30, the result is 100-10-15=75.
		unit.posX = creature.posX - (unit.getFrameWidth(0) / 2) - (creature.getFrameWidth(0) / 2);
		unit.posY = creature.posY + 3;
	}

	private static void resetPosition(Actor actor) {
		actor.posX = actor.homeX;
		actor.posY = actor.homeY;
		// Also clears the static shakeX and shakeY offsets, so every position reset ends the
		// running shake.
		shakeX = 0;
		shakeY = 0;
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

		if (playerTurn) {
			return;
		}

		if (monsters.size <= 0) {
			return;
		}

		// monsters.selection is the index of the acting unit. Turn updates wait while that unit
		// still has damage pending.
		if ((m = (BattleActor) monsters.get(monsters.selection)).pendingDamage != 0) {
			return;
		}

		switch (m.phase) {
			case 0 :
				// Turn state 0: Initialize turn
				startUnitTurn(m);
				return;
			case 1 :
				// Turn state 1: Advance to next queued unit
				for (i = 0; i < monsters.size; i++) {
					BattleActor unit_m;
					if (!(unit_m = (BattleActor) monsters.get(i)).turnDone && !unit_m.queued) {
						monsters.selection = i;
						unit_m.setState(0);
						return;
					}
				}

				// Check if any units still have pending damage
				for (i = 0; i < heroes.size; i++) {
					if (((EnemySprite) heroes.get(i)).pendingDamageTotal != 0) {
						return;
					}
				}

				// All units have finished their turn
				messageQueue.clear();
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
		switch (actor.status) {
			case 1 : {
				index = 0;
				if (actor.statusValues[0] == null) {
					return;
				}

				actor.pendingHit += actor.statusValues[0][0];

				actor.setState(6);
				showNumberText(actor, !actor.isHero, actor.statusValues[0][0], 0);
				addStatusSprite(actor.status, actor);
				break;
			}
			case 2 : {
				index = 1;

				actor.pendingHit++;
				actor.setState(6);
				showNumberText(actor, !actor.isHero, 1, 0);
				addStatusSprite(actor.status, actor);
				break;
			}
			case 3 : {
				index = 2;
				actor.attackBonus = -10;

				if (actor.isHero) {
					actor.startPos = actor.statusValues[2][0];
					actor.endPos = actor.startPos;

					showNumberText(actor, !actor.isHero, actor.startPos, 2);
				}

				BattleActor unit;

				if (actor.unit.id == 3001
						&& !(unit = (BattleActor) actor).invincible
						&& unit.actor.currentHp < scaleByPercent(unit.actor.maxHp, 30)) // HP below 30% of max
				{
					actor.status = 7;
					// Clears the jump values and offset so the switch to type 7 starts from a
					// neutral position.
					actor.statusValues[2] = null;
					actor.attackBonus = 0;
					return;
				}

				// Otherwise end the turn
				actor.turnDone = true;
				actor.phase = 1;
				addStatusSprite(actor.status, actor);
				break;
			}
			case 4 : {
				index = 3;

				// The drop offset is 30% of the actor's height, negated.
				actor.speedBonus = -scaleByPercent(actor.getDefense(), 30);

				actor.pendingHit += actor.statusValues[3][0];
				actor.setState(6);

				showNumberText(actor, !actor.isHero, actor.statusValues[3][0], 0);

				addStatusSprite(actor.status, actor);
				break;
			}
			case 5 : {
				index = 4;

				BattleActor unit;

				if (actor.unit.id == 3001 &&
						!(unit = (BattleActor) actor).invincible &&
						unit.actor.currentHp < scaleByPercent(unit.actor.maxHp, 30)) // HP below 30%
				{
					actor.status = 7;
					actor.statusValues[2] = null;
					actor.attackBonus = 0;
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
		if (actor.unit.id > 3000 && actor.statusValues[index] != null) {
			int[] newFlags = new int[1];
			newFlags[0] = actor.statusValues[index][actor.statusValues[index].length - 1];
			actor.statusValues[index] = newFlags;
		}

		// With only one value left the slot is emptied and the action type becomes 7. For type ids
		// above 3000 the step above has already cut the array to one value, so their slot is
		// always emptied here after one use. Action type 2 never consumes values in this method.
		if (actor.status != 2 && actor.statusValues[index] != null) {
			if (actor.statusValues[index].length > 1) {
				// Drop the first element
				int[] newFlags = new int[actor.statusValues[index].length - 1];
				for (int i = 0; i < newFlags.length; i++) {
					newFlags[i] = actor.statusValues[index][i + 1];
				}
				actor.statusValues[index] = newFlags;
			} else {
				// Last value used - remove it entirely
				actor.statusValues[index] = null;

				actor.status = 7;
			}
		}
	}

	private int[] consumeEffectValues(int index, EnemySprite creature) {
		int[] newArray = null;
		int length;

		// Get the number of remaining values for this move type
		if ((length = creature.effectValues[index].length) <= 0) {
			return null;
		}

		// --- Apply effect based on move index type ---
		switch (index) {
			case 0 :
				startHpGain(creature, creature.effectValues[index][0]);
				showNumberText(creature, false, creature.healPending, 1);
				break;

			case 1 :
				startMpGain(creature, creature.effectValues[index][0]);
				showNumberText(creature, false, creature.mpGainPending, 2);
				break;

			case 2 :
				creature.attackBonus = creature.effectValues[index][0];
				break;

			case 3 :
				creature.defenseBonus = creature.effectValues[index][0];
				break;

			case 4 :
				creature.speedBonus = creature.effectValues[index][0];
				break;
		}

		// --- Consume one value ---
		if (length > 1) {
			newArray = new int[length - 1];
			for (int i = 0; i < newArray.length; i++) {
				newArray[i] = creature.effectValues[index][i + 1];
			}
		} else {
			// No values left, reset related attributes
			switch (index) {
				case 2 :
					creature.attackBonus = 0;
					break;
				case 3 :
					creature.defenseBonus = 0;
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

		for (int i = 0; i < heroes.size; i++) {
			unit = (EnemySprite) heroes.get(i);

			// Process each active move type for this creature
			for (int j = 0; j < unit.effectValues.length; j++) {
				if (unit.effectValues[j] != null) {
					// State code 8 clears the move
					if (unit.state == 8) {
						unit.effectValues[j] = null;
					} else {
						unit.effectValues[j] = consumeEffectValues(j, unit);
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
		// The height grows with lineHeight. For example, lineHeight 9 gives 8*5=40.
		int baseHeight = 8 * (lineHeight - 4);

		EnemySprite creature;

		// --- Animation counter of the currently selected unit
		if ((creature = (EnemySprite) heroes.get(heroes.selection)).stepCount < 20) {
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
				if (i == item.selection) {
					drawBorderedRect(g, innerX, innerY + (i - item.marker) * (innerHeight / 5), innerWidth - 11,
							innerHeight / 5 - 1 - 1, 16774566, 6890006);
				}

				// Determine text color based on auto battle mode
				int stringColor = 16777215; // Default white
				if (autoBattle) {
					// In auto battle only the row matching creature.scriptChoice stays white.
					if (i != creature.scriptChoice) {
						stringColor = 11184810; // Gray
					} else {
						stringColor = 16777215; // White
					}
				}

				drawItemLabel(g, (int[]) item.get(i), innerX + 4, centerX + innerWidth - 9,
						innerY + (i - item.marker) * rowHeight + 0, innerWidth - 9, rowHeight - 1, stringColor,
						i == item.selection);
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
      value = Game.skillTable.getMpCost(id, value);
      String name = Game.skillTable.getText(id);
      graphics.setColor(12677950);
      // A highlighted name is drawn at the eight surrounding one-pixel offsets in the outline
      // colour, then in color on top.
      if(highlighted) {
        // 描边
        graphics.setColor(16759349);
        graphics.drawString(name, x - 1, y - 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x + 1, y - 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x - 1, y + 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x + 1, 1 + y + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x - 1, y + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x, y - 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x, y + 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x + 1, y + (height - this.lineHeight) / 2, 20);
        graphics.setColor(color);
      }
      graphics.drawString(name, x, y + (height - this.lineHeight) / 2, 20);
    } else if(this.menuState == 4) {
      String name = AttributeTable.getName(id);
      graphics.setColor(12677950);
      if(highlighted) {
        graphics.setColor(16759349);
        graphics.drawString(name, x - 1, 1 + y + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x - 1, y - 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x + 1, y - 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x + 1, 1 + y + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x - 1, y + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x, y - 1 + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x + 1, y + (height - this.lineHeight) / 2, 20);
        graphics.drawString(name, x, 1 + y + (height - this.lineHeight) / 2, 20);
        graphics.setColor(color);
      }
      graphics.drawString(name, x, y + (height - this.lineHeight) / 2, 20);
    }
    // Measures the value with the mode 0 advances of drawDigits so it ends at rightX.
    // Example: 120 is 5 + 6 + 6 = 17 px wide and starts at rightX - 17.
    byte[] digits = Tools.intToDigits(value);
    for(int i = 0; i < digits.length; i++) {
      if(digits[i] == 1) {
        valueWidth += 5;
      } else {
        valueWidth += 6;
      }
    }
    this.drawDigits(graphics, value, rightX - valueWidth, y + (height - 10) / 2, 0, 0);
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
      actor.defending = false;
      resetPosition(actor);
      // Units in state 8 are only marked turnDone; the others return to frame 0 and phase 0.
      if(actor.state != 8) {
        actor.setState(0);
        actor.phase = 0;
      } else {
        actor.turnDone = true;
      }
    }

    list.selection = 0;
  }

  private void startUnitTurn(BattleActor unit) {
    if(this.heroes.size <= 0) {
      return;
    }
    if(unit.state != 0) {
      return;
    }
    if(unit.dead) {
      unit.turnDone = true;
      return;
    }
    for(int i = 0; i < this.heroes.size; ++i) {
      EnemySprite creature = (EnemySprite)this.heroes.get(i);
      // The turn waits while any enemy outside state 8 is dead or still has a pendingHit;
      // updateUnitAnimation clears pendingHit once the hit shake settles.
      if(creature.state != 8 && (creature.dead || creature.pendingHit > 0)) {
        return;
      }
    }

    if(unit.scripted) {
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
    this.heroes.selection = this.pickActiveIndex();
    if(Tools.randomRange(0, 100) < 40 && unit.actor.skillList.size > 0) {
      int skillIndex = Tools.randomRange(0, unit.actor.skillList.size - 1);
      this.assignMonsterSkill(unit, ((int[])unit.actor.skillList.get(skillIndex))[0]);
    } else {
      unit.actionType = 1;
    }

    messageQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.heroes);
  }

  private void startSpecialTurn(BattleActor unit) {
    if(Game.isBlocked()) {
      return;
    }
    // Below the threshold the unit casts skill 1 on its own slot in monsters; setting invincible
    // keeps this branch from being taken again while it stays set.
    if(!unit.invincible && unit.actor.currentHp < scaleByPercent(unit.actor.maxHp, 30)) {
      unit.usingItem = true;
      unit.actionType = 5;
      unit.roundDone = false;
      unit.skillId = 1;
      this.monsters.selection = this.monsters.indexOf(unit);
      markTargets(1, this.monsters);
      unit.targeted = true;
      unit.triggered = false;
      unit.stepCount = 0;
      unit.invincible = true;
    } else {
      this.heroes.selection = this.pickActiveIndex();
      if(Tools.randomRange(0, 100) < 40 && unit.actor.skillList.size > 0) {
        int skillIndex = Tools.randomRange(0, unit.actor.skillList.size - 1);
        this.assignMonsterSkill(unit, ((int[])unit.actor.skillList.get(skillIndex))[0]);
      } else {
        unit.actionType = 1;
      }
    }

    messageQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.heroes);
  }

  private void startNormalTurn(BattleActor unit) {
    this.heroes.selection = this.pickActiveIndex();
    if(Tools.randomRange(0, 100) <= 100 && unit.actor.skillList.size > 0) {
      int skillIndex = Tools.randomRange(0, unit.actor.skillList.size - 1);
      this.assignMonsterSkill(unit, ((int[])unit.actor.skillList.get(skillIndex))[0]);
    } else {
      unit.actionType = 1;
    }

    messageQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.heroes);
  }

  private void startCountdownTurn(BattleActor unit) {
    // countdown counts the remaining countdown turns. At 0 the unit spends this turn idle (defending,
    // turnDone, phase 1), and countdown is refilled with the number of skills.
    if(unit.countdown == 0) {
      unit.defending = true;
      unit.turnDone = true;
      unit.phase = 1;
      unit.countdown = unit.actor.skillList.size;
      return;
    }
    // fixedTarget other than -1 holds a fixed target index; when that enemy is dead or in state 8, a
    // random living one is used instead.
    if(unit.fixedTarget != -1) {
      if(!((EnemySprite)this.heroes.get(unit.fixedTarget)).dead && ((EnemySprite)this.heroes.get(unit.fixedTarget)).state != 8) {
        this.heroes.selection = unit.fixedTarget;
      } else {
        this.heroes.selection = this.pickActiveIndex();
      }

      --unit.countdown;
    }

    this.assignMonsterSkill(unit, unit.skillId);
    messageQueue.clear();
    unit.phase = 2;
    unit.stepCount = 0;
    resetHitCounts(this.heroes);
    // Decremented after the reset so the action starts from -1, one tick later than the other turn
    // kinds.
    --unit.stepCount;
  }

  private int pickOtherIndex(ObjectList list) {
    // Returns a random index other than selection by retrying; a single-entry list returns its only
    // index.
    int index = Tools.randomRange(0, list.size - 1);
    if(list.size == 1) {
      return index;
    }
    if(index == list.selection) {
      return this.pickOtherIndex(list);
    }
    return index;
  }

  /**
   * Picks a random enemy index whose creature is neither dead nor in state 8, retrying by
   * recursion. pickRetries counts retries across calls and is reset only once it passes 40, when 0
   * is returned whatever that creature's state; this caps the recursion depth.
   */
  private int pickActiveIndex() {
    if(Game.isBlocked()) {
      return 0;
    }
    if(this.heroes.size == 1) {
      return 0;
    }
    if(this.pickRetries > 40) {
      this.pickRetries = 0;
      return 0;
    }
    int index = Tools.randomRange(0, this.heroes.size - 1);
    if(((EnemySprite)this.heroes.get(index)).state != 8 && !((EnemySprite)this.heroes.get(index)).dead) {
      return index;
    }
    ++this.pickRetries;
    return this.pickActiveIndex();
  }

  private void markActiveUnits() {
    if(Game.isBlocked()) {
      return;
    }
    // Walking from the end means the last write wins, so selection ends at the lowest index outside
    // state 8 without turnDone; if none qualifies it is left unchanged.
    for(int i = this.heroes.size - 1; i >= 0; --i) {
      EnemySprite creature = (EnemySprite)this.heroes.get(i);
      if(creature.state != 8 && !creature.turnDone) {
        this.heroes.selection = i;
      }
    }
  }

  /**
   * Removes null entries and entries in state 11. i is stepped back after each removal because
   * removeAtShift moves the next entry into slot i; selection goes back to 0 since the old selected
   * index may now point elsewhere.
   */
  private static void removeDeadUnits(ObjectList list) {
    if(list.size != 0) {
      for(int i = 0; i < list.size; ++i) {
        Actor actor = (Actor)list.get(i);
        if(actor == null || actor.state == 11) {
          list.removeAtShift(i);
          list.selection = 0;
          --i;
        }
      }
    }
  }

  private void useItem(Actor actor, int skillId) {
    if(Game.isBlocked()) {
      return;
    }
    int range = this.consumables.getRange(skillId);
    actor.targetCount = range;
    actor.skillId = skillId;
    actor.usingItem = true;
    actor.actionType = 5;
    actor.roundDone = false;
    actor.triggered = false;
    actor.stepCount = 0;
    // Skill 23 targets monsters. Skill 22 is refused in auto battle or while any unit in
    // monsters has an actor id above 3000. Skills 25 to 27 are always refused in battle. Skill 24
    // works only while canFlip is false and makes the caster itself the targeted one.
    if(actor.skillId == 23) {
      this.menuState = 1;
      this.monsters.selection = 0;
    } else {
      if(actor.skillId == 22) {
        if(this.autoBattle) {
          notices.clear();
          this.addTextEntry(true, "现在不能使用", 16777215, 16777215);
          return;
        }

        for(int i = 0; i < this.monsters.size; ++i) {
          BattleActor unit = (BattleActor)this.monsters.get(i);
          if(unit.actor.id > 3000) {
            notices.clear();
            this.addTextEntry(true, "现在不能使用", 16777215, 16777215);
            return;
          }
        }
      }

      if(actor.skillId == 25 || actor.skillId == 26 || actor.skillId == 27) {
        notices.clear();
        this.addTextEntry(true, "战斗时不可用", 16777215, 16777215);
        return;
      }

      if(actor.skillId == 24) {
        if(actor.canFlip) {
          notices.clear();
          this.addTextEntry(true, "无法再使用", 16777215, 16777215);
          return;
        }

        for(int i = 0; i < this.heroes.size; ++i) {
          EnemySprite creature = (EnemySprite)this.heroes.get(i);
          creature.targeted = false;
          creature.roundDone = false;
          creature.triggered = false;
        }

        actor.targeted = true;
        this.heroes.selection = this.heroes.indexOf(actor);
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
      markTargets(range, this.monsters);
      return;
    }

    markTargets(range, this.heroes);
    if(actor.skillId == 22) {
      actor.targeted = true;
      this.heroes.selection = this.heroes.indexOf(actor);
      actor.phase = 2;
      actor.stepCount = 0;
      this.menuState = 3;
    }
  }

  private void assignMonsterSkill(BattleActor unit, int skillId) {
    int range = Game.skillTable.getRange(skillId);
    unit.targetCount = range;
    unit.skillId = skillId;
    unit.usingItem = false;
    unit.stepCount = 0;
    unit.skillLevel = unit.actor.getSkillLevel(skillId);
    int[] effect = (int[])Game.skillTable.getEffects(skillId, unit.skillLevel).get(0);
    switch(Game.skillTable.getKind(skillId)) {
    case 1:
      this.menuState = 1;
      this.monsters.selection = 0;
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
      this.monsters.selection = 0;
      unit.roundDone = false;
      unit.triggered = false;
      break;
    case 3:
    case 6:
      unit.actionType = Game.skillTable.getKind(skillId);
      unit.roundDone = false;
      unit.triggered = false;
      break;
    case 4:
      unit.actionType = Game.skillTable.getKind(skillId);
      unit.roundDone = false;
      unit.triggered = false;
      break;
    case 5:
      unit.actionType = 5;
      unit.roundDone = false;
      unit.triggered = false;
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
          markTargets(range, this.monsters);
        } else {
          markTargets(range, this.heroes);
        }
      }

      unit.maxHits = effect[3];
      return;
    }
    // Type 5 skills target monsters with maxHits 1; all others target heroes with effect[3].
    // effect is the first entry of getEffects, so that list must not be empty.
    if(Game.skillTable.getKind(skillId) == 5) {
      unit.maxHits = 1;
      markTargets(range, this.monsters);
      return;
    }
    unit.maxHits = effect[3];
    markTargets(range, this.heroes);
  }

  /** 选择技能并标记目标，灵力不足时提示 */
  private void assignHeroSkill(EnemySprite creature, int skillId) {
    int range = Game.skillTable.getRange(skillId);
    creature.targetCount = range;
    creature.skillId = skillId;
    creature.usingItem = false;
    creature.stepCount = 0;
    creature.hasMoved = true;
    creature.skillLevel = creature.player.getSkillLevel(skillId);
    // Outside auto battle, a skill the caster lacks mp for is refused before any menu or target
    // change; the warning is shown only when no animation is queued. hasMoved is always true at
    // this point.
    if(!this.autoBattle && creature.hasMoved && creature.player.currentMp < Game.skillTable.getMpCost(creature.skillId, creature.skillLevel)) {
      if(notices.size == 0) {
        this.addTextEntry(true, "灵力不足", 16711680, 16777215);
      }
      return;
    }
    int[] effect = (int[])Game.skillTable.getEffects(skillId, creature.skillLevel).get(0);
    switch(Game.skillTable.getKind(skillId)) {
    case 1:
      this.menuState = 1;
      creature.actionType = 1;
      this.monsters.selection = 0;
      break;
    case 2:
      creature.actionType = 2;
      if(creature.skillId == 16 || creature.skillId == 25 || creature.skillId == 22) {
        creature.attackMode = 0;
      } else {
        creature.attackMode = 1;
      }

      this.menuState = 1;
      this.monsters.selection = 0;
      creature.roundDone = false;
      creature.triggered = false;
      break;
    case 3:
    case 6:
      creature.actionType = Game.skillTable.getKind(skillId);
      this.menuState = 1;
      creature.roundDone = false;
      this.monsters.selection = 0;
      creature.triggered = false;
      break;
    case 4:
      this.menuState = 1;
      this.monsters.selection = 0;
      creature.actionType = 4;
      creature.roundDone = false;
      creature.triggered = false;
      break;
    case 5:
      creature.actionType = 5;
      this.menuState = 2;
      creature.roundDone = false;
      creature.triggered = false;
      break;
    default:
      break;
    }

    if(this.autoBattle) {
      this.menuState = 3;
      if(range > 1) {
        if(creature.actionType == 5) {
          markTargets(range, this.heroes);
        } else {
          markTargets(range, this.monsters);
        }
      }

      creature.maxHits = effect[3];
      return;
    }
    // Same rules as assignMonsterSkill with the sides swapped: type 5 targets heroes, the rest
    // target monsters.
    if(Game.skillTable.getKind(skillId) == 5) {
      creature.maxHits = 1;
      markTargets(range, this.heroes);
    } else {
      creature.maxHits = effect[3];
      markTargets(range, this.monsters);
    }

    creature.stepCount = 0;
  }

  /**
   * Rotates only the targeted flags, not the entries: [T,F,F] becomes [F,T,F]. The list must not be
   * empty.
   */
  private static void rotateListRight(ObjectList list) {
    boolean lastActive = ((Actor)list.get(list.size - 1)).targeted;
    for(int i = list.size - 1; i >= 0; --i) {
      if(i == 0) {
        ((Actor)list.get(i)).targeted = lastActive;
      } else {
        ((Actor)list.get(i)).targeted = ((Actor)list.get(i - 1)).targeted;
      }
    }
  }

  /**
   * Rotates the targeted flags one place toward index 0: [T,F,F] becomes [F,F,T]. The list must not
   * be empty.
   */
  private static void rotateListLeft(ObjectList list) {
    boolean firstActive = ((Actor)list.get(0)).targeted;
    for(int i = 0; i < list.size; ++i) {
      if(i == list.size - 1) {
        ((Actor)list.get(i)).targeted = firstActive;
      } else {
        ((Actor)list.get(i)).targeted = ((Actor)list.get(i + 1)).targeted;
      }
    }
  }

  /**
   * Sets targeted on the chosen targets. If targetCount exceeds the list size, every entry becomes
   * targeted. Otherwise all flags are cleared first; a count of 1 selects only the entry at
   * selection, and a larger count selects the first targetCount entries. Example: count 3 on a list
   * of 2 takes the first branch, while count 2 on a list of 2 marks both through the last loop.
   */
  private static void markTargets(int targetCount, ObjectList targetList) {
    int targetC = targetCount;
    // On this path and in the last loop, dead or state 8 entries still become targeted but keep
    // their triggered and roundDone values.
    if(targetCount > targetList.size) {
      int onLen = targetList.size;
      for(int i = 0; i < onLen; ++i) {
        Actor target = (Actor)targetList.get(i);
        ((Actor)targetList.get(i)).targeted = true;
        if(target.state != 8 && !target.dead) {
          ((Actor)targetList.get(i)).triggered = false;
          ((Actor)targetList.get(i)).roundDone = false;
        }
      }
      return;
    }
    for(int i = 0; i < targetList.size; ++i) {
      ((Actor)targetList.get(i)).targeted = false;
      ((Actor)targetList.get(i)).triggered = false;
      ((Actor)targetList.get(i)).roundDone = false;
    }
    if(targetC == 1) {
      for(int i = 0; i < targetList.size; ++i) {
        if(i == targetList.selection) {
          ((Actor)targetList.get(i)).targeted = true;
          ((Actor)targetList.get(i)).triggered = false;
          ((Actor)targetList.get(i)).roundDone = false;
        }
      }
      return;
    }
    for(int i = 0; i < targetC; ++i) {
      Actor target = (Actor)targetList.get(i);
      ((Actor)targetList.get(i)).targeted = true;
      if(target.state != 8 && !target.dead) {
        ((Actor)targetList.get(i)).triggered = false;
        ((Actor)targetList.get(i)).roundDone = false;
      }
    }
  }

  private void drawIcon(Graphics graphics, int index, int x, int y) {
    short[] frame = Game.frameTable[Game.digitRow + index];
    Tools.drawImageRegion(graphics, this.iconAtlas, x, y, frame[0], frame[1], frame[2], frame[3]);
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

    if(this.iconAtlas != null) {
      Tools.drawImageRegion(graphics, this.iconAtlas, x, y, srcX, 74, width, 10);
    }
  }

  private void drawBigDigit(Graphics graphics, int digit, int x, int y, int style) {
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

  public final void drawDigits(Graphics graphics, int value, int x, int y, int mode, int style) {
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
          this.drawBigDigit(graphics, digits[i], x + offset - halfWidth, y - 6, style);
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
    // State 6 is the hit shake. Step 1 stores the offset and snaps posX to homeX; each later
    // step shifts posX by velocity and moves the delta toward zero.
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
        unit.setState(0);
        unit.pendingDamage += unit.pendingHit;
        unit.pendingDamageTotal = unit.pendingDamage;
        unit.pendingHit = 0;
        if(unit.dead) {
          notices.clear();
          this.addNameEntry(true, unit);
          this.addTextEntry(true, "倒下了 ！", 0, 0);
          this.distributeExp(unit);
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
    if(Game.isBlocked())
      return;
    if(entity.state==0&&entity.pendingStart){
      addStatusSprite(entity.effectId,(Actor)entity);
      entity.pendingStart=false;
    }
    // Clamps negative hp back to 0 and switches to frame 8. This runs every frame while hp stays
    // at or below 0.
    if(entity.unit.currentHp<=0){
      entity.unit.currentHp=0;
      entity.setState(8);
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
        entity.setState(0);
        entity.pendingDamage+=entity.pendingHit;
        entity.pendingDamageTotal=entity.pendingDamage;
        entity.pendingHit=0;
        if(entity.dead){
          notices.clear();
          addNameEntry(true,entity);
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
    if((target.state==8||target.state==11)&&!target.isHero)
      return false;
    // Actors half a screen or more apart on either axis skip the hitbox test.
    if(Math.abs(attacker.posX-target.posX)>=(screenWidth>>1))
      return false;
    if(Math.abs(attacker.posY-target.posY)>=(screenHeight>>1))
      return false;
    if(attacker==null)
      return false;
    if(target.getSubpartCount()<=0)
      return false;
    if(attacker.getSubpartCount()>0){
      for(int i=0;i<attacker.getSubpartCount();i++){
        // Only attacker boxes whose field 1 is 1 are tested, and only against target boxes whose
        // field 1 is 0. Fields 2 and 3 are added to the actor position, and fields 2 to 5 are
        // passed to rectsIntersect. The first such target box gives the result; later boxes are
        // not tried.
        if(attacker.getSubpartAttr(i,(byte)1)==1&&target.getSubpartCount()>0){
          for(int j=0;j<target.getSubpartCount();j++){
            if(target.getSubpartAttr(j,(byte)1)==0)
              return!Tools.rectsIntersect(attacker.posX+attacker.getSubpartAttr(i,(byte)2),attacker.posY+attacker.getSubpartAttr(i,(byte)3),attacker.getSubpartAttr(i,(byte)4),attacker.getSubpartAttr(i,(byte)5),target.posX+target.getSubpartAttr(j,(byte)2),target.posY+target.getSubpartAttr(j,(byte)3),target.getSubpartAttr(j,(byte)4),target.getSubpartAttr(j,(byte)5))?false:true;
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
          updateShotVolley((Actor)entity);
        }else{
          stepMagicTurn(entity);
        }
        return;
      case 4:
        dispatchActorEvent(entity);
        return;
      case 5:
        // Elite actors with skill 23 act on monsters. All other kind 5 actors act on heroes.
        if(entity.usingItem&&entity.skillId==23){
          stepHitPhase(monsters,entity);
        }else{
          stepHitPhase(heroes,entity);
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
        // The target is whichever hero heroes.selection currently selects.
        updateNormalAttack(unit,(EnemySprite)heroes.get(heroes.selection));
        return;
      case 2:
        updateAttackPhase(unit);
        return;
      case 3:
        if(unit.skillId==2){
          updateSkillPhase(unit);
        }else if(unit.skillId==13){
          updateShotVolley((Actor)unit);
        }else if(unit.skillId==18){
          updateLauncherVolley((Actor)unit);
        }else{
          updateMagicPhase(unit);
        }
        return;
      case 4:
        if(unit.skillId==32){
          updateCaster(unit);
        }else if(unit.skillId==33){
          updateSummoner(unit);
        }else if(unit.skillId==18){
          updateLauncherVolley((Actor)unit);
        }
        return;
      case 5:
        stepHitPhase(monsters,unit);
        return;
      case 6:
        updateShooter(unit);
        return;
      default:
        return;
    }
  }

  /**
   * While shaking is true, updateShake applies the shake. shakeLength is the number of steps in one
   * cycle and shakeCount is the number of cycles. Mode 2 picks a random sign for the ±4 sideways
   * swing of shakeX.
   */
  private static void startShake(int mode,int cycles,int speed,boolean continuous){
    shakeY=0;
    shaking=true;
    shakeLength=speed;
    shakeStep=0;
    elapsedTime=0L;
    continuousShake=continuous;
    if(mode==2){
      if(Tools.randomRange(0,10)>5)
        shakeAmplitude=4;
      else
        shakeAmplitude=-4;
    }
    shakeMode=mode;
    shakeCount=cycles;
  }

  private static void updateShake(){
    // Once the shake has stopped, shakeY keeps easing toward 0 by at most 2 per call.
    if(!shaking){
      if(shakeY!=0)
        shakeY=moveTowardZero(shakeY,2);
      return;
    }
    // In continuous mode shakeStep does not advance and shakeCyclesDone never grows, so this
    // count never stops the shake.
    if(!continuousShake)
      shakeStep++;
    if(!continuousShake&&shakeCyclesDone>=shakeCount){
      shaking=false;
      shakeCyclesDone=0;
      shakeStep=0;
      return;
    }
    // Counts down from shakeLength, so each cycle reads the table from index shakeLength back toward 0.
    int t=shakeLength-shakeStep;
    int offset=sampleShakeOffset(continuousShake?(int)elapsedTime:t,offsetTable);
    switch(shakeMode){
      case 0:
      case 1:
        if(shakeMode==0){
          shakeY+=offset;break;
        }else{
          shakeX+=offset;
        }
        break;
      case 2:
        shakeY+=offset;
        if(shakeStep%2==0)
          shakeX-=shakeAmplitude;
        else
          shakeX+=shakeAmplitude;
        break;
      default:
        break;
    }
    // One cycle is complete: restart the step and count it in shakeCyclesDone.
    if(shakeStep>=shakeLength){
      shakeStep=0;
      shakeCyclesDone++;
    }
  }

  /**
   * Continuous mode, and any index past the end, read only the last two entries, choosing one by
   * whether the index is even or odd. Negative indexes clamp to 0.
   */
  private static int sampleShakeOffset(int index,byte[] offsets){
    if(continuousShake)
      return offsets[index%2==0?(offsets.length-2):(offsets.length-1)];
    if(index>offsets.length-1)
      return offsets[index%2==0?(offsets.length-2):(offsets.length-1)];
    if(index<0)
      index=0;
    return offsets[index];
  }

  private void showScriptedHit(Actor actor,int number,boolean driftLeft,boolean mirrored){
    actor.stepCount=0;
    showNumberText(actor,driftLeft,number,0);
    spawnHitSprite(actor,mirrored);
    actor.setState(6);
  }

  public final void applySkill(int actorId,int targetId,int mode,int flipFlag,int mirrorFlag,int presetDamage){
    if(Game.isBlocked())
      return;
    Actor caster=null;
    // In the scan below, the last live actor matching actorId becomes the caster. Its side sets
    // headingLocked, and its list index is kept in selection.
    autoBattle=true;
    int i=0;
    while(i<activeSprites.size){
      Actor entity=(Actor)activeSprites.get(i);
      if(!entity.removed){
        if(entity.unit.id==actorId){
          if(entity.isHero){
            headingLocked=true;
            heroes.selection=heroes.indexOf(entity);
          }else{
            headingLocked=false;
            monsters.selection=monsters.indexOf(entity);
          }
          caster=entity;
          entity.stepCount=0;
        }
        if(entity.unit.id==targetId){
          if(entity.isHero)
            heroes.selection=heroes.indexOf(entity);
          else
            monsters.selection=monsters.indexOf(entity);
          entity.stepCount=0;
          if(flipFlag==1)
            entity.flipped=true;
          else
            entity.flipped=false;
          if(mirrorFlag==1)
            entity.mirrored=true;
          else
            entity.mirrored=false;
          entity.presetDamage=presetDamage;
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
        while(j<monsters.size){
          if(j==monsters.selection){
            ((BattleActor)monsters.get(j)).targeted=true;
            ((BattleActor)monsters.get(j)).presetDamage=presetDamage;
          }else
            ((BattleActor)monsters.get(j)).targeted=false;
          j++;
        }
      }else{
        j=0;
        while(j<heroes.size){
          if(j==heroes.selection){
            ((EnemySprite)heroes.get(j)).targeted=true;
            ((EnemySprite)heroes.get(j)).presetDamage=presetDamage;
          }else{
            ((EnemySprite)heroes.get(j)).targeted=false;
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
      if(caster.unit.skillList.size>0)
        skillIdValue=((int[])caster.unit.skillList.get(mode))[0];
      else
        System.out.println("对象无技能");
      if(caster.isHero)
        assignHeroSkill((EnemySprite)caster,skillIdValue);
      else
        assignMonsterSkill((BattleActor)caster,skillIdValue);
      // One target marks only the selected actor. More than one target gives every actor on that
      // side the skill, without changing targeted.
      if(caster.targetCount==1){
        int j;
        if(headingLocked){
          j=0;
          while(j<monsters.size){
            if(j==monsters.selection){
              ((BattleActor)monsters.get(j)).targeted=true;
              ((BattleActor)monsters.get(j)).presetDamage=presetDamage;
            }else{
              ((BattleActor)monsters.get(j)).targeted=false;
            }
            j++;
          }
        }else{
          j=0;
          while(j<heroes.size){
            if(j==heroes.selection){
              ((EnemySprite)heroes.get(j)).targeted=true;
              ((EnemySprite)heroes.get(j)).presetDamage=presetDamage;
            }else{
              ((EnemySprite)heroes.get(j)).targeted=false;
            }
            j++;
          }
        }
      }else if(caster.targetCount>1){
        int j;
        if(headingLocked){
          j=0;
          while(j<monsters.size){
            ((BattleActor)monsters.get(j)).presetDamage=presetDamage;
            j++;
          }
        }else{
          j=0;
          while(j<heroes.size){
            ((EnemySprite)heroes.get(j)).presetDamage=presetDamage;
            j++;
          }
        }
      }
      caster.turnDone=false;
      caster.stepCount=0;
    }
    caster.turnDone=false;
    caster.stepCount=0;
    // scriptCommand 1 makes isCastDone report false until another call changes it.
    scriptCommand=1;
    phase=2;
    menuState=3;
    messageQueue.clear();
  }

  public final boolean isCastDone(){
    if(scriptCommand==1)
      return false;
    return true;
  }

  /**
   * Only the first matching actor is set up, and only that one sets scriptCommand to 2. If there
   * is no match, nothing changes.
   */
  public final void showHitOnUnit(int id,int amount,int status){
    autoBattle=true;
    int i=0;
    while(i<activeSprites.size){
      Actor entity;
      if((entity=(Actor)activeSprites.get(i)).unit.id==id){
        entity.stepCount=0;
        entity.presetDamage=amount;
        showNumberText(entity,!entity.isHero,amount,0);
        entity.setState(6);
        if(status!=0){
          entity.pendingStart=true;
          // Effects exist only for values 1 to 5. Other values still set pendingStart.
          switch(status){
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
        scriptCommand=2;
        entity.stepCount=0;
        return;
      }
      i++;
    }
  }

  public final boolean isReady(){
    if(scriptCommand==2)
      return false;
    return true;
  }

  public final void useItemOnUnit(int actorId,int targetId,int itemId){
    if(Game.isBlocked())
      return;
    Actor mover=null;
    int i=0;
    while(i<activeSprites.size){
      Actor entity;
      if(!(entity=(Actor)activeSprites.get(i)).removed){
        if(entity.unit.id==actorId){
          // A second live actor with the same id aborts the move. headingLocked and selection were
          // already set by the first match.
          if(mover!=null)
            return;
          mover=entity;
          if(entity.isHero){
            headingLocked=true;
            heroes.selection=heroes.indexOf(entity);
          }else{
            headingLocked=false;
            monsters.selection=monsters.indexOf(entity);
          }
        }
        if(entity.unit.id==targetId)
          entity.targeted=true;
      }
      i++;
    }
    if(mover==null)
      return;
    messageQueue.clear();
    useItem(mover,itemId);
    mover.phase=3;
    mover.stepCount=0;
    scriptCommand=1;
  }

  public final boolean isItemDone(){
    if(scriptCommand==1)
      return false;
    return true;
  }

  /**
   * Toggles every live actor with the id, not just the first.
   */
  public static void toggleDefending(int id){
    int i=0;
    while(i<activeSprites.size){
      Actor entity;
      if(!(entity=(Actor)activeSprites.get(i)).removed&&entity.unit.id==id)
        entity.defending=(entity.defending==true)?false:true;
      i++;
    }
  }

  public static boolean alwaysReady(){
    return true;
  }

  public final void defeatUnit(int id){
    int i=0;
    while(i<activeSprites.size){
      Actor entity;
      if(!(entity=(Actor)activeSprites.get(i)).removed){
        // Only the first live match is defeated. The message queue is emptied before the defeat
        // text is queued.
        if(entity.unit.id==id){
          entity.unit.currentHp=0;
          messageQueue.clear();
          addNameEntry(true,entity);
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
  public static boolean isDown(int id){
    int i=0;
    while(i<activeSprites.size){
      Actor entity;
      if(!(entity=(Actor)activeSprites.get(i)).removed)
        if(entity.unit.id==id){
          if(entity.state==8)
            return true;
        }
      i++;
    }
    return false;
  }

  public final void beginMenu(int textId,int heroId,int commandIndex){
    // Only action indexes 0 to 4 are accepted. Anything else leaves all state untouched.
    if(commandIndex<0||commandIndex>4)
      return;
    int i=0;
    while(i<heroes.size){
      EnemySprite entity;
      if((entity=(EnemySprite)heroes.get(i)).unit.id==heroId){
        heroes.selection=heroes.indexOf(entity);
        entity.stateTimer=0;
        entity.scriptChoice=commandIndex;
        entity.stepCount=0;
        entity.turnDone=false;
        entity.phase=0;
      }
      i++;
    }
    autoBattle=true;
    // The menu image is reloaded and converted with mode 2 on every call.
    greyArrowImage=loadImage("/ui.png",2,null);
    menuState=0;
    scriptCommand=3;
    showScriptText(textId);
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
    if(Game.isBlocked())
      return false;
    if(scriptCommand==3)
      return false;
    return true;
  }

  public final void selectActorSkill(int textId,int heroId,int skillIndex){
    int i=0;
    while(i<heroes.size){
      EnemySprite entity;
      // This method and selectItem match on player.id rather than unit.id. An out-of-range skill
      // index returns at once, after any earlier matches were already updated.
      if((entity=(EnemySprite)heroes.get(i)).player.id==heroId){
        if(skillIndex>=entity.player.skillList.size)
          return;
        heroes.selection=heroes.indexOf(entity);
        entity.scriptChoice=skillIndex;
        entity.stepCount=0;
        entity.turnDone=false;
        entity.phase=0;
        entity.player.skillList.selection=0;
      }
      i++;
    }
    autoBattle=true;
    menuState=6;
    scriptCommand=3;
    showScriptText(textId);
    initPaging(((EnemySprite)heroes.get(heroes.selection)).player.skillList,5);
  }

  public final boolean isNotSkillMenu(){
    if(scriptCommand==3)
      return false;
    return true;
  }

  public final void selectItem(int textId,int heroId,int itemId){
    int i=0;
    while(i<heroes.size){
      EnemySprite entity;
      if((entity=(EnemySprite)heroes.get(i)).player.id==heroId){
        entity.scriptChoice=-1;
        // scriptChoice ends up as the index of the last item whose first value equals itemId. It
        // stays -1, and the method returns, when no item matches.
        int i2=0;
        while(i2<Game.itemList.size){
          int[] values;
          if((values=(int[])Game.itemList.get(i2))[0]==itemId)
            entity.scriptChoice=i2;
          i2++;
        }
        if(entity.scriptChoice==-1)
          return;
        heroes.selection=heroes.indexOf(entity);
        entity.stepCount=0;
        entity.turnDone=false;
        entity.phase=0;
        Game.itemList.selection=0;
        break;
      }
      i++;
    }
    autoBattle=true;
    menuState=4;
    scriptCommand=3;
    showScriptText(textId);
    initPaging(Game.itemList,5);
  }

  public final boolean isNotItemMenu(){
    if(scriptCommand==3)
      return false;
    return true;
  }

  public final void chooseTarget(int textId,int targetId){
    heroes.selection=pickActiveIndex();
    EnemySprite selectedOther=(EnemySprite)heroes.get(heroes.selection);
    autoBattle=true;
    // -1 targets every actor in monsters and -2 every actor in heroes. Any other value targets
    // the single live actor with that id.
    if(targetId==-1){
      markTargets(monsters.size,monsters);
      selectedOther.targetCount=monsters.size;
      menuState=1;
      monsters.selection=0;
    }else if(targetId==-2){
      markTargets(heroes.size,heroes);
      selectedOther.targetCount=heroes.size;
      menuState=2;
    }else{
      int i=0;
      while(i<activeSprites.size){
        Actor entity;
        if(!(entity=(Actor)activeSprites.get(i)).removed){
          if(entity.unit.id==targetId){
            if(entity.isHero){
              menuState=2;
              selectedOther.targetCount=1;
              selectedOther.scriptChoice=heroes.indexOf(entity);
              markTargets(selectedOther.targetCount,heroes);
            }else{
              menuState=1;
              monsters.selection=0;
              selectedOther.targetCount=1;
              selectedOther.scriptChoice=monsters.indexOf(entity);
              markTargets(selectedOther.targetCount,monsters);
            }
            break;
          }
        }
        i++;
      }
    }
    scriptCommand=3;
    showScriptText(textId);
  }

  private boolean abortIfTargetDown(BattleActor actor,EnemySprite target){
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
    if(scriptCommand==3)
      return false;
    return true;
  }
}
