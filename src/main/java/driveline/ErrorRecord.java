/*
 * A record that stands for a failure: each getter throws a DrivelineException with the stored
 * cause text instead of returning bytes.
 */
package driveline;

import java.util.Objects;

public class ErrorRecord implements Record {

    public final String cause;

    ErrorRecord(String cause) {
        // A null cause is rejected at construction.
        Objects.requireNonNull(cause);
        this.cause = cause;
    }

    @Override
    public byte[] getRecord() throws DrivelineException {
        throw new DrivelineException(cause);
    }

    @Override
    public byte[] getRecordId() throws DrivelineException {
        throw new DrivelineException(cause);
    }
}
