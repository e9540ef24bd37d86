/*
 * Stand-in for the web portal (login.php, interface.php, apps/), which can't be had here: a small
 * HTTP server on loopback that answers from the data files beside it (users.txt, interfaces.txt,
 * apps/). Not the portal itself.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalServer {
    private final HttpServer server;
    private final File dataDir;

    /** Starts on loopback; port 0 takes a free one. dataDir holds users.txt, interfaces.txt and apps/. */
    public PortalServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/arduino/login.php", this::login);
        server.createContext("/arduino/interface.php", this::getInterface);
        server.createContext("/arduino/apps/", this::app);
        server.start();
    }

    /** The address that ListoCommon.serverBase takes (system property portal.base). */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/arduino/";
    }

    /** users.txt: username|password|firstname|lastname|level */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer = error("Wrong username or password");
        if ("login".equals(params(ex.getRequestURI().getRawQuery()).get("action"))) {
            for (String[] user : rows("users.txt")) {
                if (user[0].equals(form.get("username")) && user[1].equals(form.get("password"))) {
                    answer = ok("Login successful", "{\"username\":" + quote(user[0]) + ",\"firstname\":" + quote(user[2])
                            + ",\"lastname\":" + quote(user[3]) + ",\"level\":" + Integer.parseInt(user[4]) + "}");
                }
            }
        } else {
            answer = error("Unknown action");
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** interfaces.txt: mac_address|id|versioncode|unit_name|version */
    private void getInterface(HttpExchange ex) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String mac = query.getOrDefault("mac", "").toUpperCase();
        String answer = error("No interface found with MAC " + mac);
        if ("get".equals(query.get("action"))) {
            for (String[] row : rows("interfaces.txt")) {
                if (row[0].equalsIgnoreCase(mac)) {
                    answer = ok("Interface found", "{\"id\":" + Integer.parseInt(row[1]) + ",\"versioncode\":"
                            + Integer.parseInt(row[2]) + ",\"unit_name\":" + quote(row[3]) + ",\"mac_address\":"
                            + quote(row[0]) + ",\"version\":" + quote(row[4]) + "}");
                }
            }
        } else {
            answer = error("Unknown action");
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void app(HttpExchange ex) throws IOException {
        File file = new File(new File(dataDir, "apps"), new File(ex.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(ex, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String ok(String message, String data) {
        return "{\"error\":0,\"message\":" + quote(message) + ",\"data\":" + data + "}";
    }

    private static String error(String message) {
        return "{\"error\":1,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Runs alone: java portal.PortalServer [port] [dataDir] */
    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/portal"));
        System.out.println("Portal stand-in at " + portal.base());
    }
}
