/*
 * Measures TCP connect time to a host and port in two ways: synchronously through the static
 * measureLatency and compareLatency, or asynchronously through start, which hands the probe to a
 * LatencyTask on a new thread. That task writes its result back through setFinished and
 * setLastMeasurement, then clears the running flag through the package-level static accessors,
 * which reach the private fields directly. Depending on Display.hostOverride and Settings2.flag,
 * host names may be swapped for entries of a scrambled string table.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Date;

public class LatencyProbe {

    private int mode;
    private Listener listener;
    private int port;
    private String host;
    /**
     * Set by start and cleared by the worker task once its result is stored; it stops two tasks
     * from being launched at once.
     */
    private boolean running;

    /**
     * Latency in milliseconds from the last asynchronous run, or -1 when that run failed.
     */
    private long lastMeasurement;
    public int attempts;
    private int sampleCount;
    public long lastLatency;
    private boolean finished;

    // Text is kept XOR-scrambled and decoded once when the class loads.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with a key that repeats every five positions, so applying it twice
     * restores the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= keyAt(i);
            i++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 94;
            case 1:
                return 113;
            case 2:
                return 34;
            case 3:
                return 114;
            default:
                return 96;
        }
    }

    public LatencyProbe(int mode, Listener listener, int port, String host) {
        attempts = 0;
        lastLatency = 0L;
        this.mode = mode;
        this.listener = listener;
        this.port = port;
        this.host = host;

        // Mode 1 probes are treated as finished from construction.
        if (mode == 1) {
            setFinished(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public String getHost() {
        // With the override on, any host other than two table entries is reported as a third entry
        // instead of the stored name.
        if (Display.hostOverride && !host.equals(STRINGS[10]) && !host.equals(STRINGS[9])) {
            return STRINGS[11];
        }
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public static int compareLatency(String firstHost, int firstPort, String secondHost, int secondPort) {
        long first = measureLatency(firstHost, firstPort);
        long second = measureLatency(secondHost, secondPort);
        // Returns 1 when the first probe failed, or when both succeeded and the first was not
        // faster; otherwise 0. For example, 30 ms against 20 ms gives 1, 10 ms against 20 ms gives
        // 0, and 30 ms against a failure gives 0.
        return first == -1L || (second != -1L && first >= second) ? 1 : 0;
    }

    public static long measureLatency(String host, int port) {
        long latency = -1L;

        // The host argument is rewritten before lookup: unless it matches one of two table entries
        // it is replaced by a fixed entry, so the name passed in may not be the one measured.
        if (Display.hostOverride) {
            if (!host.equals(STRINGS[7]) && !host.equals(STRINGS[5])) {
                host = STRINGS[8];
                if (Settings2.flag && !host.equals(STRINGS[0]) && !host.equals(STRINGS[3])) {
                    host = STRINGS[4];
                }
            }
        } else if (!host.equals(STRINGS[0]) && !host.equals(STRINGS[3])) {
            host = STRINGS[4];
        }

        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            System.out.println(STRINGS[6]);
            e.printStackTrace();
            return -1L;
        }
        InetSocketAddress socketAddress;
        try {
            socketAddress = new InetSocketAddress(address, port);
        } catch (IllegalArgumentException e) {
            System.out.println(STRINGS[2]);
            e.printStackTrace();
            return -1L;
        }
        SocketChannel channel;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(true);
            // Wall-clock milliseconds are taken around the blocking connect, which returns true or
            // throws, so success sets latency to the elapsed time.
            Date date = new Date();
            if (channel.connect(socketAddress)) {
                Date date1 = new Date();
                latency = date1.getTime() - date.getTime();
            }
        } catch (IOException e) {
            System.out.println(STRINGS[1]);
            e.printStackTrace();
            return -1L;
        }
        try {
            channel.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return latency;
    }

    public void start() {
        // A second call while a task is running is ignored until that task clears the flag.
        if (running) {
            return;
        } else {
            running = true;
        }
        Thread t = new Thread(new LatencyTask(this));
        t.start();
    }

    public long getLastMeasurement() {
        return lastMeasurement;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        // Mode 1 ignores the argument and pins finished to true.
        if (getMode() == 1) {
            this.finished = true;
        } else {
            this.finished = finished;
        }
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void setLastMeasurement(long lastMeasurement) {
        this.lastMeasurement = lastMeasurement;
    }

    /**
     * Unlike getHost, this returns the stored field without any substitution.
     */
    static String peekHost(LatencyProbe probe) {
        return probe.host;
    }

    static void assignHost(LatencyProbe probe, String host) {
        probe.host = host;
    }

    static int peekPort(LatencyProbe probe) {
        return probe.port;
    }

    static void assignRunning(LatencyProbe probe, boolean running) {
        probe.running = running;
    }
}
