/*
 * Null-safe emptiness check; a string of only spaces is not empty.
 */
package components.base.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
