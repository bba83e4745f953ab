/*
 * Prints three entries of the bundled archive: top entry 0 opened by index, inner.txt looked up in
 * the archive nested in top entry 3, and lines.z inflated through a loader-backed stream.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads three entries of the shipped archive. Run after the build: java -cp target/classes examples/Example.java */
public class Example {
    public static void main(String[] args) throws IOException {
        try (InflateInputStream hello = InflateInputStream.openEntry(0)) {
            System.out.print("hello.txt: " + new String(hello.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (InflateInputStream inner = InflateInputStream.openByName(3, "inner.txt")) {
            System.out.print("nested/inner.txt: " + new String(inner.readAllBytes(), StandardCharsets.UTF_8));
        }
        Object[] state = new Object[91];
        state[53] = "lines.z";
        // The constructor takes the index of lines.z in the top archive from resolve, and
        // readAllBytes then drives the inflation to the entry's end.
        try (InflateInputStream lines = new InflateInputStream(state, new int[47], ResourceManager.resolve("lines.z", null))) {
            String[] read = new String(lines.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            System.out.println("lines.z: " + read.length + " lines inflated, from \"" + read[0] + "\" to \"" + read[read.length - 1] + "\"");
        }
    }
}
