package teos;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a device-local HTTP service that the player calls on a loopback port: TEOS Connect
 * on port 9020 ({@code /getstate}: "receiving_cast", "teamsmeeting" or "other";
 * {@code /get_connectivity_data}: its comma-separated connection texts), an IAdea display's light
 * API on port 8080 ({@code /v2/oauth2/token}, {@code /v2/hardware/light}) and the reboot service on
 * port 5544 ({@code /reboot}). It answers a path with the text last set for it by the test or a
 * user (its state), 404 for other paths, and records every request as "METHOD path".
 */
public final class LoopbackPeer {
    private final HttpServer http;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private LoopbackPeer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            ex.getRequestBody().readAllBytes();
            String answer = answers.get(path);
            byte[] body = (answer == null ? "not found: " + path : answer).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    public static LoopbackPeer start(int port) throws IOException {
        LoopbackPeer peer = new LoopbackPeer(port);
        peer.http.start();
        return peer;
    }

    /** Sets the text that path answers from now on. */
    public LoopbackPeer answer(String path, String text) {
        answers.put(path, text);
        return this;
    }

    /** The requests received so far, as "METHOD path". */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    public void stop() {
        http.stop(0);
    }
}
