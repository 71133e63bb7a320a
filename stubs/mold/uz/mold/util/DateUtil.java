// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /** A SimpleDateFormat pattern. */
    public static final String FORMAT_AS_DATETIME = "dd.MM.yyyy HH:mm:ss";

    private DateUtil() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
