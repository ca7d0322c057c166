// Stand-in for the operator's licence server (MRC): answers every request with "invalid", never "valid".
// Run: java stubs/LicenceServer.java   (listens on http://127.0.0.1:8765/, Ctrl+C stops it)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            System.out.println("licence request: " + exchange.getRequestURI() + " -> invalid");
            byte[] reply = "invalid".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("licence stand-in on http://127.0.0.1:8765/ (always refuses)");
    }
}
