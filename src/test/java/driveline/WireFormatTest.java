/*
 * Checks the wire layer beneath the client commands through its visible results. One test runs
 * StreamId.Factory through handing out aliases, running out of them and releasing them. One
 * encodes a chained array and compares it byte for byte. One decodes server messages from a slice
 * of a larger buffer and checks both the decoded fields and the rejected input.
 */
package driveline;

import driveline.cbor.encoder.CborEncoder;
import driveline.protocol.DataMessage;
import driveline.protocol.ErrorMessage;
import driveline.protocol.QueryOptions;
import driveline.protocol.ServerMessage;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules under every command: stream aliases, the CBOR a command is sent as, and the decoding
 * of server messages.
 */
class WireFormatTest {

    @Test
    void streamIdFactoryHandsOutLowestFreeAliasThenNames() {
        // With a capacity of 2, the first two gets take aliases 0 and 1, and a third falls back to
        // an id that carries the name.
        StreamId.Factory factory = new StreamId.Factory(2);
        StreamId first = factory.get("a");
        StreamId second = factory.get("b");
        assertEquals(0, first.alias);
        assertEquals(1, second.alias);

        StreamId third = factory.get("c");
        assertFalse(third.isAlias());
        assertEquals("c", third.name);

        // Releasing alias 0 frees it while alias 1 stays with b, so d then gets the lowest free
        // alias, 0.
        factory.release(first);
        factory.release(third);
        assertEquals("b", factory.getAliases().get(1));
        assertFalse(factory.getAliases().containsKey(0));
        StreamId again = factory.get("d");
        assertTrue(again.isAlias());
        assertEquals(0, again.alias);
    }

    @Test
    void encoderWritesOneArrayOfEveryKindOfItem() {
        byte[] command = CborEncoder.arrayEncoder()
                .encode("ab")
                .encode(1000)
                .encode(-1)
                .encode(new byte[]{1, 2})
                .encode(StreamId.of(3))
                .encode(StreamId.of("s"))
                .encode(new QueryOptions())
                .encodeNull()
                .encodeUndefined()
                .getBytes();

        // 0x89 heads a nine-item array; 1000 takes the two-byte form 0x19 0x03 0xe8 and -1 is
        // 0x20; alias 3 is a plain integer but a named stream is text; empty QueryOptions is the
        // empty map 0xa0.
        assertArrayEquals(bytes(0x89, 0x62, 'a', 'b', 0x19, 0x03, 0xe8, 0x20, 0x42, 1, 2, 0x03, 0x61, 's', 0xa0,
                0xf6, 0xf7), command);
    }

    @Test
    void decodesDataAndErrorMessagesWithinTheirBounds() {
        ServerMessage.ServerMessageDecoder decoder = new ServerMessage.ServerMessageDecoder();
        // ["dat", 7, [[h'31', h'6869'], [null, h'']]] after one byte that is not the message's
        byte[] data = bytes(0xff, 0x83, 0x63, 'd', 'a', 't', 0x07, 0x82, 0x82, 0x41, '1', 0x42, 'h', 'i', 0x82, 0xf6,
                0x40, 0xff);
        // Offset 1 and length 16 cover bytes 1 to 16, leaving out both 0xff bytes.
        DataMessage message = (DataMessage) ServerMessage.fromBytes(decoder, data, 1, data.length - 2);
        assertEquals(7, message.consumerID);
        assertEquals(2, message.records.size());
        assertArrayEquals("1".getBytes(StandardCharsets.UTF_8), message.records.get(0).recordId);
        assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), message.records.get(0).record);
        // A null id stays null, while the empty byte string becomes a zero-length array.
        assertNull(message.records.get(1).recordId);
        assertEquals(0, message.records.get(1).record.length);

        byte[] error = bytes(0x83, 0x63, 'e', 'r', 'r', 0x19, 0x01, 0x2c, 0x63, 'b', 'a', 'd');
        ErrorMessage failure = (ErrorMessage) ServerMessage.fromBytes(decoder, error, 0, error.length);
        // 0x19 0x01 0x2c is the integer 0x012c, which is 300.
        assertEquals(300, failure.consumerID);
        assertEquals("bad", failure.message);

        // Six bytes end inside the two-byte consumer id, so the decode must respect its length.
        assertThrows(IllegalArgumentException.class, () -> ServerMessage.fromBytes(decoder, error, 0, 6));
        byte[] unknown = bytes(0x83, 0x63, 'x', 'y', 'z', 0x01, 0xf6);
        assertThrows(IllegalArgumentException.class,
                () -> ServerMessage.fromBytes(decoder, unknown, 0, unknown.length));
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0x89 becomes -119 and values above 0x7f can be
            // written plainly.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
