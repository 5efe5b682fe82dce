// Stand-in for the maker's stats and own-ad server, which can't be had here. JDK only.
// Run from the project's root: java stubs/StatServer.java
// It listens on 127.0.0.1 at the port of the stat_url setting in res/values/strings.xml, prints
// each stat it receives (which app asked), and answers with the own ad in stubs/ad.txt: its text
// on the first line, the link it opens on the second.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatServer {

    public static void main(String[] args) throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("res", "values", "strings.xml")), "UTF-8");
        Matcher m = Pattern.compile("name=\"stat_url\">([^<]*)<").matcher(strings);
        if (!m.find()) {
            throw new IOException("no stat_url in res/values/strings.xml");
        }
        int port = URI.create(m.group(1)).getPort();
        start(port);
        System.out.println("stat server on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("stat: " + exchange.getRequestURI().getQuery());
            byte[] ad = Files.readAllBytes(Paths.get("stubs", "ad.txt"));
            exchange.sendResponseHeaders(200, ad.length);
            exchange.getResponseBody().write(ad);
            exchange.close();
        });
        server.start();
        return server;
    }
}
