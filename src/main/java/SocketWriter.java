/*
 * Wraps a socket so that callers read directly from its input stream, while writes are queued in a
 * 5000-byte ring buffer and sent by a separate thread. write appends under the object's lock and,
 * when the sender is not running, hands itself to the owner's startThread. run waits on the same
 * lock, sends each pending span, and flushes once it catches up. A send failure sets failed, which
 * the next write reports by throwing, and close ends the loop by clearing running and notifying.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class SocketWriter implements Runnable {

    private final Renderer owner;
    private final Socket socket;
    private OutputStream output;
    private InputStream input;
    private byte[] buffer;
    /**
     * write stores the next byte at writeIndex and run sends from readIndex; when the two are
     * equal, nothing is pending.
     */
    private int writeIndex;
    private int readIndex;
    private boolean closed;
    private boolean running;
    /**
     * Set by run when a send or flush fails, and cleared by the write that reports it.
     */
    private boolean failed;

    public SocketWriter(Renderer owner, Socket socket) throws IOException {
        this.closed = false;
        this.running = false;
        this.failed = false;
        this.owner = owner;
        this.socket = socket;
        // Reads block for at most 30 seconds before a timeout exception, and Nagle batching is off
        // so small sends go out at once.
        socket.setSoTimeout(30000);
        socket.setTcpNoDelay(true);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    /**
     * Errors while closing are ignored. The notify wakes run if it is waiting, so it sees running
     * false and leaves.
     */
    public void close() {
        closed = true;
        try {
            if (input != null)
                input.close();
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // intentionally empty
        }
        running = false;
        synchronized (this) {
            notify();
        }
        buffer = null;
    }

    /**
     * After close, the read methods return 0 or do nothing instead of touching the stream.
     */
    public int readByte() throws IOException {
        try {
            if (closed)
                return 0;
            return input.read();
        } catch (IOException e) {
            throw e;
        }
    }

    public int available() throws IOException {
        try {
            if (closed) {
                return 0;
            }
            return input.available();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Loops until len bytes are stored in buf from index 0; a read of zero or end of stream throws
     * instead of leaving a short fill.
     */
    public void readFully(byte[] buf, int len) throws IOException {
        try {
            if (closed)
                return;
            int read;
            for (int pos = 0; len > 0; len -= read) {
                read = input.read(buf, pos, len);
                try {
                    if (read <= 0) {
                        throw new IOException(strings[6]);
                    }
                } catch (IOException e) {
                    throw e;
                }
                pos += read;
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Appends data[0..len) to the ring. A failure from an earlier send is raised here once and
     * then cleared.
     */
    public void write(int len, byte[] data) throws IOException {
        boolean flowFlag = Settings2.flowFlag;
        try {
            if (closed) {
                return;
            }
            try {
                if (failed) {
                    failed = false;
                    throw new IOException(strings[8]);
                }
            } catch (IOException e) {
                throw e;
            }
            if (buffer == null) {
                buffer = new byte[5000];
            }
            synchronized (this) {
                // append to the ring buffer; fail when it is nearly full
                for (int pos = 0; (flowFlag && pos == 0) || pos < len; pos++) {
                    try {
                        buffer[writeIndex] = data[pos];
                        writeIndex = (writeIndex + 1) % 5000;
                        // Pending bytes may not reach 4900. With readIndex 0, the 4900th byte sets
                        // writeIndex to 4900 and throws, and the bytes stored so far stay queued.
                        if (writeIndex == (readIndex + 4900) % 5000)
                            throw new IOException(strings[7]);
                    } catch (IOException e) {
                        throw e;
                    }
                }
                // The sender is started the first time data is queued; the notify then wakes it.
                if (!running) {
                    running = true;
                    owner.startThread(this, 3);
                }
                notify();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public void run() {
        boolean flowFlag = Settings2.flowFlag;
        boolean skipCheck = flowFlag;
        while (skipCheck || running) {
            skipCheck = false;
            int length;
            int offset;
            // Only the index check and the choice of span happen under the lock, so write can keep
            // appending while output.write blocks.
            synchronized (this) {
                if (writeIndex == readIndex) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // intentionally empty
                    }
                }
                if (!running)
                    break;
                offset = readIndex;
                // A wrapped ring is sent in two passes: with readIndex 4800 and writeIndex 100,
                // the first pass sends 200 bytes to the end and wraps to 0, and the next sends
                // 100.
                if (writeIndex >= readIndex) {
                    length = writeIndex - readIndex;
                    if (flowFlag)
                        length = 5000 - readIndex;
                } else {
                    length = 5000 - readIndex;
                }
            }
            // A wake-up with nothing queued gives length 0 and goes back to waiting.
            if (length > 0) {
                try {
                    output.write(buffer, offset, length);
                } catch (IOException e) {
                    failed = true;
                }
                readIndex = (readIndex + length) % 5000;
                try {
                    // The stream is flushed only when run has caught up with write.
                    if (writeIndex == readIndex) {
                        output.flush();
                    }
                } catch (IOException e) {
                    failed = true;
                }
            }
        }
    }

    /**
     * Prints the ring indices and flags, each after a label from strings; an error from available
     * is ignored.
     */
    public void dumpState() {
        System.out.println(strings[4] + closed);
        System.out.println(strings[1] + readIndex);
        System.out.println(strings[3] + writeIndex);
        System.out.println(strings[5] + running);
        System.out.println(strings[0] + failed);

        try {
            System.out.println(strings[2] + available());
        } catch (IOException e) {
            // intentionally empty
        }
    }

    /**
     * Filled once by the static block below with nine messages and labels used by this class.
     */
    private static final String[] strings;

    static {
        // A small state machine. step starts at -1, and each pass transforms s and stores the
        // result in slot i, then sets the next slot and step. Step 7 stores slot 8, publishes the
        // array and leaves the loop.
        String[] ss = new String[9];
        String[] target = ss;
        int i = 0;
        String s = "";
        int step = -1;

        decode:
        while (true) {
            int current = step;
            String[] slots = target;
            char[] cs = s.toCharArray();
            int pos = 0;
            int length = cs.length;

            // each character is XORed with a key that repeats every five positions
            while (pos < length) {
                char c = cs[pos];
                char key;
                switch (pos % 5) {
                    default:
                        key = 'a';
                        break;
                    case 1:
                        key = '%';
                        break;
                    case 2:
                        key = '8';
                        break;
                    case 3:
                        key = '<';
                        break;
                    case 0:
                        key = '\016';
                        break;
                }

                cs[pos] = (char) (c ^ key);
                pos++;
            }

            // Interning makes each result the shared canonical string for its value.
            String value = new String(cs).intern();
            switch (current) {
                default:
                    slots[i] = value;
                    target = ss;
                    i = 1;
                    s = "";
                    step = 0;
                    break;
                case 0:
                    slots[i] = value;
                    target = ss;
                    i = 2;
                    s = "";
                    step = 1;
                    break;
                case 1:
                    slots[i] = value;
                    target = ss;
                    i = 3;
                    s = "";
                    step = 2;
                    break;
                case 2:
                    slots[i] = value;
                    target = ss;
                    i = 4;
                    s = "";
                    step = 3;
                    break;
                case 3:
                    slots[i] = value;
                    target = ss;
                    i = 5;
                    s = "";
                    step = 4;
                    break;
                case 4:
                    slots[i] = value;
                    target = ss;
                    i = 6;
                    s = "";
                    step = 5;
                    break;
                case 5:
                    slots[i] = value;
                    target = ss;
                    i = 7;
                    s = "";
                    step = 6;
                    break;
                case 6:
                    slots[i] = value;
                    target = ss;
                    i = 8;
                    s = "";
                    step = 7;
                    break;
                case 7:
                    slots[i] = value;
                    strings = ss;
                    break decode;
            }
        }
    }
}
