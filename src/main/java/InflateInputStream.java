/*
 * Implements one InputStream and DataInput type whose behaviour depends on the constructor used.
 * It can act as a buffered wrapper over another stream, a length-bounded reader over a
 * DataInputStream, or a handoff reader in which a ResourceManager fills the caller's array and
 * signals back. It can also act as a standalone raw DEFLATE decoder. In decoder mode, input
 * arrives through setInput and refills come from the owner's fillInput, while read(byte[],int,int)
 * runs a block state machine that builds canonical Huffman trees and writes into a ring buffer
 * installed by setWindow. Fields such as cursor, bytesRead, length, matchPos and oneByte are
 * reused with a different meaning in each mode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class InflateInputStream extends InputStream implements DataSource, DataInput {
    /**
     * Next link of a singly linked chain that detachChild edits in place.
     */
    private InflateInputStream parent;
    private boolean sequential;
    private InputStream source;
    private byte[] buffer;
    /**
     * Sequential mode: count of valid bytes in buffer, or -1 after end of stream; decoder: ring
     * buffer size; handoff: the caller's offset.
     */
    private int windowPos;
    /**
     * Decoder: the outPos at which the current read call stops; handoff: the requested length,
     * later replaced by the count passed to signalReady.
     */
    private int windowEnd;
    /**
     * Sequential mode: next unread index in buffer; decoder: block state, as described above
     * read(byte[],int,int).
     */
    private int cursor;
    /**
     * Set by the byte constructor for bounded reads; in handoff mode markStored sets it to end the
     * wait loop in readRaw.
     */
    private boolean stored;
    private int outPos;
    /**
     * Bytes consumed in the bounded modes; in decoder mode, 1 once the final block's header has
     * been read.
     */
    private int bytesRead;
    /**
     * Upper bound for the bounded reads; in decoder mode, input bytes consumed by the last read
     * call.
     */
    public int length;
    private ResourceManager owner;
    private Hashtable attributes;

    /**
     * Shared arrays from the handoff constructor; flags slot 46 backs isFlagged, and state slots
     * 9, 53 and 90 are read or written here.
     */
    private Object[] state;
    private int[] flags;
    /**
     * Decoder: bytes left in the current match or stored block; handoff: the id, or the value from
     * ResourceManager.resolve, returned by getCapacity.
     */
    private int count;
    /**
     * Decoder: source index of the match being copied; handoff: number of beginSession calls made
     * so far.
     */
    private int matchPos;
    /**
     * Handoff: one-byte scratch for read(); decoder: the input array given to setInput.
     */
    private byte[] oneByte;
    private int inputPos;
    private int inputEnd;
    private boolean rawInflater;
    private int bitBuffer;
    private int bitCount;
    /**
     * A full binary tree with n leaves has n - 1 internal nodes, each using a pair of entries: 288
     * literal symbols need 2 * 287 = 574 entries and 32 distance symbols need 62.
     */
    private short[] literalTree;
    private short[] distanceTree;
    private byte[] codeLengths;
    private static final int[] LENGTH_BASE = new int[29];
    private static final int[] DIST_BASE = new int[30];
    public DataInputStream dataStream;
    private long startTime;
    private boolean inflating;
    private boolean finished;

    /** Accept an owner + known raw length. */
    public final void attach(ResourceManager owner, int rawLength) {
        this.owner = owner;
        this.length = rawLength;
    }

    /** Attribute hashtable (or null). When {@code consume} is true the field is cleared. */
    public final Hashtable takeAttributes(boolean consume) {
        Hashtable h = attributes;
        if (consume) attributes = null;
        return h;
    }

    public InflateInputStream(InputStream source, byte unused) {
        this.source = source;
    }

    /**
     * Reads big-endian groups of 7 bits, where a set high bit means another byte follows; bytes
     * 0x81 0x05 give 1, then (1 << 7) | 5 = 133.
     */
    private int readVarInt() throws IOException {
        int b = readRawByte();
        int result = b & 0x7F;
        while ((b & 0x80) != 0) {
            b = readRawByte();
            result = (result << 7) | (b & 0x7F);
        }
        return result;
    }

    public final byte readByte() throws IOException {
        return (byte) readRawByte();
    }


    public final void setParent(InflateInputStream p) {
        parent = p;
    }

    public final void clearOwner() {
        owner = null;
    }

    public final void allocateWindow() {
        setWindow(new byte[32768]);
    }

    public final boolean isDetached() {
        return state == null;
    }

    public final int getLength() {
        return length;
    }

    /** Removes {@code child} from the parent chain starting at this stream and returns the new head. */
    public final InflateInputStream detachChild(InflateInputStream child) {
        // Removing the head returns its parent as the new head and cuts this node's link.
        if (child == this) {
            InflateInputStream gp = parent;
            parent = null;
            return gp;
        }
        InflateInputStream node = this;
        while (node.parent != null) {
            if (node.parent == child) {
                node.parent = child.parent;
                child.parent = null;
                break;
            }
            node = node.parent;
        }
        // Reached both after an unlink and when child was not in the chain; either way the head
        // stays this.
        return this;
    }

    public final boolean readBoolean() throws IOException {
        return readRawByte() != 0;
    }

    public final char readChar() throws IOException {
        // The variable-length value is cut to its low 16 bits.
        return (char) readVarInt();
    }

    /** DataInput stubs. */
    public final long readLong() {
        return -1;
    }

    public final String readUTF() {
        return null;
    }

    public final float readFloat() {
        throw new UnsupportedOperationException();
    }

    public final double readDouble() {
        throw new UnsupportedOperationException();
    }

    public final String readLine() {
        throw new UnsupportedOperationException();
    }

    public final int skipBytes(int n) throws IOException {
        return (int) skip(n);
    }

    public final int getBytesRead() {
        return bytesRead;
    }

    public final void readFully(byte[] b) throws IOException {
        // readNBytes returns fewer than the requested bytes only at end of stream, which is
        // reported here as EOFException.
        if (source.readNBytes(b, 0, b.length) < b.length) {
            throw new EOFException();
        }
    }

    public final void readFully(byte[] b, int off, int len) throws IOException {
        if (source.readNBytes(b, off, len) < len) {
            throw new EOFException();
        }
    }

    private int readRawByte() throws IOException {
        int read = source.read();
        if (read == -1) {
            throw new EOFException();
        }
        return read;
    }

    public final int readUnsignedByte() throws IOException {
        return readRawByte();
    }

    /** Bounded 64-bit read; returns {@code -1} if fewer than 8 bytes remain. */
    public final long readLongOrEnd() throws IOException {
        // With length 10 and bytesRead 7, 7 + 8 > 10 gives -1 and leaves bytesRead unchanged, so a
        // failed bounded read consumes nothing.
        if (bytesRead + 8 > length) return -1L;
        bytesRead += 8;
        return dataStream.readLong();
    }

    public final int readInt() throws IOException {
        return readVarInt();
    }

    public final int readUnsignedShort() throws IOException {
        return readVarInt();
    }

    public InflateInputStream(final InputStream source) {
        // cursor and windowPos both start at 0, so the first read() sees an empty buffer and
        // refills it.
        this.sequential = true;
        this.source = source;
        this.buffer = new byte[1024];
    }

    public final void markFinished() {
        finished = true;
        ResourceManager.wake(this);
    }

    public final short readShort() throws IOException {
        return (short) readVarInt();
    }

    public InflateInputStream(byte unused) {
        this.stored = true;
    }

    public final void setBytesRead(int n) {
        bytesRead = n;
    }

    public final void close() throws IOException {
        // Each mode closes the resource it reads from; the bounded and delegating modes both go
        // through closeStream on dataStream.
        if (rawInflater) {
            super.close();
        } else if (sequential) {
            source.close();
        } else if (inflating) {
            ResourceManager.release(this, false);
        } else {
            ResourceManager.closeStream(dataStream);
            dataStream = null;
        }
    }

    public static InflateInputStream openEntry(int idx) throws IOException {
        InflateInputStream result = new InflateInputStream((byte) 0);
        // Only the low 15 bits select the entry, so 32768 + 5 opens entry 5.
        int i = idx & 32767;
        result.dataStream = new DataInputStream(new ByteArrayInputStream(ResourceManager.archiveData()));
        ResourceManager dir = ResourceManager.getInstance();
        // Skips a length-prefixed block of namesLength bytes, then one further 16-bit field,
        // before the per-entry region.
        short namesLength = result.dataStream.readShort();
        ResourceManager.skip(result.dataStream, namesLength);
        result.dataStream.readShort();
        // For entry 2 this is 2 * 6 + 6 = 18 bytes, skipped together with that entry's data offset
        // from the directory.
        int dirOffset = i * 6 + 6;
        int dataOffset = dir.entryOffset(i);
        // The result is in bounded mode, so reads stop after this many bytes.
        result.length = dir.entryLength(i);
        ResourceManager.skip(result.dataStream, dataOffset + dirOffset);
        return result;
    }


    public static InflateInputStream openByName(int parent, String name) {
        return ResourceManager.open(ResourceManager.archiveFor(parent), ResourceManager.entryFor(parent, name));
    }

    public static InflateInputStream wrap(InputStream in, int length) {
        InflateInputStream result = new InflateInputStream((byte) 0);
        result.dataStream = new DataInputStream(in);
        result.length = length;
        return result;
    }

    public final int getLimit() {
        return length;
    }

    /** Bounded byte read: returns {@code -1} once {@code length} is exhausted, else the next byte, 0 to 255. */
    public final int readByteOrEnd() throws IOException {
        // Checks with equality, so bytesRead must never be set past length through setBytesRead.
        if (bytesRead == length) return -1;
        bytesRead++;
        return dataStream.readUnsignedByte();
    }

    /** Bounded unsigned 16-bit read; returns {@code -1} if fewer than 2 bytes remain. */
    public final int readShortOrEnd() throws IOException {
        if (bytesRead + 2 > length) return -1;
        bytesRead += 2;
        return dataStream.readUnsignedShort();
    }

    /** Bounded 32-bit read; returns {@code -1} if fewer than 4 bytes remain. */
    public final int readIntOrEnd() throws IOException {
        // With length 10 and bytesRead 7, 7 + 4 > 10 returns -1 and consumes nothing.
        if (bytesRead + 4 > length) return -1;
        bytesRead += 4;
        return dataStream.readInt();
    }

    /**
     * Switches to the given name. Returns {@code false} once three switches have been made.
     */
    public final boolean beginSession(String name) {
        // matchPos starts at 0 in the handoff constructor, so calls one to three succeed and the
        // fourth returns false.
        if (matchPos >= 3) return false;
        matchPos++;
        count = ResourceManager.resolve(name, null);
        // Clears the owner and both completion flags so the next readRaw waits for a fresh
        // delivery.
        owner = null;
        stored = finished = false;
        // Only the first session saves the earlier state[53] into state[90]; later sessions just
        // overwrite state[53].
        if (matchPos == 1) state[90] = state[53];
        state[53] = name;
        flags[46] = 0;
        return true;
    }

    public final void clearState() {
        state = null;
        flags = null;
    }

    public final int getSize() {
        return length;
    }

    public final int skipAvailable(int n) throws IOException {
        // Clamps to what remains: with length 100, bytesRead 95 and n 20, five bytes are skipped
        // and 5 is returned.
        int skipped = Math.min(n, length - bytesRead);
        ResourceManager.skip(dataStream, skipped);
        bytesRead += skipped;
        return skipped;
    }

    public InflateInputStream(Object[] state, int[] flags, int id) {
        inflating = true;
        matchPos = 0;
        oneByte = new byte[1];
        this.state = state;
        this.flags = flags;
        this.count = id;
        flags[46] = 0;
        // Moves the hashtable out of state[9], so afterwards it can be reached only through
        // takeAttributes.
        attributes = (Hashtable) state[9];
        state[9] = null;
    }


    public final int getCapacity() {
        return count;
    }

    public final int[] getFlags() {
        return flags;
    }

    public final ResourceManager getOwner() {
        return owner;
    }

    public final InflateInputStream getParent() {
        return parent;
    }

    public final Object[] getState() {
        return state;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final void markFlagged() {
        flags[46] = 1;
    }

    public final int getWindowPos() {
        return windowPos;
    }

    public final boolean isFlagged() {
        return flags[46] != 0;
    }

    public final int getWindowEnd() {
        return windowEnd;
    }

    public final int read() {
        try {
            if (this.rawInflater) {
                // A zero return means the decoder produced nothing, either at state 7 or with
                // input exhausted between blocks; otherwise the new byte sits just below outPos.
                if (this.read(null, 0, 1) == 0) {
                    return -1;
                }
                return this.buffer[this.outPos - 1] & 0xFF;
            }
            if (this.sequential) {
                if (this.cursor == this.windowPos) {
                    // windowPos takes the count just read, so cursor == windowPos again marks the
                    // buffer as drained.
                    this.windowPos = this.source.read(this.buffer);
                    if (this.windowPos < 0) {
                        // Setting cursor to -1 keeps cursor equal to windowPos, so a later call
                        // asks the source again.
                        this.cursor = this.windowPos;
                        return -1;
                    }
                    this.cursor = 0;
                }
                return this.buffer[this.cursor++] & 0xFF;
            }
            if (this.inflating) {
                if (this.read(this.oneByte, 0, 1) < 0) {
                    return -1;
                }
                return this.oneByte[0] & 0xFF;
            } else if (this.stored) {
                // At the bound, -1 is returned without touching dataStream.
                final int value = this.bytesRead == this.length ? -1 : this.dataStream.read();
                if (value < 0) {
                    return -1;
                }
                ++this.bytesRead;
                return value;
            } else {
                return this.source.read();
            }
        } catch (Throwable thrown) {
            // Passes checked exceptions through unchanged even though read() declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clearing buffer is the signal readRaw polls for, and windowEnd becomes the count it returns;
     * notifyAll wakes threads waiting on this stream's monitor.
     */
    public final synchronized void signalReady(int wend) {
        windowEnd = wend;
        buffer = null;
        notifyAll();
    }

    public final boolean isStored() {
        return stored;
    }

    public final void markStored(int pos) {
        stored = true;
        outPos = pos;
        ResourceManager.wake(this);
    }

    public final int getOutPos() {
        return outPos;
    }

    public final void advanceCursor(int n) {
        cursor += n;
    }

    public final int getCursor() {
        return cursor;
    }

    public final boolean ownerIsOpen() {
        return owner == null ? false : owner.isOpen();
    }

    public final boolean ownerIsReady() {
        return owner.isReady();
    }

    public final ResourceManager getOwnerAux() {
        return owner.getLinked();
    }

    public final void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public final int elapsedMillis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    private int readRaw(byte[] b, int off, int len) {
        try {
            if (inflating) {
                if (len == 0) return 0;
                // Publishes the caller's array, offset and length in buffer, windowPos and
                // windowEnd so the ResourceManager side can fill it directly.
                windowPos = off;
                windowEnd = len;
                buffer = b;
                ResourceManager.wake(this);
                while (true) {
                    if (stored) {
                        break;
                    }
                    ResourceManager current = owner;
                    if (current != null) {
                        current.service(this);
                    }
                    if (buffer == null) {
                        // A delivery of zero bytes is not reported to the caller; the request is
                        // started again through read.
                        if (windowEnd == 0) return read(b, off, len);
                        return windowEnd;
                    }
                    ResourceManager.waitFor(this, 1000);
                }
                // Once stored is set, the read returns -1 only if markFinished also ran; otherwise
                // it fails with IOException.
                if (finished) return -1;
                throw new IOException();
            } else if (!stored) {
                return source.read(b, off, len);
            } else if (bytesRead == length && len > 0) {
                return -1;
            } else {
                // Never asks dataStream for more than length - bytesRead bytes.
                int n = dataStream.read(b, off, Math.min(len, length - bytesRead));
                bytesRead += n;
                return n;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * cursor 6 makes the first read fetch a block header, and bytesRead 0 means no final block
     * seen yet; a window must be installed through setWindow or allocateWindow before reading.
     */
    public InflateInputStream() {
        this.rawInflater = true;
        this.cursor = 6;
        this.bytesRead = 0;
        this.bitCount = 0;
        this.literalTree = new short[574];
        this.distanceTree = new short[62];
        this.codeLengths = new byte[288];
    }

    /** Sets the output ring buffer and fills the DEFLATE base tables on first use. */
    public final void setWindow(final byte[] window) {
        this.buffer = window;
        this.windowPos = this.buffer.length;
        // DIST_BASE[0] stays 0 only until the first fill, so it marks that the static tables are
        // filled. The tables are shared by all instances, so they are filled under the class lock.
        synchronized (InflateInputStream.class) {
            if (InflateInputStream.DIST_BASE[0] == 0) {
                InflateInputStream.DIST_BASE[0] = 1;
                InflateInputStream.DIST_BASE[1] = 2;
                for (int i = 1; i < 29; ++i) {
                    // i = 4 gives 4 + 2 + 1 = 7 and i = 5 gives 4 + 4 + 1 = 9, so the table runs
                    // 1, 2, 3, 4, 5, 7, 9 and so on.
                    InflateInputStream.DIST_BASE[i + 1] = (1 << i / 2) + (1 << (i - 1) / 2) + 1;
                }
                int base = 3;
                for (int j = 0; j < 28; ++j) {
                    InflateInputStream.LENGTH_BASE[j] = base;
                    // Codes 0 to 7 give 3 to 10; from code 8 the step doubles every four codes,
                    // giving 11, 13, 15, 17, then 19, 23, 27, 31.
                    base += j < 8 ? 1 : 1 << (j - 4) / 4;
                }
                // Set on its own because 258 does not follow the doubling pattern.
                InflateInputStream.LENGTH_BASE[28] = 258;
            }
        }
    }

    public final void setOwner(final ResourceManager owner) {
        this.owner = owner;
    }

    public final void setInput(final byte[] input, final int off, final int len) {
        // inputEnd is stored as an absolute index, so inputPos counts up to it within the same
        // array.
        this.oneByte = input;
        this.inputPos = off;
        this.inputEnd = off + len;
    }

    private int readInputByte() {
        // Spins until the owner supplies more input, which must move inputPos below inputEnd.
        while (this.inputPos >= this.inputEnd) {
            this.owner.fillInput(true);
        }
        // Counts each input byte taken, giving the per-call consumption that read(byte[],int,int)
        // resets.
        ++this.length;
        return this.oneByte[this.inputPos++] & 0xFF;
    }

    /**
     * Takes bits least significant first: with bitBuffer 0b101101, readBits(3) collects 1, 0, 1
     * and returns 5.
     */
    private int readBits(final int bits) {
        int value = 0;
        for (int i = 0; i < bits; ++i) {
            if (this.bitCount == 0) {
                this.bitBuffer = this.readInputByte();
                this.bitCount = 8;
            }
            value |= (this.bitBuffer & 0x1) << i;
            this.bitBuffer >>>= 1;
            --this.bitCount;
        }
        return value;
    }

    /**
     * Symbols 0 to 15 are lengths; 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10
     * zeros, and 18 writes 11 to 138 zeros, for example 7 bits of 127 plus 3 plus 8 gives 138.
     */
    private byte[] readCodeLengths(short[] tree, final int total) {
        byte[] result = new byte[total];
        int i = 0;
        while (i < total) {
            final int symbol = this.decodeSymbol(tree);
            byte fill;
            if (symbol < 16) {
                result[i++] = (byte) symbol;
            } else {
                int repeat = this.readBits((symbol == 18) ? 7 : (symbol - 14)) + 3;
                if (symbol == 18) {
                    repeat += 8;
                }
                // Rejects a run past total and a repeat-previous at the first slot, where no
                // previous length exists.
                if (repeat > total - i || (symbol == 16 && i == 0)) {
                    throw invalidData();
                }
                if (symbol > 16) {
                    fill = 0;
                } else {
                    fill = result[i - 1];
                }
                while (repeat-- > 0) {
                    result[i++] = fill;
                }
            }
        }
        return result;
    }

    /** Builds a binary decode tree; leaves hold {@code symbol | 0x8000}. */
    private static void buildHuffmanTable(final byte[] lengths, final int symbolCount, final short[] tree) {
        for (int i = 0; i < tree.length; ++i) {
            tree[i] = 0;
        }
        // Entries form pairs: tree[node] is the bit-0 child and tree[node + 1] the bit-1 child;
        // pair 0 is the root and new pairs are taken from index 2.
        short next = 2;
        int code = 0;
        // Assigns canonical codes: same-length symbols get consecutive codes in symbol order, and
        // code doubles for the next length, so lengths 1, 2, 2 give codes 0, 10, 11.
        for (int bits = 1; bits <= 16; ++bits) {
            for (int symbol = 0; symbol < symbolCount; ++symbol) {
                if (lengths[symbol] == bits) {
                    int node = 0;
                    int bit = bits - 1;
                    while (bit >= 0) {
                        // Walks the code from its most significant bit, following or creating one
                        // internal pair per bit.
                        if ((code & 1 << bit) != 0) {
                            node++;
                        }
                        if (bit == 0) {
                            break;
                        }
                        if (tree[node] == 0) {
                            // Fails once no free pair is left, which happens only if the lengths
                            // describe more codes than the tree can hold.
                            if (next >= tree.length - 1) {
                                throw invalidData();
                            }
                            tree[node] = next;
                            node = next;
                            next += 2;
                            bit--;
                            continue;
                        }
                        // A negative entry is a leaf, so this code would extend another code; such
                        // lengths are rejected.
                        if (tree[node] < 0) {
                            throw invalidData();
                        }
                        node = tree[node];
                        bit--;
                    }
                    tree[node] = (short) (symbol | 0x8000);
                    ++code;
                }
            }
            code <<= 1;
        }
    }

    private int decodeSymbol(final short[] tree) {
        int node;
        // Takes one bit per step from the low end of the same bitBuffer that readBits uses,
        // stopping at a negative entry, which is a leaf.
        for (node = 0; node >= 0; node = tree[node + (this.bitBuffer & 0x1)], this.bitBuffer >>>= 1, --this.bitCount) {
            if (this.bitCount == 0) {
                this.bitBuffer = this.readInputByte();
                this.bitCount = 8;
            }
        }
        // Masks off the 0x8000 leaf marker to leave the symbol.
        return node & 0xFFF;
    }

    private boolean copyMatchBytes() {
        // The post-decrement already counts the byte being copied, so with count 5 and room for 2,
        // two bytes are copied and count is left at 3 for the next call.
        while (this.count-- > 0) {
            this.buffer[this.outPos++] = this.buffer[this.matchPos++];
            // The source index wraps at the ring size, while outPos never passes windowEnd.
            if (this.matchPos == this.windowPos) {
                this.matchPos = 0;
            }
            if (this.windowEnd == this.outPos) {
                return true;
            }
        }
        return false;
    }

    private boolean inflateBlock() {
        // First finishes a match cut short by a full output in the previous call.
        if (this.count > 0 && this.copyMatchBytes()) {
            return true;
        }
        int symbol;
        while ((symbol = this.decodeSymbol(this.literalTree)) != 256) {
            if (symbol > 256) {
                symbol -= 257;
                if (symbol >= InflateInputStream.LENGTH_BASE.length) {
                    throw invalidData();
                }
                this.count = InflateInputStream.LENGTH_BASE[symbol];
                // Length codes 8 to 27 carry symbol / 4 - 1 extra bits: index 8 adds 1 bit to base
                // 11, and index 28 is exactly 258.
                if (symbol > 7 && symbol != 28) {
                    this.count += this.readBits(symbol / 4 - 1);
                }
                int distCode = this.decodeSymbol(this.distanceTree);
                if (distCode >= InflateInputStream.DIST_BASE.length) {
                    throw invalidData();
                }
                // Distance codes above 3 carry distCode / 2 - 1 extra bits, so code 4 adds 1 bit
                // to base 5.
                this.matchPos = this.outPos - (InflateInputStream.DIST_BASE[distCode] + ((distCode > 3) ? this.readBits(distCode / 2 - 1) : 0));
                if (this.matchPos < 0) {
                    // Wraps into the ring: with a 32768 byte window, outPos 10 and distance 20
                    // give -10, which becomes 32758.
                    this.matchPos += this.windowPos;
                }
                if (this.matchPos < 0) {
                    throw invalidData();
                }
                if (this.copyMatchBytes()) {
                    return true;
                }
            } else {
                this.buffer[this.outPos++] = (byte) symbol;
            }
            if (this.windowEnd == this.outPos) {
                return true;
            }
        }
        return false;
    }

    /*
     * Inflates raw DEFLATE data into the ring buffer. The cursor holds the block state:
     * 0 stored, 1 fixed, 2 dynamic, 3/4/5 the matching block in progress, 6 next block header,
     * 7 done. While inflating, bytesRead holds the final-block flag.
     */
    public final int read(byte[] b, int off, int len) {
        // length is reset here, so afterwards it holds the input bytes consumed by this call.
        if (this.rawInflater) {
            this.length = 0;
            // A ring filled to its end restarts writing at 0.
            if (this.outPos == this.windowPos) {
                this.outPos = 0;
            }
            int available = this.windowPos - this.outPos;
            if (len < available) {
                available = len;
            }
            // A single call never writes past the ring end, so it yields at most min(len,
            // windowPos - outPos) bytes.
            this.windowEnd = available + this.outPos;
            int start = this.outPos;
            decode:
            while (this.windowEnd != this.outPos && (this.inputPos < this.inputEnd || this.cursor != 6)) {
                switch (this.cursor) {
                    case 0: {
                        // Dropping the leftover bits aligns to a byte; the second 16-bit field is
                        // read but not used.
                        this.bitCount = 0;
                        this.count = this.readBits(16);
                        this.readBits(16);
                        this.cursor = 3;
                        /* FALLTHRU */
                    }
                    case 3: {
                        while (this.count > 0) {
                            --this.count;
                            this.buffer[this.outPos++] = (byte) this.readInputByte();
                            if (this.windowEnd == this.outPos) {
                                break decode;
                            }
                        }
                        break;
                    }
                    case 1: {
                        int i = 0;
                        // Fixed literal lengths: 8 bits for 0 to 143, 9 for 144 to 255, 7 for 256
                        // to 279 and 8 for 280 to 287.
                        while (i < 144) {
                            this.codeLengths[i] = 8;
                            ++i;
                        }
                        while (i < 256) {
                            this.codeLengths[i] = 9;
                            ++i;
                        }
                        while (i < 280) {
                            this.codeLengths[i] = 7;
                            ++i;
                        }
                        while (i < 288) {
                            this.codeLengths[i] = 8;
                            ++i;
                        }
                        buildHuffmanTable(this.codeLengths, 288, this.literalTree);
                        for (int j = 0; j < 32; ++j) {
                            this.codeLengths[j] = 5;
                        }
                        buildHuffmanTable(this.codeLengths, 32, this.distanceTree);
                        this.cursor = 4;
                        /* FALLTHRU */
                    }
                    case 4: {
                        if (this.inflateBlock()) {
                            break decode;
                        }
                        break;
                    }
                    case 2: {
                        // Header counts: a 5-bit value of 29 gives 286 literal codes, with 1 to 32
                        // distance codes and 4 to 19 code-length codes.
                        final int literalCount = this.readBits(5) + 257;
                        final int distanceCount = this.readBits(5) + 1;
                        final int codeLengthCount = this.readBits(4) + 4;
                        for (int k = 0; k < 19; ++k) {
                            int slot;
                            // Maps read order k to symbol slot, giving the order 16, 17, 18, 0, 8,
                            // 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15; for instance k = 5
                            // gives 7 and k = 6 gives 9.
                            if (k < 3) {
                                slot = k + 16;
                            } else if (k == 3) {
                                slot = 0;
                            } else if ((k & 0x1) == 0x1) {
                                slot = 7 - (k - 5 >>> 1);
                            } else {
                                slot = 8 + (k - 4 >>> 1);
                            }
                            this.codeLengths[slot] = (byte) ((k < codeLengthCount) ? this.readBits(3) : 0);
                        }
                        // 36 entries are 2 * (19 - 1), enough for a full tree over the 19
                        // code-length symbols.
                        final short[] codeLengthTree = new short[36];
                        buildHuffmanTable(this.codeLengths, 19, codeLengthTree);
                        // Literal and distance lengths are decoded as two separate runs, so a
                        // repeat cannot span both tables.
                        buildHuffmanTable(this.readCodeLengths(codeLengthTree, literalCount), literalCount, this.literalTree);
                        buildHuffmanTable(this.readCodeLengths(codeLengthTree, distanceCount), distanceCount, this.distanceTree);
                        this.cursor = 5;
                        /* FALLTHRU */
                    }
                    case 5: {
                        if (!this.inflateBlock()) {
                            break;
                        }
                        break decode;
                    }
                    case 7: {
                        return 0;
                    }
                    default:
                        break;
                }
                // After the final block, the state becomes 7 and later calls return 0.
                if (this.bytesRead == 1) {
                    this.cursor = 7;
                    break;
                }
                // Reads the final-block bit into bytesRead, then the 2-bit block type straight
                // into cursor, so types 0, 1 and 2 select the matching cases.
                this.bytesRead = this.readBits(1);
                this.cursor = this.readBits(2);
            }
            // read() passes null to decode into the ring only and then picks its byte from there.
            if (b != null) {
                System.arraycopy(this.buffer, start, b, off, this.outPos - start);
            }
            return this.outPos - start;
        }
        if (this.sequential) {
            if (b == null) {
                throw new NullPointerException();
            }
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            int prefix;
            // When drained, read() refills the buffer and supplies the first byte.
            if (this.cursor == this.windowPos) {
                int first = this.read();
                if (first < 0) {
                    return -1;
                }
                b[off] = (byte) first;
                prefix = 1;
                ++off;
                --len;
            } else {
                prefix = 0;
            }
            // Copies only what is already buffered, without a second refill, so a call can return
            // fewer than len bytes before end of stream.
            int copied = Math.min(this.windowPos - this.cursor, len);
            if (copied > 0) {
                System.arraycopy(this.buffer, this.cursor, b, off, copied);
                this.cursor += copied;
            }
            return prefix + copied;
        }
        return this.readRaw(b, off, len);
    }

    private static RuntimeException invalidData() {
        // Declared to return so callers can write throw invalidData(), though sneakyThrow always
        // throws.
        return sneakyThrow(new IOException("Invalid compressed data"));
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
