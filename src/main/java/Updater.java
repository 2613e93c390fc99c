/*
 * Fetches an archive from a remote server over a raw socket, writes it to the storage path and
 * unpacks it into the base directory. fetchRemoteSize asks the server for the archive length.
 * needsUpdate compares that length with the local file and starts download when they differ.
 * download streams the bytes, reports progress through ProgressTask, then calls unzip. The socket,
 * remoteSize and retry counter are static state shared by these calls, so fetchRemoteSize should
 * run before needsUpdate.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Updater {

    public static final String appDir = decrypt("pjxu4")[0];

    private static Socket socket;

    public static boolean downloadStarted = false;
    public static boolean updatePending = false;
    public static long remoteSize;

    private static final int MAX_RETRIES = 3;
    private static int retries;

    private static final String[] strings = decrypt(
            "5*`lKbe", "y& wN*zvkt", "vq", "?rcuDlmk|m", "8W uY^leto k*{t-d_fN&Y ", "Am!@hnt*",
            "$4*`qJpKp.cm&uKpxy", "_a#ER[NHH\\FZ", "$5kgf-49*|ojXvVQ>p*_6", "(4}mveJvqxor", " \\l(1"
    );

    public static void fetchRemoteSize() {
        File file = new File(strings[8]);
        File file1 = new File(StoragePaths.basePath + strings[9]);

        // If both files already exist, no request is made and remoteSize stays 0, which
        // needsUpdate treats as nothing to fetch.
        if (file.exists() && file1.exists())
            return;

        try {
            socket = new Socket(strings[7], 43599);
            // The two-second read timeout stops readLong from waiting forever for the 8-byte
            // big-endian length the server sends in reply to the command byte.
            socket.setSoTimeout(2000);
            // request the size of the archive
            socket.getOutputStream().write(2);

            remoteSize = new DataInputStream(socket.getInputStream()).readLong();
            System.out.println(strings[10] + remoteSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean needsUpdate() { 
        // A zero size, whether the request was skipped or failed, returns true without touching
        // the disk or the network.
        if(remoteSize == 0)
            return true;

        File file = new File(StoragePaths.basePath);
        File file1 = new File(StoragePaths.basePath + strings[6]);
        File file2 = new File(StoragePaths.basePath + strings[5]);

        // True is also returned when the local archive length equals remoteSize and the third file
        // exists. That path sets updatePending and closes a connected socket first.
        if (file.exists() && file1.exists())
            if (file1.length() == remoteSize)
                if (file2.exists()) {
                    updatePending = true;

                    if(socket == null)
                        return true;
                    if(!socket.isConnected())
                        return true;
                    try{
                        socket.close();
                    }catch(IOException ex){
                        ex.printStackTrace();
                    }

                    return true;
                }
            
        // Otherwise the base directory is created with mkdir, so its parent must already exist. A
        // download starts unless downloadStarted is set, and false is returned.
        if (!file.exists())
            file.mkdir();

        if (!downloadStarted)
            download();

        return false;
    }

    public static void download() {
        // The socket opened by fetchRemoteSize is reused while still connected, so the size query
        // and the archive request can share one connection.
        if (socket == null || !socket.isConnected()) {
            try {
                socket = new Socket(strings[2], 43599);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        ExecutorService exec = Executors.newSingleThreadExecutor();
        FileOutputStream fos = null;
        try {
            OutputStream out = socket.getOutputStream();
            // request the archive itself
            out.write(1);

            fos = new FileOutputStream(StoragePaths.fullPath);
            DataInputStream is = new DataInputStream(socket.getInputStream());

            // The whole archive is held in memory before writing, so remoteSize must fit in an
            // int-indexed array.
            byte[] finalBytes = new byte[(int) remoteSize];
            long done = 0;
            long start = System.currentTimeMillis();
            int lastProgress = 0;

            while (done < remoteSize) {
                int read = is.read(finalBytes, (int) done, (int) (remoteSize - done));
                if (read < 0)
                    throw new EOFException();
                done += read;

                // Progress is truncated to a whole percent, so 512 of 1024 bytes gives 50. A task
                // is submitted only when that value changes, which keeps it to about one per
                // percent.
                int progress = (int) ((done / (double) remoteSize) * 100);

                if (progress != lastProgress) {
                    exec.submit(new ProgressTask(start, done, progress));
                    lastProgress = progress;
                }
            }

            exec.shutdown();
            // 100 percent is set here directly because ProgressTask ignores values of 99 and
            // above.
            Log.instance.setProgress(100,strings[4]);

            fos.write(finalBytes);
            fos.flush();
            fos.close();
            // tell the server the transfer is complete
            out.write(3);
            System.out.println(strings[0] + (System.currentTimeMillis() - start));

            unzip();
        } catch (Exception e) {
            e.printStackTrace();
            exec.shutdown();
            Log.instance.setProgress(100,strings[1]);
            try {
                if (fos != null)
                    fos.close();
                socket.close();
                // The method gives up once retries exceeds MAX_RETRIES, so with 3 a download is
                // attempted at most four times in total. Each retry reconnects and calls download
                // again.
                if (++retries > MAX_RETRIES)
                    return;
                socket = new Socket(strings[3], 43599);
                download();
            }catch(Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    public static void unzip() {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(StoragePaths.fullPath));
             ZipInputStream zipIn = new ZipInputStream(in)) {
            ZipEntry entry;

            while ((entry = zipIn.getNextEntry()) != null) {
                // Only entries whose name equals the archive path or resolves inside the base
                // directory are kept. A name such as "../x" that resolves outside the base is
                // skipped.
                if (!entry.getName().equals(StoragePaths.fullPath) && !isInsideBase(entry.getName()))
                    continue;

                if (entry.isDirectory()) {
                    new File(StoragePaths.basePath + entry.getName()).mkdir();
                    continue;
                }

                // An entry named like the archive path itself is written to that path and ends
                // extraction.
                if (entry.getName().equals(StoragePaths.fullPath)) {
                    extractEntry(zipIn, StoragePaths.fullPath);
                    break;
                }
                else
                    extractEntry(zipIn, StoragePaths.basePath + entry.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideBase(String name) throws IOException {
        File base = new File(StoragePaths.basePath).getCanonicalFile();
        // Canonical paths resolve ".." segments before comparison. Path.startsWith matches whole
        // name elements, so a sibling "base2" is not inside "base".
        File target = new File(StoragePaths.basePath + name).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    private static final int BUFFER_SIZE = 1024;

    private static void extractEntry(final ZipInputStream in, final String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read;

            // ZipInputStream.read returns -1 at the end of the current entry, so only that entry's
            // bytes are copied.
            while ((read = in.read(bytesIn)) != -1) {
                out.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Uses the same per-character XOR scheme as the other classes, but with its own five-value
     * key.
     */
    private static String[] decrypt(String... strings) {
        for(int i = 0; i < strings.length; i++) {
            char[] c = strings[i].toCharArray();
            for(int i1 = 0; i1 < c.length; i1++) {
                c[i1] = (char) (c[i1] ^ (switch(i1%5) { 
                    case 0 -> 116; 
                    case 1 -> 73; 
                    case 2 -> 104; 
                    case 3 -> 119; 
                    default -> 33; 
                }));
            }
            strings[i] = new String(c).intern();
        }
        return strings;
    }

}
