/*
 * Fetches the server IP list for the signed-in account and pings it, listing each server's type
 * and latency. onCreateView injects account, obtains the AccountApiClient, binds the list directly
 * to PingTester.results and offers HTTP or ICMP in a spinner. A refresh click that passes a static
 * 1.5-second debounce calls startPing, which does the token lookup, list fetch and pingAll on an
 * AsyncTask background thread. Back on the main thread it either refreshes the list or shows a
 * failure toast, then dismisses the progress dialog.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.AccountApiClient;
import com.qihoo.safe.common.account.QihooRetrofit;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PingTester;
import com.qihoo.sdk.report.StatAgent;

/**
 * Screen that fetches the server list for the current token and pings it over HTTP or ICMP. It
 * shows the rows PingTester.results holds.
 */
public class PingFragment extends Fragment implements View.OnClickListener {
    /**
     * accountManager is set from AccountApiClient.getInstance in onCreateView, and account is set
     * by the injection in the same method.
     */
    AccountApiClient accountManager;
    AccountApi account;

    /**
     * Static, so the debounce is shared by all instances; it starts at class load, so a click
     * within 1.5 s of loading is also dropped.
     */
    private static long lastPingTime = System.currentTimeMillis();

    /**
     * Returns true for a call 1 to 1499 ms after the last accepted one, without moving
     * lastPingTime; otherwise it stores now and returns false. E.g. accepted at t=10000: a call at
     * 11000 is dropped, a call at 11600 is accepted and becomes the new reference. A difference of
     * 0 or less counts as accepted.
     */
    public static boolean isDebounced() {
        long time = System.currentTimeMillis();
        long diff = time - lastPingTime;
        if (0 < diff && diff < 1500) {
            return true;
        } else {
            lastPingTime = time;
        }

        return false;
    }

    /**
     * Created on the first startPing and reused by later runs.
     */
    private ProgressDialog progressDialog = null;


    ListView pingList = null;
    SimpleAdapter pingAdapter = null;
    AppCompatSpinner typeSpinner = null;

    public PingFragment() {
        account = null;
    }

    public static PingFragment newInstance() {
        return new PingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection must happen here, because startPing reads account.getToken() on its background
        // thread.
        RemoteControlApplication.component(getContext()).inject(this);
        accountManager = AccountApiClient.getInstance(getActivity());
        View root = inflater.inflate(R.layout.fragment_ping, container, false);

        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.actionbar);
        toolbar.setTitle(R.string.profile_setting_ping);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be a RemoteControlActivity; any other
                // host throws ClassCastException on back navigation.
                RemoteControlActivity activity = (RemoteControlActivity) getActivity();
                activity.popFragment();
            }
        });


        pingList = (ListView) root.findViewById(R.id.lv_ping);
        // The adapter is bound directly to PingTester.results, so the list refreshes only when
        // onPostExecute calls notifyDataSetChanged.
        pingAdapter = new SimpleAdapter(getActivity(), PingTester.results,
                R.layout.ping_list_item,
                new String[]{"url", "type", "latency"},
                new int[]{R.id.tv_ping_url, R.id.tv_ping_type, R.id.tv_ping_latency});

        pingList.setAdapter(pingAdapter);

        typeSpinner = (AppCompatSpinner) root.findViewById(R.id.sp_pingType);
        String[] spinList = new String[]{"HTTP", "ICMP"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, spinList);
        typeSpinner.setAdapter(adapter);


        root.findViewById(R.id.btn_ping_refresh).setOnClickListener(this);

        // Consuming every touch on the root stops touches from reaching views drawn beneath this
        // fragment's layout.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        return root;
    }

    @Override public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }


    @Override
    public void onClick(View view) {
        // Clicks within 1.5 s of the last accepted click are ignored, so repeated taps do not
        // start another ping task.
        if (isDebounced()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_ping_refresh:
                startPing();
                break;
            default:
                break;
        }
    }

    void startPing() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Ping server info");
        progressDialog.show();
        // ICMP maps to 0 and the other spinner entry, HTTP, maps to 1; the value is passed
        // unchanged to pingAll.
        final int type = ((String) typeSpinner.getSelectedItem()).equals("ICMP") ? 0 : 1;

        AsyncTask<Void, Void, Boolean> pingTast = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Both network calls run off the main thread; each listed account or API
                    // exception is logged and becomes a false result.
                    QihooRetrofit.ServerList ips = accountManager.getIpList(account.getToken());
                    return PingTester.getInstance().pingAll(type, ips, null);
                } catch (AuthException e) {
                    LogUtil.logError("PingFragment", "login fail");
                    e.printStackTrace();
                } catch (AuthException2 e) {
                    LogUtil.logError("PingFragment", "not logged in");
                    e.printStackTrace();
                } catch (ApiException e) {
                    LogUtil.logError("PingFragment", "invalid token");
                    e.printStackTrace();
                } catch (ApiException2 e) {
                    LogUtil.logError("PingFragment", "network error");
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Runs on the main thread. True refreshes the adapter over PingTester.results, and
                // false shows a toast only while the fragment is still attached; the progress
                // dialog is dismissed in both cases.
                if (aBoolean && pingAdapter != null) {
                    pingAdapter.notifyDataSetChanged();
                } else if (!aBoolean && getActivity() != null) {
                    Toast.makeText(getActivity(), "Ping failed", Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };

        pingTast.execute();
    }
}
