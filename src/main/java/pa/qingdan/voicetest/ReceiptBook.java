/*
 * Stores captured payments in a local SQLite table keyed by scope and id, and answers per-day
 * count, sum and row queries for one scope. A single shared instance built on the application
 * context serves every caller. Its instance methods are synchronized, so reads and writes through
 * this helper never interleave. Days follow the America/Panama zone: day gives a midnight start,
 * args turns a start into a 24-hour window, and totals and rows query that window.
 */
package pa.qingdan.voicetest;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class ReceiptBook extends SQLiteOpenHelper {
    private static ReceiptBook instance;

    /**
     * Creates the single instance lazily on first use. It holds the application context, never the
     * caller's Activity.
     */
    static synchronized ReceiptBook get(Context context) {
        if (instance == null) instance = new ReceiptBook(context.getApplicationContext());
        return instance;
    }

    private ReceiptBook(Context context) {
        super(context, "receipts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key means an id counts once per scope. The CHECK also rejects
        // amounts of zero or less at the database level.
        db.execSQL("CREATE TABLE receipts (scope TEXT NOT NULL, id TEXT NOT NULL, time INTEGER NOT NULL, "
                + "bank TEXT NOT NULL, payer TEXT NOT NULL, cents INTEGER NOT NULL CHECK(cents>0), "
                + "source TEXT NOT NULL, PRIMARY KEY(scope,id))");
        // This index matches the scope plus time-range filter that totals and rows both use.
        db.execSQL("CREATE INDEX receipt_day ON receipts(scope,time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static String scope(Context context) {
        SharedPreferences preferences = Speech.prefs(context);
        // An empty relay_user means no signed-in account, so receipts go under "local". Otherwise
        // they are filed under the value from Relay.profile.
        return preferences.getString("relay_user", "").isEmpty()
                ? "local" : Relay.profile(context);
    }

    synchronized boolean record(String scope, String id, long time, String bank,
                                String payer, long cents, String source) {
        // Bad input is refused before the database is opened. The method returns false both here
        // and when the row already exists.
        if (id == null || id.isEmpty() || cents <= 0 || time <= 0) return false;
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("id", id);
        values.put("time", time);
        values.put("bank", bank);
        values.put("payer", payer == null ? "" : payer);
        values.put("cents", cents);
        values.put("source", source == null ? "" : source);
        // CONFLICT_IGNORE makes a repeated (scope, id) return -1 instead of throwing. A duplicate
        // therefore returns false and the first stored row is kept.
        return getWritableDatabase().insertWithOnConflict(
                "receipts", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Panama"), Locale.US);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    static long day(long millis) {
        Calendar calendar = calendar(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static String format(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Panama"));
        return format.format(new Date(millis));
    }

    static String money(long cents) {
        // Splits cents into grouped dollars and two-digit cents; for example, 123456 gives
        // "$1,234.56".
        return String.format(Locale.US, "$%,d.%02d", cents / 100, cents % 100);
    }

    synchronized long[] totals(String scope, long start) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(cents),0) FROM receipts "
                        + "WHERE scope=? AND time>=? AND time<?", args(scope, start))) {
            // An aggregate query always yields one row. COALESCE turns the sum of an empty day
            // into 0, so an empty day reads {0, 0}.
            cursor.moveToFirst();
            return new long[]{cursor.getLong(0), cursor.getLong(1)};
        }
    }

    synchronized ArrayList<String[]> rows(String scope, long start, int limit) {
        ArrayList<String[]> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("receipts",
                new String[]{"time", "bank", "payer", "cents", "source"},
                "scope=? AND time>=? AND time<?", args(scope, start), null, null,
                "time DESC,id DESC", Integer.toString(limit))) {
            // Every column, including time and cents, is read as text in the column order of the
            // query. The newest rows come first, up to the limit.
            while (cursor.moveToNext()) rows.add(new String[]{cursor.getString(0),
                    cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4)});
        }
        return rows;
    }

    static String[] args(String scope, long start) {
        // The window runs from start, inclusive, to start + 86,400,000 ms, exclusive. A midnight
        // start from day therefore covers exactly that day.
        return new String[]{scope, Long.toString(start), Long.toString(start + 86_400_000L)};
    }
}
