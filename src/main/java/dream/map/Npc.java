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
            if (lastTarget == -2) {
                sprite = new Animator(new SpriteSheet("/npc/chr_map_guaisp.j10"));
            } else {
                sprite = new Animator(new SpriteSheet("/npc/chr_map_guaiwu.j10"));
            }
            sprite.setFrame(GameUtil.randomRange(0, sprite.getFrame()));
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
            if (dream.Game.paused || dream.Game.gameState == 32) {
                stateTimer++;
            }

            if (stateTimer-- < 0 && (lastTarget == -1 || lastTarget == -2)) {
                hidden = false;
                blinking = true;
                stateTimer = 2;
                posX = GameUtil.randomRange(turn, maxX);
                posY = GameUtil.randomRange(actionPoints, damageBonus);
                if (!keepVariant) {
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
            if (stateTimer-- < 0) {
                hidden = !hidden;
                stateTimer = 2;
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
        	final Npc npc = this;
            if ( npc.maxLevel == 15 )
            {
                if ( npc.id != 0 && npc.id != 901 && npc.id != 905 && npc.id != 18 && npc.id != 19 && npc.id != 903 )
                {
                    if ( npc.id >= 301 && npc.id <= 400 )
                    {
                        npc.variant = 0;
                    }
                    switch ( npc.variant )
                    {
                    	case 0:
	                    	npc.actionTimer--;
	                        if ( npc.actionTimer <= 0 && npc.elementType != 0 )
	                        {
	                            npc.moveX = npc.posX;
	                            npc.moveY = npc.posY;
	                            npc.frame = GameUtil.randomRange( npc.turn, npc.maxX );
	                            npc.frameCount = GameUtil.randomRange( npc.actionPoints, npc.damageBonus );
	                            npc.atkPower = GameUtil.approxDistance( npc.moveX, npc.moveY, npc.frame, npc.frameCount ) / npc.elementType;
	                            npc.defPower = 0;
	                            npc.variant = 1;
	                            npc.moveType = 0;
	                            dream.Game.beginWalk(npc);
	                        }
	                        break;
                    	case 1:
                    		if ( dream.Game.continueWalk(npc) )
	                        {
	                            npc.variant = 0;
	                            npc.actionTimer = (random.nextInt() >>> 1)%30;
	                        }
                    		break;
                    	case 12:
                    		npc.onStateChange(12);
                    		break;
                    }
                    npc.onStateChange(npc.variant);
                }
                else if( npc.id == 0 )// walks tile by tile to a random walkable tile
                {
                    switch(npc.variant)
                    {
                        case 0:
                            npc.actionTimer--;
                            if(npc.actionTimer <= 0 && npc.elementType != 0)
                            {
                                do
                                {
                                    npc.hitRate = GameUtil.randomRange(npc.turn, npc.maxX) / 16;
                                    npc.dodgeRate = GameUtil.randomRange(npc.actionPoints, npc.damageBonus) / 16;
                                }
                                while(!dream.Game.tileMap.isWalkable(npc.hitRate, npc.dodgeRate) || npc.hitRate == npc.posX / 16 && npc.dodgeRate == npc.posY / 16);
                                npc.defPower = 0;
                                npc.variant = 1;
                                npc.moveType = 0;
                            }
                            break;

                        case 1:
                            dream.Game.walkToTile(npc, npc.hitRate, npc.dodgeRate, 1);
                            if(npc.moveType == 1)
                            {
                                npc.variant = 0;
                                npc.actionTimer = GameUtil.randomRange(0, 30);
                            }
                            break;
                        case 15:
                            dream.Game.walkToTile(npc, npc.hitRate, npc.dodgeRate, 3);
                            break;
                    }
                    npc.onStateChange(npc.variant);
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

        if (id == 0) {
            hitCount = 0;
        }
        if (id >= 301 && id <= 400) {
            hitCount = 0;
        }
        if (variant != 14 && sprite != null) {
            sprite.setSequence(hitCount, (byte) 0);
        }
        sprite.advance();
    }

    public final String getName() {
        for (int i = 0; i < dream.Game.nameTable.length; i++) {
            if (Integer.parseInt(dream.Game.nameTable[i][1]) == id) {
                return dream.Game.nameTable[i][0];
            }
        }

        return "路人甲";
    }
}
