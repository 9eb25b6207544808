package driveline;

import driveline.cbor.encoder.CborEncoder;
import driveline.protocol.AppendOptions;
import driveline.protocol.CancelOptions;
import driveline.protocol.ListOptions;
import driveline.protocol.LoadOptions;
import driveline.protocol.QueryOptions;
import driveline.protocol.ServerMessage;
import driveline.protocol.StoreOptions;
import driveline.transport.SyncTransport;
import driveline.transport.Transport;
import driveline.transport.TransportConfig;
import driveline.transport.TransportDelegate;
import driveline.transport.TransportException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends commands as CBOR arrays over a transport and routes each server message to a consumer
 * looked up by its consumer id.
 */
public class DrivelineClient implements TransportDelegate {

    private static final Logger log = LoggerFactory.getLogger(DrivelineClient.class);
    private static final int MAX_ALIASES = 256;
    private static final String ERR_COMMAND_FAILED = "cannot send command";
    /**
     * Each tag is the first element of its command array, so changing one changes what the server
     * receives.
     */
    private static final String SYNC = "syn";
    private static final String CONTINUOUS_QUERY = "sq";
    private static final String QUICK_QUERY = "qq";
    private static final String CANCEL = "can";
    private static final String DEFINE = "def";
    private static final String LIST_KV = "lst";
    private static final String STORE_KV = "st";
    private static final String LOAD_KV = "ld";
    private static final String REMOVE_KV = "rm";
    private static final String REMOVE_MATCHES_KV = "rmk";
    private static final String APPEND_STREAM = "app";
    private static final String LIST_STREAM = "sls";
    private static final String TRUNCATE_STREAM = "trc";
    private final URI endpoint;
    private final Transport transport;
    final AtomicInteger nextConsumerId = new AtomicInteger();
    /**
     * MAX_ALIASES is the limit handed to the stream id factory.
     */
    final StreamId.Factory streamIdFactory = new StreamId.Factory(MAX_ALIASES);
    private final Map<Long, Consumer> consumers = Collections.synchronizedMap(new HashMap<>());
    /**
     * A single decoder instance is reused for every incoming message.
     */
    private final ServerMessage.ServerMessageDecoder decoder = new ServerMessage.ServerMessageDecoder();

    private DrivelineClient(URI endpoint, Transport transport) {
        this.endpoint = endpoint;
        this.transport = transport;
    }

    /**
     * Opens the connection to the server or throws an exception.
     *
     * @throws DrivelineException if the connection cannot be established.
     */
    public void start() throws DrivelineException {
        start(TransportConfig.getDefault());
    }

    /**
     * Opens the connection to the server or throws an exception.
     *
     * @param config the transport configuration parameters.
     * @throws DrivelineException if the connection cannot be established.
     */
    public void start(TransportConfig config) throws DrivelineException {
        try {
            // Passing this client as the delegate routes connect, message and disconnect callbacks
            // back here.
            transport.connect(endpoint, config, this);
        } catch (TransportException e) {
            throw new DrivelineException("cannot start client", e);
        }
    }

    /**
     * Closes the connection to the server.
     *
     * @throws DrivelineException if disconnection failed.
     */
    public void stop() throws DrivelineException {
        try {
            transport.disconnect();
        } catch (TransportException e) {
            throw new DrivelineException("cannot stop client", e);
        }
    }

    /**
     * Creates and starts a continuous query on the remote server.
     *
     * @param dql     the DQL query string.
     * @param handler the function that handles the result of the query.
     * @return the {@code Query} object.
     * @throws DrivelineException if the query cannot be started.
     */
    public Query continuousQuery(String dql, RecordHandler handler) throws DrivelineException {
        return continuousQuery(dql, new QueryOptions(), handler);
    }

    /**
     * Creates and starts a continuous query on the remote server.
     *
     * @param dql     the DQL query string.
     * @param options the query options.
     * @param handler the function that handles the result of the query.
     * @return the {@code Query} object.
     * @throws DrivelineException if the query cannot be started.
     */
    public Query continuousQuery(String dql, QueryOptions options, RecordHandler handler) throws DrivelineException {
        return query(new Query(this, nextConsumerID(), dql, true, options, handler));
    }

    /**
     * Executes a quick query on the remote server.
     *
     * @param dql     the DQL query string.
     * @param handler the function that handles the result of the query.
     * @return the {@code Query} object.
     * @throws DrivelineException if the query cannot be executed.
     */
    public Query query(String dql, RecordHandler handler) throws DrivelineException {
        return query(dql, new QueryOptions(), handler);
    }

    /**
     * Executes a quick query on the remote server.
     *
     * @param dql     the DQL query string.
     * @param options the query options.
     * @param handler the function that handles the result of the query.
     * @return the {@code Query} object.
     * @throws DrivelineException if the query cannot be executed.
     */
    public Query query(String dql, QueryOptions options, RecordHandler handler) throws DrivelineException {
        return query(new Query(this, nextConsumerID(), dql, false, options, handler));
    }

    /**
     * The consumer is registered before the command is sent, so a reply that arrives before send
     * returns still finds it.
     */
    Query query(Query query) throws DrivelineException {
        registerConsumer(query);

        String command = query.isContinuous ? CONTINUOUS_QUERY : QUICK_QUERY;

        // Layout: [tag, consumer id, options, query text]; the server replies under the consumer
        // id.
        sendCommand(CborEncoder.arrayEncoder()
                .encode(command)
                .encode(query.consumerId)
                .encode(query.options)
                .encode(query.query)
                .getBytes()
        );

        return query.getResult();
    }

    /**
     * Cancels a running query.
     * The query is removed from the client registry; nothing is sent if it is no longer registered.
     *
     * @param query the query to be cancelled.
     * @throws DrivelineException if the command could not be sent.
     */
    public void cancel(Query query) throws DrivelineException {
        cancel(query, new CancelOptions());
    }

    /**
     * Cancels a running query.
     * The query is removed from the client registry; nothing is sent if it is no longer registered.
     *
     * @param query   the query to be cancelled.
     * @param options the query cancellation options.
     * @throws DrivelineException if the command could not be sent.
     */
    public void cancel(Query query, CancelOptions options) throws DrivelineException {
        Objects.requireNonNull(query);
        Objects.requireNonNull(options);

        // Cancelling a query that is no longer registered is a no-op and sends nothing.
        if (!consumers.containsKey(query.consumerId)) {
            return;
        }

        try {
            sendCommand(CborEncoder.arrayEncoder()
                    .encode(CANCEL)
                    .encode(query.consumerId)
                    .encode(options)
                    .getBytes()
            );
        } finally {
            // Runs even if sending fails, so the query is always dropped from the registry.
            unregisterConsumer(query);
        }
    }

    /**
     * Opens a {@link Stream} object associated with the stream.
     *
     * @param stream the name of the stream.
     * @return the {@link Stream} object.
     * @throws DrivelineException if thrown while the stream is defined remotely.
     */
    public Stream openStream(String stream) throws DrivelineException {
        Objects.requireNonNull(stream);
        // When the factory hands out an alias, define first sends the alias with the full name, so
        // later commands that carry only the alias can be resolved.
        StreamId streamId = streamIdFactory.get(stream);
        if (streamId.isAlias()) {
            define(streamId, stream);
        }
        return new Stream(this, streamId);
    }

    /**
     * Releases the resources associated with the stream.
     *
     * @param stream the {@link Stream} object.
     */
    public void closeStream(Stream stream) {
        // This only frees the id locally; no command is sent to the server.
        streamIdFactory.release(stream.streamId);
    }

    /**
     * Appends a new record to a stream.
     *
     * @param stream the name of the stream where the record is stored.
     * @param record the record as a byte array.
     * @throws DrivelineException if the append command cannot be sent.
     */
    public void append(String stream, byte[] record) throws DrivelineException {
        // The name-based appends use StreamId.of rather than the alias factory, so no define is
        // sent.
        append(StreamId.of(stream), record, new AppendOptions());
    }

    /**
     * Appends a new record with options to a stream.
     *
     * @param stream  the name of the stream where the record is stored.
     * @param record  the record as a byte array.
     * @param options the options to be set.
     * @throws DrivelineException if the append command cannot be sent.
     */
    public void append(String stream, byte[] record, AppendOptions options) throws DrivelineException {
        append(StreamId.of(stream), record, options);
    }

    /**
     * Appends a collection of records to the stream.
     *
     * @param stream  the name of the stream where the records are stored.
     * @param records the collection of records as byte arrays.
     * @throws DrivelineException if the append command cannot be sent.
     */
    public void append(String stream, Collection<byte[]> records) throws DrivelineException {
        append(stream, records, new AppendOptions());
    }

    /**
     * Appends a collection of records with options to the stream.
     *
     * @param stream  the name of the stream where the records are stored.
     * @param records the collection of records as byte arrays.
     * @param options the options to be set.
     * @throws DrivelineException if the append command cannot be sent.
     */
    public void append(String stream, Collection<byte[]> records, AppendOptions options) throws DrivelineException {
        // The id is built once for the whole batch. Each record is sent as its own command, so an
        // empty collection sends nothing. A failure part way through leaves the earlier records
        // already sent.
        StreamId streamId = StreamId.of(stream);

        for (byte[] record : records) {
            append(streamId, record, options);
        }
    }

    // append sends the append command to the server.
    void append(StreamId streamId, byte[] record, AppendOptions options) throws DrivelineException {
        // Layout: [tag, stream id, options, record]. No consumer is registered and no reply is
        // awaited.
        sendCommand(CborEncoder.arrayEncoder()
                .encode(APPEND_STREAM)
                .encode(streamId)
                .encode(options)
                .encode(record)
                .getBytes()
        );
    }

    /**
     * Deletes all records in the stream.
     *
     * @param stream the name of the stream.
     * @throws DrivelineException if the command cannot be sent.
     */
    public void truncate(String stream) throws DrivelineException {
        truncate(StreamId.of(stream));
    }

    // truncate sends the truncate command to the server.
    void truncate(StreamId streamId) throws DrivelineException {
        // Layout: [tag, null, stream id]; the null fills the slot that other commands use for an
        // id.
        sendCommand(CborEncoder.arrayEncoder()
                .encode(TRUNCATE_STREAM)
                .encodeNull()
                .encode(streamId)
                .getBytes()
        );
    }

    /**
     * Finds and lists streams using a name pattern.
     *
     * @param streamPattern the search pattern.
     * @return an iterable object that offers the streams that match the pattern.
     * @throws DrivelineException if the command cannot be sent or if an error occurs while fetching the results.
     */
    public Iterable<String> listStreams(String streamPattern) throws DrivelineException {
        return list(LIST_STREAM, streamPattern, new ListOptions());
    }

    /**
     * Finds and lists streams using a name pattern and options.
     *
     * @param streamPattern the search pattern.
     * @param options       the list options.
     * @return an iterable object that offers the streams that match the pattern.
     * @throws DrivelineException if the command cannot be sent or if an error occurs while fetching the results.
     */
    public Iterable<String> listStreams(String streamPattern, ListOptions options) throws DrivelineException {
        return list(LIST_STREAM, streamPattern, options);
    }

    /**
     * Stores a key-value pair.
     *
     * @param keyName the name of the key.
     * @param record  the value as a byte array.
     * @throws DrivelineException if the command cannot be sent.
     */
    public void store(String keyName, byte[] record) throws DrivelineException {
        store(keyName, record, new StoreOptions());
    }

    /**
     * Stores a key-value pair with options.
     *
     * @param keyName the name of the key.
     * @param record  the value as a byte array.
     * @param options the store options.
     * @throws DrivelineException if the command cannot be sent.
     */
    public void store(String keyName, byte[] record, StoreOptions options) throws DrivelineException {
        // Layout: [tag, key, options, value]. This is fire-and-forget, with no consumer.
        sendCommand(CborEncoder.arrayEncoder()
                .encode(STORE_KV)
                .encode(keyName)
                .encode(options)
                .encode(record)
                .getBytes()
        );
    }

    /**
     * Fetches the value of a key-value pair.
     *
     * @param key the key name.
     * @return a {@link CompletableFuture} that will eventually contain the value of the key,
     * or an exception if something went wrong while fetching the key-value pair.
     * @throws DrivelineException if the command cannot be sent.
     */
    public CompletableFuture<Record> load(String key) throws DrivelineException {
        return load(key, new LoadOptions());
    }

    /**
     * Fetches the value of a key-value pair with options.
     *
     * @param key     the key name.
     * @param options the load options.
     * @return a {@link CompletableFuture} that will eventually contain the value of the key,
     * or an exception if something went wrong while fetching the key-value pair.
     * @throws DrivelineException if the command cannot be sent.
     */
    public CompletableFuture<Record> load(String key, LoadOptions options) throws DrivelineException {
        return load(new LoadConsumer(this, nextConsumerID(), key, options));
    }

    // load registers the consumer in the consumer registry and sends the load command to the server.
    CompletableFuture<Record> load(LoadConsumer consumer) throws DrivelineException {
        // The consumer is registered before sending, so the reply to the load is never dropped as
        // unregistered.
        registerConsumer(consumer);

        sendCommand(CborEncoder.arrayEncoder()
                .encode(LOAD_KV)
                .encode(consumer.consumerId)
                .encode(consumer.getOptions())
                .encode(consumer.keyName)
                .getBytes()
        );

        return consumer.getResult();
    }

    /**
     * Removes a key-value pair.
     *
     * @param key the key name.
     * @throws DrivelineException if the command cannot be sent.
     */
    public void remove(String key) throws DrivelineException {
        // Undefined fills the second slot, and no consumer is registered.
        sendCommand(CborEncoder.arrayEncoder()
                .encode(REMOVE_KV)
                .encodeUndefined()
                .encode(key)
                .getBytes()
        );
    }

    /**
     * Removes key-value pairs that match a key pattern.
     *
     * @param keyPattern the key pattern.
     * @throws DrivelineException if the command cannot be sent.
     */
    public void removeMatches(String keyPattern) throws DrivelineException {
        sendCommand(CborEncoder.arrayEncoder()
                .encode(REMOVE_MATCHES_KV)
                .encodeUndefined()
                .encode(keyPattern)
                .getBytes()
        );
    }

    /**
     * Finds and lists keys using a key pattern.
     *
     * @param keyPattern the search pattern.
     * @return an iterable object that offers the keys that match the pattern.
     * @throws DrivelineException if the command cannot be sent.
     */
    public Iterable<String> listKeys(String keyPattern) throws DrivelineException {
        return list(LIST_KV, keyPattern, new ListOptions());
    }

    /**
     * Finds and lists keys using a key pattern and options.
     *
     * @param keyPattern the search pattern.
     * @param options    the list options.
     * @return an iterable object that offers the keys that match the pattern.
     * @throws DrivelineException if the command cannot be sent.
     */
    public Iterable<String> listKeys(String keyPattern, ListOptions options) throws DrivelineException {
        return list(LIST_KV, keyPattern, options);
    }

    // list sends the specified list command to the server.
    private Iterable<String> list(String command, String pattern, ListOptions options) throws DrivelineException {
        // Each list call gets a fresh consumer id, so concurrent listings do not share results.
        ListConsumer consumer = new ListConsumer(this, nextConsumerID(), pattern, options);

        registerConsumer(consumer);

        sendCommand(CborEncoder.arrayEncoder()
                .encode(command)
                .encode(consumer.consumerId)
                .encode(consumer.getOptions())
                .encode(consumer.pattern)
                .getBytes()
        );

        return consumer.getResult();
    }

    /**
     * Sends a synchronization request to the server.
     *
     * @return a {@link CompletableFuture} that will be marked as completed when the synchronization is completed.
     * @throws DrivelineException if the command cannot be sent.
     */
    public CompletableFuture<Void> sync() throws DrivelineException {
        // No options are encoded; the command is just [tag, consumer id].
        SyncConsumer consumer = new SyncConsumer(this, nextConsumerID());
        registerConsumer(consumer);

        sendCommand(CborEncoder.arrayEncoder()
                .encode(SYNC)
                .encode(consumer.consumerId)
                .getBytes()
        );

        return consumer.getResult();
    }

    // define sends the define command to the server.
    void define(StreamId streamId, String stream) throws DrivelineException {
        // Layout: [tag, stream id, stream name]. It is also replayed for every alias in
        // onReconnect.
        sendCommand(CborEncoder.arrayEncoder()
                .encode(DEFINE)
                .encode(streamId)
                .encode(stream)
                .getBytes()
        );
    }

    /*
     * INTERNAL
     */

    private void registerConsumer(Consumer c) {
        // Writes to the registry are serialized on the map itself.
        synchronized (consumers) {
            consumers.put(c.consumerId, c);
        }
    }

    private void unregisterConsumer(Consumer consumer) {
        synchronized (consumers) {
            consumers.remove(consumer.consumerId);
        }
    }

    /**
     * Every transport failure is wrapped so that public methods only throw DrivelineException,
     * with the cause kept.
     */
    private void sendCommand(byte[] command) throws DrivelineException {
        try {
            transport.send(command);
        } catch (TransportException e) {
            throw new DrivelineException(ERR_COMMAND_FAILED, e);
        }
    }

    /*
     * TRANSPORT DELEGATE
     */

    @Override
    public void onConnect() {
    }

    /**
     * Aliases are redefined before any consumer resumes, so the resumed commands refer to ids the
     * new connection knows.
     */
    @Override
    public void onReconnect() {
        try {
            Map<Integer, String> aliases = streamIdFactory.getAliases();
            for (Map.Entry<Integer, String> entry : aliases.entrySet()) {
                StreamId streamId = StreamId.of(entry.getKey());
                String stream = entry.getValue();
                define(streamId, stream);
            }

            // Iterate over a copy, since handling a result may unregister the consumer.
            for (Consumer consumer : new ArrayList<>(consumers.values())) {
                // A DrivelineException from a consumer counts as a null result, so that consumer
                // is closed and unregistered.
                Consumer result;
                try {
                    result = consumer.onReconnect();
                } catch (DrivelineException ignored) {
                    result = null;
                }

                handleConsumerResult(consumer, result);
            }
        } catch (Exception e) {
            log.error("failure while reconnecting", e);
        }
    }

    /**
     * Unlike onReconnect, exceptions other than DrivelineException are not caught here.
     */
    @Override
    public void onDisconnect() {
        // Iterate over a copy, since handling a result may unregister the consumer.
        for (Consumer consumer : new ArrayList<>(consumers.values())) {
            Consumer result;
            try {
                result = consumer.onDisconnect();
            } catch (DrivelineException ignored) {
                result = null;
            }

            handleConsumerResult(consumer, result);
        }
    }

    @Override
    public void onError(String error) {
        log.error("connection failed: {}", error);
    }

    /**
     * Only message[offset, offset+length) is decoded. Failures are logged and never reach the
     * transport.
     */
    @Override
    public void onMessage(byte[] message, int offset, int length) {
        try {
            // Decode server message.
            ServerMessage serverMessage = ServerMessage.fromBytes(decoder, message, offset, length);

            // Get the associated consumer.
            Consumer consumer = consumers.get(serverMessage.consumerID);
            if (consumer == null) {
                // Late replies, such as those for a cancelled query, are dropped here.
                log.error("received data for an unregistered consumer {}", serverMessage.consumerID);
                return;
            }

            // Let the consumer handle the message.
            Consumer result = consumer.onMessage(serverMessage);

            handleConsumerResult(consumer, result);

        } catch (Exception e) {
            log.error("error while ", e);
        }
    }

    /**
     * For null, close errors are ignored so unregistering always happens. A different consumer is
     * stored under its own id, which replaces the current one only when the ids match.
     */
    private void handleConsumerResult(Consumer current, Consumer next) {
        if (next == null) {
            // Close and remove the current consumer.
            try {
                current.close();
            } catch (DrivelineException ignored) {
            }

            unregisterConsumer(current);
        } else if (current != next) {
            // Register the new consumer replacing the current one.
            registerConsumer(next);
        }
    }

    /**
     * Ids start at 0 and are unique per client. After Integer.MAX_VALUE, getAndIncrement wraps to
     * negative values.
     */
    private int nextConsumerID() {
        return nextConsumerId.getAndIncrement();
    }

    /*
     * Client Builder
     */

    public static class Builder {

        private URI endpoint;
        private Transport transport;

        /**
         * Sets the endpoint of the server.
         *
         * @param endpoint the endpoint URI.
         * @return the {@code Builder} object.
         */
        public Builder endpoint(String endpoint) {
            // URI.create throws IllegalArgumentException on a malformed string.
            return endpoint(URI.create(endpoint));
        }

        /**
         * Sets the endpoint of the server.
         *
         * @param endpoint the endpoint URI.
         * @return the {@code Builder} object.
         */
        public Builder endpoint(URI endpoint) {

            if (endpoint == null) {
                throw new IllegalArgumentException("endpoint must be specified");
            }

            try {
                String scheme = endpoint.getScheme();
                if (!scheme.equals("ws") && !scheme.equals("wss")) {
                    throw new IllegalArgumentException("endpoint must be a WebSocket URI");
                }
            } catch (Exception ignored) {
                throw new IllegalArgumentException("invalid endpoint");
            }

            this.endpoint = endpoint;

            return this;
        }

        /**
         * Sets the transport used to send and receive data.
         *
         * @param transport the transport implementation.
         * @return the {@code Builder} object.
         */
        public Builder transport(Transport transport) {
            if (transport == null) {
                throw new IllegalArgumentException("transport must be specified");
            }

            this.transport = transport;

            return this;
        }

        /**
         * Creates the {@code DrivelineClient} object.
         *
         * @return the {@code DrivelineClient} object.
         */
        public DrivelineClient build() {
            // A SyncTransport is used when none is set. The endpoint is passed unchecked and is
            // null if never set.
            Transport t = transport != null ? transport : new SyncTransport();
            return new DrivelineClient(endpoint, t);
        }
    }

    /**
     * Creates a {@code Builder} object for the {@link DrivelineClient}.
     *
     * @return the {@code Builder} object.
     */
    public static Builder builder() {
        return new Builder();
    }
}
