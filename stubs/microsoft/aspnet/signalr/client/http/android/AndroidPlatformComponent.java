// Stands in for the ASP.NET SignalR Java client's AndroidPlatformComponent: opens the client's
// HTTP requests with java.net.HttpURLConnection.
package microsoft.aspnet.signalr.client.http.android;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import microsoft.aspnet.signalr.client.http.Request;

public class AndroidPlatformComponent {

    private static final int CONNECT_TIMEOUT = 15 * 1000;

    /** Sets up the connection and writes the body, if any; the reply is read by the caller. */
    public HttpURLConnection open(Request request, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "SignalR (lang=Java; os=android)");
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.getContent() != null) {
            byte[] body = request.getContent().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }
}
