/*
 * Runs each client command against a freshly launched server through the default WebSocket
 * transport; every test gets a new server and a started client, and stops both afterwards. Query
 * results go through one handler into a queue, and tests wait on sync before draining it, so the
 * queue then holds the replies to the commands sent earlier.
 */
package driveline;

import driveline.transport.TransportConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.StandInServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of the client, through its default transport, against the stand-in server.
 */
class DrivelineClientTest {

    private StandInServer server;
    private String endpoint;
    private DrivelineClient client;
    // What the query handlers received, as "record id:record" or "error:cause".
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final RecordHandler handler = record -> {
        try {
            // A record without an id shows as null before the colon; an error record's accessor
            // throws, giving error: and its message.
            received.add(text(record.getRecordId()) + ":" + text(record.getRecord()));
        } catch (DrivelineException e) {
            received.add("error:" + e.getMessage());
        }
    };

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.launch(0);
        endpoint = "ws://localhost:" + server.getPort();
        client = DrivelineClient.builder().endpoint(endpoint).build();
        // The 50 ms reconnect delay keeps the restart test short; the connect timeout is 5
        // seconds.
        client.start(new TransportConfig(Duration.ofSeconds(5), Duration.ofMillis(50)));
    }

    @AfterEach
    void stop() throws Exception {
        client.stop();
        server.stop();
    }

    @Test
    void startsSyncsAndStops() throws Exception {
        DrivelineClient other = DrivelineClient.builder().endpoint(endpoint).build();
        other.start();
        other.sync().get(5, TimeUnit.SECONDS);
        other.stop();
        // After stop, sync throws at once instead of returning a future.
        assertThrows(DrivelineException.class, other::sync);

        // The builder rejects an http endpoint as soon as endpoint is called, before build.
        assertThrows(IllegalArgumentException.class, () -> DrivelineClient.builder().endpoint("http://localhost"));
        int unused;
        // Binds a free port and closes it, so nothing listens there and start must fail to
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        DrivelineClient refused = DrivelineClient.builder().endpoint("ws://localhost:" + unused).build();
        assertThrows(DrivelineException.class, refused::start);
    }

    @Test
    void loadsStoredValueAndFailsOnMissingKey() throws Exception {
        client.store("k", bytes("v"));
        assertEquals("v", text(client.load("k").get(5, TimeUnit.SECONDS).getRecord()));

        // A missing key fails the future, and get wraps the DrivelineException in an
        // ExecutionException.
        ExecutionException missing = assertThrows(ExecutionException.class,
                () -> client.load("missing").get(5, TimeUnit.SECONDS));
        assertInstanceOf(DrivelineException.class, missing.getCause());
    }

    @Test
    void removesKeysAndMatches() throws Exception {
        client.store("a", bytes("1"));
        client.store("b1", bytes("2"));
        client.store("b2", bytes("3"));
        client.remove("a");
        // b* matches b1 and b2, so with a removed too no key is left.
        client.removeMatches("b*");

        assertThrows(ExecutionException.class, () -> client.load("a").get(5, TimeUnit.SECONDS));
        assertEquals(List.of(), list(client.listKeys("*")));
    }

    @Test
    void listsMatchingKeys() throws Exception {
        client.store("user:2", bytes("x"));
        client.store("admin", bytes("x"));
        client.store("user:1", bytes("x"));
        // Keys come back sorted rather than in store order, and the pattern leaves admin out.
        assertEquals(List.of("user:1", "user:2"), list(client.listKeys("user:*")));
    }

    @Test
    void queriesAppendedRecordsAndReportsRefusedQuery() throws Exception {
        client.append("s", bytes("a"));
        client.append("s", List.of(bytes("b"), bytes("c")));
        client.query("select * from s", handler);
        client.query("DELETE s", handler);
        client.sync().get(5, TimeUnit.SECONDS);

        // Record ids count from 1 across both appends; the refused query reaches the handler as an
        // error record.
        assertEquals(List.of("1:a", "2:b", "3:c", "error:unsupported query: DELETE s"), drain());
    }

    @Test
    void continuousQueryGetsLaterAppendsUntilCancelled() throws Exception {
        client.append("s", bytes("a"));
        Query query = client.continuousQuery("SELECT * FROM s", handler);
        client.append("s", bytes("b"));
        client.sync().get(5, TimeUnit.SECONDS);
        // The continuous query gets the record appended before it and the one appended after.
        assertEquals(List.of("1:a", "2:b"), drain());

        client.cancel(query);
        client.append("s", bytes("c"));
        client.sync().get(5, TimeUnit.SECONDS);
        // After cancel, later appends no longer reach the handler.
        assertEquals(List.of(), drain());
    }

    @Test
    void openStreamWritesThroughItsAlias() throws Exception {
        Stream stream = client.openStream("s");
        // With no alias in use yet, the stream gets one.
        assertTrue(stream.streamId.isAlias());
        stream.append(bytes("a"));
        client.query("SELECT * FROM s", handler);
        stream.truncate();
        stream.append(bytes("b"));
        client.query("SELECT * FROM s", handler);
        client.sync().get(5, TimeUnit.SECONDS);
        // Truncate empties the stream, yet b still gets id 2, so ids are not reused.
        assertEquals(List.of("1:a", "2:b"), drain());

        client.closeStream(stream);
        // closeStream releases the alias back to the factory.
        assertTrue(client.streamIdFactory.getAliases().isEmpty());
    }

    @Test
    void truncateByNameEmptiesStream() throws Exception {
        client.append("s", bytes("a"));
        client.truncate("s");
        client.query("SELECT * FROM s", handler);
        client.sync().get(5, TimeUnit.SECONDS);
        assertEquals(List.of(), drain());
    }

    @Test
    void listsMatchingStreams() throws Exception {
        client.append("logs-2", bytes("a"));
        client.append("metrics", bytes("a"));
        client.append("logs-1", bytes("a"));
        assertEquals(List.of("logs-1", "logs-2"), list(client.listStreams("logs-*")));
    }

    @Test
    void reconnectsAndResumesAliasesAndQueries() throws Exception {
        Stream stream = client.openStream("s");
        stream.append(bytes("a"));
        client.continuousQuery("SELECT * FROM s", handler);
        // The first reply shows the query is registered before the restart.
        assertEquals("1:a", received.poll(5, TimeUnit.SECONDS));

        // restart returns a new server object, kept so that stop closes it afterwards.
        server = server.restart();
        // The query is sent again after the alias is defined again, so its reply shows both done.
        assertEquals("1:a", received.poll(5, TimeUnit.SECONDS));
        stream.append(bytes("b"));
        // Appending through the same alias works on the new connection, and the resumed query
        // receives it.
        assertEquals("2:b", received.poll(5, TimeUnit.SECONDS));
    }

    private List<String> drain() {
        List<String> records = new ArrayList<>();
        // drainTo takes only what is already queued, without waiting.
        received.drainTo(records);
        return records;
    }

    private static List<String> list(Iterable<String> names) {
        List<String> list = new ArrayList<>();
        names.forEach(list::add);
        return list;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
