/*
 * Tests the latency probe and the socket writer against sockets on this machine. closedPort gets a
 * port that refuses connections, and probe starts a LatencyProbe and waits for it to stop. The
 * writer test sends data through SocketWriter and reads a reply through it. It then checks how the
 * writer behaves on an oversized write, on a stream that ends early and after close.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class NetworkTest {

    /**
     * The server socket closes on return, so nothing is listening on the returned port afterwards.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            return server.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms, up to 100 times, and fails if the probe is still running.
     */
    private static LatencyProbe probe(int mode, int port) throws InterruptedException {
        LatencyProbe probe = new LatencyProbe(mode, null, port, "localhost");
        probe.start();
        for (int i = 0; i < 100 && probe.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(probe.isRunning());
        return probe;
    }

    @Test
    void latencyProbeMeasuresThisMachine() throws Exception {
        int closed = closedPort();
        try (ServerSocket server = new ServerSocket(0)) {
            int open = server.getLocalPort();
            assertTrue(LatencyProbe.measureLatency("localhost", open) >= 0);
            assertEquals(-1, LatencyProbe.measureLatency("localhost", closed));
            // a host that can't be reached counts as the slower one
            assertEquals(0, LatencyProbe.compareLatency("localhost", open, "localhost", closed));
            assertEquals(1, LatencyProbe.compareLatency("localhost", closed, "localhost", open));

            // On a listening port, mode 0 finishes with a measurement of at least 0. On a refused
            // port it ends unfinished with -1, while mode 1 counts as finished even there.
            LatencyProbe reached = probe(0, open);
            assertTrue(reached.isFinished());
            assertTrue(reached.getLastMeasurement() >= 0);
        }
        LatencyProbe refused = probe(0, closed);
        assertFalse(refused.isFinished());
        assertEquals(-1, refused.getLastMeasurement());
        assertTrue(probe(1, closed).isFinished());
        // a port out of range gives no address: the probe ends unfinished and can start again
        LatencyProbe outOfRange = probe(0, 70000);
        assertFalse(outOfRange.isFinished());
        assertEquals(-1, outOfRange.getLastMeasurement());
    }

    @Test
    void socketWriterSendsThroughItsOwnThreadAndReads() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Socket client = new Socket("localhost", server.getLocalPort());
            Socket peer = server.accept();
            SocketWriter writer = new SocketWriter(new Display(), client);
            // Only the given count of bytes is sent from each array, 3 of the first and 2 of the
            // second, so the peer reads 1, 2, 3, 5, 6.
            writer.write(3, new byte[] {1, 2, 3, 4});
            writer.write(2, new byte[] {5, 6});
            byte[] received = new byte[5];
            new DataInputStream(peer.getInputStream()).readFully(received);
            assertArrayEquals(new byte[] {1, 2, 3, 5, 6}, received);

            OutputStream reply = peer.getOutputStream();
            reply.write(new byte[] {9, 8, 7, 6});
            reply.flush();
            // After one byte has been read, the remaining three reach the writer's buffer, and
            // available is polled until it shows them.
            assertEquals(9, writer.readByte());
            for (int i = 0; i < 100 && writer.available() < 3; i++) {
                Thread.sleep(10);
            }
            assertEquals(3, writer.available());
            byte[] rest = new byte[3];
            writer.readFully(rest, 3);
            assertArrayEquals(new byte[] {8, 7, 6}, rest);
            // A 4900-byte write is rejected with an IOException.
            assertThrows(IOException.class, () -> writer.write(4900, new byte[4900]));
            writer.dumpState();

            // One byte followed by end of stream: reading two bytes must fail with an IOException.
            reply.write(1);
            peer.shutdownOutput();
            assertThrows(IOException.class, () -> writer.readFully(new byte[2], 2));
            // After close, readByte returns 0 and available returns 0, and a write is ignored
            // without throwing; the client socket is closed.
            writer.close();
            assertEquals(0, writer.readByte());
            assertEquals(0, writer.available());
            writer.write(1, new byte[] {1});
            assertTrue(client.isClosed());
            peer.close();
        }
    }
}
