/*
 * Serves two SQLite tables, history and contacts, through the ContentProvider interface. Each
 * operation first parses its URI with QueryArgs, which takes the table from the first path segment
 * and turns an optional second segment into an _id selection. DatabaseHelper creates both tables
 * on first open, and insert, bulkInsert, delete and update report changes through notifyChange2,
 * which a notify=false query parameter silences. The public URI constants carry that parameter in
 * both forms.
 */
package com.qihoo.safe.remotecontrol.history;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.qihoo.safe.remotecontrol.util.LogUtil;

public class DataProvider extends ContentProvider {
    private static final String TAG = DataProvider.class.getSimpleName();

    private SQLiteOpenHelper dbHelper;

    public static class ContactsColumns implements BaseColumns {
        public static Uri CONTACTS_NOTIFY = Uri.parse("content://com.qihoo.safe.remotecontrol.data/contacts?notify=true");
        public static Uri CONTACTS_NO_NOTIFY = Uri.parse("content://com.qihoo.safe.remotecontrol.data/contacts?notify=false");
    }

    public static class HistoryColumns implements BaseColumns {
        public static Uri HISTORY_NOTIFY = Uri.parse("content://com.qihoo.safe.remotecontrol.data/history?notify=true");
        public static Uri HISTORY_NO_NOTIFY = Uri.parse("content://com.qihoo.safe.remotecontrol.data/history?notify=false");
    }

    // The query url must only contain schema, host and the entry name, and an optional id which must be selection.
    private static class QueryArgs {
        public final String table;
        public final String selection;
        public final String[] selectionArgs;

        /**
         * A one-segment URI passes the caller's selection through; a two-segment URI such as
         * history/5 becomes selection _id=5 and rejects any caller selection; any other segment
         * count throws IllegalArgumentException.
         */
        QueryArgs(Uri url, String selection, String[] selectionArgs) {
            if (url.getPathSegments().size() == 1) {
                table = url.getPathSegments().get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            } else if (url.getPathSegments().size() == 2) {
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException(
                            "WHERE clause not supported: " + url);
                }
                table = url.getPathSegments().get(0);
                this.selection = "_id=" + ContentUris.parseId(url);
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
        }

        /**
         * Insert URIs must name only a table; an id segment is rejected.
         */
        QueryArgs(Uri url) {
            if (url.getPathSegments().size() == 1) {
                table = url.getPathSegments().get(0);
                this.selection = null;
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String HISTORY_DATABASE_NAME = "history.db";
        private static final int HISTORY_DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, HISTORY_DATABASE_NAME, null, HISTORY_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtil.logDebug(TAG, "creating new history database");

            // Both tables key rows by an autoincrement _id, which the id form of a URI selects.
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "countryCode INTEGER,"
                    + "nationalNumber INTEGER,"
                    + "direction INTEGER,"
                    + "role INTEGER,"
                    + "time INTEGER,"
                    + "duration INTEGER,"
                    + "result INTEGER"
                    + ");");

            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "countryCode INTEGER,"
                    + "nationalNumber INTEGER,"
                    + "rawPhoneNumber TEXT,"
                    + "serverNickname TEXT,"
                    + "contactsNickname TEXT,"
                    + "avatarHash TEXT,"
                    + "avatar BLOB"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.logDebug(TAG, "onUpgrade triggered");
            // Version 1 falls through to default; any old version other than the current one drops
            // both tables and recreates them empty, losing all stored rows.
            switch (oldVersion) {
                case 1:
                default:
                    if (oldVersion != HISTORY_DATABASE_VERSION) {
                        LogUtil.logWarning(TAG, "Destroying all old data.");
                        db.execSQL("DROP TABLE IF EXISTS history");
                        db.execSQL("DROP TABLE IF EXISTS contacts");
                        onCreate(db);
                    }
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database is opened on the first getWritableDatabase
        // call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        QueryArgs q = new QueryArgs(uri, null, null);
        // An id URI yields a non-empty _id selection and so an item type; e.g. history/5 gives
        // vnd.android.cursor.item/history, while plain history gives
        // vnd.android.cursor.dir/history.
        return TextUtils.isEmpty(q.selection) ? "vnd.android.cursor.dir/" + q.table
                : "vnd.android.cursor.item/" + q.table;
    }

    @Override
    public Cursor query(
            Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        QueryArgs q = new QueryArgs(url, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(q.table);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projectionIn, q.selection, q.selectionArgs, null, null, sortOrder);
        // Registering the request URI lets observers of the cursor hear the notifyChange2 calls
        // made for that URI.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        QueryArgs q = new QueryArgs(url);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(q.table, null, initialValues);
        // SQLiteDatabase.insert returns -1 on failure, so only a real row id builds the result
        // URI; a failure returns null and notifies nobody.
        if (rowId > 0) {
            // The appended id keeps the request's notify query parameter, so the same notify
            // choice applies to the entry URI.
            Uri entryUri = ContentUris.withAppendedId(url, rowId);
            notifyChange2(entryUri);
            return entryUri;
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        QueryArgs q = new QueryArgs(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues contentValues : values) {
                long rowId = db.insert(q.table, null, contentValues);
                // One failed row returns 0 before setTransactionSuccessful, so endTransaction in
                // finally rolls back every row inserted so far and no change is notified.
                if (rowId < 0) {
                    return 0;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A successful batch notifies once for the table URI and returns the number of values
        // given.
        notifyChange2(uri);
        return values.length;
    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        QueryArgs q = new QueryArgs(url, selection, selectionArgs);
        // The count comes straight from SQLite; zero affected rows skips notification.
        int count = dbHelper.getWritableDatabase().delete(q.table, q.selection, q.selectionArgs);
        if (count > 0) notifyChange2(url);
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        QueryArgs q = new QueryArgs(url, selection, selectionArgs);
        int count = dbHelper.getWritableDatabase().update(q.table, values, q.selection, q.selectionArgs);
        if (count > 0) notifyChange2(url);
        return count;
    }

    private void notifyChange2(Uri url) {
        // Only a notify value other than true suppresses the callback; e.g. notify=false stays
        // silent, while no parameter or notify=true notifies with a null observer.
        String notifyParam = url.getQueryParameter("notify");
        if (notifyParam == null || "true".equals(notifyParam)) {
            getContext().getContentResolver().notifyChange(url, null);
        }
    }

}
