/*
 * Static helpers for phone numbers held as bare digits. trimAndRemovePhoneNumberSnake turns a
 * hyphenated number into digits, isPhoneNumber accepts only 10 or 11 digits, and maskPhoneNumber
 * hides the middle of a number that passes that check while returning anything else unchanged.
 */
package net.raltaza.keycloak.phone.util;

import java.util.regex.Pattern;

public class PhoneNumberFormatUtil {

    // 10자리 또는 11자리 숫자(e.g. 0312345678) 포멧만 허용
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^\\d{10}$|^\\d{11}$");

    /**
     * Trims the number and drops its hyphens: " 010-1234-5678 " gives "01012345678".
     */
    public static String trimAndRemovePhoneNumberSnake(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        // Only hyphens are removed, so inner spaces or parentheses remain, and such a result then
        // fails isPhoneNumber.
        return phoneNumber.trim().replace("-", "");
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        // Null is false, and hyphenated input such as "010-1234-5678" fails, so input must be
        // stripped first.
        return phoneNumber != null && PHONE_NUMBER_PATTERN.matcher(phoneNumber).matches();
    }

    /**
     * Hides the middle digits: "01012345678" gives "010****5678", "0311234567" gives "031***4567".
     */
    public static String maskPhoneNumber(String phoneNumber) {
        // Invalid or null input comes back as given, unmasked.
        if (!isPhoneNumber(phoneNumber)) {
            return phoneNumber;
        }
        // middle is 4 for 11 digits and 3 for 10, so the first three and last four digits always
        // stay visible.
        int middle = phoneNumber.length() - 7;
        return phoneNumber.substring(0, 3) + "*".repeat(middle) + phoneNumber.substring(3 + middle);
    }
}
