package driveline.transport;

import java.net.URI;

/**
 * Carries the client's commands to the server and hands the server's messages to a delegate.
 */
public interface Transport {

    /**
     * Opens the connection and returns once it is open.
     */
    void connect(URI endpoint, TransportConfig config, TransportDelegate delegate) throws TransportException;

    /**
     * Sends one message.
     */
    void send(byte[] data) throws TransportException;

    /**
     * Closes the connection; it is not opened again.
     */
    void disconnect() throws TransportException;
}
