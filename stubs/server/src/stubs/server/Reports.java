package stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubs.server.Store.Account;

import static stubs.server.Json.*;
import static stubs.server.Store.*;

/** Chart series (cb), reports (rs/rt/rp/ra as csv or pdf), statements and printed documents, from the stored rows. */
final class Reports {
    private static final List<String> BUCKETS = List.of("0-30", "31-60", "61-90", "91-120", "Over 120");
    private Reports() { }
    record Sale(Map<String, Object> inv, String itemName, String cat, double qty, double amount, double cost) { }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> lines(Map<String, Object> inv) { return (List<Map<String, Object>>) inv.getOrDefault("_lines", List.of()); }

    /** Fills total, taxable, tax_tot and g_total from the lines, for documents sent without totals. */
    static void totals(Account a, Map<String, Object> inv) {
        double total = 0, taxable = 0;
        for (Map<String, Object> l : lines(inv)) { double v = num(l, "qty") * num(l, "price"); total += v; taxable += "1".equals(str(l, "taxable")) ? v : 0; }
        double disc = "P".equals(str(inv, "disc_t")) ? total * num(inv, "disc_v") / 100 : "A".equals(str(inv, "disc_t")) ? num(inv, "disc_v") : 0;
        Map<String, Object> tax = a.get("lookup", lng(inv, "tax_rate")), cust = a.get("customer", lng(inv, "cust"));
        double taxTot = tax == null || "1".equals(str(cust, "tax_exempt")) ? 0 : round(taxable * num(tax, "aux_number") / 100);
        inv.putAll(map("total", round(total), "taxable", round(taxable), "tax_tot", taxTot, "g_total", round(total - disc + taxTot + num(inv, "ship"))));
    }

    /** Filter ids from "5,9", "[5,9]" or a JSON list; empty or "0" means no filter. */
    static Set<String> ids(Map<String, Object> r, String key) {
        String s = r.get(key) instanceof List<?> l ? l.stream().map(Json::text).collect(Collectors.joining(",")) : text(r.get(key));
        return Arrays.stream(s.replaceAll("[\\[\\]\"\\s]", "").split(",")).filter(x -> !x.isEmpty() && !x.equals("0")).collect(Collectors.toSet());
    }

    /** True when the row passes every id filter named in pairs (request key, row field) and the f_date/t_date range. */
    private static boolean keep(Map<String, Object> r, Map<String, Object> row, String... pairs) {
        for (int k = 0; k + 1 < pairs.length; k += 2) { Set<String> f = ids(r, pairs[k]); if (!f.isEmpty() && !f.contains(str(row, pairs[k + 1]))) return false; }
        LocalDate d = date(str(row, "date")), from = date(str(r, "f_date")), to = date(str(r, "t_date"));
        return d == null || ((from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)));
    }

    static List<Sale> sales(Account a, Map<String, Object> r) {
        Set<String> items = ids(r, "item_id"), cats = ids(r, "cat_id").equals(ids(r, "cust_id")) ? Set.of() : ids(r, "cat_id"); // rs sends the customer as cat_id
        List<Sale> out = new ArrayList<>();
        for (Map<String, Object> inv : a.invoices(0, "I")) {
            if (!keep(r, inv, "comp_id", "comp", "cust_id", "cust", "job_id", "job")) continue;
            if (lines(inv).isEmpty() && items.isEmpty() && cats.isEmpty()) out.add(new Sale(inv, "(no lines)", "", 1, num(inv, "total"), 0));
            for (Map<String, Object> l : lines(inv)) {
                Map<String, Object> item = a.get("item", lng(l, "item"));
                if ((!items.isEmpty() && !items.contains(str(l, "item"))) || (!cats.isEmpty() && !cats.contains(str(item, "cat")))) continue;
                String name = !str(l, "item_name").isEmpty() ? str(l, "item_name") : item != null ? str(item, "item_c") : "Item " + str(l, "item");
                out.add(new Sale(inv, name, str(item, "cat"), num(l, "qty"), num(l, "qty") * num(l, "price"), num(l, "qty") * num(l, "cost")));
            }
        }
        return out;
    }

    /** Period key of a date: year, quarter ("q"), ISO week ("w") or month (anything else). */
    static String period(LocalDate d, String group) {
        String g = group == null ? "" : group.toLowerCase();
        if (d == null) return "(no date)";
        return g.startsWith("y") ? String.valueOf(d.getYear()) : g.startsWith("q") ? d.getYear() + " Q" + ((d.getMonthValue() + 2) / 3)
                : g.startsWith("w") ? d.get(IsoFields.WEEK_BASED_YEAR) + String.format("-W%02d", d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
                : String.format("%d-%02d", d.getYear(), d.getMonthValue());
    }

    /** cb: bar-chart series. Each x label ends in one space because the app drops the last character. */
    static Map<String, Object> chart(Account a, Map<String, Object> r) {
        String g = str(r, "group").toLowerCase(), cust = str(r, "cust_id");
        if ("aging".equalsIgnoreCase(str(r, "type"))) {
            double[] b = a.aging(cust.isEmpty() || cust.equals("0") ? 0 : a.resolve("CUST", cust), today());
            return map("series", List.of("Balance"), "y_value", List.of(Arrays.stream(b).boxed().toList()), "x_lable", BUCKETS.stream().map(s -> s + " ").toList(),
                    "x_title", "Days past due", "min", 0, "max", Math.ceil(Math.max(Arrays.stream(b).max().orElse(0), 90) * 1.1));
        }
        LocalDate t = Optional.ofNullable(date(str(r, "t_date"))).orElse(today()), f = date(str(r, "f_date"));
        if (f == null || f.isAfter(t)) f = t.minusMonths(11).withDayOfMonth(1);
        Map<String, double[]> buckets = new LinkedHashMap<>();
        for (LocalDate d = f; !d.isAfter(t) && buckets.size() < 120; d = d.plusDays(1)) buckets.putIfAbsent(period(d, g), new double[2]);
        for (Sale s : sales(a, r)) {
            double[] b = buckets.get(period(date(str(s.inv(), "date")), g));
            if (b != null) { b[0] += s.amount(); b[1] += s.amount() - s.cost(); }
        }
        boolean profit = "1".equals(str(r, "profit"));
        List<Object> sales = buckets.values().stream().map(b -> (Object) round(b[0])).toList(), profits = buckets.values().stream().map(b -> (Object) round(b[1])).toList();
        double max = buckets.values().stream().mapToDouble(b -> b[0]).max().orElse(0), min = profit ? buckets.values().stream().mapToDouble(b -> b[1]).min().orElse(0) : 0;
        return map("series", profit ? List.of("Sales", "Profit") : List.of("Sales"), "y_value", profit ? List.of(sales, profits) : List.of(sales),
                "x_lable", buckets.keySet().stream().map(k -> k + " ").toList(),
                "x_title", g.startsWith("y") ? "Year" : g.startsWith("w") ? "Week" : g.startsWith("q") ? "Quarter" : "Month",
                "min", Math.floor(Math.min(0, min)), "max", Math.ceil(Math.max(max, 90) * 1.1));
    }

    /** rs, rt, rp, ra: a table built from the stored rows, returned as base64 csv or pdf. */
    static Map<String, Object> report(Account a, String code, Map<String, Object> r) {
        List<String[]> rows = new ArrayList<>();
        String range = str(r, "f_date") + " - " + str(r, "t_date");
        switch (code) {
            case "rs" -> {
                String by = str(a.get("report_group", lng(r, "group_id")), "desc").toLowerCase();
                boolean profit = "1".equals(str(r, "profit"));
                Map<String, double[]> agg = new TreeMap<>();
                for (Sale s : sales(a, r)) {
                    String key = by.startsWith("item") ? s.itemName() : by.startsWith("cat") ? Optional.ofNullable(a.get("lookup", (long) num(s.cat())))
                            .map(c -> str(c, "desc")).orElse("(no category)") : by.startsWith("month") ? period(date(str(s.inv(), "date")), "m") : a.customerName(lng(s.inv(), "cust"));
                    double[] v = agg.computeIfAbsent(key, k -> new double[3]);
                    v[0] += s.qty(); v[1] += s.amount(); v[2] += s.cost();
                }
                double[] tot = new double[3];
                agg.forEach((k, v) -> { for (int i = 0; i < 3; i++) tot[i] += v[i]; });
                Map<String, double[]> shown = new LinkedHashMap<>(agg);
                shown.put("Total", tot);
                shown.forEach((k, v) -> rows.add(profit ? new String[]{k, text(round(v[0])), money(v[1]), money(v[2]), money(v[1] - v[2])} : new String[]{k, text(round(v[0])), money(v[1])}));
                return output(a, "Sales by " + (by.isEmpty() ? "customer" : by) + " " + range, profit ? new String[]{"Group", "Qty", "Sales", "Cost", "Profit"}
                        : new String[]{"Group", "Qty", "Sales"}, rows, str(r, "output"));
            }
            case "rt" -> {
                Map<String, double[]> agg = new TreeMap<>();
                for (Map<String, Object> inv : a.invoices(0, "I")) {
                    if (!keep(r, inv, "comp_id", "comp", "tax_id", "tax_rate", "cust_id", "cust", "job_id", "job")) continue;
                    Map<String, Object> tax = a.get("lookup", lng(inv, "tax_rate"));
                    String key = (str(r, "group").isEmpty() ? "All" : period(date(str(inv, "date")), str(r, "group"))) + "|" + (tax == null ? "No tax|0" : str(tax, "desc") + "|" + str(tax, "aux_number"));
                    double[] v = agg.computeIfAbsent(key, k -> new double[3]);
                    v[0]++; v[1] += num(inv, "taxable"); v[2] += num(inv, "tax_tot");
                }
                agg.forEach((k, v) -> { String[] p = k.split("\\|"); rows.add(new String[]{p[0], p[1], p[2], text(v[0]), money(v[1]), money(v[2])}); });
                return output(a, "Sales tax " + range, new String[]{"Period", "Tax", "Rate %", "Invoices", "Taxable", "Tax"}, rows, str(r, "output"));
            }
            case "rp" -> {
                String grp = str(r, "group_id");
                // group_id as the payments report's radios send it: 1 by date, 2 by customer, 3 by payment method
                Function<Map<String, Object>, String> key = p -> grp.equals("2") ? a.customerName(lng(p, "cust")) : !grp.equals("3") ? String.valueOf(date(str(p, "date")))
                        : Optional.ofNullable(a.get("lookup", lng(p, "method"))).map(m -> str(m, "desc")).orElse("(no method)");
                Map<String, List<Map<String, Object>>> groups = a.t("pay").values().stream().filter(p -> a.live(p) && "P".equals(str(p, "trans_t"))
                        && keep(r, p, "comp_id", "comp", "p_method_id", "method", "cust_id", "cust", "p_gateway_id", "gateway")).collect(Collectors.groupingBy(key, TreeMap::new, Collectors.toList()));
                groups.forEach((g, list) -> {
                    rows.add(new String[]{g, list.size() + " payments", "", money(list.stream().mapToDouble(p -> num(p, "amt")).sum())});
                    if ("1".equals(str(r, "show_pay_det")))
                        list.forEach(p -> rows.add(new String[]{"", "#" + str(p, "pay_no") + " " + str(p, "date"), a.customerName(lng(p, "cust")), money(num(p, "amt"))}));
                });
                rows.add(new String[]{"Total", "", "", money(groups.values().stream().flatMap(List::stream).mapToDouble(p -> num(p, "amt")).sum())});
                return output(a, "Payments " + range, new String[]{"Group", "Payments", "Customer", "Amount"}, rows, str(r, "output"));
            }
            default -> { // ra
                double[] all = new double[6];
                for (Map<String, Object> c : a.t("customer").values()) {
                    if ("1".equals(str(c, "del")) || !keep(r, map("cust", c.get("id")), "cust_id", "cust")) continue;
                    double[] b = new double[6];
                    List<String[]> detail = new ArrayList<>();
                    for (Map<String, Object> inv : a.invoices(id(c), "I")) {
                        double bal = a.invBalance(inv);
                        if (bal <= 0.004 || !keep(r, inv, "comp_id", "comp", "job_id", "job")) continue;
                        int k = Account.bucket(a.daysPastDue(inv, today()));
                        b[k] += bal; b[5] += bal;
                        String[] row = {"  #" + str(inv, "inv_no") + " due " + str(inv, "due_date"), "", "", "", "", "", money(bal)};
                        row[k + 1] = money(bal);
                        detail.add(row);
                    }
                    if (b[5] == 0) continue;
                    rows.add(new String[]{a.customerName(id(c)), money(b[0]), money(b[1]), money(b[2]), money(b[3]), money(b[4]), money(b[5])});
                    if ("1".equals(str(r, "show_inv_det"))) rows.addAll(detail);
                    for (int k = 0; k < 6; k++) all[k] += b[k];
                }
                rows.add(new String[]{"Total", money(all[0]), money(all[1]), money(all[2]), money(all[3]), money(all[4]), money(all[5])});
                String[] head = ("Customer," + String.join(",", BUCKETS) + ",Balance").split(",");
                return output(a, "Aging as of " + API_DATE.format(today()), head, rows, str(r, "output"));
            }
        }
    }

    private static Map<String, Object> output(Account a, String title, String[] head, List<String[]> rows, String output) {
        boolean csv = "csv".equalsIgnoreCase(output);
        List<String[]> all = new ArrayList<>(List.<String[]>of(head));
        all.addAll(rows);
        byte[] data = csv ? all.stream().map(row -> Arrays.stream(row).map(c -> c.matches("(?s).*[,\"\n].*") ? "\"" + c.replace("\"", "\"\"") + "\"" : c)
                .collect(Collectors.joining(","))).collect(Collectors.joining("\r\n", "", "\r\n")).getBytes(StandardCharsets.UTF_8)
                : Pdf.make(a.company + " - " + title, table(all));
        return map("output", csv ? "csv" : "pdf", "rows", rows.size(), "base64", Base64.getEncoder().encodeToString(data));
    }

    /** Fixed-width text lines of a table: first column left aligned, the others right aligned, a rule under the header. */
    static List<String> table(List<String[]> rows) {
        int[] w = new int[rows.stream().mapToInt(x -> x.length).max().orElse(0)];
        for (String[] row : rows) for (int k = 0; k < row.length; k++) w[k] = Math.min(32, Math.max(w[k], row[k].length()));
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder b = new StringBuilder();
            for (int k = 0; k < row.length; k++) b.append(String.format(k == 0 ? "%-" + w[k] + "s" : "  %" + w[k] + "s", row[k].substring(0, Math.min(w[k], row[k].length()))));
            lines.add(b.toString());
            if (lines.size() == 1) lines.add("-".repeat(b.length()));
        }
        return lines;
    }

    private static List<String> letterhead(Account a, long cust, String... more) {
        Map<String, Object> c = a.get("customer", cust);
        List<String> l = new ArrayList<>(List.of(a.company, "", a.customerName(cust)));
        for (String s : new String[]{str(c, "add_no") + " " + str(c, "add_st") + " " + str(c, "add2"), str(c, "city") + " " + str(c, "state") + " " + str(c, "zip")})
            if (!s.isBlank()) l.add(s.trim());
        l.add("");
        l.addAll(List.of(more));
        return l;
    }

    /** ss with print=1: open invoices and credits, unapplied payments, aging and the balance due, as a base64 PDF. */
    static String statement(Account a, long cust, LocalDate asOf, String printFormat) {
        List<String> lines = letterhead(a, cust, "Statement date: " + API_DATE.format(asOf), "");
        List<String[]> t = new ArrayList<>(List.<String[]>of(new String[]{"Document", "Date", "Due", "Total", "Paid", "Balance"}));
        for (String type : List.of("I", "C"))
            for (Map<String, Object> inv : a.invoices(cust, type)) {
                double sign = type.equals("C") ? -1 : 1;
                if (a.invBalance(inv) > 0.004 && (date(str(inv, "date")) == null || !date(str(inv, "date")).isAfter(asOf)))
                    t.add(new String[]{Api.docName(inv), str(inv, "date"), str(inv, "due_date"), money(sign * num(inv, "g_total")), money(sign * a.invApplied(id(inv))), money(sign * a.invBalance(inv))});
            }
        for (Map<String, Object> p : a.t("pay").values()) {
            double open = round(num(p, "amt") - a.payApplied(p) - a.refTotal(id(p)));
            if (a.live(p) && "P".equals(str(p, "trans_t")) && lng(p, "cust") == cust && open > 0.004)
                t.add(new String[]{"Payment #" + str(p, "pay_no"), str(p, "date"), "", money(-num(p, "amt")), "", money(-open)});
        }
        lines.addAll(table(t));
        double[] b = a.aging(cust, asOf);
        lines.addAll(List.of("", String.format("0-30: %s   31-60: %s   61-90: %s   91-120: %s   Over 120: %s", money(b[0]), money(b[1]), money(b[2]), money(b[3]), money(b[4])),
                "", "Balance due: " + money(a.custBalance(cust))));
        Map<String, Object> fmt = a.get("print_format", (long) num(printFormat));
        return Base64.getEncoder().encodeToString(Pdf.make("Statement" + (fmt == null ? "" : " (" + str(fmt, "name") + ")"), lines));
    }

    /** An invoice/estimate/credit (INVH) or a payment receipt (PAYH) as a base64 PDF; null when there is no such row. */
    static String document(Account a, String obj, long id) {
        Map<String, Object> row = a.get(obj.equals("PAYH") ? "pay" : "inv", id);
        if (row == null) return null;
        List<String[]> t = new ArrayList<>();
        List<String> lines;
        String title;
        if (obj.equals("PAYH")) {
            title = ("R".equals(str(row, "trans_t")) ? "Refund #" : "Receipt #") + str(row, "pay_no");
            lines = letterhead(a, lng(row, "cust"), "Date: " + str(row, "date"), "Amount: " + money(num(row, "amt")), "Reference: " + str(row, "ref_no") + " " + str(row, "cc_no"), "");
            t.add(new String[]{"Applied to", "Amount"});
            a.apps(row).forEach((inv, amt) -> t.add(new String[]{a.get("inv", inv) == null ? "#" + inv : Api.docName(a.get("inv", inv)), money(amt)}));
            lines.addAll(table(t));
            lines.add("Unapplied: " + money(num(row, "amt") - a.payApplied(row) - a.refTotal(id)));
        } else {
            title = Api.docName(row);
            lines = letterhead(a, lng(row, "cust"), "Date: " + str(row, "date") + (str(row, "due_date").isEmpty() ? "" : "   Due: " + str(row, "due_date")), "PO: " + str(row, "po_no"), "");
            t.add(new String[]{"Item", "Description", "Qty", "Price", "Amount"});
            for (Map<String, Object> l : lines(row))
                t.add(new String[]{str(l, "item_name"), str(l, "item_desc"), str(l, "qty"), money(num(l, "price")), money(num(l, "qty") * num(l, "price"))});
            lines.addAll(table(t));
            lines.addAll(List.of("", "Subtotal: " + money(num(row, "total")), "Tax: " + money(num(row, "tax_tot")), "Shipping: " + money(num(row, "ship")),
                    "Total: " + money(num(row, "g_total")), "Paid: " + money(a.invApplied(id)), "Balance: " + money(a.invBalance(row)), "", str(row, "note")));
        }
        return Base64.getEncoder().encodeToString(Pdf.make(title, lines));
    }
}
