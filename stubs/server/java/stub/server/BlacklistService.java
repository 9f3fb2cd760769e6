package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the blacklist API: form POSTs /blacklist/get, /blacklist/set and /blacklist/delete
 * with the session token, one list per user (stub.server.Users). get answers
 * {"blacklist":[{"country_code":"86","phone":"13800000000","timestamp":"1450000000000"}]}, with
 * every value a string; set and delete answer {}. An unknown token gets 401, a bad number 400.
 */
public final class BlacklistService {
    private static final class Entry {
        final int countryCode;
        final long phone;
        final long timestamp;

        Entry(int countryCode, long phone, long timestamp) {
            this.countryCode = countryCode;
            this.phone = phone;
            this.timestamp = timestamp;
        }
    }

    private static final Map<Users.User, List<Entry>> lists = new HashMap<>();

    private BlacklistService() {
    }

    static void start(Backend backend) {
        backend.handle("/blacklist/", exchange -> {
            Map<String, String> form = Backend.form(new String(Backend.body(exchange), StandardCharsets.UTF_8));
            Users.User user = Users.byToken(form.get("token"));
            String action = exchange.getRequestURI().getPath().substring("/blacklist/".length());
            if (user == null) {
                Backend.reply(exchange, 401, "{\"errno\":401,\"errmsg\":\"invalid token\"}");
            } else if (action.equals("get")) {
                Backend.reply(exchange, 200, list(user));
            } else if (action.equals("set") || action.equals("delete")) {
                boolean changed = change(user, action.equals("set"), form);
                Backend.reply(exchange, changed ? 200 : 400, "{}");
            } else {
                Backend.reply(exchange, 404, "{}");
            }
        });
    }

    private static synchronized String list(Users.User user) {
        StringBuilder json = new StringBuilder("{\"blacklist\":[");
        for (Entry entry : lists.getOrDefault(user, new ArrayList<>())) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"country_code\":\"").append(entry.countryCode)
                    .append("\",\"phone\":\"").append(entry.phone)
                    .append("\",\"timestamp\":\"").append(entry.timestamp).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Whether the user's list holds this number. */
    public static synchronized boolean banned(Users.User user, int countryCode, long phone) {
        for (Entry entry : lists.getOrDefault(user, new ArrayList<>())) {
            if (entry.countryCode == countryCode && entry.phone == phone) {
                return true;
            }
        }
        return false;
    }

    /** False when the form's number does not parse. */
    private static synchronized boolean change(Users.User user, boolean add, Map<String, String> form) {
        int countryCode;
        long phone;
        try {
            countryCode = Integer.parseInt(form.get("country_code"));
            phone = Long.parseLong(form.get("phone"));
        } catch (NumberFormatException e) {
            return false;
        }
        List<Entry> list = lists.computeIfAbsent(user, u -> new ArrayList<>());
        list.removeIf(entry -> entry.countryCode == countryCode && entry.phone == phone);
        if (add) {
            list.add(new Entry(countryCode, phone, System.currentTimeMillis()));
        }
        return true;
    }
}
