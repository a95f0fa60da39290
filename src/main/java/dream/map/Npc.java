/*
 * Drives a map NPC: named characters whose id selects a sprite and type, and generic wanderers
 * with id 0 that use one of two shared sheets chosen by lastTarget (-1 or -2). Each frame update
 * runs a small state machine: a hidden countdown, then a blinking reappearance, then walking
 * between random points inside the bounds held in turn..maxX and actionPoints..damageBonus. paint
 * draws the result, onStateChange maps variant to a sprite sequence, and beginRespawn restarts the
 * hidden cycle. Type 20 NPCs are never updated, painted or animated.
 */
package dream.map;

import app.map.Animator;
import app.map.GameUtil;
import app.map.SpriteSheet;

import dream.actor.Actor;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor {

    private int actionTimer;
    private Random random;
    public boolean hidden;
    public boolean blinking;
    private int blinkCount;
    public boolean visible;
    public boolean keepVariant;
    private int stateTimer;

    public Npc() {
        random = new Random(System.currentTimeMillis());
    }

    public Npc(int targetId, int spawnId) {
        random = new Random(System.currentTimeMillis());
        lastTarget = targetId;
        if (spawnId == 0) {
            id = 0;
            // lastTarget -2 picks the alternate wanderer sheet, matching reloadSprite.
            if (lastTarget == -2) {
                sprite = new Animator(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            } else {
                sprite = new Animator(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            }
            // A random starting frame keeps wanderers on one map from animating in step.
            sprite.setFrame(GameUtil.randomRange(0, sprite.getFrame()));
            // maxLevel 15 enables the movement logic in update; elementType divides the walk
            // distance in the id-0 path.
            maxLevel = 15;
            elementType = 3;
            return;
        }
        if(spawnId > 0)
        	maxLevel=15;
        flags = dream.Game.npcType(spawnId);
        id = spawnId;
        if (flags != 20) {
            sprite = new Animator(new SpriteSheet((new StringBuffer("/npc/")).append(dream.Game.spriteName(id, 2)).append(".j10").toString()));
        }
        variant = 0;
        posX = 0;
        posY = 0;
    }

    public final void reloadSprite() {
        if (id == 0) {
            if (lastTarget == -1) {
                sprite = new Animator(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            } else {
                sprite = new Animator(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            }
            sprite.setFrame(GameUtil.randomRange(0, sprite.getFrame()));
            return;
        }
        if (flags != 20) {
            sprite = new Animator(new SpriteSheet((new StringBuffer("/npc/")).append(dream.Game.spriteName(id, 2)).append(".j10").toString()));
        }
    }

    public final void update() {
        int roll = 0;

        if (flags == 20) {
            return;
        }
        if (hidden && !blinking) {
            // The increment is cancelled by the decrement below, so the respawn countdown stays
            // frozen while paused or in game state 32.
            if (dream.Game.paused || dream.Game.gameState == 32) {
                stateTimer++;
            }

            // Timer 250 from beginRespawn ends here; only wanderers (lastTarget -1 or -2)
            // reappear, at a random spot in the bounds.
            if (stateTimer-- < 0 && (lastTarget == -1 || lastTarget == -2)) {
                hidden = false;
                blinking = true;
                stateTimer = 2;
                posX = GameUtil.randomRange(turn, maxX);
                posY = GameUtil.randomRange(actionPoints, damageBonus);
                if (!keepVariant) {
                    // A roll of 1 in 1..100 gives a one-in-a-hundred chance of the alternate
                    // sprite; keepVariant keeps the current one.
                    roll = GameUtil.randomRange(1, 100);
                    if (roll <= 1) {
                        lastTarget = -2;
                        reloadSprite();
                    } else {
                        lastTarget = -1;
                        reloadSprite();
                    }
                }
            }
	    return;
        }
        if (blinking) {
            // With the timer reset to 2 the check fails three times, so visibility toggles on
            // every fourth update.
            if (stateTimer-- < 0) {
                hidden = !hidden;
                stateTimer = 2;
                // The toggle that sees blinkCount above 5 ends blinking and leaves the NPC shown.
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
        if ( !dream.Game.paused )
        {
            if ( maxLevel == 15 )
            {
                // These ids, and id 0, which has its own branch below, never take the random-walk
                // path.
                if ( id != 0 && id != 901 && id != 905 && id != 18 && id != 19 && id != 903 )
                {
                    // Ids 301 to 400 are forced back to variant 0 every update.
                    if ( id >= 301 && id <= 400 )
                    {
                        variant = 0;
                    }
                    switch ( variant )
                    {
                    	case 0:
	                    	actionTimer--;
	                        if ( actionTimer <= 0 && elementType != 0 )
	                        {
	                            moveX = posX;
	                            moveY = posY;
	                            frame = GameUtil.randomRange( turn, maxX );
	                            frameCount = GameUtil.randomRange( actionPoints, damageBonus );
	                            // The pixel distance divided by elementType gives the step count
	                            // passed to beginWalk.
	                            atkPower = GameUtil.approxDistance( moveX, moveY, frame, frameCount ) / elementType;
	                            defPower = 0;
	                            variant = 1;
	                            moveType = 0;
	                            dream.Game.beginWalk(this);
	                        }
	                        break;
                    	case 1:
                    		if ( dream.Game.continueWalk(this) )
	                        {
	                            variant = 0;
	                            // The unsigned shift keeps the value non-negative, so the pause is
	                            // 0 to 29 updates.
	                            actionTimer = (random.nextInt() >>> 1)%30;
	                        }
                    		break;
                    	case 12:
                    		onStateChange(12);
                    		break;
                    }
                    onStateChange(variant);
                }
                else if( id == 0 )// walks tile by tile to a random walkable tile
                {
                    switch(variant)
                    {
                        case 0:
                            actionTimer--;
                            if(actionTimer <= 0 && elementType != 0)
                            {
                                do
                                {
                                    // Pixel positions divided by 16 give tile coordinates; the
                                    // loop repeats until the tile is walkable and differs from the
                                    // current one.
                                    hitRate = GameUtil.randomRange(turn, maxX) / 16;
                                    dodgeRate = GameUtil.randomRange(actionPoints, damageBonus) / 16;
                                }
                                while(!dream.Game.tileMap.isWalkable(hitRate, dodgeRate) || hitRate == posX / 16 && dodgeRate == posY / 16);
                                defPower = 0;
                                variant = 1;
                                moveType = 0;
                            }
                            break;

                        case 1:
                            dream.Game.walkToTile(this, hitRate, dodgeRate, 1);
                            // walkToTile sets moveType to 1 on arrival, which ends the walk.
                            if(moveType == 1)
                            {
                                variant = 0;
                                actionTimer = GameUtil.randomRange(0, 30);
                            }
                            break;
                        case 15:
                            dream.Game.walkToTile(this, hitRate, dodgeRate, 3);
                            break;
                    }
                    onStateChange(variant);
                }
            }
            sprite.advance();
        }
    }

    public final void paint(Graphics g) {
        if (flags == 20) {
            return;
        }
        if (hidden) {
            return;
        }
        // In game state 32, wanderers with lastTarget -1 are not drawn.
        if (dream.Game.gameState != 32 || lastTarget != -1 || id != 0) {
            sprite.draw(g, posX - MapView.cameraX, posY - MapView.cameraY);
        }
    }

    public final void beginRespawn() {
        hidden = true;
        stateTimer = 250;
    }

    public final void onStateChange(int variant) {
        if (flags == 20) {
            return;
        }
        this.variant = variant;
        switch (variant) {
            case 0:
                hitCount = 0 + speed;
                break;

            case 1:
                hitCount = 4 + speed;
                break;
             case 12:
                hitCount = 0 + speed;
                break;
        }

        // Id 0 and ids 301 to 400 always use sequence 0, whatever the variant.
        if (id == 0) {
            hitCount = 0;
        }
        if (id >= 301 && id <= 400) {
            hitCount = 0;
        }
        if (variant != 14 && sprite != null) {
            sprite.setSequence(hitCount, (byte) 0);
        }
        // The sprite advances here as well as at the end of update.
        sprite.advance();
    }

    public final String getName() {
        for (int i = 0; i < dream.Game.nameTable.length; i++) {
            // Column 1 of the name table holds ids as text; a non-numeric entry makes parseInt
            // throw, and no match returns the default name.
            if (Integer.parseInt(dream.Game.nameTable[i][1]) == id) {
                return dream.Game.nameTable[i][0];
            }
        }

        return "路人甲";
    }
}
