/*
 * Tests RecordStore and LargeRecordStore on a data file and an index file in a temporary folder.
 * Random records are written by id, read back and overwritten with longer and shorter data. put
 * wraps store.write, which takes the length, the data and the id in that order and returns whether
 * the write succeeded.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordStoreTest {

    @TempDir
    File dir;

    /**
     * A fixed seed gives the same bytes for the same size and seed.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static boolean put(RecordStore store, int id, byte[] data) {
        return store.write(data.length, data, id);
    }

    @Test
    void writesReadsAndOverwritesRecords() throws Exception {
        RandomAccessFile data = new RandomAccessFile(new File(dir, "data"), "rw");
        RandomAccessFile index = new RandomAccessFile(new File(dir, "index"), "rw");
        RecordStore store = new RecordStore(data, index, 2);
        byte[] small = bytes(100, 1);
        byte[] large = bytes(1500, 2);
        assertTrue(put(store, 0, small));
        assertTrue(put(store, 3, large));
        assertArrayEquals(small, store.read(0));
        assertArrayEquals(large, store.read(3));
        // count is one past the highest id written, 3, and id 1 was never written, so it reads as
        // null.
        assertEquals(4, store.count());
        assertNull(store.read(1));

        byte[] longer = bytes(900, 3);
        assertTrue(put(store, 0, longer));
        assertArrayEquals(longer, store.read(0));
        assertArrayEquals(large, store.read(3));
        byte[] shorter = bytes(10, 4);
        assertTrue(put(store, 3, shorter));
        assertArrayEquals(shorter, store.read(3));

        // The same files opened with 9 as the last constructor argument don't yield record 3.
        assertNull(new RecordStore(data, index, 9).read(3));
    }

    @Test
    void rewriteOverATruncatedSectorEndsWithTheFlagSet() throws Exception {
        RandomAccessFile data = new RandomAccessFile(new File(dir, "data"), "rw");
        RandomAccessFile index = new RandomAccessFile(new File(dir, "index"), "rw");
        RecordStore store = new LargeRecordStore(data, index, 1);
        // Flags.loggedIn is reset in finally so that other tests see it false.
        Flags.loggedIn = true;
        try {
            // Id 4 stays within 16 bits and 70000 goes beyond them. The data file is cut to 520
            // bytes, or 521 for the large id. The rewrite must then finish within five seconds and
            // read back intact.
            for (int id : new int[] {4, 70000}) {
                // the record's first sector header lies at the end of the data file
                data.setLength(0);
                assertTrue(put(store, id, bytes(512, 8)));
                data.setLength(id > 65535 ? 521 : 520);
                byte[] record = bytes(30, 9);
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertTrue(put(store, id, record)));
                assertArrayEquals(record, store.read(id));
            }
        } finally {
            Flags.loggedIn = false;
        }
    }

    @Test
    void largeStoreTakesRecordsAbove65535() throws Exception {
        RandomAccessFile data = new RandomAccessFile(new File(dir, "data"), "rw");
        RandomAccessFile index = new RandomAccessFile(new File(dir, "index"), "rw");
        LargeRecordStore store = new LargeRecordStore(data, index, 1);
        byte[] record = bytes(1200, 5);
        byte[] small = bytes(20, 6);
        assertTrue(put(store, 70000, record));
        assertTrue(put(store, 5, small));
        assertArrayEquals(record, store.read(70000));
        assertArrayEquals(small, store.read(5));
        // count is the highest id, 70000, plus one.
        assertEquals(70001, store.count());
        byte[] again = bytes(600, 7);
        assertTrue(put(store, 70000, again));
        assertArrayEquals(again, store.read(70000));
    }
}
