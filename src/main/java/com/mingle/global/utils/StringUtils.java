/*
 * Upper-cases only the first character; null and empty text come back as given.
 */
package com.mingle.global.utils;

public class StringUtils {
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
