// Stand-in for the uz.mold library (not available): written from this project's callers.
package uz.mold.util;

import java.util.Locale;

public final class CharSequenceUtil {

    private CharSequenceUtil() {
    }

    /** Whether text contains part, ignoring case; false when either is null. */
    public static boolean containsIgnoreCase(CharSequence text, CharSequence part) {
        if (text == null || part == null) {
            return false;
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(part.toString().toLowerCase(Locale.ROOT));
    }
}
