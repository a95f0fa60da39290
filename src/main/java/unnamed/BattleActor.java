package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Battle sprite of a monster: the twin of EnemySprite, which is the hero's.
 */
public final class BattleActor extends Actor {
    public Monster actor;
    /** A monster above id 3000: acts by its id. */
    public boolean isSelected;
    /** Countdown monsters: turns left, and a fixed target index or -1. */
    public int labelY;
    public int labelX;
    /** Killed by item 23: doubles the exp it gives. */
    public boolean locked;
    public boolean isActing;
    public boolean barVisible;
    public boolean queued;
    public boolean autoHeal;
    public int bonus;
    public int totalBonus;

    public BattleActor(SpriteSheet spriteSheet, Monster monster, BattleScene scene) {
        super(spriteSheet);
        this.actor = monster;
        this.path = monster;
        this.moveTable = new int[9][];
        this.mapFlags = new int[5][];
    }

    public final void draw(Graphics graphics) {
    }

    public final void advanceFrame(int newState) {
    }

    public final int getDirection() {
        return this.actor.homeX;
    }

    public final int getWidth() {
        return this.actor.homeY;
    }

    public final int getHeight() {
        return this.actor.homeZ;
    }
}
