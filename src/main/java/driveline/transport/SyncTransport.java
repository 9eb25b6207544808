package driveline.transport;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

/**
 * The default transport: a WebSocket client (ws or wss) that sends each command as one binary
 * message and waits until it is sent. A connection lost without disconnect being called is opened
 * again after each reconnect delay until an attempt succeeds.
 */
public class SyncTransport implements Transport {

    private final HttpClient http = HttpClient.newHttpClient();
    private final Object sendLock = new Object();
    private URI endpoint;
    private TransportConfig config;
    private TransportDelegate delegate;
    private WebSocket socket;
    private boolean closed;

    @Override
    public void connect(URI endpoint, TransportConfig config, TransportDelegate delegate) throws TransportException {
        this.endpoint = endpoint;
        this.config = config;
        this.delegate = delegate;
        WebSocket opened = open();
        synchronized (this) {
            closed = false;
            socket = opened;
        }
        delegate.onConnect();
    }

    @Override
    public void send(byte[] data) throws TransportException {
        // The WebSocket takes one message at a time, so senders wait for each other.
        synchronized (sendLock) {
            WebSocket ws;
            synchronized (this) {
                ws = socket;
            }
            if (ws == null) {
                throw new TransportException("not connected");
            }
            await(ws.sendBinary(ByteBuffer.wrap(data), true), "cannot send");
        }
    }

    @Override
    public void disconnect() throws TransportException {
        WebSocket ws;
        synchronized (this) {
            closed = true;
            ws = socket;
            socket = null;
        }
        if (ws != null) {
            try {
                await(ws.sendClose(WebSocket.NORMAL_CLOSURE, ""), "cannot close");
            } finally {
                ws.abort();
            }
        }
    }

    private WebSocket open() throws TransportException {
        return await(http.newWebSocketBuilder()
                .connectTimeout(config.connectTimeout)
                .buildAsync(endpoint, new Listener()), "cannot connect to " + endpoint);
    }

    // lost starts reconnecting, unless the socket was closed by disconnect or replaced already.
    private void lost(WebSocket ws) {
        synchronized (this) {
            if (closed || ws != socket) {
                return;
            }
            socket = null;
        }
        Thread reconnector = new Thread(this::reconnect, "reconnect " + endpoint);
        reconnector.setDaemon(true);
        reconnector.start();
    }

    private void reconnect() {
        delegate.onDisconnect();
        while (true) {
            try {
                Thread.sleep(config.reconnectDelay.toMillis());
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (closed) {
                    return;
                }
            }
            try {
                WebSocket opened = open();
                synchronized (this) {
                    if (closed) {
                        opened.abort();
                        return;
                    }
                    socket = opened;
                }
                // Only now, so that what the delegate sends goes out on the new socket.
                delegate.onReconnect();
                return;
            } catch (TransportException e) {
                delegate.onError(e.getMessage() + ": " + e.getCause());
            }
        }
    }

    private static <T> T await(CompletableFuture<T> future, String failure) throws TransportException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw new TransportException(failure, e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TransportException(failure, e);
        }
    }

    // Listener joins the frames of each binary message and hands the whole message on.
    private final class Listener implements WebSocket.Listener {

        private final ByteArrayOutputStream frames = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            byte[] frame = new byte[data.remaining()];
            data.get(frame);
            frames.writeBytes(frame);
            if (last) {
                byte[] message = frames.toByteArray();
                frames.reset();
                delegate.onMessage(message, 0, message.length);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            lost(ws);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            lost(ws);
        }
    }
}
