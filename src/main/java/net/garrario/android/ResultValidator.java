package net.garrario.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 検索語の検証とURLエンコード。
 */
public final class ResultValidator {

    /**
     * Percent-encodes as UTF-8, a space giving %20.
     */
    public static String urlEncode(final String text) {
        return urlEncode(text, "UTF-8");
    }

    /**
     * Percent-encodes in the given charset, a space giving %20.
     */
    public static String urlEncode(final String text, final String charset) {
        try {
            return URLEncoder.encode(text, charset).replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True for an EAN-8, UPC-A or EAN-13 number whose check digit is right.
     */
    public static boolean isBarcode(final String text) {
        if (text == null || !text.matches("\\d{8}|\\d{12}|\\d{13}")) {
            return false;
        }
        // From the right, the check digit weighs 1, the next 3, and so on by turns.
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            final int digit = text.charAt(text.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 3;
        }
        return sum % 10 == 0;
    }
}
