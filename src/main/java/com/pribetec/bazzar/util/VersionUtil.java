package com.pribetec.bazzar.util;

/**
 * Compares dotted version strings number by number, so 1.2.9 comes before 1.10.0.
 */
public final class VersionUtil {

    private VersionUtil() {}

    /**
     * True when {@code current} is lower than {@code other}. Suffixes such as -SNAPSHOT are
     * ignored and missing parts count as 0, so 1.2 equals 1.2.0. When either side is blank or not
     * made of numbers the answer is false, so an unreadable backend version never marks this
     * plugin outdated.
     */
    public static boolean isBefore(String current, String other) {
        long[] a = parse(current);
        long[] b = parse(other);
        if (a == null || b == null) return false;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** The numbers of a version, or null when it cannot be read. */
    private static long[] parse(String version) {
        if (version == null || version.isBlank()) return null;
        String core = version.trim();
        // Everything from the first '-' or '+' on is a suffix: 1.0.0-SNAPSHOT reads as 1.0.0.
        for (int i = 0; i < core.length(); i++) {
            char c = core.charAt(i);
            if (c == '-' || c == '+') {
                core = core.substring(0, i);
                break;
            }
        }
        String[] parts = core.split("\\.", -1);
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // At most 18 digits, so the number always fits in a long.
            if (!parts[i].matches("\\d{1,18}")) return null;
            numbers[i] = Long.parseLong(parts[i]);
        }
        return numbers;
    }
}
