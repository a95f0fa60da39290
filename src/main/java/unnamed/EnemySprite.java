/*
 * Draws a battle sprite tied to a HeroUnit and feeds queued HP and MP changes into that hero a
 * little each frame. Each draw call applies heals and MP changes first, then damage. Only when no
 * damage is left does it check for death or low HP and pick the idle animation. setState maps a
 * battle state number to an animation sequence. The stat getters add the sprite's bonuses to the
 * hero's base values, and the dead flag comes from HP minus any pending hit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemySprite
extends Actor {
    /**
     * The hero whose HP and MP the pending values change; the constructor also stores it as unit.
     */
    public HeroUnit player;
    public int expGained;
    public int scriptChoice;
    /** Command chosen on the cross: 0 attack, 1 defend, 2 skill, 3 item, 4 shop. */
    public int cmdIndex;
    public int stateTimer;
    public boolean hasMoved;
    public boolean sheetReleased;
    public int weaponType;
    public int sequence;
    public int deathTimer;
    /**
     * When true, idle and state 6 use sequence 3 instead of 0 or 4.
     */
    public boolean grounded;
    /**
     * Updated by draw each frame that has no damage left to apply; setState reads it to choose
     * sequence 4 for idle.
     */
    public boolean lowHp;
    /**
     * Values 0 and 1 show the buff icons; value 1 also shows the status mark outside the idle
     * state.
     */
    public int displayMode;

    public EnemySprite(SpriteSheet spriteSheet, HeroUnit hero) {
        super(spriteSheet);
        this.player = hero;
        this.unit = hero;
        this.solid = true;
        // Only the outer arrays are sized, with 9 and 5 rows; each row starts as null.
        this.effectValues = new int[9][];
        this.statusValues = new int[5][];
    }

    public final void draw(Graphics graphics) {
        
        //Check Hidden
        if (this.hidden) return;
        
        // Shake offsets move only the drawn position; posX and posY keep their values.
        int drawX = this.posX + BattleScene.shakeX;
        int drawY = this.posY + BattleScene.shakeY;
        // Heals and MP changes tick before damage, so a heal and a hit queued together both
        // advance in the same frame.
        this.applyPendingChanges();
        
        if(this.pendingDamage > 0){
        
            // Apply pending damage in steps of a sixth
            if(this.pendingDamage <= 6) {
            
                this.player.currentHp -= this.pendingDamage;
                this.pendingDamage = 0;
                this.pendingDamageTotal = 0;
            
            }else{
            
                // Example: total 30 and pending 30 take 5 per frame, leaving 25, 20, 15, 10 and 5.
                // The last 5 is then applied whole, so the damage lands over six frames.
                this.player.currentHp -= this.pendingDamageTotal / 6;
                this.pendingDamage -= this.pendingDamageTotal / 6;
            
            }
            
            if (this.player.currentHp < 0) {
                this.player.currentHp = 0;
            }
            if (this.player.currentMp < 0) {
                this.player.currentMp = 0;
            }
        
        }else{
        
            // Reached only when no damage is left, so state 8 is never set partway through a large
            // hit.
            this.pendingDamage = 0;
            this.pendingDamageTotal = 0;
            
            // Dead, or low on hp (30% or less of max)
            if (this.player.currentHp <= 0) {
                this.setState(8);
                // Set to 7 when the death state starts.
                this.deathTimer = 7;
            }
            if (this.player.currentHp <= BattleScene.scaleByPercent(this.player.maxHp, 30)) {
                if (this.state == 0) {
                    this.setSequence(4, (byte)0);
                }
                this.lowHp = true;
            } else {
                if (this.state == 0) {
                    if (this.grounded) {
                        this.setSequence(3, (byte)0);
                    } else {
                        this.setSequence(0, (byte)0);
                    }
                }
                this.lowHp = false;
            }
            
        
        }
        
        BattleScene.drawShadow(graphics, drawX, drawY);
        this.draw(graphics, drawX, drawY);
        
        if (this.displayMode == 0 || this.displayMode == 1) {
            
            if (this.attackBonus > 0) {
                int frameWidth = this.getFrameWidth(0);
                int frameHeight = this.getFrameHeight(0);
                // When the defense icon is also shown, the attack icon is raised 15 pixels so the
                // two stack instead of overlapping.
                int stackOffset = this.defenseBonus > 0 ? 15 : 0;
                BattleScene.drawFightBuff(graphics, drawX + frameWidth / 4, drawY - frameHeight - 10 - stackOffset);
            }
            
            if (this.defenseBonus > 0) {
                int frameWidth = this.getFrameWidth(0);
                int frameHeight = this.getFrameHeight(0);
                BattleScene.drawFightBuffAlt(graphics, drawX + frameWidth / 4, drawY - frameHeight - 10);
                
            }
            
        }
        
        
        if (this.state == 0 || this.displayMode == 1) {
            BattleScene.drawStatusMark(graphics, this);
        }
        
        // This runs after the death transition, so a nonzero pendingHit turns state 8 back
        // into 6.
        if (this.pendingHit != 0) {
            this.state = 6;
        }
        
        if (this.state != 8) {
            // Example: HP 10 with pendingHit 12 gives -2, so dead turns true while HP still reads
            // 10.
            if (this.player.currentHp - this.pendingHit <= 0) {
                this.dead = true;
            } else {
                this.dead = false;
            }
        }
        
        this.updateFrame();
    }

    // Maps the state to an animation sequence
    public final void setState(int newState) {
        this.state = newState;
        // A state with no case here, such as 5, keeps the previous sequence value.
        switch (newState) {
            case 0: {
                if (this.grounded) {
                    this.sequence = 3;
                    break;
                }
                if (!this.lowHp) {
                    this.sequence = 0;
                    break;
                }
                this.sequence = 4;
                break;
            }
            case 2: {
                this.sequence = 0;
                break;
            }
            case 1: {
                this.sequence = 0;
                break;
            }
            case 3: {
                // In phase 2 the state 3 animation uses sequence 6 instead of 1.
                if (this.phase == 2) {
                    this.sequence = 6;
                    break;
                }
                this.sequence = 1;
                break;
            }
            case 4: {
                this.sequence = 2;
                break;
            }
            case 8: {
                this.sequence = 5;
                break;
            }
            case 6: {
                if (this.grounded) {
                    this.sequence = 3;
                    break;
                }
                this.sequence = 0;
                break;
            }
            case 7: {
                this.sequence = 4;
                break;
            }
            case 9: {
                this.sequence = 0;
                break;
            }
            case 10: {
                this.sequence = 0;
                break;
            }
            case 11: {
                this.sequence = 0;
            }
        }
        // The current playMode is passed on, so changing state does not change how the sequence
        // plays.
        this.setSequence(this.sequence, this.playMode);
    }

    /**
     * The hero's attack plus this sprite's attack bonus.
     */
    public final int getAttack() {
        return this.player.attackPower + this.attackBonus;
    }

    public final int getDefense() {
        return this.player.defensePower + this.defenseBonus;
    }

    /**
     * Uses attackBonus, so one attack buff raises both physical and magic attack.
     */
    public final int getMagicAttack() {
        return this.player.magicPower + this.attackBonus;
    }

    // Applies the pending heal and mp changes
    private void applyPendingChanges() {
        
        // Pending heal
        if (this.healTotal > 0) {
            
            // The branch is guarded by healTotal but steps on healPending. A remainder of 6 or
            // less is added whole and both values are cleared; larger ones move by a sixth of the
            // total.
            if (this.healPending <= 6) {
                this.player.currentHp += this.healPending;
                this.healPending = 0;
                this.healTotal = 0;
            } else {
                this.player.currentHp += this.healTotal / 6;
                this.healPending -= this.healTotal / 6;
            }
            
            // Heals never raise HP past maxHp; any extra is dropped.
            if (this.player.currentHp > this.player.maxHp) {
                this.player.currentHp = this.player.maxHp;
            }
            
        }

        // Pending mp loss
        if (this.mpLossPending > 0) {
            
            if (this.mpLossPending <= 6) {
                this.player.currentMp -= this.mpLossPending;
                this.mpLossPending = 0;
                this.mpLossTotal = 0;
            } else {
                this.player.currentMp -= this.mpLossTotal / 6;
                this.mpLossPending -= this.mpLossTotal / 6;
            }
            
            // MP loss stops at zero, like HP in draw.
            if (this.player.currentMp < 0) {
                this.player.currentMp = 0;
            }
            
        }

        // Pending mp gain
        if (this.mpGainTotal > 0) {
            
            if (this.mpGainPending <= 6) {
                this.player.currentMp += this.mpGainPending;
                this.mpGainPending = 0;
                this.mpGainTotal = 0;
            } else {
                this.player.currentMp += this.mpGainTotal / 6;
                this.mpGainPending -= this.mpGainTotal / 6;
            }
            
            // MP gain is capped at the hero's getMp value, used here as the maximum.
            if (this.player.currentMp > this.player.getMp()) {
                this.player.currentMp = this.player.getMp();
            }
            
        }

        if (this.pendingHit != 0) {
            this.state = 6;
        }
        
        // Same dead test as in draw, but with no state 8 check, so it runs on every call.
        if (this.player.currentHp - pendingHit <= 0) {
            this.dead = true;
        } else {
            this.dead = false;
        }
        
    }

}
