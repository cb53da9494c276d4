// Stands in for the ASP.NET SignalR Java client's Platform: holds the loaded platform component,
// which opens the client's HTTP requests.
package microsoft.aspnet.signalr.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {

    private static AndroidPlatformComponent sComponent = new AndroidPlatformComponent();

    public static void loadPlatformComponent(AndroidPlatformComponent component) {
        sComponent = component;
    }

    /** Opens the request; readTimeout 0 waits without limit. */
    public static HttpURLConnection open(Request request, int readTimeout) throws IOException {
        return sComponent.open(request, readTimeout);
    }

    /** Sends the request and returns the reply body; a reply other than 2xx throws. */
    public static String fetch(Request request) throws IOException {
        HttpURLConnection connection = open(request, 0);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + request.getUrl());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
