package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawn actors. Subclasses supply drawing, frame stepping, direction and size; shared
 * state lives in these public fields.
 */
public abstract class Actor extends FrameAnimator {

	public abstract void draw(Graphics g);

	public abstract void advanceFrame(int frames);

	public abstract int getDirection();

	public abstract int getWidth();

	public abstract int getHeight();

	// Allgemeine Attribute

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

	public int level;

	public int exp;

	public boolean dead;

	public int gold;

	public int frame;

	public int frameCount;

	/**
	 * Actors start unselected and inactive, on layer 7.
	 */
	public boolean selected = false;

	public boolean active = false;

	public boolean flipped;

	public int targetX;

	public int targetY;

	public boolean canMove;

	public boolean canAct;

	public Actor2 path;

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

	public boolean flagged;

	public int combo;

	// Effekte & Typen

	public int buffTimer;

	public int buffValue;

	public int buffType;

	public String name;

	public boolean invincible;

	public boolean solid;

	public boolean visibleFlag;

	public int layer = 7;

	public int zIndex;

	public boolean pushable;

	// Rendering & Karten

	public boolean blink;

	public int moveTable[][];

	public int mapFlags[][];

	// Beziehungen

	public int targetId;

	public int sourceId;

	public int spawnId;

	/**
	 * The sprite sheet goes to FrameAnimator for frame handling.
	 */
	public Actor(SpriteSheet spriteSheet) {
		super(spriteSheet);
	}

}
