package driveline;

import driveline.protocol.DataMessage;
import driveline.protocol.ErrorMessage;
import driveline.protocol.QueryOptions;

/**
 * A quick or continuous query: hands each record it receives to its handler. A quick query ends
 * after its first reply; a continuous one runs until it is cancelled.
 */
public class Query extends Consumer<Query, QueryOptions> {

    final String query;
    final boolean isContinuous;
    final QueryOptions options;
    private final RecordHandler handler;

    Query(DrivelineClient client, long consumerId, String query, boolean isContinuous, QueryOptions options,
          RecordHandler handler) {
        super(client, consumerId);
        this.query = query;
        this.isContinuous = isContinuous;
        this.options = options;
        this.handler = handler;
        this.result = this;
    }

    @Override
    Consumer handleMessage(DataMessage msg) {
        for (DataMessage.Entry entry : msg.records) {
            handler.onRecord(new DataRecord(entry.record, entry.recordId));
        }
        return isContinuous ? this : null;
    }

    @Override
    Consumer handleError(ErrorMessage m) {
        handler.onRecord(new ErrorRecord(m.message));
        return null;
    }

    /**
     * The query is sent again on the new connection.
     */
    @Override
    Consumer onReconnect() throws DrivelineException {
        return client.query(this);
    }

    @Override
    Consumer onDisconnect() {
        return this;
    }

    @Override
    QueryOptions getOptions() {
        return options;
    }
}
