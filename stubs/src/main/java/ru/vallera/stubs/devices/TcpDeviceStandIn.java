/*
 * Base of the TCP label scales stand-ins (stubs/): listens on 127.0.0.1 on a free port and serves
 * each connection in its own thread.
 */
package ru.vallera.stubs.devices;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class TcpDeviceStandIn extends DeviceStandIn {

    private final ServerSocket server;

    protected TcpDeviceStandIn(int ack) throws IOException {
        super(ack);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            while (true) {
                exchange(s.getInputStream(), s.getOutputStream());
            }
        } catch (EOFException e) {
            // the driver closed the connection
        } catch (IOException e) {
            // the connection broke
        }
    }

    /**
     * Reads one request of the driver and answers it.
     */
    protected abstract void exchange(InputStream in, OutputStream out) throws IOException;

    protected void answer(OutputStream out, int... bytes) throws IOException {
        if (answering) {
            for (int b : bytes) {
                out.write(b);
            }
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
