package com.qihoo.sdk.report.dispatch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.event.ReportItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persistent upload queue (SQLite). A record is queued until getPendingReports hands it to an
 * upload; it is then pending until the upload removes it (sent) or caches it again (failed).
 * Records left pending by an ended process are queued again when the store opens.
 */
public class ReportStore extends SQLiteOpenHelper {
    private static final int STATE_QUEUED = 0;
    private static final int STATE_PENDING = 1;
    /** Most records one upload takes. */
    private static final int BATCH = 100;

    ReportStore(Context context) {
        super(context, "QH_SDK_Reports.db", null, 1);
        ContentValues values = new ContentValues();
        values.put("state", STATE_QUEUED);
        getWritableDatabase().update("reports", values, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE reports (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL,"
                + " name TEXT, data TEXT NOT NULL, level INTEGER NOT NULL, state INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private synchronized void insert(String type, String name, JSONObject data, StatAgent.UploadLevel level) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("name", name);
        values.put("data", data.toString());
        values.put("level", level.ordinal());
        values.put("state", STATE_QUEUED);
        getWritableDatabase().insert("reports", null, values);
    }

    /**
     * The launch data of a session; interval is the caller's upload hint (see ReportDispatcher).
     */
    public void saveSession(Context context, JSONObject session, long interval, StatAgent.UploadLevel level) {
        insert("session", null, session, level);
    }

    public void saveRecord(Context context, String type, JSONObject record, StatAgent.UploadLevel level) {
        insert(type, null, record, level);
    }

    public void saveNamedRecord(Context context, String type, String name, JSONObject record, StatAgent.UploadLevel level) {
        insert(type, name, record, level);
    }

    public void addReport(Context context, ReportItem item) {
        insert(item.type, item.name, item.data, item.level);
    }

    /**
     * True while an upload holds records it has not settled yet.
     */
    public synchronized boolean hasPendingReports(Context context) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reports WHERE state = ?",
                new String[]{String.valueOf(STATE_PENDING)});
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Takes up to BATCH queued records, higher levels first, and marks them pending.
     */
    public synchronized List<ReportItem> getPendingReports(Context context) {
        List<ReportItem> items = new ArrayList<ReportItem>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("reports", new String[]{"id", "type", "name", "data", "level"}, "state = ?",
                new String[]{String.valueOf(STATE_QUEUED)}, null, null, "level DESC, id", String.valueOf(BATCH));
        try {
            while (c.moveToNext()) {
                try {
                    items.add(new ReportItem(c.getString(0), c.getString(1), c.getString(2),
                            new JSONObject(c.getString(3)), StatAgent.UploadLevel.values()[c.getInt(4)]));
                } catch (JSONException e) {
                    db.delete("reports", "id = ?", new String[]{c.getString(0)});
                }
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("state", STATE_PENDING);
        for (ReportItem item : items) {
            db.update("reports", values, "id = ?", new String[]{item.id});
        }
        return items;
    }

    public synchronized void removeReport(Context context, String id) {
        getWritableDatabase().delete("reports", "id = ?", new String[]{id});
    }

    /**
     * Puts a pending record back in the queue for a later upload.
     */
    public synchronized void cacheReport(Context context, String id) {
        ContentValues values = new ContentValues();
        values.put("state", STATE_QUEUED);
        getWritableDatabase().update("reports", values, "id = ?", new String[]{id});
    }
}
