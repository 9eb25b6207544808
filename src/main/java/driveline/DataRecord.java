/*
 * Holds one record's bytes and an optional id, and hands back the very arrays it was given, so
 * callers share them.
 */
package driveline;

public class DataRecord implements Record {

    private final byte[] record;
    private final byte[] recordId;

    DataRecord(byte[] record) {
        // The id stays null for records that carry none.
        this(record, null);
    }

    DataRecord(byte[] record, byte[] recordId) {
        this.record = record;
        this.recordId = recordId;
    }

    @Override
    public byte[] getRecord() {
        return record;
    }

    @Override
    public byte[] getRecordId() {
        return recordId;
    }
}
