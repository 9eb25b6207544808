/*
 * Runs each client command once against the endpoint from the first argument: it stores and loads
 * a key, lists keys, appends to a stream, runs a quick and a continuous query, and waits on sync
 * before cancelling and stopping. Query records print as their replies arrive, so they can
 * interleave with the other lines.
 */
import driveline.DrivelineClient;
import driveline.DrivelineException;
import driveline.Query;
import driveline.Record;
import driveline.RecordHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Tries each kind of command against the server at the URI given as the first argument
 * (ws://localhost:8765 if none is given), printing what comes back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DrivelineClient client = DrivelineClient.builder()
                .endpoint(args.length > 0 ? args[0] : "ws://localhost:8765")
                .build();
        // The client must be started before any command; start throws DrivelineException when no
        // server answers at the endpoint.
        client.start();

        client.store("greeting", bytes("hello"));
        // get waits at most five seconds for the load's future, and throws ExecutionException if
        // the server reported an error.
        System.out.println("load greeting: " + text(client.load("greeting").get(5, TimeUnit.SECONDS)));
        System.out.println("keys: " + client.listKeys("*"));

        client.append("events", bytes("first"));
        client.append("events", List.of(bytes("second"), bytes("third")));
        client.query("SELECT * FROM events", printer("query"));

        Query continuous = client.continuousQuery("SELECT * FROM events", printer("continuous query"));
        client.append("events", bytes("fourth"));
        // Waiting on sync lets the continuous query's records, fourth included, print before it is
        // cancelled.
        client.sync().get(5, TimeUnit.SECONDS);
        System.out.println("synced");
        client.cancel(continuous);

        client.stop();
    }

    private static RecordHandler printer(String name) {
        return record -> {
            try {
                // An error reply reaches the handler as a record whose accessors throw, hence the
                // catch.
                System.out.println(name + ": " + text(record));
            } catch (DrivelineException e) {
                System.out.println(name + " failed: " + e.getMessage());
            }
        };
    }

    private static String text(Record record) throws DrivelineException {
        String value = new String(record.getRecord(), StandardCharsets.UTF_8);
        byte[] id = record.getRecordId();
        // A record without an id prints as its bare text.
        return id == null ? value : value + " (id " + new String(id, StandardCharsets.UTF_8) + ")";
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
