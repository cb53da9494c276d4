// Stands in for the ASP.NET SignalR Java client's SignalRFuture: the result of a start or an
// invocation; get() waits for it and throws ExecutionException when it failed.
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CompletableFuture;

public class SignalRFuture<V> extends CompletableFuture<V> {
}
