/*
 * Tests InflateInputStream against known bytes. It covers plain and DataInput-style reads over
 * in-memory sources, bounded views, and lookups of the archive entries that ResourceManager
 * serves. Raw DEFLATE data made by java.util.zip.Deflater as stored, fixed and dynamic blocks is
 * inflated and compared byte for byte. Loader streams are read to the end and switched with
 * beginSession, and they must fail on non-DEFLATE data and on unknown names.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;

class InflateInputStreamTest {
    private static final String HELLO = "Hello from the archive!\n";
    private static final String MORE = "more: one short line after the switch\n";

    /** The lines {@code line 1} to {@code line count}, each ending in a newline. */
    private static String lines(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            text.append("line ").append(i).append('\n');
        }
        return text.toString();
    }

    private static String text(InflateInputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void bufferedReadingKeepsReturningEndAfterTheEnd() throws IOException {
        // The 3000 bytes end mid-line: after the single-byte read 2999 remain, so the 700-byte
        // reads return four full chunks, then 199 bytes, then -1.
        byte[] data = lines(5000).substring(0, 3000).getBytes(StandardCharsets.UTF_8);
        InflateInputStream in = new InflateInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in.read());
        byte[] chunk = new byte[700];
        for (int n; (n = in.read(chunk, 0, chunk.length)) != -1; ) {
            out.write(chunk, 0, n);
        }
        assertArrayEquals(data, out.toByteArray());
        // Reads after the end must keep returning -1, both for single bytes and for a one-byte
        // array read.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(chunk, 0, 1));
        in.close();
    }

    @Test
    void dataInputReadsVariableLengthIntegersAndEndsWithEOFException() throws IOException {
        byte[] data = {(byte) 0x81, 0x05, 0x7F, (byte) 0x82, 0x00, 0x41, (byte) 0xFF, 1, 7, 8, 9, 1, 2, 0x33};
        // The source's first read stops inside the bytes that readFully asks for.
        InflateInputStream in = new InflateInputStream(new SequenceInputStream(
                new ByteArrayInputStream(data, 0, 9), new ByteArrayInputStream(data, 9, data.length - 9)), (byte) 0);
        // The asserted values fit 7-bit groups, high group first, with the top bit marking
        // continuation: (0x81 & 0x7F)·128 + 0x05 = 133, 0x7F alone gives 127, and 0x82 0x00 gives
        // 2·128 = 256.
        assertEquals(133, in.readInt());
        assertEquals(127, in.readShort());
        assertEquals(256, in.readUnsignedShort());
        assertEquals('A', in.readChar());
        assertEquals(-1, in.readByte());
        assertTrue(in.readBoolean());
        byte[] three = new byte[3];
        in.readFully(three);
        assertArrayEquals(new byte[] {7, 8, 9}, three);
        // Skipping 1 and 2 leaves 0x33 as the last byte, so the readByte after it must throw
        // EOFException rather than return -1.
        assertEquals(2, in.skipBytes(2));
        assertEquals(0x33, in.readUnsignedByte());
        assertThrows(EOFException.class, in::readByte);
        in.close();
    }

    @Test
    void boundedViewReadsNothingPastItsLength() throws IOException {
        byte[] data = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        InflateInputStream in = InflateInputStream.wrap(new ByteArrayInputStream(data), 12);
        assertEquals('0', in.read());
        assertEquals('1', in.readByteOrEnd());
        assertEquals(('2' << 8) | '3', in.readShortOrEnd());
        assertEquals(0x34353637, in.readIntOrEnd());
        // Only '8' to 'B' remain inside the 12-byte bound, too few for a long, so -1 comes back
        // without consuming them: the skip still finds 4 bytes, and 1 + 1 + 2 + 4 + 4 = 12.
        assertEquals(-1L, in.readLongOrEnd());
        assertEquals(4, in.skipAvailable(10));
        assertEquals(12, in.getBytesRead());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
        assertEquals(-1, in.readByteOrEnd());
        assertEquals(-1, in.readShortOrEnd());
        assertEquals(-1, in.readIntOrEnd());
        in.close();

        InflateInputStream view = InflateInputStream.wrap(new ByteArrayInputStream(data), 5);
        // The view is 5 bytes long, so after '0' and '1' are skipped exactly "234" is left,
        // although the source holds 11 more bytes.
        assertEquals(2, view.skipBytes(2));
        assertEquals("234", text(view));

        InflateInputStream ones = InflateInputStream.wrap(new ByteArrayInputStream(new byte[] {-1, -1, -1}), 3);
        // All-ones data must come back as 0xFF and 0xFFFF, which stay distinct from the -1 end
        // marker.
        assertEquals(0xFF, ones.readByteOrEnd());
        assertEquals(0xFFFF, ones.readShortOrEnd());
    }

    @Test
    void openEntryReadsOnlyItsEntryChosenByTheLow15Bits() throws IOException {
        assertEquals(HELLO, text(InflateInputStream.openEntry(0)));
        // 32768 is 0x8000, whose low 15 bits are zero, so it selects entry 0 like the line above.
        assertEquals(HELLO, text(InflateInputStream.openEntry(32768)));
    }

    @Test
    void openByNameFindsTopAndNestedEntries() throws IOException {
        // Parent -1 searches the top archive and parent 3 the archive stored in top entry 3; a
        // name missing there yields null, not an exception.
        assertEquals(HELLO, text(InflateInputStream.openByName(-1, "hello.txt")));
        assertEquals("Hello from inside the nested archive.\n", text(InflateInputStream.openByName(3, "inner.txt")));
        assertNull(InflateInputStream.openByName(3, "nope"));
    }

    /** Raw DEFLATE of {@code data}, flushed every {@code piece} bytes. */
    private static byte[] deflate(byte[] data, int level, int piece) {
        // Passing true for nowrap gives raw DEFLATE with no zlib header or checksum.
        Deflater deflater = new Deflater(level, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        for (int at = 0; at < data.length; at += piece) {
            deflater.setInput(data, at, Math.min(piece, data.length - at));
            // Each piece except the last is sync-flushed, so a piece of 100 cuts the output into
            // many short blocks; finish() below closes the stream.
            int mode = at + piece < data.length ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH;
            for (int n; (n = deflater.deflate(chunk, 0, chunk.length, mode)) > 0; ) {
                out.write(chunk, 0, n);
            }
        }
        deflater.finish();
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        return out.toByteArray();
    }

    /** Inflates {@code compressed}, asking for {@code request} bytes at a time. */
    private static byte[] inflate(byte[] compressed, int request) {
        InflateInputStream inflater = new InflateInputStream();
        inflater.allocateWindow();
        inflater.setInput(compressed, 0, compressed.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[request];
        // The loop ends at the first read returning zero or less.
        for (int n; (n = inflater.read(chunk, 0, chunk.length)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void inflatesStoredFixedAndDynamicBlocksLongerThanTheRing() {
        byte[] data = lines(5000).getBytes(StandardCharsets.UTF_8);
        byte[] stored = deflate(data, Deflater.NO_COMPRESSION, data.length);
        byte[] fixed = deflate(data, Deflater.BEST_SPEED, 100);
        byte[] dynamic = deflate(data, Deflater.BEST_COMPRESSION, data.length);
        // Bits 1 and 2 of the first byte hold the RFC 1951 block type (0 stored, 1 fixed Huffman,
        // 2 dynamic Huffman), which shows each stream really has the block type under test.
        assertEquals(0, stored[0] >> 1 & 3);
        assertEquals(1, fixed[0] >> 1 & 3);
        assertEquals(2, dynamic[0] >> 1 & 3);
        assertArrayEquals(data, inflate(stored, 5000));
        assertArrayEquals(data, inflate(fixed, 5000));
        assertArrayEquals(data, inflate(dynamic, 5000));
    }

    @Test
    void inflaterGivesEveryByteWhenAskedOneAtATime() {
        // Here the last input byte is taken before the last match and end-of-block code are decoded.
        byte[] data = lines(125).getBytes(StandardCharsets.UTF_8);
        byte[] compressed = deflate(data, Deflater.BEST_SPEED, data.length);
        assertArrayEquals(data, inflate(compressed, 1));

        InflateInputStream inflater = new InflateInputStream();
        inflater.allocateWindow();
        assertEquals(-1, inflater.read());
        inflater.setInput(compressed, 0, compressed.length);
        for (byte expected : data) {
            assertEquals(expected & 0xFF, inflater.read());
        }
        assertEquals(-1, inflater.read());
    }

    @Test
    void inflaterRejectsAnInvalidLengthCode() {
        // A final fixed block whose first symbol is the unused length code 286.
        InflateInputStream inflater = new InflateInputStream();
        inflater.allocateWindow();
        inflater.setInput(new byte[] {0x1B, 0x03}, 0, 2);
        // The inflate helper calls this read with no throws clause, so the method declares no
        // checked exception, yet the IOException for bad data still reaches the caller with this
        // message.
        IOException e = assertThrows(IOException.class, () -> inflater.read(new byte[10], 0, 10));
        assertEquals("Invalid compressed data", e.getMessage());
    }

    private static InflateInputStream loaded(Object[] state, String name) {
        // Each stream gets a fresh int[47], and its entry index is resolved in the top archive; an
        // unknown name passes -1.
        return new InflateInputStream(state, new int[47], ResourceManager.resolve(name, null));
    }

    @Test
    void loaderStreamReadsACompressedEntryInflated() throws IOException {
        InflateInputStream in = loaded(new Object[91], "lines.z");
        assertEquals('l', in.read());
        // After the first byte the stream has an open owner, and the remaining 48,892 bytes follow
        // from it.
        assertTrue(in.ownerIsOpen());
        assertEquals(lines(5000).substring(1), text(in));
        assertEquals(-1, in.read());
        // getOutPos equals the full 48,893 bytes, so it includes the byte taken by the single
        // read().
        assertEquals(lines(5000).length(), in.getOutPos());
        in.close();
        assertTrue(in.isDetached());
        assertFalse(in.ownerIsOpen());
    }

    @Test
    void beginSessionSwitchesToAnotherEntryAtMostThreeTimes() throws IOException {
        Object[] state = new Object[91];
        state[53] = "lines.z";
        InflateInputStream in = loaded(state, "lines.z");
        byte[] first = new byte[7];
        assertEquals(7, in.read(first, 0, 7));
        assertEquals("line 1\n", new String(first, StandardCharsets.UTF_8));
        // Seven bytes into lines.z, beginSession switches to more.z: slot 53 then holds the new
        // name and slot 90 the old one, and reading yields all of more.z from its start.
        assertTrue(in.beginSession("more.z"));
        assertEquals(MORE, text(in));
        assertEquals("more.z", state[53]);
        assertEquals("lines.z", state[90]);
        assertTrue(in.beginSession("more.z"));
        assertEquals(MORE, text(in));
        // The third switch succeeds with nothing read since the second one, but a fourth is
        // refused.
        assertTrue(in.beginSession("more.z"));
        assertFalse(in.beginSession("more.z"));
        in.close();
    }

    @Test
    void loaderStreamFailsOnDataThatIsNotDeflateOrAnUnknownName() throws IOException {
        // hello.txt holds plain text rather than DEFLATE data, and "nope" resolves to -1, so
        // reading either one fails.
        InflateInputStream plain = loaded(new Object[91], "hello.txt");
        assertThrows(IOException.class, plain::readAllBytes);
        plain.close();
        InflateInputStream unknown = loaded(new Object[91], "nope");
        assertThrows(IOException.class, unknown::readAllBytes);
        unknown.close();
    }
}
