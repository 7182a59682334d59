package ru.vallera.scales.tech.core.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP-порт весов: каждая команда - одна датаграмма, ответ ждётся не дольше заданного времени.
 */
public class UDPPort extends Port {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;
	/** Reply timeout, ms. */
	private final int timeout;
	/**
	 * Not serialized: a deserialized port needs open() before it can send.
	 */
	private transient DatagramSocket socket;

	public UDPPort(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	@Override
	public void open() throws CommunicationException {
		// Any earlier socket is closed first, so reopening does not leave one behind.
		close();
		try {
			// The socket binds to a local port the system chooses and is not connected, so a
			// datagram from any sender is accepted as the reply.
			DatagramSocket s = new DatagramSocket();
			// A timeout of 0 makes receiveCommand wait without limit.
			s.setSoTimeout(timeout);
			socket = s;
		} catch (IOException e) {
			throw new CommunicationException("Cannot open " + this, e);
		}
	}

	@Override
	public void close() throws CommunicationException {
		DatagramSocket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}

	/**
	 * Sends the data as one datagram.
	 */
	public void sendCommand(byte[] data) throws CommunicationException {
		try {
			// The host is resolved on every send. Before open() the socket is null, and the
			// resulting NullPointerException becomes a CommunicationException.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} catch (IOException | RuntimeException e) {
			throw new CommunicationException("Cannot send to " + this, e);
		}
	}

	/**
	 * Waits for one datagram and copies it into the buffer from its start.
	 *
	 * @return the length of the datagram
	 */
	public int receiveCommand(byte[] buffer) throws CommunicationException {
		// A datagram longer than the buffer is cut to buffer.length, and the returned length is
		// then equal to it.
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			socket.receive(packet);
		} catch (IOException | RuntimeException e) {
			throw new CommunicationException("No reply from " + this, e);
		}
		return packet.getLength();
	}

	@Override
	public InputStream getInputStream() {
		// This port has no streams. Use sendCommand and receiveCommand instead.
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public String getAddress() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
