// Stand-in for the outside craterstudio library: only the members this project calls.
package craterstudio.text;

public class TextValues {
    /** The number, or dflt when s does not parse. */
    public static int tryParseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException exc) {
            return dflt;
        }
    }

    /** The value zero-padded to the given number of digits: formatNumber(7, 2) is "07". */
    public static String formatNumber(int value, int digits) {
        return String.format("%0" + digits + "d", value);
    }
}
