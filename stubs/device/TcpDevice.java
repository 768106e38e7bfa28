// Stand-in for the device that the app talks TCP to over Wi-Fi: a plain server on 127.0.0.1 at a
// free port that answers each message with the bytes it received.
package device;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpDevice implements AutoCloseable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public TcpDevice() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "TcpDevice");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread echo = new Thread(() -> echo(client), "TcpDevice-client");
                echo.setDaemon(true);
                echo.start();
            }
        } catch (IOException e) {
            // the server was closed
        }
    }

    private void echo(Socket client) {
        byte[] buffer = new byte[4096];
        try (InputStream input = client.getInputStream()) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                client.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException e) {
            // the connection was closed
        }
    }

    /** Closes the server and every connection, as a device that goes away. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
