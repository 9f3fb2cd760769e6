/*
 * Contract for a per-account call blacklist: the methods that take a token talk to the server and
 * may throw ApiException2, while isBanned takes no token and answers without one.
 */
package com.qihoo.safe.remotecontrol.blacklist;

import com.google.gson.annotations.Expose;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException2;

import java.util.List;

public interface Blacklist {

    List<Entry> fetchBlacklist(String token) throws ApiException2;

    void sync(String token) throws ApiException2;

    void add2(String token, Profile profile) throws ApiException2;

    void remove(String token, Profile profile) throws ApiException2;

    boolean isBanned(Profile profile);

    /**
     * One blacklisted contact with its timestamp; a Gson built to skip unexposed fields writes
     * only these two, and contact starts non-null.
     */
    class Entry {
        @Expose
        public Profile contact = new Profile();
        @Expose
        public long timestamp;

        @Override
        public String toString() {
            return "Entry{" +
                    "contact=" + contact +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }
}
