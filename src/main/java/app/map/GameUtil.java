/*
 * Static drawing, loading and math helpers for the map code. Most loaders catch failures and
 * return null or a partly filled result instead of throwing. readShortTable and readFrameTable
 * both build on readCsvTable and readCsvRow, which parse two-byte little-endian text.
 * fillRectAlpha keeps one shared pixel buffer between calls, and randomRange uses one shared
 * Random seeded when the class loads.
 */
package app.map;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
	/**
	 * Two rows of ARGB pixels; its first entry records the color and alpha it holds, so it is
	 * rebuilt only when those change or a wider fill needs more room.
	 */
	private static int[] fillBuffer;
	private static Random random = new Random( System.currentTimeMillis() );

	public static void fillRectAlpha( Graphics g, int x, int y, int width, int height, int color, int alpha )
	{
		if( alpha == 255 )
		{
			g.setClip( x, y, width, height );
			g.setColor( color );
			g.fillRect( x, y, width, height );
			return;
		}
		if( alpha == 0 )
		{
			return;
		}
		if( fillBuffer == null || fillBuffer.length < width << 1 || color != ( fillBuffer[ 0 ] & 0xFFFFFF ) || alpha != fillBuffer[ 0 ] >>> 24 )
		{
			fillBuffer = new int[ width << 1 ];
			int argb = alpha << 24 & 0xFF000000 | color;
			for( int i = 0; i < fillBuffer.length; ++i )
			{
				fillBuffer[ i ] = argb;
			}
		}
		// Draws two-row strips clipped to the rectangle: for height 5, i runs 0 to 2, with strips
		// at y, y+2 and y+4, and the clip drops the sixth row.
		for( int i = 0; i <= height / 2; ++i )
		{
			g.setClip( x, y, width, height );
			g.drawRGB( fillBuffer, 0, width, x, y + ( i << 1 ), width, 2, true );
		}
	}

	public static byte[] readResourceBytes( String path )
	{
		byte[] data = null;
		try
		{
			InputStream is = path.getClass().getResourceAsStream( path );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b = is.read();
			while( b >= 0 )
			{
				baos.write( b );
				b = is.read();
			}
			data = baos.toByteArray();
		}
		catch( Exception exception )
		{
		}
		return data;
	}

	public static Image loadImage( String path )
	{
		Image img = null;
		try
		{
			img = Image.createImage( path );
		}
		catch( Exception exception )
		{
		}
		return img;
	}

	/**
	 * Whole-number distance, about the floor of the Euclidean one, found by an integer square root
	 * of (dx²+dy²)·100, which is ten times the distance, then divided by 10. The scaled sum must
	 * fit in an int.
	 */
	public static int approxDistance( int x1, int y1, int x2, int y2 )
	{
		int dx = Math.abs( x2 - x1 );
		int dy = Math.abs( y2 - y1 );
		if( dx == 0 && dy == 0 )
		{
			return 0;
		}
		if( dx == 0 )
		{
			return dy;
		}
		if( dy == 0 )
		{
			return dx;
		}
		int val = ( power( dx, 2 ) + power( dy, 2 ) ) * 100;
		int i;
		for( i = 1; i * i < val; i *= 3 )
		{
		}
		int j = i / 3;
		// Bisection narrows j and i until they are adjacent: dx=3, dy=4 gives val 2500, and the
		// search ends at j=50, i=51, returning (51-1)/10 = 5.
		while( i - j > 1 )
		{
			int k = ( i + j ) / 2;
			if( k * k > val )
			{
				i = k;
			}
			else
			{
				j = k;
			}
		}
		return ( i - 1 ) / 10;
	}

	public static void drawGradientLine( Graphics g, int startColor, int endColor, int x, int y, int width, int height, int length, boolean horizontal )
	{
		int r1 = startColor >> 16;
		int g1 = startColor >> 8 & 0xFF;
		int b1 = startColor & 0xFF;
		int r2 = endColor >> 16;
		int g2 = endColor >> 8 & 0xFF;
		int b2 = endColor & 0xFF;
		for( int i = 0; i < height; ++i )
		{
			if( horizontal )
			{
				g.setColor( r1 + i * ( r2 - r1 ) / width & 0x7FFFFF, g1 + i * ( g2 - g1 ) / width & 0x7FFFFF, b1 + i * ( b2 - b1 ) / width & 0x7FFFFF );
				g.setClip( x + i - 1, y, 3, length + 1 );
				g.drawLine( x + i, y + 1, x + i, y + 1 + length );
			}
			else
			{
				g.setColor( r1 + i * ( r2 - r1 ) / length & 0x7FFFFF, g1 + i * ( g2 - g1 ) / length & 0x7FFFFF, b1 + i * ( b2 - b1 ) / length & 0x7FFFFF );
				g.setClip( x, y + i - 1, width + 1, 3 );
				g.drawLine( x + 1, y + i, x + 1 + width, y + i );
			}
		}
	}

	/**
	 * Treats the image as bands 20 pixels tall and shows only the top revealStep*20/revealSteps
	 * pixels of each, so step 1 of 4 reveals 5 pixels per band. Anchor 20 is Graphics.TOP|LEFT.
	 */
	public static void tileImage( Graphics g, Image img, int x, int y, int revealStep, int revealSteps, int tileWidth, int tileHeight )
	{
		if( img == null )
		{
			return;
		}
		int i = 0;
		int j = 0;
		int k = 0;
		int rows = img.getHeight() / 20;
		int imageWidth = img.getWidth();
		int clipHeight = revealStep * 20 / revealSteps;
		for( i = 0; i < 1; ++i )
		{
			for( j = 0; j < rows; ++j )
			{
				g.setClip( x + i * 20, y + j * 20, imageWidth, clipHeight );
				g.drawImage( img, x, y, 20 );
			}
		}
	}

	public static boolean rectsOverlap( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
	{
		// Comparisons are strict, so rectangles that only share an edge, such as one ending at x
		// 10 and one starting there, do not overlap.
		if( y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2 )
		{
			return true;
		}
		return false;
	}

	private static int power( int base, int exp )
	{
		if( base == 2 )
		{
			return 1 << exp;
		}
		int result = base;
		if( exp == 0 )
		{
			return 1;
		}
		for( int i = 0; i < exp - 1; ++i )
		{
			result *= base;
		}
		return result;
	}

	/**
	 * Skips the first two bytes, reads a row whose first cell is the row count, then reads that
	 * many rows. On error it prints the trace and returns null, or a table whose unread rows are
	 * null.
	 */
	public static String[][] readCsvTable( String path )
	{
		String[][] table = null;
		char delimiters[] = { ',', '\t' };
		try
		{
			DataInputStream dis = new DataInputStream( "v".getClass().getResourceAsStream( path ) );
			dis.skip( 2L );
			String row[] = readCsvRow( dis, delimiters );
			int rows = Integer.parseInt( row[ 0 ] );
			table = new String[ rows ][];
			for( int i = 0; i < rows; ++i )
			{
				row = readCsvRow( dis, delimiters );
				table[ i ] = row;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Reads two-byte little-endian characters, splitting on any delimiter, until a carriage
	 * return, then skips the next two-byte character. Adjacent delimiters give empty cells ("a,,b"
	 * yields a, empty, b); null delimiters keep the whole line as one cell. Reaching the end of
	 * the stream first throws EOFException, so the last row needs a carriage return.
	 */
	public static String[] readCsvRow( DataInputStream dis, char[] delimiters ) throws IOException
	{
		ObjectList strings = new ObjectList();
		StringBuffer sb = new StringBuffer();
		char c;
		do
		{
			int lo = dis.read();
			int hi = dis.read();
			if( lo == -1 || hi == -1 )
			{
				throw new EOFException();
			}
			c = (char)( lo & 0xFF | hi << 8 );
			if( c == '\r' )
			{
				break;
			}
			boolean delimiterFound = false;
			if( delimiters != null )
			{
				for( int i = 0; i < delimiters.length; ++i )
				{
					if( c == delimiters[ i ] )
					{
						delimiterFound = true;
						break;
					}
				}
			}
			if( !delimiterFound )
			{
				sb.append( c );
			}
			else
			{
				strings.add( sb.toString() );
				sb.delete( 0, sb.length() );
			}
		}
		while( true );

		strings.add( sb.toString() );
		if( c == '\r' )
		{
			dis.skip( 2L );
		}
		String[] result = new String[ strings.size() ];
		for( int i = 0; i < result.length; ++i )
		{
			result[ i ] = (String)strings.get( i );
		}
		return result;
	}

	public static short[][] readShortTable( String path, short buffer[][] )
	{
		String table[][] = readCsvTable( path );
		short result[][] = new short[ table.length ][];
		for( int i = 0; i < table.length; ++i )
		{
			short row[] = new short[ table[ i ].length ];
			for( int j = 0; j < table[ i ].length; ++j )
			{
				row[ j ] = Short.parseShort( table[ i ][ j ] );
			}
			result[ i ] = row;
		}
		return result;
	}

	/**
	 * Each row becomes three arrays: the first cell parsed as decimal, then the remaining cells
	 * split in half and parsed as hex. Row 5,A,B,C,D gives {5}, {10,11}, {12,13}; with an odd
	 * number of remaining cells, the last one is dropped.
	 */
	public static int[][][] readFrameTable( String path, int buffer[][][], int size )
	{
		String table[][] = readCsvTable( path );
		int result[][][] = new int[ table.length ][ 3 ][];
		for( int i = 0; i < table.length; ++i )
		{
			int row1[] = new int[ ( table[ i ].length - 1 ) / 2 ];
			result[ i ][ 0 ] = new int[]
			{
				Integer.parseInt( table[ i ][ 0 ] )
			};
			for( int j = 0; j < ( table[ i ].length - 1 ) / 2; ++j )
			{
				row1[ j ] = Integer.parseInt( table[ i ][ j + 1 ], 16 );
			}
			result[ i ][ 1 ] = row1;
			int row2[] = new int[ ( table[ i ].length - 1 ) / 2 ];
			for( int j = 0; j < ( table[ i ].length - 1 ) / 2; ++j )
			{
				row2[ j ] = Integer.parseInt( table[ i ][ j + 1 + ( table[ i ].length - 1 ) / 2 ], 16 );
			}
			result[ i ][ 2 ] = row2;
		}
		return result;
	}

	/**
	 * Reads the width byte at offset 18 and the height byte at offset 22, then from offset 54
	 * reads width*height three-byte pixels in blue, green, red order and packs each as 0xRRGGBB.
	 * Each dimension is a single byte, so at most 255.
	 */
	public static int[] readPalette( String path )
	{
		int palette[] = null;
		try
		{
			DataInputStream dis = new DataInputStream( "v".getClass().getResourceAsStream( path ) );
			dis.skip( 18L );
			int width = dis.read();
			dis.skip( 3L );
			int height = dis.read();
			palette = new int[ width * height ];
			dis.skip( 0x1fL );
			for( int i = 0; i < width * height; ++i )
			{
				int b = dis.read();
				int g = dis.read();
				int r = dis.read();
				palette[ i ] = ( r << 16 & 0xFF0000 ) + ( g << 8 & 0xFF00 ) + ( b & 0xFF );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return palette;
	}

	public static int randomRange( int min, int max )
	{
		// The unsigned shift makes the value nonnegative before the modulo: min 3 and max 5 give x
		// % 3 + 3, so 3 to 5 inclusive.
		return ( random.nextInt() >>> 1 ) % ( max - min + 1 ) + min;
	}

	/**
	 * Decimal digits of a nonnegative value, most significant first: 407 gives {4, 0, 7}.
	 */
	public static byte[] intToDigits( int value )
	{
		int digits = Integer.toString( value ).length();
		byte result[] = new byte[ digits ];
		for( int i = digits; i > 0; --i )
		{
			int factor = power( 10, i - 1 );
			result[ digits - i ] = (byte)( value / factor );
			value %= factor;
		}
		return result;
	}

	/**
	 * Resets the clip to a fixed 240 by 320 area and always anchors TOP|LEFT.
	 */
	public static void drawText( Graphics g, String text, int x, int y, int anchor )
	{
		g.setClip( 0, 0, 240, 320 );
		g.drawString( text, x, y, 20 );
	}

	/**
	 * Shows the clipW by clipH region of img that starts at (clipX, clipY) at screen position (x,
	 * y) by shifting the whole image and clipping the rest.
	 */
	public static void drawImageClipped( Graphics g, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH )
	{
		g.setClip( x, y, clipW, clipH );
		g.drawImage( img, x - clipX, y - clipY, 20 );
	}

	public static void drawImageRect( Graphics g, Image img, int x, int y, short rect[] )
	{
		drawImageClipped( g, img, x, y, rect[ 0 ], rect[ 1 ], rect[ 2 ], rect[ 3 ] );
	}

	public static void drawImageAt( Graphics g, Image img, int x, int y )
	{
		drawImageClipped( g, img, x, y, 0, 0, img.getWidth(), img.getHeight() );
	}
}
