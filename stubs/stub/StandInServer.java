package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A stand-in for the server, which cannot be had here; it is not part of the library. It listens
 * on the loopback address and does the server's work in memory for the tests, the example and
 * anyone trying the library: a key-value store and record streams shared by all connections, and
 * quick and continuous queries of the one form {@code SELECT * FROM <stream>}. Each connection's
 * commands are handled in the order they arrive.
 */
public class StandInServer extends WebSocketServer {

    private static final CBORMapper CBOR = new CBORMapper();
    private static final Pattern QUERY = Pattern.compile("(?i)\\s*SELECT\\s+\\*\\s+FROM\\s+(\\S+)\\s*");

    private final Data data;
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception failure;

    // Data outlives a server, so that a new server on the same port can take it over.
    private static final class Data {
        final Map<String, byte[]> keys = new TreeMap<>();
        // Each stream holds its records as [record id, record] pairs, ready to be sent.
        final Map<String, ArrayNode> streams = new TreeMap<>();
        final Map<String, Long> sequences = new HashMap<>();
    }

    // Session holds one connection's stream aliases and its running continuous queries.
    private static final class Session {
        final Map<Integer, String> aliases = new HashMap<>();
        final Map<Long, String> queries = new HashMap<>();
    }

    private StandInServer(int port, Data data) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.data = data;
        setReuseAddr(true);
    }

    /**
     * Starts a server with no data on the given port (0 for a free one) and waits until it
     * listens.
     */
    public static StandInServer launch(int port) throws Exception {
        return launch(port, new Data());
    }

    private static StandInServer launch(int port, Data data) throws Exception {
        StandInServer server = new StandInServer(port, data);
        server.start();
        server.started.await();
        if (server.failure != null) {
            throw server.failure;
        }
        return server;
    }

    /**
     * Stops this server, closing its connections, and starts a new one on the same port with the
     * same data.
     */
    public StandInServer restart() throws Exception {
        int port = getPort();
        stop();
        return launch(port, data);
    }

    /**
     * Runs a server on the port named by the first argument, 8765 if there is none.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = launch(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in server listening on ws://localhost:" + server.getPort());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            synchronized (data) {
                handle(conn, conn.getAttachment(), CBOR.readTree(bytes));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // handle carries out one command, laid out as DrivelineClient sends it.
    private void handle(WebSocket conn, Session session, JsonNode command) throws IOException {
        String tag = command.get(0).asText();
        long id = command.get(1).asLong();
        switch (tag) {
            case "syn":
                reply(conn, id, CBOR.createArrayNode());
                break;
            case "st":
                data.keys.put(command.get(1).asText(), command.get(3).binaryValue());
                break;
            case "ld":
                byte[] value = data.keys.get(command.get(3).asText());
                if (value == null) {
                    error(conn, id, "key not found");
                } else {
                    reply(conn, id, CBOR.createArrayNode().add(pair(null, value)));
                }
                break;
            case "rm":
                data.keys.remove(command.get(2).asText());
                break;
            case "rmk":
                data.keys.keySet().removeIf(matcher(command.get(2).asText()));
                break;
            case "lst":
                names(conn, id, data.keys, command.get(3).asText());
                break;
            case "sls":
                names(conn, id, data.streams, command.get(3).asText());
                break;
            case "def":
                session.aliases.put(command.get(1).asInt(), command.get(2).asText());
                break;
            case "app":
                append(stream(session, command.get(1)), command.get(3).binaryValue());
                break;
            case "trc":
                data.streams.computeIfPresent(stream(session, command.get(2)), (name, records) -> records.removeAll());
                break;
            case "qq":
            case "sq":
                query(conn, session, id, tag.equals("sq"), command.get(3).asText());
                break;
            case "can":
                session.queries.remove(id);
                break;
            default:
                error(conn, id, "unknown command " + tag);
        }
    }

    // stream resolves a stream id sent as an alias or as a name.
    private static String stream(Session session, JsonNode streamId) {
        return streamId.isInt() ? session.aliases.get(streamId.asInt()) : streamId.asText();
    }

    private void append(String stream, byte[] record) {
        long sequence = data.sequences.merge(stream, 1L, Long::sum);
        ArrayNode entry = pair(Long.toString(sequence).getBytes(StandardCharsets.UTF_8), record);
        data.streams.computeIfAbsent(stream, name -> CBOR.createArrayNode()).add(entry);
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            for (Map.Entry<Long, String> query : session.queries.entrySet()) {
                if (query.getValue().equals(stream)) {
                    reply(conn, query.getKey(), CBOR.createArrayNode().add(entry));
                }
            }
        }
    }

    private void query(WebSocket conn, Session session, long id, boolean continuous, String text) {
        Matcher query = QUERY.matcher(text);
        if (!query.matches()) {
            error(conn, id, "unsupported query: " + text);
            return;
        }
        String stream = query.group(1);
        reply(conn, id, data.streams.getOrDefault(stream, CBOR.createArrayNode()));
        if (continuous) {
            session.queries.put(id, stream);
        }
    }

    // names replies with the sorted names that match the pattern, as records without ids.
    private static void names(WebSocket conn, long id, Map<String, ?> named, String pattern) {
        ArrayNode records = CBOR.createArrayNode();
        named.keySet().stream().filter(matcher(pattern))
                .forEach(name -> records.add(pair(null, name.getBytes(StandardCharsets.UTF_8))));
        reply(conn, id, records);
    }

    // matcher tests names against a pattern in which * matches any run of characters.
    private static Predicate<String> matcher(String pattern) {
        String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(regex).asMatchPredicate();
    }

    private static ArrayNode pair(byte[] recordId, byte[] record) {
        return CBOR.createArrayNode().add(recordId).add(record);
    }

    private static void reply(WebSocket conn, long id, ArrayNode records) {
        send(conn, CBOR.createArrayNode().add("dat").add(id).add(records));
    }

    private static void error(WebSocket conn, long id, String message) {
        send(conn, CBOR.createArrayNode().add("err").add(id).add(message));
    }

    private static void send(WebSocket conn, ArrayNode message) {
        try {
            conn.send(CBOR.writeValueAsBytes(message));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
