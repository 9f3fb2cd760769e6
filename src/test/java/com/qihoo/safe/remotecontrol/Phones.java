package com.qihoo.safe.remotecontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.DataProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.AccountService;
import stub.server.Backend;

/** The phones of a call test: the app under test logged in, and other phones talking HTTP to the stand-in. */
public final class Phones {
    private Phones() {
    }

    /** Starts the backend and logs the app in through its own account code (logging out the account before). */
    public static void loginApp(long phone) throws Exception {
        Backend.start();
        settle();
        AccountApiClient.getInstance(RuntimeEnvironment.getApplication()).requestOtp("86", "" + phone);
        QihooAccount.getInstance(RuntimeEnvironment.getApplication()).login(86, phone, AccountService.lastCode(86, phone));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the app out, as later tests expect to find it. */
    public static void logoutApp() throws Exception {
        settle();
        QihooAccount account = QihooAccount.getInstance(RuntimeEnvironment.getApplication());
        if (account.isLoggedIn()) {
            account.logout();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher started from the manifest, logged in. The account lives as long as the JVM (as
     * the process would): a test after another one's login keeps that account, since a new login
     * would log it out first, and the app wipes its history and contacts cache on logout.
     */
    public static ActivityController<RemoteControlActivity> loggedInLauncher() throws Exception {
        Backend.start();
        if (!QihooAccount.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn()) {
            loginApp(13800009999L);
        }
        ActivityController<RemoteControlActivity> launcher = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        idle();
        return launcher;
    }

    /**
     * Starts the launcher and runs the main looper until its splash is gone and its profile refresh
     * is done (a user is slower than that: an edit begun before it would be overwritten).
     */
    public static RemoteControlActivity launcher() throws Exception {
        RemoteControlActivity main = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        await(() -> main.findViewById(R.id.splash) == null);
        settle();
        idle();
        return main;
    }

    /** Logs another phone in over HTTP with push device "dev-<phone>"; returns its token. */
    public static String other(long phone) throws Exception {
        Backend.start();
        post("/otp", "country_code=86&phone=" + phone);
        String token = new JSONObject(post("/login", "country_code=86&phone=" + phone + "&otp="
                + AccountService.lastCode(86, phone))).getString("token");
        post("/device", "token=" + token + "&notification_id=dev-" + phone);
        return token;
    }

    public static Profile profile(long phone) {
        Profile profile = new Profile();
        profile.countryCode = 86;
        profile.nationalNumber = phone;
        return profile;
    }

    /** Form POST to the api host; the answer's body, or "HTTP <code>" when it is not 2xx. */
    public static String post(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.remoteassist.example" + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() / 100 != 2) {
            return "HTTP " + http.getResponseCode();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            for (int c; (c = in.read()) >= 0; ) {
                body.write(c);
            }
        }
        return body.toString("UTF-8");
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        boolean met = false;
        for (int i = 0; i < 200 && !(met = condition.call()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    /**
     * Waits for the tasks queued on AsyncTask's serial executor so far (the launcher's profile
     * refresh and blacklist sync), so that a sign-out doesn't pull the account from under them.
     */
    public static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /** Runs the main looper a few times, letting work of other threads post to it. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /** A tap once the screen's double-tap guard (in real time) has passed. */
    public static void tap(View view, long guard) throws InterruptedException {
        Thread.sleep(guard + 100);
        view.performClick();
        idle();
    }

    /** The first call waiting for the phone with this token, as /call/list gives it. */
    public static JSONObject waitingCall(String token) throws Exception {
        JSONArray[] calls = new JSONArray[1];
        await(() -> (calls[0] = new JSONObject(post("/call/list", "token=" + token)).getJSONArray("requests")).length() > 0);
        return calls[0].getJSONObject(0);
    }

    /** Waits for the app to start this service with this action (null: any); other started services are skipped. */
    public static Intent started(Class<?> service, String action) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(service.getName()) && (action == null || action.equals(i.getAction()))) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The message of the dialog showing last, or null. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the dialog showing last. */
    public static void click(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's broadcast of the phone's call state (TelephonyManager.EXTRA_STATE_*). */
    public static void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's call history, oldest first. */
    public static List<CallLog.CallLogEntry> history() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                DataProvider.HistoryColumns.HISTORY_NO_NOTIFY, null, null, null, "_id")) {
            return CallLog.CallLogEntry.fromCursor(cursor);
        }
    }
}
