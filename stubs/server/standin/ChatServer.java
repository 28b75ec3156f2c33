package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's chat server, which can't be had: every call of the app's AppChatService,
 * kept in memory and served over HTTP on this machine. Users, rooms (one per app package), messages,
 * likes, flags, seen marks and push ids; a call with an unknown user or a wrong token gets 401.
 * Dates go out as UTC wall-clock time in Gson's default format, as the app expects of its server.
 */
public class ChatServer {

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, Room> rooms = new HashMap<>();
    private final Map<Long, Message> messages = new HashMap<>();
    private final String imageBaseUrl;
    private final HttpServer server;
    private final Random random = new Random();
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JsonPrimitive(format.format(date));
    }).create();
    private long lastId;

    public static class User {
        public final long id;
        public String username;
        public final String accessToken = UUID.randomUUID().toString();
        public String pushRegId;
        public final Map<String, Long> lastSeenMessageId = new HashMap<>();

        User(long id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    public static class Room {
        public final long id;
        public final String name;
        public final String packageName;
        public final Set<User> members = new HashSet<>();
        public final List<Message> messages = new ArrayList<>();

        Room(long id, String name, String packageName) {
            this.id = id;
            this.name = name;
            this.packageName = packageName;
        }
    }

    public static class Message {
        public final long id;
        public final Room room;
        public final User user;
        public final String message;
        public final String imageUrl;
        public final Date createDate = new Date();
        public final Set<User> likes = new HashSet<>();
        public final Set<User> flags = new HashSet<>();

        Message(long id, Room room, User user, String message, String imageUrl) {
            this.id = id;
            this.room = room;
            this.user = user;
            this.message = message;
            this.imageUrl = imageUrl;
        }
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /**
     * imageBaseUrl: where the image store serves the app's image keys.
     */
    public ChatServer(String imageBaseUrl) throws IOException {
        this.imageBaseUrl = imageBaseUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
            }
            synchronized (this) {
                body = gson.toJson(answer(exchange.getRequestURI().getPath(), query, new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
            }
        } catch (Refused e) {
            status = e.status;
            body = gson.toJson(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> query, Reader body) {
        switch (path) {
            case "/application/newAnonUser": {
                String username;
                do {
                    username = "user" + random.nextInt(1000000);
                } while (users.containsKey(username));
                User user = new User(++lastId, username);
                users.put(username, user);
                return userJson(user, true);
            }
            case "/application/chooseUsername": {
                User user = user(query.get("oldUsername"), query.get("accessToken"));
                String newUsername = query.get("newUsername");
                if (users.containsKey(newUsername) && users.get(newUsername) != user) {
                    throw new Refused(409, "Username already taken");
                }
                users.remove(user.username);
                user.username = newUsername;
                users.put(newUsername, user);
                return userJson(user, true);
            }
            case "/application/userRegistered":
                user(query).pushRegId = query.get("pushRegId");
                return "OK";
            case "/application/joinRooms": {
                User user = user(query);
                for (JsonElement app : new JsonParser().parse(body).getAsJsonArray()) {
                    String packageName = app.getAsJsonObject().get("packageName").getAsString();
                    String name = app.getAsJsonObject().get("name").getAsString();
                    rooms.computeIfAbsent(packageName, p -> new Room(++lastId, name, p)).members.add(user);
                }
                return "OK";
            }
            case "/getRooms":
                return roomsJson(user(query));
            case "/markMessagesSeen": {
                User user = user(query);
                List<Message> roomMessages = room(query.get("packageName")).messages;
                user.lastSeenMessageId.put(query.get("packageName"), roomMessages.isEmpty() ? 0 : roomMessages.get(roomMessages.size() - 1).id);
                return roomsJson(user);
            }
            case "/getMessages": {
                User user = query.containsKey("username") ? user(query) : null;
                long before = query.containsKey("beforeMessageId") ? Long.parseLong(query.get("beforeMessageId")) : Long.MAX_VALUE;
                List<Object> list = new ArrayList<>();
                for (Message message : room(query.get("packageName")).messages) {
                    if (message.id < before) {
                        list.add(0, messageJson(message, user));
                    }
                }
                return list;
            }
            case "/application/postMessage": {
                User user = user(query);
                Room room = room(query.get("packageName"));
                String imageKey = query.get("imageKey");
                Message message = new Message(++lastId, room, user, query.get("messageText"), imageKey == null ? null : imageBaseUrl + imageKey);
                room.messages.add(message);
                messages.put(message.id, message);
                return "OK";
            }
            case "/application/flagMessage":
                message(query).flags.add(user(query));
                return "OK";
            case "/application/likeMessage":
                message(query).likes.add(user(query));
                return "OK";
            case "/application/deleteMessage": {
                User user = user(query);
                Message message = message(query);
                if (message.user != user) {
                    throw new Refused(403, "Only the author can delete a message");
                }
                messages.remove(message.id);
                message.room.messages.remove(message);
                return "OK";
            }
            default:
                throw new Refused(404, "No such call: " + path);
        }
    }

    private User user(Map<String, String> query) {
        return user(query.get("username"), query.get("accessToken"));
    }

    private User user(String username, String accessToken) {
        User user = users.get(username);
        if (user == null || !user.accessToken.equals(accessToken)) {
            throw new Refused(401, "Unknown user or wrong access token");
        }
        return user;
    }

    private Room room(String packageName) {
        Room room = rooms.get(packageName);
        if (room == null) {
            throw new Refused(404, "No such room");
        }
        return room;
    }

    private Message message(Map<String, String> query) {
        Message message = messages.get(Long.valueOf(query.get("messageId")));
        if (message == null) {
            throw new Refused(404, "No such message");
        }
        return message;
    }

    private Map<String, Object> userJson(User user, boolean withToken) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("hasAccess", true);
        if (withToken) {
            json.put("accessToken", user.accessToken);
        }
        return json;
    }

    private List<Object> roomsJson(User user) {
        List<Object> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.members.contains(user)) {
                long lastSeen = user.lastSeenMessageId.getOrDefault(room.packageName, 0L);
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", room.id);
                json.put("name", room.name);
                json.put("packageName", room.packageName);
                json.put("numberUsers", room.members.size());
                json.put("numberMessages", room.messages.size());
                json.put("numberNewMessagesForUser", room.messages.stream().filter(m -> m.id > lastSeen).count());
                list.add(json);
            }
        }
        return list;
    }

    private Map<String, Object> messageJson(Message message, User asker) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", message.id);
        json.put("user", userJson(message.user, false));
        json.put("message", message.message);
        json.put("createDate", message.createDate);
        json.put("imageUrl", message.imageUrl);
        json.put("imageThumbUrl", message.imageUrl);
        json.put("likeCount", message.likes.size());
        json.put("userDidLike", message.likes.contains(asker));
        return json;
    }
}
