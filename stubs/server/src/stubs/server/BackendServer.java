// Stand-in for the Bridenor invoicing app's backend: the one JSON endpoint every StreetInvoiceAPI and queue
// request is POSTed to, plus its plain GET pages (share text, feedback, help, preferences, gateway setup, plans).
//
// Dates as the app reads and writes them:
//  - document dates (invoice/payment "date", "due_date", "chk_date", report "f_date"/"t_date", statement "date"):
//    MM/dd/yyyy, the app's DateUtils.apiDateFormat (INVH_Date/PAYH_Date are re-read with substr 1-2, 4-5, 7);
//  - sync stamps ("*_date_s" of sd, "date" of yi/yp/yc/yt/yr/yd, "time_s" of their replies): yyyy-MM-dd HH:mm:ss in
//    server-local time, like Sync_Data and its full-sync marker "1981-01-01 00:00:00". A stamp is inclusive at the
//    second: rows changed during the stamp's own second come down again (the app's INSERT OR REPLACE absorbs that).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.Store.Account;

import static stubs.server.Json.*;

/** HTTP front: a POST to any path but /card-token/… goes to the JSON endpoint; GETs serve the plain pages. */
public final class BackendServer {
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8", HTML = "text/html; charset=utf-8";
    /** sys_pref entries the product-preference page may change (never a plan flag). */
    private static final List<String> EDITABLE = List.of("currency", "date_format", "def_charge_tax", "def_charge_ship", "allow_disc", "def_use_po",
            "def_use_jobs", "def_po_label", "edit_item", "show_cost", "edit_cost", "show_profit", "stm_post_send", "job_cust_f1", "job_cust_f2",
            "job_cust_f3", "job_cust_f4", "job_cust_f5", "home_msg");
    private static final String[] FEATURES = {"enable_credit", "Credits", "enable_refund", "Refunds", "enable_est", "Estimates", "enable_c_aging",
            "Customer aging", "enable_statement", "Statements", "enable_mob_print", "Printing", "enable_reports", "Reports", "enable_charts", "Charts",
            "enable_reports_exp", "Report export", "enable_sign", "Signatures", "enable_logo", "Company logo", "enable_m_comp", "Multiple companies",
            "enable_m_price", "Multiple price levels"};
    private static final String[] HELP = {"Getting started", "Sign up, add a customer, then create and send your first invoice.",
            "Customers", "Customers sync to every device of the account. Balances come from open invoices and unapplied payments.",
            "Invoices", "Invoices, estimates and credits are numbered by the server when they are first synced.",
            "Payments", "Apply a payment to one or more invoices; the unapplied rest stays as a credit of the customer.",
            "Card payments", "Set up a Stripe or NMI gateway in Settings, then take card payments from the payment screen.",
            "Reports", "Sales, sales tax, payments and aging reports can be previewed as PDF or exported as CSV."};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Store store = new Store();
    private final Api api = new Api(store);

    private BackendServer(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException { return new BackendServer("127.0.0.1", port); }
    /** Starts on the given interface (e.g. "0.0.0.0" for a device on the LAN). */
    public static BackendServer start(int port, String bindHost) throws IOException { return new BackendServer(bindHost, port); }
    public int port() { return http.getAddress().getPort(); }
    /** The JSON endpoint, as the app's sync_url should name it. */
    public String apiUrl() { return "http://127.0.0.1:" + port() + "/api"; }
    public Store store() { return store; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** args[0] = port (0 = any free port); args[1] = bind address, default 127.0.0.1. */
    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("listening on " + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host); // links go back the way the client came
            if (method.equals("POST") && path.startsWith("/card-token/")) {
                ex.getResponseHeaders().set("Location", api.cardForm(path.substring("/card-token/".length()), query(body(ex)), base));
                send(ex, 302, TEXT, "");
            } else if (method.equals("POST") && path.equals("/v1/tokens")) { // Stripe's token call
                Map<String, Object> token = api.stripeToken(ex.getRequestHeaders().getFirst("Authorization"), query(body(ex)));
                send(ex, token.containsKey("error") ? 402 : 200, JSON, Json.write(token));
            } else if (method.equals("POST")) send(ex, 200, JSON, Json.write(api.handle(body(ex), base)));
            else if (method.equals("GET") || method.equals("HEAD")) page(ex, path.length() > 1 ? path.replaceAll("/+$", "") : path, query(ex.getRequestURI().getRawQuery()), base);
            else send(ex, 405, TEXT, "Method not allowed");
        } catch (Exception e) {
            send(ex, 500, TEXT, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void page(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        Account a = store.account(q.getOrDefault("DB_ID", "").matches("\\d{1,18}") ? Long.parseLong(q.get("DB_ID")) : -1);
        if (path.endsWith("/api") || path.endsWith("/status")) { // the app shows this text when a POST got no reply
            send(ex, 200, TEXT, "The Bridenor service is running, but it could not answer that request. Please try again.");
        } else if (path.equals("/share-text")) {
            long modified;
            String text;
            synchronized (store) { modified = store.shareModified; text = store.shareText; }
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
            long since = -1;
            try { since = ZonedDateTime.parse(ex.getRequestHeaders().getFirst("If-Modified-Since"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(); } catch (Exception ignored) { }
            send(ex, since >= modified ? 304 : 200, TEXT, since >= modified ? "" : text);
        } else if (path.equals("/feedback")) {
            send(ex, 200, JSON, Json.write(feedback(q)));
        } else if (path.equals("/help")) {
            int id = q.getOrDefault("help_id", "").matches("\\d{1,3}") ? Integer.parseInt(q.get("help_id")) : 0;
            StringBuilder b = new StringBuilder();
            if (id >= 1 && id <= HELP.length / 2) b.append("<p>").append(HELP[2 * id - 1]).append("</p><p><a href=\"/help\">All topics</a></p>");
            else for (int k = 0; k < HELP.length; k += 2) b.append("<p><a href=\"/help?help_id=").append(k / 2 + 1).append("\">").append(HELP[k]).append("</a></p>");
            send(ex, 200, HTML, html(id >= 1 && id <= HELP.length / 2 ? HELP[2 * id - 2] : "Help", b.toString()));
        } else if (path.startsWith("/product-preference") || path.startsWith("/payment-gateway")) {
            Store.Session s = store.session(q.get("SID"));
            if (a == null || s == null || s.db() != a.db()) send(ex, 403, HTML, html("Sign in again", "<p>The session is not valid.</p>"));
            else if (path.startsWith("/product-preference")) preferences(ex, a, path.endsWith("/save"), q, base);
            else gateways(ex, a, path.endsWith("/save"), q);
        } else if (path.equals("/upgrade")) {
            StringBuilder b = new StringBuilder("<p>Plans are changed by support (support@mail.example); this page only shows them.</p><table border=\"1\"><tr><th>Feature</th><th>")
                    .append(a == null ? "Paid plans" : "In your plan").append("</th></tr>");
            for (int k = 0; k < FEATURES.length; k += 2)
                b.append("<tr><td>").append(FEATURES[k + 1]).append("</td><td>").append(a == null || a.planFlag(FEATURES[k]) ? "yes" : "no").append("</td></tr>");
            b.append("</table>").append(a != null && a.planFlag("over_inv_limit") ? "<p>The invoice limit of your plan has been reached.</p>" : "");
            send(ex, 200, HTML, html(a == null ? "Plans" : "Plan of " + a.company, b.toString()));
        } else if (path.startsWith("/print-format/")) {
            Map<String, Object> f;
            synchronized (store) { f = a == null ? null : a.get("print_format", (long) num(path.substring("/print-format/".length()))); }
            if (f == null) send(ex, 404, HTML, html("Not found", "<p>No such print format.</p>"));
            else send(ex, 200, HTML, html(str(f, "name"), "<p>" + esc(str(f, "desc")) + ", " + esc(str(f, "size")) + ", for " + esc(str(f, "object")) + " documents.</p>"));
        } else if (path.equals("/doc")) {
            String pdf;
            synchronized (store) { pdf = a == null ? null : Reports.document(a, q.getOrDefault("obj", "INVH"), (long) num(q.get("id"))); }
            if (pdf == null) send(ex, 404, TEXT, "No such document");
            else send(ex, 200, "application/pdf", Base64.getDecoder().decode(pdf));
        } else if (path.equals("/redirect.php")) {
            send(ex, 200, TEXT, "Saved. Return to the app.");
        } else if (path.equals("/card-token/done")) {
            send(ex, 200, TEXT, q.containsKey("token-id") ? "Card accepted." : "Card refused: " + q.getOrDefault("error", "unknown"));
        } else if (path.equals("/")) {
            send(ex, 200, HTML, html("Bridenor backend stand-in", "<p>POST JSON to <code>" + base + "/api</code>.</p><ul><li><a href=\"/share-text\">/share-text</a></li>"
                    + "<li>/feedback?uid=&amp;surveyid=&amp;q=&amp;a=</li><li><a href=\"/help\">/help</a>?help_id=</li><li>/product-preference?DB_ID=&amp;SID=</li>"
                    + "<li>/payment-gateway?DB_ID=&amp;SID=&amp;referer=</li><li><a href=\"/upgrade\">/upgrade</a>?DB_ID=</li></ul>"));
        } else send(ex, 404, TEXT, "Not found: " + path);
    }

    private Map<String, Object> feedback(Map<String, String> q) {
        String uid = q.getOrDefault("uid", ""), vote = q.getOrDefault("a", "");
        if (!vote.matches("[12]") || uid.isEmpty()) return map("a", 400, "res_desc", "uid and a (1 = up, 2 = down) are required");
        synchronized (store) {
            store.feedback.add(map("uid", uid, "surveyid", q.getOrDefault("surveyid", ""), "q", q.getOrDefault("q", ""), "a", vote,
                    "detail", q.getOrDefault("detail", ""), "time", Store.stamp(System.currentTimeMillis())));
            return map("a", 200, "res_code", "OK", "id", String.valueOf(store.feedback.size()),
                    "up", store.feedback.stream().filter(f -> uid.equals(f.get("uid")) && "1".equals(f.get("a"))).count(),
                    "down", store.feedback.stream().filter(f -> uid.equals(f.get("uid")) && "2".equals(f.get("a"))).count());
        }
    }

    /** The product preference page; its save ends on …/redirect.php, which the app's WebView takes as "resync". */
    private void preferences(HttpExchange ex, Account a, boolean save, Map<String, String> q, String base) throws IOException {
        StringBuilder b = new StringBuilder("<form action=\"/product-preference/save\" method=\"get\">").append(hidden(q, "DB_ID", "SID"));
        synchronized (store) {
            if (save) {
                EDITABLE.stream().filter(q::containsKey).forEach(k -> a.prefs.put(k, q.get(k).trim()));
                a.ver++;
                a.sdDirty = true;
                ex.getResponseHeaders().set("Location", base + "/redirect.php");
                send(ex, 302, TEXT, "");
                return;
            }
            for (String k : EDITABLE) b.append("<p><label>").append(k).append(" <input name=\"").append(k).append("\" value=\"").append(esc(a.prefs.getOrDefault(k, ""))).append("\"></label></p>");
        }
        send(ex, 200, HTML, html("Preferences of " + a.company, b.append("<p><button type=\"submit\">Save</button></p></form>").toString()));
    }

    /** The payment gateway setup page; a save calls the app's Android.UpdateGateways() (which then sends yg). */
    private void gateways(HttpExchange ex, Account a, boolean save, Map<String, String> q) throws IOException {
        String code = q.getOrDefault("code", "").toUpperCase(), name = q.getOrDefault("name", "").trim();
        if (save && (name.isEmpty() || !List.of("STRIPE", "NMI").contains(code))) send(ex, 400, HTML, html("Gateway not saved", "<p>A name and the code STRIPE or NMI are required.</p>"));
        else if (save) {
            a.addGateway(name, code, q.getOrDefault("key", ""));
            send(ex, 200, HTML, html("Gateway saved", "<p>" + esc(name) + " (" + code + ") is ready.</p><script>if (window.Android) { Android.UpdateGateways(); }</script>"));
        } else {
            StringBuilder b = new StringBuilder("<table border=\"1\"><tr><th>Id</th><th>Name</th><th>Code</th></tr>");
            a.rows("gateway").forEach(g -> b.append("<tr><td>").append(g.get("id")).append("</td><td>").append(esc(str(g, "name"))).append("</td><td>").append(g.get("code")).append("</td></tr>"));
            b.append("</table><h2>Add a gateway</h2><form action=\"/payment-gateway/save\" method=\"get\">").append(hidden(q, "DB_ID", "SID", "referer"))
                    .append("<p><label>Name <input name=\"name\"></label></p><p><label>Code <select name=\"code\"><option>STRIPE</option><option>NMI</option></select></label></p>")
                    .append("<p><label>Publishable key <input name=\"key\"></label></p><p><button type=\"submit\">Save</button></p></form>");
            send(ex, 200, HTML, html("Payment gateways", b.toString()));
        }
    }

    private static String body(HttpExchange ex) throws IOException { return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static String hidden(Map<String, String> q, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) b.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.getOrDefault(k, ""))).append("\">");
        return b.toString();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException { send(ex, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || code == 304 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
    }
}
