package driveline;

import driveline.protocol.DataMessage;
import driveline.protocol.ErrorMessage;
import driveline.protocol.ServerMessage;

/**
 * Receives the server messages sent under its consumer id. Each handler returns the consumer to
 * keep registered under that id, or null to close and unregister it.
 */
abstract class Consumer<R, O> {

    final DrivelineClient client;
    /**
     * A long, since the client's registry is keyed by Long.
     */
    final long consumerId;
    R result;

    Consumer(DrivelineClient client, long consumerId) {
        this.client = client;
        this.consumerId = consumerId;
    }

    R getResult() throws DrivelineException {
        return result;
    }

    Consumer onMessage(ServerMessage message) throws DrivelineException {
        if (message instanceof DataMessage) {
            return handleMessage((DataMessage) message);
        }
        return handleError((ErrorMessage) message);
    }

    abstract Consumer handleMessage(DataMessage msg) throws DrivelineException;

    abstract Consumer handleError(ErrorMessage m) throws DrivelineException;

    abstract Consumer onReconnect() throws DrivelineException;

    abstract Consumer onDisconnect() throws DrivelineException;

    abstract O getOptions();

    void close() throws DrivelineException {
    }
}
