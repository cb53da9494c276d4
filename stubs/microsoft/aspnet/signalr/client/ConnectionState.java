// Stands in for the ASP.NET SignalR Java client's ConnectionState: the states a connection goes
// through (callers compare the names "Connected" and "Disconnected").
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
