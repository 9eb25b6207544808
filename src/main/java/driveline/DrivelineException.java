/*
 * Checked IOException subtype that the client throws, optionally wrapping the transport cause.
 */
package driveline;

import java.io.IOException;

public class DrivelineException extends IOException {

    public DrivelineException(String message) {
        super(message);
    }

    public DrivelineException(String message, Throwable cause) {
        super(message, cause);
    }
}
