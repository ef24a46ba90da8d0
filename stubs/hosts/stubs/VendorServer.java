/*
 * Stand-in for the vendor's remote-pairing server that the remote tab (app.connect.RemoteFragment)
 * talks to: the HTTPS REST calls on port 3000 and the WSS push socket on port 3001, on loopback
 * only, with a self-signed certificate made at start (keytool). trustIt() makes this JVM trust it.
 * Each GET /api/code/mobile (a phone's first load or its refresh) makes a new six-digit connect
 * code that no phone has been given before.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class VendorServer {
    public static final String HOST = "127.0.0.1";

    /** Every connect code handed out by GET /api/code/mobile: a new one for each phone's ask. */
    public final Set<String> mobileCodes = ConcurrentHashMap.newKeySet();
    /** The code handed out last, or null before the first. */
    public volatile String mobileCode;
    /** A new PC connection code reported by GET /api/code/tc/s/f/<udid>, or null for no update. */
    public volatile String newPcCode;
    /** PCs known to the server, by their connection code: records as the phone reads them. */
    public final Map<String, JSONObject> pcs = new ConcurrentHashMap<>();
    /** Phone records posted to /api/data/mobile/up, by udid. */
    public final Map<String, JSONObject> phones = new ConcurrentHashMap<>();
    /** Every request line served, e.g. "GET /api/code/mobile". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Phones on the push socket, by udid. */
    public final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final SSLContext ssl;
    private HttpsServer rest;
    private WebSocketServer push;

    public VendorServer() throws Exception {
        ssl = makeContext();
    }

    /** Makes this JVM's HTTPS and WSS clients trust the stand-in's certificate. */
    public void trustIt() {
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Registers a PC the way its client would: code, connectCode, udid, name and its IPs. */
    public void addPc(String code, String udid, String name, String ips, String connectPwd) throws Exception {
        JSONObject pc = new JSONObject().put("code", code).put("connectCode", code).put("udid", udid).put("name", name)
                .put("content", new JSONObject().put("ips", ips).toString());
        if (connectPwd != null) pc.put("connectPwd", connectPwd);
        pcs.put(code, pc);
    }

    /** Pushes a JSON message to the phone with this udid; false when it is not connected. */
    public boolean push(String udid, JSONObject message) {
        WebSocket ws = sockets.get(udid);
        if (ws == null || !ws.isOpen()) return false;
        ws.send(message.toString());
        return true;
    }

    public void start(int restPort, int pushPort) throws Exception {
        rest = HttpsServer.create(new InetSocketAddress(HOST, restPort), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/", this::serve);
        rest.start();
        push = new WebSocketServer(new InetSocketAddress(HOST, pushPort)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
                String q = hs.getResourceDescriptor();
                String udid = q.contains("udid=") ? q.substring(q.indexOf("udid=") + 5) : "";
                conn.setAttachment(udid);
                sockets.put(udid, conn);
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                Object udid = conn.getAttachment();
                if (udid != null) sockets.remove(udid, conn);
            }
            @Override public void onMessage(WebSocket conn, String message) { }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { }
        };
        push.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        push.setReuseAddr(true);
        push.start();
    }

    public void stop() throws Exception {
        if (rest != null) rest.stop(0);
        if (push != null) push.stop(1000);
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            requests.add(method + " " + path);
            JSONObject body = null;
            if (method.equals("POST")) {
                body = new JSONObject(read(ex.getRequestBody()));
            }
            JSONObject reply = new JSONObject().put("code", 200);
            if (path.equals("/api/code/mobile")) {
                reply.put("message", newMobileCode());
            } else if (path.equals("/api/data/mobile/up") && body != null) {
                phones.put(body.optString("udid"), body);
                reply.put("message", "ok");
            } else if (path.startsWith("/api/data/mobile/al/") || path.startsWith("/api/data/mobile/als/")) {
                // The PCs this phone asked for: the one whose code it last posted.
                String udid = path.substring(path.lastIndexOf('/') + 1);
                JSONArray data = new JSONArray();
                JSONObject phone = phones.get(udid);
                if (phone != null && pcs.containsKey(phone.optString("connectCode"))) {
                    data.put(pcs.get(phone.optString("connectCode")));
                }
                reply.put("data", data);
            } else if (path.startsWith("/api/code/tc/s/f/")) {
                String code = newPcCode;
                JSONObject data = new JSONObject().put("update", code != null);
                if (code != null) data.put("newCode", code);
                reply.put("data", data);
            } else if (path.equals("/api/code/tc/s/update")) {
                newPcCode = null;
                reply.put("message", "ok");
            } else {
                reply.put("code", 404).put("message", "unknown");
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** A six-digit code that no phone has been given yet. */
    private String newMobileCode() {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (!mobileCodes.add(code));
        mobileCode = code;
        return code;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }

    static SSLContext makeContext() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "vendor-stand-in-" + ProcessHandle.current().pid());
        dir.mkdirs();
        File ks = new File(dir, "vendor.p12");
        char[] pass = "standin".toCharArray();
        if (!ks.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "vendor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
