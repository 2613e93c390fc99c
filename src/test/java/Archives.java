/*
 * Builds archives in the layout that PackedResources reads. The layout is a 6-byte header of
 * unpacked length and packed length, followed by the packed content. The content is a two-byte
 * entry count, a 10-byte index record per entry (4-byte name key, 3-byte plain length, 3-byte
 * stored length), and the stored bytes in the same order. PER_ENTRY compresses each entry with
 * bzip2, BZIP2 compresses the whole content, and GZIP gzips it and writes 0 as the packed length.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

// Writes the archive format that PackedResources reads, for the tests.
final class Archives {
    static final int PER_ENTRY = 0;
    static final int BZIP2 = 1;
    static final int GZIP = 2;

    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        }
        byte[] whole = out.toByteArray();
        // Drops the four header bytes that Bzip2Decompressor.decode prepends again when reading.
        return Arrays.copyOfRange(whole, 4, whole.length);
    }

    static int key(String name) {
        int key = 0;
        name = name.toUpperCase();
        for (int i = 0; i < name.length(); i++) {
            // Base-61 hash of the upper-cased name, less 32 per character; for example "ab"
            // becomes "AB", giving 65 - 32 = 33 and then 33 * 61 + 66 - 32 = 2047. Long names
            // overflow int and wrap.
            key = key * 61 + name.charAt(i) - 32;
        }
        return key;
    }

    static byte[] build(Map<String, byte[]> entries, int mode) throws IOException {
        // Sized exactly: two bytes for the count plus 10 bytes per entry, matching the three
        // writes in the loop.
        ByteBuffer2 index = new ByteBuffer2(new byte[2 + entries.size() * 10]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        index.writeShort(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // Only PER_ENTRY stores compressed entries; the two whole-archive modes store entries
            // as they are and compress everything below.
            byte[] stored = mode == PER_ENTRY ? bzip2(entry.getValue()) : entry.getValue();
            index.writeInt(key(entry.getKey()));
            index.writeMedium(entry.getValue().length);
            index.writeMedium(stored.length);
            body.write(stored);
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(index.data);
        whole.write(body.toByteArray());
        byte[] content = whole.toByteArray();
        byte[] packed = content;
        if (mode == BZIP2) {
            packed = bzip2(content);
        } else if (mode == GZIP) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (OutputStream gz = new GZIPOutputStream(out)) {
                gz.write(content);
            }
            packed = out.toByteArray();
        }
        ByteBuffer2 header = new ByteBuffer2(new byte[6 + packed.length]);
        header.writeMedium(content.length);
        // A packed length of 0 is how GZIP is marked; the other modes record the real packed size.
        header.writeMedium(mode == GZIP ? 0 : packed.length);
        System.arraycopy(packed, 0, header.data, 6, packed.length);
        return header.data;
    }

    /**
     * 4096-byte scratch buffer that tests fill with writes before wrapping the result.
     */
    static ByteBuffer2 buffer() {
        return new ByteBuffer2(new byte[4096]);
    }

    static PackedResources single(ByteBuffer2 written) throws IOException {
        // Copies only the bytes written so far, up to position, so unused buffer space is not
        // stored.
        return single(Arrays.copyOf(written.data, written.position));
    }

    static PackedResources single(byte[] entry) throws IOException {
        // Wraps the bytes as the archive's only entry, stored in PER_ENTRY form.
        return new PackedResources(build(Map.of("", entry), PER_ENTRY));
    }
}
