package com.qihoo.safe.remotecontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.QihooAccount;
import com.qihoo.safe.remotecontrol.history.CallLog;
import com.qihoo.safe.remotecontrol.history.DataProvider;
import com.qihoo.safe.remotecontrol.service.LocalSyncService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.AccountService;
import stub.server.Backend;

/** The phones of a call test: the app under test logged in, and other phones talking HTTP to the stand-in. */
public final class Phones {
    private Phones() {
    }

    /** Starts the backend and logs the app in through its own account code. */
    public static void loginApp(long phone) throws Exception {
        Backend.start();
        AccountApiClient.getInstance(RuntimeEnvironment.getApplication()).requestOtp("86", "" + phone);
        QihooAccount.getInstance(RuntimeEnvironment.getApplication()).login(86, phone, AccountService.lastCode(86, phone));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the app out, as later tests expect to find it. */
    public static void logoutApp() throws Exception {
        QihooAccount account = QihooAccount.getInstance(RuntimeEnvironment.getApplication());
        if (account.isLoggedIn()) {
            account.logout();
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The first call waiting for the phone with this token, as /call/list gives it. */
    public static JSONObject waitingCall(String token) throws Exception {
        JSONArray[] calls = new JSONArray[1];
        await(() -> (calls[0] = new JSONObject(post("/call/list", "token=" + token)).getJSONArray("requests")).length() > 0);
        return calls[0].getJSONObject(0);
    }

    /** Waits for the app to start LocalSyncService with this action; other started services are skipped. */
    public static Intent nextSync(String action) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(LocalSyncService.class.getName()) && action.equals(i.getAction())) {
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
