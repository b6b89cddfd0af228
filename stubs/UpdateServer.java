// Stand-in for the update server that ChatApp asks on start (the real one can't be had here).
// Serves the files of FOLDER under /My%20APP/Download/Versions/Java/; a release is published by
// putting latest_version.txt and ChatApp.jar into FOLDER.
// Start: java stubs/UpdateServer.java FOLDER [PORT]   (default port 62814)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 62814;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/My APP/Download/Versions/Java/", exchange -> {
            Path file = folder.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server on port " + port + ", serving " + folder.toAbsolutePath());
    }
}
