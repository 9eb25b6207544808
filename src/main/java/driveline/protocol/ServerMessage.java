package driveline.protocol;

import driveline.cbor.encoder.CborEncoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A message from the server, sent as a CBOR array whose first two items are a tag and the id of
 * the consumer it is for: {@code ["dat", id, [[record id or null, record], ...]]} or
 * {@code ["err", id, message]}.
 */
public abstract class ServerMessage {

    private static final String DATA = "dat";
    private static final String ERROR = "err";

    /**
     * A long, since the client's registry is keyed by Long.
     */
    public final long consumerID;

    ServerMessage(long consumerID) {
        this.consumerID = consumerID;
    }

    /**
     * Decodes the message held in message[offset, offset+length).
     *
     * @throws IllegalArgumentException if it is not a data or an error message.
     */
    public static ServerMessage fromBytes(ServerMessageDecoder decoder, byte[] message, int offset, int length) {
        decoder.reset(message, offset, length);
        decoder.readArray();
        String tag = decoder.readText();
        long consumerID = decoder.readInteger();
        if (DATA.equals(tag)) {
            List<DataMessage.Entry> records = new ArrayList<>();
            for (long i = decoder.readArray(); i > 0; i--) {
                decoder.readArray();
                byte[] recordId = decoder.readBytesOrNull();
                records.add(new DataMessage.Entry(decoder.readBytesOrNull(), recordId));
            }
            return new DataMessage(consumerID, records);
        }
        if (ERROR.equals(tag)) {
            return new ErrorMessage(consumerID, decoder.readText());
        }
        throw new IllegalArgumentException("unknown message " + tag);
    }

    /**
     * Reads the CBOR items that server messages use: arrays, integers, text, byte strings and
     * null. One decoder is reused for every message, so it is not thread-safe.
     */
    public static final class ServerMessageDecoder {

        private byte[] data;
        private int position;
        private int end;

        void reset(byte[] data, int offset, int length) {
            this.data = data;
            this.position = offset;
            this.end = offset + length;
        }

        long readArray() {
            return readHead(CborEncoder.ARRAY);
        }

        long readInteger() {
            int major = peek() >> 5;
            return major == CborEncoder.NEGATIVE ? ~readHead(CborEncoder.NEGATIVE) : readHead(CborEncoder.UNSIGNED);
        }

        String readText() {
            return new String(readContent(CborEncoder.TEXT), StandardCharsets.UTF_8);
        }

        byte[] readBytesOrNull() {
            if (peek() == 0xf6) {
                position++;
                return null;
            }
            return readContent(CborEncoder.BYTES);
        }

        private byte[] readContent(int major) {
            int length = (int) readHead(major);
            checkAvailable(length);
            byte[] content = new byte[length];
            System.arraycopy(data, position, content, 0, length);
            position += length;
            return content;
        }

        private int peek() {
            checkAvailable(1);
            return data[position] & 0xff;
        }

        // readHead reads an item's initial byte, which must be of the given major type, and
        // returns its argument.
        private long readHead(int major) {
            int initial = peek();
            int info = initial & 0x1f;
            if (initial >> 5 != major || info > 27) {
                throw new IllegalArgumentException("unexpected CBOR item " + initial + " at " + position);
            }
            position++;
            if (info < 24) {
                return info;
            }
            int size = 1 << (info - 24);
            checkAvailable(size);
            long argument = 0;
            for (int i = 0; i < size; i++) {
                argument = argument << 8 | (data[position++] & 0xff);
            }
            return argument;
        }

        private void checkAvailable(int count) {
            if (count < 0 || position + count > end) {
                throw new IllegalArgumentException("truncated message");
            }
        }
    }
}
