/*
 * Opens a single-table SQLite database through a process-wide helper that getInstance caches per
 * application context, and creates the readings table on first open. Readings are removed per test
 * type by matching the stored integer type column against the TestType id.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import device.protocol.TestType;

/**
 * The readings store: one table, aina_reading, filled by TestResultRecord.toContentValues through
 * AinaContentProvider. One helper per application.
 */
public class AinaDatabase extends SQLiteOpenHelper {
    private static AinaDatabase instance;
    private final Context applicationContext;

    private AinaDatabase(Context applicationContext) {
        super(applicationContext, "aina.db", null, 1);
        this.applicationContext = applicationContext;
    }

    public static synchronized AinaDatabase getInstance(Context context) {
        // The cached helper is replaced when the call comes with a context from a different
        // application, so the helper always holds the caller's current application context and
        // never an activity.
        if (instance == null || instance.applicationContext != context.getApplicationContext()) {
            instance = new AinaDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE aina_reading (id TEXT PRIMARY KEY, date_created TEXT, "
                + "date_updated TEXT, date_recorded TEXT, value REAL, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the stored readings of one test type and returns how many were deleted.
     */
    public int clearData(TestType testType) {
        return getWritableDatabase().delete("aina_reading", "type = ?",
                new String[] {String.valueOf(testType.getId())});
    }
}
