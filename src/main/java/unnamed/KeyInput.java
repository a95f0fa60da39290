/*
 * Turns key events into per-frame key bitmasks for polling. pressKeys and releaseKeys change a
 * held-key mask and push a snapshot of it into a small ring buffer. update is called once per
 * frame: it takes one snapshot, works out which bits went down this frame and notices a quick
 * second press of the same keys. toGameKey maps a raw key code to a single bit flag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    private Canvas canvas;
    private int keyState;
    private int pressedKeys;
    private int repeatKeys;
    private int lastPressedKeys;
    private int virtualKeyState;
    private int tapFrames;
    /**
     * Ring buffer of key-mask snapshots; one slot always stays empty to tell full from empty, so
     * it holds at most three.
     */
    private int[] keyQueue;
    private int queueTail;
    private int queueHead;

    public KeyInput(Canvas canvas) {
        keyQueue = new int[4];
        this.canvas = canvas;
    }

    public final boolean isKeyDown(int keyCode) {
        if ((keyState & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isKeyPressed(int keyCode) {
        if ((pressedKeys & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public final void reset() {
        keyState = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressedKeys = 0;
        tapFrames = 0;
        virtualKeyState = 0;
        for (int i = 0; i < keyQueue.length; ++i) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Queued snapshots are used one per frame, so a press and release that arrive between two
     * frames still show as held for one frame.
     */
    public final void update() {
        int currentKeys = dequeue();
        // Bits set now but not in the previous frame; previous 0b0101 and current 0b0110 give
        // 0b0010.
        pressedKeys = (~keyState) & currentKeys;
        keyState = currentKeys;
        ++tapFrames;
        if (pressedKeys != 0) {
            // tapFrames was reset at the earlier press and has grown by one each update since, so
            // this accepts the same keys pressed again within three updates. Clearing
            // lastPressedKeys makes a third tap start over.
            if (lastPressedKeys != 0 && tapFrames < 4 && lastPressedKeys == pressedKeys) {
                repeatKeys = pressedKeys;
                lastPressedKeys = 0;
            } else {
                tapFrames = 0;
                repeatKeys = 0;
                lastPressedKeys = pressedKeys;
            }
        } else if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    public final void pressKeys(int keys) {
        virtualKeyState |= keys;
        enqueue(virtualKeyState);
    }

    public final void releaseKeys(int keys) {
        virtualKeyState &= ~keys;
        enqueue(virtualKeyState);
    }

    private final boolean enqueue(int keyFlags) {
        // Full when advancing the tail would meet the head; the snapshot is dropped, and both
        // callers ignore the false result.
        if ((queueTail + 1) % keyQueue.length == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keyFlags;
        queueTail = (queueTail + 1) % keyQueue.length;
        return true;
    }

    private int dequeue() {
        // With nothing queued the live held-key mask is used, so held keys stay down across
        // frames.
        if (queueTail == queueHead) {
            return virtualKeyState;
        }
        int result = keyQueue[queueHead];
        queueHead = (queueHead + 1) % keyQueue.length;
        return result;
    }

    /**
     * Each mapped code returns one power-of-two flag and unmapped codes return -1. Code 53 gives
     * 32, as -5 does, except while Game.menuOpen is set or Game.sceneState is 39.
     */
    public final int toGameKey(int keyCode) {
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        canvas.getGameAction(keyCode);
        if (keyCode == 48) {
            return 1;
        }
        if (keyCode == 49) {
            return 2;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 53) {
            if (!Game.menuOpen && Game.sceneState != 39) {
                return 32;
            }
            return 262144;
        }
        if (keyCode == -5) {
            return 32;
        }
        if (keyCode == 55) {
            return 128;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 50) {
            return 16384;
        }
        if (keyCode == 52) {
            return 32768;
        }
        if (keyCode == 54) {
            return 65536;
        }
        if (keyCode == 56) {
            return 131072;
        }
        if (keyCode == 42) {
            return 1024;
        }
        if (keyCode == 35) {
            return 2048;
        }
        if (keyCode == -1) {
            return 4;
        }
        if (keyCode == -2) {
            return 256;
        }
        if (keyCode == -3) {
            return 16;
        }
        if (keyCode == -4) {
            return 64;
        }
        return -1;
    }
}
