package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * id is the type id. 0 is a roaming map monster whose sheet depends on gutId; other
 * ids load a per-id sheet. flags 20 means no sprite is loaded, and update, draw and setState do
 * nothing.
 */
public final class Monster2 extends Actor2 {
    public int waitTimer;
    public boolean hidden;
    public boolean blinking;
    public int blinkCount;
    public boolean active;
    public boolean aggressive;
    public int delayTimer;

    public Monster2() {
    }

    public Monster2(int spawnType, int typeId) {
        // Set before initType, which reads it to pick the sprite sheet.
        gutId = spawnType;
        initType(typeId);
    }

    private void initType(int typeId) {
        if (typeId == 0) {
            id = 0;
            if (gutId == -2) {
                sprites = new FrameAnimator(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            } else {
                sprites = new FrameAnimator(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            }
            // The value frameIndex holds after loading becomes the upper bound for a random start
            // frame.
            sprites.frameIndex = Tools.randomRange(0, sprites.frameIndex);
            moveFlag = 15;
            walkStep = 3;
        } else {
            // moveFlag 15 lets the movement routines run. Negative ids leave it unset.
            if (typeId > 0) {
                moveFlag = 15;
            }
            flags = Game.getFlags(typeId);
            id = typeId;
            if (flags != 20) {
                sprites = new FrameAnimator(new SpriteSheet(new StringBuffer().append("/npc/").append(Game.getSpriteName(id, 2)).append(".j10").toString()));
            }
            state = 0;
            posX = 0;
            posY = 0;
        }
    }

    public final void reloadAnimation() {
        if (id == 0) {
            // Here -1 selects the normal sheet and any other value the special one.
            if (gutId == -1) {
                sprites = new FrameAnimator(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            } else {
                sprites = new FrameAnimator(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            }
            sprites.frameIndex = Tools.randomRange(0, sprites.frameIndex);
        } else if (flags != 20) {
            sprites = new FrameAnimator(new SpriteSheet(new StringBuffer().append("/npc/").append(Game.getSpriteName(id, 2)).append(".j10").toString()));
        }
    }

    public final void update() {
        if (flags == 20) {
            return;
        }
        if (hidden && !blinking) {
            // Adding one here cancels the decrement below, so the hide countdown pauses while
            // frozen or in scene state 32.
            if (Game.frozen || Game.sceneState == 32) {
                delayTimer++;
            }
            // When the countdown runs out, only map monsters reappear. They appear at a random
            // point in the boxLeft..boxRight by boxTop..boxBottom range and start blinking.
            if (delayTimer-- < 0 && (gutId == -1 || gutId == -2)) {
                hidden = false;
                blinking = true;
                delayTimer = 2;
                posX = Tools.randomRange(boxLeft, boxRight);
                posY = Tools.randomRange(boxTop, boxBottom);
                if (!aggressive) {
                    // One chance in 100 of turning into the -2 variant. Aggressive monsters keep
                    // their variant.
                    if (Tools.randomRange(1, 100) <= 1) {
                        gutId = -2;
                        reloadAnimation();
                        return;
                    } else {
                        gutId = -1;
                        reloadAnimation();
                    }
                }
            }
            return;
        }
        if (blinking) {
            // The timer fires every fourth update. Visibility flips seven times and then stays
            // shown, about 28 updates in all.
            if (delayTimer-- < 0) {
                hidden = !hidden;
                delayTimer = 2;
                if (blinkCount++ > 5) {
                    blinkCount = 0;
                    blinking = false;
                    hidden = false;
                }
            }
            if (hidden) {
                return;
            }
        }
        if (!Game.frozen) {
            updateWander();
            updateChase();
            sprites.updateFrame();
        }
    }

    public final void draw(Graphics g) {
        if (flags == 20) {
            return;
        }
        if (hidden) {
            return;
        }
        // In scene state 32, plain map monsters of the -1 variant are not drawn.
        if (Game.sceneState == 32 && gutId == -1 && id == 0) {
            return;
        }
        sprites.draw(g, posX - map.cameraX, posY - map.cameraY);
    }

    public final void hide() {
        hidden = true;
        // Stays hidden for about 250 updates, longer while the countdown is paused.
        delayTimer = 250;
    }

    private void updateWander() {
        // Only typed monsters wander, and these ids never do. Ids 301 to 400 are forced back to
        // state 0 every update.
        if (moveFlag != 15 || id == 0 || id == 901 || id == 905 || id == 18 || id == 19 || id == 903) {
            return;
        }
        if (id >= 301 && id <= 400) {
            state = 0;
        }
        // state is the movement state: 0 waiting, 1 walking.
        switch (state) {
            case 0:
                waitTimer--;
                if (waitTimer <= 0 && walkStep != 0) {
                    walkStartX = posX;
                    walkStartY = posY;
                    walkEndX = Tools.randomRange(boxLeft, boxRight);
                    walkEndY = Tools.randomRange(boxTop, boxBottom);
                    // The start is kept in walkStartX/Y and the target in walkEndX/Y.
                    // direction becomes the distance over walkStep, e.g. 48 / 3 = 16. walkStep 0 is
                    // skipped above, so this never divides by zero.
                    direction = Tools.distance(walkStartX, walkStartY, walkEndX, walkEndY) / walkStep;
                    speed = 0;
                    state = 1;
                    arrived = 0;
                    Game.beginPath(this);
                }
                break;
            case 1:
                if (Game.hasArrived(this)) {
                    state = 0;
                    waitTimer = Tools.randomRange(1, 30);
                }
                break;
            case 12:
                setState(12);
                break;
        }
        // Applies the animation for the current state every update. State 12 gets it twice.
        setState(state);
    }

    private void updateChase() {
        // Only plain map monsters chase. Targets are tiles of 16 pixels.
        if (moveFlag != 15 || id != 0) {
            return;
        }
        switch (state) {
            case 0:
                waitTimer--;
                if (waitTimer <= 0 && walkStep != 0) {
                    do {
                        targetX = Tools.randomRange(boxLeft, boxRight) / 16;
                        targetY = Tools.randomRange(boxTop, boxBottom) / 16;
                    } while (!Game.gameMap.isWalkable(targetX, targetY) || targetX == posX / 16 && targetY == posY / 16);
                    speed = 0;
                    state = 1;
                    arrived = 0;
                }
                break;
            case 1:
                Game.moveTo(this, targetX, targetY, 1);
                // The walk ends when arrived reads 1 after the move.
                if (arrived == 1) {
                    state = 0;
                    waitTimer = Tools.randomRange(0, 30);
                }
                break;
            case 15:
                Game.moveTo(this, targetX, targetY, 3);
                break;
        }
        setState(state);
    }

    /**
     * Picks the animation sequence from the state: 0 and 12 use facing, and 1 uses 4 + facing. Map
     * monsters and ids 301 to 400 always use 0. Other states keep the previous sequence.
     */
    public final void setState(int action) {
        if (flags == 20) {
            return;
        }
        state = action;
        switch (action) {
            case 0:
                sequenceId = 0 + facing;
                break;
            case 1:
                sequenceId = 4 + facing;
                break;
            case 12:
                sequenceId = 0 + facing;
                break;
        }
        if (id == 0) {
            sequenceId = 0;
        }
        if (id >= 301 && id <= 400) {
            sequenceId = 0;
        }
        if (action != 14 && sprites != null) {
            sprites.setSequence(sequenceId, (byte) 0);
        }
        // Needs a loaded sheet. The flags 20 check above keeps the unloaded case out.
        sprites.updateFrame();
    }

    public final String getName() {
        // The table holds four entries per monster: name, id, ...
        for (int i = 0; i < Game.nameTable.length / 4; i++) {
            if (Integer.parseInt(Game.nameTable[i * 4 + 1]) == id) {
                return Game.nameTable[i * 4];
            }
        }
        // Fallback name when no entry matches this id. A non-numeric id field throws before
        // reaching here.
        return "路人甲";
    }
}
