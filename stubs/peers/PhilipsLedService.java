package peers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the LED service of a Philips room tablet, which the player reaches on TCP
 * 127.0.0.1:5000. Each connection sends one 9-byte command (slot, chip, register, four data bytes,
 * checksum) and reads an answer; this stand-in records every command and answers one byte.
 */
public final class PhilipsLedService implements AutoCloseable {
    private final ServerSocket server;
    private final List<byte[]> commands = new ArrayList<>();

    public PhilipsLedService(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "philips-led");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                byte[] command = in.readNBytes(9);
                synchronized (commands) {
                    commands.add(command);
                }
                System.out.println("[philips-led] " + Arrays.toString(command));
                s.getOutputStream().write(0);
                s.getOutputStream().flush();
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    /** The commands received so far, in order. */
    public List<byte[]> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
