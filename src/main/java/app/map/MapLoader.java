package app.map;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MapLoader
{

	private static String resourcePath = "/map/map.JFS";
	private static int[] header;

	public static final Image loadMapImage( String mapFile, String assetPath )
	{
		Image img = null;
		try
		{
			img = Image.createImage( readMapBytes( mapFile, assetPath ), 0, getChunkSize() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return img;
	}

	public static final byte[] readMapBytes( String mapFile, String assetPath )
	{
		byte[] buffer = null;
		try
		{
			DataInputStream stream;
			if( ( stream = openMapStream( mapFile, assetPath ) ) == null || getChunkSize() <= 0 )
			{
				return null;
			}
			buffer = new byte[ getChunkSize() ];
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

	public static final DataInputStream openMapStream( String mapFile, String assetPath )
	{
		resourcePath = assetPath;
		String mapName = mapFile;
		header = new int[] { -1, -1, -1 };
		String lowerName = mapName.toLowerCase();
		int checksum = 0;
		int index = 0;

		if( lowerName.charAt( 0 ) == '/' )
		{
			index = 1;
		}

		// hash of the lower-cased name without its leading slash
		while( index < lowerName.length() )
		{
			checksum = ( checksum << 5 ) + checksum + ( lowerName.charAt( index ) & 0xFFFF );
			index++;
		}

		int finalChecksum = checksum;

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

			if( identical )
			{
				input.read();
				input.read();
				input.skip( 2 );

				int chunkCount = input.read() & 0xFF;
				int i = 0;
				int address = 0;
				int length = 0;
				boolean found = false;

				for( int k = 0; k < chunkCount; k++ )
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

						int currentChecksum = ( b4 << 24 ) + ( b3 << 16 ) + ( b2 << 8 ) + b1;

						if( currentChecksum == finalChecksum )
						{
							address = readLittleEndianInt( input );
							length = readLittleEndianInt( input );
							i = k;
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

				header[ 0 ] = i + 1;
				header[ 1 ] = address;
				header[ 2 ] = length;
				input.close();
			}
		}
		catch( Exception e )
		{
			// ignored
		}

		if( header == null || header[ 2 ] <= 0 )
		{
			return null;
		}

		String suffix;

		if( header[ 0 ] < 10 )
		{
			suffix = new StringBuffer().append( "0" ).append( header[ 0 ] ).toString();
		}
		else
		{
			suffix = String.valueOf( header[ 0 ] );
		}

		String mapPath = new StringBuffer().append( resourcePath ).append( "." ).append( suffix ).toString();

		DataInputStream result;
		try
		{
			result = new DataInputStream( "a".getClass().getResourceAsStream( mapPath ) );
			result.skip( header[ 1 ] );
		}
		catch( Exception e )
		{
			return null;
		}

		System.gc();
		return result;
	}

	private static int getChunkSize()
	{
		return header == null ? 0 : header[ 2 ];
	}

	private static final int readLittleEndianInt( DataInputStream stream ) throws IOException
	{
		return ( stream.read() & 0xFF ) | ( ( stream.read() & 0xFF ) << 8 ) | ( ( stream.read() & 0xFF ) << 16 ) | ( stream.read() << 24 );
	}
}
