package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes a small valid PDF (US Letter, Courier 9pt, 60 lines a page) from a title and text lines. */
public final class Pdf {
    private Pdf() { }

    public static byte[] make(String title, List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        for (int k = 0; k < Math.max(1, lines.size()); k += 60) pages.add(lines.subList(Math.min(k, lines.size()), Math.min(k + 60, lines.size())));
        int n = pages.size();
        // objects: 1 catalog, 2 pages, 3 font, then page/content pairs
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int p = 0; p < n; p++) {
            StringBuilder c = new StringBuilder("BT /F1 14 Tf 50 750 Td (" + esc(title) + ") Tj ET\n");
            c.append("BT /F1 9 Tf 50 725 Td 11 TL\n");
            for (String line : pages.get(p)) c.append('(').append(esc(line)).append(") Tj T*\n");
            c.append("ET\nBT /F1 8 Tf 50 30 Td (Page ").append(p + 1).append(" of ").append(n).append(") Tj ET\n");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            byte[] body = c.toString().getBytes(StandardCharsets.ISO_8859_1);
            objs.add("<< /Length " + body.length + " >>\nstream\n" + c + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, "%PDF-1.4\n");
        long[] offsets = new long[objs.size()];
        for (int k = 0; k < objs.size(); k++) {
            offsets[k] = out.size();
            put(out, (k + 1) + " 0 obj\n" + objs.get(k) + "\nendobj\n");
        }
        long xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (long o : offsets) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        put(out, x.toString());
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else b.append(c < 32 || c > 126 ? '?' : c);
        }
        return b.toString();
    }
}
