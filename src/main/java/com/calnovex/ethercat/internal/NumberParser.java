/*
 * Parses unsigned decimal or hexadecimal text into Integer or Long, and returns null instead of
 * throwing for null, empty, malformed or out-of-range input. parseNumber trims the text, strips a
 * hex prefix and checks the digits; the public methods then pass the digits and radix to the JDK
 * unsigned parsers.
 */
package com.calnovex.ethercat.internal;

final class NumberParser {
    private NumberParser() {
    }

    public static Integer parseUnsignedInt(String str) {
        ParsedNumber parsed = parseNumber(str);
        if (parsed == null) {
            return null;
        }
        try {
            // Values above 0xFFFFFFFF throw and become null; "4294967295" returns -1, which has
            // the same bit pattern.
            return Integer.parseUnsignedInt(parsed.digits, parsed.radix);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static Long parseUnsignedLong(String str) {
        ParsedNumber parsed = parseNumber(str);
        if (parsed == null) {
            return null;
        }
        try {
            return Long.parseUnsignedLong(parsed.digits, parsed.radix);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static ParsedNumber parseNumber(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        int radix = 10;
        int start = 0;

        // "0x" and "#x" are tested before a bare "#", otherwise "#x1F" would take the
        // one-character branch and fail on 'x'. The match ignores case, so "0X" works too.
        if (trimmed.regionMatches(true, 0, "0x", 0, 2)
                || trimmed.regionMatches(true, 0, "#x", 0, 2)) {
            radix = 16;
            start = 2;
        } else if (trimmed.charAt(0) == '#') {
            radix = 16;
            start = 1;
        }

        // A bare prefix such as "0x" or "#" leaves no digits and is rejected.
        if (start >= trimmed.length()) {
            return null;
        }

        String digits = trimmed.substring(start);
        // Only ASCII digits, plus a-f and A-F for hex, pass this loop, so a leading '+' or '-'
        // returns null. For example, "#x1A" yields digits "1A" in radix 16, which is 26.
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            boolean isDigit = ch >= '0' && ch <= '9';
            boolean isHexDigit = radix == 16
                    && ((ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F'));
            if (!isDigit && !isHexDigit) {
                return null;
            }
        }

        return new ParsedNumber(digits, radix);
    }

    private static final class ParsedNumber {
        final String digits;
        final int radix;

        ParsedNumber(String digits, int radix) {
            this.digits = digits;
            this.radix = radix;
        }
    }
}
