/*
 * Keeps the blacklist in step with the server and in shared preferences. The constructor builds a
 * Retrofit client with signature and auth-header interceptors and loads the last stored list, so
 * isBanned can answer before any network call. add2 and remove post the change and then call sync,
 * which fetches the full list and stores it. Each successful fetch replaces the in-memory list and
 * the stored JSON together, and handleError turns Retrofit failures into ApiException2.
 */
package com.qihoo.safe.remotecontrol.blacklist;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.reflect.TypeToken;
import com.net.common.NetUtil;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.ServerConfig;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.remotecontrol.data.net.AuthHeaderInterceptor;
import com.qihoo.safe.remotecontrol.data.net.SignatureInterceptor;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.safe.remotecontrol.util.PrefUtils;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

public class BlacklistManager implements Blacklist {
    private static BlacklistManager instance;
    private BlacklistRetrofit service;
    /**
     * store swaps in a fresh list instead of editing this one, and volatile makes the new
     * reference visible to other threads; restore only edits it in place during construction.
     */
    private volatile List<Entry> entries = Lists.newArrayList();
    private Context context;

    /**
     * Lazily creates one shared instance; the context passed on the first call is the one kept.
     */
    public static Blacklist getInstance(Context context) {
        if (instance == null) {
            instance = new BlacklistManager(context);
        }
        return instance;
    }

    public BlacklistManager(Context context) {
        this.context = context;

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new SignatureInterceptor());

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ServerConfig.getBaseUrl())
                .setLogLevel(ServerConfig.getLogLevel())
                .setClient(new OkClient(client))
                .setRequestInterceptor(new AuthHeaderInterceptor())
                .build();
        service = restAdapter.create(BlacklistRetrofit.class);

        // Runs after the service is built, so the manager starts out holding the last stored
        // entries.
        restore();
    }

    @Override
    public void add2(String token, Profile contact) throws ApiException2 {
        LogUtil.logDebugf("CloudBlacklist", "add blacklist: %s", contact);
        try {
            service.addToBlackList(token, contact.countryCode, contact.nationalNumber);
            // return value discarded
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("CloudBlacklist", "addToBlackList failed", e);
            // handleError always throws, so a failed post skips the sync below.
            handleError(e);
        }

        // Re-fetches so that the local list matches what the server now holds, instead of patching
        // the list locally.
        sync(token);
    }

    @Override
    public void sync(String token) throws ApiException2 {
        List<Entry> blacklist = fetchBlacklist(token);
        LogUtil.logDebugf("CloudBlacklist", "blacklist synced: %s", blacklist);
        store(blacklist);
    }

    private void store(List<Entry> entryList) {
        // The copy keeps later changes to the caller's list from reaching entries.
        List<Entry> copy = Lists.newArrayList(entryList);
        entries = copy;

        // Under the STRING long policy, a timestamp of 42 is written as "42".
        String json = createGson().toJson(copy);
        PrefUtils.setStringPref(context, "pref_s_blacklist", json);
        LogUtil.logDebugf("CloudBlacklist", "List stored: %s => %s", entryList, json);
    }

    private void restore() {
        // The "[]" default means a first run restores an empty list.
        String json = PrefUtils.getStringPref(context, "pref_s_blacklist", "[]");
        List<Entry> list = Lists.newArrayList();
        try {
            list = createGson().fromJson(json, new TypeToken<List<Entry>>() {
            }.getType());
        } catch (Exception e) {
            LogUtil.logErrorWithThrowable("CloudBlacklist", "Gson parse failed: " + json, e);
        }
        entries.clear();
        entries.addAll(list);
        LogUtil.logDebugf("CloudBlacklist", "List restored: %s => %s", json, list);
    }

    private Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setLongSerializationPolicy(LongSerializationPolicy.STRING);
        // As in Profile's own Gson: only exposed fields, so the avatar bitmap is left out.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return gsonBuilder.create();
    }

    @Override
    public List<Entry> fetchBlacklist(String token) throws ApiException2 {
        ArrayList<Entry> list = Lists.newArrayList();
        try {
            BlacklistRetrofit.BlacklistResponse response = service.getBlackList(token);
            // Each item goes through toEntry; an item that fails to parse still appears, with the
            // fields it could not read left at their defaults.
            for (BlacklistRetrofit.BlacklistItem item : response.blacklist) {
                list.add(item.toEntry());
            }
            // Stores on every successful fetch, so a direct call to fetchBlacklist also updates
            // the local list.
            store(list);
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("CloudBlacklist", "getBlackList failed", e);
            handleError(e);
        }
        // On failure handleError throws, so this return is reached only after a successful fetch.
        return list;
    }

    @Override
    public void remove(String token, Profile contact) throws ApiException2 {
        LogUtil.logDebugf("CloudBlacklist", "remove blacklist: %s", contact);
        try {
            service.removeFromBlackList(token, contact.countryCode, contact.nationalNumber);
            // return value discarded
        } catch (RetrofitError e) {
            LogUtil.logWarningWithThrowable("CloudBlacklist", "removeFromBlackList failed", e);
            handleError(e);
        }

        sync(token);
    }

    @Override
    public boolean isBanned(Profile peer) {
        boolean found = false;
        for (Entry e : entries) {
            Profile p = e.contact;
            // Matches on both country code and national number; the loop continues past a match,
            // so the result is whether any entry matched.
            if (p.countryCode == peer.countryCode && p.nationalNumber == peer.nationalNumber) {
                found = true;
            }
        }
        LogUtil.logDebugf("CloudBlacklist", "%s banned? %b", peer, found);
        return found;
    }

    private void handleError(RetrofitError e) throws ApiException2 {
        // Three outcomes: a non-network error, such as an HTTP error status or a parse failure, is
        // SERVER_ERROR; a network error while the device reports a connection is
        // NETWORK_UNREACHABLE; otherwise it is NETWORK_UNAVAILABLE.
        if (!e.isNetworkError()) {
            throw new ApiException2(ApiException2.NetworkErrorReason.SERVER_ERROR, "Server error", e);
        } else if (NetUtil.isNetworkConnected(context)) {
            // Without a response the status is 0, giving "Network error (0)".
            int status = e.getResponse() != null ? e.getResponse().getStatus() : 0;
            throw new ApiException2(ApiException2.NetworkErrorReason.NETWORK_UNREACHABLE,
                    "Network error (" + status + ")", e);
        } else {
            throw new ApiException2(ApiException2.NetworkErrorReason.NETWORK_UNAVAILABLE, "Network unavailable", e);
        }
    }
}
