package stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The backend stand-in's user registry, shared by its parts: one user per phone number, found by
 * number, by session token or by push device id.
 */
public final class Users {
    public static final class User {
        public final int countryCode;
        public final long phone;
        public String token;
        /** The token the last renewal replaced: still accepted, as requests sent with it may be under way. */
        String previousToken;
        public String deviceId;
        /** Profile fields under the account API's names (email, first_name, nick_name, gender ...). */
        public final Map<String, String> profile = new HashMap<>();
        /** Avatar image bytes as uploaded, or null. */
        public byte[] avatar;
        /** Feedback sent, each as "text <contact>". */
        public final List<String> feedback = new ArrayList<>();
        public long lastFeedbackTime;

        User(int countryCode, long phone) {
            this.countryCode = countryCode;
            this.phone = phone;
        }
    }

    private static final List<User> users = new ArrayList<>();

    private Users() {
    }

    /** Returns the user with this number, registering it first when unknown. */
    public static synchronized User byPhone(int countryCode, long phone) {
        User user = find(countryCode, phone);
        if (user == null) {
            user = new User(countryCode, phone);
            users.add(user);
        }
        return user;
    }

    /** Returns the user with this number, or null when unknown. */
    public static synchronized User find(int countryCode, long phone) {
        for (User user : users) {
            if (user.countryCode == countryCode && user.phone == phone) {
                return user;
            }
        }
        return null;
    }

    /** Returns the user holding this token, or null. */
    public static synchronized User byToken(String token) {
        for (User user : users) {
            if (token != null && (token.equals(user.token) || token.equals(user.previousToken))) {
                return user;
            }
        }
        return null;
    }

    /** Returns the user whose push device id this is, or null. */
    public static synchronized User byDeviceId(String deviceId) {
        for (User user : users) {
            if (deviceId != null && deviceId.equals(user.deviceId)) {
                return user;
            }
        }
        return null;
    }

    /** Gives the user a fresh session token and returns it. */
    public static synchronized String newToken(User user) {
        user.previousToken = user.token;
        user.token = UUID.randomUUID().toString().replace("-", "");
        return user.token;
    }
}
