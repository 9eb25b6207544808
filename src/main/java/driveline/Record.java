package driveline;

/**
 * A record handed to a {@link RecordHandler} or returned by a load.
 */
public interface Record {

    /**
     * Returns the record's bytes.
     */
    byte[] getRecord() throws DrivelineException;

    /**
     * Returns the record's id, or null if it has none.
     */
    byte[] getRecordId() throws DrivelineException;
}
