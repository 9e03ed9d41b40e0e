/*
 * isBlank treats null and whitespace-only text as blank, and isEmpty is true only for null or "".
 * So "  " counts as blank but not as empty.
 */
package text.json;

public class StringUtils {

    public static boolean isBlank(final String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(final String str) {
        return ((str == null) || (str.length() == 0)) && StringUtils.isBlank(str);
    }

}
