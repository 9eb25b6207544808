package driveline.transport;

import java.time.Duration;

/**
 * The settings of a transport.
 */
public class TransportConfig {

    final Duration connectTimeout;
    final Duration reconnectDelay;

    /**
     * @param connectTimeout how long an attempt to connect may take.
     * @param reconnectDelay how long to wait before each attempt to open a lost connection again.
     */
    public TransportConfig(Duration connectTimeout, Duration reconnectDelay) {
        this.connectTimeout = connectTimeout;
        this.reconnectDelay = reconnectDelay;
    }

    /**
     * Returns the default settings: a 10 second connect timeout and a 1 second reconnect delay.
     */
    public static TransportConfig getDefault() {
        return new TransportConfig(Duration.ofSeconds(10), Duration.ofSeconds(1));
    }
}
