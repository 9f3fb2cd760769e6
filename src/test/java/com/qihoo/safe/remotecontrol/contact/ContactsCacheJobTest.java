/*
 * Checks the contacts cache: names taken from the phone book, the daily sync alarm, and the names
 * and avatars shown in call history. The first test registers SystemContacts under the contacts
 * authority, logs two incoming calls, starts the app with an empty cache, accepts the first dialog
 * and waits for the sync. It then fires the alarm's saved intent before and after a phone-book
 * change, and checks the letter avatar and the downloaded one. The second test feeds
 * syncSystemContacts a cursor directly, to check how book rows merge with rows already cached.
 */
package com.qihoo.safe.remotecontrol.contact;

import static com.qihoo.safe.remotecontrol.Phones.await;
import static com.qihoo.safe.remotecontrol.Phones.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.DataProvider;
import com.qihoo.safe.remotecontrol.util.AvatarColors;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stub.server.Users;

@RunWith(RobolectricTestRunner.class)
public class ContactsCacheJobTest {
    /** The system phone book: display name and number per row. */
    public static class SystemContacts extends ContentProvider {
        /**
         * Static, so it outlives a test; each entry is {name, number}, and the test clears the
         * list before adding rows.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores uri, projection, selection and sort, so every query returns all rows. Ids start
         * at 1, and the columns are id, number, name, the reverse of the entry order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME});
            for (int i = 0; i < rows.size(); i++) {
                cursor.addRow(new Object[]{i + 1, rows.get(i)[1], rows.get(i)[0]});
            }
            return cursor;
        }
        /**
         * The write methods change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static String cachedName(Context context, long phone) {
        // Looks up country 86 and the given number. isCached fills the profile's nickname, but the
        // name is returned only when isCached is true, so a row that the cache keeps but does not
        // count gives null.
        Profile p = new Profile(); p.countryCode = 86; p.nationalNumber = phone;
        return ContactsUtils.isCached(context, p) ? p.nickname : null;
    }

    @Test public void syncsOnStartWatchesDailyAndShowsNamesAndAvatars() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the network country cn, numbers without a country code are read as country 86: "138
        // 0000 0202" becomes 86 / 13800000202, and "+86 138-0000-0203" gives the same country with
        // its separators dropped.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("cn");
        Robolectric.setupContentProvider(SystemContacts.class, ContactsContract.AUTHORITY);
        // Drops the static rows left by an earlier test.
        SystemContacts.rows.clear();
        SystemContacts.rows.add(new String[]{"Carol", "138 0000 0202"});
        SystemContacts.rows.add(new String[]{"Dan", "+86 138-0000-0203"});
        // Deleting through CONTACTS_NOTIFY empties the cache, so the launch below finds it empty.
        app.getContentResolver().delete(DataProvider.ContactsColumns.CONTACTS_NOTIFY, null, null);
        CallLog.CallLogEntry call = new CallLog.CallLogEntry();
        // Two accepted incoming calls. The second, one second later, is the newer one, so history
        // lists 0203 at position 0 and 0202 at position 1.
        call.profile = new Profile(); call.profile.countryCode = 86; call.profile.nationalNumber = 13800000202L;
        call.direction = CallLog.CallDirection.IN; call.role = CallLog.CallDirection2.ACTIVE;
        call.startTime = System.currentTimeMillis(); call.outcome = CallLog.CallOutcome.ACCEPT;
        CallLog.save(app, call, true);
        // The same entry is saved again with only the number and the time changed.
        call.profile.nationalNumber = 13800000203L;
        call.startTime += 1000;
        CallLog.save(app, call, true);

        // first start with an empty cache: the rationale, then the sync
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sync runs in the background; the second name is checked once the first has arrived.
        await(() -> "Carol".equals(cachedName(app, 13800000202L)));
        assertEquals("Dan", cachedName(app, 13800000203L));

        // daily alarm at 20:00
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // Of all scheduled alarms, keeps the one whose PendingIntent targets
        // ContactsCache.AlarmReceiver; a later match replaces an earlier one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && ContactsCache.AlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                daily = alarm;
            }
        }
        // The alarm repeats every day and fires at hour 20 in the default time zone.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        assertEquals(20, at.get(java.util.Calendar.HOUR_OF_DAY));

        // the alarm syncs only after the phone book changed; sent from this test's app, as an
        // earlier test's app (the account's listeners outlive it) may have set it with its own
        Intent alarm = shadowOf(daily.operation).getSavedIntent();
        // A new phone-book row on its own does not make the alarm sync.
        SystemContacts.rows.add(new String[]{"Eve", "13800000204"});
        app.sendBroadcast(alarm);
        idle();
        assertNull(cachedName(app, 13800000204L));
        // A change notification on the phone URI marks the book as changed, so the next alarm
        // picks up the new row.
        app.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        app.sendBroadcast(alarm);
        await(() -> "Eve".equals(cachedName(app, 13800000204L)));

        // names and avatars in the history list: a letter for Carol, Dan's photo from /snapshot
        Users.byPhone(86, 13800000203L).avatar = png();
        // The avatarHash "dan1", together with the server's PNG for that user, makes the history
        // row fetch the photo.
        Profile dan = new Profile(); dan.countryCode = 86; dan.nationalNumber = 13800000203L; dan.avatarHash = "dan1";
        ContactsCache.updateContact(app, dan);
        activity.findViewById(R.id.id_indicator_history).performClick();
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.historyList);
        // Position 1 is the older call, 0202, which has a name but no avatar, so it shows a letter
        // tile.
        assertEquals("Carol", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        ImageView carol = (ImageView) list.getChildAt(1).findViewById(R.id.avatar);
        // The tile's colour comes from AvatarColors.DEFAULT for that name.
        assertEquals(AvatarColors.DEFAULT.getColor("Carol"), ((ShapeDrawable) carol.getDrawable()).getPaint().getColor());
        // Draws the view into a bitmap and samples the top centre (height / 8), to check that the
        // colour is actually painted.
        Bitmap drawn = Bitmap.createBitmap(carol.getWidth(), carol.getHeight(), Bitmap.Config.ARGB_8888);
        carol.draw(new Canvas(drawn));
        assertEquals(AvatarColors.DEFAULT.getColor("Carol"), drawn.getPixel(carol.getWidth() / 2, carol.getHeight() / 8));
        ImageView danAvatar = (ImageView) list.getChildAt(0).findViewById(R.id.avatar);
        // The photo arrives asynchronously; afterwards it is also kept in the cache.
        await(() -> danAvatar.getDrawable() instanceof BitmapDrawable);
        assertNotNull(ContactsCache.getCachedAvatar(app, dan));

        // the blurred avatar of the call screens
        ImageView blurred = new ImageView(activity);
        // The blurred version also loads asynchronously.
        ContactsUtils.loadBlurAvatar(dan, blurred, com.qihoo.safe.common.account.QihooAccount.getInstance(app));
        await(() -> blurred.getDrawable() instanceof BitmapDrawable);
    }

    @Test public void mergeRefreshesPhoneBookNamesAndKeepsServerData() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("cn");
        // A server profile with a nickname and hash h1.
        Profile known = new Profile(); known.countryCode = 86; known.nationalNumber = 13800001601L;
        known.nickname = "Server name"; known.avatarHash = "h1";
        ContactsCache.updateContact(app, known);
        ContactsCache.updateContact(app, known); // a new row takes no hash, a known one does
        // 1602 is cached but will be missing from the phone book.
        Profile gone = new Profile(); gone.countryCode = 86; gone.nationalNumber = 13800001602L; gone.nickname = "Left";
        ContactsCache.updateContact(app, gone);

        // Rows 1 and 2 hold the same number in two formats, row 3 has no digits, and row 4 is a
        // number not yet cached.
        MatrixCursor book = new MatrixCursor(new String[]{Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME});
        book.addRow(new Object[]{1, "138 0000 1601", "Gil"});
        book.addRow(new Object[]{2, "+86 13800001601", "Gil Two"});
        book.addRow(new Object[]{3, "no number", "Hal"});
        book.addRow(new Object[]{4, "13800001603", "Ivy"});
        ContactsCache.syncSystemContacts(app, book);

        Profile p = new Profile(); p.countryCode = 86; p.nationalNumber = 13800001601L;
        assertTrue(ContactsUtils.isCached(app, p));
        // The later row for 1601 gives the name, and the server hash stays.
        assertEquals("Gil Two", p.nickname);
        assertEquals("h1", p.avatarHash);
        p = new Profile(); p.countryCode = 86; p.nationalNumber = 13800001602L;
        // A number absent from the book is no longer counted as cached, yet its server nickname is
        // still filled in.
        assertFalse(ContactsUtils.isCached(app, p));
        assertEquals("Left", p.nickname);
        // A number found only in the book is added with its book name.
        assertEquals("Ivy", cachedName(app, 13800001603L));

        // an empty phone book and cache still leave a row, so the cache does not read as empty
        ContactsCache.wipeCache(app);
        ContactsCache.syncSystemContacts(app, new MatrixCursor(new String[]{Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME}));
        assertFalse(ContactsCache.isCacheEmpty(app));
    }

    static byte[] png() {
        // Encodes a 40x20 single-colour bitmap as PNG; PNG ignores the quality value of 100.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
