/*
 * Steps one SpriteSheet sequence forward frame by frame and draws the current frame through the
 * sheet. Each frame stays up for a delay read from the sheet, and updateFrame counts that delay
 * down on each call. Play mode 0 wraps to the first frame, modes 1 and 2 stop on the last frame,
 * and mode 2 draws its finished frame only once more. setSequence and setFrame reset the frame,
 * delay and redraw flag; draw only paints and does not advance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameAnimator {

	public int sequenceId;

	public int frameIndex;

	public SpriteSheet sheet;

	public short frameDelay;

	public byte playMode;

	/**
	 * Set by setSequence and setFrame, and cleared once mode 2 has drawn its finished frame.
	 */
	private boolean needsRedraw;

	/**
	 * Static, so one setting applies to every animator; only modes 1 and 2 read it.
	 */
	public static boolean halfRate;

	public final int getLastFrame(int seqId) {
		return sheet.getPartCount(seqId) - 1;
	}

	public FrameAnimator(SpriteSheet sprSheet) {
		sheet = sprSheet;
	}

	/**
	 * Part attribute 5 of the current frame supplies the delay in updateFrame calls.
	 */
	private short getFrameDelay() {
		return sheet.getPartAttr(sequenceId, frameIndex, (byte) 5);
	}

	public final short getSubpartAttr(int subpart, byte type) {
		return sheet.getSubpartAttr(sequenceId, frameIndex, subpart, type);
	}

	public final short getSubpartCount() {
		return sheet.getSubpartCount(sequenceId, frameIndex);
	}

	/**
	 * Asking for the running sequence changes nothing, not even playMode, so this can be called
	 * every frame without restarting the animation.
	 */
	public final void setSequence(int newSequence, byte newPlayMode) {
		if (newSequence != sequenceId) {
			sequenceId = newSequence;
			frameIndex = 0;
			frameDelay = getFrameDelay();
			playMode = newPlayMode;
			needsRedraw = true;
		}
	}

	/**
	 * Width and height come from frame 0 of the sequence, through part attributes 3 and 4.
	 */
	public final int getFrameWidth(int seqId) {
		return sheet.getPartAttr(seqId, 0, (byte) 3);
	}

	public final int getFrameHeight(int seqId) {
		return sheet.getPartAttr(seqId, 0, (byte) 4);
	}

	/**
	 * Unlike setSequence, this always resets, even for the sequence already playing.
	 */
	public final void setFrame(int sequence, int frame, byte playMode) {
		this.sequenceId = sequence;
		this.frameIndex = frame;
		this.frameDelay = getFrameDelay();
		this.playMode = playMode;
		needsRedraw = true;
	}

	public final void updateFrame() {
		short nPart;
		// Sequences with a part count of -1 or 0 are skipped, which also keeps the modulo below
		// from dividing by zero.
		if ((nPart = sheet.getPartCount(this.sequenceId)) != -1 && nPart != 0) {
			switch (this.playMode) {
			case 0:
				advanceFrame(nPart);
				break;

			// Modes 1 and 2 stop on the last frame instead of wrapping. With halfRate, the
			// delay drops only on even frame counts, which halves the speed.
			case 1:
			case 2:
				if (!halfRate || BattleScene.elapsedTime % 2 == 0)
					--this.frameDelay;

				// Example with nPart 4: frames run 0, 1, 2, 3 and then stay on 3, because the last
				// frame blocks any further step.
				if (!isOnLastFrame() && this.frameDelay <= 0) {
					this.frameIndex = ++this.frameIndex % nPart;
					this.frameDelay = getFrameDelay();
				}
				break;

			// Mode 3 and any other value do not advance the frame.
			default:
				return;
			}
		}
	}

	private void advanceFrame(int totalFrames) {
    --frameDelay;

    // Example: totalFrames 3, frameIndex 2 and the delay reaching 0 give frame 0 with that frame's
    // delay.
    if (frameDelay <= 0) {
        frameIndex = ++frameIndex % totalFrames;
        frameDelay = getFrameDelay();
    }
	}

	/**
	 * True only on the last frame once its delay has run down to 0 or below.
	 */
	public final boolean isFinished() {
		if (this.frameIndex == sheet.getPartCount(this.sequenceId) - 1 && this.frameDelay <= 0)
			return true;
		else
			return false;
	}

	public final boolean isOnLastFrame() {
		if (frameIndex == sheet.getPartCount(sequenceId) - 1)
			return true;
		else
			return false;
	}

	public final void draw(Graphics g, int x, int y) {
		drawFrame(g, x, y, sequenceId, frameIndex);
	}

	public final void drawFrame(Graphics g, int x, int y, int sequence, int frameIndex) {
		// Modes 0, 1 and 3 paint on every call; values other than 0 to 3 paint nothing.
		switch (playMode) {
		case 0:
		case 1:
		case 3:
			sheet.paint(g, x, y, sequence, frameIndex, 0, 0, 0, 0);
			break;

		case 2:
			// play once: after the last frame it is drawn a single time more
			if (!isFinished()) {
				sheet.paint(g, x, y, sequence, frameIndex, 0, 0, 0, 0);

			} else if (needsRedraw) {
				sheet.paint(g, x, y, sequence, frameIndex, 0, 0, 0, 0);
				needsRedraw = false;
			}
			break;
		}
	}
}
