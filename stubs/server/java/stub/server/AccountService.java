package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account API on api.remoteassist.example: form POSTs answered in JSON, state per
 * user in stub.server.Users. Every call but /otp and /login with a number needs a known token
 * (else 401); a malformed number gives 400.
 * - /otp (country_code, phone) makes a one-time code for the number and prints it; 403 while the
 *   last one is younger than 60 s. /login (country_code, phone, device_id, otp) accepts only that
 *   code, once, and answers {"token":...}; another code gets 401. /login (token) renews the token.
 * - /device (token, notification_id) keeps the push device id. /profile answers the profile;
 *   /me (token and changed fields) updates it, 400 for a bad email, gender or birthday.
 * - /photo (multipart token, photo) keeps the avatar; /snapshot (token[, country_code, phone])
 *   answers the own or that user's avatar bytes, empty when there is none; /other answers that
 *   user's {nick_name, photo_hash}. /feedback (token, feedback, email): 403 within 5 minutes.
 * - /iplist names this machine's api, signal, stun and turn servers; /getice (token, request_id,
 *   stun, turn as JSON arrays) answers [{url, username, credential}] as stun:host:port and
 *   turn:host:port for the servers asked (this machine's when none).
 */
public final class AccountService {
    static final String ICE_HOST = "turn.remoteassist.example";
    private static final List<String> PROFILE_FIELDS = Arrays.asList(
            "email", "first_name", "last_name", "nick_name", "gender", "birthday", "country", "language");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final SecureRandom random = new SecureRandom();
    /** Pending one-time code and the time it was made, per "countryCode phone". */
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Long> codeTimes = new HashMap<>();

    private AccountService() {
    }

    static void start(Backend backend) {
        for (String path : new String[] {"/otp", "/login", "/device", "/profile", "/me", "/photo",
                "/snapshot", "/other", "/feedback", "/iplist", "/getice"}) {
            backend.handle(path, exchange -> {
                byte[] body = Backend.body(exchange);
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    Backend.reply(exchange, 404, "{}");
                } else {
                    handle(exchange, path, body);
                }
            });
        }
    }

    /** The code /otp made for this number and /login has not used yet, or null. */
    public static synchronized String lastCode(int countryCode, long phone) {
        return codes.get(countryCode + " " + phone);
    }

    private static synchronized void handle(HttpExchange exchange, String path, byte[] body)
            throws IOException {
        Map<String, byte[]> parts = path.equals("/photo") ? parts(exchange, body) : null;
        Map<String, String> form = parts == null
                ? Backend.form(new String(body, StandardCharsets.UTF_8))
                : Collections.singletonMap("token", text(parts.get("token")));
        if (path.equals("/otp") || path.equals("/login") && !form.containsKey("token")) {
            signIn(exchange, path, form);
            return;
        }
        Users.User user = Users.byToken(form.get("token"));
        if (user == null) {
            Backend.reply(exchange, 401, "{}");
            return;
        }
        Users.User other = form.containsKey("phone") ? find(form) : user;
        switch (path) {
            case "/login":
                Backend.json(exchange, Collections.singletonMap("token", Users.newToken(user)));
                break;
            case "/device":
                String deviceId = form.get("notification_id");
                if (deviceId == null || deviceId.isEmpty()) {
                    Backend.reply(exchange, 400, "{}");
                    return;
                }
                // One account per device: the push server finds the user by this id.
                for (Users.User holder; (holder = Users.byDeviceId(deviceId)) != null; ) {
                    holder.deviceId = null;
                }
                user.deviceId = deviceId;
                Backend.reply(exchange, 200, "{}");
                break;
            case "/profile":
                Backend.json(exchange, profile(user));
                break;
            case "/me":
                Backend.reply(exchange, updateProfile(user, form) ? 200 : 400, "{}");
                break;
            case "/photo":
                byte[] photo = parts.get("photo");
                if (photo != null && photo.length > 0) {
                    user.avatar = photo;
                }
                Backend.reply(exchange, photo != null && photo.length > 0 ? 200 : 400, "{}");
                break;
            case "/snapshot":
            case "/other":
                if (other == null) {
                    Backend.reply(exchange, 404, "{}");
                } else if (path.equals("/other")) {
                    Map<String, String> summary = new LinkedHashMap<>();
                    summary.put("nick_name", other.profile.getOrDefault("nick_name", ""));
                    summary.put("photo_hash", hash(other.avatar));
                    Backend.json(exchange, summary);
                } else {
                    Backend.reply(exchange, 200, "image/png", other.avatar == null ? new byte[0] : other.avatar);
                }
                break;
            case "/feedback":
                long now = System.currentTimeMillis();
                if (now - user.lastFeedbackTime < 5 * 60 * 1000) {
                    Backend.reply(exchange, 403, "{}");
                    return;
                }
                user.lastFeedbackTime = now;
                user.feedback.add(form.get("feedback") + " <" + form.get("email") + ">");
                System.out.println("feedback from +" + user.countryCode + " " + user.phone + ": "
                        + user.feedback.get(user.feedback.size() - 1));
                Backend.reply(exchange, 200, "{}");
                break;
            case "/iplist":
                Map<String, List<String>> servers = new LinkedHashMap<>();
                servers.put("signal", Collections.singletonList("http://signal.remoteassist.example/qpoller/status.html"));
                servers.put("stun", Collections.singletonList(ICE_HOST));
                servers.put("turn", Collections.singletonList(ICE_HOST));
                servers.put("api", Collections.singletonList("http://api.remoteassist.example/qpoller/status.html"));
                Backend.json(exchange, servers);
                break;
            default: // /getice
                if (form.get("request_id") == null || form.get("request_id").isEmpty()) {
                    Backend.reply(exchange, 400, "{}");
                    return;
                }
                List<Map<String, String>> ice = new ArrayList<>();
                for (String host : hosts(form.get("stun"))) {
                    ice.add(iceServer("stun:" + host, "", ""));
                }
                for (String host : hosts(form.get("turn"))) {
                    ice.add(iceServer("turn:" + host, user.countryCode + "" + user.phone,
                            new BigInteger(64, random).toString(16)));
                }
                Backend.json(exchange, ice);
                break;
        }
    }

    /** /otp and /login with a number and code. */
    private static void signIn(HttpExchange exchange, String path, Map<String, String> form)
            throws IOException {
        int countryCode;
        long phone;
        try {
            countryCode = Integer.parseInt(form.get("country_code"));
            phone = Long.parseLong(form.get("phone"));
        } catch (NumberFormatException e) {
            Backend.reply(exchange, 400, "{}");
            return;
        }
        String key = countryCode + " " + phone;
        if (countryCode <= 0 || phone <= 0) {
            Backend.reply(exchange, 400, "{}");
        } else if (path.equals("/otp")) {
            Long made = codeTimes.get(key);
            if (made != null && System.currentTimeMillis() - made < 60 * 1000) {
                Backend.reply(exchange, 403, "{}");
                return;
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(key, code);
            codeTimes.put(key, System.currentTimeMillis());
            System.out.println("one-time code for +" + countryCode + " " + phone + ": " + code);
            Backend.reply(exchange, 200, "{}");
        } else if (codes.get(key) == null || !codes.get(key).equals(form.get("otp"))) {
            Backend.reply(exchange, 401, "{}");
        } else {
            codes.remove(key);
            codeTimes.remove(key);
            Backend.json(exchange, Collections.singletonMap("token", Users.newToken(Users.byPhone(countryCode, phone))));
        }
    }

    /** The user of the form's number, or null when unknown or malformed. */
    private static Users.User find(Map<String, String> form) {
        try {
            return Users.find(Integer.parseInt(form.get("country_code")), Long.parseLong(form.get("phone")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> profile(Users.User user) {
        Map<String, Object> profile = new LinkedHashMap<>(user.profile);
        profile.putIfAbsent("gender", "OTHERS");
        // The app refuses to send a profile without a first name, and no screen of it sets one:
        // an account starts with its number as its first name.
        profile.putIfAbsent("first_name", Long.toString(user.phone));
        profile.put("id", user.countryCode + "" + user.phone);
        profile.put("country_code", Integer.toString(user.countryCode));
        profile.put("phone", Long.toString(user.phone));
        if (user.profile.containsKey("birthday")) {
            profile.put("birthday", Long.parseLong(user.profile.get("birthday")));
        }
        profile.put("photo_hash", hash(user.avatar));
        return profile;
    }

    /** Checks every sent field, then stores them all; false (nothing stored) when one is bad. */
    private static boolean updateProfile(Users.User user, Map<String, String> form) {
        Map<String, String> changes = new HashMap<>();
        for (String field : PROFILE_FIELDS) {
            String value = form.get(field);
            if (value != null) {
                changes.put(field, field.equals("gender") ? value.toUpperCase() : value);
            }
        }
        try {
            Long.parseLong(changes.getOrDefault("birthday", "0"));
        } catch (NumberFormatException e) {
            return false;
        }
        String email = changes.get("email");
        if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()
                || changes.containsKey("gender")
                && !Arrays.asList("MAN", "WOMAN", "OTHERS").contains(changes.get("gender"))) {
            return false;
        }
        user.profile.putAll(changes);
        return true;
    }

    /** Host:port of each server in a JSON array of "host", "host:port" or "scheme:host:port". */
    private static List<String> hosts(String array) {
        List<String> hosts = new ArrayList<>();
        Matcher quoted = QUOTED.matcher(array == null ? "" : array);
        while (quoted.find()) {
            String host = quoted.group(1).replaceFirst("^(stun|turn):", "");
            if (!host.isEmpty()) {
                hosts.add(host.contains(":") ? host : host + ":" + PingService.STUN_PORT);
            }
        }
        return hosts.isEmpty() ? Collections.singletonList(ICE_HOST + ":" + PingService.STUN_PORT) : hosts;
    }

    static Map<String, String> iceServer(String url, String username, String credential) {
        Map<String, String> server = new LinkedHashMap<>();
        server.put("url", url);
        server.put("username", username);
        server.put("credential", credential);
        return server;
    }

    /** MD5 of the avatar in hex, "" when there is none. */
    private static String hash(byte[] avatar) {
        try {
            return avatar == null ? "" : String.format("%032x",
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(avatar)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts' contents by name. */
    private static Map<String, byte[]> parts(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "\r\n--" + type.substring(at + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the binary parts survive the split.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                parts.put(name.group(1), part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
