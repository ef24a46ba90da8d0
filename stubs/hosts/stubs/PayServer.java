/*
 * Stand-in for the vendor's pay server (pay.vendor.example / test-pay.vendor.example), which the
 * purchase screen and the order recovery post to: HTTPS on 127.0.0.1:443 with the same self-signed
 * certificate as VendorServer (call its trustIt() or this one's). Endpoints, by the query's "t":
 * notify (form body = the order JSON) -> notifyReply; locationStatus -> {"status":0}; step (a bill
 * step JSON) -> {"status":0}. It records every body it takes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class PayServer {

    /** The answer to a notify: 0 ok, -49 duplicate, anything else a failure. */
    public volatile String notifyReply = "{\"status\":0,\"message\":\"success\"}";
    /** Order JSONs posted to notify, in order. */
    public final List<String> notifies = new CopyOnWriteArrayList<>();
    /** Bill steps posted to step. */
    public final List<String> steps = new CopyOnWriteArrayList<>();

    private final SSLContext ssl;
    private HttpsServer server;

    public PayServer() throws Exception {
        ssl = VendorServer.makeContext();
    }

    /** Makes this JVM's HTTPS clients trust the stand-in's certificate. */
    public void trustIt() {
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String body = read(ex.getRequestBody());
        String reply = "{\"status\":0,\"message\":\"ok\"}";
        if (query.contains("t=notify")) {
            notifies.add(body);
            reply = notifyReply;
        } else if (query.contains("t=step")) {
            steps.add(body);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }
}
