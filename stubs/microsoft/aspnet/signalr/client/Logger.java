// Stands in for the ASP.NET SignalR Java client's Logger: where the connection and its transport
// report what they do.
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message);
}
