/*
 * An Actor built on a SpriteSheet that draws itself at its position unless hidden, and advances
 * its animation on every draw. When a play-once animation (play mode 2) finishes, draw moves it to
 * state 11. setState stores the new state and restarts the animation at frame 0 for states 0 to
 * 11. The drawing, frame and finish methods come from Actor. The attack, magic and defense getters
 * all return zero. The many public fields are set and read by code outside this class.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Actor {

    public Image image;
    public int width;
    public int lifetime;
    public boolean hidden;
    public int delayCounter;
    /**
     * Starts true; no method here reads or changes it.
     */
    public boolean looping = true;
    public int number;
    public int driftX;
    public int startSpeed;
    public int speed;
    public int rise;
    public int elapsed;
    public boolean visible;
    public int kind;
    public int ownerIndex;
    public int targetIndex;
    public int velocityX;
    public int velocityY;
    public int nextFrame;
    public boolean landed;
    public boolean followTarget;
    public boolean fixed;
    public int iconStatus;
    public boolean useMapOffset;
    /** Queue entry: kind of entry, source rectangle in image, colours. */
    public int entryType;
    public int imgX;
    public int imgY;
    public int imgWidth;
    public int imgHeight;
    public int textColor;
    public int blinkColor;

    /**
     * Only the visible flag is set; the position keeps its default values.
     */
    public ImageSprite(SpriteSheet sprSheet) {
        super(sprSheet);
        visibleFlag = true;
    }

    /**
     * The home position is also the starting position.
     */
    public ImageSprite(SpriteSheet sprSheet, int x, int y) {
        super(sprSheet);
        homeX = x;
        homeY = y;
        posX = homeX;
        posY = homeY;
        visibleFlag = true;
    }

    public final void draw(Graphics g) {
        if (!hidden)
            draw(g, posX, posY);

        // The frame advances even while the sprite is hidden, so hiding it does not pause its
        // timing.
        updateFrame();

        // Once the animation in play mode 2 finishes, the state becomes 11.
        switch (playMode) {
            case 2:
                if (isFinished())
                    state = 11;
                break;
        }
    }

    /**
     * The sequence is not changed here. Each state from 0 to 11 sets frameIndex to 0, and any
     * other value only stores the state.
     */
    public final void setState(int newState) {
        state = newState;

        switch (newState) {
            case 0:
                frameIndex = 0;
                break;

            case 2:
                frameIndex = 0;
                break;

            case 3:
                frameIndex = 0;
                break;

            case 4:
                frameIndex = 0;
                break;

            case 5:
                frameIndex = 0;
                break;

            case 6:
                frameIndex = 0;
                break;

            case 7:
                frameIndex = 0;
                break;

            case 8:
                frameIndex = 0;
                break;

            case 9:
                frameIndex = 0;
                break;

            case 10:
                frameIndex = 0;
                break;

            case 11:
                frameIndex = 0;
                break;

            case 1:
                frameIndex = 0;
                break;
        }
    }

    /**
     * All three combat getters return zero for this actor.
     */
    public final int getMagicAttack() {
        return 0;
    }

    public final int getDefense() {
        return 0;
    }

    public final int getAttack() {
        return 0;
    }
}
