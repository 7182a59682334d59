/*
 * Talks to scales over TCP, keeping at most one socket at a time: open replaces any earlier
 * socket, and close leaves the port with none. The streams come from the current socket and are
 * null while the port is closed or when the socket cannot give them.
 */
package ru.vallera.scales.tech.core.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP-порт весов. Каждое открытие создаёт новое соединение (прежнее закрывается); чтение ждёт
 * ответа не дольше {@link #READ_TIMEOUT} мс.
 */
public class TCPPort extends Port {

	private static final long serialVersionUID = 1L;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;

	private final String host;
	private final int port;
	private transient Socket socket;

	public TCPPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void open() throws CommunicationException {
		// Closing first means a failed connect leaves the port closed rather than still holding
		// the old socket.
		close();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			// After READ_TIMEOUT ms without data, a read on the input stream throws
			// SocketTimeoutException.
			s.setSoTimeout(READ_TIMEOUT);
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException comes, for example, from a port outside 0 to 65535. In
			// either case the unconnected socket is closed before the error is thrown.
			try {
				s.close();
			} catch (IOException ignored) {
			}
			throw new CommunicationException("Cannot connect to " + this, e);
		}
		// The field is set only after connect succeeds, so a failed open never leaves a half-made
		// socket here.
		socket = s;
	}

	@Override
	public void close() throws CommunicationException {
		Socket s = socket;
		// The field is cleared before closing, so the port counts as closed even when close
		// throws.
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				throw new CommunicationException("Cannot close " + this, e);
			}
		}
	}

	@Override
	public InputStream getInputStream() {
		try {
			return socket == null ? null : socket.getInputStream();
		} catch (IOException e) {
			log.warn("No input stream of {}", this, e);
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		try {
			return socket == null ? null : socket.getOutputStream();
		} catch (IOException e) {
			log.warn("No output stream of {}", this, e);
			return null;
		}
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
