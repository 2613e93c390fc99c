/*
 * Round-trips a three-entry map through Archives.build in each of the three packing modes and
 * reads every entry back through PackedResources. The test also checks that a lookup ignores case
 * and that an unknown name gives null.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ArchiveTest {

    private static Map<String, byte[]> entries() {
        // A LinkedHashMap keeps insertion order, and entries() builds a new map on each call, so
        // every mode is built from identical data.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("first.dat", "hello archive".getBytes());
        // random bytes: the gzip form is longer than the content
        byte[] random = new byte[300];
        new Random(7).nextBytes(random);
        entries.put("Second.bin", random);
        entries.put("", new byte[] {1, 2, 3});
        return entries;
    }

    @Test
    void readsEntriesOfEachArchiveForm() throws Exception {
        for (int mode : new int[] {Archives.PER_ENTRY, Archives.BZIP2, Archives.GZIP}) {
            PackedResources archive = new PackedResources(Archives.build(entries(), mode));
            for (Map.Entry<String, byte[]> entry : entries().entrySet()) {
                assertArrayEquals(entry.getValue(), archive.readEntry(entry.getKey()), "mode " + mode);
            }
            // Archives.key upper-cases a name before hashing it, so FIRST.DAT must land on
            // first.dat's entry.
            assertArrayEquals(entries().get("first.dat"), archive.readEntry("FIRST.DAT"));
            assertNull(archive.readEntry("missing"));
        }
    }
}
