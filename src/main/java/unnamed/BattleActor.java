/*
 * Draws a monster in battle each frame, and while drawing it moves queued heals and damage into
 * the Monster's hp a step at a time. It then drives the fall: state 8 once hp is 0 and no damage
 * is left to drain, state 11 when that animation ends. setState maps battle states onto sprite
 * sequences, and the getters add the inherited bonuses to the Monster's base powers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Battle sprite of a monster: the twin of EnemySprite, which is the hero's.
 */
public final class BattleActor extends Actor {
    public Monster actor;
    /** A monster above id 3000: acts by its id. */
    public boolean scripted;
    /** Countdown monsters: turns left, and a fixed target index or -1. */
    public int countdown;
    public int fixedTarget;
    /** Killed by item 23: doubles the exp it gives. */
    public boolean doubleExp;
    public boolean isActing;
    public boolean barVisible;
    public boolean queued;
    public boolean autoHeal;
    public int bonus;
    public int totalBonus;

    public BattleActor(SpriteSheet spriteSheet, Monster monster, BattleScene scene) {
        super(spriteSheet);
        this.actor = monster;
        // The same Monster is kept both under its own type, for its power fields, and as the
        // inherited unit. The effect and status tables get 9 and 5 rows, left unallocated.
        this.unit = monster;
        this.effectValues = new int[9][];
        this.statusValues = new int[5][];
    }

    public final void draw(Graphics graphics) {
        int drawX = this.posX + BattleScene.shakeX;
        int drawY = this.posY + BattleScene.shakeY;
        // Heals and damage drain into hp a sixth of their total per frame, as on a hero.
        if (this.healTotal > 0) {
            // With healTotal and healPending both 30, 5 is added each frame, leaving 25, 20, 15,
            // 10, 5, and the last 5 goes in whole, so the heal lands over six frames. Hp is then
            // capped at maxHp.
            if (this.healPending <= 6) {
                this.actor.currentHp += this.healPending;
                this.healPending = 0;
                this.healTotal = 0;
            } else {
                this.actor.currentHp += this.healTotal / 6;
                this.healPending -= this.healTotal / 6;
            }
            if (this.actor.currentHp > this.actor.maxHp) {
                this.actor.currentHp = this.actor.maxHp;
            }
        }
        // Damage drains the same way: with pendingDamageTotal 20, 3 is taken a frame, from 20 to
        // 17, 14, 11, 8, 5, then the last 5, and hp stops at 0.
        if (this.pendingDamage > 0) {
            if (this.pendingDamage <= 6) {
                this.actor.currentHp -= this.pendingDamage;
                this.pendingDamage = 0;
                this.pendingDamageTotal = 0;
            } else {
                this.actor.currentHp -= this.pendingDamageTotal / 6;
                this.pendingDamage -= this.pendingDamageTotal / 6;
            }
            if (this.actor.currentHp < 0) {
                this.actor.currentHp = 0;
            }
        } else {
            this.pendingDamage = 0;
            this.pendingDamageTotal = 0;
            // Death is checked only once no damage is pending, so the fall starts after the bar
            // has fully drained. States 8 and 11 are excluded so a fall already under way is not
            // restarted.
            if (this.actor.currentHp <= 0 && this.state != 8 && this.state != 11) {
                this.setState(8);
            }
        }
        // A fallen monster leaves the battle once its last frame shows.
        if (this.state == 8 && this.isOnLastFrame()) {
            this.setState(11);
        }
        // The shadow stays at ground level while a large monster's sprite is raised by largeRaise.
        BattleScene.drawShadow(graphics, drawX, drawY);
        this.draw(graphics, drawX, drawY - (this.isLarge ? BattleScene.largeRaise : 0));
        if (this.state == 0) {
            BattleScene.drawStatusMark(graphics, this);
        }
        // dead counts the hit still pending, so it can turn true before hp falls; during the fall
        // it keeps its last value.
        if (this.state != 8) {
            this.dead = this.actor.currentHp - this.pendingHit <= 0;
        }
        // The animation advances only after this frame has been drawn.
        this.updateFrame();
    }

    public final void setState(int newState) {
        this.state = newState;
        // States 3, 4, 7 and 8 pick sequences 1, 2, 4 and 5; any other state, 11 included, uses
        // sequence 0.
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

    public final int getAttack() {
        return this.actor.attackPower + this.attackBonus;
    }

    public final int getDefense() {
        return this.actor.defensePower + this.defenseBonus;
    }

    /**
     * Magic attack also adds attackBonus, since there is no separate magic bonus here.
     */
    public final int getMagicAttack() {
        return this.actor.magicPower + this.attackBonus;
    }
}
