// Stands in for the ASP.NET SignalR Java client's ServerSentEventsTransport: reads the server's
// text/event-stream reply and hands on the data of each event.
package microsoft.aspnet.signalr.client.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.Request;

public class ServerSentEventsTransport {

    private final Logger mLogger;
    private volatile HttpURLConnection mConnection;

    public ServerSentEventsTransport(Logger logger) {
        mLogger = logger;
    }

    public String getName() {
        return "serverSentEvents";
    }

    /** Reads events from url until the stream ends or abort is called. */
    public void receive(String url, int readTimeout, Consumer<String> onData) throws IOException {
        Request request = new Request("GET", url);
        request.addHeader("Accept", "text/event-stream");
        HttpURLConnection connection = Platform.open(request, readTimeout);
        mConnection = connection;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            mLogger.log("SSE stream open: " + url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    // A blank line ends an event.
                    if (data.length() > 0) {
                        onData.accept(data.toString());
                        data.setLength(0);
                    }
                } else if (line.startsWith("data:")) {
                    if (data.length() > 0) {
                        data.append('\n');
                    }
                    data.append(line.substring(line.startsWith("data: ") ? 6 : 5));
                }
            }
        } finally {
            mConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Unlike the real transport, whose abort posts to the server's abort URL, this only
     * disconnects the open stream; HubConnection.stop sends that POST itself.
     */
    public void abort() {
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
