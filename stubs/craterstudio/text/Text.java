// Stand-in for the outside craterstudio library: only the members this project calls.
package craterstudio.text;

public class Text {
    /** The part of s before the first sep, or all of s when there is none. */
    public static String beforeIfAny(String s, String sep) {
        int index = s.indexOf(sep);
        return index == -1 ? s : s.substring(0, index);
    }

    /** The tokens between runs of white space. */
    public static String[] splitOnWhiteSpace(String s) {
        s = s.trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    /** The lines, split at \r\n, \n or \r; empty lines are kept. */
    public static String[] splitOnLines(String s) {
        return s.split("\r\n|\n|\r", -1);
    }
}
