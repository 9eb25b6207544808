/*
 * The client registers this consumer under its id and hands back result, the future that
 * handleMessage or handleError completes. Both return null to unregister it, while a disconnect
 * keeps it and a reconnect sends the load again.
 */
package driveline;

import driveline.protocol.DataMessage;
import driveline.protocol.ErrorMessage;
import driveline.protocol.LoadOptions;

import java.util.concurrent.CompletableFuture;

/**
 * Completes its future with the loaded value, or fails it on an error message. A pending load is
 * sent again after a reconnect.
 */
final class LoadConsumer extends Consumer<CompletableFuture<Record>, LoadOptions> {

    final String keyName;
    private final LoadOptions options;

    LoadConsumer(DrivelineClient client, long consumerId, String keyName, LoadOptions options) {
        super(client, consumerId);
        this.keyName = keyName;
        this.options = options;
        this.result = new CompletableFuture<>();
    }

    @Override
    Consumer handleMessage(DataMessage msg) {
        // Only the first entry's bytes are kept; its record id is not passed on.
        result.complete(new DataRecord(msg.records.get(0).record));
        return null;
    }

    @Override
    Consumer handleError(ErrorMessage m) {
        result.completeExceptionally(new DrivelineException(m.message));
        return null;
    }

    @Override
    Consumer onReconnect() throws DrivelineException {
        // Sends this same consumer, with its id, on the new connection.
        client.load(this);
        return this;
    }

    @Override
    Consumer onDisconnect() {
        return this;
    }

    @Override
    LoadOptions getOptions() {
        return options;
    }
}
