/*
 * Holds a grid cell as byte coordinates with a cost, an estimate and their sum, linked to a parent
 * cell.
 */
package unnamed;

public final class Offset
{
	public int index;

	public byte cost;
	public byte estimate;
	public byte total;

	public byte x;

	public byte y;
	public Offset parent;

	public Offset( byte x, byte y, byte cost, byte estimate )
	{
		this.x = x;
		this.y = y;
		if( cost != 0 || estimate != 0 )
		{
			this.cost = cost;
			this.estimate = estimate;
			// The byte cast wraps sums above 127: 100 + 50 gives -106.
			this.total = (byte)( this.cost + this.estimate );
		}
	}

	/** Sets the cost so far and the total with it. */
	public void setCost( byte cost )
	{
		this.cost = cost;
		this.total = (byte)( this.cost + this.estimate );
	}
}
