// Stand-in for the help SDK's chat server (the REST API that ChatApiService names, reached at
// hs_beacon_chat_api_url), served by HelpApiServer under /chat/v1/. It keeps the chat tokens the help API
// hands out, the chats with their events and ratings, and delivers to the app the events posted to it
// (the app reads a chat's events from here).
package stubs.helpapi;

import java.time.Instant;
import java.util.*;

import stubs.server.Json;

import static stubs.server.Json.map;

public final class ChatApiServer {
    /** token -> customer (id, type, displayName, initials, photo). */
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    /** chat id -> chat: the envelope fields plus _events (oldest first), _closed and _ratings. */
    public final Map<String, Map<String, Object>> chats = new LinkedHashMap<>();
    private long nextId = 5000;

    /** A token for the customer named by e-mail or device id; the same customer keeps one token. */
    synchronized String token(String who) {
        for (Map.Entry<String, Map<String, Object>> t : tokens.entrySet())
            if (t.getValue().get("_who").equals(who)) return t.getKey();
        String token = "chat-" + nextId++;
        tokens.put(token, map("id", nextId++, "type", "customer", "displayName", who, "_who", who));
        return token;
    }

    /** The last chat started. */
    public synchronized Map<String, Object> lastChat() {
        return chats.values().stream().reduce((a, b) -> b).orElseThrow();
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> events(String chatId) {
        return (List<Map<String, Object>>) chats.get(chatId).get("_events");
    }

    /** An agent joins the chat and writes [text]; the app reads both from here. */
    public synchronized void postAgentMessage(String chatId, String agentName, String text) {
        Map<String, Object> chat = chats.get(chatId);
        Map<String, Object> agent = map("id", 42, "type", "user", "displayName", agentName,
                "initials", agentName.substring(0, 1), "photo", "");
        chat.put("agent", agent);
        events(chatId).add(event(String.valueOf(nextId++), "message", text, agent, List.of()));
    }

    @SuppressWarnings("unchecked")
    synchronized Object route(String method, String[] p, String auth, String body) {
        Map<String, Object> customer = tokens.get(auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
        if (customer == null) throw new HelpApiServer.HttpError(401, "No chat token");
        if (p.length == 1 && p[0].equals("chats") && method.equals("POST")) {
            Map<String, Object> in = (Map<String, Object>) Json.parse(body);
            String id = Json.str(in, "id");
            Map<String, Object> chat = map("id", id, "customer", customer, "createdAt", Instant.now().toString(),
                    "pusher", List.of("sig-" + id, "private-chat-" + id), "_events", new ArrayList<>(),
                    "_closed", false, "_ratings", new ArrayList<>(), "_attributes", in.get("attributes"));
            if (!Json.str(in, "message").isEmpty())
                ((List<Object>) chat.get("_events")).add(event(String.valueOf(nextId++), "message", Json.str(in, "message"), customer, List.of()));
            chats.put(id, chat);
            return envelope(chat);
        }
        Map<String, Object> chat = p.length > 1 ? chats.get(p[1]) : null;
        if (chat == null || chat.get("customer") != customer) throw new HelpApiServer.HttpError(404, "No chat");
        List<Map<String, Object>> events = events(p[1]);
        if (p.length == 2) return envelope(chat);
        if (p[2].equals("events") && p.length == 3 && method.equals("GET")) return events;
        if (p[2].equals("events") && p.length == 4) return events.stream().filter(e -> e.get("id").equals(p[3])).findFirst()
                .orElseThrow(() -> new HelpApiServer.HttpError(404, "No event " + p[3]));
        if (p[2].equals("events")) {
            Map<String, Object> in = (Map<String, Object>) Json.parse(body);
            List<Object> attachments = new ArrayList<>();
            if (in.get("attachments") instanceof List) for (Object a : (List<Object>) in.get("attachments"))
                attachments.add(new LinkedHashMap<>((Map<String, Object>) a));
            Map<String, Object> e = event(Json.str(in, "id"), Json.str(in, "type"), Json.str(in, "body"), customer, attachments);
            events.add(e);
            return e;
        }
        if (p[2].equals("closed")) { chat.put("_closed", true); return null; }
        if (p[2].equals("rating")) {
            Map<String, Object> in = (Map<String, Object>) Json.parse(body);
            ((List<Object>) chat.get("_ratings")).add(map("code", in.get("code"), "comments", in.get("comments")));
            return null;
        }
        throw new HelpApiServer.HttpError(404, "No chat route " + method + " " + String.join("/", p));
    }

    private static Map<String, Object> envelope(Map<String, Object> chat) {
        Map<String, Object> out = new LinkedHashMap<>(chat);
        out.keySet().removeIf(k -> k.startsWith("_"));
        return out;
    }

    private static Map<String, Object> event(String id, String type, String body, Map<String, Object> author, List<Object> attachments) {
        Map<String, Object> who = new LinkedHashMap<>(author);
        who.remove("_who");
        return map("id", id, "type", type, "body", body, "createdAt", Instant.now().toString(), "author", who, "attachments", attachments);
    }
}
