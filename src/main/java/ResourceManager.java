import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Either the directory of an archive (names, offsets, lengths) or a loader that feeds one inflating
 * {@link InflateInputStream} with an entry's compressed bytes.
 */
public final class ResourceManager {
    private static final String RESOURCE = "/resources.dat";
    private static byte[] data;
    private static ResourceManager top;
    /** Head of the chain of served streams, linked through their parents. */
    private static InflateInputStream served;

    private String[] names;
    private int[] offsets;
    private int[] lengths;
    /** Where the directory records start in {@link #archiveData()}. */
    private int directory;

    private InflateInputStream entry;
    private InflateInputStream inflater;
    private byte[] input;

    /** Reads the directory of the archive that starts at {@code at}. */
    private ResourceManager(byte[] archive, int at) throws IOException {
        // Layout at at: u2 names length, the names as readUTF strings, u2 count, then one 6-byte
        // record per entry.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive, at, archive.length - at));
        int namesLength = in.readUnsignedShort();
        // A second stream walks the names block, so each loop pass reads one name and one record
        // in step.
        DataInputStream nameStream = new DataInputStream(new ByteArrayInputStream(archive, at + 2, namesLength));
        // Skip must be exact, or a truncated names block would shift every record.
        skip(in, namesLength);
        int n = in.readUnsignedShort();
        // This is the first record. Example: at 0 and a names length of 30 put it at 34.
        directory = at + 4 + namesLength;
        names = new String[n];
        offsets = new int[n];
        lengths = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = nameStream.readUTF();
            // 24-bit big-endian value, high byte first: bytes 01 00 10 give 65552. The limit is
            // 16777215.
            offsets[i] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
            lengths[i] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        }
    }

    /** A loader for top entry {@code id}. */
    private ResourceManager(int id) throws IOException {
        entry = InflateInputStream.openEntry(id);
        inflater = new InflateInputStream();
        inflater.allocateWindow();
        inflater.setOwner(this);
        input = new byte[4096];
    }

    /** The bytes of the classpath resource {@code /resources.dat}, read once. */
    public static synchronized byte[] archiveData() throws IOException {
        // A failed read leaves data null, so a later call tries again.
        if (data == null) {
            InputStream in = ResourceManager.class.getResourceAsStream(RESOURCE);
            if (in == null) {
                throw new FileNotFoundException(RESOURCE);
            }
            try (in) {
                data = in.readAllBytes();
            }
        }
        return data;
    }

    /** The top archive's directory. */
    public static synchronized ResourceManager getInstance() {
        if (top == null) {
            try {
                // If the directory cannot be read, top stays null and the next call retries.
                top = new ResourceManager(archiveData(), 0);
            } catch (IOException e) {
                throw InflateInputStream.sneakyThrow(e);
            }
        }
        return top;
    }

    public final int entryOffset(int i) {
        return offsets[i];
    }

    public final int entryLength(int i) {
        return lengths[i];
    }

    /** Where entry {@code i}'s first byte is in {@link #archiveData()}. */
    private int entryStart(int i) {
        // Offsets count from the end of entry i's own record. Example: directory 34, i 2, offset
        // 100 gives 34 + 12 + 6 + 100 = 152.
        return directory + i * 6 + 6 + offsets[i];
    }

    /** Skips exactly {@code n} bytes. */
    public static void skip(DataInputStream in, int n) throws IOException {
        if (in.skipBytes(n) < n) {
            throw new EOFException();
        }
    }

    /** Closes {@code in}, ignoring an {@link IOException}; does nothing for {@code null}. */
    public static void closeStream(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The index of {@code name} in {@code archive} (the top archive when null), or -1. */
    public static int resolve(String name, ResourceManager archive) {
        ResourceManager dir = archive == null ? getInstance() : archive;
        for (int i = 0; i < dir.names.length; i++) {
            if (dir.names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The directory of the archive held in top entry {@code parent}; the top archive when negative. */
    public static ResourceManager archiveFor(int parent) {
        ResourceManager dir = getInstance();
        if (parent < 0) {
            return dir;
        }
        try {
            // getInstance above has loaded data. A nested directory is read again on every call.
            return new ResourceManager(data, dir.entryStart(parent));
        } catch (IOException e) {
            throw InflateInputStream.sneakyThrow(e);
        }
    }

    public static int entryFor(int parent, String name) {
        return resolve(name, archiveFor(parent));
    }

    /** A bounded stream over {@code entry} of {@code archive}, or null for a negative entry. */
    public static InflateInputStream open(ResourceManager archive, int entry) {
        if (entry < 0) {
            return null;
        }
        int length = archive.lengths[entry];
        // data is loaded here, since every directory instance was built from it.
        return InflateInputStream.wrap(new ByteArrayInputStream(data, archive.entryStart(entry), length), length);
    }

    /**
     * Wakes what waits on {@code s}. A stream that waits for data and has no owner first gets a
     * loader for its entry, and joins the chain of served streams once.
     */
    public static synchronized void wake(InflateInputStream s) {
        if (s.getBuffer() != null && !s.isStored() && s.getOwner() == null) {
            // A negative capacity is the -1 from an unknown name. The request ends at the current
            // cursor with no loader.
            if (s.getCapacity() < 0) {
                s.markStored(s.getCursor());
            } else {
                ResourceManager loader;
                try {
                    // Otherwise the capacity is the top entry id the loader opens.
                    loader = new ResourceManager(s.getCapacity());
                } catch (IOException e) {
                    throw InflateInputStream.sneakyThrow(e);
                }
                s.attach(loader, loader.entry.getLength());
                s.startTimer();
                InflateInputStream node = served;
                // This walk keeps a stream from joining the chain twice, which would make a cycle.
                while (node != null && node != s) {
                    node = node.getParent();
                }
                if (node == null) {
                    s.setParent(served);
                    served = s;
                }
            }
        }
        // notifyAll needs s's monitor. The lock order is the class lock, then s.
        synchronized (s) {
            s.notifyAll();
        }
    }

    /** Waits on {@code s} at most {@code millis} while its request is pending. */
    public static void waitFor(InflateInputStream s, int millis) throws InterruptedException {
        synchronized (s) {
            // The check and the wait share s's monitor, so wake cannot notify between them. The
            // timeout bounds each wait.
            if (!s.isStored() && s.getBuffer() != null) {
                s.wait(millis);
            }
        }
    }

    /** Takes {@code s} out of the chain and closes its loader; unless {@code keep}, clears its state. */
    public static synchronized void release(InflateInputStream s, boolean keep) throws IOException {
        if (served != null) {
            // detachChild returns the chain's new head, which may differ if s was the head.
            served = served.detachChild(s);
        }
        ResourceManager loader = s.getOwner();
        if (loader != null) {
            loader.entry.close();
        }
        s.clearOwner();
        if (!keep) {
            s.clearState();
        }
    }

    public final boolean isOpen() {
        return entry.dataStream != null;
    }

    public final boolean isReady() {
        return entry.getBytesRead() < entry.getLength();
    }

    public final ResourceManager getLinked() {
        return getInstance();
    }

    /**
     * Hands the next chunk of the entry to the inflater. At the entry's end does nothing, or when
     * {@code wait} throws an {@link EOFException}: the data is truncated.
     */
    public final void fillInput(boolean wait) {
        int n = entry.read(input, 0, input.length);
        // Testing n > 0 treats both 0 and -1 from the entry as no input.
        if (n > 0) {
            inflater.setInput(input, 0, n);
        } else if (wait) {
            throw InflateInputStream.sneakyThrow(new EOFException("Truncated compressed data"));
        }
    }

    /** Answers {@code s}'s pending request from the inflater; at the end marks it finished and stored. */
    public final void service(InflateInputStream s) {
        int n;
        // While the inflater yields nothing, has not reached cursor 7 and the entry still has
        // bytes, it is fed another chunk.
        while ((n = inflater.read(s.getBuffer(), s.getWindowPos(), s.getWindowEnd())) == 0
                && inflater.getCursor() != 7 && isReady()) {
            fillInput(false);
        }
        if (n > 0) {
            s.advanceCursor(n);
            s.signalReady(n);
            return;
        }
        // Cursor 7 is the only state that marks the stream finished.
        if (inflater.getCursor() == 7) {
            s.markFinished();
        }
        // If n is not positive and the stream is not finished, the request still ends at the
        // current cursor, so the reader stops waiting.
        s.markStored(s.getCursor());
    }
}
