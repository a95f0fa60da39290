/*
 * Finds a named entry in a packed map archive and returns it as a stream, a byte array or an
 * image. openMapStream looks the name up in the index at archivePath and stores the entry's part,
 * offset and length in the static entry array. readMapBytes and loadMapImage then read that
 * length, so they rely on openMapStream having run earlier in the same call, and each lookup
 * overwrites the previous one.
 */
package app.map;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MapLoader
{

	private static String resourcePath = "/map/map.JFS";
	/**
	 * Part number (index plus one), byte offset and length of the last lookup; all are -1 until
	 * the index is read, and a length of 0 or less means no entry.
	 */
	private static int[] entry;

	public static final Image loadMapImage( String entryName, String archivePath )
	{
		Image img = null;
		try
		{
			// readMapBytes is evaluated before getEntryLength, so the length belongs to this
			// entry.
			img = Image.createImage( readMapBytes( entryName, archivePath ), 0, getEntryLength() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return img;
	}

	public static final byte[] readMapBytes( String entryName, String archivePath )
	{
		byte[] buffer = null;
		try
		{
			DataInputStream stream;
			if( ( stream = openMapStream( entryName, archivePath ) ) == null || getEntryLength() <= 0 )
			{
				return null;
			}
			buffer = new byte[ getEntryLength() ];
			stream.readFully( buffer );
			stream.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		System.gc();
		return buffer;
	}

	public static final DataInputStream openMapStream( String entryName, String archivePath )
	{
		resourcePath = archivePath;
		entry = new int[] { -1, -1, -1 };
		String lowerName = entryName.toLowerCase();
		int nameHash = 0;
		int index = 0;

		if( lowerName.charAt( 0 ) == '/' )
		{
			index = 1;
		}

		// hash of the lower-cased name without its leading slash
		while( index < lowerName.length() )
		{
			// Each step is h*33 + c: "ab" gives 97, then 97*33 + 98 = 3299.
			nameHash = ( nameHash << 5 ) + nameHash + ( lowerName.charAt( index ) & 0xFFFF );
			index++;
		}

		try
		{
			DataInputStream input = new DataInputStream( "a".getClass().getResourceAsStream( resourcePath ) );
			byte[] magicBytes =
			{   71, 84, 83, 80, 67}; // GTSPC
			int j = 0;
			boolean identical = true;

			while( j < 5 )
			{
				if( input.read() != magicBytes[ j++ ] )
				{
					identical = false;
					break;
				}
			}

			// After the magic come two ignored bytes, two skipped bytes, a one-byte part count,
			// then for each part a two-byte little-endian entry count followed by 12-byte entries
			// of hash, offset and length. The first matching hash wins.
			if( identical )
			{
				input.read();
				input.read();
				input.skip( 2 );

				int partCount = input.read() & 0xFF;
				int foundPart = 0;
				int address = 0;
				int length = 0;
				boolean found = false;

				for( int k = 0; k < partCount; k++ )
				{
					int entryCount = ( input.read() & 0xFF ) | ( ( input.read() & 0xFF ) << 8 );

					for( int m = 0; m < entryCount; m++ )
					{
						int b1 = input.read();
						int b2 = input.read();
						int b3 = input.read();
						int b4 = input.read();

						if( ( b1 | b2 | b3 | b4 ) < 0 )
						{
							throw new EOFException();
						}

						int entryHash = ( b4 << 24 ) + ( b3 << 16 ) + ( b2 << 8 ) + b1;

						if( entryHash == nameHash )
						{
							address = readLittleEndianInt( input );
							length = readLittleEndianInt( input );
							foundPart = k;
							found = true;
							break;
						}

						input.skip( 8L );
					}

					if( found )
					{
						break;
					}
				}

				// A miss stores part 1 with length 0, which the check below turns into null.
				entry[ 0 ] = foundPart + 1;
				entry[ 1 ] = address;
				entry[ 2 ] = length;
				input.close();
			}
		}
		catch( Exception e )
		{
			// ignored
		}

		if( entry == null || entry[ 2 ] <= 0 )
		{
			return null;
		}

		String suffix;

		if( entry[ 0 ] < 10 )
		{
			suffix = new StringBuffer().append( "0" ).append( entry[ 0 ] ).toString();
		}
		else
		{
			suffix = String.valueOf( entry[ 0 ] );
		}

		// The data lives in a file beside the index named by the two-digit part number: part 3
		// opens archivePath plus ".03".
		String partPath = new StringBuffer().append( resourcePath ).append( "." ).append( suffix ).toString();

		DataInputStream result;
		try
		{
			result = new DataInputStream( "a".getClass().getResourceAsStream( partPath ) );
			result.skip( entry[ 1 ] );
		}
		catch( Exception e )
		{
			return null;
		}

		System.gc();
		return result;
	}

	private static int getEntryLength()
	{
		return entry == null ? 0 : entry[ 2 ];
	}

	private static final int readLittleEndianInt( DataInputStream stream ) throws IOException
	{
		return ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) | ( ( stream.read() & 0xFF ) << 16 ) | ( stream.read() << 24 );
	}
}
