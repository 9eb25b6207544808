package driveline;

import driveline.protocol.AppendOptions;

/**
 * A stream opened with {@link DrivelineClient#openStream}; its commands carry the stream's id,
 * which is an alias when the client had one free.
 */
public class Stream {

    final StreamId streamId;
    private final DrivelineClient client;

    Stream(DrivelineClient client, StreamId streamId) {
        this.client = client;
        this.streamId = streamId;
    }

    /**
     * Appends a record to the stream.
     *
     * @param record the record as a byte array.
     * @throws DrivelineException if the append command cannot be sent.
     */
    public void append(byte[] record) throws DrivelineException {
        client.append(streamId, record, new AppendOptions());
    }

    /**
     * Deletes all records in the stream.
     *
     * @throws DrivelineException if the command cannot be sent.
     */
    public void truncate() throws DrivelineException {
        client.truncate(streamId);
    }
}
