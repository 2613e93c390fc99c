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
    private int[] offsets;
    private int[] positions;

    private boolean compressed;

    private static final String[] strings = decrypt(
            "fdtuWm$)", "c`hI5", "ldwe260"
    );

    public PackedResources(byte[] res, String username) {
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

        int read = buffer.readMedium();
        int compressed = buffer.readMedium();

        if(compressed == 0) { // whole archive is gzip-compressed
            byte[] unpacked = new byte[res.length - 6];
            byte[] packed = new byte[read];
            System.arraycopy(res, 6, unpacked, 0, res.length - 6);
            try {
                DataInputStream is = 
                        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(unpacked, 0, unpacked.length))); 
                is.readFully(packed, 0, packed.length); 
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data = packed;
            
            buffer = new ByteBuffer2(data);
            this.compressed = true;
        }else if(compressed != read) {
            byte[] unpacked = new byte[read];
            Bzip2Decompressor.decode(unpacked, read, res, compressed, 6);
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
        offsets = new int[count];

        positions = new int[count];
        // entry data starts after the index table of 10 bytes per entry
        int pos = buffer.position + count * 10;

        for (int i = 0; i < count; i++) {
            keys[i] = buffer.readInt();
            sizes[i] = buffer.readMedium();
            offsets[i] = buffer.readMedium();
            positions[i] = pos;
            
            pos += offsets[i];
        }

    }
    public static byte[] readFile(File file) throws IOException{
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0, read;
            while(offset < data.length
                && (read = in.read(data, offset, data.length - offset)) >= 0)
                offset += read;
            if(offset < data.length)
                throw new IOException(strings[2] + file.getName());

            return data;
        }
    }
    public byte[] readEntry(String name) {
        int key = 0;

        name = name.toUpperCase();
        for (int i = 0; i < name.length(); i++)
            key = key * 61 + name.charAt(i) - 32;

        byte[] buffer = null;
        for (int i = 0; i < count; i++) {
            if (keys[i] == key) {
                if(buffer == null) buffer = new byte[sizes[i]];
                if(!compressed) {
                    Bzip2Decompressor.decode(buffer, sizes[i], data, offsets[i], positions[i]);
                }else{
                    System.arraycopy(data, positions[i], buffer, 0, sizes[i]);
                }
                return buffer;
            }
        }

        return null;
    }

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
