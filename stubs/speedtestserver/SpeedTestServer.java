// Stand-in for the speed-test host (2.testdebit.info), which can't be had here: a small HTTP server
// that answers GET /fichiers/<N>Mo.dat with N megabytes of data, optionally slowed to a rate, and
// 404 to anything else. stubs/hosts points the host name at this machine.
package speedtestserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedTestServer implements HttpHandler {

    private static final Pattern FILE = Pattern.compile("/fichiers/(\\d+)Mo\\.dat");
    private final HttpServer server;
    private volatile long bytesPerSecond;

    public SpeedTestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Slows each download to this many bytes a second; 0 sends as fast as it can. */
    public void setRate(long bytesPerSecond) {
        // The test sets the rate here, whereas the real host's speed depends on its load and the
        // network path to it.
        this.bytesPerSecond = bytesPerSecond;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher file = FILE.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !file.matches()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = Long.parseLong(file.group(1)) * 1024 * 1024;
        exchange.sendResponseHeaders(200, length);
        byte[] chunk = new byte[16384];
        long start = System.nanoTime();
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; sent < length; ) {
                int count = (int) Math.min(chunk.length, length - sent);
                out.write(chunk, 0, count);
                sent += count;
                long rate = bytesPerSecond;
                if (rate > 0) {
                    long due = sent * 1000 / rate - (System.nanoTime() - start) / 1000000;
                    if (due > 0) {
                        Thread.sleep(due);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the connection, or the server is stopping.
        }
    }
}
