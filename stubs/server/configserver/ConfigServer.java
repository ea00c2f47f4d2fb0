/*
 * Replacement for the meters' config server, which can't be had here: serves the strip configs
 * (json/<TYPE>_<code>.json with json/<TYPE>_<code>.md5) and the app metadata
 * (xml/ANDROID_METADATA_SERVER.xml) from a folder, answering 404 for anything it lacks.
 * Start: java stubs/server/configserver/ConfigServer.java [port] [folder]
 * (defaults 8765 and stubs/config-server, where R.string.root_url points).
 */
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {
    public static HttpServer start(int port, final Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/config-server").toAbsolutePath().normalize();
        start(port, folder);
        System.out.println("Config server on http://127.0.0.1:" + port + " serving " + folder);
    }
}
