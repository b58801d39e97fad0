/*
 * Speaks enough SMTP on the loopback address to take mail and keeps each message, headers and
 * body, in memory instead of relaying it; unlike a real mail server, it accepts any AUTH
 * credentials without checking them and serves one connection at a time.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A plain SMTP mail server on loopback for the feedback mail: it keeps each message it is given (headers and body). */
public final class SmtpServer {
    private final ServerSocket socket;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    private SmtpServer(ServerSocket socket) {
        this.socket = socket;
    }

    public static SmtpServer start(int port) throws Exception {
        SmtpServer server = new SmtpServer(new ServerSocket(port, 10, InetAddress.getLoopbackAddress()));
        Thread t = new Thread(server::accept, "smtp-stand-in");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int port() { return socket.getLocalPort(); }

    public List<String> messages() { return messages; }

    public void stop() {
        try { socket.close(); } catch (Exception ignored) { }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                serve(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)), s.getOutputStream());
            } catch (Exception ignored) { }
        }
    }

    private void serve(BufferedReader in, OutputStream out) throws Exception {
        reply(out, "220 localhost SMTP stand-in");
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.toUpperCase();
            if (cmd.startsWith("EHLO")) reply(out, "250-localhost\r\n250 AUTH PLAIN LOGIN");
            else if (cmd.startsWith("HELO")) reply(out, "250 localhost");
            else if (cmd.startsWith("AUTH LOGIN")) { reply(out, "334 VXNlcm5hbWU6"); in.readLine(); reply(out, "334 UGFzc3dvcmQ6"); in.readLine(); reply(out, "235 Accepted"); }
            else if (cmd.startsWith("AUTH")) reply(out, "235 Accepted");
            else if (cmd.startsWith("MAIL") || cmd.startsWith("RCPT") || cmd.startsWith("RSET") || cmd.startsWith("NOOP")) reply(out, "250 OK");
            else if (cmd.startsWith("DATA")) {
                reply(out, "354 End with <CRLF>.<CRLF>");
                StringBuilder m = new StringBuilder();
                while ((line = in.readLine()) != null && !line.equals(".")) m.append(line.startsWith("..") ? line.substring(1) : line).append("\n");
                messages.add(m.toString());
                reply(out, "250 Queued");
            } else if (cmd.startsWith("QUIT")) { reply(out, "221 Bye"); return; }
            else reply(out, "502 Not implemented");
        }
    }

    private static void reply(OutputStream out, String text) throws Exception {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
