// Stands in for the ASP.NET SignalR Java client's Credentials: a hook that adds what a server
// needs (headers) to a request.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.Request;

public interface Credentials {
    void prepareRequest(Request request);
}
