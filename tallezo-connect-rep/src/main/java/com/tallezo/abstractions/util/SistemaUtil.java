/*
 * Static helpers: emptiness checks that treat a null collection as empty, and a Long parse that
 * gives null instead of throwing, for null too.
 */
package com.tallezo.abstractions.util;

import java.util.Collection;

public class SistemaUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static Long tryParseLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
