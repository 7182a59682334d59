/*
 * Serializable base for communication channels. Subclasses open and close the link and expose its
 * byte streams and an address. toLogString reports the address, and the static log is shared by
 * subclasses under Port's category.
 */
package ru.vallera.scales.tech.core.communication;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Port implements Serializable {

	private static final long serialVersionUID = 1L;
	protected final static Logger log = LoggerFactory.getLogger(Port.class);
	
	public abstract void open() throws CommunicationException;

	public abstract void close() throws CommunicationException;

	public abstract InputStream getInputStream();
	
	public abstract OutputStream getOutputStream();

	public abstract String getAddress();

	public String toLogString() {
		return getAddress();
	}
}
