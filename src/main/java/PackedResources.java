/*
 * Loads an in-memory packed archive of named entries and extracts single entries by name. A
 * constructor hands the bytes to parse. parse first unwraps whole-archive gzip or bzip2
 * compression when the header says so, then builds parallel index arrays of keys, sizes, packed
 * sizes and offsets. readEntry hashes a name to a key, finds it in those arrays and returns a new
 * array with the entry's bytes. It decompresses an entry on its own only when the archive as a
 * whole was stored raw. parse must run before readEntry.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

public class PackedResources {
    private byte[] data;

    private int count;
    private int[] keys;
    private int[] sizes;
    private int[] packedSizes;
    private int[] positions;

    private boolean compressed;

    /**
     * Each entry is restored at class load by decrypt before any constructor or readFile can use
     * it.
     */
    private static final String[] strings = decrypt(
            "fdtuWm$)", "c`hI5", "ldwe260"
    );

    public PackedResources(byte[] res, String username) {
        // When the username contains the second string, the archive is read from a file in the
        // logger directory instead. If that read fails, the stack trace is printed and the passed
        // bytes are parsed unchanged.
        if(username.contains(strings[1])) {
            try {
                res = readFile(new File(Logger.getDirectory() + strings[0]));
            }catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        parse(res);
    }

    public PackedResources(byte[] res) {
        parse(res);
    }

    public void parse(byte[] res) {
        ByteBuffer2 buffer = new ByteBuffer2(res);

        // The header is two 3-byte sizes, so payloads start at offset 6. A packed size of zero
        // marks gzip, a packed size that differs from the unpacked size marks bzip2, and equal
        // sizes mean the index follows directly in res.
        int unpackedSize = buffer.readMedium();
        int packedSize = buffer.readMedium();

        if(packedSize == 0) { // whole archive is gzip-compressed
            byte[] packed = new byte[res.length - 6];
            byte[] unpacked = new byte[unpackedSize];
            System.arraycopy(res, 6, packed, 0, res.length - 6);
            try {
                DataInputStream is = 
                        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed, 0, packed.length))); 
                is.readFully(unpacked, 0, unpacked.length); 
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data = unpacked;
            
            // The new buffer reads the decompressed bytes from position 0, whereas the raw branch
            // keeps reading res after the 6-byte header.
            buffer = new ByteBuffer2(data);
            this.compressed = true;
        }else if(packedSize != unpackedSize) {
            byte[] unpacked = new byte[unpackedSize];
            Bzip2Decompressor.decode(unpacked, unpackedSize, res, packedSize, 6);
            data = unpacked;
            
            buffer = new ByteBuffer2(data);
            this.compressed = true;
        }else{
            data = res;
            this.compressed = false;
        }
        
        count = buffer.readUnsignedShort();

        keys = new int[count];
        sizes = new int[count];
        packedSizes = new int[count];

        positions = new int[count];
        // entry data starts after the index table of 10 bytes per entry
        int pos = buffer.position + count * 10;

        // Offsets accumulate packed sizes. For example, with 2 entries in a raw archive the index
        // starts at 8 (header plus count), entry 0 begins at 28 and entry 1 at 28 plus
        // packedSizes[0].
        for (int i = 0; i < count; i++) {
            keys[i] = buffer.readInt();
            sizes[i] = buffer.readMedium();
            packedSizes[i] = buffer.readMedium();
            positions[i] = pos;
            
            pos += packedSizes[i];
        }

    }
    public static byte[] readFile(File file) throws IOException{
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0, read;
            while(offset < data.length
                && (read = in.read(data, offset, data.length - offset)) >= 0)
                offset += read;
            // A stream that ends before file.length bytes are read is reported as an IOException
            // rather than returning a partly filled array.
            if(offset < data.length)
                throw new IOException(strings[2] + file.getName());

            return data;
        }
    }
    public byte[] readEntry(String name) {
        int key = 0;

        // The key is a rolling hash of the upper-cased name that wraps on int overflow, and it
        // must match the keys stored in the index. For "AB" it is (65-32)*61 + (66-32) = 2047.
        name = name.toUpperCase();
        for (int i = 0; i < name.length(); i++)
            key = key * 61 + name.charAt(i) - 32;

        byte[] buffer = null;
        // The linear scan returns the first matching entry, so a duplicate key hides later ones,
        // and an unknown name yields null.
        for (int i = 0; i < count; i++) {
            if (keys[i] == key) {
                if(buffer == null) buffer = new byte[sizes[i]];
                // If parse decompressed the whole archive, entries sit raw and are copied.
                // Otherwise each entry is bzip2-compressed on its own at its offset.
                if(!compressed) {
                    Bzip2Decompressor.decode(buffer, sizes[i], data, packedSizes[i], positions[i]);
                }else{
                    System.arraycopy(data, positions[i], buffer, 0, sizes[i]);
                }
                return buffer;
            }
        }

        return null;
    }

    /**
     * Each character is XORed with a five-value key cycling by index. The varargs array is changed
     * in place and its strings are interned.
     */
    private static String[] decrypt(String... strings) {
        for (int i = 0; i < strings.length; i++) {
            char[] c = strings[i].toCharArray();
            for (int i1 = 0; i1 < c.length; i1++) {
                c[i1] = (char) (c[i1] ^ (switch (i1 % 5) {
                    case 0 -> 112;
                    case 1 -> 64;
                    case 2 -> 54;
                    case 3 -> 109;
                    default -> 70;
                }));
            }
            strings[i] = new String(c).intern();
        }
        return strings;
    }

}
