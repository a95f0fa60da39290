package app.map;

final class Span
{
	public int index;

	public byte offsetX;
	public byte offsetY;
	public byte extent;

	public byte kind;

	public byte level;
	public Span next;

	public Span( byte kind, byte level, byte offsetX, byte offsetY )
	{
		this.kind = kind;
		this.level = level;
		if( offsetX != 0 || offsetY != 0 )
		{
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.extent = (byte)( this.offsetX + this.offsetY );
		}
	}
}
