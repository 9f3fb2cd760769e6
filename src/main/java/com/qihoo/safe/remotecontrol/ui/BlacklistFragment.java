/*
 * Shows the current account's blacklist in a list and lets each entry be unbanned. Each onResume
 * reloads the list in a background task that fetches entries with the account token and replaces
 * the adapter contents; an unban click takes the row out of the adapter at once and sends the
 * removal in a second background task. Both tasks run on AsyncTask's serial executor, so a removal
 * queued before a reload finishes first. The injected account and blacklist objects must be set by
 * onCreateView before onResume triggers a load.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.task.BetterAsyncTask;
import com.qihoo.safe.common.task.BetterAsyncTask.EmptyCallback;
import com.qihoo.safe.common.task.TaskFragment;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist;
import com.qihoo.safe.remotecontrol.blacklist.Blacklist.Entry;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

import java.util.List;

import javax.inject.Inject;

public class BlacklistFragment extends TaskFragment {


    /**
     * Supplies the token for every blacklist call and is passed to avatar loading.
     */
    @Inject
    protected AccountApi accountManager;
    @Inject
    protected Blacklist blacklistManager;

    private ListView listView;
    private TextView emptyView;
    private BlacklistAdapter adapter;


    public static BlacklistFragment newInstance() {
        return new BlacklistFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection comes first, since onResume's load and the adapter's rows read the injected
        // fields.
        RemoteControlApplication.component(getContext()).inject(this);

        View v = inflater.inflate(R.layout.fragment_blacklist, container, false);

        Toolbar actionBar = (Toolbar) v.findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.title_blacklist);
        actionBar.setNavigationIcon(R.drawable.ic_back);
        actionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        adapter = new BlacklistAdapter(getContext());

        listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(adapter);

        emptyView = (TextView) v.findViewById(R.id.emptyBlacklist);
        // The empty view doubles as a status line: loadBlacklist shows a loading text in it and
        // swaps to the empty-list text when done.
        listView.setEmptyView(emptyView);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made elsewhere show on return.
        loadBlacklist();
        StatAgent.onResume(getContext());
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }


    private void loadBlacklist() {
        // Any auth or API error is logged, passed to setError and turned into an empty list, so
        // the adapter is cleared and the empty-blacklist text shows.
        new BetterAsyncTask<Void, Void, List<Entry>>() {

            @Override
            protected List<Entry> doInBackground(Void... params) {
                List<Entry> entries;
                try {
                    String token = accountManager.getToken();
                    entries = blacklistManager.fetchBlacklist(token);
                } catch (AuthException2 | ApiException | ApiException2 ex) {
                    LogUtil.logErrorWithThrowable("BlacklistSettingFragment", "getBlacklist failed", ex);
                    setError(ex);
                    entries = Lists.newArrayList();
                }
                return entries;
            }

        }.setCallback(new EmptyCallback<Void, List<Entry>>() {

            @Override
            public void onResult(List<Entry> result) {
                showEntries(result);
            }

            @Override
            public void onPreExecute2() {
                // emptyView is null before onCreateView runs, hence the checks in both callbacks.
                if (emptyView != null) {
                    emptyView.setText(R.string.message_loading);
                }
            }

            @Override
            public void onPostExecute2() {
                if (emptyView != null) {
                    emptyView.setText(R.string.message_empty_blacklist);
                }
            }



        }).executeWithListener(this, AsyncTask.SERIAL_EXECUTOR);
    }

    private void showEntries(List<Entry> entries) {

        // adapter is null until onCreateView, and results arriving before then are dropped.
        if (adapter != null) {
            adapter.replaceAll(entries);
        }

    }


    /**
     * Rows reuse the contact list-item layout with its action button turned into an unban button.
     */
    private class BlacklistAdapter extends ArrayAdapter<Entry> {


        public BlacklistAdapter(Context context) {
            super(context, 0);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Button visibility and text are set only when a row is first inflated; recycled rows
            // keep them.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.phone_contact_list_item, parent, false);

                Button myActionButton = ViewTagCache.findCachedView(convertView,R.id.action);
                myActionButton.setVisibility(View.VISIBLE);
                myActionButton.setText(R.string.action_unban);

            }



            final Entry entry = getItem(position);


            ContactsUtils.isCached(getContext(), entry.contact);
            String displayName = entry.contact.getDisplayName();

            TextView name = ViewTagCache.findCachedView(convertView, R.id.name);
            TextView phone = ViewTagCache.findCachedView(convertView, R.id.phoneNumber);
            ImageView avatar = ViewTagCache.findCachedView(convertView, R.id.avatar);
            name.setText(displayName);
            phone.setText(entry.contact.getFormattedPhoneNumber());

            ContactsUtils.loadAvatar(entry.contact, avatar, accountManager);


            Button action = ViewTagCache.findCachedView(convertView, R.id.action);
            // The listener is set on every bind, because a recycled row may now show a different
            // entry.
            action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The row leaves the list before the server call; if that call fails, the
                    // error is only logged and reported, and the row stays gone until the next
                    // reload.
                    BlacklistAdapter.this.remove(entry);
                    removeEntry(entry.contact);
                }

            });


            return convertView;
        }


        public void replaceAll(List<Entry> entries) {
            // Notification is off during clear so the list is not redrawn empty in between;
            // turning it back on before addAll makes addAll send the one change notice.
            setNotifyOnChange(false);
            clear();
            setNotifyOnChange(true);
            addAll(entries);
        }
    }

    /**
     * Uses the same serial executor as loads; failures are logged and passed to setError with no
     * change to the list.
     */
    private void removeEntry(final Profile entry) {
        new BetterAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String token = accountManager.getToken();
                    blacklistManager.remove(token, entry);
                } catch (ApiException2 | AuthException2 | ApiException ex) {
                    LogUtil.logErrorWithThrowable("BlacklistSettingFragment", "remove blacklist fail", ex);
                    setError(ex);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    private void navigateBack() {
        Activity activity = getActivity();
        // Inside RemoteControlActivity the fragment is popped off its stack; any other host
        // activity is finished.
        if (activity instanceof RemoteControlActivity) {
            ((RemoteControlActivity) activity).popFragment();
        } else {
            activity.finish();
        }
    }



}
