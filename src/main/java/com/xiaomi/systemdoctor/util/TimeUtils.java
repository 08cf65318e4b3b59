/*
 * Splits a count of seconds into days, hours, minutes and seconds and joins the non-zero parts in
 * ICU's short style for the context's first locale.
 */
package com.xiaomi.systemdoctor.util;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats a duration in seconds in the context's locale, e.g. 7513 gives "2 hr, 5 min" in
     * English. Seconds are shown only for durations under an hour.
     */
    public static String formatElapsedTime(Context context, long seconds) {
        long days = seconds / (24 * 3600);
        long hours = seconds % (24 * 3600) / 3600;
        // The remainder within the hour gives minutes: 7513 % 3600 = 313, and 313 / 60 = 5. Days
        // and hours come out as 0 and 2.
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;

        List<Measure> measures = new ArrayList<>();
        if (days > 0) {
            measures.add(new Measure(days, MeasureUnit.DAY));
        }
        if (hours > 0) {
            measures.add(new Measure(hours, MeasureUnit.HOUR));
        }
        if (minutes > 0) {
            measures.add(new Measure(minutes, MeasureUnit.MINUTE));
        }
        // Seconds are added only under an hour: 65 gives "1 min, 5 sec", 7513 drops its 13
        // seconds. The isEmpty check turns 0 into "0 sec" rather than an empty string.
        if (days == 0 && hours == 0 && (secs > 0 || measures.isEmpty())) {
            measures.add(new Measure(secs, MeasureUnit.SECOND));
        }

        // Only the first locale of the configuration is used.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
                .formatMeasures(measures.toArray(new Measure[measures.size()]));
    }
}
