package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Each turn routine is called once per frame. It counts attacker.timer from 1, runs setup at frame
 * 6, updates the pieces of the attack, and returns the attacker to state 1 when the turn ends.
 */
public final class BattleScene {

    public static int screenWidth = 128;
    public boolean autoBattle;
    public int currentUnitIndex;
    public static boolean debugMode;
    public static boolean paused;
    public int menuLayout;
    public ObjectList enemies;
    public ObjectList enemyList;
    /**
     * Every spawned piece is added both to the scene's projectiles and to this static list.
     */
    public static ObjectList activeBullets;
    public static ObjectList actionQueue;
    private Image frameImage;
    private Image overlayImage;
    private static Image hudImage;
    public int floorY;
    public int pendingSkipArena;
    public ObjectList projectiles;
    public MapData mapLayer;
    public MapData arenaMap;
    /**
     * Set to 4 or 6 to start a hit flash. 0 is read as no flash running.
     */
    public int hitFlashMode;
    public static int screenHeight = 191;
    private int menuState;
    public static boolean ended;
    public static boolean v_CheckEffect;

    // Spawns one piece of the type 18 attack; kind picks which piece.
    private void queueAttack(Actor attacker, Actor target, MapData map, int kind, int x, int y, int offsetY, boolean dealsDamage, boolean isLast) {
        // Only type 18 spawns pieces. Any other attacker type adds nothing.
        switch (attacker.type) {
            case 18:
                switch (kind) {
                    case 0:
                        {
                            Bullet b = new Bullet(map, attacker.posX, attacker.posY + 1);
                            b.layer = attacker.layer + 1;
                            b.followTarget = true;
                            b.ownerType = attacker.type;
                            b.ownerIndex = enemies.indexOf(attacker);
                            b.category = -15;
                            b.animState = 2;
                            b.setSequence(0, (byte) 2);
                            b.kind = kind;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    case 1:
                        {
                            Bullet b = new Bullet(map, attacker.posX + 8, attacker.posY - attacker.getPartHeight(attacker.partIndex));
                            b.refX = attacker.posX + 8;
                            b.layer = attacker.layer + 1;
                            b.followTarget = true;
                            b.finished = true;
                            // The landing height sits half the part height of sprite 3 below
                            // floorY.
                            b.targetY = floorY + b.getPartHeight(3) / 2;
                            b.animState = 0;
                            b.ownerType = attacker.type;
                            b.ownerIndex = enemies.indexOf(attacker);
                            b.setSequence(1, (byte) 0);
                            b.category = -15;
                            // Example: posY 150, targetY 100 gives velY -5. The piece moves only
                            // while posY + velY stays above targetY, then snaps to it. A gap under
                            // 10 gives velY 0, and it moves once velY starts dropping every other
                            // frame.
                            b.velY = -(b.posY - b.targetY) / 10;
                            b.kind = kind;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    case 2:
                        {
                            Bullet b = new Bullet(map, x, y);
                            b.refX = target.refX;
                            b.layer = attacker.layer + 1;
                            // In kinds 2 and 3, visible marks the last shot of the volley and
                            // finished marks whether it deals damage. updateEnemyTurn reads both
                            // flags back.
                            b.visible = isLast;
                            b.finished = dealsDamage;
                            b.ownerType = attacker.type;
                            b.ownerIndex = enemies.indexOf(target);
                            b.animState = 3;
                            if (attacker.facingLeft) {
                                b.setSequence(4, (byte) 3);
                            } else {
                                b.setSequence(10, (byte) 3);
                            }
                            b.category = -15;
                            b.kind = kind;
                            if (attacker.facingLeft) {
                                b.velX = -42;
                            } else {
                                b.velX = 42;
                            }
                            // targetY holds the row offset rather than a screen y.
                            b.targetY = offsetY;
                            // vertical speed chosen so the shot reaches the target's height as it reaches its x
                            b.velY = Math.abs(b.velX) * Math.abs(y - (target.layer - offsetY)) * 100 / Math.abs(x - target.refX) / 100;
                            b.followTarget = true;
                            projectiles.add(b);
                            activeBullets.add(b);
                            return;
                        }
                    case 3:
                        {
                            Bullet b = new Bullet(map, x, y);
                            b.layer = y;
                            b.visible = isLast;
                            b.ownerType = attacker.type;
                            b.ownerIndex = enemies.indexOf(target);
                            b.animState = 2;
                            b.setSequence(5, (byte) 2);
                            b.finished = dealsDamage;
                            b.category = -15;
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
    private void updatePlayerTurn(Creature attacker) {
        if (GameCore.isLocked()) {
            return;
        }
        Unit target = null;
        for (int y = 0; y < enemyList.size; y++) {
            if (((Unit) enemyList.get(y)).selected) {
                target = (Unit) enemyList.get(y);
                break;
            }
        }
        attacker.timer++;
        animateUnit(attacker);
        // Frame 6 is the single setup frame. It returns early, so the bullet loop first runs on
        // frame 7.
        if (attacker.timer == 6) {
            ((Body) attacker).sheet.release();
            attacker.inBattle = true;
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            awardCombatReward(attacker);
            // Damage is looked up again on every attack from type and level. currentValue starts
            // equal to it.
            attacker.baseValue = GameCore.damageTable.getSwordDamage(attacker.type, attacker.level);
            attacker.currentValue = attacker.baseValue;
            Bullet hit = new Bullet(this.arenaMap, attacker.posX, attacker.posY);
            hit.ownerType = attacker.type;
            hit.animState = 2;
            hit.setSequence(0, (byte) 2);
            hit.finished = true;
            this.projectiles.add(hit);
            activeBullets.add(hit);
            return;
        }
        if (attacker.timer > 6) {
            for (int x = 0; x < this.projectiles.size; x++) {
                Bullet b = (Bullet) this.projectiles.get(x);
                if (b.ownerType == attacker.type) {
                    if (b.finished) {
                        if (b.isFinished()) {
                            b.advanceFrame(11);
                            // A unit must be selected by this point, since the second hit is
                            // placed at target.
                            Bullet secondAth = new Bullet(this.arenaMap, target.posX + target.getPartWidth(target.spriteId), target.posY + 1);
                            secondAth.ownerType = attacker.type;
                            // targets with id 3005 get the second hit half a width further back
                            if (target.actor.id == 3005) {
                                secondAth.posX = secondAth.posX - target.getPartWidth(target.spriteId) / 2;
                            }
                            secondAth.animState = 2;
                            secondAth.setSequence(1, (byte) 2);
                            secondAth.finished = false;
                            this.projectiles.add(secondAth);
                            activeBullets.add(secondAth);
                        }
                    } else {
                        if (b.getCurrentFrameValue() > 0 && !hasHitFlag(b)) {
                            setBattleFlag(false);
                            this.hitFlashMode = 4;
                        }
                        // Damage is capped at maxHits per target. Example with maxHits 3: hits 0
                        // and 1 pass (true, false), and hit 2 passes (false, true).
                        if (canHitTarget(b, target) && b.lastHitState != b.hitState) {
                            if (target.hitsDone < attacker.maxHits) {
                                if (target.hitsDone == attacker.maxHits - 1) {
                                    applyDamage(attacker, target, false, true);
                                } else {
                                    applyDamage(attacker, target, true, false);
                                }
                                if (!ended) {
                                    startShake(0, 1, 6, false);
                                }
                                target.hitsDone++;
                            }
                        }
                        if (b.isFinished()) {
                            attacker.done = true;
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
            if (attacker.done && attacker.timer > 70) {
                releaseEffectLayer();
                ((Body) attacker).sheet.getSpriteValue(attacker.actor.spawnSlot, 0);
                attacker.inBattle = false;
                if (target != null) {
                    target.lastHitState = 0;
                    Unit.locked = false;
                    target.triggered = false;
                    target.done = false;
                }
                Creature.locked = false;
                attacker.lastHitState = 0;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.animState = 0;
                attacker.state = 1;
                attacker.timer = 0;
                if (attacker.resetPending) {
                    attacker.resetPending = false;
                    attacker.resetValue = 0;
                }
                // Every finished turn sets menuState to 5. In autoBattle, menuLayout also goes
                // back to 0.
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.menuLayout = 0;
                }
                // actionQueue is static, so clearing it affects every scene.
                actionQueue.clear();
            }
        }
    }

    // Attack of either side that drops a launcher which fires a volley of shots at the selected target.
    private void updateEnemyTurn(Actor attacker) {
        if (GameCore.isBusy()) {
            return;
        }
        Actor t = null;
        // A left-facing attacker targets the selected Unit in enemyList. Otherwise it targets the
        // selected Creature in enemies. A target must be selected before frame 7.
        if (attacker.facingLeft) {
            for (int u = 0; u < this.enemyList.size; u++) {
                if (((Unit) this.enemyList.get(u)).selected) {
                    t = (Unit) this.enemyList.get(u);
                    break;
                }
            }
        } else {
            for (int u = 0; u < this.enemies.size; u++) {
                if (((Creature) this.enemies.get(u)).selected) {
                    t = (Creature) this.enemies.get(u);
                    break;
                }
            }
        }
        int offset;
        Bullet bullet;
        attacker.timer++;
        animateUnit(attacker);
        // Frame 6 queues the base piece and the launcher, then returns. The volley is driven from
        // frame 7 on.
        if (attacker.timer == 6) {
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            queueAttack(attacker, t, arenaMap, 0, attacker.posX, attacker.posY, 0, false, false);
            queueAttack(attacker, t, arenaMap, 1, attacker.posX, attacker.posY, 0, false, false);
            attacker.animState = 1;
            attacker.advanceFrame(4);
            // Only reached when facing left, so a left-facing attacker must be a Creature or the
            // cast throws.
            if (attacker.facingLeft) {
                awardCombatReward((Creature) attacker);
            }
            attacker.baseValue = GameCore.damageTable.getSwordDamage(attacker.type, attacker.level);
            attacker.currentValue = attacker.baseValue;
            return;
        }
        if (attacker.timer > 6) {
            for (int h = 0; h < this.projectiles.size; h++) {
                bullet = (Bullet) this.projectiles.get(h);
                // Category -15 separates this attack's pieces from other bullets sharing the owner
                // type.
                if (bullet.category == -15 && bullet.ownerType == attacker.type) {
                    switch (bullet.kind) {
                        case 0:
                            if (bullet.isFinished()) {
                                bullet.advanceFrame(11);
                            }
                            break;
                        case 1:
                            if (!bullet.landed) {
                                // launcher falls to its target height, then lands
                                if (bullet.posY + bullet.velY > bullet.targetY) {
                                    bullet.posY += bullet.velY;
                                    if (attacker.timer > 4 && attacker.timer % 2 == 0) {
                                        bullet.velY--;
                                    }
                                } else {
                                    bullet.posY = bullet.targetY;
                                    bullet.timer++;
                                    if (bullet.timer > 4) {
                                        bullet.animState = 1;
                                        if (attacker.facingLeft) {
                                            bullet.setSequence(2, (byte) 1);
                                        } else {
                                            bullet.setSequence(8, (byte) 1);
                                        }
                                        bullet.layer = attacker.layer + 1;
                                        bullet.timer = 0;
                                        bullet.landed = true;
                                    }
                                }
                                // Keeps the attacker's hitState at 2 or below while the launcher
                                // is still descending.
                                if (attacker.hitState > 2) {
                                    attacker.hitState = 2;
                                }
                            } else if (bullet.spriteId == 2 || bullet.spriteId == 8) {
                                if (bullet.isFinished()) {
                                    bullet.timer++;
                                    // The flash starts only on the first finished frame, and only
                                    // when no flash is already running (mode 0).
                                    if (bullet.timer == 1 && this.hitFlashMode == 0) {
                                        this.hitFlashMode = 6;
                                    }
                                    if (bullet.timer > 4) {
                                        bullet.layer = attacker.layer + 1;
                                        bullet.animState = 0;
                                        if (attacker.facingLeft) {
                                            bullet.setSequence(3, (byte) 0);
                                        } else {
                                            bullet.setSequence(9, (byte) 0);
                                        }
                                        bullet.timer = 0;
                                    }
                                }
                            } else {
                                // firing: one shot per frame until the target's hit count is used up
                                bullet.timer++;
                                RandomUtil.randomRange(0, 100);
                                // Shot heights cycle through three rows a quarter of the launcher
                                // height apart. With a part height of 20: timer 1 gives 0, timer 2
                                // gives +5, timer 3 gives -5, then the cycle repeats.
                                offset = (bullet.timer % 3 - 1) * (bullet.getPartHeight(bullet.partIndex) / 4);
                                boolean finished = false;
                                if (t.hitsDone < attacker.maxHits) {
                                    // A shot deals damage only when the timer's parity matches a
                                    // random 0 or 1. Only damaging shots raise t.hitsDone in case
                                    // 3, so how long the volley lasts depends on these draws.
                                    if (bullet.timer % 2 == RandomUtil.randomRange(0, 1)) {
                                        finished = true;
                                    }
                                    if (attacker.facingLeft) {
                                        // Each shot leaves a third of the launcher's width ahead
                                        // of it, on the side the attacker faces.
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX - bullet.getPartWidth(bullet.partIndex) / 3, bullet.posY - offset, offset, finished, false);
                                    } else {
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX + bullet.getPartWidth(bullet.partIndex) / 3, bullet.posY - offset, offset, finished, false);
                                    }
                                } else {
                                    // When the hit count is used up, the launcher moves to frame
                                    // 11 and fires one more shot marked as last. Its impact is the
                                    // only thing that sets attacker.done, so the turn cannot end
                                    // without it.
                                    bullet.advanceFrame(11);
                                    if (attacker.facingLeft) {
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX - bullet.getPartWidth(bullet.partIndex) / 3, bullet.posY - offset, offset, false, true);
                                    } else {
                                        queueAttack(attacker, t, arenaMap, 2, bullet.posX + bullet.getPartWidth(bullet.partIndex) / 3, bullet.posY - offset, offset, false, true);
                                    }
                                }
                            }
                            break;
                        case 2: {
                            // shot in flight; turns into an impact once it reaches the target
                            bullet.posX += bullet.velX;
                            bullet.posY += bullet.velY;
                            // Impact triggers once the shot passes a quarter of the target's part
                            // height above t.layer. The impact is placed 10 right and 10 up from
                            // the shot.
                            if (bullet.posY > t.layer - t.getPartHeight(t.spriteId) / 4) {
                                queueAttack(attacker, t, arenaMap, 3, bullet.posX + 10, bullet.posY - 10, 0, bullet.finished, bullet.visible);
                                bullet.animState = 2;
                                bullet.advanceFrame(11);
                            }
                            break;
                        }
                        case 3: {
                            // impact
                            if (bullet.isFinished()) {
                                bullet.animState = 2;
                                bullet.nextFrame = 11;
                                if (bullet.visible) {
                                    attacker.done = true;
                                }
                            }
                            if (canHitTarget(bullet, t) && bullet.lastHitState != bullet.hitState) {
                                if (!ended)
                                    startShake(0, 1, 24, false);
                                // Shots that do not deal damage still shake the screen but leave
                                // hitsDone unchanged. lastHitState is updated only here, so each
                                // hitState change gives at most one damage.
                                if (bullet.finished && t.hitsDone < attacker.maxHits) {
                                    bullet.lastHitState = bullet.hitState;
                                    applyDamage(attacker, t, true, true);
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
            if (attacker.timer > 40 && attacker.done) {
                resetPosition(attacker);
                v_CheckEffect = false;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.animState = 0;
                attacker.state = 1;
                attacker.timer = 0;
                this.menuState = 5;
                if (attacker.resetPending) {
                    attacker.resetPending = false;
                    attacker.resetValue = 0;
                }
                consumeCharge(attacker);
                if (autoBattle) {
                    this.menuLayout = 0;
                }
                actionQueue.clear();
                // The effect layer is released only if no remaining projectile has this attacker's
                // type. The loop stops at the first match and releases only after reaching the
                // last index with none.
                if (this.projectiles.size == 0) {
                    releaseEffectLayer();
                } else {
                    for (int h = 0; h < this.projectiles.size; h++) {
                        bullet = (Bullet) this.projectiles.get(h);
                        if (bullet.ownerType == attacker.type) {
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
    private void updateRangedTurn(Creature attacker) {
        if (GameCore.isBusy()) {
            return;
        }
        attacker.timer++;
        animateUnit(attacker);
        Unit t = null;
        for (int s = 0; s < this.enemyList.size; s++) {
            if (((Unit) this.enemyList.get(s)).selected) {
                t = (Unit) this.enemyList.get(s);
                break;
            }
        }
        // nothing to hit: jump straight past the attack frames
        if (t == null) {
            attacker.timer = 41;
        }
        if (attacker.timer == 6) {
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            awardCombatReward(attacker);
            attacker.done = false;
            attacker.triggered = false;
            attacker.baseValue = GameCore.damageTable.getSwordDamage(attacker.type, attacker.level);
            attacker.currentValue = attacker.baseValue;
            // Shifts the attacker 2 left for the throw. resetPosition undoes this when the turn
            // ends.
            attacker.posX -= 2;
            Bullet b = new Bullet(this.arenaMap, attacker.posX, attacker.posY + 1);
            b.posX = attacker.posX - attacker.getPartWidth(attacker.spriteId) / 2;
            b.posY = attacker.posY;
            b.finished = true;
            b.ownerType = attacker.type;
            b.animState = 1;
            b.setSequence(0, (byte) 1);
            b.category = -15;
            activeBullets.add(b);
            this.projectiles.add(b);
            return;
        }
        if (attacker.timer > 6) {
            Bullet b;
            Bullet ech;
            Bullet theBull;
            for (int h = 0; h < this.projectiles.size; h++) {
                b = (Bullet) this.projectiles.get(h);
                // Only bullets owned by type 34 are handled, so this turn acts only when
                // attacker.type is 34.
                switch (b.ownerType) {
                    case 34:
                        if (b.finished) {
                            // attacker.triggered limits the two follow-up pieces to one spawn per
                            // attack. t.triggered is set alongside it and cleared when the turn
                            // ends.
                            if (!attacker.triggered && b.lastHitState != b.hitState && hasHitFlag(b)) {
                                b.lastHitState = b.hitState;
                                attacker.triggered = true;
                                t.triggered = true;
                                ech = new Bullet(this.arenaMap, t.posX, t.posY);
                                ech.animState = 2;
                                ech.setSequence(1, (byte) 2);
                                ech.ownerType = attacker.type;
                                ech.category = -15;
                                this.projectiles.add(ech);
                                activeBullets.add(ech);
                                theBull = new Bullet(this.arenaMap, t.posX, t.posY);
                                theBull.animState = 0;
                                theBull.setSequence(2, (byte) 0);
                                theBull.ownerType = attacker.type;
                                theBull.category = -15;
                                this.projectiles.add(theBull);
                                activeBullets.add(theBull);
                            }
                            if (b.getCurrentFrameValue() > 0 && !hasHitFlag(b) && this.hitFlashMode == 0) {
                                this.hitFlashMode = 6;
                            }
                        } else if (attacker.triggered) {
                            if (b.getCurrentFrameValue() > 0 && !hasHitFlag(b) && this.hitFlashMode == 0) {
                                this.hitFlashMode = 6;
                            }
                            // When any follow-up piece finishes, every type 34 piece jumps to
                            // frame 11 and the attack counts as done.
                            if (b.isFinished()) {
                                attacker.done = true;
                                for (int x = 0; x < this.projectiles.size; x++) {
                                    ech = (Bullet) this.projectiles.get(x);
                                    if (ech.ownerType == 34) {
                                        ech.advanceFrame(11);
                                    }
                                }
                            }
                            // Each hitState change gives at most one damage, capped by maxHits.
                            if (hasHitFlag(b) && b.lastHitState != b.hitState) {
                                b.lastHitState = b.hitState;
                                if (t.hitsDone < attacker.maxHits) {
                                    applyDamage(attacker, t, true, true);
                                    t.hitsDone++;
                                    if (!ended)
                                        startShake(0, 1, 24, false);
                                }
                            }
                        }
                }
            }
            if (attacker.timer > 40 && attacker.done) {
                if (t != null) {
                    t.lastHitState = 0;
                    Unit.locked = false;
                    t.triggered = false;
                    t.done = false;
                }
                Creature.locked = false;
                if (attacker.resetPending) {
                    attacker.resetPending = false;
                    attacker.resetValue = 0;
                }
                attacker.lastHitState = 0;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.animState = 0;
                attacker.state = 1;
                attacker.timer = 0;
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.menuLayout = 0;
                }
                actionQueue.clear();
                releaseEffectLayer();
            }
        }
    }

    // Player attack with a type 24 bullet that sets off a wave and a rain of effects hitting all selected units.
    private void updateMeleeTurn(Creature attacker) {
        attacker.timer++;
        animateUnit(attacker);
        if (attacker.timer == 6) {
            // Both lists are cleared of hit counts before the damage step.
            resetHitCounts(enemies);
            resetHitCounts(enemyList);
            rebuildPopup(false, attacker);
            attacker.animState = 1;
            attacker.advanceFrame(4);
            attacker.baseValue = GameCore.damageTable.getSwordDamage(attacker.type, attacker.level);
            attacker.currentValue = attacker.baseValue;
            awardCombatReward(attacker);
            attacker.lastHitState = 0;
            return;
        } else if (attacker.timer > 6) {
            // The attacker's own hit frame spawns the launch piece once, guarded by triggered. It
            // starts four part heights below floorY.
            if (!attacker.triggered && hasHitFlag(attacker) && attacker.lastHitState != attacker.hitState) {
                attacker.lastHitState = attacker.hitState;
                Bullet whatBullet = new Bullet(this.arenaMap, attacker.refX - attacker.getPartWidth(attacker.spriteId), attacker.layer + 1);
                whatBullet.posY = this.floorY + whatBullet.getPartHeight(whatBullet.spriteId) * 4;
                whatBullet.followTarget = true;
                whatBullet.finished = true;
                whatBullet.ownerType = attacker.type;
                whatBullet.category = 4;
                whatBullet.animState = 1;
                whatBullet.setSequence(0, (byte) 1);
                this.projectiles.add(whatBullet);
                activeBullets.add(whatBullet);
                attacker.triggered = true;
            }
            for (int h = 0; h < this.projectiles.size; h++) {
                Bullet b = (Bullet) this.projectiles.get(h);
                // Only bullets owned by type 24 are handled, so this turn acts only when
                // attacker.type is 24.
                if (b.ownerType == 24) {
                    if (b.finished) {
                        if (b.getCurrentFrameValue() > 0) {
                            setBattleFlag(false);
                        }
                        // b.triggered limits the wave to one spawn per launch piece.
                        if (hasHitFlag(b) && !b.triggered) {
                            b.triggered = true;
                            Bullet wave = new Bullet(this.arenaMap, screenWidth / 4, this.floorY);
                            // Example: floorY 40 and pendingSkipArena 120 put the wave at y 80 +
                            // 70 = 150.
                            wave.posY = (pendingSkipArena + this.floorY) / 2 + 70;
                            wave.followTarget = true;
                            wave.animState = 2;
                            wave.setSequence(1, (byte) 2);
                            wave.ownerType = attacker.type;
                            wave.category = 4;
                            wave.subState = 1;
                            this.projectiles.add(wave);
                            activeBullets.add(wave);
                            startShake(0, 1, 6, true);
                            v_CheckEffect = true;
                        }
                    } else {
                        switch (b.subState) {
                            case 1: {
                                if (hasHitFlag(b)) {
                                    // One burst pair spawns per change of the wave's hitState.
                                    if (b.lastHitState != b.hitState) {
                                        b.lastHitState = b.hitState;
                                        Bullet burst = new Bullet(this.arenaMap, b.posX, pendingSkipArena + 1);
                                        burst.posY = b.posY;
                                        burst.followTarget = true;
                                        burst.type = b.ownerType;
                                        burst.category = 4;
                                        burst.ownerType = attacker.type;
                                        burst.animState = 0;
                                        burst.setSequence(2, (byte) 0);
                                        burst.subState = 2;
                                        this.projectiles.add(burst);
                                        activeBullets.add(burst);
                                        burst = new Bullet(this.arenaMap, b.posX, pendingSkipArena + 2);
                                        // Example: floorY 40 and pendingSkipArena 120 put this
                                        // burst at y 60, a quarter of the way between the two.
                                        burst.posY = this.floorY + (pendingSkipArena - this.floorY) / 4;
                                        burst.followTarget = true;
                                        burst.category = 4;
                                        burst.ownerType = attacker.type;
                                        burst.subState = 3;
                                        burst.animState = 0;
                                        burst.setSequence(2, (byte) 0);
                                        this.projectiles.add(burst);
                                        activeBullets.add(burst);
                                    }
                                }
                                break;
                            }
                            case 2: {
                                b.timer++;
                                if (!b.done) {
                                    // scatter effects over the area every other frame
                                    if (b.timer % 2 == 0) {
                                        // The scatter area widens after the first frames. Example
                                        // with posX 64: at timer 2, left is 32 and x falls in
                                        // 42..77; at timer 6, left is 11 and x falls in 21..97. y
                                        // runs from floorY down to pendingSkipArena - 25.
                                        int whatRange = b.timer < 4 ? 65 : 106;
                                        int height = pendingSkipArena - this.floorY - 25;
                                        int left = b.posX - whatRange / 2;
                                        int top = this.floorY;
                                        spawnEffect(RandomUtil.randomRange(left + 10, left + whatRange - 20), RandomUtil.randomRange(top, top + height), pendingSkipArena + 3, true);
                                    }
                                    // After 31 frames, b.timer is set back to 4, so the damage
                                    // step below runs when it passes 8. That is 5 frames later: 5,
                                    // 6, 7, 8, 9.
                                    if (b.timer > 30) {
                                        b.done = true;
                                        b.timer = 4;
                                        // Turns the battle flag back on, after it was switched off
                                        // while the launch piece showed frames.
                                        setBattleFlag(true);
                                        v_CheckEffect = false;
                                        break;
                                    }
                                } else if (b.timer > 8) {
                                    // Every selected unit takes damage here. Unlike the other
                                    // turns, hitsDone and maxHits are not checked.
                                    for (int s = 0; s < this.enemyList.size; s++) {
                                        Unit t = (Unit) this.enemyList.get(s);
                                        if (t.selected) {
                                            applyDamage(attacker, t, true, true);
                                        }
                                    }
                                    attacker.done = true;
                                    for (int x = 0; x < this.projectiles.size; x++) {
                                        Bullet ea = (Bullet) this.projectiles.get(x);
                                        if (ea.ownerType == 24) {
                                            ea.advanceFrame(11);
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                b.timer++;
                                // The piece is done when its animation finishes or after 30
                                // frames, whichever comes first.
                                if (!b.isFinished() && b.timer <= 30) {
                                    break;
                                }
                                b.done = true;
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
            if (attacker.done) {
                Creature.locked = false;
                attacker.lastHitState = 0;
                resetPosition(attacker);
                attacker.advanceFrame(0);
                attacker.animState = 0;
                attacker.state = 1;
                attacker.timer = 0;
                if (attacker.resetPending) {
                    attacker.resetPending = false;
                    attacker.resetValue = 0;
                }
                this.menuState = 5;
                consumeCharge(attacker);
                if (autoBattle) {
                    this.menuLayout = 0;
                }
                actionQueue.clear();
                // The effect layer is released only if no remaining projectile has this attacker's
                // type, as in updateEnemyTurn.
                if (this.projectiles.size == 0) {
                    releaseEffectLayer();
                } else {
                    for (int h = 0; h < this.projectiles.size; h++) {
                        Bullet b2 = (Bullet) this.projectiles.get(h);
                        if (b2.ownerType == attacker.type) {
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

}
