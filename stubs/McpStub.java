/*
 * Stand-in for the Shamela MCP server (mcp.shamela.ws), which can't be reached here; run in its own
 * JVM by stubs/host. Streamable HTTP over TLS on 127.0.0.1:443: initialize opens a session
 * (Mcp-Session-Id), tools/list names one search tool, tools/call returns the lines of a text file
 * that hold the query. Usage: java stubs/McpStub.java KEYSTORE PASSWORD TEXTFILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves JSON-RPC over HTTPS from one handler, and any method the handler does not know gets a
 * "method not found" error. Session ids live in a concurrent set shared by all requests, so every
 * call after initialize must send back a known Mcp-Session-Id or it gets a 400. Notifications get
 * 202 with no body. Tool replies are wrapped as one server-sent event. The query is a plain
 * substring match over the lines loaded at startup, and request fields are read with regular
 * expressions rather than a JSON parser.
 */
public class McpStub {
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static List<String> lines;

    public static void main(String[] a) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[0])) { ks.load(in, a[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        lines = Files.readAllLines(Path.of(a[2]), StandardCharsets.UTF_8);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", McpStub::handle);
        s.start();
    }

    static void handle(HttpExchange x) throws java.io.IOException {
        String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = str(req, "method"), sid = x.getRequestHeaders().getFirst("Mcp-Session-Id");
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(req);
        // Only a numeric id is read here, so a string id, which JSON-RPC 2.0 allows, is answered
        // with id null in this stub.
        String id = m.find() ? m.group(1) : "null";
        if ("initialize".equals(method)) {
            sid = UUID.randomUUID().toString(); sessions.add(sid);
            x.getResponseHeaders().set("Mcp-Session-Id", sid);
            send(x, 200, "application/json", "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":{\"protocolVersion\":\"2025-06-18\","
                + "\"capabilities\":{\"tools\":{}},\"serverInfo\":{\"name\":\"shamela-stand-in\",\"version\":\"1\"}}}");
        } else if (sid == null || !sessions.contains(sid)) {
            send(x, 400, "application/json", error(id, -32000, "unknown session"));
        } else if (method != null && method.startsWith("notifications/")) {
            send(x, 202, null, "");
        } else if ("tools/list".equals(method)) {
            event(x, "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":{\"tools\":[{\"name\":\"search\",\"description\":\"بحث في نصوص المكتبة\","
                + "\"inputSchema\":{\"type\":\"object\",\"properties\":{\"query\":{\"type\":\"string\"}},\"required\":[\"query\"]}}]}}");
        } else if ("tools/call".equals(method)) {
            String q = str(req, "query");
            if (q == null || q.isBlank()) { event(x, error(id, -32602, "query is required")); return; }
            StringBuilder b = new StringBuilder();
            for (String l : lines) if (l.contains(q)) b.append(l).append('\n');
            String text = b.length() > 0 ? b.toString().trim() : "لا نتائج لـ «" + q + "»";
            event(x, "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":{\"content\":[{\"type\":\"text\",\"text\":\"" + esc(text) + "\"}]}}");
        } else {
            send(x, 200, "application/json", error(id, -32601, "method not found"));
        }
    }

    static String error(String id, int code, String msg) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":{\"code\":" + code + ",\"message\":\"" + esc(msg) + "\"}}";
    }
    static void event(HttpExchange x, String json) throws java.io.IOException {
        send(x, 200, "text/event-stream", "event: message\ndata: " + json + "\n\n");
    }
    static void send(HttpExchange x, int status, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    /** The string value of "key" in a JSON text, unescaped; null when absent. */
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder b = new StringBuilder(); String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }
    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
