/*
 * Drives a scale over a TCP port by sending binary PLU frames and reading a one-byte
 * acknowledgement. open() must run first: it takes the port's streams into fields that every send
 * and receive uses, and close() releases them. loadPLU builds the full barcode and the message
 * text, makeBuffer lays out the record with BCD numbers and wrapped name and contents lines, and
 * the frame is written after stale input is drained. clearPLU sends a short delete frame the same
 * way. Clearing all PLUs is refused, and loading a message does nothing, so clearing a message
 * sends nothing.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

public class DIGI_TCP_SM700 extends Scales {

	/**
	 * Static, so one six-byte delete frame serves every instance; clearPLU rewrites all six bytes
	 * on each call.
	 */
	static byte[] unloadPluData = {0, 0, 0, 0, 0, 0};

	public DIGI_TCP_SM700(TCPPort port) {
		super(port);
	}

	/**
	 * Renders bytes as two-digit lowercase hex, each followed by a space, inside brackets;
	 * negative bytes get 256 added, so {(byte)0xF1, 5} gives "[f1 05 ]".
	 */
	private String byteArrayToString(byte[] ba) {
		StringBuilder result = new StringBuilder();
		result.append("[");
		for (int i = 0; i < ba.length; i++) {
			if (ba[i] < 0) {
				int b = 256 + (int)ba[i];
				String s = Integer.toHexString(b);
				if (s.length() == 1) {
					result.append("0" + s + " ");
				} else {
					result.append(s + " ");
				}
			} else {
				String s = Integer.toHexString((int)ba[i]);
				if (s.length() == 1) {
					result.append("0" + s + " ");
				} else {
					result.append(s + " ");
				}
			}
		}
		result.append("]");
		return result.toString();
	}

	// Packs decimal digits into len BCD bytes at offset, left-padded with zeros
	private void convertToBCD(String value, byte[] buf, int offset, int len) {
		while (value.length() < len * 2) {
			value = '0' + value;
		}
		for (int pos = offset; pos < offset + len; pos++) {
			int spos = (pos - offset) * 2;
			// The first digit of each pair becomes the high nibble: "1234" with len 4 is padded to
			// "00001234" and packs to 00 00 12 34. A non-digit character makes parseInt throw
			// NumberFormatException.
			int b = (16 * (Integer.parseInt(value.substring(spos, spos + 1))) + (Integer.parseInt(value.substring(spos + 1, spos + 2))));
			buf[pos] = (byte)b;
		}
	}

	/**
	 * Set by open(); dos wraps a buffered stream over the port output, so frames leave only on
	 * flush.
	 */
	private OutputStream os = null;
	private BufferedOutputStream bos = null;
	private DataOutputStream dos = null;
	private InputStream is = null;

	@Override
	public void open() throws CommunicationException{
		super.open();

		os = getPort().getOutputStream();
		bos = new BufferedOutputStream(os);
		dos = new DataOutputStream(bos);
		is = getPort().getInputStream();
	}

	@Override
	public void close() throws CommunicationException {
		// Any failure while closing is ignored, so super.close() still runs.
		try {
			is.close();
			os.close();
			bos.close();
			dos.close();
		} catch (Throwable ex) {
		}
		super.close();
	}

	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearMessage(int messageId) throws CommunicationException, ScalesException {
		loadMessage(new Message(messageId, ""));
	}

	@Override
	public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
		for (int i = 0; i < unloadPluData.length; i++) {
			unloadPluData[i] = 0;
		}

		// Delete frame is F3 25 followed by the PLU number as four BCD bytes, e.g. PLU 57 gives F3
		// 25 00 00 00 57.
		unloadPluData[0] = (byte)0xF3;
		unloadPluData[1] = (byte)0x25;
		convertToBCD(Integer.toString(pluNumber), unloadPluData, 2, 4);

		try {
			// Unread input is discarded first, so the byte read next is the reply to this frame.
			clearReceiveBuffer();
			dos.write(unloadPluData, 0, unloadPluData.length);
			dos.flush();
			int reply = getReply();
			// Only 6 and 0xE2 are accepted; anything else, including -1 at end of stream or -2
			// from getReply, is recorded in lastTryErrorCode and raised.
			if (reply != 6 && reply != 0xE2) {
				lastTryErrorCode = "Result is " + reply;
				throw new ScalesException("PLU unload error, reply is " + reply + ". Must be 6 or 0");
			}
		} catch (IOException ex) {
			lastTryErrorCode = "IOError";
			throw new CommunicationException("PLU load exception. " + ex.toString());
		}
	}

	/**
	 * Blocks for one reply byte; returns -1 at end of stream and -2 when the read throws, and no
	 * caller accepts either value.
	 */
	private int getReply() {
		int result;
		try {
			result = is.read();
		} catch (IOException ex) {
			result = -2;
		}
		return result;
	}

	@Override
	public void loadMessage(Message message) throws CommunicationException, ScalesException {
	}

	/**
	 * With configured size 0 the font code follows line length: up to 18 chars gives 9, 19 to 25
	 * gives 8, 26 to 29 gives 6, 30 to 35 gives 5, 36 to 38 gives 4, longer gives 2; a 22-char
	 * line gets 8. A nonzero configured size is returned as is.
	 */
	private byte calcFontSize(String line) {
		byte result = 0x09;
		if (Configuration.DIGI_TCP_FontSize == 0) {
			if (line.length() <= 18) {
				result = 0x09;
			} else if (line.length() > 18 && line.length() <= 25) {
				result = 0x08;
			} else if (line.length() > 25 && line.length() <= 29) {
				result = 0x06;
			} else if (line.length() > 29 && line.length() <= 35) {
				result = 0x05;
			} else if (line.length() > 35 && line.length() <= 38) {
				result = 0x04;
			} else if (line.length() > 38) {
				result = 0x02;
			}
		} else {
			result = (byte)Configuration.DIGI_TCP_FontSize;
		}
		return result;
	}

	/**
	 * Builds the PLU record sent by loadPLU. Name and contents are split into StringLine objects,
	 * numbers are packed as BCD, and the parts are copied into one array whose length field counts
	 * everything after the two header bytes.
	 */
	public byte[] makeBuffer(int pluNumber, String name1, String name2, String barcode, int price, int expired, ExpiredType expType, String contains, boolean nonWeightFlag) throws Exception {
		StringLines2 sl = new StringLines2();
		name1 = name1.trim();
		name2 = name2.trim();

		boolean bigPriceFlag = false;
		// Prices over 999999 lose their last digit and byte 9 flags it: 1234567 is sent as 123456
		// with 0x02.
		if (price > 999999) {
			bigPriceFlag = true;
			price = price / 10;
		}
		int maxLength = 1000;
		int linesCount = 1;
		if (name1.length() > Configuration.DIGI_TCP_GoodNameCutSize) {
			name1 = name1.substring(0, Configuration.DIGI_TCP_GoodNameCutSize);
		}
		if (name2.length() > Configuration.DIGI_TCP_GoodNameCutSize) {
			name2 = name2.substring(0, Configuration.DIGI_TCP_GoodNameCutSize);
		}
		// A fixed font joins both names into one string and wraps it at the width and line limit
		// the table gives for that size; sizes outside 1 to 10 keep width 1000 and one line.
		if (Configuration.DIGI_TCP_FontSize != 0) {
			String name = (name1 + " " + name2).trim();
			if (name.equals("")) {
				name = " ";
			}
			switch (Configuration.DIGI_TCP_FontSize) {
				case 1:
					maxLength = 62;
					linesCount = 3;
					break;
				case 2:
					maxLength = 50;
					linesCount = 3;
					break;
				case 3:
					maxLength = 50;
					linesCount = 3;
					break;
				case 4:
					maxLength = 38;
					linesCount = 2;
					break;
				case 5:
					maxLength = 35;
					linesCount = 2;
					break;
				case 6:
					maxLength = 29;
					linesCount = 2;
					break;
				case 7:
					maxLength = 25;
					linesCount = 2;
					break;
				case 8:
					maxLength = 18;
					linesCount = 1;
					break;
				case 9:
					maxLength = 15;
					linesCount = 1;
					break;
				case 10:
					maxLength = 15;
					linesCount = 1;
					break;
				default:
					break;
			}
			if (name.length() > maxLength) {
				do {
					int wrapPos = maxLength;
					if (wrapPos > name.length() - 1) {
						wrapPos = name.length() - 1;
					}
					boolean delimiterFlag = false;
					// Scans back from the width for a space, period, comma or colon; the cut falls
					// just before it and the rest is trimmed. With width 18, "SAUSAGE BOILED
					// DOCTORS" finds the space at index 14, giving "SAUSAGE BOILED" and then
					// "DOCTORS".
					do {
						char c = name.charAt(wrapPos);
						if (c == ' ' || c == '.' || c == ',' || c == ':') {
							delimiterFlag = true;
						}
						wrapPos--;
					} while (delimiterFlag == false && wrapPos > 1);
					// When the scan reaches index 1 without stopping, the line is cut hard at
					// exactly maxLength characters.
					if (wrapPos == 1) {
						wrapPos = maxLength - 1;
						String str = name.substring(0, wrapPos + 1);
						sl.addLine(new StringLine(str, (byte)Configuration.DIGI_TCP_FontSize));
						name = name.substring(wrapPos + 1).trim();
					} else {
						String str = name.substring(0, wrapPos + 1);
						sl.addLine(new StringLine(str, (byte)Configuration.DIGI_TCP_FontSize));
						name = name.substring(wrapPos + 1).trim();
					}
				} while (name.length() > maxLength);
				if (!name.equals("")) {
					sl.addLine(new StringLine(name, (byte)Configuration.DIGI_TCP_FontSize));
				}
			} else {
				sl.addLine(new StringLine(name, (byte)Configuration.DIGI_TCP_FontSize));
			}
		} else {
			// Automatic font: each name keeps its own line and font code, the second never gets a
			// larger code than the first, and empty names become a single space.
			linesCount = 3;
			byte fs1 = calcFontSize(name1);
			byte fs2 = calcFontSize(name2);
			if (fs2 > fs1) {
				fs2 = fs1;
			}
			if (name1.equals("")) {
				name1 = " ";
			}
			if (name2.equals("")) {
				name2 = " ";
			}
			sl.addLine(new StringLine(name1, fs1));
			sl.addLine(new StringLine(name2, fs2));
		}
		if (expired > 0 && Configuration.DIGI_TCP_AddExpiredToName) {
			if (expType == ExpiredType.DAYS) {
				sl.addLine(new StringLine("Срок годности " + expired + " (сут)", (byte)0x02));
			} else {
				sl.addLine(new StringLine("Срок годности " + expired + " (час)", (byte)0x02));
			}
		}
		// Extra lines, including the shelf-life line, are dropped beyond the limit set for the
		// font. With the automatic font (size 0) the limit is the two name lines and the shelf-life
		// line.
		while (sl.lines.size() > linesCount) {
			sl.lines.remove(linesCount);
		}

		StringLines2 csl = new StringLines2();
		// loadPLU turns CRLF in the message into "###", so line breaks become spaces here.
		contains = contains.replace("###", " ");
		if (contains.equals("")) {
			contains = " ";
		}

		// Model string like "49*2" overrides line length and line count of the contents block
		maxLength = 49;
		linesCount = 2;
		String model = this.getModel();
		Pattern p = Pattern.compile("(\\d+)\\*(\\d+)");
		Matcher m = p.matcher(model);
		// matches() needs the whole model string to fit, so "40*3" gives 40-char lines and 3
		// lines, while "SM700 40*3" keeps the defaults.
		if (m.matches()) {
			maxLength = Integer.parseInt(m.group(1));
			linesCount = Integer.parseInt(m.group(2));
		}

		// Same delimiter wrapping as the fixed-font name, using the contents font from
		// configuration.
		if (contains.length() > maxLength) {
			do {
				int wrapPos = maxLength;
				if (wrapPos > contains.length() - 1) {
					wrapPos = contains.length() - 1;
				}
				boolean delimiterFlag = false;
				do {
					char c = contains.charAt(wrapPos);
					if (c == ' ' || c == '.' || c == ',' || c == ':') {
						delimiterFlag = true;
					}
					wrapPos--;
				} while (delimiterFlag == false && wrapPos > 1);
				if (wrapPos == 1) {
					wrapPos = maxLength - 1;
					String str = contains.substring(0, wrapPos + 1);
					csl.addLine(new StringLine(str, (byte)Configuration.DIGI_TCP_ContainsFontSize));
					contains = contains.substring(wrapPos + 1).trim();
				} else {
					String str = contains.substring(0, wrapPos + 1);
					csl.addLine(new StringLine(str, (byte)Configuration.DIGI_TCP_ContainsFontSize));
					contains = contains.substring(wrapPos + 1).trim();
				}
				if (contains.length() <= maxLength) {
					if (!contains.equals("")) {
						csl.addLine(new StringLine(contains, (byte)Configuration.DIGI_TCP_ContainsFontSize));
					}
					break;
				}
			} while (true);
		} else {
			csl.addLine(new StringLine(contains, (byte)Configuration.DIGI_TCP_ContainsFontSize));
		}
		while (csl.lines.size() > linesCount) {
			csl.lines.remove(linesCount);
		}
		// The contents block starts with byte 12, followed by the line bytes.
		byte[] containsBuffer = new byte[csl.getBytesCount() + 1];
		byte[] temp = csl.getBytes();
		System.arraycopy(temp, 0, containsBuffer, 1, temp.length);
		containsBuffer[0] = 12;

		byte[] nameBuffer = sl.getBytes();
		byte[] pluNumberBuffer = new byte[4];
		convertToBCD(Integer.toString(pluNumber), pluNumberBuffer, 0, 4);
		byte[] barcodeBuffer = new byte[4];
		// The barcode is packed into eight digits; loadPLU supplies the prefix plus the padded
		// code.
		convertToBCD(barcode, barcodeBuffer, 0, 4);
		byte[] priceBuffer = new byte[4];
		convertToBCD(Integer.toString(price), priceBuffer, 0, 4);
		byte[] expiredHoursBuffer = new byte[2];
		// The scale field is in hours, so days are multiplied by 24 first. For example, 3 days
		// gives 72, sent as 0x00 0x72. Two BCD bytes hold at most 9999, so a longer one is sent as 9999.
		if (expType == ExpiredType.DAYS) {
			expired = expired * 24;
		}
		convertToBCD(Integer.toString(Math.min(expired, 9999)), expiredHoursBuffer, 0, 2);
		// The fixed part is 43 bytes: 34 before the name, then after the contents 3 zero bytes and
		// a six-byte tail.
		byte[] result = new byte[43 + nameBuffer.length + containsBuffer.length];
		result[0] = (byte)0xF1;
		result[1] = (byte)0x25;
		System.arraycopy(pluNumberBuffer, 0, result, 2, 4);
		// Record length (excluding the two header bytes), big-endian
		result[7] = (byte)((result.length - 2) & 0xFF);
		// For a 93-byte record the field is 91, giving 00 5B in bytes 6 and 7.
		result[6] = (byte)(((result.length - 2) >> 8) & 0xFF);
		// Byte 8 is 0x75 for barcode prefixes configured as non-weight, otherwise 0x74.
		if (nonWeightFlag) {
			result[8] = (byte)0x75;
		} else {
			result[8] = (byte)0x74;
		}
		if (bigPriceFlag) {
			result[9] = (byte)0x02;
		} else {
			result[9] = (byte)0x00;
		}
		result[10] = (byte)0x9D;
		result[11] = (byte)0xE0;
		result[12] = (byte)0x03;
		System.arraycopy(priceBuffer, 0, result, 13, priceBuffer.length);
		// Label and barcode format codes come straight from configuration, cast to a byte.
		result[17] = (byte)Configuration.DIGI_TCP_LabelFormat;
		result[18] = (byte)Configuration.DIGI_TCP_BarcodeFormat;
		System.arraycopy(barcodeBuffer, 0, result, 19, barcodeBuffer.length);
		result[23] = 0x00;
		result[24] = 0x00;
		result[25] = 0x01;
		result[26] = 0x00;
		result[27] = 0x01;
		System.arraycopy(expiredHoursBuffer, 0, result, 28, expiredHoursBuffer.length);
		result[33] = 0x01;
		System.arraycopy(nameBuffer, 0, result, 34, nameBuffer.length);
		System.arraycopy(containsBuffer, 0, result, 34 + nameBuffer.length, containsBuffer.length);

		// Trailer is three zero bytes after the contents, then 12, then 1, 1, 32, 12, 0; the last
		// of these is the final element of the array.
		result[34 + nameBuffer.length + 3 + containsBuffer.length] = 12;
		int specialStart = 34 + nameBuffer.length + 3 + containsBuffer.length + 1;
		result[specialStart] = (byte)1;
		result[specialStart + 1] = (byte)1;
		result[specialStart + 2] = (byte)32;
		result[specialStart + 3] = (byte)12;
		result[specialStart + 4] = (byte)0;
		return result;
	}

	/**
	 * Returns the message of the currently linked PLU only when its full barcode matches,
	 * otherwise id 0 with empty text; throws ScalesException when currentLink is null.
	 */
	private Message getPLUMessage(String fullBarCode) throws ScalesException {
		Message msg = new Message(0, "");
		if (currentLink == null) {
			throw new ScalesException("Can't get PLUMessage because currentLink is null.");
		}
		PLU plu = currentLink.getPlu();
		if (plu.fullBarCode.equals(fullBarCode)) {
			msg.id = plu.messageId;
			msg.text = plu.messageText;
		}
		return msg;
	}

	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {

		byte[] loadPluData;
		// Pads the code without prefix to the length configured for its prefix: prefix 22 with
		// length 5 and code 123 gives "2200123", packed later as 02 20 01 23.
		String temp = Integer.toString(plu.barCodeWithoutPrefix);
		while (temp.length() < Configuration.barcodeRational[plu.barCodePrefix])
			temp = "0" + temp;
		String fullBarcode = Integer.toString(plu.barCodePrefix) + temp;
		// The message lookup uses the PLU's own fullBarCode, not the string built above.
		Message msg = getPLUMessage(plu.fullBarCode);

		String messageText;
		// A null text becomes empty, which makeBuffer then turns into a single space.
		if (msg.text != null) {
			messageText = msg.text.replace("\r\n", "###");
		} else {
			messageText = "";
		}
		boolean nonWeightFlag = false;
		if (Configuration.isNonWeightPrefix(plu.barCodePrefix)) {
			nonWeightFlag = true;
		}
		try {
			loadPluData = this.makeBuffer(plu.number,
					plu.firstLine,
					plu.secondLine,
					fullBarcode,
					plu.price,
					plu.expired,
					plu.expiredType,
					messageText,
					nonWeightFlag
					);
		} catch (Exception se) {
			// Any encoding failure is logged and rethrown as ScalesException with the cause
			// attached.
			log.error(se.toString());
			throw new ScalesException("Encoding buffer error. ", se);
		}
		try {
			// When enabled, logs the whole frame as hex together with the port address.
			if (Configuration.showInputOutput) { log.info("> DIGI_TCP_SM700  " + this.getPort().getAddress() + " : " +  byteArrayToString(loadPluData)); }
			clearReceiveBuffer();
			dos.write(loadPluData, 0, loadPluData.length);
			dos.flush();
			int reply = getReply();
			// The load reply must be 6 or 0; other values, including -1 or -2 from getReply, set
			// lastTryErrorCode and fail.
			if (reply != 6 && reply != 0) {
				lastTryErrorCode = "Result is " + reply;
				throw new ScalesException("PLU load error, reply is " + reply + ". Must be 6 or 0");
			}
		} catch (IOException ex) {
			lastTryErrorCode = "IOError";
			throw new CommunicationException("PLU load exception. ", ex);
		}
	}

	/**
	 * Reads and discards only what is available without blocking; any exception ends the drain
	 * silently.
	 */
	private void clearReceiveBuffer() {
		try {
			while (is.available() > 0) {
				is.read();
			}
		} catch (Exception ex) {
		}
	}
}
