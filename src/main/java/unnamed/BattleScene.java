package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    public static int screenWidth;
    public static int screenHeight;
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
    public static ObjectList animations;
    private Image bgImage;
    private Image faceImage;
    private static Image hudImage;
    public static Image actionImage;
    public boolean battleOver;
    private int layoutUnit;
    public int cursor;
    public int groundY;
    public int contentHeight;
    public int topY;
    public int selectedIndex2;
    private Image fontColor;
    public Image cursorImage;
    public Image numberImage;
    public ObjectList projectiles;
    public SpriteSheet mapLayer;
    public SpriteSheet magicAttackEffect;
    public SpriteSheet arenaMap;
    public SpriteSheet iconLayer;
    public SpriteSheet estateEffect;
    public SpriteSheet skillEffect;
    public static long elapsedTime;
    private Graphics canvasGraphics;
    public int coinCount;
    private ObjectList damageAccum;
    private int[][] heroSlots;
    private int[][] monsterSlots;
    public Game battleUi;
    public int cursorIndex;
    public static int[] positionsX;
    public static int[] positionsY;
    public static int frame;
    public static int barHeight;
    public static int whiteColor;
    private String[] heroNames;
    public int focusIndex;
    public boolean isBusy;
    public int stage;
    private int menuState;
    private boolean autoPlay;
    public static int actionDelay;
    private int[] hpColors;
    private short[] entryPath;
    private short[] exitPath;
    private short[] shotPath;
    private boolean paused2;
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
    private boolean autoBattle;

    public BattleScene(final Game battleUi) {
        // Replaces the 160 set in the static block with Game.LSHJAVA.
        screenHeight = Game.LSHJAVA;
        this.autoBattle = false;
        this.dirty = false;
        this.turnCount = Game.screenBuffer.getHeight();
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
            n = Game.attributes.getDescription(a.actionId);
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
        placeUnits(this.enemies);
        placeUnits(this.enemyList);
        this.loadEffectsAndLayout();
        this.initBattleState();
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
            final EnemySprite sprite = new EnemySprite(((FrameAnimator) ((HeroRecord) list.get(i)).animator).sheet, (HeroRecord) list.get(i));
            sprite.facingRight = true;
            sprite.savedIndex = sprite.player.slotIndex;
            if (sprite.player.role == 2) {
                sprite.mode = 2;
            }
            // Heroes take battle slots 1..n and monsters take 4 onward, so the two ranges stay
            // distinct only while there are at most 3 heroes. The previous slot is kept in
            // savedIndex.
            sprite.player.slotIndex = i + 1;
            this.enemies.add(sprite);
        }
    }

    private void createMonsters(final ObjectList list) {
        this.enemyList = new ObjectList();
        for (int i = 0; i < list.size; ++i) {
            final BattleActor battleActor = new BattleActor(((FrameAnimator) ((MonsterRecord) list.get(i)).animator).sheet, (MonsterRecord) list.get(i), this);
            battleActor.isLarge = ((MonsterRecord) list.get(i)).boss;
            battleActor.facingRight = false;
            battleActor.savedIndex = battleActor.actor.slotIndex;
            // Monster slots start at 4, after the hero slots.
            battleActor.actor.slotIndex = 4 + i;
            if (battleActor.actor.id > 3000) {
                battleActor.isSelected = true;
                // Monsters above id 3005 start with a random skill from their list, so that list
                // must not be empty.
                if (battleActor.actor.id > 3005) {
                    battleActor.pendingDamage = battleActor.actor.skills.size;
                    // pick a random skill from the monster's list
                    battleActor.actionId = ((int[]) battleActor.actor.skills.get(Tools.randomRange(0, battleActor.actor.skills.size - 1)))[0];
                }
            }
            this.enemyList.add(battleActor);
        }
    }

    private void showHitText(final Actor actor) {
        Object o = null;
        // No hit text is created while Game.isSceneReady() is true.
        if (Game.isSceneReady()) {
            return;
        }
        final ImageSprite imageSprite = new ImageSprite(null, actor.hitX, actor.hitY + 1);
        imageSprite.riseLimit = -18;
        imageSprite.alignment = 2;
        imageSprite.pendingDamage = actor.getFrameWidth(actor.hitSpriteId);
        imageSprite.velocityX = 0;
        imageSprite.velocityY = -12;
        imageSprite.state = 0;
        // The same sprite goes into both this scene's list and the shared activeBullets list.
        this.projectiles.add(imageSprite);
        BattleScene.activeBullets.add(imageSprite);
    }

    private void showNumberText(final Actor o, final boolean b, final int l, final int alignment) {
        final ImageSprite imageSprite = new ImageSprite(null, o.x, this.selectedIndex2 + 1);
        imageSprite.number = l;
        // Each alignment level lifts the number 14 px. For example, row 2 starts 28 px above the
        // actor.
        imageSprite.y = o.y + 1 - 14 * alignment;
        imageSprite.fixed = true;
        imageSprite.pendingDamage = o.getFrameWidth(0) / 2;
        // The sideways scatter applies only to row 0. b true sends the number left at 3 to 5 px,
        // otherwise right. The vertical speed is 5 to 8 up.
        if (imageSprite.looping && alignment == 0) {
            imageSprite.velocityX = (b ? -1 : 1) * Tools.randomRange(3, 5);
            imageSprite.velocityY = -1 * Tools.randomRange(5, 8);
        }
        else {
            imageSprite.velocityX = 0;
            imageSprite.velocityY = -12;
        }
        imageSprite.riseLimit = -14;
        imageSprite.alignment = alignment;
        imageSprite.state = 0;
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
            final int actionId = actor.actionId;
            final int[] array = (int[]) actor.path.skills.get(actor.path.skills.index);
            final int n = array[1];
            final ObjectList effects = Game.attributes.getEffects(actionId, n);
            final int findRecordIndex = Game.attributes.findRecordIndex(actionId);
            actor.castTime = Game.attributes.isUsableBy(actionId, n);
            actor.castTimer = actor.castTime;
            // Status type 8 only affects a target of kind 8. Types 1 to 5 set mode 7 only when the
            // target's mode equals the type, while type 6 sets it regardless.
            if (findRecordIndex == 8) {
                if (actor2.kind == 8) {
                    actor2.advanceFrame(0);
                    actor2.path.blocked = 1;
                }
            }
            else {
                switch (findRecordIndex) {
                    case 1: {
                        if (actor2.mode == 1) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (actor2.mode == 2) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 3: {
                        if (actor2.mode == 3) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (actor2.mode == 4) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (actor2.mode == 5) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 6: {
                        actor2.mode = 7;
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
                                setDamage(actor2, scaleByPercent(actor2.path.baseAttack, obj[2]));
                                elementBonus = actor2.lastDamage;
                                // Only facingRight actors, the heroes, gain skill progress: a
                                // tenth of the damage.
                                if (actor.facingRight) {
                                    ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.index, actor2.lastDamage / 10);
                                }
                            }
                            else {
                                setDamage(actor2, scaleByPercent(scaleByPercent(actor2.path.baseAttack, obj[2]), obj[5]));
                                elementBonus = actor2.lastDamage;
                                applyStatBonus(true, obj, 1, actor2, scaleByPercent(((EnemySprite) actor2).player.baseAttack, obj[2]));
                                if (actor.facingRight) {
                                    ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.index, actor2.lastDamage / 10);
                                }
                            }
                            break;
                        }
                        // obj[1] == 0 scales the target's own baseAttack, and any other value
                        // scales the attacker's attack power. A critical attacker uses a tenth of
                        // its power first.
                        if (obj[3] == 1) {
                            int attackPower = actor.getAttackPower();
                            if (actor.critical) {
                                attackPower /= 10;
                            }
                            setDamage(actor2, scaleByPercent(attackPower, obj[2]));
                            elementBonus = actor2.lastDamage;
                            if (actor.facingRight) {
                                ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.index, scaleByPercent(actor2.path.baseAttack, obj[2]) / 10);
                            }
                            break;
                        }
                        // For multi-turn entries a second percent, obj[5], applies on top.
                        // Example: power 200 at 150% then 50% gives 300 then 150.
                        int attackPower2 = actor.getAttackPower();
                        if (actor.critical) {
                            attackPower2 /= 10;
                        }
                        setDamage(actor2, scaleByPercent(scaleByPercent(attackPower2, obj[2]), obj[5]));
                        elementBonus = actor2.lastDamage;
                        applyStatBonus(true, obj, 1, actor2, scaleByPercent(actor.getAttackPower(), obj[2]));
                        if (actor.facingRight) {
                            ((EnemySprite) actor).player.addSkillProgress(((EnemySprite) actor).player.skillList.index, actor2.lastDamage / 10);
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
            final int actionId2 = actor.actionId;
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
                    if (enemySprite.kind == 8) {
                        enemySprite.player.blocked = 1;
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
                        applyStatusEffect(battleActor, true);
                        battleActor.locked = true;
                    }
                }
                return;
            }
            if (actionId2 == 24) {
                actor2.statAttack += actor.getDirection() * 9;
                actor2.critical = true;
                return;
            }
            final ObjectList rewards = this.battleField.getItemEffects(actionId2);
            final int findTypeById = this.battleField.findTypeById(actionId2);
            if (findTypeById == 8) {
                if (actor2.kind == 8) {
                    actor2.advanceFrame(0);
                    actor2.path.blocked = 1;
                }
            }
            else {
                switch (findTypeById) {
                    case 1: {
                        if (actor2.mode == 1) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 2: {
                        if (actor2.mode == 2) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 3: {
                        if (actor2.mode == 3) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 4: {
                        if (actor2.mode == 4) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 5: {
                        if (actor2.mode == 5) {
                            actor2.mode = 7;
                        }
                        break;
                    }
                    case 6: {
                        actor2.mode = 7;
                        break;
                    }
                }
            }
            // A kind-8 target takes only the status change above, never the numeric effects.
            if (actor2.kind == 8) {
                return;
            }
            for (int l = 0; l < rewards.size; ++l) {
                final int[] array2 = (int[]) rewards.get(l);
                final int n2 = array2[0];
                switch (n2) {
                    case 1: {
                        if (array2[1] == 0) {
                            setDamage(actor2, scaleByPercent(actor2.path.baseAttack, array2[2]));
                            elementBonus = actor2.lastDamage;
                            break;
                        }
                        setDamage(actor2, array2[2]);
                        elementBonus = actor2.lastDamage;
                        break;
                    }
                    case 3: {
                        if (array2[1] == 0) {
                            // A percentage heal is based on max hp and is applied only to
                            // facingRight targets. Other targets get nothing from it.
                            if (actor2.facingRight) {
                                setHeal(actor2, scaleByPercent(((EnemySprite) actor2).player.getMaxHp(), array2[2]));
                                elementBonus = actor2.lastHeal;
                                break;
                            }
                            break;
                        }
                        else {
                            setHeal(actor2, array2[2]);
                            elementBonus = actor2.lastHeal;
                            break;
                        }
                    }
                    case 5: {
                        actor2.statAttack = scaleByPercent(actor2.path.statX, array2[2]);
                        // falls through: this effect also sets defense
                    }
                    case 6: {
                        actor2.statDefense = scaleByPercent(actor2.path.statY, array2[2]);
                        break;
                    }
                    case 7: {
                        actor2.statSpeed = scaleByPercent(actor2.path.statZ, array2[2]);
                        break;
                    }
                }
                // Entries lasting more than one turn also register a timed bonus through
                // applyStatBonus.
                if (array2[3] > 1) {
                    switch (array2[0]) {
                        case 1: {
                            applyStatBonus(true, array2, 1, actor2, scaleByPercent(((EnemySprite) actor2).player.baseAttack, array2[2]));
                            break;
                        }
                        case 3: {
                            applyStatBonus(true, array2, 3, actor2, scaleByPercent(((EnemySprite) actor2).player.baseDefense, array2[2]));
                            break;
                        }
                        case 5: {
                            applyStatBonus(true, array2, 5, actor2, scaleByPercent(((EnemySprite) actor2).player.statX, array2[2]));
                            applyStatBonus(true, array2, 6, actor2, scaleByPercent(((EnemySprite) actor2).player.statY, array2[2]));
                            break;
                        }
                        case 7: {
                            applyStatBonus(true, array2, 7, actor2, scaleByPercent(((EnemySprite) actor2).player.statZ, array2[2]));
                            break;
                        }
                    }
                }
                // Attacker id 3001 replaces the effect with damage of 30% of its baseAttack. For
                // example, 200 gives 60.
                if (actor.path.id == 3001) {
                    elementBonus = scaleByPercent(actor.path.baseAttack, 30);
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
        actor.lastDamage = lastDamage;
        actor.displayDamage = actor.lastDamage;
    }

    private static void setHeal(final Actor actor, final int lastHeal) {
        actor.lastHeal = lastHeal;
        actor.displayHeal = actor.lastHeal;
    }

    private void animateUnit(final Actor actor) {
        if (actor.state != 1) {
            return;
        }
        // The actor steps 10 px toward the other side: heroes move left and monsters move right.
        if (actor.facingRight) {
            actor.x -= 10;
        }
        else {
            actor.x += 10;
        }
        final ImageSprite imageSprite = new ImageSprite(this.skillEffect, actor.x, actor.y + 1);
        // The effect is raised by half the frame width, plus another actionDelay (20 px) for large
        // actors.
        imageSprite.y = actor.y - actor.getFrameWidth(actor.spriteId) / 2 - (actor.isLarge ? BattleScene.actionDelay : 0);
        imageSprite.fixed = true;
        imageSprite.layer = 2;
        imageSprite.setSequence(0, (byte) 2);
        imageSprite.elapsed = -100;
        // Silent actors show the reward text in white (0xFFFFFF) instead of the item info panel.
        if (!actor.silent) {
            this.drawItemInfo(actor.actionId);
        }
        else {
            this.showSkillText(false, this.battleField.getRewards(actor.actionId), 16777215, 16777215);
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
                rank = ((EnemySprite) this.enemies.get(i)).player.rank;
            }
            else if (rank > ((EnemySprite) this.enemies.get(i)).player.rank) {
                rank = ((EnemySprite) this.enemies.get(i)).player.rank;
            }
        }
        this.coinCount = 0;
        for (int j = 0; j < this.enemyList.size; ++j) {
            final BattleActor battleActor = (BattleActor) this.enemyList.get(j);
            final int rank2 = battleActor.actor.rank;
            n += rank2;
            final int coreStat = battleActor.actor.getCoreStat();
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
            this.accumulateDamage(((BattleActor) this.enemyList.get(k)).actor.adjustBonus(rank - n4));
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
        if (Game.isOverlayActive()) {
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
            rankSum += ((EnemySprite) this.enemies.get(i)).player.rank;
        }
        for (int j = 0; j < this.enemies.size; ++j) {
            final EnemySprite sprite = (EnemySprite) this.enemies.get(j);
            // rankSum only guards against an all-zero party. Each hero's share is the monster's
            // experience split evenly across the party. Example: 90 exp over 3 heroes gives 30. A
            // rank gap of 10 cuts that to 3, and a locked monster doubles it to 6.
            if (rankSum != 0) {
                share = actor.actor.getExperience() / this.enemies.size;
            }
            if (sprite.player.rank - actor.actor.rank > 12) {
                share /= 100;
            }
            else if (sprite.player.rank - actor.actor.rank > 8) {
                share /= 10;
            }
            else if (sprite.player.rank - actor.actor.rank > 4) {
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
}
