package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawn actors. Subclasses supply drawing, the state setter and the three stats; shared
 * state lives in these public fields.
 */
public abstract class Actor extends FrameAnimator {

	public abstract void draw(Graphics g);

	public abstract void setState(int newState);

	public abstract int getAttack();

	public abstract int getMagicAttack();

	public abstract int getDefense();

	// General attributes

	public int posX;

	public int posY;

	public int width;

	public boolean blocked;

	public int dirX;

	public int dirY;

	public int speedX;

	public int speedY;

	public boolean hidden;

	public int hp;

	public int mp;

	public int attack;
	public int defense;

	public int skillLevel;

	public int exp;

	public boolean dead;

	public int gold;

	public int frame;

	public int frameCount;

	/**
	 * Actors start untargeted and inactive, with status 7 (none).
	 */
	public boolean targeted = false;

	public boolean active = false;

	public boolean flipped;

	public int targetX;

	public int targetY;

	public boolean canMove;

	public boolean roundDone;

	public Actor2 unit;

	public int stepCount;

	public boolean airborne;

	public int jumpSpeed;
	public int gravity;

	public int tick;

	public boolean attacking;

	public int cooldown;
	public int range;
	public int radius;

	public boolean stunned;
	public int maxHp;

	public int shield;

	public int rage;

	public boolean defending;

	public int combo;

	// Effects and types

	public int buffTimer;

	public int buffValue;

	public int buffType;

	public String name;

	public boolean invincible;

	public boolean solid;

	public boolean visibleFlag;

	public int status = 7;

	public int zIndex;

	public boolean pushable;

	// Drawing and effect tables

	public boolean blink;

	public int effectValues[][];

	public int statusValues[][];

	// Relations

	public int targetId;

	public int sourceId;

	public int spawnId;

	// Battle

	/** Animation state: 0 idle, 6 hurt, 8 down, 11 removed. */
	public int state;

	/** Turn state: 0 choosing, 1 done, 2 acting. */
	public int phase;

	public int skillId;

	/** Targets of the chosen skill or item. */
	public int targetCount;

	/** The action is an item use. */
	public boolean usingItem;

	/** Action kind: 1 attack, 2 physical skill, 3 magic, 4 special, 5 support, 6 volley. */
	public int actionType;

	public int attackMode;

	/** Hero side. */
	public boolean isHero;

	/** Drawn largeRaise higher. */
	public boolean isLarge;

	public byte savedIndex;

	public int homeX;

	public int homeY;

	public int hitCount;

	public int maxHits;

	/** Frame of the last hit. */
	public int lastHitFrame;

	public boolean triggered;

	public boolean turnDone;

	public boolean removed;

	public boolean dodging;

	public boolean critical;

	public int spriteType;

	public int variant;

	/** Damage draining into hp, and its total. */
	public int pendingDamage;

	public int pendingDamageTotal;

	/** Damage waiting for the hurt animation. */
	public int pendingHit;

	public int presetDamage;

	public boolean pendingStart;

	public int effectId;

	public int velocity;

	public int healPending;

	public int healTotal;

	public int mpGainPending;

	public int mpGainTotal;

	public int mpLossPending;

	public int mpLossTotal;

	/** Attack and defence bonus. */
	public int attackBonus;

	public int defenseBonus;

	public int speedBonus;

	public boolean comboPending;

	public int comboCount;

	public int shotIndex;

	public int startPos;

	public int endPos;

	public int endY;

	public boolean hasEndY;

	public boolean finished;

	public int entryWidth;

	public int actionFlag;

	public int charges;

	public boolean waitingFlag;

	public boolean canFlip;

	public boolean cannotDodge;

	public boolean keepPosition;

	public boolean groupAttack;

	public boolean statusChanged;

	public boolean statusImmune;

	public boolean mirrored;

	public static boolean blocking;

	/**
	 * The sprite sheet goes to FrameAnimator for frame handling.
	 */
	public Actor(SpriteSheet spriteSheet) {
		super(spriteSheet);
	}

}
