package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the per-step battle animations for each kind of unit action. Each updateX method is called
 * once per step, advances unit.actionStep, and at the end of the action returns the unit to its
 * idle state (step 0, playMode 0, stateId 1) and clears actionQueue.
 */
public final class BattleScene {

    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public boolean autoBattle;
    public int counter;
    public static boolean debugMode;
    public static boolean paused;
    public int selectedIndex;
    public ObjectList enemies;
    public ObjectList enemyList;
    public static ObjectList activeBullets;
    public static ObjectList actionQueue;
    private Image bgImage;
    private Image frameImage;
    private static Image hudImage;
    public int groundY;
    public int selectedIndex2;
    public ObjectList projectiles;
    public MapData mapLayer;
    public MapData arenaMap;
    private int[][] heroSlots;
    public static int barHeight = 191;
    private int menuState;
    public static int actionDelay = 20;
    private int[] hpColors;
    private short[] entryPath;
    private short[] exitPath;
    private short[] shotPath;
    private boolean summonActive;
    public static boolean ended;
    public static boolean dodgeOn;
    public static int damage;
    public static int combo;

    /**
     * Draws stacked bars under the unit, widening after step 4 and growing each step once the
     * unit's round is done. With roundDone at step 5, w = 106 + 40 = 146 and h gains 5.
     */
    private void drawSelector(Graphics g, Actor unit) {
        int w = unit.actionStep >= 4 ? 106 : 65;
        int h = selectedIndex2 - groundY - 25;
        if (unit.roundDone) {
            w += 8 * unit.actionStep;
            h += unit.actionStep;
        }
        int baseX = unit.posX - w / 2;
        int baseY = groundY;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw stacked colored layers.
        for (int i = 0; i < hpColors.length - 1; i++) {
            int barH = h + 2 * i + 1;
            int barW = w - 8 * i;
            g.setColor(hpColors[i + (unit.actionStep % 2)]);
            g.fillRect(baseX + 4 * i, baseY, barW, barH);
        }

        // Decorative edge pieces.
        Image image = RandomUtil.loadImage("/hero/efe_(s)_004.png");
        // The left and right pieces overhang the bar by 6 pixels on each side. Their 22-pixel
        // region ends 15 below the bar's top plus h.
        GameCore.drawRegion(image, 45, 29, 31, 22, baseX - 6, baseY + h - 22 + 15, 8192);
        GameCore.drawRegion(image, 45, 29, 31, 22, baseX + w - 31 + 6, baseY + h - 22 + 15, 0);
    }

    /**
     * Step 1 only animates, and steps 2 to 5 do nothing. Step 6 launches the hero shot at the
     * first alive unit in enemyList. Later steps resolve the chain of bullets.
     */
    private void updateAttacker(Creature attacker) {
        attacker.actionStep++;
        Unit target = null;
        for (int i = 0; i < enemyList.count; i++) {
            Unit u = (Unit) enemyList.get(i);
            if (u.alive) {
                target = u;
                break;
            }
        }

        if (attacker.actionStep == 1) {
            animateUnit(attacker);
            return;
        }

        if (attacker.actionStep == 6) {
            attacker.lastHitFrame = 0;
            target.lastHitFrame = 0;
            ((Entity) attacker).animator.reset();
            attacker.inAction = true;
            rebuildPopup(false, attacker);
            attacker.tileData = GameCore.mapData.getTile(attacker.unitId, attacker.unitRow);
            attacker.baseTileData = attacker.tileData;
            awardCombatReward(attacker);
            // Starts at the target's horizontal centre, 5 pixels above target.posY + 1.
            Bullet b = new Bullet(arenaMap, target.posX + target.getOffset(0) / 2, target.posY + 1);
            b.posY = b.posY - 5;
            b.visible = true;
            b.playMode = 1;
            b.setSequence(0 , (byte) 1);
            b.ownerId = attacker.unitId;
            b.isHero = true;
            b.finished = true;
            projectiles.add(b);
            activeBullets.add(b);
            return;
        }

        if (attacker.actionStep < 6) {
            return;
        }

        // Update bullets for this attacker.
        Actor p = target;
        for (int i = 0; i < projectiles.count; i++) {
            Bullet b = (Bullet) projectiles.get(i);
            if (b.ownerId != attacker.unitId) {
                continue;
            }
            if (b.isHero) {
                // b.hit latches so the follow-up bullet and endTurn happen once per hero bullet.
                if (b.isOnLastFrame() && !b.hit) {
                    b.hit = true;
                    Bullet sub = new Bullet(arenaMap, target.anchorX, target.anchorY + 1);
                    sub.playMode = 0;
                    sub.setSequence(1, (byte) 0);
                    sub.ownerId = attacker.unitId;
                    sub.isHero = false;
                    sub.finished = true;
                    projectiles.add(sub);
                    activeBullets.add(sub);
                    p.lastHitFrame = 0;
                    endTurn(false);
                }
                continue;
            }
            if (b.finished) {
                // lastHitFrame keeps each bullet animation frame to one effect. The target is
                // knocked 2 left and 4 up per frame until it is 24 above its anchor. After that a
                // single damaging bullet is spawned.
                if (hasHitFlag(b) && p.lastHitFrame != b.frameIndex) {
                    p.lastHitFrame = b.frameIndex;
                    if (p.posY > p.anchorY - 24) {
                        p.posX -= 2;
                        p.posY -= 4;
                    } else if (!b.hit) {
                        b.hit = true;
                        Bullet next = new Bullet(arenaMap, target.anchorX, target.anchorY + 1);
                        next.visible = true;
                        next.posX = p.posX;
                        next.posY = p.posY;
                        next.playMode = 2;
                        next.setSequence(2, (byte) 2);
                        next.ownerId = attacker.unitId;
                        next.isHero = false;
                        next.finished = false;
                        Bullet.allHit = true;
                        p.lastHitFrame = 0;
                        projectiles.add(next);
                        activeBullets.add(next);
                    }
                }
            } else {
                if (hasHitFlag(b) && p.lastHitFrame != b.frameIndex) {
                    p.lastHitFrame = b.frameIndex;
                    // Damage per target is capped at attacker.maxHits for the whole action.
                    if (p.hitCount < attacker.maxHits) {
                        if (p.hitCount == attacker.maxHits - 1) {
                        }
                        applyDamage(attacker, target, true, false);
                        p.hitCount = p.hitCount + 1;
                    }
                }
                // When a damaging bullet finishes, every bullet of this attacker is sent to frame
                // 11.
                if (b.isFinished()) {
                    attacker.roundDone = true;
                    for (int j = 0; j < projectiles.count; j++) {
                        Bullet other = (Bullet) projectiles.get(j);
                        if (other.ownerId == attacker.unitId) {
                            other.advanceFrame(11);
                        }
                    }
                }
            }
        }

        // The action ends only after the round is done and more than 40 steps have passed.
        if (!attacker.roundDone || attacker.actionStep <= 40) {
            return;
        }

        // Pending damage is folded into the total before the target is reset.
        if (p.pendingDamage != 0) {
            p.accumulatedDamage += p.pendingDamage;
            p.pendingDamage = 0;
        }
        releaseEffectLayer();
        ((Entity) attacker).animator.setState(attacker.player.pathIndex, 0);
        attacker.inAction = false;
        resetPosition(target);
        if (target != null) {
            target.lastHitFrame = 0;
            Unit.blocking = false;
            target.hit = false;
            target.roundDone = false;
        }
        Creature.blocking = false;
        if (attacker.pendingReset) {
            attacker.pendingReset = false;
            attacker.pendingCounter = 0;
        }
        attacker.lastHitFrame = 0;
        resetPosition(attacker);
        attacker.advanceFrame(0);
        attacker.playMode = 0;
        attacker.stateId = 1;
        attacker.actionStep = 0;
        menuState = 5;
        consumeCharge(attacker);
        if (autoBattle) {
            selectedIndex = 0;
        }
        actionQueue.clear();
    }

    private void updateCaster(Unit unit) {
        // Last step of the entry phase. For example, an entryPath of 9 values gives 6 + 4 - 1 = 9.
        int bulletEnd = 6 + (entryPath.length - 1) / 2 - 1;
        unit.actionStep++;
        animateUnit(unit);

        if (unit.actionStep == 6) {
            resetHitCounts(enemies);
            rebuildPopup(false, unit);
            markTargets(5, enemies);
            // Two hidden bullets start at the first two (x, y) pairs of entryPath, using indices 0
            // to 3.
            for (int i = 0; i < 2; i++) {
                Bullet bullet = new Bullet(arenaMap, entryPath[0 + i * 2], entryPath[1 + i * 2]);
                bullet.visible = false;
                bullet.ownerId = unit.unitId;
                bullet.zOffset = -15;
                bullet.playMode = 3;
                bullet.setSequence(i == 1 ? 0 : 1, (byte) 3);
                projectiles.add(bullet);
                activeBullets.add(bullet);
            }
        } else if (unit.actionStep > 6 && unit.actionStep < bulletEnd) {
            for (int i = 0; i < projectiles.count; i++) {
                Bullet bullet = (Bullet) projectiles.get(i);
                // Only bullets whose owner id is 32 are moved. The bullets spawned above carry
                // unit.unitId.
                if (unit.actionStep < bulletEnd && bullet.ownerId == 32) {
                    int idx = unit.actionStep - 6;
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
        } else if (unit.actionStep >= bulletEnd && unit.actionStep < 31) {
            // On the first exit step, the entry bullets are flattened and sent to frame 11. The
            // screen shakes unless the battle has ended.
            if (unit.actionStep == bulletEnd) {
                for (int i = 0; i < projectiles.count; i++) {
                    Bullet bullet = (Bullet) projectiles.get(i);
                    if (bullet.ownerId == 32) {
                        bullet.height = 0;
                        bullet.advanceFrame(11);
                    }
                }
                if (!ended) {
                    startShake(0, 1, 6, true);
                }
            }
            if (unit.actionStep < exitPath.length / 2 + bulletEnd + 3) {
                int idx = unit.actionStep - bulletEnd;
                // One exit bullet is spawned per step, one (x, y) pair at a time. Only the bullet
                // on the final pair is flagged finished, and it is the one that ends the round.
                if (idx * 2 < exitPath.length - 1) {
                    Bullet bullet = new Bullet(arenaMap, exitPath[idx * 2], exitPath[idx * 2 + 1]);
                    bullet.visible = false;
                    bullet.ownerId = unit.unitId;
                    bullet.zOffset = -15;
                    bullet.playMode = 2;
                    bullet.setSequence(2, (byte) 2);
                    bullet.lastHitFrame = 0;
                    // Marked hit so the damage loop below considers it.
                    bullet.hit = true;
                    if (idx * 2 == exitPath.length - 2) {
                        bullet.finished = true;
                    }
                    projectiles.add(bullet);
                    activeBullets.add(bullet);
                }
            }
            for (int i = 0; i < projectiles.count; i++) {
                Bullet bullet = (Bullet) projectiles.get(i);
                if (bullet.ownerId == 32 && bullet.isFinished()) {
                    bullet.advanceFrame(11);
                    if (bullet.finished) {
                        unit.roundDone = true;
                    }
                }
            }
        }

        // Each enemy takes at most one hit per bullet frame, up to unit.maxHits in total.
        for (int ei = 0; ei < enemies.count; ei++) {
            Creature etTarget = (Creature) enemies.get(ei);
            for (int i = 0; i < projectiles.count; i++) {
                Bullet bullet = (Bullet) projectiles.get(i);
                if (bullet.ownerId != 32 || !bullet.hit) {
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
        if (unit.actionStep > 31 && unit.roundDone) {
            combo = 0;
            damage = 0;
            releaseEffectLayer();
            resetPosition(unit);
            unit.advanceFrame(0);
            unit.playMode = 0;
            unit.stateId = 1;
            unit.actionStep = 0;
            unit.turnDone = true;
            resetHitCounts(enemies);
            actionQueue.clear();
            if (autoBattle) {
                selectedIndex = 0;
            }
        }
    }

    private void updateDefender(Actor unit) {
        unit.actionStep++;
        animateUnit(unit);

        // Hit counts are cleared in both lists because either side can be the target.
        if (unit.actionStep == 6) {
            rebuildPopup(false, unit);
            resetHitCounts(enemies);
            resetHitCounts(enemyList);
            if (unit.isHero) {
                unit.tileData = GameCore.mapData.getTile(unit.unitId, unit.unitRow);
                unit.baseTileData = unit.tileData;
                // Hero defenders are looked up in enemies and cast to Creature for the reward.
                int idx = enemies.indexOf(unit);
                awardCombatReward((Creature) enemies.get(idx));
            }

            if (unit.isHero) {
                unit.playMode = 1;
                unit.advanceFrame(3);
            }
            unit.shotIndex = 0;

        } else if (unit.actionStep > 6) {
            if (unit.hit) {
                // A shot is fired every second step. Non-heroes fire from the same path shifted
                // half a screen right. shotIndex still advances after the path runs out, so firing
                // stops there.
                if (unit.actionStep % 2 == 0) {
                    if (unit.shotIndex < shotPath.length - 1) {
                        Bullet bullet = new Bullet(arenaMap, shotPath[unit.shotIndex] + (unit.isHero ? 0 : screenWidth / 2), shotPath[unit.shotIndex + 1]);
                        bullet.zOffset = -13;
                        bullet.ownerId = unit.unitId;
                        bullet.playMode = 2;
                        bullet.setSequence(0, (byte) 2);
                        projectiles.add(bullet);
                        activeBullets.add(bullet);
                    }
                    unit.shotIndex += 2;
                }

                // unit.roundDone is overwritten for each alive target. It ends up reflecting the
                // last alive target in the list.
                ObjectList targetList = unit.isHero ? enemyList : enemies;
                for (int i = 0; i < targetList.count; i++) {
                    Actor target = (Actor) targetList.get(i);
                    if (!target.alive) {
                        continue;
                    }
                    if (target.roundDone) {
                        unit.roundDone = true;
                    } else {
                        unit.roundDone = false;
                    }

                    for (int j = 0; j < projectiles.count; j++) {
                        Bullet bullet = (Bullet) projectiles.get(j);
                        // lastHitFrame is stored on the bullet, so in one frame a bullet damages
                        // only the first target it reaches.
                        if (bullet.ownerId == 13 && bullet.zOffset == -13 && target.hitCount < unit.maxHits
                            && canHitTarget(bullet, target) && bullet.lastHitFrame != bullet.frameIndex) {
                            bullet.lastHitFrame = bullet.frameIndex;
                            if (unit.isHero) {
                                applyDamage(unit, target, true, true);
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

                if (unit.roundDone && unit.actionStep > 31) {
                    unit.lastHitFrame = 0;
                    resetPosition(unit);
                    unit.advanceFrame(0);
                    unit.playMode = 0;
                    unit.stateId = 1;
                    unit.actionStep = 0;
                    if (unit.pendingReset) {
                        unit.pendingReset = false;
                        unit.pendingCounter = 0;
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
                if (unit.isHero) {
                    if (hasHitFlag(unit)) {
                        unit.hit = true;
                        endTurn(false);
                    }
                } else if (unit.actionStep == 10) {
                    unit.hit = true;
                    endTurn(false);
                }
            }
        }
    }

    private void updateSummoner(Unit unit) {
        unit.actionStep++;
        animateUnit(unit);

        // endTurn is called at step 6. The summon itself appears at step 11.
        if (unit.actionStep == 6) {
            resetHitCounts(enemies);
            resetHitCounts(enemyList);
            rebuildPopup(false, unit);
            endTurn(false);

        } else if (unit.actionStep > 6) {
            if (unit.actionStep == 5 + 6) {
                summonActive = true;
                // Placed at the first hero slot's x, 20 pixels above its y.
                Bullet summon = new Bullet(arenaMap, heroSlots[0][0], selectedIndex2);
                summon.posY = heroSlots[0][1] - 20;
                summon.visible = true;
                summon.ownerId = unit.unitId;
                summon.zOffset = -15;
                summon.playMode = 2;
                summon.setSequence(0, (byte) 2);
                projectiles.add(summon);
                activeBullets.add(summon);
            }

            // The finish and shake checks sit inside the per-enemy loop, so they repeat once per
            // enemy in each step.
            for (int k = 0; k < enemies.count; k++) {
                Creature target = (Creature) enemies.get(k);
                for (int i = 0; i < projectiles.count; i++) {
                    Bullet bullet = (Bullet) projectiles.get(i);
                    if (bullet.ownerId != unit.unitId) {
                        continue;
                    }
                    if (bullet.isFinished()) {
                        bullet.advanceFrame(11);
                        unit.roundDone = true;
                    }
                    if (!ended && bullet.getCurrentFrameValue() > 0) {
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
                dodgeOn = false;
                unit.lastHitFrame = 0;
                unit.advanceFrame(0);
                unit.playMode = 0;
                unit.stateId = 1;
                summonActive = false;
                menuState = 5;
                unit.turnDone = true;
                if (autoBattle) {
                    selectedIndex = 0;
                }
                unit.actionStep = 0;
                actionQueue.clear();
                releaseEffectLayer();
            }
        }
    }

    /**
     * Also clears dodgeOn, which latches the one-off heavy shake in updateShooter.
     */
    private static void resetHitCounts(ObjectList actors) {
        for (int i = 0; i < actors.count; i++) {
            ((Actor) actors.get(i)).hitCount = 0;
        }
        dodgeOn = false;
    }

    /**
     * Adds an hp reward for each alive enemy, based on attacker width minus target height, scaled
     * by tile[2] and divided by 10. For example, width 50 and height 30 give 20 before scaling for
     * type 2, and 35 for types 3, 4 and 6. Other types earn 0.
     */
    private void awardCombatReward(Creature attacker) {
        int reward = 0;
        ObjectList tileList = GameCore.mapData.getTileList(attacker.unitId, attacker.unitRow);
        int[] tile = null;
        if (tileList != null) {
            tile = (int[]) tileList.get(0);
        }
        for (int i = 0; i < enemyList.count; i++) {
            Unit target = (Unit) enemyList.get(i);
            if (target.alive) {
                switch (attacker.type) {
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
        if (GameCore.isFlagSet(2)) {
            reward += reward;
        }
        attacker.player.addValue(attacker.player.stats.hp, reward);
    }

    /**
     * Fires a volley at every alive enemy every 4 steps. The action ends once all eligible targets
     * are done and maxSteps is reached (31, or 37 for unit 9).
     */
    private void updateShooter(Unit unit) {
        int maxSteps = 31;
        int burstInterval = 4;
        if (unit.unitId == 9) {
            maxSteps = 37;
        }
        unit.actionStep++;
        animateUnit(unit);
        if (unit.actionStep == 6) {
            unit.hit = false;
            unit.roundDone = false;
            rebuildPopup(false, unit);
            unit.playMode = 1;
            unit.advanceFrame(0);
            resetHitCounts(enemyList);
            resetHitCounts(enemies);
            unit.hitCount = 0;
            if (unit.unitId == 6) {
                return;
            }
        } else if (unit.actionStep > 6) {
            // The non-short-circuit & evaluates both sides. Firing stops once the round is done.
            boolean timer = ((unit.actionStep % burstInterval) == 0) & (!unit.roundDone);
            if (timer) {
                unit.frameIndex = unit.lastHitFrame;
                // Each volley counts once toward unit.hitCount, however many enemies it targets.
                if (unit.hitCount < unit.maxHits) {
                    for (int i = 0; i < enemies.count; i++) {
                        Creature target = (Creature) enemies.get(i);
                        if (target.alive) {
                            int fromY = unit.posY - unit.getSize(0) / 4 - RandomUtil.randomRange(0, unit.getSize(0) / 3);
                            int toY = target.posY - target.getSize(0) / 3 - RandomUtil.randomRange(0, target.getSize(0) / 2);
                            Bullet bullet = new Bullet(arenaMap, unit.posX, unit.posY + 1);
                            // A mirrored unit fires actionDelay pixels higher.
                            bullet.posY = fromY - (unit.mirrored ? actionDelay : 0);
                            if (unit.unitId == 17) {
                                // This reads anchorY before it is set to selectedIndex2 below.
                                bullet.posY = bullet.anchorY + 4;
                                bullet.playMode = 0;
                                bullet.setSequence(1, (byte) 0);
                            } else if (unit.unitId == 10) {
                                bullet.playMode = 0;
                                bullet.setSequence(2, (byte) 0);
                            } else {
                                bullet.playMode = 0;
                                bullet.setSequence(1, (byte) 0);
                            }
                            bullet.ownerId = unit.unitId;
                            // The index is taken in enemies at firing time. The hit loop matches
                            // bullets by this index, so enemies must keep its order during the
                            // action.
                            bullet.targetIndex = enemies.indexOf(target);
                            bullet.zOffset = -13;
                            bullet.lastHitFrame = 0;
                            bullet.anchorY = selectedIndex2;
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
                    unit.hitCount++;
                }
            }

            for (int i = 0; i < projectiles.count; i++) {
                Bullet bullet = (Bullet) projectiles.get(i);
                if (bullet.ownerId != unit.unitId) {
                    continue;
                }
                bullet.actionStep++;
                bullet.posX += bullet.velocityX;
                bullet.posY += bullet.velocityY;
                // A bullet that leaves the screen by 20 pixels is sent to frame 11 and marks the
                // round done.
                if (((Entity) bullet).animator != null && bullet.posX > screenWidth + 20) {
                    bullet.advanceFrame(11);
                    unit.roundDone = true;
                }
                // Only unit 17 shakes here. The continue statements make the loop skip all other
                // cases.
                if (!ended && !unit.roundDone && bullet.getCurrentFrameValue() > 0) {
                    if (unit.unitId != 17) {
                        continue;
                    }
                    if (!ended) {
                        startShake(0, 1, 6, true);
                        continue;
                    }
                }
            }

            for (int j = 0; j < enemies.count; j++) {
                Creature target = (Creature) enemies.get(j);
                if (!target.alive) {
                    continue;
                }
                if (target.hitCount >= unit.maxHits) {
                    target.roundDone = true;
                }
                for (int i = 0; i < projectiles.count; i++) {
                    Bullet bullet = (Bullet) projectiles.get(i);
                    if (bullet.ownerId != unit.unitId || bullet.targetIndex != j) {
                        continue;
                    }
                    if (bullet.getCurrentFrameValue() > 0) {
                        for (int k = 0; k < bullet.getCurrentFrameValue(); k++) {
                            int altHeight = bullet.getFrameValue(k, (byte) 1);
                            if (altHeight == 0) {
                                if (bullet.ownerId != 17) {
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
                        if (target.hitCount < unit.maxHits) {
                            applyDirectDamage(unit, target, false);
                            target.hitCount = target.hitCount + 1;
                            if (unit.unitId == 17 || target.kind == 8) {
                                continue;
                            }
                            bullet.advanceFrame(11);
                        } else {
                            target.roundDone = true;
                        }
                    }
                }
            }

            // The round is done only when every alive target that is not kind 8 is done. With no
            // such target, unit.roundDone keeps its previous value.
            for (int i = 0; i < enemies.count; i++) {
                Creature target = (Creature) enemies.get(i);
                if (!target.alive || target.kind == 8) {
                    continue;
                }
                if (!target.roundDone) {
                    unit.roundDone = false;
                    break;
                }
                unit.roundDone = true;
            }

            if (!unit.roundDone || unit.actionStep < maxSteps) {
                return;
            }

            releaseEffectLayer();
            resetPosition(unit);
            dodgeOn = false;
            unit.advanceFrame(0);
            unit.playMode = 0;
            unit.roundDone = false;
            unit.hit = false;
            unit.stateId = 1;
            unit.actionStep = 0;
            menuState = 5;
            unit.turnDone = true;
            resetHitCounts(enemyList);
            actionQueue.clear();
            if (autoBattle) {
                selectedIndex = 0;
            }
        }
    }

}
