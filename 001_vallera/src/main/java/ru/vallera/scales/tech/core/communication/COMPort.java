/*
 * Talks to scales over an RXTX serial port, with a session protocol that selects one device port
 * behind a switch. open claims the named port at 9600 baud, 8 data bits, one stop bit and no
 * parity, raises DTR, and keeps the port's streams in fields. openSession and closeSession then
 * write two-byte commands and wait for a two-byte reply whose second byte is checked against known
 * error codes. Callers must call open before any session call and close afterwards. The stream
 * getters expose the same streams for data exchange.
 */
package ru.vallera.scales.tech.core.communication;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

public class COMPort extends Port {

	/** Timeout ожидания ответа сессии, мс */
	private static final int TIME_OUT = 5000;


	private String portName;
	/**
	 * Device port number, written as the second byte of openSession; OutputStream.write keeps only
	 * its low 8 bits.
	 */
	private int scalesPort;
	private InputStream inStream = null;
	private OutputStream outStream = null;
	private SerialPort serialPort = null;

	public COMPort(String portName, int scalesPort) {
		this.portName = portName;
		this.scalesPort = scalesPort;
	}

	@SuppressWarnings("resource")
	@Override
	public void open() throws CommunicationException {
		int dataBits = 8;
		int stopBits = SerialPort.STOPBITS_1;
		int parity = SerialPort.PARITY_NONE;
		int baudeRate = 9600;

		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// The busy exception thrown here is caught by the catch below and rethrown as a
			// "dosen't open" error, with this exception as the cause.
			if (portIdentifier.isCurrentlyOwned()) {
				throw new CommunicationException("Port " + portName + " is busy");
			} else {
				// класс CommPort может открывать порты различного типа: параллельные, последовательные
				serialPort = (SerialPort) portIdentifier.open(this.getClass().getName(), 2000);
				// настраиваем параметры последовательного порта
				serialPort.setSerialPortParams(baudeRate, dataBits, stopBits, parity);
				// подключаем линию DTR
				serialPort.setDTR(true);
				// получаем ввод-вывод данных
				inStream = serialPort.getInputStream();
				outStream = serialPort.getOutputStream();
			}
		} catch (Exception e) {
			log.error("SwitchConnector dosen't open!");
			throw new CommunicationException("Port " + portName + " dosen't open!", e);
		} catch (Throwable e) {
			log.error("SwitchConnector dosen't open!");
			throw new CommunicationException("Port " + portName + " dosen't open!", e);
		}

		log.info("SwitchConnector - open");
	}

	@Override
	public void close() throws CommunicationException {

		try {
			// Closes the port before its streams. If open never succeeded, the fields are null and
			// the resulting NullPointerException is wrapped in CommunicationException.
			serialPort.close();
			inStream.close();
			outStream.close();
		} catch (Exception e) {
			log.error("SwitchConnector dosen`t close!");
			throw new CommunicationException("Port " + portName + " dosen`t close!", e);
		}

		log.info("SwitchConnector - close");
	}
	
	/**
	 * Maps the second reply byte to an error. Codes 0x41 to 0x4F and 0x61 to 0x6C throw with a
	 * message, and any other value, 0 included, passes as success. For example, 0x43 throws "Port
	 * not exists".
	 */
	private void checkResponse(int response) throws CommunicationException {
		switch (response) {
		case 0x41:
			throw new CommunicationException("System error");
		case 0x42:
			throw new CommunicationException("Port is busy");
		case 0x43:
			throw new CommunicationException("Port not exists");
		case 0x44:
			throw new CommunicationException("Device is not connected");
		case 0x45:
			throw new CommunicationException("Another session uses this port");
		case 0x46:
			throw new CommunicationException("Error of internal bus");
		case 0x47:
			throw new CommunicationException("Programm error");
		case 0x48:
			throw new CommunicationException("Switch not exists");
		case 0x49:
			throw new CommunicationException("Active port memory error");
		case 0x4A:
			throw new CommunicationException("Required port memory error");
		case 0x4B:
			throw new CommunicationException("Session already exists");
		case 0x4C:
			throw new CommunicationException("Session is closed");
		case 0x4D:
			throw new CommunicationException("Switch is off");
		case 0x4E:
			throw new CommunicationException("Switch received unused command code");
		case 0x4F:
			throw new CommunicationException("Switches have the same numbers");
			
		case 0x61:
			throw new CommunicationException("Error of session duration");
		case 0x62:
			throw new CommunicationException("Error: pause in session");
		case 0x63:
			throw new CommunicationException("Send error: Invalid lengh of session");
		case 0x64:
			throw new CommunicationException("Receive error: Invalid lengh of session");
		case 0x65:
			throw new CommunicationException("Not enough time for data processing");
		case 0x66:
			throw new CommunicationException("Invalid size of transfer buffer");
		case 0x67:
			throw new CommunicationException("Cable rupture");
		case 0x68:
			throw new CommunicationException("Cable rupture between switches");
		case 0x69:
			throw new CommunicationException("Switch did not answer");
		case 0x6A:
			throw new CommunicationException("Error of switch transfer buffer");
		case 0x6B:
			throw new CommunicationException("Error of internal bus");
		case 0x6C:
			throw new CommunicationException("Restart is happened");
		default:
			break;
		}
	}

	public void openSession() throws CommunicationException {
		try {
			// The command is the byte 0xFF followed by the target port number. flush pushes both
			// bytes out before polling for the reply.
			outStream.write(0xFF);
			outStream.write(scalesPort);
			outStream.flush();

			int readLen = 2;
			long startTime = System.currentTimeMillis();
			// Polls available() instead of blocking on read, so the TIME_OUT deadline can be
			// enforced. Trace: readLen starts at 2, the first byte is read and ignored, and
			// readLen becomes 1. The second byte goes to checkResponse, readLen becomes 0, and the
			// loop breaks.
			do {
				int available = inStream.available();

				if (available > 0) {
					int b = inStream.read();
					System.out.println(String.format("0x%X", b));
					if (readLen == 1) {
						checkResponse(b);
					}
					readLen--;
				}

				if (readLen == 0) {
					break;
				}

			} while ((System.currentTimeMillis() - startTime) <= TIME_OUT);
			// If fewer than two bytes arrive within 5000 ms, readLen stays positive. This timeout
			// and any checkResponse error are caught below and wrapped again, with the original
			// kept as the cause.
			if (readLen > 0) { // timeout exception
				throw new CommunicationException("openSession - Timeout exception");
			}
		} catch (Exception e) {
			log.error("Session dosen`t open!");
			throw new CommunicationException("OpenSession method: Session dosen`t open!", e);
		}

		log.info("OpenSession method: Session opened successfully!");
	}

	public void closeSession() throws CommunicationException {
		try {
			// Same framing as openSession, with the fixed byte 0x7F in place of the port number.
			outStream.write(0xFF);
			outStream.write(0x7F);

			int readLen = 2;
			long startTime = System.currentTimeMillis();
			// Same two-byte reply handling as openSession. The break sits inside the read branch,
			// which gives the same result.
			do {
				int available = inStream.available();

				if (available > 0) {
					int b = inStream.read();
					System.out.println(String.format("0x%X", b));

					if (readLen == 1) {
						checkResponse(b);
					}
					readLen--;

					if (readLen == 0) {
						break;
					}
				}

			} while ((System.currentTimeMillis() - startTime) <= TIME_OUT);
			if (readLen > 0) { // timeout exception
				throw new CommunicationException("closeSession - Timeout exception");
			}
		} catch (Exception e) {
			log.error("Session dosen`t close!");
			throw new CommunicationException("CloseSession method: Session dosen`t close!", e);
		}

		log.info("CloseSession method: Session closed successfully!");

	}

	@Override
	public InputStream getInputStream() {
		return inStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return outStream;
	}

	@Override
	public String getAddress() {
		return portName;
	}
}
