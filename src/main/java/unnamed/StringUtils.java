/*
 * String checks that accept null; isNumeric accepts only ASCII digits across the whole string.
 */
package unnamed;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for a non-empty run of digits, e.g. "3"; "-1" and "3a" are not numeric.
     */
    public static boolean isNumeric(String text) {
        // matches needs the entire text to fit the pattern.
        return !isEmpty(text) && text.matches("[0-9]+");
    }
}
