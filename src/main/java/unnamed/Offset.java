package unnamed;

public final class Offset
{
	public int index;

	public byte offsetX;
	public byte offsetY;
	public byte total;

	public byte sizeX;

	public byte sizeY;
	public Offset next;

	public Offset( byte sizeX, byte sizeY, byte offsetX, byte offsetY )
	{
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		if( offsetX != 0 || offsetY != 0 )
		{
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.total = (byte)( this.offsetX + this.offsetY );
		}
	}

	/** Sets the cost so far and the total with it. */
	public void setOffsetX( byte offsetX )
	{
		this.offsetX = offsetX;
		this.total = (byte)( this.offsetX + this.offsetY );
	}
}
