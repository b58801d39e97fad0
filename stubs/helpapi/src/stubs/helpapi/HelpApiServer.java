// Stand-in for the help SDK's API (the Beacon REST API that BeaconUiApiService names), under /v1/ on loopback.
// It keeps the beacon configs, the articles (read from stubs/helpapi/articles.tsv), the customers by e-mail,
// their conversations and threads, the uploads and the article ratings, and computes every reply from them.
// Under /chat/v1/ it serves the chat API (ChatApiServer), whose tokens its chat/token calls hand out.
package stubs.helpapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.Json;

import static stubs.server.Json.map;

public final class HelpApiServer {
    public static final int PAGE_SIZE = 5;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /** beacon id -> config (JSON object as the SDK reads it). */
    public final Map<String, Map<String, Object>> beacons = new LinkedHashMap<>();
    public final List<Map<String, Object>> articles = new ArrayList<>();
    public final List<Map<String, Object>> customFields = new ArrayList<>();
    /** e-mail -> customer (name, company, attributes). */
    public final Map<String, Map<String, Object>> customers = new LinkedHashMap<>();
    /** conversations: id, email, subject, custom, _threads (list, oldest first). */
    public final List<Map<String, Object>> conversations = new ArrayList<>();
    /** article id -> ratings given ("POSITIVE"/"NEGATIVE"). */
    public final Map<String, List<String>> ratings = new LinkedHashMap<>();
    /** attachment id -> file bytes (the multipart upload's file part). */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    public final ChatApiServer chat = new ChatApiServer();
    private long nextId = 1000;

    private HelpApiServer(int port, Path articleFile) throws IOException {
        for (String line : Files.readAllLines(articleFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 4) continue;
            articles.add(map("id", f[0], "name", f[1], "url", f[2], "text", f[3]));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the articles of stubs/helpapi/articles.tsv. */
    public static HelpApiServer start(int port) throws IOException {
        return new HelpApiServer(port, Path.of("stubs/helpapi/articles.tsv"));
    }

    public int port() { return http.getAddress().getPort(); }
    /** The base URL the SDK's hs_beacon_api_url setting should name. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/v1/"; }
    /** The base URL the SDK's hs_beacon_chat_api_url setting should name. */
    public String chatUrl() { return "http://127.0.0.1:" + port() + "/chat/v1/"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Adds a beacon with docs and messaging on; the returned config can be changed before the app reads it. */
    public synchronized Map<String, Object> addBeacon(String id, String name) {
        Map<String, Object> config = map("id", id, "name", name, "docsEnabled", true, "messagingEnabled", true,
                "display", map("color", "#32a8d9"),
                "messaging", map("chatEnabled", false, "authType", "basic",
                        "contactForm", map("showName", true, "showSubject", true, "allowAttachments", true, "customFieldsEnabled", true)),
                "labels", map());
        beacons.put(id, config);
        return config;
    }

    /** Adds a beacon as addBeacon does, with chat on too. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> addChatBeacon(String id, String name) {
        Map<String, Object> config = addBeacon(id, name);
        ((Map<String, Object>) config.get("messaging")).put("chatEnabled", true);
        return config;
    }

    public synchronized void addCustomField(int id, String name, boolean required) {
        customFields.add(map("id", id, "required", required, "type", "singleline", "name", name, "options", List.of()));
    }

    /** A conversation the customer wrote earlier, with one image attachment; returns its id. */
    public synchronized String addConversation(String email, String subject, String message, byte[] image) {
        String attachmentId = String.valueOf(nextId++), id = String.valueOf(nextId++);
        uploads.put(attachmentId, image);
        conversations.add(map("id", id, "email", email, "subject", subject, "custom", map(),
                "_threads", new ArrayList<>(List.of(thread(message, "", List.of(attachmentId))))));
        return id;
    }

    public static void main(String[] args) throws IOException {
        HelpApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        s.addChatBeacon(args.length > 1 ? args[1] : "local-beacon", "Help");
        System.out.println("listening on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object reply;
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                String[] p = path.replaceFirst("^/(chat/)?v1/", "").split("/");
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                byte[] raw = ex.getRequestBody().readAllBytes();
                String body = new String(raw, StandardCharsets.UTF_8);
                reply = path.startsWith("/chat/v1/") ? chat.route(ex.getRequestMethod(), p, ex.getRequestHeaders().getFirst("Authorization"), body)
                        : route(ex, ex.getRequestMethod(), p, q, body, raw);
            }
        } catch (HttpError e) {
            code = e.code;
            reply = map("error", e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = map("error", String.valueOf(e.getMessage()));
        }
        byte[] out = reply == null ? new byte[0] : reply instanceof byte[] b ? b : Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private Object route(HttpExchange ex, String method, String[] p, Map<String, String> q, String body, byte[] raw) {
        Map<String, Object> beacon = beacons.get(p[0]);
        if (beacon == null) throw new HttpError(404, "No beacon " + p[0]);
        String path = String.join("/", Arrays.copyOfRange(p, 1, p.length));
        String email = authEmail(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.isEmpty()) return beacon;
        if (path.equals("agents")) return map("items", List.of(map("name", "Help desk", "initials", "HD")));
        if (path.equals("docs/suggestions")) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> a : articles.subList(0, Math.min(PAGE_SIZE, articles.size())))
                items.add(map("type", "article", "suggestion", map("id", a.get("id"), "name", a.get("name"), "url", a.get("url"))));
            return map("items", items);
        }
        if (path.equals("docs/search")) {
            String term = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> a : articles)
                if ((a.get("name") + " " + plain(a)).toLowerCase(Locale.ROOT).contains(term))
                    found.add(map("id", a.get("id"), "name", a.get("name"), "url", a.get("url"), "preview", plain(a)));
            return page(found, q);
        }
        if (p.length >= 4 && p[1].equals("docs") && p[2].equals("articles")) {
            Map<String, Object> a = articles.stream().filter(x -> x.get("id").equals(p[3])).findFirst()
                    .orElseThrow(() -> new HttpError(404, "No article " + p[3]));
            if (p.length == 4) {
                List<Object> related = new ArrayList<>();
                for (Map<String, Object> o : articles)
                    if (o != a && related.size() < 2) related.add(map("id", o.get("id"), "name", o.get("name"), "url", o.get("url")));
                return map("id", a.get("id"), "name", a.get("name"), "text", a.get("text"), "url", a.get("url"), "related", related);
            }
            String rating = Json.str((Map<String, Object>) Json.parse(body), "feedbackRating");
            if (!rating.equals("POSITIVE") && !rating.equals("NEGATIVE")) throw new HttpError(400, "Unknown rating " + rating);
            ratings.computeIfAbsent(p[3], k -> new ArrayList<>()).add(rating);
            return null;
        }
        if (path.equals("contact/fields")) return map("items", customFields);
        if (path.equals("chat/token/anonymous")) return map("token", chat.token(q.getOrDefault("deviceId", "")));
        if (email.isEmpty()) throw new HttpError(401, "No customer e-mail");
        if (path.equals("customer")) {
            Map<String, Object> in = (Map<String, Object>) Json.parse(body);
            boolean known = customers.containsKey(email);
            customers.put(email, in);
            return map("status", known ? "UPDATED" : "CREATED");
        }
        if (path.equals("chat/token")) return map("token", chat.token(email));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> c : conversations) if (c.get("email").equals(email)) mine.add(0, c);
        if (path.equals("conversations/count")) return map("count", mine.size());
        if (path.equals("attachments")) {
            String id = String.valueOf(nextId++);
            uploads.put(id, filePart(raw));
            ex.getResponseHeaders().set("Resource-Id", id);
            return null;
        }
        if (path.equals("conversations") && method.equals("POST")) {
            Map<String, Object> in = (Map<String, Object>) Json.parse(body);
            if (Json.str(in, "message").isEmpty()) throw new HttpError(400, "A message is required");
            String id = String.valueOf(nextId++);
            Map<String, Object> c = map("id", id, "email", email, "subject", Json.str(in, "subject"), "custom", in.get("custom"),
                    "_threads", new ArrayList<>(List.of(thread(Json.str(in, "message"), Json.str(in, "name"), in.get("attachmentIds")))));
            conversations.add(c);
            ex.getResponseHeaders().set("Resource-ID", id);
            return null;
        }
        if (path.equals("conversations")) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> c : mine) {
                List<Map<String, Object>> t = (List<Map<String, Object>>) c.get("_threads");
                items.add(map("id", c.get("id"), "threadCount", t.size(), "subject", c.get("subject"),
                        "firstThread", preview(t.get(0)), "lastThread", preview(t.get(t.size() - 1))));
            }
            return page(items, q);
        }
        Map<String, Object> c = mine.stream().filter(x -> x.get("id").equals(p[2])).findFirst()
                .orElseThrow(() -> new HttpError(404, "No conversation " + p[2]));
        List<Map<String, Object>> threads = (List<Map<String, Object>>) c.get("_threads");
        List<Object> newestFirst = new ArrayList<>(threads);
        Collections.reverse(newestFirst);
        if (p.length == 3) return map("id", c.get("id"), "subject", c.get("subject"), "threads", page(newestFirst, q));
        if (p[3].equals("threads") && p.length == 4) return page(newestFirst, q);
        if (p[3].equals("attachments") && p.length == 5 && uploads.containsKey(p[4])) return uploads.get(p[4]);
        if (p[3].equals("reply")) {
            Map<String, Object> in = (Map<String, Object>) Json.parse(body);
            if (Json.str(in, "text").isEmpty()) throw new HttpError(400, "A reply needs text");
            threads.add(thread(Json.str(in, "text"), "", in.get("attachments")));
            return null;
        }
        if (p[3].equals("threads") && p.length == 6 && p[5].equals("read")) {
            threads.stream().filter(t -> t.get("id").equals(p[4])).forEach(t -> t.put("customerViewed", true));
            return null;
        }
        throw new HttpError(404, "No route " + method + " " + path);
    }

    private Map<String, Object> thread(String text, String name, Object attachmentIds) {
        List<Object> attachments = new ArrayList<>();
        if (attachmentIds instanceof List) for (Object id : (List<?>) attachmentIds)
            attachments.add(map("id", String.valueOf(id), "filename", "attachment-" + id, "mimeType", "image/png"));
        return map("id", String.valueOf(nextId++), "createdAt", Instant.now().toString(), "body", text, "type", "message",
                "customerViewed", true, "createdBy", map("type", "self", "name", name), "attachments", attachments);
    }

    private static Map<String, Object> preview(Map<String, Object> t) {
        String body = String.valueOf(t.get("body"));
        return map("preview", body.length() > 80 ? body.substring(0, 80) : body, "createdAt", t.get("createdAt"), "createdBy", t.get("createdBy"));
    }

    private static Map<String, Object> page(List<Object> all, Map<String, String> q) {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Object> items = all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE));
        return map("items", new ArrayList<>(items), "paging", map("page", page, "pages", pages, "pageSize", PAGE_SIZE, "count", all.size()));
    }

    /** The bytes of the first multipart part (between its blank line and the next boundary). */
    private static byte[] filePart(byte[] raw) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int boundaryEnd = text.indexOf("\r\n"), start = text.indexOf("\r\n\r\n") + 4;
        if (boundaryEnd < 0 || start < 4) return raw;
        int end = text.indexOf("\r\n" + text.substring(0, boundaryEnd), start);
        return Arrays.copyOfRange(raw, start, end < 0 ? raw.length : end);
    }

    private static String plain(Map<String, Object> a) { return String.valueOf(a.get("text")).replaceAll("<[^>]*>", ""); }

    /** "Beacon Email=x,DeviceId=y" or "Beacon Email=x,Signature=s". */
    private static String authEmail(String header) {
        if (header == null) return "";
        for (String part : header.replaceFirst("^Beacon ", "").split(","))
            if (part.startsWith("Email=")) return part.substring(6).trim();
        return "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }
}
