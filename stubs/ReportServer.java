// Stand-in for the report server, for local runs and tests: java stubs/ReportServer.java <port> <storage-dir>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes multipart report posts on 127.0.0.1 at any path, stores the "report" part as
 * <dir>/<uid>/report.json and each file part under its file name, and answers {"uid": "<uid>"}.
 */
public class ReportServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /**
     * Starts the server on the given port (0 picks a free one); the caller stops it.
     */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "method not allowed");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type != null ? type : "");
        if (!boundary.find()) {
            reply(exchange, 400, "text/plain", "multipart/form-data expected");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so binary parts come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String[] parts = body.split(Pattern.quote("--" + boundary.group(1)));
        String report = null;
        Map<String, String> files = new LinkedHashMap<>();
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            int headerEnd = parts[i].indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = parts[i].substring(0, headerEnd);
            String content = parts[i].substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (name.find() && name.group(1).equals("report")) {
                report = content;
            } else if (filename.find() && !new File(filename.group(1)).getName().isEmpty()) {
                files.put(new File(filename.group(1)).getName(), content);
            }
        }
        if (report == null) {
            reply(exchange, 400, "text/plain", "missing report part");
            return;
        }
        String uid = UUID.randomUUID().toString();
        File reportDir = new File(dir, uid);
        reportDir.mkdirs();
        files.put("report.json", report);
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.write(new File(reportDir, file.getKey()).toPath(), file.getValue().getBytes(StandardCharsets.ISO_8859_1));
        }
        reply(exchange, 200, "application/json", "{\"uid\": \"" + uid + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ReportServer listening on 127.0.0.1:" + args[0]);
    }
}
