package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.core.ScanResult;

/**
 * Saved scans in one SQLite table, one row a scan. The row id is the scan's index. Samples are not
 * saved, only the averaged values.
 */
public class ScanDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "scans.db";
    /**
     * Raising this runs onUpgrade, which as written drops every saved scan.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SCANS = "scans";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_LIGHTNESS = "lightness";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_L = "lab_l";
    private static final String COLUMN_A = "lab_a";
    private static final String COLUMN_B = "lab_b";
    private static final String COLUMN_LABEL = "label";
    private static final String COLUMN_OBSERVER = "observer";
    private static final String COLUMN_NOTE = "note";
    private static final String COLUMN_DEVICE_TYPE = "device_type";
    private static final String COLUMN_SCAN_COUNT = "scan_count";

    private static final String CREATE_TABLE_SCANS = "CREATE TABLE " + TABLE_SCANS + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_LIGHTNESS + " REAL, "
            + COLUMN_TIMESTAMP + " INTEGER, "
            + COLUMN_L + " REAL, "
            + COLUMN_A + " REAL, "
            + COLUMN_B + " REAL, "
            + COLUMN_LABEL + " TEXT, "
            + COLUMN_OBSERVER + " TEXT, "
            + COLUMN_NOTE + " TEXT, "
            + COLUMN_DEVICE_TYPE + " TEXT, "
            + COLUMN_SCAN_COUNT + " INTEGER)";

    private static ScanDatabase sInstance;

    private final Context mAppContext;

    private ScanDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        mAppContext = appContext;
    }

    /**
     * One helper for the application, held on the application context so no activity leaks. A new
     * Application object (a restarted process, or a test run) gets a new helper.
     */
    public static synchronized ScanDatabase getInstance(Context context) {
        // Only the application context is kept, so the helper never holds an activity.
        Context appContext = context.getApplicationContext();
        // Identity comparison: a helper made on an earlier Application object is closed and
        // replaced, so a test run never reuses a helper bound to an old context.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new ScanDatabase(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SCANS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far; a later version must migrate here instead of dropping.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANS);
        onCreate(db);
    }

    /**
     * Saves the scan and, on success, sets the new row id as the scan's index.
     */
    public void insert(ScanResult scan) {
        ContentValues values = new ContentValues();
        // Samples are not written; a scan read back from here has none.
        values.put(COLUMN_LIGHTNESS, scan.lightness);
        values.put(COLUMN_TIMESTAMP, scan.timestamp);
        values.put(COLUMN_L, scan.lab[0]);
        values.put(COLUMN_A, scan.lab[1]);
        values.put(COLUMN_B, scan.lab[2]);
        values.put(COLUMN_LABEL, scan.label);
        values.put(COLUMN_OBSERVER, scan.observer);
        values.put(COLUMN_NOTE, scan.note);
        values.put(COLUMN_DEVICE_TYPE, scan.deviceType);
        values.put(COLUMN_SCAN_COUNT, scan.scanCount);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        long rowId = getWritableDatabase().insert(TABLE_SCANS, null, values);
        // On failure the scan keeps whatever index it had before.
        if (rowId != -1) {
            scan.index = (int) rowId;
        }
    }

    /**
     * All saved scans, newest first (equal timestamps: last saved first).
     */
    public ArrayList<ScanResult> getAllScans() {
        ArrayList<ScanResult> scans = new ArrayList<>();
        // The id tie-break orders scans saved with the same timestamp: ids only grow, so a higher
        // id was saved later.
        String orderBy = COLUMN_TIMESTAMP + " DESC, " + COLUMN_ID + " DESC";

        // The cursor is closed even when readScan throws, for example when getColumnIndexOrThrow
        // finds no such column.
        try (Cursor cursor = getReadableDatabase().query(TABLE_SCANS, null, null, null, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                scans.add(readScan(cursor));
            }
        }
        return scans;
    }

    /**
     * Deletes the scan whose row id is index; an unknown index deletes nothing.
     */
    public void deleteScan(int index) {
        // The index is bound as an argument, not pasted into the SQL.
        getWritableDatabase().delete(TABLE_SCANS, COLUMN_ID + " = ?", new String[]{String.valueOf(index)});
    }

    public void deleteAll() {
        // A null where clause deletes every row; AUTOINCREMENT still continues from the highest id
        // used.
        getWritableDatabase().delete(TABLE_SCANS, null, null);
    }

    private static ScanResult readScan(Cursor cursor) {
        // Columns are found by name, so their order in the create statement does not matter.
        double[] lab = {
                cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_L)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_A)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_B))
        };

        // A new builder for each row, because a builder shares its samples list with what it builds.
        return new ScanResult.Builder()
                .setIndex(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)))
                .setLightness(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_LIGHTNESS)))
                .setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP)))
                .setLab(lab)
                .setLabel(readString(cursor, COLUMN_LABEL))
                .setObserver(readString(cursor, COLUMN_OBSERVER))
                .setNote(readString(cursor, COLUMN_NOTE))
                .setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_TYPE)))
                .setScanCount(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SCAN_COUNT)))
                .build();
    }

    /**
     * NULL text reads back as an empty string, like the builder's defaults.
     */
    private static String readString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value != null ? value : "";
    }
}
