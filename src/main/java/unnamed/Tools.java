/*
 * Static helpers for a MIDP game: integer math, ranged random numbers, drawing on Graphics under a
 * clip, and loaders that turn resources into tables. The text loaders share one format. They skip
 * a two-byte header and read 16-bit little-endian characters through readShort. Fields split on
 * comma or tab, and each line ends at a carriage return whose next character is skipped. Loaders
 * catch their exceptions, print them and return null or a partly filled table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tools {
    /**
     * Two-row ARGB buffer kept between fillAlphaRect calls; its first entry records the colour and
     * alpha it was filled with.
     */
    private static int[] transRectBuffer;
    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * Alpha 255 is a plain opaque fill and 0 draws nothing; other values blend through drawRGB.
     * Both drawing paths leave the clip set to the rectangle.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        if (alpha == 255) {
            g.setClip(x, y, width, height);
            g.setColor(color);
            g.fillRect(x, y, width, height);
            return;
        }
        if (alpha == 0) {
            return;
        }
        if (transRectBuffer == null) {
            System.out.println("transRectData = null");
        }
        // The buffer holds two rows of pixels. It is rebuilt only when the requested colour or
        // alpha differs from the one packed into its first entry, or the rows are too short.
        if (transRectBuffer == null || color != (0xFFFFFF & transRectBuffer[0]) || alpha != (transRectBuffer[0] >> 24 & 0xFF) || transRectBuffer.length < width * 2) {
            transRectBuffer = new int[width * 2];
            int argb = alpha << 24 & 0xFF000000 | color;
            for (int i = 0; i < transRectBuffer.length; ++i) {
                transRectBuffer[i] = argb;
            }
        }
        // Draws two rows per pass starting at y + 2j. j runs up to height / 2 inclusive, so height
        // 5 covers rows 0 to 5 and the clip trims the extra row.
        for (int j = 0; j <= height / 2; ++j) {
            g.setClip(x, y, width, height);
            g.drawRGB(transRectBuffer, 0, width, x, y + j * 2, width, 2, true);
        }
    }

    public static byte[] readResource(String resourcePath) {
        byte[] data = null;
        try {
            // When the resource is missing the stream is null and read throws, so the path is
            // printed and null is returned.
            InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int temp;
            for (temp = in.read(); temp >= 0; temp = in.read()) {
                bos.write(temp);
            }
            data = bos.toByteArray();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Wrong in Tools.java :: readDataFromJar(), st wrong with the file : ").append(resourcePath).toString());
        }
        return data;
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception exception) {
        }
        return image;
    }

    /**
     * Purely horizontal or vertical offsets are returned exactly. Otherwise the squared sum is
     * scaled by 100 so the root carries one more digit, and then it is divided by 10. For dx 3 and
     * dy 4 this gives 2500, root 50, result 5. The scaled sum must fit in an int.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if (dx == 0 && dy == 0) {
            return 0;
        } else if (dx == 0) {
            return dy;
        } else if (dy == 0) {
            return dx;
        }
        return sqrt((power(dx, 2) + power(dy, 2)) * 100) / 10;
    }

    public static void drawGradientLine(Graphics g, int minColor, int maxColor, int x, int y, int width, int height, int factor, boolean isVertical) {
        drawGradientStrip(g, minColor >> 16, (minColor & 0xff00) >> 8, minColor & 0xff, maxColor >> 16, (maxColor & 0xff00) >> 8, maxColor & 0xff, x, y, width, height, factor, isVertical);
    }

    /**
     * Draws height lines, each with a colour found by integer interpolation. Vertical mode steps
     * columns at startX + count, divides by width and draws factor + 1 pixels tall. Otherwise it
     * steps rows, divides by factor and draws width + 1 wide. With red 0 to 255 and factor 10, row
     * 5 gets 127.
     */
    private static void drawGradientStrip(Graphics g, int minR, int minG, int minB, int maxR, int maxG, int maxB, int startX, int startY, int width, int height, int factor, boolean isVertical) {
        for (int count = 0; count < height; ++count) {
            if (isVertical) {
                g.setColor(minR + count * (maxR - minR) / width & 0x7fffff, minG + count * (maxG - minG) / width & 0x7fffff, minB + count * (maxB - minB) / width & 0x7fffff);
                g.setClip(startX + count - 1, startY, 3, factor + 1);
                g.drawLine(startX + count, startY + 1, startX + count, startY + 1 + factor);
            } else {
                g.setColor(minR + count * (maxR - minR) / factor & 0x7fffff, minG + count * (maxG - minG) / factor & 0x7fffff, minB + count * (maxB - minB) / factor & 0x7fffff);
                g.setClip(startX, startY + count - 1, width + 1, 3);
                g.drawLine(startX + 1, startY + count, startX + 1 + width, startY + count);
            }
        }
    }

    public static boolean rectsIntersect(int x, int y, int width, int height, int rectX, int rectY, int rectWidth, int rectHeight) {
        // The comparisons are strict, so rectangles that only share an edge, such as x 0 width 10
        // against rectX 10, don't intersect.
        return (y + height > rectY && y < rectY + rectHeight && x + width > rectX && x < rectX + rectWidth);
    }

    private static int power(int base, int exponent) {
        // Powers of two use a shift; other bases multiply exponent - 1 times starting from base,
        // so power(10, 3) = 1000.
        if (base == 2) {
            return 1 << exponent;
        }
        int result = base;
        if (exponent == 0) {
            return 1;
        }
        for (int i = 0; i < exponent - 1; ++i) {
            result *= base;
        }
        return result;
    }

    // Integer square root: grow an upper bound by powers of 3, then bisect
    private static int sqrt(int x) {
        int high;
        for (high = 1; high * high < x; high *= 3) {
        }
        // When the loop grew high at least once, the previous bound satisfies low * low < x, so
        // the root lies between low and high.
        int low = high / 3;
        while (high - low > 1) {
            int mid = (high + low) / 2;
            if (mid * mid > x) {
                high = mid;
            } else {
                low = mid;
            }
        }
        // Bisection stops at high = low + 1 with low * low <= x < high * high; for 2500 it narrows
        // to 50 and 51 and returns 50.
        return high - 1;
    }

    /**
     * The first field of the first line is the row count; each later line becomes one row, so rows
     * may differ in length.
     */
    public static String[][] readStringTable(String fileName) {
        String[][] table = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream in = new DataInputStream("v".getClass().getResourceAsStream(fileName));
            in.skip(2L);
            int rows = Integer.parseInt(readCsvLine(in, delimiters)[0]);
            table = new String[rows][];
            for (int r = 0; r < rows; r++) {
                table[r] = readCsvLine(in, delimiters);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Any delimiter ends a field, so two in a row give an empty string. The skip after the loop
     * drops the character after the carriage return. Running out of data throws EOFException, so
     * the last line needs its own carriage return.
     */
    public static String[] readCsvLine(DataInputStream in, char[] delimiters) throws IOException {
        Vector values = new Vector();
        StringBuffer buffer = new StringBuffer();
        char c;
        while ((c = (char) readShort(in)) != '\r') {
            boolean isDelimiter = false;
            if (delimiters != null) {
                for (int i = 0; i < delimiters.length; i++) {
                    if (c == delimiters[i]) {
                        values.addElement(buffer.toString());
                        buffer.delete(0, buffer.length());
                        isDelimiter = true;
                        break;
                    }
                }
            }
            if (!isDelimiter) {
                buffer.append(c);
            }
        }
        values.addElement(buffer.toString());
        if (c == '\r') {
            in.skip(2L);
        }
        String[] result = new String[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) values.elementAt(i);
        }
        return result;
    }

    /**
     * The first line holds two numbers whose product is the value count; values are read into one
     * flat array across lines.
     */
    public static short[] readShortTable(String name) {
        short[] table = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream in = new DataInputStream("v".getClass().getResourceAsStream(name));
            in.skip(2L);
            short[] size = readCsvShorts(in, delimiters);
            short x = size[0];
            short y = size[1];
            table = new short[x * y];
            StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < (x * y); index++) {
                char c;
                // A token ends at a carriage return, comma, tab or newline. Where two separators
                // meet, the first read is empty and one retry takes the real value.
                while ((c = (char) readShort(in)) != '\r' && c != ',' && c != '\t' && c != '\n') {
                    buffer.append(c);
                }
                if (buffer.length() == 0) {
                    char c1;
                    while ((c1 = (char) readShort(in)) != '\r' && c1 != ',' && c1 != '\t' && c1 != '\n') {
                        buffer.append(c1);
                    }
                }
                table[index] = Short.parseShort(buffer.toString());
                buffer = new StringBuffer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    public static short[][] readShortGrid(String name) {
        short[][] table = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream in = new DataInputStream("v".getClass().getResourceAsStream(name));
            in.skip(2L);
            int rowCount = Integer.parseInt(readCsvLine(in, delimiters)[0]);
            table = new short[rowCount][];
            for (int r = 0; r < rowCount; r++) {
                table[r] = readCsvShorts(in, delimiters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Splits like readCsvLine but parses each field as a short; an empty field throws
     * NumberFormatException.
     */
    private static short[] readCsvShorts(DataInputStream in, char[] delimiters) throws IOException {
        ObjectList values = new ObjectList();
        StringBuffer buffer = new StringBuffer();
        char c;
        while ((c = (char) readShort(in)) != '\r') {
            boolean isDelimiter = false;
            if (delimiters != null) {
                for (int i = 0; i < delimiters.length; i++) {
                    if (c == delimiters[i]) {
                        values.add(buffer.toString());
                        buffer.delete(0, buffer.length());
                        isDelimiter = true;
                        break;
                    }
                }
            }
            if (!isDelimiter) {
                buffer.append(c);
            }
        }
        values.add(buffer.toString());
        if (c == '\r') {
            in.skip(2L);
        }
        short[] result = new short[values.size];
        for (int i = 0; i < result.length; i++) {
            result[i] = Short.parseShort((String) values.get(i));
        }
        return result;
    }

    /**
     * The first line gives rows and columns. Cells are stored at r * columns + c, and fields
     * beyond columns are ignored. A shorter line throws an index exception, which the catch
     * absorbs.
     */
    public static String[] readStringGrid(String name) {
        String[] table = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            DataInputStream in = new DataInputStream("v".getClass().getResourceAsStream(name));
            in.skip(2L);
            String[] dimensions = readCsvLine(in, delimiters);
            int rowCount = Integer.parseInt(dimensions[0]);
            int columns = Integer.parseInt(dimensions[1]);
            table = new String[rowCount * columns];
            String[] line;
            for (int r = 0; r < rowCount; r++) {
                line = readCsvLine(in, delimiters);
                for (int c = 0; c < columns; c++) {
                    table[r * columns + c] = line[c];
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    public static int[] readColorTable(String path) {
        int[] table = null;
        try {
            DataInputStream in;
            in = new DataInputStream("v".getClass().getResourceAsStream(path));
            // Reads at fixed offsets: one width byte at 18, one height byte at 22, then pixels
            // from 54 as blue, green, red triples packed into 0xRRGGBB. Each dimension comes from
            // one byte, so it is at most 255.
            in.skip(18L);
            int width = in.read();
            in.skip(3L);
            int length = in.read();
            table = new int[width * length];
            in.skip(31L);
            for (int i = 0; i < width * length; i++) {
                int red;
                int green;
                int blue;
                blue = in.read();
                green = in.read();
                red = in.read();

                table[i] = ((red << 16) & 0xFF0000) + ((green << 8) & 0x00FF00) + (blue & 0xFF);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return table;
    }

    public static int randomRange(int lower, int upper) {
        // Both bounds are inclusive: the unsigned shift makes the value non-negative before the
        // modulus, so (1, 100) gives 1 to 100.
        return ((random.nextInt() >>> 1) % (upper - lower + 1)) + lower;
    }

    private static short readShort(DataInputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        if (b1 == -1 || b2 == -1) {
            throw new EOFException();
        }
        // The first byte is the low half. End of stream throws EOFException, which is how the
        // loaders stop.
        return (short) (((b1 & 0xff)) | (b2 << 8));
    }

    public static byte[] intToDigits(int value) {
        // Most significant digit first: 407 has three digits, and the factors 100, 10 and 1 give
        // 4, 0 and 7.
        int digitCount = Integer.toString(value).length();
        byte[] digits = new byte[digitCount];
        for (int i = digitCount; i > 0; --i) {
            int factor = power(10, i - 1);
            digits[digitCount - i] = (byte) (value / factor);
            value %= factor;
        }
        return digits;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Resets the clip to a fixed 128 by 220 area first, since the other helpers leave it
        // narrowed.
        g.setClip(0, 0, 128, 220);
        g.drawString(text, x, y, anchor);
    }

    public static void drawImageRegion(Graphics g, Image img, int drawX, int drawY, int srcX, int srcY, int w, int h) {
        // Clips to the destination and shifts the whole image by the source offset so only that
        // region shows; 20 is TOP | LEFT.
        g.setClip(drawX, drawY, w, h);
        g.drawImage(img, drawX - srcX, drawY - srcY, 20);
    }

    public static void drawImageFrame(Graphics g, Image img, int drawX, int drawY, short[] frameData) {
        // frameData holds source x, source y, width and height in that order.
        drawImageRegion(g, img, drawX, drawY, frameData[0], frameData[1], frameData[2], frameData[3]);
    }

    public static void drawImage(Graphics g, Image img, int drawX, int drawY) {
        drawImageRegion(g, img, drawX, drawY, 0, 0, img.getWidth(), img.getHeight());
    }
}
