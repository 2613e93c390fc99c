/*
 * Puts back the header that a stored bzip2 stream lacks, then inflates the stream with Commons
 * Compress into an array the caller supplies.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

final class Bzip2Decompressor {

    // Decompresses a bzip2 stream stored without its 4-byte file header.
    public static void decode(byte[] out, int outLength, byte[] in, int inLength, int inOffset) {
        // The four header bytes are the bzip2 magic "BZh" and the block-size digit 9, and the
        // compressed bytes are copied in after them from index 4.
        byte[] stream = new byte[inLength + 4];
        stream[0] = 'B';
        stream[1] = 'Z';
        stream[2] = 'h';
        stream[3] = '9';
        System.arraycopy(in, inOffset, stream, 4, inLength);
        try (InputStream input = new BZip2CompressorInputStream(new ByteArrayInputStream(stream))) {
            // readNBytes fills at most outLength bytes and stops early if the stream ends, leaving
            // the rest of out as it was.
            input.readNBytes(out, 0, outLength);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
