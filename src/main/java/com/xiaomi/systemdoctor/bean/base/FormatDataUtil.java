/*
 * Turns a byte count into text with a B, KB, MB or GB unit, using 1024-based steps and two
 * decimals above bytes. One static StringBuilder and Formatter are shared by all calls, so calls
 * must not overlap in time.
 */
package com.xiaomi.systemdoctor.bean.base;

import java.util.Formatter;

public class FormatDataUtil {
    private static final long BYTES_PER_KB = 1024l;
    private static final long BYTES_PER_MB = 1048576l;
    private static final long BYTES_PER_GB = 1073741824l;

    private static StringBuilder mFormatBuilder = new StringBuilder(32);
    private static Formatter mFormatter = new Formatter(mFormatBuilder);

    public static String formatBytesLocked(long bytes) {
        // Formatter appends to the builder, so clearing it first keeps an earlier result from
        // ending up as a prefix of this one.
        mFormatBuilder.setLength(0);

        String result = null;
        // Values below 1024, including negative ones, come back as the raw integer, e.g. "-5B".
        if (bytes < BYTES_PER_KB) {
            result = bytes + "B";
        } else if (bytes < BYTES_PER_MB) {
            double size = bytes/(double)BYTES_PER_KB;
            // For example, 1536 bytes gives 1.5, printed as "1.50KB". The Formatter uses the
            // default locale, so the decimal separator can differ between devices.
            mFormatter.format("%.2fKB", size);
            result = mFormatBuilder.toString();
        }  else if (bytes < BYTES_PER_GB) {
            double size = bytes/(double)BYTES_PER_MB;
            mFormatter.format("%.2fMB", size);
            result = mFormatBuilder.toString();
        }  else {
            double size = bytes/(double)BYTES_PER_GB;
            mFormatter.format("%.2fGB", size);
            result = mFormatBuilder.toString();
        }
        return result;
    }
}
