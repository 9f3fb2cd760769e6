package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the room API (the app's RoomClient) on api.remoteassist.example: form POSTs with the
 * session token (unknown token: 401), state per room and user (stub.server.Users), JSON in the
 * app's model names. A room is one call: its roomId is the callee's callId.
 * - /room/create (requester, country_code, phone, stun, turn): a room from the token's user to that
 *   number. Blocked at once when the callee has banned the caller (BlacklistService); else Waiting,
 *   and the callee's device gets the push {"status":"calling", callId, countryCode, nationalNumber,
 *   side, role} (the caller's number, side and role). Waiting turns Timeout after ringMillis, and
 *   the callee gets that status pushed. 404 for an unknown number, 400 for one's own.
 * - /room/status (room_id) and /call/respond (call_id, accept: Accepted or Rejected, 410 once the
 *   room stopped waiting) answer the RoomInfo {roomId, status, role, callSide (the caller's side),
 *   deviceId (the asking user's push device id), signalServer, signalServerAuth (one per room),
 *   iceServers [{url "stun:host:port" | "turn:host:port", username, credential}]}.
 * - /room/cancel (room_id, caller) and /call/cancel (call_id, either side) end a waiting or accepted
 *   room as Canceled and push that status to the other side: {result: Canceled}, else NotFound.
 * - /call/list: the calls waiting for the token's user, as {requests:[CallRequest]}.
 * - /user/status (country_code, phone): {state: ActiveUser (has a push device), UninstalledUser
 *   (known, without one) or NotUser}. /user/invite (country_code, phone, auto) prints the SMS
 *   invitation and pushes {"type":"invited", country_code, phone, request} to the invitee's device
 *   when there is one: 200; the same number again within a day: 202, nothing sent.
 */
public final class RoomService {
    /** How long a room waits for the callee's answer. */
    public static volatile long ringMillis = 60 * 1000;
    private static final long INVITE_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final class Room {
        final int id;
        final Users.User caller;
        final Users.User callee;
        /** The caller asks for help: it shares its screen (side Server). */
        final boolean requester;
        final String auth;
        final List<Map<String, String>> iceServers = new ArrayList<>();
        String status = "Waiting";

        Room(int id, Users.User caller, Users.User callee, boolean requester, String auth) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.requester = requester;
            this.auth = auth;
        }
    }

    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<Integer, Room> rooms = new HashMap<>();
    /** When each "countryCode phone" was last sent an invitation. */
    private static final Map<String, Long> invites = new HashMap<>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "room-timer");
        thread.setDaemon(true);
        return thread;
    });
    private static int nextId = 1000;

    private RoomService() {
    }

    static void start(Backend backend) {
        for (String prefix : new String[] {"/room/", "/call/", "/user/"}) {
            backend.handle(prefix, exchange -> {
                Map<String, String> form = Backend.form(new String(Backend.body(exchange), StandardCharsets.UTF_8));
                handle(exchange, exchange.getRequestURI().getPath(), form);
            });
        }
    }

    private static synchronized void handle(HttpExchange exchange, String path, Map<String, String> form)
            throws IOException {
        Users.User user = Users.byToken(form.get("token"));
        if (user == null) {
            Backend.reply(exchange, 401, "{}");
            return;
        }
        try {
            switch (path) {
                case "/room/create":
                    create(exchange, user, form);
                    return;
                case "/call/list":
                    List<Map<String, Object>> requests = new ArrayList<>();
                    for (Room room : rooms.values()) {
                        if (room.callee == user && room.status.equals("Waiting")) {
                            requests.add(callRequest(room));
                        }
                    }
                    Backend.json(exchange, map("requests", requests));
                    return;
                case "/user/status":
                    Users.User other = Users.find(Integer.parseInt(form.get("country_code")), Long.parseLong(form.get("phone")));
                    Backend.json(exchange, map("state", other == null ? "NotUser" : other.deviceId == null ? "UninstalledUser" : "ActiveUser"));
                    return;
                case "/user/invite":
                    invite(exchange, user, form);
                    return;
                default:
                    break;
            }
            Room room = rooms.get(Integer.parseInt(form.getOrDefault("room_id", form.get("call_id"))));
            boolean caller = room != null && room.caller == user;
            if (room == null || !caller && room.callee != user) {
                Backend.reply(exchange, 404, "{}");
            } else if (path.equals("/room/status")) {
                Backend.json(exchange, roomInfo(room, user));
            } else if (path.equals("/call/respond") && !caller) {
                if (!room.status.equals("Waiting")) {
                    Backend.reply(exchange, 410, "{}");
                    return;
                }
                room.status = Boolean.parseBoolean(form.get("accept")) ? "Accepted" : "Rejected";
                Backend.json(exchange, roomInfo(room, user));
            } else if (path.equals("/room/cancel") && caller || path.equals("/call/cancel")) {
                boolean open = room.status.equals("Waiting") || room.status.equals("Accepted");
                if (open) {
                    room.status = "Canceled";
                    push(caller ? room.callee : room.caller, roomInfo(room, caller ? room.callee : room.caller));
                }
                Backend.json(exchange, map("result", open ? "Canceled" : "NotFound"));
            } else {
                Backend.reply(exchange, 404, "{}");
            }
        } catch (NumberFormatException e) {
            Backend.reply(exchange, 400, "{}");
        }
    }

    private static void create(HttpExchange exchange, Users.User caller, Map<String, String> form)
            throws IOException {
        Users.User callee = Users.find(Integer.parseInt(form.get("country_code")), Long.parseLong(form.get("phone")));
        if (callee == null || callee == caller) {
            Backend.reply(exchange, callee == null ? 404 : 400, "{}");
            return;
        }
        Room room = new Room(nextId++, caller, callee, Boolean.parseBoolean(form.get("requester")),
                new BigInteger(64, random).toString(16));
        String stun = form.get("stun");
        String turn = form.get("turn");
        room.iceServers.add(AccountService.iceServer("stun:" + host(stun == null || stun.isEmpty() ? SignalingServer.TURN_URL : stun), "", ""));
        room.iceServers.add(AccountService.iceServer("turn:" + host(turn == null || turn.isEmpty() ? SignalingServer.TURN_URL : turn),
                caller.countryCode + "" + caller.phone, new BigInteger(64, random).toString(16)));
        rooms.put(room.id, room);
        if (BlacklistService.banned(callee, caller.countryCode, caller.phone)) {
            room.status = "Blocked";
        } else {
            Map<String, Object> calling = callRequest(room);
            calling.put("status", "calling");
            push(callee, calling);
            timer.schedule(() -> expire(room), ringMillis, TimeUnit.MILLISECONDS);
        }
        Backend.json(exchange, roomInfo(room, caller));
    }

    private static synchronized void expire(Room room) {
        if (room.status.equals("Waiting")) {
            room.status = "Timeout";
            push(room.callee, roomInfo(room, room.callee));
        }
    }

    private static void invite(HttpExchange exchange, Users.User user, Map<String, String> form) throws IOException {
        int countryCode = Integer.parseInt(form.get("country_code"));
        long phone = Long.parseLong(form.get("phone"));
        String key = countryCode + " " + phone;
        long now = System.currentTimeMillis();
        if (invites.containsKey(key) && now - invites.get(key) < INVITE_INTERVAL) {
            Backend.reply(exchange, 202, "{}");
            return;
        }
        invites.put(key, now);
        System.out.println("invitation SMS to +" + countryCode + " " + phone + " from +" + user.countryCode + " " + user.phone);
        Users.User invitee = Users.find(countryCode, phone);
        if (invitee != null) {
            Map<String, Object> invited = map("type", "invited");
            invited.put("country_code", user.countryCode);
            invited.put("phone", user.phone);
            // The inviter offering help (auto false) lets the invitee ask for it.
            invited.put("request", Boolean.parseBoolean(form.get("auto")) ? "" : "for_help");
            push(invitee, invited);
        }
        Backend.reply(exchange, 200, "{}");
    }

    private static Map<String, Object> callRequest(Room room) {
        Map<String, Object> request = map("callId", room.id);
        request.put("countryCode", room.caller.countryCode);
        request.put("nationalNumber", room.caller.phone);
        request.put("side", room.requester ? "Server" : "Client");
        request.put("role", "Requester");
        return request;
    }

    private static Map<String, Object> roomInfo(Room room, Users.User user) {
        Map<String, Object> info = map("roomId", room.id);
        info.put("status", room.status);
        info.put("role", user == room.caller ? "Requester" : "Responder");
        info.put("callSide", room.requester ? "Server" : "Client");
        info.put("deviceId", user.deviceId);
        info.put("signalServer", SignalingServer.SIGNAL_SERVER);
        info.put("signalServerAuth", room.auth);
        info.put("iceServers", room.iceServers);
        return info;
    }

    /** host:port of "host", "host:port" or "scheme:host[:port]", with the STUN/TURN port by default. */
    private static String host(String url) {
        String host = url.replaceFirst("^(stun|turn):", "");
        return host.contains(":") ? host : host + ":" + SignalingServer.TURN_PORT;
    }

    private static void push(Users.User user, Object message) {
        if (user.deviceId != null) {
            PushServer.push(user.deviceId, gson.toJson(message));
        }
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }
}
