/*
 * Tests the video screen end to end against a fake media store. MediaStoreVideos is an in-memory
 * SQLite table registered under MediaStore's authority, and add fills it through the content
 * resolver. The launcher activity then shows the video fragment, which reads the table. The test
 * checks the grid, switches tabs, opens playback, then multi-selects and deletes. Rows are deleted
 * through the provider's delete, whose change notification is what lets the list shrink.
 */
package com.qihoo.safe.remotecontrol.video;

import static com.qihoo.safe.remotecontrol.Phones.idle;
import static com.qihoo.safe.remotecontrol.Phones.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.qihoo.safe.remotecontrol.Phones;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {
    /** The media store's video table. */
    public static class MediaStoreVideos extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance that Robolectric
            // sets up starts with an empty table.
            db = SQLiteDatabase.create(null);
            // The _id key is what insert returns as the new URI's last segment; the other columns
            // are the ones add fills.
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, duration INTEGER, datetaken INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor cursor = db.query("video", projection, selection, args, null, null, sort);
            // Binding the cursor to the URI lets the notifyChange in delete reach cursors opened
            // on that URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, so the n-th add gets a URI ending in n (the third
            // video ends in "3"). Unlike delete, insert sends no change notification.
            return Uri.withAppendedPath(uri, "" + db.insert("video", null, values));
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            int count = db.delete("video", selection, args);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private static void add(Application app, String path, String title, long taken) {
        ContentValues video = new ContentValues();
        video.put("_data", path);
        video.put("title", title);
        // 125000 ms is 2 min 5 s, which the grid later shows as "02:05".
        video.put("duration", 125000);
        video.put("datetaken", taken);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
    }

    @Test public void listsRecordingsPlaysOneAndDeletesASelection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreVideos.class, MediaStore.AUTHORITY);
        // Ids 1 to 4 follow insertion order, and datetaken grows with them, so id 4 ("with Cy") is
        // the newest.
        add(app, AppConstants.appDir + "/1.mp4", "with Ann", 1000);
        add(app, "/sdcard/DCIM/2.mp4", "holiday", 2000);
        add(app, AppConstants.appDir + "/3.mp4", "with Bob", 3000);
        add(app, AppConstants.appDir + "/4.mp4", "with Cy", 4000);
        RemoteControlActivity activity = Phones.loggedInLauncher().get();
        activity.showVideoFragment();
        idle();

        // the app's recordings, newest first, three to a row
        RecyclerView videos = (RecyclerView) activity.findViewById(R.id.videos);
        // Three of the four rows are expected; the /sdcard/DCIM video lies outside
        // AppConstants.appDir.
        await(() -> videos.getChildCount() == 3);
        assertEquals(3, ((GridLayoutManager) videos.getLayoutManager()).getSpanCount());
        assertEquals("02:05", ((TextView) videos.getChildAt(0).findViewById(R.id.duration)).getText().toString());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        assertEquals(1, ((GridLayoutManager) videos.getLayoutManager()).getSpanCount());
        assertEquals("with Cy", ((TextView) videos.getChildAt(0).findViewById(R.id.contactName)).getText().toString());

        // play
        videos.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "3"), play.getData());
        // PlaybackActivity is expected to put a VideoView as the first child of its content view
        // and give it the intent's URI.
        VideoView player = (VideoView) ((android.view.ViewGroup) Robolectric.buildActivity(PlaybackActivity.class, play)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(play.getData().toString(), shadowOf(player).getVideoURIString());

        // long press selects (back in the grid), a tap adds, delete removes both
        videos.getChildAt(0).performLongClick();
        idle();
        videos.getChildAt(2).performClick();
        idle();
        TextView delete = (TextView) activity.findViewById(R.id.delete);
        assertEquals(app.getString(R.string.action_delete) + " (2)", delete.getText().toString());
        delete.performClick();
        // Deleting ids 4 and 1 leaves id 3 as the only app recording. The full table, sorted by
        // _id, then holds id 2 ("holiday") and id 3 ("with Bob"), which is why position 1 and a
        // count of 2 are checked.
        await(() -> videos.getChildCount() == 1);
        Cursor left = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title"}, null, null, "_id");
        assertTrue(left.moveToPosition(1));
        assertEquals("with Bob", left.getString(0));
        assertEquals(2, left.getCount());
        left.close();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trash).getVisibility());
    }
}
