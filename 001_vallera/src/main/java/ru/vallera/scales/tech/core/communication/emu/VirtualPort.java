package ru.vallera.scales.tech.core.communication.emu;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.Port;

/** Класс, эмулирующий порт, но никуда не шлющий и ничего не принимающий. */

public class VirtualPort extends Port {
	
	/** Generated serial. */
	private static final long serialVersionUID = 1L;

	/**
	 * Logging is at trace level only, so open and close leave no output under normal log settings.
	 */
	private static final Logger log = LoggerFactory.getLogger(VirtualPort.class);

	/** Opens the port (only logs). */
	public void open() throws CommunicationException {
		log.trace("Virtual Port Opened. Address={}", getAddress());
	}
	
	/** Closes the port (only logs). */
	public void close() throws CommunicationException {
		log.trace("Virtual Port Closed. Address={}", getAddress());
	}

	/** Returns input stream of this port. */
	public InputStream getInputStream() {
		// Callers get null here, so any code that reads from this port without a null check will
		// throw.
		return null;
	}
	
	/** Returns output stream of this port. */
	public OutputStream getOutputStream() {
		return null;
	}
	
	/** Returns port address. */
	public String getAddress() {
		// The address is the identity hash code, so it differs between instances but is not
		// guaranteed unique.
		return String.valueOf(System.identityHashCode(this));
	}
	
}
