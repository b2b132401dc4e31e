/*
 * Stand-in for the video info service that JsoupHelper asks for Facebook links (type 0), whose
 * hosts can't be reached here. GET /api/info?url=U fetches the page at U and answers
 * {"info":{"formats":[{"url":...},...]}} with one entry for each .mp4 link that the page holds, in
 * page order; a page it can't fetch gives 502.
 * Start: java stubs/info/infoservice/InfoServer.java PORT (it listens on 127.0.0.1).
 */
package infoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoServer {
    private static final Pattern MP4 = Pattern.compile("https?://[^\"'\\s<>]*?\\.mp4[^\"'\\s<>]*");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Info service on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/info", InfoServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream page = new URL(pageUrl(exchange.getRequestURI().getRawQuery())).openStream()) {
            Matcher link = MP4.matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder formats = new StringBuilder();
            while (link.find()) {
                String url = link.group().replace("&amp;", "&").replace("\\", "\\\\");
                formats.append(formats.length() == 0 ? "" : ",").append("{\"url\":\"").append(url).append("\"}");
            }
            body = "{\"info\":{\"formats\":[" + formats + "]}}";
        } catch (IOException | RuntimeException e) {
            status = 502;
            body = "{\"error\":\"cannot fetch the page\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String pageUrl(String query) {
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("url="))
                return URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("no url parameter");
    }
}
