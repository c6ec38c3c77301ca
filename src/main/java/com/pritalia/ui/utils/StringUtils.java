/*
 * Emptiness checks that delegate to TextUtils, so null and "" both count as empty.
 */
package com.pritalia.ui.utils;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }
}
