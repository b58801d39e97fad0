package stubs.server;

import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

import static stubs.server.Json.*;

/**
 * In-memory state: accounts (one "db" each), sessions, and per account the rows the app syncs. Rows are
 * maps in the field names of the sync-down replies; "_t" is the last change (epoch ms), other "_" keys are
 * internal. Everything runs under the Store's lock.
 */
public final class Store {
    /** sys_pref flags that gate features in the app; all start at "0" and the server never turns one on itself. */
    public static final List<String> PLAN_FLAGS = List.of("enable_credit", "enable_refund", "enable_est", "enable_c_aging",
            "enable_statement", "enable_mob_print", "enable_reports", "enable_charts", "enable_reports_exp", "enable_sign",
            "enable_logo", "enable_m_comp", "enable_m_price", "over_inv_limit", "show_adds");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), API_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final ZoneId ZONE = ZoneId.systemDefault();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Map<String, Object>> cardForms = new HashMap<>(), cardTokens = new HashMap<>(); // tc nonce / token-id -> data
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    String shareText = "I send my invoices with Bridenor Invoices - try it: https://invoicing.example/get", baseUrl = "";
    long shareModified = System.currentTimeMillis() / 1000 * 1000, nextDb = 1001, nextUid = 1;

    record Session(String sid, String uid, long db, String did) { }

    /** Creates an account with one user, one company and default reference data (terms, taxes, payment methods…). */
    public synchronized Account addAccount(String userName, String password, String email, String company) {
        Account a = new Account(nextDb++, String.valueOf(nextUid++), userName, password, email == null ? "" : email,
                company == null || company.isBlank() ? userName : company);
        accounts.put(a.db, a);
        return a;
    }

    public synchronized Account account(long db) { return accounts.get(db); }
    public synchronized Account accountByUser(String user) { return accounts.values().stream().filter(a -> a.userName.equalsIgnoreCase(user)).findFirst().orElse(null); }

    public synchronized Account accountByEmail(String email) {
        return accounts.values().stream().filter(a -> !email.isBlank() && a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }
    /** Replaces the share text; its Last-Modified moves to now. */
    public synchronized void setShareText(String text) { shareText = text; shareModified = System.currentTimeMillis() / 1000 * 1000; }
    /** Feedback votes received on /feedback, oldest first. */
    public synchronized List<Map<String, Object>> feedback() { return new ArrayList<>(feedback); }
    synchronized Session login(Account a, String did) { Session s = new Session(token(16), a.uid, a.db, did); sessions.put(s.sid, s); return s; }
    synchronized Session session(String sid) { return sid == null ? null : sessions.get(sid); }
    String token(int bytes) { StringBuilder b = new StringBuilder(); for (int k = 0; k < bytes; k++) b.append(String.format("%02x", random.nextInt(256))); return b.toString(); }
    static String stamp(long millis) { return STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZONE)); }

    /** A sync stamp in ms; blank or unreadable means "from the beginning". */
    static long parseStamp(String s) {
        try { return LocalDateTime.parse(s.trim(), STAMP).atZone(ZONE).toInstant().toEpochMilli(); } catch (Exception e) { return Long.MIN_VALUE; }
    }

    /** An app date: MM/dd/yyyy (apiDateFormat), also M/d/yyyy and yyyy-MM-dd; null when unreadable. */
    static LocalDate date(String s) {
        for (String p : new String[]{"MM/dd/yyyy", "M/d/yyyy", "yyyy-MM-dd"})
            try { return LocalDate.parse(s.trim().split(" ")[0], DateTimeFormatter.ofPattern(p)); } catch (Exception ignored) { }
        return null;
    }

    static LocalDate today() { return LocalDate.now(ZONE); }
    static long id(Map<String, Object> row) { return lng(row, "id"); }
    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    /** One account ("db"): its user, sys_pref values (plan flags included) and synced rows. */
    public final class Account {
        final long db;
        final String uid, userName, email;
        String password, company, acct, oaId = "";
        final Map<String, String> prefs = new LinkedHashMap<>();
        final Map<String, Map<Long, Map<String, Object>>> tables = new HashMap<>();
        final Map<String, Long> localIds = new HashMap<>();        // "CUST:<temporary app id>" -> server id
        final List<Map<String, Object>> deletes = new ArrayList<>(), errorReports = new ArrayList<>(); // deletes: {obj, id, _t}
        final Map<String, Object> profile = new LinkedHashMap<>();
        final List<String> outbox = new ArrayList<>();
        final Map<String, Long> counters = new HashMap<>();
        long seq = 1;
        int ver = 1;
        boolean expired, sdDirty;

        Account(long db, String uid, String userName, String password, String email, String company) {
            this.db = db; this.uid = uid; this.userName = userName; this.password = password; this.email = email; this.company = company;
            acct = "acct" + db;
            long comp = add("company", map("name", company, "active", "1"));
            add("csr", map("name", userName, "sort", "0", "active", "1"));
            String[][] lookups = { // obj_code, desc, aux_number, aux_alpha, change ("n" = read-only)
                    {"TERMS", "Due on receipt", "0", "", "n"}, {"TERMS", "Net 15", "15", "", "y"}, {"TERMS", "Net 30", "30", "", "y"},
                    {"PRILE", "Standard", "", "", "n"}, {"PRILE", "Wholesale", "", "", "y"}, {"CAT", "General", "", "", "y"},
                    {"PAYM", "Cash", "", "A", "n"}, {"PAYM", "Check", "", "H", "y"}, {"PAYM", "Credit card", "", "R", "n"},
                    {"INVHS", "Open", "", "", "n"}, {"PAYMS", "Received", "", "", "n"}, {"CUSTS", "Active", "", "", "n"},
                    {"CUREF", "Web search", "", "", "y"}, {"DISC", "Ten percent", "10", "P", "y"}, {"TAX", "Sales tax", "8.25", "", "y"}};
            for (int k = 0; k < lookups.length; k++) {
                String[] l = lookups[k];
                add("lookup", map("obj_code", l[0], "desc", l[1], "sort", String.valueOf(k), "aux_number", l[2], "aux_alpha", l[3], "change", l[4]));
            }
            String[][] errors = {{"460", "The card was declined"}, {"401", "Your account has expired. Please contact support."},
                    {"402", "This device is not registered for the account."}, {"403", "Invalid login credentials"}, {"404", "Record not found"},
                    {"409", "This record cannot be changed"}, {"400", "The server could not process the request"}};
            for (String[] e : errors) t("error_code").put(Long.parseLong(e[0]), map("id", e[0], "Desc", e[1], "type", "E", "_t", 0L));
            for (String[] f : new String[][]{{"INVH", "Invoice classic"}, {"PAYH", "Receipt classic"}, {"STM", "Statement classic"}}) {
                long id = add("print_format", map("name", f[1], "desc", f[1] + " layout", "size", "Letter", "object", f[0]));
                get("print_format", id).put("url", "/print-format/" + id + "?DB_ID=" + db);
            }
            String[] groups = {"Customer", "Item", "Category", "Month"};
            for (int g = 0; g < groups.length; g++) add("report_group", map("object", "sales", "desc", groups[g], "sort", String.valueOf(g)));
            String[] p = {"def_cust_item", "0", "def_use_po", "O", "def_use_jobs", "0", "def_charge_tax", "1", "def_tax_id", String.valueOf(lookupId("TAX")),
                    "def_charge_ship", "0", "allow_disc", "1", "search_csr_inv", "0", "search_csr_pay", "0", "edit_item", "1", "def_sys_item", "0",
                    "def_comp_id", String.valueOf(comp), "def_sys_price", String.valueOf(lookupId("PRILE")), "currency", "USD", "date_format", "MM/dd/yyyy",
                    "job_cust_f1", "", "job_cust_f2", "", "job_cust_f3", "", "job_cust_f4", "", "job_cust_f5", "", "show_cost", "1", "edit_cost", "1",
                    "show_profit", "1", "def_po_label", "PO", "stm_post_send", "S", "home_msg", "", "def_gateway", "0"};
            for (int k = 0; k < p.length; k += 2) prefs.put(p[k], p[k + 1]);
            for (String f : PLAN_FLAGS) prefs.put(f, "0");
        }

        public long db() { return db; }
        public String userName() { return userName; }
        public String acct() { return acct; }
        /** A plan flag as sent in sys_pref ("1" = on). */
        public boolean planFlag(String flag) { synchronized (Store.this) { return "1".equals(prefs.get(flag)); } }

        /** Sets one of PLAN_FLAGS; the next sd carries it, and ni/np replies ask for an sd refresh (update_sd). */
        public void setPlanFlag(String flag, boolean on) {
            if (!PLAN_FLAGS.contains(flag)) throw new IllegalArgumentException("not a plan flag: " + flag);
            synchronized (Store.this) { prefs.put(flag, on ? "1" : "0"); sdDirty = true; }
        }

        /** All sys_pref values, live (change them under synchronized(store) while the server runs). */
        public Map<String, String> prefs() { return prefs; }
        /** An expired account gets a=401 on login and on every call. */
        public void setExpired(boolean expired) { synchronized (Store.this) { this.expired = expired; } }

        /** Adds a payment gateway (code STRIPE or NMI), as the setup page does; the first one becomes def_gateway. */
        public Map<String, Object> addGateway(String name, String code, String key) {
            synchronized (Store.this) {
                long id = add("gateway", map("comp_id", prefs.get("def_comp_id"), "name", name, "code", code, "sort", "0", "key", key == null ? "" : key));
                if ("0".equals(prefs.get("def_gateway"))) prefs.put("def_gateway", String.valueOf(id));
                ver++;
                return wire(get("gateway", id));
            }
        }

        /** Copies of one table's rows: customer, job, item, item_price, inv, pay, card, gateway, lookup, image, … */
        public List<Map<String, Object>> rows(String table) { synchronized (Store.this) { return t(table).values().stream().map(Json::wire).toList(); } }
        public List<Map<String, Object>> errorReports() { synchronized (Store.this) { return new ArrayList<>(errorReports); } }
        /** Stores a row as the app's requests would (customer {f_name, …}, inv {cust, trans_t, g_total, due_date, …}); returns its id. */
        public long addRow(String table, Map<String, Object> row) { synchronized (Store.this) { return add(table, new LinkedHashMap<>(row)); } }
        /** What the server "sent" (e-mail, fax, mail) for the account. */
        public List<String> outbox() { synchronized (Store.this) { return new ArrayList<>(outbox); } }
        Map<Long, Map<String, Object>> t(String name) { return tables.computeIfAbsent(name, k -> new LinkedHashMap<>()); }
        Map<String, Object> get(String table, long id) { return t(table).get(id); }
        /** Inserts a row under a new id (one sequence per account, so ids never clash between tables). */
        long add(String table, Map<String, Object> row) { long id = seq++; row.put("id", String.valueOf(id)); touch(row); t(table).put(id, row); return id; }
        void touch(Map<String, Object> row) { row.put("_t", System.currentTimeMillis()); }
        long next(String counter, long first) { long v = counters.getOrDefault(counter, first); counters.put(counter, v + 1); return v; }

        /** Server id for an id the app sent: a temporary ("_bb") id seen before maps to its server id. */
        long resolve(String kind, String appId) {
            Long mapped = localIds.get(kind + ":" + appId);
            return mapped != null ? mapped : appId.matches("\\d{1,18}") ? Long.parseLong(appId) : 0;
        }

        long lookupId(String objCode) { return t("lookup").values().stream().filter(r -> objCode.equals(r.get("obj_code"))).mapToLong(Store::id).findFirst().orElse(0); }

        void logDelete(String obj, long id, boolean on) {
            deletes.removeIf(d -> obj.equals(d.get("obj")) && String.valueOf(id).equals(d.get("id")));
            if (on) deletes.add(map("obj", obj, "id", String.valueOf(id), "_t", System.currentTimeMillis()));
        }

        String customerName(long custId) {
            Map<String, Object> c = get("customer", custId);
            String n = c == null ? "Customer " + custId : (str(c, "f_name") + " " + str(c, "l_name")).trim();
            return n.isEmpty() ? str(c, "comp") : n;
        }

        // ---- ledger: invoice "apl" and all balances are computed from the stored payments ----

        boolean live(Map<String, Object> row) { return !"1".equals(str(row, "del")) && !"1".equals(str(row, "void")); }

        @SuppressWarnings("unchecked")
        Map<Long, Double> apps(Map<String, Object> pay) { return (Map<Long, Double>) pay.computeIfAbsent("_apl", k -> new LinkedHashMap<Long, Double>()); }
        double invApplied(long inv) { return round(t("pay").values().stream().filter(this::live).mapToDouble(p -> apps(p).getOrDefault(inv, 0.0)).sum()); }
        double payApplied(Map<String, Object> pay) { return round(apps(pay).values().stream().mapToDouble(Double::doubleValue).sum()); }

        double refTotal(long payId) {
            return round(t("pay").values().stream().filter(p -> live(p) && "R".equals(str(p, "trans_t")) && lng(p, "ref_id") == payId).mapToDouble(p -> num(p, "amt")).sum());
        }

        double invBalance(Map<String, Object> inv) { return round(num(inv, "g_total") - invApplied(id(inv))); }

        /** Live documents of a type ("I", "C", "E") of one customer, or of all when cust is 0. */
        List<Map<String, Object>> invoices(long cust, String type) {
            return t("inv").values().stream().filter(i -> live(i) && type.equals(str(i, "trans_t")) && (cust == 0 || lng(i, "cust") == cust)).toList();
        }

        /** Open invoices minus open credits minus unapplied, unrefunded payments. */
        double custBalance(long cust) {
            double bal = invoices(cust, "I").stream().mapToDouble(this::invBalance).sum() - invoices(cust, "C").stream().mapToDouble(this::invBalance).sum();
            for (Map<String, Object> p : t("pay").values())
                if (live(p) && "P".equals(str(p, "trans_t")) && (cust == 0 || lng(p, "cust") == cust)) bal -= num(p, "amt") - payApplied(p) - refTotal(id(p));
            return round(bal);
        }

        /** Days past the due date (else the invoice date). */
        long daysPastDue(Map<String, Object> inv, LocalDate asOf) {
            LocalDate due = date(str(inv, "due_date")) != null ? date(str(inv, "due_date")) : date(str(inv, "date"));
            return due == null ? 0 : ChronoUnit.DAYS.between(due, asOf);
        }

        static int bucket(long days) { return days <= 30 ? 0 : days <= 60 ? 1 : days <= 90 ? 2 : days <= 120 ? 3 : 4; }

        /** Open invoice balances in the buckets 0-30, 31-60, 61-90, 91-120, over 120 days past due. */
        double[] aging(long cust, LocalDate asOf) {
            double[] b = new double[5];
            for (Map<String, Object> i : invoices(cust, "I")) if (invBalance(i) > 0.004) b[bucket(daysPastDue(i, asOf))] += invBalance(i);
            for (int k = 0; k < 5; k++) b[k] = round(b[k]);
            return b;
        }
    }
}
