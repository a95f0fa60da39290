/*
 * Holds two fixed code strings and returns them as a new two-element array, short code first.
 */
package unnamed;

public final class ChannelConfig2 {

    private static String shortCode = "299";
    private static String fullCode = "10660000000";

    public static String[] getCodes() {
        String[] codes = new String[2];
        codes[0] = shortCode;
        codes[1] = fullCode;
        return codes;
    }
}
