/*
 * Runs one asynchronous connect-time measurement for a LatencyProbe and stores the result back on
 * it. It first rewrites the probe's stored host according to Display.hostOverride and
 * Settings2.flag, then resolves, connects and times the connection. Once one stage fails, the
 * later stages are skipped and latency stays at -1. Finally it records the outcome and clears the
 * probe's running flag, so start can launch another run.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Date;

class LatencyTask implements Runnable
{

    final LatencyProbe probe;

    // Text is kept XOR-scrambled and decoded once when the class loads.
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            chars[i] ^= keyAt(i);
            i++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index)
    {
        switch (index % 5)
        {
            case 0:
                return 78;
            case 1:
                return 79;
            case 2:
                return 54;
            case 3:
                return 113;
            default:
                return 124;
        }
    }

    LatencyTask(LatencyProbe owner)
    {
        probe = owner;
    }

    @Override
    public void run()
    {
        InetAddress address = null;
        InetSocketAddress socketAddress = null;
        SocketChannel channel = null;
        long latency = -1L;

        // The rewrite is written into the probe itself, so later runs and getHost see the replaced
        // name, not the one given to the constructor.
        if (Display.hostOverride)
        {
            if (!LatencyProbe.peekHost(probe).equals(STRINGS[0]) && !LatencyProbe.peekHost(probe).equals(STRINGS[7]))
            {
                LatencyProbe.assignHost(probe, STRINGS[5]);
                if (Settings2.flag && !LatencyProbe.peekHost(probe).equals(STRINGS[3]) && !LatencyProbe.peekHost(probe).equals(STRINGS[8]))
                {
                    LatencyProbe.assignHost(probe, STRINGS[1]);
                }
            }
        } else
        {
            if (!LatencyProbe.peekHost(probe).equals(STRINGS[3]) && !LatencyProbe.peekHost(probe).equals(STRINGS[8]))
            {
                LatencyProbe.assignHost(probe, STRINGS[1]);
            }
        }
        try
        {
            // getHost may substitute the name again when the override flag is set.
            address = InetAddress.getByName(probe.getHost());
        }
        catch(UnknownHostException e)
        {
            System.out.println(STRINGS[9]);
            e.printStackTrace();
        }
        try
        {
            if (address != null)
            {
                socketAddress = new InetSocketAddress(address, LatencyProbe.peekPort(probe));
            }
        }
        catch(IllegalArgumentException e)
        {
            System.out.println(STRINGS[4]);
            e.printStackTrace();
        }
        try
        {
            channel = SocketChannel.open();
            channel.configureBlocking(true);
            Date date = new Date();
            // A null socketAddress means lookup or address creation failed; the channel is still
            // opened, then closed without connecting.
            if (socketAddress != null && channel.connect(socketAddress))
            {
                Date date1 = new Date();
                latency = date1.getTime() - date.getTime();
            }
        }
        catch(IOException e)
        {
            // The failure message includes the probe's host and port.
            System.out.println((new StringBuilder(STRINGS[2])).append(probe.getHost()).append("").append(LatencyProbe.peekPort(probe)).append(STRINGS[6]).toString());
            e.printStackTrace();
        }
        try
        {
            if (channel != null)
            {
                channel.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Results are stored before running is cleared. Success means latency above -1, though in
        // mode 1 setFinished forces true anyway; a failure stores -1 as the measurement.
        probe.setFinished(latency > -1L);
        probe.setLastMeasurement(latency);
        LatencyProbe.assignRunning(probe, false);
    }
}
