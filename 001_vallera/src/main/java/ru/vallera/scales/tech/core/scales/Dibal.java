/*
 * Drives a scale over a UDP port by packing PLU items and their message text into fixed-width text
 * records and sending each through a paced handshake. loadPLU checks the PLU's ranges, works out
 * an expiry date and sends the item record. It then hands any leftover name text to
 * loadPLUMessage, which spreads it with the message text over up to four 24-character lines, sent
 * as one or two records. Each record goes out in the same order: sendCommand(BEL), sendDataCommand
 * with the framed and checksummed record, a sleep that fills one second from the first send, and a
 * closing sendCommand(BEL). The send helpers read a reply through receiveReply and store an error
 * code and type in inherited fields when a step fails.
 */
package ru.vallera.scales.tech.core.scales;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.scales.tech.core.communication.UDPPort;
import ru.vallera.setretailx.scales.LinkPLUtoScales;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/**
 * Only PLU loading and clearing reach the scale; clearAllPLU always throws, and clearMessage and
 * loadMessage do nothing.
 */
public class Dibal extends Scales {

	private static final long serialVersionUID = 1L;

	private final String SOH = "";

	private final String STX = "";

	private final String ETX = "";

	private final String EOT = "";

	private final String ACK = "";

	private final String BEL = "";

	private final String highNibbleZero = "0";

	private final String lowNibbleZero = "0";

	private final String lowNibbleZeroAlt = "0";

	private final String lowNibbleOne = "1";

	/**
	 * Last frame handed to the port, kept so that receiveReply can log it beside a failing reply.
	 */
	private String lastCommand = "";
	/**
	 * Formats the computed expiry date into the six-position expiry field of the PLU record.
	 */
	private DateFormat ft = new SimpleDateFormat("");

	public Dibal(Port port) {
		super(port);
	}

	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");

	}

	@Override
	public void clearMessage(int messageId) throws CommunicationException, ScalesException {

	}

	@Override
	public void loadMessage(Message message) throws CommunicationException, ScalesException {

	}
	
	@Override
	protected void doClearPLU(LinkPLUtoScales link) throws ScalesException, CommunicationException {
		PLU plu = link.getPlu();
		// Clears by the code without prefix, the same key that loadPLU writes as the first six
		// positions of the record.
		clearPLU(plu.barCodeWithoutPrefix);
	}

	@Override
	public void clearPLU(int code) throws CommunicationException, ScalesException {

		// Same layout as the loadPLU record, but the name is blank and most numeric fields are
		// zero; for code 42 the record starts with 000042000 followed by 48 spaces.
		String command = "" + zeroedInt(code, 6) + "000"
				+ makeString(' ', 24) + // Goods Name, 24 pos
				makeString(' ', 24) + // Goods Name Ext, 24 pos
				"000000" + // Price, 6 pos
				"000000" + "000000" + highNibbleZero +
				"000000" + // Expire date, 6 pos
				"000000" + "00000" + "00" + "00" + "0000" + "0000" + "00" +
				highNibbleZero + highNibbleZero + highNibbleZero +
				"00" + "00000" + "100" + "000";

		long startTime = sendCommand(BEL);

		sendDataCommand(command);

		long nowTime = System.currentTimeMillis();
		try {
			// Waits until one second has passed since the first BEL. If the sends took longer, the
			// argument is negative, Thread.sleep throws IllegalArgumentException and the empty
			// catch skips the wait.
			Thread.sleep(1000 - nowTime + startTime);
		} catch (Exception e) {
		}

		// The closing BEL's reply is read but not checked, because sendCommand skips its check
		// when the command is BEL.
		sendCommand(BEL);

	}

	/**
	 * Выделяет из текста центрального сообщения отделяя их по \r\n и помещает в привязанные к PLU поля
	 */
	private void getPLUMessage(PLU plu) throws ScalesException {
		String mes = plu.messageText;
		String s;
		if(mes == null) {
			return;
		}
		// The counter maps the first three CRLF-separated parts onto alternativeText1 to 3 and
		// drops any further parts. Fields with no matching part keep their earlier values; for
		// example, "a\r\nb" sets only the first two.
		int i = 1;
		for (String ss : mes.split("\r\n")) {
			s = ss;
			switch (i) {
			case 1:
				plu.alternativeText1 = s;
				break;
			case 2:
				plu.alternativeText2 = s;
				break;
			case 3:
				plu.alternativeText3 = s;
				break;
			default:
				break;
			}
			i++;
		}
	}

	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		String command;

		// A configured skip rule for this scale's address and barcode prefix ends the load before
		// any validation or port traffic.
		boolean skipThisData = Configuration.needToSkip(Configuration.DIBAL_SkipLoad, getPort().getAddress(), plu.barCodePrefix); 
		
		if(skipThisData){
			log.info("Skiping " + getPort().getAddress() + " prefix is " + plu.barCodePrefix);
			return;
		}				
		
		// Null lines become empty so that the length check and the concatenation below cannot fail
		// on null.
		if (plu.firstLine == null) plu.firstLine = "";
		if (plu.secondLine == null) plu.secondLine = "";

		// A positive configured department replaces the PLU's own department.
		if (Configuration.DIBAL_Department > 0) plu.department = Configuration.DIBAL_Department;
		// проверяем PLU
		if (!(plu.barCodeWithoutPrefix < 1 || plu.barCodeWithoutPrefix > 999999)) {
			// The nested checks accept a code of 1 to 999999, a number of 0 to 4000, a department
			// of 1 to 9999 and a price of 0 to 999999. The first failing check sets
			// lastTryErrorCode and throws ScalesException from its matching else branch.
			if (!(plu.number < 0 || plu.number > 4000)) {
				if (!(plu.department == 0 || plu.department > 9999 || plu.department < 0)) {
					if (!(plu.price > 999999 || plu.price < 0)) {

						GregorianCalendar expireDate = new GregorianCalendar();
						if (plu.expiredType == ExpiredType.DAYS) {
							expireDate.add(Calendar.DAY_OF_YEAR, plu.expired);
						} else {
							// Hours beyond a day are split into whole days plus the remainder; for
							// example, 50 hours gives days 2 and hours 2. Exactly 24 stays 0 days
							// and 24 hours, which reaches the same instant.
							int days = 0;
							int hours = plu.expired;
							if (hours > 24) {
								days = hours / 24;
								hours = hours - days * 24;
							}
							expireDate.add(Calendar.DAY_OF_YEAR, days);
							expireDate.add(Calendar.HOUR_OF_DAY, hours);
						}

						log.debug("Generate job string from PLU: \n" + plu);

						String firstLine = plu.firstLine;
						String secondLine = plu.secondLine;

						// A name longer than 24 characters keeps its first 24 here. The rest is
						// prefixed to the second line with a space, so a 30-character name moves 6
						// characters into the message text.
						if (firstLine.length() > 24) {
							firstLine = plu.firstLine.substring(0, 24);
							secondLine = plu.firstLine.substring(24) + " " + secondLine;
						}

						// Numbers from 1000 to 4000 pass validation but are sent as 000, because
						// this field holds three digits.
						command = // команда на загр. PLU
						"" + zeroedInt(plu.barCodeWithoutPrefix, 6) + (plu.number > 999 ? "000" : zeroedInt(plu.number, 3)) + makeString(firstLine, 24) + // Goods Name,  24 pos
								makeString(" ", 24) + // Goods Name Ext, 24 pos
								zeroedInt(plu.price, 6) + // Price, 6 pos
								zeroedInt(plu.exPrice, 6) + zeroedInt(0, 6) + "0" + (plu.expired == 0 ? "000000" : ft.format(expireDate.getTime())) + // Expire date, 6 pos
								"000000" + "00000" + "01" + "00" + "0000" + "0000" + "00" +
								"0" + "0" + "0" + "00" + "00000" +
								"100" + "000";

						long startTime = sendCommand(BEL);
						sendDataCommand(command);

						long nowTime = System.currentTimeMillis();
						try {
							Thread.sleep(1000 - nowTime + startTime);
						} catch (Exception e) {
						}

						sendCommand(BEL);

						// The second line, which may now start with the name overflow, becomes the
						// first message line.
						loadPLUMessage(secondLine, plu);

					} else {
						lastTryErrorCode = "PLUPriceError " + plu.price;
						throw new ScalesException("PLU price is invalid" + ". Price is " + plu.price);
					}
				} else {
					lastTryErrorCode = "" + plu.department;
					throw new ScalesException("PLU department is invalid" + ". Department is " + plu.department);
				}
			} else {
				lastTryErrorCode = "" + plu.number;
				throw new ScalesException("PLU number is invalid. Number is " + plu.number);
			}
		} else {
			lastTryErrorCode = "PLUBarCodeWithoutPrefixError " + plu.barCodeWithoutPrefix;
			throw new ScalesException("BarCodeWithoutPrefix is invalid. BarCodeWithoutPrefix is " + plu.barCodeWithoutPrefix);
		}
	}

	private void loadPLUMessage(String appendGoodsName, PLU plu) throws CommunicationException, ScalesException {
		getPLUMessage(plu);
		String messageText1 = appendGoodsName;
		String messageText2 = plu.alternativeText1;
		String messageText3 = plu.alternativeText2;
		String messageText4 = plu.alternativeText3;

		// An empty first line shifts the message lines up one place, so name text and message text
		// never leave a blank first line.
		if (messageText1.isEmpty()) {
			messageText1 = messageText2;
			messageText2 = messageText3;
			messageText3 = messageText4;
			messageText4 = "";
		}

		// the overflow of a line is carried over to the beginning of the next one
		if (messageText1.length() > 24) {
			messageText2 = messageText1.substring(24) + " " + messageText2;
			messageText1 = messageText1.substring(0, 24);
		}

		if (messageText2.length() > 24) {
			messageText3 = messageText2.substring(24) + " " + messageText3;
			messageText2 = messageText2.substring(0, 24);
		}
		if (messageText3.length() > 24) {
			messageText4 = messageText3.substring(24) + " " + messageText4;
			messageText3 = messageText3.substring(0, 24);
		}

		if (!messageText1.isEmpty() || !messageText2.isEmpty() || !messageText3.isEmpty() || !messageText4.isEmpty()) {
			String command = "" + zeroedInt(plu.barCodeWithoutPrefix, 6) + // PLU number of 1st line,  6 pos
					lowNibbleOne + makeMessage(messageText1, 48) + // 1st line,  48 pos
					zeroedInt(plu.barCodeWithoutPrefix, 6) + // PLU number of 2nd line,  6 pos
					"2" + makeMessage(messageText2, 48) + // 2nd line,  48 pos
					zeroedInt(0, 14); // PLU number for barcode, 6 pos / Barcod, 8 pos

			sendRequest();
			long startTime = sendCommand(BEL);

			sendDataCommand(command);

			long nowTime = System.currentTimeMillis();
			try {
				Thread.sleep(1000 - nowTime + startTime);
			} catch (Exception e) {
			}

			sendCommand(BEL);
		}
		if (messageText3.isEmpty() && messageText4.isEmpty()) {
			return;
		}
		String command = "" + zeroedInt(plu.barCodeWithoutPrefix, 6) + // PLU number of 3nd line,  6 pos
				"3" + makeMessage(messageText3, 48) + // 3nd line,  48 pos
				zeroedInt(plu.barCodeWithoutPrefix, 6) + // PLU number of 4th line,  6 pos
				"4" + makeMessage(messageText4, 48) + // 4th line,  48 pos
				zeroedInt(0, 14); // PLU number for barcode, 6 pos / Barcod, 8 pos

		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		sendRequest();
		long startTime = sendCommand(BEL);

		sendDataCommand(command);

		long nowTime = System.currentTimeMillis();
		try {
			Thread.sleep(1000 - nowTime + startTime);
		} catch (Exception e) {
		}

		sendCommand(BEL);
	}

	/**
	 * Returns c repeated size times; a size of zero or less gives an empty string.
	 */
	private String makeString(char c, int size) {
		String s = "";
		while (s.length() < size) {
			s += c;
		}
		return s;
	}

	/**
	 * Cuts the text to size or pads it on the right with spaces; for example, ("AB", 4) gives "AB
	 * ". For the hex length field, a single digit gets a trailing space.
	 */
	private String makeString(String part, int size) {
		String s = "";
		if (size > part.length()) {
			s = part.substring(0, part.length());
		} else {
			s = part.substring(0, size);
		}

		while (s.length() < size) {
			s += ' ';
		}
		return s;
	}

	/**
	 * Pads the number on the left with zeros but never shortens it. The range checks in loadPLU
	 * keep the validated fields within their widths.
	 */
	private String zeroedInt(int num, int size) {
		String s = Integer.toString(num);
		while (s.length() < size) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Puts a space before and after each character and then fits the result to len. "ab" becomes "
	 * a b " padded to 48. With exactly 24 characters the string is 49 long, so only the final
	 * space is dropped and the line fills the field.
	 */
	private String makeMessage(String message, int len) {
		String result = "";
		if (message == null || message.isEmpty()) {
			result = makeString(" ", len);
		} else {
			String message2 = " ";
			CharSequence seq = message.subSequence(0, message.length());
			for (int i = 0; i < seq.length(); i++) {
				message2 += seq.charAt(i) + " ";
			}
			result = makeString(message2, len);
		}
		return result;
	}

	/**
	 * Walks backward and drops characters whose low byte is zero until the first other character.
	 * After that point every character is kept; for example, "AB\0\0" becomes "AB".
	 */
	private String decodeReply(String data) {
		String result = "";
		CharSequence seq = data.subSequence(0, data.length());
		byte cb;
		for (int i = seq.length() - 1; i > -1; i--) {
			cb = (byte) seq.charAt(i);
			if (!result.isEmpty()) {
				result = seq.charAt(i) + result;
			} else if (cb != 0) {
				result = seq.charAt(i) + result;
			}
		}
		return result;
	}

	/**
	 * Sends an empty command and reads a reply, and it comes before each message record's BEL
	 * handshake. An I/O failure becomes a CommunicationException.
	 */
	private void sendRequest() throws ScalesException, CommunicationException {
		try {
			String command = "";
			byte[] buffer = command.getBytes("");

			if (Configuration.showInputOutput) {
				log.info("> DIBAL " + getPort().getAddress() + " : " + command);
			}
			((UDPPort) getPort()).sendCommand(buffer);
			Thread.sleep(10);
			if (Configuration.showInputOutput) {
				log.info("! DIBAL " + getPort().getAddress() + " : DATA SENT");
			}

			lastCommand = command;
			receiveReply();
		} catch (ScalesException ex) {
			lastTryErrorCode = "ScalesError";
			lastTryErrorType = "Scale";
		} catch (Exception ex) {
			lastTryErrorCode = "IOError";
			lastTryErrorType = "Net";
			throw new CommunicationException("Send command exception " + threadName + ex);
		}
	}

	/**
	 * Returns the time the bytes were handed to the port, which callers use to pace the one-second
	 * wait before the closing BEL.
	 */
	private long sendCommand(String command) throws ScalesException, CommunicationException {
		long sendTime;
		try {
			byte[] buffer = command.getBytes("");

			if (Configuration.showInputOutput) {
				log.info("> DIBAL " + getPort().getAddress() + " : " + command);
			}
			((UDPPort) getPort()).sendCommand(buffer);
			sendTime = System.currentTimeMillis();
			Thread.sleep(10);
			if (Configuration.showInputOutput) {
				log.info("! DIBAL " + getPort().getAddress() + " : DATA SENT");
			}
			lastCommand = command;
			String reply = receiveReply();
			// A BEL's reply is not inspected; any other command must receive BEL back, or a
			// ScalesException is raised.
			if (command.equals(BEL)) {
				return sendTime;
			} else if (!reply.equals(BEL)) {
				throw new ScalesException("Wrong reply from DIBAL");
			}
			return sendTime;
		} catch (ScalesException ex) {
			lastTryErrorCode = "ScalesError";
			lastTryErrorType = "Scale";
			throw ex;
		} catch (Exception ex) {
			lastTryErrorCode = "IOError";
			lastTryErrorType = "Net";
			throw new CommunicationException("Send command exception " + threadName + ex);
		}
	}

	/**
	 * Frames the record with markers and a two-position hex length, then appends a one-byte XOR
	 * checksum. The scale must answer with ACK or BEL.
	 */
	private void sendDataCommand(String commandText) throws ScalesException, CommunicationException {
		try {
			// The length is uppercase hex fitted to two positions; a 124-character message record
			// gives "7C".
			String command = SOH + makeString(Integer.toHexString(commandText.length()).toUpperCase(), 2) + STX + commandText + ETX;
			byte[] buffer = command.getBytes("");
			// checksum: XOR of the bytes from position 6 on, appended to the packet
			byte bb = buffer[6];
			for (int i = 7; i < buffer.length; i++) {
				bb = (byte) (bb ^ buffer[i]);
			}
			// The buffer grows by one byte so the checksum becomes the last byte sent.
			buffer = Arrays.copyOf(buffer, buffer.length + 1);
			buffer[buffer.length - 1] = bb;

			if (Configuration.showInputOutput) {
				log.info("> DIBAL " + getPort().getAddress() + " : " + command);
			}
			((UDPPort) getPort()).sendCommand(buffer);
			Thread.sleep(50);
			if (Configuration.showInputOutput) {
				log.info("! DIBAL " + getPort().getAddress() + " : DATA SENT");
			}

			lastCommand = command;
			String reply = receiveReply();
			if (!reply.equals(ACK) && !reply.equals(BEL)) {
				throw new ScalesException("Wrong reply from DIBAL");
			}
		} catch (ScalesException ex) {
			lastTryErrorCode = "ScalesError";
			lastTryErrorType = "Scale";
			throw ex;
		} catch (Exception ex) {
			lastTryErrorCode = "IOError";
			lastTryErrorType = "Net";
			throw new CommunicationException("Send command exception " + threadName + ex);
		}
	}

	/**
	 * Reads one datagram into a 500-byte buffer. A failure is logged together with lastCommand and
	 * rethrown as CommunicationException after lastTryErrorCode is set.
	 */
	private String receiveReply() throws ScalesException, CommunicationException {
		String reply = "";
		byte[] buffer = new byte[500];
		try {
			((UDPPort) getPort()).receiveCommand(buffer);
			// The buffer starts zero-filled, so decodeReply trims the unused tail before the reply
			// is compared with ACK or BEL.
			reply = decodeReply(new String(buffer, ""));
			if (Configuration.showInputOutput) {
				log.info("< DIBAL " + getPort().getAddress() + " : " + "DATA RECEIVED" + " Length=" + reply.length() + " Data:" + reply);
			}
		} catch (Exception ex) {
			if (Configuration.showInputOutput) {
				log.error("< DIBAL " + getPort().getAddress() + " : " + reply + "ErrorMessage: " + ex.getMessage());
			}
			log.error("DIBAL exception. Reply is " + reply + ". Command is " + lastCommand, ex);
			lastTryErrorCode = "Bad reply " + reply;
			throw new CommunicationException(ex.toString());
		}
		return reply;
	}

}
