/*
 * Stand-in for Shtrih-Print label scales on UDP (stubs/): each frame is 02, length, command,
 * password, data; the reply is 02, length, command, error code (the ack, 0 = none) and, for the
 * memory queries D0, D1, D2, a count (4000 PLUs, 1000 messages, 15 lines).
 */
package ru.vallera.stubs.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class ShtrihPrintScalesStandIn extends DeviceStandIn {

    private final DatagramSocket socket;

    public ShtrihPrintScalesStandIn() throws IOException {
        super(0);
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
                    record(frame);
                    int command = frame[2] & 0xFF;
                    int count = command == 0xD0 ? 4000 : command == 0xD1 ? 1000 : command == 0xD2 ? 15 : -1;
                    byte[] reply = count < 0 ? new byte[] {2, 2, (byte) command, (byte) ack}
                            : new byte[] {2, 4, (byte) command, (byte) ack, (byte) count, (byte) (count >> 8)};
                    if (answering) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }
}
