/*
 * Consumer behind the client's sync() call: its future completes with null on the first data
 * message, fails with the server's error text, or fails with "connection lost" on disconnect.
 */
package driveline;

import driveline.protocol.DataMessage;
import driveline.protocol.ErrorMessage;

import java.util.concurrent.CompletableFuture;

final class SyncConsumer extends Consumer<CompletableFuture<Void>, Object> {

    private final Object options;

    SyncConsumer(DrivelineClient client, int consumerId) {
        super(client, consumerId);
        this.result = new CompletableFuture<>();
        this.options = new Object();
    }

    @Override
    Consumer handleMessage(DataMessage msg) {
        result.complete(null);
        // Returning null makes the client close and unregister this consumer, so one reply ends
        // it.
        return null;
    }

    @Override
    Consumer handleError(ErrorMessage m) {
        result.completeExceptionally(new DrivelineException(m.message));
        return null;
    }

    @Override
    Consumer onReconnect() {
        // The sync is not resent after a reconnect; null removes it from the registry.
        return null;
    }

    @Override
    Consumer onDisconnect() {
        result.completeExceptionally(new DrivelineException("connection lost"));
        return null;
    }

    @Override
    Object getOptions() {
        return options;
    }
}
