// Stand-in for the push report server: takes the report posts on this machine, prints the
// EngineDescription header and each line, and answers 200.
// Start: java stubs/ReportServer.java [port]   (default 8080)

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            System.out.println("header: " + exchange.getRequestHeaders().getFirst("EngineDescription"));
            for (String line : body.toString("UTF-8").split("\n")) {
                System.out.println("line: " + line);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Report server on http://127.0.0.1:" + port + "/");
    }
}
