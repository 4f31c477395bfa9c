// Stand-in for the restaurant's back end, which cannot be had here: one small HTTP/1.1 server on
// 127.0.0.1 that answers the app's lookup (url.php) and its API (api.php, form posts with go=...),
// with its state in memory (Store), seeded from seed.json beside this file.
// Run alone: java -cp <classpath> backend.Backend [port]
package backend;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

    /** One API request: its form fields and the staff member of its session (null if none). */
    public static class Request {
        public final Map<String, String> params;
        public final JSONObject staff;
        final Exchange exchange;

        Request(Map<String, String> params, JSONObject staff, Exchange exchange) {
            this.params = params;
            this.staff = staff;
            this.exchange = exchange;
        }

        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public double num(String name) {
            try {
                return Double.parseDouble(get(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public interface Handler {
        String handle(Request r) throws Exception;
    }

    private static class Route {
        final Handler handler;
        final boolean needsLogin;
        final String permission;

        Route(Handler handler, boolean needsLogin, String permission) {
            this.handler = handler;
            this.needsLogin = needsLogin;
            this.permission = permission;
        }
    }

    /** One HTTP/1.1 exchange: the request's path, headers (lower-case names) and body. */
    static class Exchange {
        String path;
        final Map<String, String> headers = new HashMap<>();
        String body;
        final List<String> responseHeaders = new ArrayList<>();
    }

    public final Store store;
    private final ServerSocket server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** The newest app version that the lookup announces, and where it is downloaded. */
    public volatile int latestVersion = 1;
    /** Where the websocket of the push messages listens; set by the push server when it runs. */
    public volatile String wssUrl = "";
    /** The websocket of the push messages. */
    final PushServer pushServer = new PushServer(this);

    public Backend(int port) throws IOException {
        store = Store.seeded();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        AccountApi.register(this);
        TablesApi.register(this);
        MenuApi.register(this);
        OrdersApi.register(this);
        PayApi.register(this);
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        try {
            b.wssUrl = b.pushServer.begin();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Thread t = new Thread(b::accept, "backend");
        t.setDaemon(true);
        t.start();
        return b;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void stop() {
        try {
            server.close();
            pushServer.stop(1000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api.php";
    }

    /** How many of the app's devices have joined the push websocket. */
    public int pushDevices() {
        return pushServer.loggedIn();
    }

    public String audioUrl(String type) {
        return "http://127.0.0.1:" + port() + "/audio/" + type + ".wav";
    }

    /**
     * A customer's phone at a table sends an order for the waiters to confirm: it waits in state 1
     * and newQueRen is pushed. Lines are dish ids with their counts.
     */
    public JSONObject customerOrder(String tableId, Map<String, Integer> dishes) {
        synchronized (store) {
            JSONObject table = Store.find(store.tables, "id", tableId);
            JSONObject o = Orders.create(store, store.newOrderId(), tableId, table.getString("name"), 1, "Customer", "");
            com.alibaba.fastjson.JSONArray list = o.getJSONArray("list");
            for (Map.Entry<String, Integer> e : dishes.entrySet()) {
                JSONObject dish = Store.find(store.dishes, "id", e.getKey());
                JSONObject line = new JSONObject(true);
                line.put("id", list.size() + 1);
                line.put("gid", e.getKey());
                line.put("name", dish.getString("name"));
                line.put("uyname", dish.getString("uyname"));
                line.put("gname", "");
                line.put("uygname", "");
                line.put("price", dish.getDoubleValue("price"));
                line.put("num", e.getValue());
                line.put("isjizhong", 0);
                line.put("beizhu", "");
                list.add(line);
            }
            store.orders.add(Orders.recompute(o));
            push("newQueRen", o);
            return o;
        }
    }

    /** A customer at a table calls a waiter: callWaiter is pushed. */
    public void callWaiter(String tableId) {
        JSONObject msg = new JSONObject(true);
        msg.put("czid", tableId);
        msg.put("czname", Store.find(store.tables, "id", tableId).getString("name"));
        push("callWaiter", msg);
    }

    /** Pushes a message that a change of state causes (newOrder, orderPayOK, OrderQuXiao, ...). */
    public void push(String type, JSONObject order) {
        pushServer.send(type, order);
    }

    /** A request open to anyone. */
    public void open(String go, Handler h) {
        routes.put(go, new Route(h, false, null));
    }

    /** A request that needs a logged-in staff member, and with a permission that it needs too. */
    public void on(String go, String permission, Handler h) {
        routes.put(go, new Route(h, true, permission));
    }

    public void endSession(Request r) {
        String sid = sessionId(r.exchange);
        if (sid != null) sessions.remove(sid);
    }

    public void startSession(Request r, JSONObject staff) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, staff);
        r.exchange.responseHeaders.add("Set-Cookie: PHPSESSID=" + sid + "; path=/");
    }

    private static String sessionId(Exchange ex) {
        String cookie = ex.headers.get("cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID")) return kv[1];
        }
        return null;
    }

    public static Map<String, String> parseForm(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    private void serve(Socket socket) {
        try (Socket sock = socket) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            Exchange ex = new Exchange();
            String[] requestLine = readLine(in).split(" ");
            ex.path = URI.create(requestLine[1]).getPath();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                ex.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("content-length", "0")));
            ex.body = new String(body, StandardCharsets.UTF_8);
            String answer;
            String status = "200 OK";
            try {
                Map<String, String> p = parseForm(ex.body);
                if (ex.path.startsWith("/audio/")) {
                    sendBytes(sock, "audio/wav", Tone.wav());
                    return;
                } else if (ex.path.endsWith("/url.php")) {
                    answer = lookup();
                } else if (ex.path.endsWith("/api.php")) {
                    answer = api(p, ex);
                } else {
                    status = "404 Not Found";
                    answer = "not found";
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = "500 Internal Server Error";
                answer = String.valueOf(e);
            }
            ex.responseHeaders.add("Content-Type: text/html; charset=utf-8");
            respond(sock, status, ex.responseHeaders, answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendBytes(Socket sock, String type, byte[] bytes) throws IOException {
        respond(sock, "200 OK", List.of("Content-Type: " + type), bytes);
    }

    private static void respond(Socket sock, String status, List<String> headers, byte[] bytes) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        for (String h : headers) head.append(h).append("\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = sock.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private String lookup() {
        JSONObject jb = new JSONObject(true);
        jb.put("weburl", apiUrl());
        jb.put("wssurl", wssUrl);
        jb.put("xbb", String.valueOf(latestVersion));
        jb.put("downurl", "http://127.0.0.1:" + port() + "/waiterapp.apk");
        jb.put("text", "A new version is ready");
        return jb.toJSONString();
    }

    private String api(Map<String, String> p, Exchange ex) throws Exception {
        Route route = routes.get(p.getOrDefault("go", ""));
        if (route == null) return "unknown request";
        String sid = sessionId(ex);
        JSONObject staff = sid == null ? null : sessions.get(sid);
        if (route.needsLogin && staff == null) return "not_login";
        if (route.permission != null && !Store.allows(staff, route.permission)) return "007";
        synchronized (store) {
            return route.handler.handle(new Request(p, staff, ex));
        }
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Back end stand-in on " + b.apiUrl());
    }
}
