package driveline.transport;

/**
 * Thrown when a transport cannot connect, send or disconnect.
 */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
