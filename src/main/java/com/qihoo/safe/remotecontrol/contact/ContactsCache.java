/*
 * Keeps a content-provider table of phone contacts keyed by country code plus national number,
 * merging device phone contacts with server nicknames and avatar data. syncSystemContacts reads
 * the cached rows, overlays system contact names parsed with libphonenumber, then wipes the table,
 * bulk-inserts the merged set and sends one change notification. The static contactsChanged flag
 * is set by an observer on the system phone table and read by the daily alarm receiver, which
 * resyncs only when that flag is set or the cache is empty. Profile lookups, nickname updates and
 * avatar blobs read and write single rows of the same table by that two-column key.
 */
package com.qihoo.safe.remotecontrol.contact;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.ui.AccountErrors;
import com.qihoo.safe.remotecontrol.history.DataProvider;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PrefUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class ContactsCache {
    private static final String TAG = "ContactsCache";

    /**
     * Only the number and display name are read from these columns, by name in
     * mergeSystemContacts. A preloaded cursor passed in instead must also carry both.
     */
    private static final String[] phoneProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    };

    /**
     * Builds one cache row using the table's column names. The avatar column is never set here;
     * loadCachedContacts adds it separately so that a wipe and reinsert keeps the stored blob.
     */
    private static ContentValues buildContentValues(int country, long phoneno, String rawPhone, String contactName, String nickname, String avatarHash) {
        ContentValues values = new ContentValues();
        values.put("rawPhoneNumber", rawPhone);
        values.put("countryCode", country);
        values.put("nationalNumber", phoneno);
        values.put("contactsNickname", contactName);
        values.put("serverNickname", nickname);
        values.put("avatarHash", avatarHash);
        return values;
    }

    /**
     * Reads every cache row into a map keyed by a PhoneNumber built from countryCode and
     * nationalNumber. Each contacts name is reset to "", so names come only from the system
     * contacts merged afterwards, and a number no longer on the device keeps its row with an empty
     * name. A row that fails to read is logged and skipped. A failed query yields an empty or
     * partial map, and a duplicate key keeps the later row.
     */
    private static Map<PhoneNumber, ContentValues> loadCachedContacts(Context context) {
        Map<PhoneNumber, ContentValues> contacts = Maps.newHashMap();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null, null, null, null);
            if (cursor != null) {
                LogUtil.logDebugf(TAG, "cached contacts: %d", cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            int countryCode = cursor.getInt(cursor.getColumnIndex("countryCode"));
                            long phoneno = cursor.getLong(cursor.getColumnIndex("nationalNumber"));
                            String contactName = cursor.getString(cursor.getColumnIndex("contactsNickname"));
                            String nickName = cursor.getString(cursor.getColumnIndex("serverNickname"));
                            String avatarHash = cursor.getString(cursor.getColumnIndex("avatarHash"));
                            String rawPhone = cursor.getString(cursor.getColumnIndex("rawPhoneNumber"));
                            // The key carries only these two fields, so a parsed system number
                            // matches it when parse leaves its other fields, such as an extension,
                            // unset.
                            PhoneNumber phoneKey = new PhoneNumber().setCountryCode(countryCode).setNationalNumber(phoneno);
                            ContentValues values = buildContentValues(countryCode, phoneno, rawPhone, "", nickName, avatarHash);
                            try {
                                // A missing avatar column makes getBlob throw; the catch keeps the
                                // row, just without an avatar.
                                values.put("avatar", cursor.getBlob(cursor.getColumnIndex("avatar")));
                            } catch (Exception ignore) {
                                // no avatar
                            }
                            LogUtil.logDebugf(TAG, "load contact: %s, contact name: %s (%s)", phoneKey, contactName, rawPhone);
                            contacts.put(phoneKey, values);
                        } catch (Exception e) {
                            LogUtil.logErrorWithThrowable(TAG, "error querying cache", e);
                        }
                    } while (cursor.moveToNext());
                } else {
                    LogUtil.logErrorf(TAG, "moveToFirst failed: %d", cursor.getCount());
                }
            }
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(TAG, "error query contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Passing null makes mergeSystemContacts run its own query on the system phone table.
     */
    public static void syncContacts(Context context) {
        syncSystemContacts(context, null);
    }

    /**
     * A non-null preLoadCursor replaces the system query. It is read from its first row and is not
     * closed here, so the caller still owns it.
     */
    public static void syncSystemContacts(Context context, Cursor preLoadCursor) {
        LogUtil.logDebug(TAG, "+syncSystemContacts");
        long startTime = SystemClock.uptimeMillis();
        // If the cache query fails, this map is empty, and the table is rebuilt from system
        // contacts alone without the cached avatars.
        // The flag is reset before the system contacts are read, so a change seen during the sync
        // sets it again for the next alarm.
        contactsChanged = false;
        Map<PhoneNumber, ContentValues> contacts = loadCachedContacts(context);
        LogUtil.logDebugf(TAG, "existing contacts: %d", contacts.size());
        mergeSystemContacts(context, contacts, preLoadCursor);
        // With the placeholder, isCacheEmpty later returns false, so a device with no phone
        // contacts does not trigger a resync on every alarm; isUpdateNeeded then depends only on
        // contactsChanged.
        if (contacts.isEmpty()) {
            // keep a placeholder row so the cache is not empty
            contacts.put(new PhoneNumber().setCountryCode(0).setNationalNumber(0L), buildContentValues(0, 0, "0", "Dummy", "Dummy", ""));
        }
        // The sync time is saved before the wipe, so it is recorded even when the wipe or insert
        // then throws.
        saveLastSyncTime(context);
        int count;
        try {
            // Rows are inserted through the no-notify URI and a single notifyChange on the notify
            // URI follows, so observers added with registerObserver get one change once the new
            // rows are in place.
            wipeCache(context);
            count = context.getContentResolver().bulkInsert(DataProvider.ContactsColumns.CONTACTS_NO_NOTIFY,
                    contacts.values().toArray(new ContentValues[contacts.size()]));
        } catch (RuntimeException e) {
            // If the wipe or insert throws, the flag is set again and the next alarm tries again.
            contactsChanged = true;
            throw e;
        }
        context.getContentResolver().notifyChange(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null);
        LogUtil.logDebugf(TAG, "contact added: %d, took: %d", count, SystemClock.uptimeMillis() - startTime);
        LogUtil.logDebug(TAG, "-syncSystemContacts");
    }

    /**
     * For each system phone row, parses the number with the default country and updates the map in
     * place. A number already cached keeps its server nickname and avatar but takes the system
     * display name and raw number. A new number gets a row with an empty server nickname and hash.
     * When two system rows parse to the same number, the later row's name wins. Example: with a US
     * default region, "(201) 555-0100" parses to country code 1 and national number 2015550100.
     */
    private static void mergeSystemContacts(Context context, Map<PhoneNumber, ContentValues> contacts, Cursor preLoadCursor) {
        Cursor cursor = null;
        try {
            if (preLoadCursor != null) {
                cursor = preLoadCursor;
            } else {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        phoneProjection, null, null,
                        ContactsContract.CommonDataKinds.Phone.SORT_KEY_ALTERNATIVE);
            }
            if (cursor != null) {
                LogUtil.logDebugf(TAG, "system contacts: %d", cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String rawPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        try {
                            // A number written with a leading + ignores the default region. An
                            // unparseable number throws here and only that row is skipped.
                            PhoneNumber phoneKey = PhoneNumberUtil.getInstance().parse(rawPhone, AccountErrors.getDefaultCountry(context));
                            ContentValues values = contacts.get(phoneKey);
                            if (values != null) {
                                LogUtil.logDebugf(TAG, "found contact: %s, contact name: %s (%s)", phoneKey, name, values.get("rawPhoneNumber"));
                                values.put("contactsNickname", name);
                                values.put("rawPhoneNumber", rawPhone);
                            } else {
                                LogUtil.logDebugf(TAG, "create contact: %s, contact name: %s (%s)", phoneKey, name, rawPhone);
                                values = buildContentValues(phoneKey.getCountryCode(), phoneKey.getNationalNumber(), rawPhone, name, "", "");
                            }
                            // Needed for new entries; for an existing entry it puts back the same
                            // object.
                            contacts.put(phoneKey, values);
                        } catch (Exception e) {
                            LogUtil.logErrorWithThrowable(TAG, "error parsing phone: " + rawPhone, e);
                        }
                    } while (cursor.moveToNext());
                } else {
                    LogUtil.logErrorf(TAG, "moveToFirst failed: %d", cursor.getCount());
                }
            }
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(TAG, "error query contacts", e);
        } finally {
            // A caller's preloaded cursor stays open; only a cursor queried in this method is
            // closed.
            if (cursor != null && cursor != preLoadCursor) {
                cursor.close();
            }
        }
    }

    /**
     * Copies a cached nickname and avatar hash onto the caller's profile. It returns true only
     * when the row has a non-empty contacts name. A row with only a server nickname still sets
     * profile.nickname but returns false, and with no row or a failed query the profile is left
     * unchanged and false is returned.
     */
    public static boolean fillProfileFromCache(Context context, Profile profile) {
        Cursor c = null;
        boolean foundNickname = false;
        try {
            c = context.getContentResolver().query(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null,
                    "countryCode=? and nationalNumber=?",
                    new String[]{Integer.toString(profile.countryCode), Long.toString(profile.nationalNumber)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int countryCode = c.getInt(c.getColumnIndex("countryCode"));
                    long phoneno = c.getLong(c.getColumnIndex("nationalNumber"));
                    String contactName = c.getString(c.getColumnIndex("contactsNickname"));
                    String nickName = c.getString(c.getColumnIndex("serverNickname"));
                    String avatarHash = c.getString(c.getColumnIndex("avatarHash"));
                    // When contactName is not empty it replaces the server nickname. Each
                    // profile field is set only when its value passes the same check and otherwise
                    // keeps what the caller put there.
                    if (!Strings.isNullOrEmpty(contactName)) {
                        nickName = contactName;
                    }
                    LogUtil.logDebugf(TAG, "found %d, %d => %s, %s", countryCode, phoneno, nickName, avatarHash);
                    if (!Strings.isNullOrEmpty(nickName)) {
                        profile.nickname = nickName;
                    }
                    if (!Strings.isNullOrEmpty(avatarHash)) {
                        profile.avatarHash = avatarHash;
                    }
                    foundNickname = !Strings.isNullOrEmpty(contactName);
                }
            } else {
                LogUtil.logWarning(TAG, "cursor is null");
            }
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(TAG, "error query contacts", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return foundNickname;
    }

    /**
     * A null cursor throws NullPointerException, which the catch turns into true, so any query
     * failure counts as empty and makes the alarm resync.
     */
    public static boolean isCacheEmpty(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null, null, null, null);
            return cursor.getCount() <= 0;
        } catch (Exception e) {
            LogUtil.logWarningWithThrowable(TAG, "isEmpty failed", e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Set by the system-contacts observer and cleared at the start of each sync. Being static, it
     * lasts only for the process; after a restart it starts false and only the empty check can
     * trigger a sync.
     */
    private static boolean contactsChanged = false;
    /**
     * True when contacts changed since the last sync or the cache has no rows at all.
     */
    private static boolean isUpdateNeeded(Context context) {
        boolean empty = isCacheEmpty(context);
        LogUtil.logDebugf(TAG, "update needed. invalid? %b, empty? %b", contactsChanged, empty);
        return contactsChanged || empty;
    }

    /**
     * A null selection deletes every row, the placeholder row included.
     */
    public static void wipeCache(Context context) {
        int count = context.getContentResolver().delete(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null, null);
        LogUtil.logDebugf(TAG, "wipe: %d", count);
    }

    /**
     * Returns a Profile holding only the key fields and the stored avatar hash, or null when no
     * row matches or the query fails. updateContact uses it only to compare hashes.
     */
    private static Profile queryProfile(Context context, int countryCode, long nationNumber) {
        Cursor cursor = null;
        Profile profile = null;
        try {
            cursor = context.getContentResolver().query(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null,
                    "countryCode=? and nationalNumber=?",
                    new String[]{Integer.toString(countryCode), Long.toString(nationNumber)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                profile = new Profile();
                profile.countryCode = countryCode;
                profile.nationalNumber = nationNumber;
                profile.avatarHash = cursor.getString(cursor.getColumnIndex("avatarHash"));
            }
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(TAG, "error query contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    /**
     * Writes server data for one number: updates the matching row or, when none matched, inserts a
     * new one. A new row never gets an avatarHash, because that column is only set when an
     * existing row was found.
     */
    public static void updateContact(Context context, Profile profile) {
        LogUtil.logDebugf(TAG, "updateContact: %s", profile);
        try {
            ContentValues values = new ContentValues();
            values.put("countryCode", profile.countryCode);
            values.put("nationalNumber", profile.nationalNumber);

            Profile dbProfile = queryProfile(context, profile.countryCode, profile.nationalNumber);
            LogUtil.logDebugf(TAG, "found existing? %s", dbProfile);
            // clear the cached avatar if the hash differs from the stored one
            if (dbProfile != null) {
                // A null on either side counts as a change, so two null hashes still clear the
                // blob. Example: stored "a" and new "a" keep the avatar, while stored null and new
                // "a" store "a" and clear the avatar.
                if (profile.avatarHash == null ||
                        dbProfile.avatarHash == null ||
                        !profile.avatarHash.equals(dbProfile.avatarHash)) {
                    values.put("avatarHash", profile.avatarHash);
                    values.put("avatar", (byte[]) null);
                    LogUtil.logDebugf(TAG, "clear avatar: %s, %s", profile.avatarHash, dbProfile.avatarHash);
                }
            }
            // A null nickname leaves the stored server nickname unchanged, while an empty string
            // overwrites it.
            if (profile.nickname != null) {
                values.put("serverNickname", profile.nickname);
            }
            int count = context.getContentResolver().update(DataProvider.ContactsColumns.CONTACTS_NOTIFY, values,
                    "countryCode=? and nationalNumber=?",
                    new String[]{Integer.toString(profile.countryCode), Long.toString(profile.nationalNumber)});
            // A count of zero means no row had this key, so the same values are inserted as a new
            // row.
            if (count > 0) {
                LogUtil.logDebugf(TAG, "contact %s updated", profile);
            } else {
                Uri uri = context.getContentResolver().insert(DataProvider.ContactsColumns.CONTACTS_NOTIFY, values);
                LogUtil.logDebugf(TAG, "contact %s inserted on %s", profile, uri);
            }
        } catch (Exception e) {
            LogUtil.logDebugWithThrowable(TAG, "update contact failed", e);
        }
    }

    /**
     * Matching on the avatar hash as well as the key means a blob stored under an older hash is
     * not returned. Returns null when no row matches, the blob is null, the bytes cannot be
     * decoded, or the query throws.
     */
    public static Bitmap getCachedAvatar(Context context, Profile profile) {
        Bitmap bitmap = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null,
                    "countryCode=? and nationalNumber=? and avatarHash=?",
                    new String[]{Integer.toString(profile.countryCode), Long.toString(profile.nationalNumber), profile.avatarHash}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    int avatarCol = c.getColumnIndex("avatar");
                    byte[] blob = c.getBlob(avatarCol);
                    if (blob != null) {
                        bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    }
                }
            } else {
                LogUtil.logWarning(TAG, "cursor is null");
            }
        } catch (Exception e) {
            LogUtil.logErrorf(TAG, "error query avatar: %s", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bitmap;
    }

    /**
     * Stores the bitmap as PNG (the quality argument does not affect PNG) together with its hash.
     * Only an existing row is updated: with no matching row the count is zero and nothing is
     * stored. A null bitmap throws inside the try and is only logged.
     */
    public static void updateAvatar(Context context, Profile profile, Bitmap bitmap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bytes = bos.toByteArray();
            bos.close();

            ContentValues values = new ContentValues();
            values.put("avatarHash", profile.avatarHash);
            values.put("avatar", bytes);
            int count = context.getContentResolver().update(DataProvider.ContactsColumns.CONTACTS_NOTIFY, values,
                    "countryCode=? and nationalNumber=?",
                    new String[]{Integer.toString(profile.countryCode), Long.toString(profile.nationalNumber)});
            LogUtil.logDebugf(TAG, "avatar %d updated", count);
        } catch (Exception e) {
            LogUtil.logErrorf(TAG, "update avatar failed: %s", e.getMessage());
        }
    }

    /**
     * Holds the single observer on the system phone table; starting again replaces any earlier
     * one.
     */
    private static ContentObserver contactObserver;

    public static void startObserveContactChange(Context context) {
        LogUtil.logDebugf(TAG, "startObserveContactChange: %s", contactObserver);
        if (contactObserver != null) {
            stopObserveContactChange(context);
        }
        // With a null handler, onChange runs directly on the binder thread that delivers the
        // change. It only sets the flag, and the resync happens at the next alarm.
        contactObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                LogUtil.logDebug(TAG, "Contacts changed");
                contactsChanged = true;
            }
        };
        // notifyForDescendants is false, so only notifications for this exact URI reach the
        // observer.
        context.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, contactObserver);
    }

    public static void stopObserveContactChange(Context context) {
        LogUtil.logDebugf(TAG, "stopObserveContactChange: %s", contactObserver);
        if (contactObserver != null) {
            try {
                // A failed unregister is ignored and the field is still cleared, so a later start
                // creates a fresh observer.
                context.getContentResolver().unregisterContentObserver(contactObserver);
            } catch (Exception ignore) {
            }
            contactObserver = null;
        }
    }

    /**
     * Stores wall-clock milliseconds. getLastSyncTime returns 0 when no sync or alarm check has
     * ever run.
     */
    private static void saveLastSyncTime(Context context) {
        PrefUtils.setLongPref(context, "pref_l_last_contact_sync", System.currentTimeMillis());
    }

    public static long getLastSyncTime(Context context) {
        return PrefUtils.getLongPref(context, "pref_l_last_contact_sync", 0L);
    }

    /**
     * Observers on the notify URI get the single notifyChange sent at the end of each sync.
     */
    public static void registerObserver(Context context, ContentObserver observer) {
        LogUtil.logDebugf(TAG, "registerObserver: %s", observer);
        context.getContentResolver().registerContentObserver(DataProvider.ContactsColumns.CONTACTS_NOTIFY,
                false, observer);
    }

    public static void unregisterObserver(Context context, ContentObserver observer) {
        LogUtil.logDebugf(TAG, "unregisterObserver: %s", observer);
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Hour of day (0–23) for the daily sync. It is public and mutable, and a new value takes
     * effect only at the next scheduleAutoSync call.
     */
    public static int autoSyncHour = 20;

    /**
     * Always cancels first. An equal intent with request code 0 matches any earlier alarm, so
     * passing false only cancels and passing true replaces the alarm. Example: at 21:30 with hour
     * 20, today's 20:00 is already past, so the first alarm is set for tomorrow at 20:00.
     */
    public static void scheduleAutoSync(Context context, boolean enable) {
        LogUtil.logDebugf(TAG, "scheduleAutoSync: %b", enable);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi;
        Intent intent = new Intent(context, AlarmReceiver.class);
        pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.cancel(pi);

        if (enable) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, autoSyncHour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Calendar now = Calendar.getInstance();
            if (calendar.before(now)) {
                calendar.add(Calendar.DATE, 1);
            }
            LogUtil.logDebugf(TAG, "schedule next sync time: %s", new SimpleDateFormat().format(calendar.getTime()));
            // RTC does not wake the device, and the inexact daily repeat lets the system shift
            // each firing.
            am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pi);
        }
    }

    /**
     * Receives the daily alarm and runs the sync synchronously inside onReceive. When no update is
     * needed it still saves the sync time, so getLastSyncTime reflects the latest check.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logDebugf(TAG, "AlarmReceiver.onReceive: %s", intent);
            // sync only when contacts changed or the cache is empty
            if (isUpdateNeeded(context)) {
                syncContacts(context);
            } else {
                saveLastSyncTime(context);
            }
        }
    }
}
