/*
 * Converts between Date values and day/month/year text for the Moshi instance in UserCoreApi; text
 * that fails to parse becomes a null Date.
 */
package shdd.android.components.zanichelli.usercore;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class DateAdapter {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter, created lazily
     * by initialValue.
     */
    private static ThreadLocal<DateFormat> formatter = new ThreadLocal<DateFormat>() {
        protected DateFormat createFormatter() {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        }
        @Override protected DateFormat initialValue() {
            return createFormatter();
        }
    };

    @FromJson
    Date fromJson(String dateText) {
        Date result = null;
        try {
            result = formatter.get().parse(dateText);
        } catch (ParseException e) {
            // unparseable dates become null
        }
        return result;
    }

    @ToJson
    String toJson(Date date) {
        return formatter.get().format(date);
    }
}
