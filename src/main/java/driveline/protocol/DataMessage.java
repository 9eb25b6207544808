package driveline.protocol;

import java.util.List;

/**
 * A server message carrying records, in the order the server sent them.
 */
public class DataMessage extends ServerMessage {

    public final List<Entry> records;

    DataMessage(long consumerID, List<Entry> records) {
        super(consumerID);
        this.records = records;
    }

    /**
     * One record's bytes and its id, which is null when the server sent none.
     */
    public static final class Entry {

        public final byte[] record;
        public final byte[] recordId;

        Entry(byte[] record, byte[] recordId) {
            this.record = record;
            this.recordId = recordId;
        }
    }
}
