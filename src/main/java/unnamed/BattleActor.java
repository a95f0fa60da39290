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
        int drawX = this.posX + BattleScene.combo;
        int drawY = this.posY + BattleScene.damage;
        // Heals and damage drain into hp a sixth of their total per frame, as on a hero.
        if (this.healTick > 0) {
            if (this.healPending <= 6) {
                this.actor.currentHp += this.healPending;
                this.healPending = 0;
                this.healTick = 0;
            } else {
                this.actor.currentHp += this.healTick / 6;
                this.healPending -= this.healTick / 6;
            }
            if (this.actor.currentHp > this.actor.maxHp) {
                this.actor.currentHp = this.actor.maxHp;
            }
        }
        if (this.pendingDamage > 0) {
            if (this.pendingDamage <= 6) {
                this.actor.currentHp -= this.pendingDamage;
                this.pendingDamage = 0;
                this.pendingDamageTick = 0;
            } else {
                this.actor.currentHp -= this.pendingDamageTick / 6;
                this.pendingDamage -= this.pendingDamageTick / 6;
            }
            if (this.actor.currentHp < 0) {
                this.actor.currentHp = 0;
            }
        } else {
            this.pendingDamage = 0;
            this.pendingDamageTick = 0;
            if (this.actor.currentHp <= 0 && this.state != 8 && this.state != 11) {
                this.advanceFrame(8);
            }
        }
        // A fallen monster leaves the battle once its last frame shows.
        if (this.state == 8 && this.isOnLastFrame()) {
            this.advanceFrame(11);
        }
        BattleScene.drawShadow(graphics, drawX, drawY);
        this.draw(graphics, drawX, drawY - (this.isLarge ? BattleScene.actionDelay : 0));
        if (this.state == 0) {
            BattleScene.drawStatusMark(graphics, this);
        }
        if (this.state != 8) {
            this.dead = this.actor.currentHp - this.pendingHit <= 0;
        }
        this.updateFrame();
    }

    public final void advanceFrame(int newState) {
        this.state = newState;
        int sequence = 0;
        switch (newState) {
            case 3:
                sequence = 1;
                break;
            case 4:
                sequence = 2;
                break;
            case 7:
                sequence = 4;
                break;
            case 8:
                sequence = 5;
                break;
        }
        this.setSequence(sequence, this.playMode);
    }

    public final int getDirection() {
        return this.actor.attackPower + this.offsetX;
    }

    public final int getHeight() {
        return this.actor.defensePower + this.offsetY;
    }

    public final int getWidth() {
        return this.actor.magicPower + this.offsetX;
    }
}
