/*
 * The client routes the list reply sent under this consumer's id here, which turns it into names
 * and completes the future that getResult blocks on. Every handler returns null, so the consumer
 * is unregistered after the reply, the error or the lost connection.
 */
package driveline;

import driveline.protocol.DataMessage;
import driveline.protocol.ErrorMessage;
import driveline.protocol.ListOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Collects the names of one list reply; getResult waits for it. A pending list fails when the
 * connection is lost and is not sent again.
 */
final class ListConsumer extends Consumer<Iterable<String>, ListOptions> {

    final String pattern;
    private final ListOptions options;
    private final CompletableFuture<Iterable<String>> reply = new CompletableFuture<>();

    ListConsumer(DrivelineClient client, long consumerId, String pattern, ListOptions options) {
        super(client, consumerId);
        this.pattern = pattern;
        this.options = options;
    }

    @Override
    Iterable<String> getResult() throws DrivelineException {
        try {
            // Waits with no timeout until a reply, an error or a disconnect completes the future.
            return reply.get();
        } catch (ExecutionException e) {
            // Rethrows the stored exception's message and cause rather than the ExecutionException
            // wrapper.
            throw new DrivelineException(e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the wait as failed.
            Thread.currentThread().interrupt();
            throw new DrivelineException("interrupted", e);
        }
    }

    @Override
    Consumer handleMessage(DataMessage msg) {
        List<String> names = new ArrayList<>();
        for (DataMessage.Entry entry : msg.records) {
            // Each record's bytes are decoded as UTF-8; record ids are ignored, and a reply with
            // no records gives an empty list.
            names.add(new String(entry.record, StandardCharsets.UTF_8));
        }
        reply.complete(names);
        return null;
    }

    @Override
    Consumer handleError(ErrorMessage m) {
        reply.completeExceptionally(new DrivelineException(m.message));
        return null;
    }

    @Override
    Consumer onReconnect() {
        // Returning null drops the consumer; its future was already failed by onDisconnect, which
        // the transport reports before a reconnect.
        return null;
    }

    @Override
    Consumer onDisconnect() {
        reply.completeExceptionally(new DrivelineException("connection lost"));
        return null;
    }

    @Override
    ListOptions getOptions() {
        return options;
    }
}
