/*
 * Stores the call history through the app's content provider and reads it back. save writes one
 * row per CallLogEntry: number, direction, role, start time, duration and outcome. fromCursor
 * reads rows into entries, and entries also pass between components as Parcelables. The notify
 * flag chooses between the HISTORY_NOTIFY and HISTORY_NO_NOTIFY URIs; createLoader and clearAll
 * always use the notifying one.
 */
package com.qihoo.safe.remotecontrol.history;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.history.DataProvider.HistoryColumns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Call history stored in the DataProvider "history" table. Enums are stored by ordinal; the
 * entry's startTime is the column "time".
 */
public class CallLog {
    public enum CallDirection { IN, OUT }

    /** ACTIVE: this side gave help; PASSIVE: this side asked for help. */
    public enum CallDirection2 { ACTIVE, PASSIVE }

    /**
     * Stored ordinals are read back with values()[ordinal] in all three enums. Reordering
     * constants changes what existing rows mean, and a stored ordinal beyond the constants throws
     * ArrayIndexOutOfBoundsException in fromCursor.
     */
    public enum CallOutcome { ACCEPT, FAIL_MISSED, FAIL_BANNED, FAIL_ERROR }

    public static class CallLogEntry implements Parcelable {
        public long id;
        public Profile profile;
        public CallDirection direction;
        public CallDirection2 role;
        /**
         * The only time that save writes; it goes to the column "time".
         */
        public long startTime;
        /** startTime as read back from the store. */
        public long time;
        public long connectedTime;
        /** In ms. */
        public long duration;
        public CallOutcome outcome;

        public CallLogEntry() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so any change must be
         * made to both. Enums travel as Serializable, so a null enum survives the round trip.
         */
        private CallLogEntry(Parcel in) {
            id = in.readLong();
            profile = in.readParcelable(Profile.class.getClassLoader());
            direction = (CallDirection) in.readSerializable();
            role = (CallDirection2) in.readSerializable();
            startTime = in.readLong();
            time = in.readLong();
            connectedTime = in.readLong();
            duration = in.readLong();
            outcome = (CallOutcome) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(id);
            out.writeParcelable(profile, flags);
            out.writeSerializable(direction);
            out.writeSerializable(role);
            out.writeLong(startTime);
            out.writeLong(time);
            out.writeLong(connectedTime);
            out.writeLong(duration);
            out.writeSerializable(outcome);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CallLogEntry> CREATOR = new Creator<CallLogEntry>() {
            public CallLogEntry createFromParcel(Parcel in) {
                return new CallLogEntry(in);
            }

            public CallLogEntry[] newArray(int size) {
                return new CallLogEntry[size];
            }
        };

        /**
         * Reads every row of the cursor; an empty list for a null or empty cursor.
         */
        public static List<CallLogEntry> fromCursor(Cursor cursor) {
            List<CallLogEntry> entries = new ArrayList<CallLogEntry>();
            // An empty cursor fails moveToFirst. The cursor is not closed here; the caller owns
            // it.
            if (cursor == null || !cursor.moveToFirst()) {
                return entries;
            }
            do {
                CallLogEntry entry = new CallLogEntry();
                entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Only countryCode and nationalNumber are set on the new Profile; its other fields
                // keep their defaults.
                entry.profile = new Profile();
                entry.profile.countryCode = cursor.getInt(cursor.getColumnIndex("countryCode"));
                entry.profile.nationalNumber = cursor.getLong(cursor.getColumnIndex("nationalNumber"));
                entry.direction = CallDirection.values()[cursor.getInt(cursor.getColumnIndex("direction"))];
                entry.role = CallDirection2.values()[cursor.getInt(cursor.getColumnIndex("role"))];
                // Both time fields come from the one column, so they are equal for every entry
                // read back.
                entry.time = entry.startTime = cursor.getLong(cursor.getColumnIndex("time"));
                entry.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                entry.outcome = CallOutcome.values()[cursor.getInt(cursor.getColumnIndex("result"))];
                entries.add(entry);
            } while (cursor.moveToNext());
            return entries;
        }

        @Override
        public String toString() {
            return "CallLogEntry{id=" + id + ", +" + (profile == null ? "" : profile.countryCode + " " + profile.nationalNumber)
                    + ", " + direction + ", " + role + ", time=" + startTime + ", duration=" + duration + ", " + outcome + "}";
        }
    }

    private static Uri historyUri(boolean notify) {
        return notify ? HistoryColumns.HISTORY_NOTIFY : HistoryColumns.HISTORY_NO_NOTIFY;
    }

    public static void save(Context context, CallLogEntry entry, boolean notify) {
        ContentValues values = new ContentValues();
        // entry.profile, direction, role and outcome must all be non-null; any null one throws
        // NullPointerException before the insert.
        values.put("countryCode", entry.profile.countryCode);
        values.put("nationalNumber", entry.profile.nationalNumber);
        values.put("direction", entry.direction.ordinal());
        values.put("role", entry.role.ordinal());
        values.put("time", entry.startTime);
        values.put("duration", entry.duration);
        values.put("result", entry.outcome.ordinal());
        // The new row's id is not written back into entry.id, so deleteRecord needs an entry that
        // was read back from the store.
        context.getContentResolver().insert(historyUri(notify), values);
    }

    /**
     * The latest call with each number in the given role, newest first, at most limit entries.
     * Runs on the io scheduler.
     */
    public static Observable<List<CallLogEntry>> queryRecent(final Context context, final int limit, final CallDirection2 role) {
        return Observable.fromCallable(new Callable<List<CallLogEntry>>() {
            @Override
            public List<CallLogEntry> call() {
                Cursor cursor = context.getContentResolver().query(historyUri(false), null,
                        "role=?", new String[]{String.valueOf(role.ordinal())}, "time DESC");
                List<CallLogEntry> recent = new ArrayList<CallLogEntry>();
                Set<String> numbers = new HashSet<String>();
                try {
                    for (CallLogEntry entry : CallLogEntry.fromCursor(cursor)) {
                        // Rows arrive newest first, and the key is "countryCode nationalNumber".
                        // Example, limit 2, rows A(t3), B(t2), A(t1), C(t0): the result is A(t3),
                        // B(t2); A(t1) is skipped as a repeat, and C is dropped because the list
                        // is full.
                        if (recent.size() < limit && numbers.add(entry.profile.countryCode + " " + entry.profile.nationalNumber)) {
                            recent.add(entry);
                        }
                    }
                } finally {
                    // The cursor is closed even when reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return recent;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * All entries, newest first, reloaded on every change.
     */
    public static Loader<Cursor> createLoader(Context context) {
        // The loader owns the returned cursor; rows can be turned into entries with fromCursor.
        return new CursorLoader(context, HistoryColumns.HISTORY_NOTIFY, null, null, null, "time DESC");
    }

    public static void clearAll(Context context) {
        // Deletes every row through the notifying URI.
        context.getContentResolver().delete(HistoryColumns.HISTORY_NOTIFY, null, null);
    }

    /**
     * Deletes all rows for this number in every role and direction, and returns how many went.
     */
    public static int deleteProfileRecords(Context context, Profile profile, boolean notify) {
        return context.getContentResolver().delete(historyUri(notify), "countryCode=? AND nationalNumber=?",
                new String[]{String.valueOf(profile.countryCode), String.valueOf(profile.nationalNumber)});
    }

    public static boolean deleteRecord(Context context, CallLogEntry entry, boolean notify) {
        // True only if a row with entry.id existed and was deleted.
        return context.getContentResolver().delete(ContentUris.withAppendedId(historyUri(notify), entry.id), null, null) > 0;
    }
}
