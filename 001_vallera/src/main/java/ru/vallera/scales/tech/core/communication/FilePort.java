/*
 * Port identified only by an address string. open and close do nothing and both streams are null,
 * so callers can hold and log it but cannot exchange data through it.
 */
package ru.vallera.scales.tech.core.communication;

import java.io.InputStream;
import java.io.OutputStream;

public class FilePort extends Port {

	private static final long serialVersionUID = 1L;
	private String address;
	
	public FilePort(String address) {
		this.address = address;
	}

	@Override
	public void open() throws CommunicationException {
	}

	@Override
	public void close() throws CommunicationException {
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}
	
	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public String toString() {
		return address;
	}

	@Override
	public String getAddress() {
		return address;
	}
}
