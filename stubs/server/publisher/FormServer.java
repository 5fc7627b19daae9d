/*
 * Stand-in for the publisher's upload and form server, which can't be had here. Plain JDK; start it
 * with `java stubs/server/publisher/FormServer.java [port]` (8085, the port of urlBase, by default).
 * It stores each uploaded file and answers its id, checks a posted form, keeps the report, prints it
 * and answers success, and answers an error otherwise. It also serves the terms and privacy pages.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormServer {
    static final String FORM_ID = "leserreporter";
    static final String FILE_KEY = "file_12";
    static final List<String> REQUIRED = Arrays.asList("name", "autor", "email", "telefon", "beschreibung");

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<Map<String, List<String>>> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FormServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/dcup/upload", exchange -> answer(exchange, upload(exchange)));
        server.createContext("/dcup/form", exchange -> answer(exchange, form(exchange)));
        server.createContext("/seiten/", exchange -> page(exchange));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        new FormServer(port);
        System.out.println("Form server stand-in on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores the multipart part "qqfile" and answers its new id. */
    private String upload(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type") + "");
        if (!boundary.find()) {
            return null;
        }
        // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).matches("(?s).*name=\"qqfile\"; filename=.*") && part.endsWith("\r\n")) {
                String id = UUID.randomUUID().toString();
                files.put(id, part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                return "\"uuid\":\"" + id + "\"";
            }
        }
        return null;
    }

    /** Checks the form's id, its required fields, the terms and the file ids, then keeps it. */
    private String form(HttpExchange exchange) throws IOException {
        Map<String, List<String>> report = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            report.computeIfAbsent(URLDecoder.decode(keyValue[0], "UTF-8"), key -> new ArrayList<>())
                    .add(keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }

        if (!List.of(FORM_ID).equals(report.get("formid")) || !List.of("true").equals(report.get("agb"))
                || !files.keySet().containsAll(report.getOrDefault(FILE_KEY, List.of()))) {
            return null;
        }
        for (String key : REQUIRED) {
            if (report.getOrDefault(key, List.of("")).get(0).trim().isEmpty()) {
                return null;
            }
        }

        reports.add(report);
        System.out.println("Report: " + report);
        return "";
    }

    private static void answer(HttpExchange exchange, String result) throws IOException {
        String json = result == null ? "{\"success\":false}" : "{\"success\":true" + (result.isEmpty() ? "" : "," + result) + "}";
        send(exchange, result == null ? 400 : 200, "application/json", json);
    }

    private static void page(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/seiten/".length());
        if (name.equals("agb") || name.equals("datenschutz")) {
            send(exchange, 200, "text/html", "<html><body><h1>" + (name.equals("agb") ? "AGB" : "Datenschutz") + "</h1></body></html>");
        } else {
            send(exchange, 404, "text/html", "<html><body>Nicht gefunden</body></html>");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
