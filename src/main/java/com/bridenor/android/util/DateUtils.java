package com.bridenor.android.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats shared by the DAOs, the server requests and the screens.
 * <p>
 * apiDateFormat (MM/dd/yyyy) is the server's "date"/"due_date"/"f_date" text; INVH_Date and
 * PAYH_Date keep it as received, which is why the list queries rebuild a date with
 * substr(d, 7) / substr(d, 1, 2) / substr(d, 4, 2). dbDateFormat (yyyy-MM-dd) is what SQLite's
 * date() gives, so the "Date BETWEEN" filters and the text compare of INVH_Due_Date with today
 * (Is_Due) order correctly. getSqlDate gives CURRENT_TIMESTAMP's layout (yyyy-MM-dd HH:mm:ss), as in
 * S_TIME and the Sync_Data stamps. displayDateFormat is replaced by the account's date_format.
 */
public class DateUtils {

    public static SimpleDateFormat apiDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    public static SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    public static SimpleDateFormat reportDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    private static final SimpleDateFormat sqlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * A dbDateFormat date (e.g. the list queries' "Date" column) in the display format; text that
     * does not parse is returned unchanged.
     */
    public static String getDisplayDateForDB(String dbDate) {
        if (TextUtils.isEmpty(dbDate)) {
            return "";
        }
        try {
            return displayDateFormat.format(dbDateFormat.parse(dbDate));
        } catch (Exception e) {
            return dbDate;
        }
    }

    public static String getSqlDate(Date date) {
        synchronized (sqlDateTimeFormat) {
            return sqlDateTimeFormat.format(date);
        }
    }
}
