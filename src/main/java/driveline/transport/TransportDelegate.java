package driveline.transport;

/**
 * Receives a transport's connection events and messages.
 */
public interface TransportDelegate {

    /**
     * Called once connect has opened the connection.
     */
    void onConnect();

    /**
     * Called once a lost connection is open again.
     */
    void onReconnect();

    /**
     * Called when the connection is lost without disconnect having been called.
     */
    void onDisconnect();

    /**
     * Called with the reason each attempt to reconnect failed.
     */
    void onError(String error);

    /**
     * Called with each whole message; only message[offset, offset+length) belongs to it.
     */
    void onMessage(byte[] message, int offset, int length);
}
