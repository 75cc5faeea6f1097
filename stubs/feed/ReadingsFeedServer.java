package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the readings feed (GET /v2/reader.php?date=yyyyMMdd&type=..&lang=AM|SP[&content=FR|PS|SR|GSP])
 * that ReadingsReader asks. It answers from the day files in stubs/feed/data (read relative to the project root),
 * picked by the day of the year. Run: java feed.ReadingsFeedServer [port], then start the app with the system
 * property readings.feed=http://127.0.0.1:port.
 */
public class ReadingsFeedServer {
    static final Path DATA = Paths.get("stubs", "feed", "data");
    static final int DAYS = 4; // AM0.txt ... AM3.txt and SP0.txt ... SP3.txt
    // The texts end with this boilerplate, cut to the length ReadingsReader strips off.
    static final String TAIL = "<br><br>Stand-in feed note: this closing line is cut off by the app before the text is shown. ";
    // A rejected date is answered with a long page; the app takes a title over 18000 characters as one.
    static final String REJECTED = "<p>Wrong param DATE: the feed serves dates at most 30 days from today.</p>";

    private final HttpServer server;

    private ReadingsFeedServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the feed on 127.0.0.1; port 0 picks a free one. */
    public static ReadingsFeedServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/reader.php", ReadingsFeedServer::answer);
        server.start();
        return new ReadingsFeedServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReadingsFeedServer feed = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Readings feed on http://127.0.0.1:" + feed.port());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        int status = 200;
        String body;
        try {
            LocalDate date = LocalDate.parse(query.get("date"), DateTimeFormatter.BASIC_ISO_DATE);
            String lang = query.get("lang"), type = query.get("type"), content = query.get("content");
            if (Math.abs(ChronoUnit.DAYS.between(LocalDate.now(), date)) > 30) {
                body = "<html><body>" + REJECTED.repeat(300) + "</body></html>";
            }
            else {
                Path day = DATA.resolve(lang + date.getDayOfYear() % DAYS + ".txt");
                body = part(day, content == null ? type : type + " " + content);
                if (body.length() != 0 && (type.equals("reading") || type.equals("comment"))) {
                    // Tails: comment 105; FR, PS, GSP 142 (AM) or 218 (SP); SR 6 less.
                    int length = type.equals("comment") ? 105
                            : (lang.equals("SP") ? 218 : 142) - (content.equals("SR") ? 6 : 0);
                    body = body + TAIL.repeat(length / TAIL.length() + 1).substring(0, length);
                }
            }
        }
        catch (Exception e) {
            status = 400;
            body = "Bad request: " + e;
        }
        // Non-ASCII characters go as HTML character references, which the app's Html.fromHtml turns back.
        StringBuilder ascii = new StringBuilder();
        body.codePoints().forEach(c -> ascii.append(c < 128 ? String.valueOf((char) c) : "&#" + c + ";"));
        byte[] bytes = ascii.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The lines under the header "[type]" or "[type content]" of a day file, joined with <br>; empty when the day lacks it.
    private static String part(Path day, String key) throws IOException {
        StringBuilder text = new StringBuilder();
        boolean inPart = false;
        for (String line : Files.readAllLines(day, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.startsWith("[")) inPart = line.equals("[" + key + "]");
            else if (inPart && !line.isEmpty()) text.append(text.length() != 0 ? "<br>" : "").append(line);
        }
        return text.toString();
    }
}
