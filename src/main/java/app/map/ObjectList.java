/*
 * Growable array list of objects that starts with 20 slots and grows by 5 whenever add or insert
 * finds it full. Indexes are not checked against size, so get and set reach slots past the last
 * item as long as they are inside the array.
 */
package app.map;

public final class ObjectList
{
	private Object[] items;
	private int size;
	public int firstIndex;
	public int lastIndex;
	public int selectedIndex;
	public int selectedCount;

	public ObjectList()
	{
		this( 20 );
	}

	public ObjectList( int capacity )
	{
		this.items = new Object[ capacity ];
	}

	public final Object get( int index )
	{
		return this.items[ index ];
	}

	public final void add( Object item )
	{
		if( this.size == this.items.length )
		{
			Object[] newItems = new Object[ this.items.length + 5 ];
			System.arraycopy( this.items, 0, newItems, 0, this.size );
			this.items = newItems;
		}
		this.items[ this.size++ ] = item;
	}

	public final void set( int index, Object item )
	{
		this.items[ index ] = item;
	}

	/**
	 * index may run from 0 to size; when the array is full, the new one is filled around the gap
	 * in one pass.
	 */
	public final void insert( int index, Object item )
	{
		if( this.size == this.items.length )
		{
			Object[] newItems = new Object[ this.items.length + 5 ];
			System.arraycopy( this.items, 0, newItems, 0, index );
			System.arraycopy( this.items, index, newItems, index + 1, this.size - index );
			this.items = newItems;
		}
		else
		{
			System.arraycopy( this.items, index, this.items, index + 1, this.size - index );
		}
		this.items[ index ] = item;
		++this.size;
	}

	public final void swap( int first, int second )
	{
		Object temp = this.items[ first ];
		this.items[ first ] = this.items[ second ];
		this.items[ second ] = temp;
	}

	/**
	 * Moves the last item into the hole, so order changes: removing index 1 from a, b, c, d leaves
	 * a, d, c.
	 */
	public final void removeUnordered( int index )
	{
		this.items[ index ] = this.items[ this.size - 1 ];
		this.items[ this.size - 1 ] = null;
		--this.size;
	}

	public final void removeAt( int index )
	{
		System.arraycopy( this.items, index + 1, this.items, index, this.size - ( index + 1 ) );
		this.items[ --this.size ] = null;
	}

	/**
	 * Removes only the first equal item; stored items must be non-null, because equals is called
	 * on them.
	 */
	public final void remove( Object object )
	{
		int index = -1;
		for( int i = 0; i < this.size; ++i )
		{
			if( this.items[ i ].equals( object ) )
			{
				index = i;
				break;
			}
		}

		if( index != -1 )
		{
			this.removeAt( index );
		}
		else
		{
			System.out.println( "Wrong in removeElement! do not find the fix Object" );
		}
	}

	public final int size()
	{
		return this.size;
	}

	public final void clear()
	{
		// Only resets the count; old references stay in the array until they are overwritten.
		this.size = 0;
	}

	public final int indexOf( Object object )
	{
		int index = -1;
		for( int i = 0; i < this.size; ++i )
		{
			if( this.items[ i ].equals( object ) )
			{
				index = i;
				break;
			}
		}
		return index;
	}
}
