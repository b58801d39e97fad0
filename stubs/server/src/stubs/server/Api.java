/*
 * Runs one JSON endpoint over a shared Store. A request body is an object whose first
 * object-valued key is the request code. handle locks the store and dispatches on that code; a
 * Fail becomes the reply's a, res_code and res_desc. Codes in NO_SESSION run without a session,
 * and every other code must first pass session()'s sid, uid, db, device and expiry checks. Writes
 * go through upsert, which keys new rows by the app's temporary id, and through touch, which
 * stamps rows so the sync-down codes return rows changed since the app's last stamp. Card charges
 * run in order: tc issues a form nonce, cardForm or stripeToken turns the posted card into a
 * token, and cc consumes that token and records the payment through payment().
 */
package stubs.server;

import java.time.LocalDate;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

import stubs.server.Store.Account;

import static stubs.server.Json.*;
import static stubs.server.Store.*;

/** The JSON endpoint: one handler per request code ({"<code>": {fields…, uid, did, sid, db}}). */
final class Api {
    private static final Set<String> NO_SESSION = Set.of("lo", "sg", "ve", "il", "ar");
    private static final List<String> CUST_FIELDS = fields("title f_name l_name comp add_no add_st add2 city state zip country work home mobile fax email1 "
            + "email2 stat active send_inv send_rcpt send_stmnt send_email send_email_add send_mail send_fax send_fax_no csr referred price_l terms cr_lmt "
            + "tax_exempt tax_no def_item use_job use_po def_comp_id note send_stm_post"),
            JOB_FIELDS = fields("name active adr city state country zip tel email cust_f1 cust_f2 cust_f3 cust_f4 cust_f5 qb_name"),
            INV_FIELDS = fields("trans_t csr status void date po_no disc_id disc_t disc_v taxable tax_rate tax_tot ship total g_total note comp due_date terms"),
            PAY_FIELDS = fields("date amt method ref_no chk_date cc_exp cc_name cc_add_no cc_zip note trans_t void comp csr status"),
            LINE_FIELDS = fields("line item_name item_desc qty price taxable cost"),
            INDUSTRIES = List.of("Construction", "Cleaning services", "Landscaping", "Plumbing", "Electrical", "Consulting", "Retail", "Wholesale", "Transport", "Catering");
    private final Store store;

    Api(Store store) { this.store = store; }
    private static List<String> fields(String names) { return List.of(names.split(" ")); }

    /** A refusal: reply a = code, with res_code and res_desc. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String resCode;
        Fail(int code, String resCode, String desc) { super(desc); this.code = code; this.resCode = resCode; }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> handle(String body, String baseUrl) {
        Object parsed;
        try { parsed = Json.parse(body); } catch (RuntimeException e) { return map("a", 400, "res_desc", "Request is not JSON: " + e.getMessage()); }
        String code = parsed instanceof Map<?, ?> m ? m.entrySet().stream().filter(e -> e.getValue() instanceof Map)
                .map(e -> e.getKey().toString()).findFirst().orElse(null) : null;
        if (code == null) return map("a", 400, "res_desc", "Expected {\"<code>\": {…}}");
        Map<String, Object> outer = (Map<String, Object>) parsed, out = map("a", 200, "method", code);
        synchronized (store) {
            store.baseUrl = baseUrl;
            try { out.putAll(dispatch(code, obj(outer, code), outer)); } catch (Fail f) { out.putAll(map("a", f.code, "res_code", f.resCode, "res_desc", f.getMessage())); }
        }
        return out;
    }

    private Map<String, Object> dispatch(String code, Map<String, Object> r, Map<String, Object> outer) {
        if (NO_SESSION.contains(code)) return switch (code) {
            case "lo" -> login(r);
            case "sg" -> signup(r);
            case "ve" -> verifyEmail(r);
            case "il" -> map("Industry", INDUSTRIES.stream().map(n -> map("id", String.valueOf(INDUSTRIES.indexOf(n) + 1), "desc", n)).toList());
            default -> { // ar: install referrer, kept when a session comes with it
                Session s = store.session(str(r, "sid"));
                if (s != null) store.account(s.db()).profile.put("referrer", str(r, "url"));
                yield map("res_code", "OK");
            }
        };
        Account a = session(r);
        return switch (code) {
            case "pi" -> { a.profile.put("apid", str(r, "apid")); yield map("res_code", "OK"); }
            case "sd" -> staticData(a, r, "1".equals(str(outer, "pref_only")));
            case "yi", "yp", "yc", "yt", "yr", "yd" -> syncDown(a, code, r);
            case "yg" -> map("payment_gateway", a.rows("gateway"));
            case "ec", "je" -> record(a, r, code.equals("je"));
            case "jl" -> map("jobs", a.t("job").values().stream().filter(j -> !"1".equals(str(j, "del")) && lng(j, "cust_id") == a.resolve("CUST", str(r, "cust_id")))
                    .map(Json::wire).toList());
            case "ni", "ei" -> invoice(a, r, code.equals("ni"));
            case "np", "ep" -> payment(a, r, code.equals("np"), 0);
            case "nt", "et" -> item(a, r, code.equals("nt"));
            case "od" -> deleteObject(a, r);
            case "sl" -> map("det", a.t("item").values().stream().filter(i -> !"1".equals(str(i, "del")))
                    .map(i -> map("item_id", i.get("id"), "qty", String.valueOf(lng(i, "_qty")))).toList());
            case "sa" -> inventory(a, r);
            case "ba" -> balances(a, r);
            case "si" -> map("inv_h", search(a, "inv", r, "g_total", i -> true).stream().map(i -> invRow(a, i)).toList());
            case "sp" -> map("payh", search(a, "pay", r, "amt", p -> str(r, "inv_no").isEmpty() || a.apps(p).keySet().stream()
                    .anyMatch(i -> a.get("inv", i) != null && str(r, "inv_no").equals(str(a.get("inv", i), "inv_no")))).stream().map(p -> payRow(a, p)).toList());
            case "dp" -> paymentDetail(a, must(a, "pay", "PAYH", str(r, "pay_id")));
            case "di" -> invoiceDetail(a, must(a, "inv", "INVH", str(r, "inv_id")));
            case "ci" -> copyInvoice(a, r);
            case "ap" -> openInvoices(a, r);
            case "tl" -> map("det", lookups(a, str(r, "obj_code")).stream().map(Json::wire).toList());
            case "te" -> editLookup(a, r);
            case "ts" -> reorder(a, r);
            case "ss" -> statement(a, r);
            case "gm" -> a.t("image").values().stream().filter(i -> str(r, "obj_code").equals(i.get("obj")) && !"1".equals(i.get("del"))
                    && String.valueOf(a.resolve(str(r, "obj_code"), str(r, "obj_id"))).equals(i.get("obj_id")))
                    .map(i -> map("img_64", i.get("img_64"), "img_id", i.get("id"))).findFirst().orElse(map("img_64", "", "img_id", ""));
            case "cb" -> Reports.chart(a, r);
            case "rs", "rt", "rp", "ra" -> Reports.report(a, code, r);
            case "tc" -> tokenize(a, r);
            case "cc" -> "R".equals(str(r, "type")) ? refund(a, r) : charge(a, r);
            case "rc" -> refund(a, r);
            case "qe" -> {
                a.errorReports.add(map("que_id", str(r, "que_id"), "org_req", str(r, "org_req"), "org_res", str(r, "org_res"), "error", str(r, "error"),
                        "time", stamp(System.currentTimeMillis())));
                yield map("res_code", "OK", "id", String.valueOf(a.errorReports.size()));
            }
            default -> throw new Fail(400, "UNKNOWN", "Unknown request code " + code);
        };
    }

    private Account session(Map<String, Object> r) {
        Session s = store.session(str(r, "sid"));
        if (s == null || !s.uid().equals(str(r, "uid")) || !String.valueOf(s.db()).equals(str(r, "db"))) throw new Fail(403, "INVALID", "Invalid login credentials");
        if (!s.did().isEmpty() && !str(r, "did").isEmpty() && !s.did().equals(str(r, "did"))) throw new Fail(402, "DEVICE", "Device not registered");
        Account a = store.account(s.db());
        if (a.expired) throw new Fail(401, "EXPIRED", "Account expired");
        return a;
    }

    // ---------------------------------------------------------------- login, signup

    private Map<String, Object> login(Map<String, Object> r) {
        String u = str(r, "u"), email = str(r, "oa_email"), oaId = str(r, "oa_id");
        Account a;
        if (!u.isEmpty()) {
            a = store.accountByUser(u);
            if (a == null || !a.password.equals(text(r.get("p"))) || (!str(r, "ac").isEmpty() && !str(r, "ac").equalsIgnoreCase(a.acct)))
                throw new Fail(403, "INVALID", "Invalid login credentials");
        } else if (!oaId.isEmpty() || !email.isEmpty()) {
            a = store.accounts().stream().filter(x -> !x.oaId.isEmpty() && x.oaId.equals(oaId)).findFirst().orElse(store.accountByEmail(email));
            // a 200 without uid is what the login screen reads as "no account yet: sign up first"
            if (a == null) return map("res_code", "NO_ACCT", "res_desc", "No account uses " + email + " yet", "oa_email", email);
            if (a.oaId.isEmpty()) a.oaId = oaId;
        } else throw new Fail(403, "INVALID", "Invalid login credentials");
        if (a.expired) throw new Fail(401, "EXPIRED", "Account expired");
        Session s = store.login(a, str(r, "d"));
        if (!str(r, "apid").isEmpty()) a.profile.put("apid", str(r, "apid"));
        return map("res_code", "OK", "uid", a.uid, "sid", s.sid(), "db", String.valueOf(a.db), "ver", String.valueOf(a.ver), "acct", a.acct,
                "u", a.userName, "em", a.email, "co", a.company);
    }

    private Map<String, Object> signup(Map<String, Object> r) {
        boolean social = !str(r, "oa_id").isEmpty();
        String em = str(r, "em"), u = social && str(r, "u").isEmpty() ? em : str(r, "u"), p = text(r.get("p"));
        if (!em.contains("@") || u.isEmpty() || (!social && p.isEmpty())) return map("res_code", "MISSING", "res_desc", "A valid e-mail, a user name and a password are required");
        if (store.accountByEmail(em) != null) return map("res_code", "DUP_EMAIL", "res_desc", "An account already uses " + em);
        if (store.accountByUser(u) != null) return map("res_code", "DUP_USER", "res_desc", "The user name " + u + " is taken");
        Account a = store.addAccount(u, social ? store.token(12) : p, em, str(r, "co"));
        a.oaId = str(r, "oa_id");
        for (String k : List.of("fn", "ln", "tel", "ind", "inds", "emp", "ref", "loc", "os", "did", "oa_prov")) a.profile.put(k, str(r, k));
        return map("res_code", "OK", "acct", a.acct, "db", String.valueOf(a.db), "res_desc", "Account " + a.acct + " created for " + a.company);
    }

    private Map<String, Object> verifyEmail(Map<String, Object> r) {
        String em = str(r, "em");
        Account a = store.accountByEmail(em);
        if (a == null) return map("res_code", "OK", "res_desc", em + " is free to use");
        if (!"1".equals(str(r, "send_acct"))) return map("res_code", "DUP_EMAIL", "res_desc", em + " is already registered. Send the account details to it?");
        a.outbox.add("e-mail to " + em + ": your account is " + a.acct + ", user name " + a.userName);
        return map("res_code", "DUP_EMAIL_SENT", "res_desc", "The account details were sent to " + em);
    }

    // ---------------------------------------------------------------- sync down

    /** Rows changed at or after the stamp (seconds, inclusive: rows of the stamp's own second come again). */
    private List<Map<String, Object>> changed(Account a, String table, String stamp, Function<Map<String, Object>, Map<String, Object>> f) {
        long since = parseStamp(stamp);
        return a.t(table).values().stream().filter(row -> (Long) row.get("_t") >= since).map(f).toList();
    }

    List<Map<String, Object>> lookups(Account a, String objCode) {
        return a.t("lookup").values().stream().filter(l -> objCode.equals(l.get("obj_code")))
                .sorted(Comparator.comparingDouble((Map<String, Object> l) -> num(l, "sort")).thenComparingLong(Store::id)).toList();
    }

    /** Lookup rows renamed for sd: keys are pairs (sd name, stored name). */
    private List<Map<String, Object>> lookupRows(Account a, String objCode, String... keys) {
        return lookups(a, objCode).stream().map(l -> {
            Map<String, Object> m = map("id", l.get("id"));
            for (int k = 0; k + 1 < keys.length; k += 2) m.put(keys[k], l.get(keys[k + 1]));
            return m;
        }).toList();
    }

    Map<String, Object> sysPref(Account a) {
        Map<String, Object> p = new LinkedHashMap<>(a.prefs);
        long off = PLAN_FLAGS.stream().filter(f -> !f.equals("over_inv_limit") && !f.equals("show_adds") && !a.planFlag(f)).count();
        if (str(p, "home_msg").isEmpty()) p.put("home_msg", off == 0 ? "Welcome back, " + a.company + "."
                : "<b>" + a.company + "</b>: " + off + " features are not in your plan.<link>" + store.baseUrl + "/upgrade?DB_ID=" + a.db);
        return p;
    }

    private Map<String, Object> staticData(Account a, Map<String, Object> r, boolean prefOnly) {
        a.sdDirty = false;
        if (prefOnly) return map("sys_pref", List.of(sysPref(a)));
        Function<String, String> since = k -> "1".equals(str(r, "full")) ? "" : str(r, k);
        Map<String, Object> s = map("ver", String.valueOf(a.ver), "customer", changed(a, "customer", since.apply("cust_date_s"), Json::wire),
                "item", changed(a, "item", since.apply("item_date_s"), Json::wire), "item_price", changed(a, "item_price", since.apply("item_price_date_s"), Json::wire),
                "job", changed(a, "job", since.apply("jobs_date_s"), this::jobRow), "c_card", changed(a, "card", since.apply("c_card_date_s"), Json::wire),
                "delete", a.deletes.stream().filter(d -> (Long) d.get("_t") >= parseStamp(since.apply("del_date_s"))).map(Json::wire).toList(),
                "price_l", lookupRows(a, "PRILE", "Desc", "desc", "sort", "sort"), "error_code", a.rows("error_code"),
                "disc", lookupRows(a, "DISC", "Desc", "desc", "amt_pct", "aux_alpha", "val", "aux_number", "sort", "sort"), "csr", a.rows("csr"),
                "referred", lookupRows(a, "CUREF", "Desc", "desc", "sort", "sort"), "term", lookupRows(a, "TERMS", "Desc", "desc", "sort", "sort", "days", "aux_number"),
                "payment_methods", lookupRows(a, "PAYM", "desc", "desc", "type", "aux_alpha", "sort", "sort"),
                "category", lookupRows(a, "CAT", "Desc", "desc", "sort", "sort"), "tax", lookupRows(a, "TAX", "rate", "aux_number", "Desc", "desc", "sort", "sort"),
                "sys_pref", List.of(sysPref(a)), "company", a.rows("company"), "report_group", a.rows("report_group"), "payment_gateway", a.rows("gateway"),
                "print_format", a.rows("print_format").stream().map(f -> { f.put("url", store.baseUrl + f.get("url")); return f; }).toList());
        List<Map<String, Object>> status = new ArrayList<>();
        for (String[] st : new String[][]{{"INVHS", "INVH"}, {"PAYMS", "PAYH"}, {"CUSTS", "CUST"}})
            lookupRows(a, st[0], "desc", "desc", "sort", "sort").forEach(l -> { l.put("l_code", st[1]); status.add(l); });
        s.put("status", status);
        String now = stamp(System.currentTimeMillis());
        for (String k : List.of("item_date_s", "item_price_date_s", "cust_date_s", "jobs_date_s", "del_date_s", "c_card_date_s")) s.put(k, now);
        return map("static", s);
    }

    private Map<String, Object> jobRow(Map<String, Object> j) { return map("id", j.get("id"), "cust_id", j.get("cust_id"), "Desc", str(j, "name"), "active", str(j, "active"), "del", str(j, "del")); }

    Map<String, Object> invRow(Account a, Map<String, Object> inv) { Map<String, Object> m = wire(inv); m.put("apl", a.invApplied(id(inv))); return m; }

    Map<String, Object> payRow(Account a, Map<String, Object> p) { Map<String, Object> m = wire(p); m.putAll(map("apl", a.payApplied(p), "ref_tot", a.refTotal(id(p)))); return m; }

    private Map<String, Object> syncDown(Account a, String code, Map<String, Object> r) {
        String stamp = "1".equals(str(r, "full")) ? "" : str(r, "date"), now = stamp(System.currentTimeMillis());
        Predicate<Map<String, Object>> keep = row -> !stamp.isEmpty() || !"1".equals(str(row, "del")); // a full sync skips deleted documents
        Map<String, Object> out = map("time_s", now);
        switch (code) {
            case "yi" -> {
                out.put("inv_h", changed(a, "inv", stamp, i -> i).stream().filter(keep).map(i -> invRow(a, i)).toList());
                if (r.containsKey("item_date_s")) { // syncInvoicesLatest also asks for the reference rows
                    out.putAll(map("item", changed(a, "item", str(r, "item_date_s"), Json::wire), "item_price", changed(a, "item_price", str(r, "item_price_date_s"), Json::wire),
                            "customer", changed(a, "customer", str(r, "cust_date_s"), Json::wire), "job", changed(a, "job", str(r, "jobs_date_s"), this::jobRow)));
                    for (String k : List.of("item_date_s", "item_price_date_s", "cust_date_s", "jobs_date_s")) out.put(k, now);
                }
            }
            case "yp" -> out.put("payh", changed(a, "pay", stamp, p -> p).stream().filter(keep).map(p -> payRow(a, p)).toList());
            case "yc" -> out.put("customer", changed(a, "customer", stamp, Json::wire));
            case "yt" -> out.put("item", changed(a, "item", stamp, Json::wire));
            case "yr" -> out.put("item_price", changed(a, "item_price", stamp, Json::wire));
            default -> out.put("delete", a.deletes.stream().filter(d -> (Long) d.get("_t") >= parseStamp(stamp)).map(Json::wire).toList());
        }
        return out;
    }

    // ---------------------------------------------------------------- sync up (queued requests)

    private static String first(String... values) { return Arrays.stream(values).filter(v -> v != null && !v.isEmpty()).findFirst().orElse(""); }

    /** The row an app id names (a server id or a temporary id seen before), else a 404. */
    Map<String, Object> must(Account a, String table, String kind, String appId) {
        Map<String, Object> row = a.get(table, a.resolve(kind, appId));
        if (row == null) throw new Fail(404, "NOT_FOUND", kind + " " + appId + " not found");
        return row;
    }

    /** New rows are keyed by the app's temporary id, so a queued request sent twice updates the same row. */
    private long upsert(Account a, String table, String kind, String appId, String tempId, boolean isNew, Map<String, Object> fresh) {
        if (!isNew) return id(must(a, table, kind, appId));
        Long known = a.localIds.get(kind + ":" + tempId);
        if (known != null && a.get(table, known) != null) return known;
        long id = a.add(table, fresh);
        if (!tempId.isEmpty() && !tempId.equals("0")) a.localIds.put(kind + ":" + tempId, id);
        return id;
    }

    private static void copy(Map<String, Object> from, Map<String, Object> to, List<String> keys) {
        for (String k : keys) if (from.containsKey(k) && !(from.get(k) instanceof Map || from.get(k) instanceof List)) to.put(k, text(from.get(k)));
    }

    private static Map<String, Object> inner(Map<String, Object> r, String... keys) { return Arrays.stream(keys).map(k -> obj(r, k)).filter(Objects::nonNull).findFirst().orElse(r); }

    /** ec and je: a customer {"customer": {cust_id ("0" = new), cust_id_bb, …}} or a job {"jobs": {jobs_id ("" = new), jobs_id_bb, cust_id, …}}. */
    private Map<String, Object> record(Account a, Map<String, Object> r, boolean job) {
        Map<String, Object> c = new LinkedHashMap<>(inner(r, job ? "jobs" : "customer"));
        String key = job ? "jobs_id" : "cust_id", appId = str(c, key), bb = str(c, key + "_bb");
        long cust = job ? id(must(a, "customer", "CUST", str(c, "cust_id"))) : 0;
        long id = upsert(a, job ? "job" : "customer", job ? "JOBS" : "CUST", appId, bb, appId.isEmpty() || appId.equals("0"), map("active", "1", "del", "0"));
        Map<String, Object> row = a.get(job ? "job" : "customer", id);
        if (!appId.isEmpty() && !appId.equals("0") && "1".equals(str(row, "del"))) throw new Fail(409, "DELETED", (job ? "Job " : "Customer ") + appId + " is deleted");
        for (String[] ren : new String[][]{{"adr_no", "add_no"}, {"adr_st", "add_st"}, {"adr2", "add2"}}) if (!job && c.containsKey(ren[0])) c.put(ren[1], c.get(ren[0]));
        copy(c, row, job ? JOB_FIELDS : CUST_FIELDS);
        if (job) row.put("cust_id", String.valueOf(cust));
        a.touch(row);
        return map(key, String.valueOf(id), key + "_bb", bb.isEmpty() ? appId : bb);
    }

    /** "Sends" a document as the send_* fields ask; email_stat S when something went out, else N. */
    private String send(Account a, Map<String, Object> m, String what) {
        int before = a.outbox.size();
        if ("1".equals(str(m, "send_email")) && !str(m, "send_email_add").isEmpty()) a.outbox.add("e-mail to " + str(m, "send_email_add") + ": " + what);
        if ("1".equals(str(m, "send_fax")) && !str(m, "send_fax_no").isEmpty()) a.outbox.add("fax to " + str(m, "send_fax_no") + ": " + what);
        if ("1".equals(str(m, "send_mail"))) a.outbox.add("mail: " + what);
        return a.outbox.size() > before ? "S" : "N";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> invoice(Account a, Map<String, Object> r, boolean isNew) {
        Map<String, Object> h = inner(r, "inv_h");
        String appId = first(str(h, "invh_id"), str(h, "id"), str(r, "inv_id")), bb = first(str(h, "invh_id_bb"), isNew ? appId : "");
        Map<String, Object> old = isNew ? null : must(a, "inv", "INVH", appId);
        long cust = id(must(a, "customer", "CUST", first(str(h, "cust"), str(r, "cust"), str(old, "cust"))));
        long id = upsert(a, "inv", "INVH", appId, bb, isNew, map("void", "0", "del", "0", "email_stat", "N"));
        Map<String, Object> row = a.get("inv", id);
        copy(h, row, INV_FIELDS);
        row.put("cust", String.valueOf(cust));
        if (h.containsKey("job")) row.put("job", String.valueOf(a.resolve("JOBS", str(h, "job"))));
        if (str(row, "trans_t").isEmpty()) row.put("trans_t", "I");
        if (str(row, "date").isEmpty()) row.put("date", API_DATE.format(today()));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) row.computeIfAbsent("_lines", k -> new ArrayList<Map<String, Object>>());
        for (Map<String, Object> d : arr(h, "inv_d").isEmpty() ? arr(r, "inv_d") : arr(h, "inv_d")) {
            Map<String, Object> line = lines.stream().filter(l -> str(l, "id").equals(str(d, "id"))).findFirst().orElse(null);
            if ("D".equals(str(d, "action"))) { lines.remove(line); continue; }
            if (line == null) lines.add(line = map("id", str(d, "id").isEmpty() ? String.valueOf(a.seq++) : str(d, "id")));
            copy(d, line, LINE_FIELDS);
            if (d.containsKey("item")) line.put("item", String.valueOf(a.resolve("ITEM", str(d, "item"))));
        }
        if (!h.containsKey("g_total")) Reports.totals(a, row);
        Map<String, Object> term = a.get("lookup", lng(row, "terms"));
        if (str(row, "due_date").isEmpty() && "I".equals(str(row, "trans_t")) && term != null && date(str(row, "date")) != null)
            row.put("due_date", API_DATE.format(date(str(row, "date")).plusDays(lng(term, "aux_number"))));
        if (isNew && str(row, "inv_no").isEmpty()) row.put("inv_no", String.valueOf(a.next("inv_no:" + str(row, "trans_t"), 1001)));
        if (!str(h, "img").isEmpty()) saveImage(a, "INVH", id, str(h, "img"));
        String stat = send(a, h.containsKey("send_email") || h.containsKey("send_mail") || h.containsKey("send_fax") ? h : r,
                docName(row) + " for " + a.customerName(cust) + ", total " + money(num(row, "g_total")));
        if (stat.equals("S") || isNew) row.put("email_stat", stat);
        a.touch(row);
        Map<String, Object> out = map("invh_id", String.valueOf(id), "invh_id_bb", bb.isEmpty() ? appId : bb, "inv_no", str(row, "inv_no"),
                "email_stat", str(row, "email_stat"), "update_sd", a.sdDirty ? "1" : "0");
        Map<String, Object> pay = obj(h, "payh") != null ? obj(h, "payh") : obj(r, "payh");
        if (pay != null && num(pay, "amt") > 0) {
            Map<String, Object> p = payment(a, map("payh", new LinkedHashMap<>(pay), "cust", String.valueOf(cust)), true, id);
            out.put("payh", map("payh_id", p.get("payh_id"), "payh_id_bb", p.get("payh_id_bb"), "pay_no", p.get("pay_no")));
        }
        if ("1".equals(first(str(h, "print"), str(r, "print"), str(r, "share")))) printed(a, out, "INVH", id);
        return out;
    }

    static String docName(Map<String, Object> inv) { return Map.of("E", "Estimate #", "C", "Credit #").getOrDefault(str(inv, "trans_t"), "Invoice #") + str(inv, "inv_no"); }

    /** print=1 on ni/ei/np: the document as base64 PDF, and print_url serving the same PDF. */
    private void printed(Account a, Map<String, Object> out, String obj, long id) {
        out.putAll(map("base64", Reports.document(a, obj, id), "print_url", store.baseUrl + "/doc?DB_ID=" + a.db + "&obj=" + obj + "&id=" + id));
    }

    /** np/ep; also the payment inside ni/ei and card charges. applyTo != 0 applies the whole amount to that invoice. */
    Map<String, Object> payment(Account a, Map<String, Object> r, boolean isNew, long applyTo) {
        Map<String, Object> p = inner(r, "payh", "pay_h");
        String appId = first(str(p, "payh_id"), str(p, "pay_id"), str(p, "id")), bb = first(str(p, "payh_id_bb"), isNew ? appId : "");
        Map<String, Object> old = isNew ? null : must(a, "pay", "PAYH", appId);
        long cust = id(must(a, "customer", "CUST", first(str(p, "cust"), str(r, "cust"), str(old, "cust"))));
        List<Map<String, Object>> given = List.of(p, r).stream().flatMap(m -> List.of("payd", "pay_d", "inv_apl").stream().filter(k -> m.get(k) instanceof List)
                .map(k -> arr(m, k))).findFirst().orElse(null);
        double amount = p.containsKey("amt") || old == null ? num(p, "amt") : num(old, "amt");
        Map<Long, Double> next = given == null && applyTo != 0 ? new LinkedHashMap<>(Map.of(applyTo, round(amount))) : given == null ? null : new LinkedHashMap<>();
        for (Map<String, Object> d : given == null ? List.<Map<String, Object>>of() : given) {
            long inv = id(must(a, "inv", "INVH", first(str(d, "inv_id"), str(d, "invh_id"), str(d, "id"))));
            double amt = num(first(str(d, "apl"), str(d, "pay_amt"), str(d, "inv_apl"), str(d, "amt")));
            if (amt != 0) next.merge(inv, round(amt), Double::sum);
        }
        Map<Long, Double> check = next != null ? next : old != null ? a.apps(old) : Map.of();
        if (check.values().stream().mapToDouble(Double::doubleValue).sum() > amount + 0.004)
            throw new Fail(400, "OVER_APPLIED", "Applied amounts exceed the payment amount " + money(amount));
        long id = upsert(a, "pay", "PAYH", appId, bb, isNew, map("void", "0", "del", "0", "trans_t", "P", "email_stat", "N"));
        Map<String, Object> row = a.get("pay", id);
        Set<Long> touched = new HashSet<>(a.apps(row).keySet());
        copy(p, row, PAY_FIELDS);
        row.put("cust", String.valueOf(cust));
        String cc = str(p, "cc_no").replaceAll("\\D", "");
        if (!cc.isEmpty()) row.put("cc_no", "XXXX" + cc.substring(Math.max(0, cc.length() - 4)));
        if (str(row, "date").isEmpty()) row.put("date", API_DATE.format(today()));
        if (next != null) { a.apps(row).clear(); a.apps(row).putAll(next); }
        if (isNew && str(row, "pay_no").isEmpty()) row.put("pay_no", String.valueOf(a.next("pay_no:" + str(row, "trans_t"), 1)));
        touched.addAll(a.apps(row).keySet());
        touched.stream().map(i -> a.get("inv", i)).filter(Objects::nonNull).forEach(a::touch); // their "apl" changed
        String stat = send(a, p, "Receipt #" + str(row, "pay_no") + " for " + a.customerName(cust) + ", " + money(num(row, "amt")));
        if (stat.equals("S") || isNew) row.put("email_stat", stat);
        a.touch(row);
        Map<String, Object> out = map("payh_id", String.valueOf(id), "payh_id_bb", bb.isEmpty() ? appId : bb, "pay_no", str(row, "pay_no"),
                "email_stat", str(row, "email_stat"), "apl", a.payApplied(row), "update_sd", a.sdDirty ? "1" : "0");
        if ("1".equals(first(str(p, "print"), str(r, "print")))) printed(a, out, "PAYH", id);
        return out;
    }

    private Map<String, Object> item(Account a, Map<String, Object> r, boolean isNew) {
        Map<String, Object> it = inner(r, "item");
        String appId = str(it, "item_id"), bb = first(str(it, "item_id_bb"), isNew ? appId : "");
        long id = upsert(a, "item", "ITEM", appId, bb, isNew, map("active", "1", "del", "0", "tax", "0", "cat", "0", "cost", "0"));
        Map<String, Object> row = a.get("item", id);
        copy(it, row, List.of("item_c", "tax", "active", "cost"));
        if (it.containsKey("desc")) row.put("Desc", str(it, "desc"));
        if (it.containsKey("cat")) row.put("cat", String.valueOf(a.resolve("CAT", str(it, "cat"))));
        a.touch(row);
        List<Map<String, Object>> prices = new ArrayList<>();
        for (Map<String, Object> p : arr(it, "item_price").isEmpty() ? arr(r, "item_price") : arr(it, "item_price")) {
            String pid = str(p, "price_id"), action = first(str(p, "action"), isNew || pid.isEmpty() ? "A" : "U");
            long serverId = upsert(a, "item_price", "ITPR", pid, pid, action.equals("A"), map());
            prices.add(map("action", action, "price_id", String.valueOf(serverId), "price_id_bb", pid));
            if (action.equals("D")) { a.t("item_price").remove(serverId); a.logDelete("ITPR", serverId, true); continue; }
            Map<String, Object> pr = a.get("item_price", serverId);
            pr.put("item_id", String.valueOf(id));
            if (p.containsKey("price_l_id")) pr.put("price_l_id", String.valueOf(a.resolve("PRILE", str(p, "price_l_id"))));
            pr.putIfAbsent("price_l_id", a.prefs.get("def_sys_price"));
            if (p.containsKey("price") || !pr.containsKey("price")) pr.put("price", round(num(p, "price")));
            a.touch(pr);
        }
        return map("item_id", String.valueOf(id), "item_id_bb", bb.isEmpty() ? appId : bb, "price", prices);
    }

    /** sa: det [{item_id, qty}] adds each quantity (an adjustment, negative to take out) to the item's stock; replies the new stock. */
    private Map<String, Object> inventory(Account a, Map<String, Object> r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : arr(r, "det")) {
            Map<String, Object> item = must(a, "item", "ITEM", str(d, "item_id"));
            item.put("_qty", lng(item, "_qty") + lng(d, "qty"));
            out.add(map("item_id", item.get("id"), "qty", String.valueOf(lng(item, "_qty"))));
        }
        return map("res_code", "OK", "det", out);
    }

    private Map<String, Object> deleteObject(Account a, Map<String, Object> r) {
        String obj = str(r, "obj_code"), appId = str(r, "obj_id");
        boolean undo = "U".equalsIgnoreCase(str(r, "type"));
        String table = Map.of("CUST", "customer", "JOBS", "job", "INVH", "inv", "PAYH", "pay", "ITEM", "item", "IMAG", "image").get(obj);
        if (table == null) throw new Fail(400, "BAD_OBJECT", "Unknown obj_code " + obj);
        Map<String, Object> row = a.get(table, a.resolve(obj, appId));
        if (row == null) return map("res_code", "NOT_FOUND", "res_desc", obj + " " + appId + " not found", "obj_code", obj, "obj_id", appId);
        row.put("del", undo ? "0" : "1");
        a.touch(row);
        if (obj.equals("CUST") || obj.equals("ITEM")) a.logDelete(obj, id(row), !undo);
        if (obj.equals("PAYH")) a.apps(row).keySet().stream().map(i -> a.get("inv", i)).filter(Objects::nonNull).forEach(a::touch);
        return map("res_code", "OK", "obj_code", obj, "obj_id", appId, "type", undo ? "u" : "d", "res_desc", (undo ? "Undeleted " : "Deleted ") + obj + " " + appId);
    }

    // ---------------------------------------------------------------- balances, search, detail

    private Map<String, Object> balances(Account a, Map<String, Object> r) {
        String cid = str(r, "cust_id");
        List<Long> custs = cid.isEmpty() || cid.equals("0") ? a.t("customer").values().stream().filter(c -> !"1".equals(str(c, "del"))).map(Store::id).toList()
                : List.of(id(must(a, "customer", "CUST", cid)));
        List<Map<String, Object>> out = new ArrayList<>();
        if ("1".equals(str(r, "aging"))) {
            double[] b = new double[6];
            for (long c : custs) { double[] x = a.aging(c, today()); for (int k = 0; k < 5; k++) b[k] += x[k]; b[5] += a.custBalance(c); }
            out.add(map("cust_id", first(cid, "0"), "0-30", money(b[0]), "31-60", money(b[1]), "61-90", money(b[2]), "91-120", money(b[3]),
                    "over_120", money(b[4]), "bal", money(b[5])));
        } else for (long c : custs) {
            Map<String, Object> m = map("cust_id", String.valueOf(c), "bal", money(a.custBalance(c)));
            double red = a.invoices(c, "I").stream().filter(i -> a.daysPastDue(i, today()) > 0).mapToDouble(a::invBalance).filter(x -> x > 0).sum();
            if (red > 0.004) m.put("red", money(red)); // overdue part; its presence turns the balance red
            out.add(m);
        }
        return map("cust_bal", out);
    }

    /** si/sp: exact fields (ids, type, date, amount) and text fields (contains, case-insensitive); "0" or "" means any. */
    private List<Map<String, Object>> search(Account a, String table, Map<String, Object> q, String amountField, Predicate<Map<String, Object>> more) {
        String cid = str(q, "cust_id"), name = str(q, "name").toLowerCase();
        return a.t(table).values().stream().filter(row -> !"1".equals(str(row, "del")) && more.test(row)
                && (cid.isEmpty() || cid.equals("0") ? a.customerName(lng(row, "cust")).toLowerCase().contains(name) : lng(row, "cust") == a.resolve("CUST", cid))
                && List.of("trans_t", "csr", "comp", "status", "method").stream().allMatch(k -> str(q, k).isEmpty() || str(q, k).equals("0") || str(q, k).equals(str(row, k)))
                && List.of("inv_no", "po_no", "pay_no", "ref_no", "note").stream().allMatch(k -> table.equals("pay") && k.equals("inv_no")
                        || str(row, k).toLowerCase().contains(str(q, k).toLowerCase()))
                && (str(q, "date").isEmpty() || Objects.equals(date(str(q, "date")), date(str(row, "date"))))
                && (str(q, "amt").isEmpty() || Math.abs(num(row, amountField) - num(q, "amt")) < 0.005)).toList();
    }

    private Map<String, Object> paymentDetail(Account a, Map<String, Object> p) {
        List<Map<String, Object>> payd = new ArrayList<>();
        a.apps(p).forEach((inv, amt) -> Optional.ofNullable(a.get("inv", inv)).ifPresent(i -> payd.add(map("inv_id", String.valueOf(inv), "inv_no", str(i, "inv_no"),
                "date", str(i, "date"), "g_total", num(i, "g_total"), "inv_apl", amt, "bal", a.invBalance(i)))));
        return map("payh", payRow(a, p), "payd", payd);
    }

    private Map<String, Object> invoiceDetail(Account a, Map<String, Object> inv) {
        Map<String, Object> h = invRow(a, inv);
        List<Map<String, Object>> lines = Reports.lines(inv).stream().map(Json::wire).toList();
        h.putAll(map("inv_d", lines, "bal", a.invBalance(inv)));
        List<Map<String, Object>> payd = a.t("pay").values().stream().filter(p -> a.live(p) && a.apps(p).containsKey(id(inv)))
                .map(p -> map("pay_id", p.get("id"), "pay_no", str(p, "pay_no"), "date", str(p, "date"), "apl", a.apps(p).get(id(inv)))).toList();
        return map("inv_h", h, "inv_d", lines, "payd", payd);
    }

    private Map<String, Object> copyInvoice(Account a, Map<String, Object> r) {
        Map<String, Object> src = must(a, "inv", "INVH", str(r, "inv_id")), copy = wire(src);
        long cust = str(r, "cust_id_new").isEmpty() ? lng(src, "cust") : id(must(a, "customer", "CUST", str(r, "cust_id_new")));
        String type = first(str(r, "type"), str(src, "trans_t"));
        copy.putAll(map("cust", String.valueOf(cust), "trans_t", type, "date", API_DATE.format(today()), "void", "0", "del", "0", "email_stat", "N", "due_date", "",
                "_lines", new ArrayList<>(Reports.lines(src).stream().map(l -> { Map<String, Object> n = new LinkedHashMap<>(l); n.put("id", String.valueOf(a.seq++)); return n; }).toList())));
        long id = a.add("inv", copy);
        copy.put("inv_no", String.valueOf(a.next("inv_no:" + type, 1001)));
        Map<String, Object> out = invoiceDetail(a, copy);
        out.putAll(map("invh_id", String.valueOf(id), "inv_no", str(copy, "inv_no")));
        return out;
    }

    /** ap: the customer's open invoices (or credits), plus those the given payment is applied to ("pay_apl"). */
    private Map<String, Object> openInvoices(Account a, Map<String, Object> r) {
        long cust = id(must(a, "customer", "CUST", str(r, "cust_id")));
        Map<Long, Double> mine = first(str(r, "pay_id"), "0").equals("0") ? Map.of() : a.apps(must(a, "pay", "PAYH", str(r, "pay_id")));
        return map("inv_h", a.invoices(cust, "C".equals(str(r, "trans_t")) ? "C" : "I").stream().filter(i -> a.invBalance(i) > 0.004 || mine.containsKey(id(i)))
                .map(i -> { Map<String, Object> m = invRow(a, i); m.putAll(map("bal", a.invBalance(i), "pay_apl", mine.getOrDefault(id(i), 0.0))); return m; }).toList());
    }

    // ---------------------------------------------------------------- lookup tables (tl/te/ts)

    private Map<String, Object> editLookup(Account a, Map<String, Object> r) {
        String obj = str(r, "obj_code"), action = str(r, "action");
        if (!List.of("PRILE", "TERMS", "CAT", "PAYMS", "PAYM", "INVHS", "CUSTS", "CUREF", "DISC", "TAX").contains(obj)) throw new Fail(400, "BAD_OBJECT", "Unknown table " + obj);
        Map<String, Object> row = action.equals("A") ? null : must(a, "lookup", obj, str(r, "obj_id"));
        if (row != null && !obj.equals(row.get("obj_code"))) throw new Fail(404, "NOT_FOUND", obj + " " + str(r, "obj_id") + " not found");
        if (row != null && "n".equals(row.get("change"))) throw new Fail(409, "READ_ONLY", "\"" + row.get("desc") + "\" cannot be changed");
        if (action.equals("D")) {
            a.t("lookup").remove(id(row));
            a.logDelete(List.of("PAYMS", "INVHS", "CUSTS").contains(obj) ? "STAT" : obj, id(row), true);
            a.ver++;
            return map("res_code", "OK", "id", row.get("id"), "obj_code", obj);
        }
        String num = str(r, "aux_number"), type = str(r, "aux_alpha");
        if (str(r, "desc").isEmpty()) throw new Fail(400, "MISSING", "A description is required");
        if (List.of("TAX", "TERMS", "DISC").contains(obj) && !num.matches("-?\\d+(\\.\\d+)?")) throw new Fail(400, "MISSING", "A number is required");
        if (obj.equals("DISC") && !List.of("A", "P").contains(type) || obj.equals("PAYM") && !List.of("A", "H", "R").contains(type))
            throw new Fail(400, "MISSING", "A valid type is required");
        if (row == null) row = a.get("lookup", a.add("lookup", map("obj_code", obj, "change", "y")));
        copy(r, row, List.of("desc", "sort", "aux_number", "aux_alpha"));
        a.touch(row);
        a.ver++;
        return map("id", row.get("id"), "obj_code", obj, "desc", row.get("desc"), "sort", str(row, "sort"), "aux_alpha", str(row, "aux_alpha"), "aux_number", str(row, "aux_number"));
    }

    private Map<String, Object> reorder(Account a, Map<String, Object> r) {
        int n = 0;
        for (Map<String, Object> d : arr(r, "details")) {
            Map<String, Object> row = a.get("lookup", a.resolve("LOOKUP", str(d, "obj_id")));
            if (row == null || !row.get("obj_code").equals(str(d, "obj_code"))) continue;
            row.put("sort", str(d, "sort"));
            a.touch(row);
            n++;
        }
        a.ver += n > 0 ? 1 : 0;
        return map("res_code", "OK", "count", n);
    }

    // ---------------------------------------------------------------- documents and cards

    private Map<String, Object> statement(Account a, Map<String, Object> r) {
        long cust = id(must(a, "customer", "CUST", str(r, "cust_id")));
        LocalDate asOf = Optional.ofNullable(date(str(r, "date"))).orElse(today());
        if ("1".equals(str(r, "print"))) return map("res_code", "OK", "output", "pdf", "base64", Reports.statement(a, cust, asOf, str(r, "print_f")));
        return map("res_code", "OK", "email_stat", send(a, r, "Statement of " + API_DATE.format(asOf) + " for " + a.customerName(cust)
                + ", balance " + money(a.custBalance(cust))));
    }

    private void saveImage(Account a, String obj, long objId, String base64) {
        Map<String, Object> img = a.t("image").values().stream().filter(i -> obj.equals(i.get("obj")) && String.valueOf(objId).equals(i.get("obj_id"))).findFirst()
                .orElseGet(() -> a.get("image", a.add("image", map("obj", obj, "obj_id", String.valueOf(objId)))));
        img.putAll(map("img_64", base64, "del", "0"));
        a.touch(img);
    }

    private Map<String, Object> gateway(Account a, String id) {
        Map<String, Object> g = a.get("gateway", first(id, "0").equals("0") ? Long.parseLong(a.prefs.get("def_gateway")) : a.resolve("GATEWAY", id));
        if (g == null) throw new Fail(404, "NO_GATEWAY", "No payment gateway " + id + " is set up");
        return g;
    }

    private Map<String, Object> tokenize(Account a, Map<String, Object> r) {
        Map<String, Object> g = gateway(a, str(r, "gateway"));
        String nonce = store.token(12);
        store.cardForms.put(nonce, map("db", a.db, "gateway", g.get("id"), "cust", str(r, "cust"), "amt", str(r, "amt")));
        return map("post_url", store.baseUrl + "/card-token/" + nonce, "gateway", g.get("id"));
    }

    /** The card form posted to post_url; returns the redirect Location: …?token-id=<token> or …?error=<reason>. */
    String cardForm(String nonce, Map<String, String> f, String baseUrl) {
        synchronized (store) {
            Map<String, Object> form = store.cardForms.remove(nonce);
            String num = f.getOrDefault("billing-cc-number", "").replaceAll("[\\s-]", ""), exp = f.getOrDefault("billing-cc-exp", ""),
                    cvv = f.getOrDefault("billing-cvv", ""), done = baseUrl + "/card-token/done";
            String error = form == null ? "unknown-or-used-form" : !luhn(num) ? "invalid-card-number" : !exp.matches("(0[1-9]|1[0-2])\\d\\d")
                    || java.time.YearMonth.of(2000 + Integer.parseInt(exp.substring(2)), Integer.parseInt(exp.substring(0, 2))).isBefore(java.time.YearMonth.now(ZONE))
                    ? "invalid-expiry" : !cvv.matches("\\d{3,4}") ? "invalid-cvv" : null;
            if (error != null) return done + "?error=" + error;
            String token = "tok_" + store.token(10);
            form.putAll(map("last4", num.substring(num.length() - 4), "exp", exp,
                    "brand", num.startsWith("4") ? "Visa" : num.matches("5[1-5].*|2[2-7].*") ? "Mastercard" : num.matches("3[47].*") ? "Amex" : "Card"));
            store.cardTokens.put(token, form);
            return done + "?token-id=" + token;
        }
    }

    /** Stripe's POST /v1/tokens (the SDK's API base pointed here): the publishable key names the account's STRIPE gateway; the token is charged by cc. */
    Map<String, Object> stripeToken(String auth, Map<String, String> f) {
        synchronized (store) {
            String key = auth == null ? "" : auth.replaceFirst("(?i)^Bearer ", "").trim(), num = f.getOrDefault("card[number]", "").replaceAll("[\\s-]", "");
            Account a = store.accounts().stream().filter(x -> x.t("gateway").values().stream().anyMatch(g -> "STRIPE".equals(g.get("code")) && key.equals(g.get("key"))))
                    .findFirst().orElse(null);
            if (a == null) return map("error", map("type", "invalid_request_error", "message", "Invalid API Key provided: " + key));
            if (!luhn(num)) return map("error", map("type", "card_error", "code", "incorrect_number", "message", "Your card number is incorrect."));
            Map<String, Object> g = a.t("gateway").values().stream().filter(x -> key.equals(x.get("key"))).findFirst().get();
            String token = "tok_" + store.token(10), brand = num.startsWith("4") ? "Visa" : num.matches("5[1-5].*|2[2-7].*") ? "Mastercard" : "Card";
            int month = (int) num(f.get("card[exp_month]")), year = (int) num(f.get("card[exp_year]"));
            store.cardTokens.put(token, map("db", a.db, "gateway", g.get("id"), "cust", "", "amt", "", "last4", num.substring(num.length() - 4), "brand", brand,
                    "exp", String.format("%02d%02d", month, year % 100)));
            // This stub always reports country US and funding credit, and names every card other
            // than Visa or Mastercard "Card". Stripe instead takes country and funding from the
            // card itself and uses its own brand names, such as American Express, or Unknown. The
            // stub also accepts any exp_month, where Stripe rejects a month outside 1 to 12.
            return map("id", token, "object", "token", "livemode", false, "created", System.currentTimeMillis() / 1000, "used", false, "type", "card",
                    "card", map("id", "card_" + store.token(8), "object", "card", "last4", num.substring(num.length() - 4), "brand", brand, "type", brand,
                            "funding", "credit", "exp_month", month, "exp_year", year, "country", "US", "fingerprint", store.token(8),
                            "address_zip", f.getOrDefault("card[address_zip]", ""), "address_line1", f.getOrDefault("card[address_line1]", "")));
        }
    }

    private static boolean luhn(String n) {
        if (!n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int k = 0; k < n.length(); k++) { int d = (n.charAt(n.length() - 1 - k) - '0') * (k % 2 + 1); sum += d > 9 ? d - 9 : d; }
        return sum % 10 == 0;
    }

    /** cc: charges a tokenized (or saved, or Stripe) card and stores the payment; save_card=1 keeps the card (c_card). */
    private Map<String, Object> charge(Account a, Map<String, Object> r) {
        double amt = round(num(r, "amt"));
        if (amt <= 0) throw new Fail(400, "INVALID_AMOUNT", "The amount must be more than zero");
        String tok = str(r, "card_token"), cardId = str(r, "card_id");
        Map<String, Object> card = store.cardTokens.get(tok), saved = cardId.isEmpty() ? null : a.get("card", a.resolve("CCRD", cardId));
        if (card != null && String.valueOf(a.db).equals(text(card.get("db")))) store.cardTokens.remove(tok);
        else if (saved != null) card = map("gateway", saved.get("gatway_id"), "last4", saved.get("_last4"), "brand", saved.get("_brand"), "exp", saved.get("_exp"));
        else if (!tok.isEmpty() && "STRIPE".equals(str(gateway(a, str(r, "gateway")), "code"))) // Stripe tokens come from Stripe itself
            card = map("gateway", gateway(a, str(r, "gateway")).get("id"), "last4", "****", "brand", "Stripe card", "exp", "");
        else throw new Fail(460, "DECLINED", "The card was declined: unknown or already used card token");
        String aut = String.format("%06d", store.random.nextInt(1_000_000)), masked = "XXXX" + card.get("last4");
        String method = first(str(r, "method"), lookups(a, "PAYM").stream().filter(m -> "R".equals(m.get("aux_alpha"))).map(m -> str(m, "id")).findFirst().orElse("0"));
        Map<String, Object> p = map("amt", text(amt), "method", method, "cc_no", masked, "cc_exp", text(card.get("exp")), "note", card.get("brand") + " " + masked + " auth " + aut);
        Map<String, Object> old = str(r, "pay_id").isEmpty() ? null : must(a, "pay", "PAYH", str(r, "pay_id"));
        p.put(old == null ? "payh_id_bb" : "payh_id", old == null ? first(str(r, "payh_id_bb"), "cc" + aut) : str(old, "id"));
        Map<String, Object> out = payment(a, map("payh", p, "cust", old == null ? str(r, "cust") : str(old, "cust")), old == null, 0);
        Map<String, Object> pay = a.get("pay", lng(out, "payh_id"));
        pay.putAll(map("gateway", text(card.get("gateway")), "cc_res", "approved " + aut));
        if ("1".equals(str(r, "save_card")) && saved == null) {
            long cust = lng(pay, "cust");
            boolean firstCard = a.t("card").values().stream().noneMatch(c -> lng(c, "cust_id") == cust);
            long id = a.add("card", map("desc", card.get("brand") + " " + masked, "gatway_id", text(card.get("gateway")), "cust_id", String.valueOf(cust),
                    "sort", "0", "def", firstCard ? "1" : "0", "_last4", card.get("last4"), "_brand", card.get("brand"), "_exp", card.get("exp")));
            cardId = String.valueOf(id);
            a.get("card", id).put("card_id", cardId);
        }
        out.putAll(map("status", "approved", "pay_id", out.get("payh_id"), "cc_no", masked, "aut_id", aut, "card_id", cardId, "amt", amt));
        return out;
    }

    private Map<String, Object> refund(Account a, Map<String, Object> r) {
        Map<String, Object> orig = must(a, "pay", "PAYH", str(r, "pay_id"));
        double amt = round(num(r, "amt")), left = round(num(orig, "amt") - a.refTotal(id(orig)));
        if (!"P".equals(str(orig, "trans_t")) || !a.live(orig)) throw new Fail(400, "NOT_REFUNDABLE", "Only a live payment can be refunded");
        if (amt <= 0 || amt > left + 0.004) throw new Fail(400, "INVALID_AMOUNT", "The refund must be between 0 and " + money(left));
        long id = a.add("pay", map("cust", orig.get("cust"), "date", API_DATE.format(today()), "amt", text(amt), "method", str(orig, "method"),
                "note", first(str(r, "ref_reason"), "Refund") + " (payment #" + str(orig, "pay_no") + ")", "trans_t", "R", "void", "0", "del", "0",
                "ref_id", orig.get("id"), "cc_no", str(orig, "cc_no"), "comp", str(orig, "comp"), "email_stat", "N", "pay_no", String.valueOf(a.next("pay_no:R", 1))));
        a.touch(orig);
        return map("res_code", "OK", "status", "approved", "payh_id", String.valueOf(id), "pay_id", String.valueOf(id), "pay_no", str(a.get("pay", id), "pay_no"),
                "ref_tot", a.refTotal(id(orig)));
    }
}
