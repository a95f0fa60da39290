/*
 * Steps through the frames of one sequence on a SpriteSheet and draws the current frame. Each
 * frame lasts the tick count stored in field 5 of that frame on the sheet, and advance counts it
 * down. The mode picks looping (0), playing once and holding the last frame (1 and 2), or no
 * stepping (3). In mode 2 drawing stops once the animation has finished, apart from one last draw
 * allowed by dirty.
 */
package app.map;

import javax.microedition.lcdui.Graphics;

import dream.battle.BattleScene;

public class Animator
{
	private int sequence;
	private int frame;
	private SpriteSheet sheet;
	/**
	 * Ticks left on the current frame; advance, setSequence and reset reload it from the sheet,
	 * but setFrame does not.
	 */
	private short ticks;
	private byte mode;
	/**
	 * Set when a sequence starts; in mode 2 it allows exactly one draw after finishing, then the
	 * draw clears it.
	 */
	private boolean dirty;

	/**
	 * When set, modes 1 and 2 count down only on even BattleScene.elapsedTime, so their frames
	 * last twice as long.
	 */
	public static boolean halfRate;

	public final int getLastFrame( int sequence )
	{
		return this.sheet.getPartCount( sequence ) - 1;
	}

	public Animator( SpriteSheet sheet )
	{
		this.sheet = sheet;
	}

	public final SpriteSheet getSheet()
	{
		return this.sheet;
	}

	public final byte getMode()
	{
		return this.mode;
	}

	public final void setMode( byte mode )
	{
		this.mode = mode;
	}

	private short computeDuration()
	{
		return this.sheet.getOffset( this.sequence, this.frame, (byte)5 );
	}

	public final short getFrameField( int point, byte field )
	{
		return this.sheet.getPoint( this.sequence, this.frame, point, field );
	}

	public final short getFramePointCount()
	{
		return this.sheet.getPointCount( this.sequence, this.frame );
	}

	public final int getSequence()
	{
		return this.sequence;
	}

	public final int getFrame()
	{
		return this.frame;
	}

	/**
	 * Does nothing when the sequence is already playing, so the mode is left unchanged and the
	 * frame keeps running; reset restarts unconditionally.
	 */
	public final void setSequence( int sequence, byte mode )
	{
		if( sequence != this.sequence )
		{
			this.sequence = sequence;
			this.frame = 0;
			this.ticks = this.computeDuration();
			this.mode = mode;
			this.dirty = true;
		}
	}

	public final void setFrame( int frame )
	{
		this.frame = frame;
	}

	/**
	 * Width and height are read from frame 0 of the given sequence (fields 3 and 4), not from the
	 * current frame.
	 */
	public final int getFrameWidth( int sequence )
	{
		return this.sheet.getOffset( sequence, 0, (byte)3 );
	}

	public final int getFrameHeight( int sequence )
	{
		return this.sheet.getOffset( sequence, 0, (byte)4 );
	}

	public final void reset( int sequence, int frame, byte mode )
	{
		this.sequence = sequence;
		this.frame = frame;
		this.ticks = this.computeDuration();
		this.mode = mode;
		this.dirty = true;
	}

	public final void advance()
	{
		short frameCount;
		// A part count of 0 or -1 means there are no frames; returning here also keeps the modulo
		// below from dividing by zero.
		if( ( frameCount = this.sheet.getPartCount( this.sequence ) ) == -1 || frameCount == 0 )
		{
			return;
		}
		switch( this.mode )
		{
			case 0:
			{
				if( --this.ticks <= 0 )
				{
					// Wraps to the start: with 3 frames, frame 2 becomes 3 % 3 = 0.
					this.frame = ++this.frame % frameCount;
					this.ticks = this.computeDuration();
				}
				return;
			}
			case 1:
			case 2:
			{
				if( !halfRate || BattleScene.elapsedTime % 2L == 0 )
				{
					--this.ticks;
				}
				// Ticks keep dropping on the last frame while the frame stays put, which is what
				// lets isFinished turn true.
				if( !this.isOnLastFrame() )
				{
					if( this.ticks <= 0 )
					{
						this.frame = ++this.frame % frameCount;
						this.ticks = this.computeDuration();
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * True once the last frame's ticks have run out; modes 1 and 2 stay in that state, while mode
	 * 0 wraps to frame 0 at that point.
	 */
	public final boolean isFinished()
	{
		if( this.frame == this.sheet.getPartCount( this.sequence ) - 1 && this.ticks <= 0 )
		{
			return true;
		}
		return false;
	}

	public final boolean isOnLastFrame()
	{
		if( this.frame == this.sheet.getPartCount( this.sequence ) - 1 )
		{
			return true;
		}
		return false;
	}

	public final void draw( Graphics graphics, int x, int y )
	{
		this.drawFrame( graphics, x, y, this.sequence, this.frame );
	}

	/**
	 * Can draw any sequence and frame, but mode 2's finished check uses the current ones. Modes
	 * outside 0 to 3 draw nothing.
	 */
	public final void drawFrame( Graphics graphics, int x, int y, int sequence, int frame )
	{
		switch( this.mode )
		{
			case 0:
			case 1:
			case 3:
			{
				this.sheet.drawFrame( graphics, x, y, sequence, frame, 0, 0, 0, 0 );
				return;
			}
			case 2:
			{
				if( !this.isFinished() )
				{
					this.sheet.drawFrame( graphics, x, y, sequence, frame, 0, 0, 0, 0 );
					return;
				}
				if( this.dirty )
				{
					this.sheet.drawFrame( graphics, x, y, sequence, frame, 0, 0, 0, 0 );
					this.dirty = false;
					return;
				}
				return;
			}
		}
	}

	public final void drawFrameOffset( Graphics graphics, int x, int y, int sequence, int frame, int offsetX, int offsetY, int extraWidth, int extraHeight )
	{
		switch( this.mode )
		{
			case 0:
			case 1:
			case 3:
			{
				this.sheet.drawFrame( graphics, x, y, sequence, frame, offsetX, offsetY, extraWidth, extraHeight );
				return;
			}
			case 2:
			{
				if( !this.isFinished() )
				{
					this.sheet.drawFrame( graphics, x, y, sequence, frame, offsetX, offsetY, extraWidth, extraHeight );
					return;
				}
				if( this.dirty )
				{
					this.sheet.drawFrame( graphics, x, y, sequence, frame, offsetX, offsetY, extraWidth, extraHeight );
					this.dirty = false;
					return;
				}
				return;
			}
		}
	}
}
