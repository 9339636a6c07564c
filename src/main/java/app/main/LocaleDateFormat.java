/*
 * A SimpleDateFormat whose only constructor requires an explicit locale alongside the pattern.
 */
package app.main;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class LocaleDateFormat extends SimpleDateFormat {
    public LocaleDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }
}
