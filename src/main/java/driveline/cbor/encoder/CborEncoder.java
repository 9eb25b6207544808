package driveline.cbor.encoder;

import driveline.StreamId;
import driveline.protocol.AppendOptions;
import driveline.protocol.CancelOptions;
import driveline.protocol.ListOptions;
import driveline.protocol.LoadOptions;
import driveline.protocol.QueryOptions;
import driveline.protocol.StoreOptions;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds one CBOR array (RFC 8949) from the items encoded into it, in order.
 */
public final class CborEncoder {

    /**
     * The CBOR major types, which the server message decoder reads too.
     */
    public static final int UNSIGNED = 0;
    public static final int NEGATIVE = 1;
    public static final int BYTES = 2;
    public static final int TEXT = 3;
    public static final int ARRAY = 4;
    public static final int MAP = 5;

    private final ByteArrayOutputStream items = new ByteArrayOutputStream();
    private int count;

    private CborEncoder() {
    }

    /**
     * Returns an encoder for a new array.
     */
    public static CborEncoder arrayEncoder() {
        return new CborEncoder();
    }

    /**
     * Encodes text as a CBOR text string.
     */
    public CborEncoder encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        head(TEXT, bytes.length);
        items.writeBytes(bytes);
        return this;
    }

    /**
     * Encodes an integer.
     */
    public CborEncoder encode(long value) {
        // A negative n is encoded as -1 - n, which ~n gives.
        if (value < 0) {
            head(NEGATIVE, ~value);
        } else {
            head(UNSIGNED, value);
        }
        return this;
    }

    /**
     * Encodes bytes as a CBOR byte string.
     */
    public CborEncoder encode(byte[] bytes) {
        head(BYTES, bytes.length);
        items.writeBytes(bytes);
        return this;
    }

    /**
     * Encodes the id as its alias (an integer) or its name (text).
     */
    public CborEncoder encode(StreamId streamId) {
        return streamId.isAlias() ? encode(streamId.alias) : encode(streamId.name);
    }

    /**
     * Encodes the options as a map; each options class has its own overload.
     */
    public CborEncoder encode(AppendOptions options) {
        return encodeEmptyMap();
    }

    public CborEncoder encode(CancelOptions options) {
        return encodeEmptyMap();
    }

    public CborEncoder encode(ListOptions options) {
        return encodeEmptyMap();
    }

    public CborEncoder encode(LoadOptions options) {
        return encodeEmptyMap();
    }

    public CborEncoder encode(QueryOptions options) {
        return encodeEmptyMap();
    }

    public CborEncoder encode(StoreOptions options) {
        return encodeEmptyMap();
    }

    /**
     * Encodes null.
     */
    public CborEncoder encodeNull() {
        return simple(0xf6);
    }

    /**
     * Encodes undefined.
     */
    public CborEncoder encodeUndefined() {
        return simple(0xf7);
    }

    /**
     * Returns the array holding every item encoded so far.
     */
    public byte[] getBytes() {
        CborEncoder array = new CborEncoder();
        array.head(ARRAY, count);
        array.items.writeBytes(items.toByteArray());
        return array.items.toByteArray();
    }

    // The options have no settings yet, so each is an empty map.
    private CborEncoder encodeEmptyMap() {
        head(MAP, 0);
        return this;
    }

    private CborEncoder simple(int value) {
        items.write(value);
        count++;
        return this;
    }

    // head writes an item's initial byte and its argument (never negative) in the fewest bytes,
    // and counts the item.
    private void head(int major, long argument) {
        count++;
        int type = major << 5;
        if (argument < 24) {
            items.write(type | (int) argument);
            return;
        }
        int size = argument < 0x100 ? 1 : argument < 0x10000 ? 2 : argument < 0x100000000L ? 4 : 8;
        items.write(type | (24 + Integer.numberOfTrailingZeros(size)));
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            items.write((int) (argument >>> shift));
        }
    }
}
