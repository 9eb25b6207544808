package driveline.protocol;

/**
 * A server message reporting that the command sent under its consumer id failed.
 */
public class ErrorMessage extends ServerMessage {

    public final String message;

    ErrorMessage(long consumerID, String message) {
        super(consumerID);
        this.message = message;
    }
}
