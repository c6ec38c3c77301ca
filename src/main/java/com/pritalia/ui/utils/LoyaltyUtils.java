/*
 * Checks whether a phone string is a valid number in any region libphonenumber supports, returning
 * an int code rather than a boolean.
 */
package com.pritalia.ui.utils;

import com.URApplication;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

public class LoyaltyUtils {

    private static PhoneNumberUtil phoneNumberUtil;

    /**
     * 0 when the number is valid for any supported region, 1 otherwise.
     */
    public static int isPhoneValid(String phone) {
        if (phoneNumberUtil == null) {
            // The util is created on first use and reused for every later call.
            phoneNumberUtil = PhoneNumberUtil.createInstance(URApplication.Companion.getInstance());
        }
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            try {
                // A number in "+" international form parses the same for every region, while a
                // national form only validates in its own region.
                if (phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phone, region))) {
                    return 0;
                }
            } catch (NumberParseException ignored) {
                // not a number of this region
            }
        }
        return 1;
    }
}
