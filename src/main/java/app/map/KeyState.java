/*
 * Turns key events into per-frame key state. addKey and removeKey update a live mask of keys that
 * are down and queue a copy of it. update, called once per frame, takes one queued mask, or the
 * live mask when the queue is empty, and derives held keys, newly pressed keys and double taps.
 * Because of the queue, a press and a release that arrive between two updates are still seen as a
 * press.
 */
package app.map;

import javax.microedition.lcdui.Canvas;

import dream.Actor;

public final class KeyState
{
	private Canvas canvas;
	private int heldKeys;
	private int pressedKeys;
	private int doubleTapKeys;
	private int lastPressed;
	private int pendingKeys;
	private int pressFrames;
	/**
	 * Ring buffer of four slots with one always kept empty, so at most three masks wait; enqueue
	 * drops any more, but pendingKeys still holds the latest.
	 */
	private int[] keyQueue = new int[4];
	private int queueTail;
	private int queueHead;

	public KeyState( Canvas c )
	{
		this.canvas = c;
	}

	public final boolean isHeld( int mask )
	{
		if( ( this.heldKeys & mask ) != 0 )
		{
			return true;
		}
		return false;
	}

	public final boolean isPressed( int mask )
	{
		if( ( this.pressedKeys & mask ) != 0 )
		{
			return true;
		}
		return false;
	}

	public final void reset()
	{
		this.heldKeys = 0;
		this.pressedKeys = 0;
		this.doubleTapKeys = 0;
		this.lastPressed = 0;
		this.pressFrames = 0;
		this.pendingKeys = 0;
		for( int i = 0; i < this.keyQueue.length; ++i )
		{
			this.keyQueue[ i ] = 0;
		}
		this.queueHead = 0;
		this.queueTail = 0;
	}

	public final void update()
	{
		int current;
		if( this.queueTail == this.queueHead )
		{
			current = this.pendingKeys;
		}
		else
		{
			current = this.keyQueue[ this.queueHead ];
			this.queueHead = ( this.queueHead + 1 ) % this.keyQueue.length;
		}
		// Bits that are set now but were not last update: held 0110 and current 0111 give 0001.
		this.pressedKeys = ( this.heldKeys ^ current ) & current;
		this.heldKeys = current;
		++this.pressFrames;
		if( this.pressedKeys != 0 )
		{
			// A double tap is the same mask pressed again within fewer than 4 updates; lastPressed
			// is then cleared, so a third press starts a new pair.
			if( this.lastPressed == 0 || this.pressFrames >= 4 || this.lastPressed != this.pressedKeys )
			{
				this.pressFrames = 0;
				this.doubleTapKeys = 0;
				this.lastPressed = this.pressedKeys;
			}
			else
			{
				this.doubleTapKeys = this.pressedKeys;
				this.lastPressed = 0;
			}
		}
		else if( this.doubleTapKeys != 0 )
		{
			this.doubleTapKeys = 0;
		}
	}

	public final void addKey( int key )
	{
		this.pendingKeys |= key;
		this.enqueue( this.pendingKeys );
	}

	public final void removeKey( int key )
	{
		this.pendingKeys &= ~key;
		this.enqueue( this.pendingKeys );
	}

	private final boolean enqueue( int keys )
	{
		if( ( this.queueTail + 1 ) % this.keyQueue.length == this.queueHead )
		{
			return false;
		}
		this.keyQueue[ this.queueTail ] = keys;
		this.queueTail = ( this.queueTail + 1 ) % this.keyQueue.length;
		return true;
	}

	/**
	 * Maps a key code to its bit, and codes not listed give -1. KEY_NUM5 gives 32, as -5 does,
	 * unless Actor.halfRate is set or Actor.curY is 39.
	 */
	public final int toKeyMask( int keyCode )
	{
		if( keyCode == -6 )
		{
			return 4096;
		}
		if( keyCode == -7 )
		{
			return 8192;
		}
		this.canvas.getGameAction( keyCode );
		if( keyCode == Canvas.KEY_NUM0 )
		{
			return 1;
		}
		if( keyCode == Canvas.KEY_NUM1 )
		{
			return 2;
		}
		if( keyCode == Canvas.KEY_NUM3 )
		{
			return 8;
		}
		if( keyCode == Canvas.KEY_NUM5 )
		{
			if( Actor.halfRate || Actor.curY == 39 )
			{
				return 262144;
			}
			return 32;
		}
		else
		{
			if( keyCode == -5 )
			{
				return 32;
			}
			if( keyCode == Canvas.KEY_NUM7 )
			{
				return 128;
			}
			if( keyCode == Canvas.KEY_NUM9 )
			{
				return 512;
			}
			if( keyCode == Canvas.KEY_NUM2 )
			{
				return 16384;
			}
			if( keyCode == Canvas.KEY_NUM4 )
			{
				return 32768;
			}
			if( keyCode == Canvas.KEY_NUM6 )
			{
				return 65536;
			}
			if( keyCode == Canvas.KEY_NUM8 )
			{
				return 131072;
			}
			if( keyCode == Canvas.KEY_STAR )
			{
				return 1024;
			}
			if( keyCode == Canvas.KEY_POUND )
			{
				return 2048;
			}
			if( keyCode == -1 )
			{
				return 4;
			}
			if( keyCode == -2 )
			{
				return 256;
			}
			if( keyCode == -3 )
			{
				return 16;
			}
			if( keyCode == -4 )
			{
				return 64;
			}
			return -1;
		}
	}
}
