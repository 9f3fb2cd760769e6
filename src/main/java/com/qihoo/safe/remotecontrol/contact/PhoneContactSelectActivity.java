/*
 * Lets the user pick one phone number from the device contacts and returns it to the calling
 * activity as a Profile. One CursorLoader with id 0 queries the contacts phone table. Every
 * search-box change and each tap on the fetch view restarts it with the current text as keyword,
 * and each finished cursor is handed to ContactsAdapter. The first load also passes its cursor to
 * ContactsCache.syncSystemContacts when it is the unfiltered query. Picking a row finishes the
 * activity with RESULT_OK and the chosen Profile under the extra "contact".
 */
package com.qihoo.safe.remotecontrol.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.AdapterViewItemClickEvent;
import com.jakewharton.rxbinding.widget.RxAdapterView;
import com.qihoo.safe.common.task.TaskActivity;
import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.RxUtils;
import com.qihoo.sdk.report.StatAgent;

import rx.functions.Action1;

/**
 * 选择手机联系人
 */
public class PhoneContactSelectActivity extends TaskActivity
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = "PhoneContactSelectActivity";

    /**
     * ContactsAdapter relies on this column order, reading NUMBER at index 3 and
     * DISPLAY_NAME_PRIMARY at index 4; inserting a column before them breaks those reads.
     */
    private static final String[] projection = new String[] {
            Phone._ID,
            Phone.TYPE,
            Phone.LABEL,
            Phone.NUMBER,
            Phone.DISPLAY_NAME_PRIMARY,
            Phone.CONTACT_ID,
            Phone.PHOTO_ID,
            "phonetic_name"
    };

    /**
     * Set by PhoneContactSelectActivityInjector at the start of onCreate and then handed to the
     * adapter.
     */
    protected AccountApi profileManager;

    private EditText searchBox;
    private ListView listView;
    private ContactsAdapter adapter;
    private View fetchContactsView;
    private TextView emptyMessageView;
    /**
     * Mirrors whether the search box holds text. It decides whether the fetch view is shown and
     * whether an empty result raises a toast.
     */
    private boolean searching = false;
    /**
     * Set on the first finished load, on the loader's background thread, so later loads skip the
     * contacts sync.
     */
    private boolean contactsCached = false;

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        // LoaderCallbacks is implemented raw, so the loader and its result are cast here; the
        // loader from onCreateLoader always yields a Cursor.
        handleCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection comes first so that profileManager is set before the adapter is built below.
        RemoteControlApplication.component(this).inject(this);
        setContentView(R.layout.activity_contact_select);

        setSupportActionBar((Toolbar) findViewById(R.id.actionbar));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_contacts);

        // Starts with no cursor. The first one arrives through handleCursorLoaded once the loader
        // started at the end of onCreate finishes.
        adapter = new ContactsAdapter(this, null, true, profileManager);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.emptyContacts));
        // Item clicks pass through RxUtils.debounce500() and then contactClickAction, which
        // returns the tapped contact.
        RxAdapterView.itemClickEvents(listView)
                .compose(RxUtils.<AdapterViewItemClickEvent>debounce500())
                .subscribe(contactClickAction());

        emptyMessageView = (TextView) findViewById(R.id.emptyMessage);
        fetchContactsView = findViewById(R.id.fetchContacts);
        RxView.clicks(fetchContactsView)
                .compose(RxUtils.<Void>debounce500())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void o) {
                        // Reloads with the current search text. This view is visible only while
                        // that text is empty, so the reload normally repeats the full query.
                        getSupportLoaderManager().restartLoader(0, buildArgs(), PhoneContactSelectActivity.this);
                    }
                });

        searchBox = (EditText) findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke restarts the loader.
                filterContacts(s.toString());
            }
        });
        IconFontUtil.setIconDrawable(searchBox, R.string.ic_search, getResources().getColor(R.color.colorTextPrimary));

        // initLoader reuses an existing loader with id 0, for example after a configuration
        // change, instead of querying again.
        getSupportLoaderManager().initLoader(0, buildArgs(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
        // Page start and end are reported as a pair under the same name in onResume and onPause.
        StatAgent.onPageStart(this, "page1");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
        StatAgent.onPageEnd(this, "page1");
    }

    private Bundle buildArgs() {
        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchBox.getText().toString());
        return bundle;
    }

    private void filterContacts(String keyword) {
        LogUtil.logDebugf(LOG_TAG, "search: %s", keyword);

        // The views and the searching field are updated before restartLoader, so onCreateLoader
        // and setLoading see the new state.
        final boolean searching = !Strings.isNullOrEmpty(keyword);
        fetchContactsView.setVisibility(searching ? View.GONE : View.VISIBLE);
        // The filtered query is built without the address-book index extra, so fast scroll is
        // switched off while searching.
        listView.setFastScrollEnabled(!searching);
        this.searching = searching;
        getSupportLoaderManager().restartLoader(0, buildArgs(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private Uri buildContactUri(String keyword) {
        if (Strings.isNullOrEmpty(keyword)) {
            // The address-book index extra asks the provider for index labels and counts, which
            // back the fast-scroll sections.
            return Phone.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX, "true").build();
        }

        // The keyword becomes the last path segment of the filter URI, and the search is limited
        // to the default directory.
        return Phone.CONTENT_FILTER_URI
                .buildUpon()
                .appendPath(keyword)
                .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT))
                .build();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String keyword = args.getString("keyword");
        LogUtil.logDebugf(LOG_TAG, "keyword: %s", keyword);
        // Shows the loading text and hides the fetch view until the result arrives.
        setLoading(true);
        return new CursorLoader(this, buildContactUri(keyword), projection, null, null, Phone.SORT_KEY_PRIMARY) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = super.loadInBackground();
                // Only the first full (unfiltered) load is synced into the cache
                if (!contactsCached) {
                    final Uri uri = getUri();
                    // Paths are compared instead of whole URIs because the unfiltered URI carries
                    // the address-book index query parameter.
                    if (Phone.CONTENT_URI.getPath().equals(uri.getPath())) {
                        ContactsCache.syncSystemContacts(getApplicationContext(), cursor);
                    }
                    // Flips after the first load of any kind, so a sync happens at most once per
                    // activity instance.
                    contactsCached = true;
                }
                return cursor;
            }
        };
    }

    public void handleCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // A sync-failure toast appears only for a null or empty unfiltered list; an empty search
        // result just shows the empty view.
        if ((data == null || data.getCount() <= 0) && !searching) {
            Toast.makeText(this, R.string.message_sync_contact_failed, Toast.LENGTH_SHORT).show();
        }
        adapter.swapCursor(data);
        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor before the loader closes it.
        adapter.swapCursor(null);
        setLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Profile profile = adapter.getProfile(position);
        LogUtil.logDebugf(LOG_TAG, "pick contact: %s", profile);
        returnContact(profile);
    }

    private Action1<AdapterViewItemClickEvent> contactClickAction() {
        return new Action1<AdapterViewItemClickEvent>() {
            @Override
            public void call(AdapterViewItemClickEvent contactClickEvent) {
                Profile profile = adapter.getProfile(contactClickEvent.position());
                LogUtil.logDebugf(LOG_TAG, "pick contact: %s", profile);
                returnContact(profile);
            }
        };
    }

    protected void returnContact(Profile profile) {
        Intent intent = new Intent();
        // Profile is put directly into the extra, so it must be Parcelable or Serializable for
        // putExtra to accept it.
        intent.putExtra("contact", profile);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void setLoading(boolean loading) {
        if (loading) {
            emptyMessageView.setText(R.string.message_loading);
            fetchContactsView.setVisibility(View.GONE);
        } else {
            emptyMessageView.setText(R.string.message_empty_contacts);
            // The fetch view comes back only when not searching.
            fetchContactsView.setVisibility(searching ? View.GONE : View.VISIBLE);
        }
    }
}
