/*
 * Reads whole files into byte arrays, writes byte arrays to files, checks whether a path exists,
 * and keeps static counters of successful reads and writes. Reads return null and writes return
 * false instead of throwing, so callers must check each result.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {

    /**
     * Goes up by one after each successful read by either readFile overload. It is not
     * synchronized.
     */
    public static int readCount;
    public static int writeCount;
    /**
     * Goes up together with writeCount on every successful write.
     */
    public static int savedCount;
    private static final String errorPrefix = "";

    public static final byte[] readFile(String file) {
        try {
            File f = new File(file);
            // The buffer is sized from the length seen before the stream opens, cast to int. If
            // the file then holds fewer bytes, readFully throws and the catch below returns null.
            int size = (int) f.length();
            byte[] bytes = new byte[size];
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file)))) {
                dis.readFully(bytes, 0, size);
            }
            readCount++;
            return bytes;
        } catch (Exception e) {
            // Any failure, including a missing file, gives null rather than an exception.
            return null;
        }
    }

    public static final byte[] readFile(File f) {
        try {
            int size = (int) f.length();
            byte[] bytes = new byte[size];
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(f)))) {
                dis.readFully(bytes, 0, size);
            }
            readCount++;
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public static final boolean writeFile(String file, byte[] out) {
        try {
            File parent = new File(file).getParentFile();
            // Missing parent directories are created first. A bare file name has no parent and
            // skips this step.
            if (parent != null)
                parent.mkdirs();
            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(out, 0, out.length);
            }
            writeCount++;
            savedCount++;
            return true;
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions are printed with errorPrefix
            // and the path, and then turned into false.
            e.printStackTrace();
            System.out.println(errorPrefix + file);
            return false;
        }
    }

    public static boolean fileExists(String file) {
        File f = new File(file);
        if (f.exists())
            return true;
        return false;
    }

}
