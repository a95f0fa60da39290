/*
 * Static helpers that split delimited text into trimmed strings and then into int arrays nested
 * one, two or three levels deep. Smaller helpers narrow int arrays to shorts, read a little-endian
 * 16-bit value and binary-search sorted shorts.
 */
package unnamed;

public final class TextParser {
    public static short[] toShortArray(int[] intArray) {
        short[] shortArray = new short[intArray.length];
        for (int i = 0; i < shortArray.length; ++i) {
            // The cast keeps the low 16 bits, so 70000 becomes 4464.
            shortArray[i] = (short) intArray[i];
        }
        return shortArray;
    }

    public static int readShortLE(byte[] data, int offset) {
        // The low byte is masked but the high byte keeps its sign, so the result is signed: bytes
        // 0xFF, 0xFF give 255 + (-256) = -1.
        return (data[offset] & 0xff) + (data[offset + 1] << 8);
    }

    public static String[] split(String text, String delimiter) {
        return splitLimit(text, delimiter, -1);
    }

    /**
     * limit caps how many delimiters are consumed, so at most limit + 1 parts come back, and -1
     * never reaches zero. "a, b,c" split on "," with limit 1 gives "a" and "b,c". A trailing
     * delimiter adds an empty last part.
     */
    public static String[] splitLimit(String text, String delimiter, int limit) {
        if (delimiter == null || limit == 0) {
            String[] result = new String[1];
            result[0] = text.trim();
            return result;
        }
        ObjectList parts = new ObjectList();
        int startPos = 0;
        int endPos;
        while ((endPos = text.indexOf(delimiter, startPos)) != -1) {
            parts.add(text.substring(startPos, endPos).trim());
            startPos = endPos + delimiter.length();
            if (--limit == 0) {
                break;
            }
        }
        parts.add(text.substring(startPos, text.length()).trim());
        String[] result = new String[parts.size];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) parts.get(i);
        }
        return result;
    }

    public static int binarySearch(short[] sortedArray, int comparisonValue) {
        int lowIndex = 0;
        int highIndex = sortedArray.length - 1;
        while (lowIndex <= highIndex) {
            int midIndex = (lowIndex + highIndex) >> 1;
            short midVal = sortedArray[midIndex];
            if (comparisonValue < midVal) {
                highIndex = midIndex - 1;
            } else {
                if (comparisonValue <= midVal) {
                    return midIndex;
                }
                lowIndex = midIndex + 1;
            }
        }
        // -32768 marks a miss and can't be an index.
        return -32768;
    }

    public static int[] splitInts(String text, String delimiter) {
        String[] parts = split(text, delimiter);
        int[] intArray = new int[parts.length];
        for (int i = 0; i < intArray.length; ++i) {
            // Hex goes through Long, so values above 0x7FFFFFFF wrap to negative ints; 0xFFFFFFFF
            // becomes -1. An empty part throws NumberFormatException.
            if (parts[i].startsWith("0x")) {
                intArray[i] = (int) Long.parseLong(parts[i].substring(2).toUpperCase(), 16);
            } else {
                intArray[i] = Integer.parseInt(parts[i]);
            }
        }
        return intArray;
    }

    /**
     * secondaryDelim separates rows and primaryDelim separates values within a row; rows may
     * differ in length.
     */
    public static int[][] splitIntGrid(String text, String primaryDelim, String secondaryDelim) {
        String[] rows = split(text, secondaryDelim);
        int[][] result = new int[rows.length][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = splitInts(rows[i], primaryDelim);
        }
        return result;
    }

    public static int[][][] splitIntCube(String text, String primaryDelim, String secondaryDelim, String tertiaryDelim) {
        String[] blocks = split(text, tertiaryDelim);
        int[][][] result = new int[blocks.length][][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = splitIntGrid(blocks[i], primaryDelim, secondaryDelim);
        }
        return result;
    }
}
