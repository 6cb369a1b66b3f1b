// Stand-in for the web package update server, which can't be had here. Run as
// `java stubs/UpdateServer.java PORT DIR` and point the app's http.proxyHost / http.proxyPort at it:
// it answers the version request with the highest N among the files DIR/N.zip, serves those files,
// and answers anything else with 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.start();
    }

    private static void answer(HttpExchange exchange, File dir) throws IOException {
        URI uri = exchange.getRequestURI();
        int newest = -1;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.zip")) {
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        byte[] body = null;
        if (uri.getPath().equals("/common/client-version/last") && "client=16".equals(uri.getQuery()) && newest >= 0) {
            String appUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + newest + ".zip";
            body = ("{\"versionNum\":\"" + newest + "\",\"appUrl\":\"" + appUrl + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (uri.getPath().matches("/\\d+\\.zip") && new File(dir, uri.getPath()).isFile()) {
            body = Files.readAllBytes(new File(dir, uri.getPath()).toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
