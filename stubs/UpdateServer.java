// Stand-in for the web package update server, which can't be had here. Run as
// `java -Djavax.net.ssl.keyStore=KEYS -Djavax.net.ssl.keyStorePassword=PASS stubs/UpdateServer.java PORT DIR`
// and point the app's https.proxyHost / https.proxyPort at it, with KEYS as the app's trust store: it opens
// the CONNECT tunnel, speaks TLS in it with the key in KEYS, answers the version request with the highest N
// among the files DIR/N.zip, serves those files, and answers anything else with 404; one request a connection.

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        SSLSocketFactory tls = (SSLSocketFactory) SSLSocketFactory.getDefault();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            try (Socket raw = server.accept()) {
                String host = firstLine(raw.getInputStream()).split(" ")[1];
                raw.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket socket = (SSLSocket) tls.createSocket(raw, null, raw.getPort(), false);
                socket.setUseClientMode(false);
                answer(URI.create(firstLine(socket.getInputStream()).split(" ")[1]), host, dir, socket.getOutputStream());
                socket.close();
            } catch (IOException | RuntimeException e) {
                System.err.println("UpdateServer: " + e);
            }
        }
    }

    /** Reads a request's head and returns its first line. */
    private static String firstLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    private static void answer(URI uri, String host, File dir, OutputStream out) throws IOException {
        int newest = -1;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+\\.zip")) {
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        byte[] body = new byte[0];
        String status = "200 OK";
        if (uri.getPath().equals("/common/client-version/last") && "client=16".equals(uri.getQuery()) && newest >= 0) {
            String appUrl = "https://" + host + "/" + newest + ".zip";
            body = ("{\"versionNum\":\"" + newest + "\",\"appUrl\":\"" + appUrl + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (uri.getPath().matches("/\\d+\\.zip") && new File(dir, uri.getPath()).isFile()) {
            body = Files.readAllBytes(new File(dir, uri.getPath()).toPath());
        } else {
            status = "404 Not Found";
        }
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
