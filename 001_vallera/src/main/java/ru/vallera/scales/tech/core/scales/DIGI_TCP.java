/*
 * Builds and sends binary commands over a TCP port to load or delete PLU records on a scale. open
 * wraps the port's output stream in buffered and data streams and keeps its input stream, so it
 * must run before clearPLU or loadPLU. loadPLU builds the full barcode, takes message text from
 * the current link, encodes everything with makeBuffer, writes it and reads one reply byte.
 * makeBuffer wraps name and composition text into font-sized lines, packs numbers as BCD digits
 * and lays them out at fixed byte offsets.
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

public class DIGI_TCP extends Scales {

	/**
	 * Six-byte delete command, static and so shared by all instances; clearPLU rewrites every byte
	 * before each send.
	 */
	static byte[] unloadPluData = {0,0,0,0,0,0};
	
	
	private OutputStream os = null;
	private BufferedOutputStream bos = null;
	private DataOutputStream dos = null;
	private InputStream is = null;
	
	public DIGI_TCP(TCPPort port) {
		super(port);
	}

	/**
	 * Renders each byte as two lowercase hex digits plus a space inside brackets, adding 256 to
	 * negative bytes first; for example {-15, 37} gives "[f1 25 ]".
	 */
	private String byteArrayToString(byte[] ba) {
		StringBuilder result = new StringBuilder();
		result.append("[");
		for (int i = 0; i < ba.length; i++) {
			if (ba[i] < 0) {
				int b = 256 + ba[i];
				String s = Integer.toHexString(b);
				if (s.length()==1) {
					result.append("0" + s + " ");
				} else {
					result.append(s + " ");
				}
			} else {
				String s = Integer.toHexString(ba[i]);
				if (s.length()==1) {
					result.append("0" + s + " ");
				} else {
					result.append(s + " ");
				}
			}
		}
		result.append("]");
		return result.toString();
	}
	
	/**
	 * Left-pads the decimal string with zeros to len*2 digits, then packs each digit pair into one
	 * byte, high digit in the upper four bits; "120" with len 2 becomes "0120" and then 0x01 0x20.
	 * Only the first len*2 digits are used if the string is longer, and a non-digit character
	 * throws NumberFormatException.
	 */
	private void convertToBCD(String value, byte[] buf, int offset, int len) {
		while (value.length() < len*2) {
			value = '0' + value;
		}
		for(int pos = offset; pos < offset + len; pos++) {
			int spos = (pos - offset) * 2;
			int b = Integer.parseInt(value.substring(spos, spos+1)) * 16 + Integer.parseInt(value.substring(spos+1,spos+2));
			buf[pos] = (byte) b;
		}
	}

	public void open() throws CommunicationException  {
		super.open();
		
		os = getPort().getOutputStream();
		bos = new BufferedOutputStream(os);
		dos = new DataOutputStream(bos);
		
		is = getPort().getInputStream();
	}

	/**
	 * If open never ran, is is null and the NullPointerException is swallowed by the catch, so
	 * super.close still runs.
	 */
	public void close() throws CommunicationException {
		try {
			is.close();
			os.close();
			bos.close();
			dos.close();
		} catch (Throwable ex) {
			// do nothing
		}
		super.close();
	}

	public void clearAllPLU() throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	public void clearMessage(int messageId) throws CommunicationException,
			ScalesException {
		loadMessage(new Message(messageId, ""));
	}

	public void clearPLU(int pluNumber) throws CommunicationException,
			ScalesException {
		for (int i = 0; i < unloadPluData.length; i++) unloadPluData[i] = 0;
		
		// Layout is two header bytes followed by the PLU number as four BCD bytes, six bytes in
		// all.
		unloadPluData[0] = (byte) 0xF3;
		unloadPluData[1] = (byte) 0x25;
		convertToBCD(Integer.toString(pluNumber), unloadPluData, 2, 4);
		
		try {
			// Drops stale input first so getReply reads the answer to this command.
			clearReceiveBuffer();
			dos.write(unloadPluData, 0, unloadPluData.length);
			dos.flush();
			int reply = getReply();
			// getReply gives -1 at end of stream and -2 on an IOException, so both of those fail
			// this check.
			if ( (reply != 0x06) && (reply != 0xE2)) {
				lastTryErrorCode = "Result is " + reply;
				throw new ScalesException("PLU unload error, reply is " + reply + ". Must be 6 or 0");
			}
		} catch(IOException ex) { 
			lastTryErrorCode = "IOError";
			throw new CommunicationException("PLU load exception. " + ex.toString());
		}
		
	}
	
	/**
	 * Blocks until one byte arrives and returns it as 0 to 255.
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

	public void loadMessage(Message message) throws CommunicationException,
			ScalesException {
	}

	/**
	 * Used only when no fixed font size is configured; picks a smaller size for longer lines, for
	 * example 20 characters gives 8 and 40 gives 2.
	 */
	private byte calcFontSize(String line) {
		byte result = 9;
		
		if(Configuration.DIGI_TCP_FontSize == 0){
			
			if (line.length() <= 18) {
				result = 9;
			} else if (line.length() > 18 && line.length() <= 25) {
				result = 8;
			} else if (line.length() > 25 && line.length() <= 29) {
				result = 6;
			} else if (line.length() > 29 && line.length() <= 35) {
				result = 5;
			} else if (line.length() > 35 && line.length() <= 38) {
				result = 4;
			} else if (line.length() > 38) {
				result = 2;
			}
			
		} else {
			result = (byte)Configuration.DIGI_TCP_FontSize;
		}
		
		return result;
	}

	public byte[] makeBuffer(int pluNumber, String name1, String name2, String barcode, int price, int expired, ExpiredType expType, String contains, boolean nonWeightFlag) throws Exception {
		StringLines sl = new StringLines();
		
		name1 = name1.trim();
		name2 = name2.trim();
		
		boolean bigPriceFlag = false;
		// A price above six digits loses its last digit and byte 9 of the record is set to 0x02;
		// 1234567 is sent as 123456.
		if (price > 999999) {
			bigPriceFlag = true;
			price = price / 10;
		}

		
		int maxLength = 1000;
		int linesCount = 1;
		
		// cutting goods names if they are too long
		if (name1.length() > Configuration.DIGI_TCP_GoodNameCutSize) {
			name1 = name1.substring(0, Configuration.DIGI_TCP_GoodNameCutSize);
		}
		if (name2.length() > Configuration.DIGI_TCP_GoodNameCutSize) {
			name2 = name2.substring(0, Configuration.DIGI_TCP_GoodNameCutSize);
		}

		if ( Configuration.DIGI_TCP_FontSize != 0) {
			// FOR BIG PRINT
			String name = (name1 + " " + name2).trim();
			if (name.equals("")) name = " ";
			
			// Sizes outside 1 to 10 keep maxLength 1000 and one line.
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
			}
			
			if (name.length() > maxLength) {
				
				// Scans back from maxLength for a space, dot, comma or colon and cuts before it.
				// With maxLength 18, "Fresh milk pasteurized" finds the space at 10, emits "Fresh
				// milk" and keeps "pasteurized". When the scan reaches index 1, including when the
				// only delimiter is at index 2, it hard-cuts exactly maxLength characters instead.
				do {
					int wrapPos = maxLength;
					if (wrapPos > name.length() - 1) wrapPos = name.length() - 1;
					boolean delimiterFlag = false;
					do {
						char c = name.charAt(wrapPos);
						if ((c == ' ') || (c == '.') || (c == ',') || (c == ':') ) {
							delimiterFlag = true;
						}
						wrapPos--;
					} while ( !delimiterFlag && ( wrapPos>1) );
					if (wrapPos == 1) {
						// hmm, very long delimeterless string, lets hard wrap...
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
				
				// The remainder is left once it fits in maxLength; it is skipped if trimming left
				// nothing.
				if ( !name.equals("")) sl.addLine(new StringLine(name, (byte)Configuration.DIGI_TCP_FontSize));
				
			} else {
				sl.addLine(new StringLine(name, (byte)Configuration.DIGI_TCP_FontSize));
			}
			
		} else {
			// FOR SMALL PRINT
			linesCount = 3;
			byte fs1 = calcFontSize(name1);
			byte fs2 = calcFontSize(name2);
			
			// Keeps the second line's font size value no larger than the first's.
			if (fs2 > fs1) fs2 = fs1;
	
			// A single space keeps an empty name as its own line.
			if (name1.equals("")) name1 = " ";
			if (name2.equals("")) name2 = " ";
			
			sl.addLine(new StringLine(name1, fs1));
			sl.addLine(new StringLine(name2, fs2));
		}

		
			
		
		
		// adding the expiration period as an extra name line
		if (expired > 0 && Configuration.DIGI_TCP_AddExpiredToName) {
			if (expType == ExpiredType.DAYS) {
				// Appended after the name lines, so in big print it is dropped by the truncation
				// below when the name already fills linesCount.
				sl.addLine(new StringLine("Срок годности " + expired + " (сут)", (byte)2));
			} else {
				sl.addLine(new StringLine("Срок годности " + expired + " (час)", (byte)2));
			}
		}
		
		// truncating name lines to a maximum LINES number, if needed
		while (sl.lines.size() > linesCount) {
			// Removing at index linesCount repeatedly keeps the first linesCount lines.
			sl.lines.remove(linesCount);
		}
		
		StringLines csl = new StringLines(); 
		
		// preparing contains
		contains = contains.replace("###", " ");
		
		if (contains.equals("")) contains = " ";
		
		maxLength = 49;
		linesCount = 2;
		
		String model = getModel(); 
		
		// A model string such as "40*3" sets 40 characters per line and 3 lines; any other model
		// keeps 49 and 2.
		Pattern p = Pattern.compile("(\\d+)\\*(\\d+)");
		Matcher m = p.matcher(model);
		if (m.matches()) {
			maxLength  = Integer.parseInt(m.group(1));
			linesCount = Integer.parseInt(m.group(2));
		}
					
		if (contains.length() > maxLength) {
			//wrapping to lines if needed
			do {
				int wrapPos = maxLength;
				if (wrapPos > contains.length() - 1) {
					wrapPos = contains.length() - 1;
				}

				boolean delimiterFlag = false;
				do {
					char c = contains.charAt(wrapPos);
					if ((c == ' ') || (c == '.') || (c == ',')
							|| (c == ':')) {
						delimiterFlag = true;
					}
					wrapPos--;
				} while (!delimiterFlag && (wrapPos > 1));
				
				if (wrapPos == 1) {
					// hmm, very long delimeterless string, lets hard wrap...
					wrapPos = maxLength - 1;
					String str = contains.substring(0, wrapPos + 1);
					csl.addLine(new StringLine(str,
							(byte) Configuration.DIGI_TCP_ContainsFontSize));
					contains = contains.substring(wrapPos + 1).trim();					
				} else {
					String str = contains.substring(0, wrapPos + 1);
					csl.addLine(new StringLine(str,
							(byte) Configuration.DIGI_TCP_ContainsFontSize));
					contains = contains.substring(wrapPos + 1).trim();
				}
				if (contains.length() <= maxLength) {
					if (!contains.equals("")) {
						csl.addLine(new StringLine(contains,
								(byte) Configuration.DIGI_TCP_ContainsFontSize));
					}
					break;
				}
			} while (true);
		} else {
			csl.addLine(new StringLine(contains, (byte) Configuration.DIGI_TCP_ContainsFontSize));
		}
		
		// truncating contains lines to a maximum LINES number, if needed
		while (csl.lines.size() > linesCount) {
			csl.lines.remove(linesCount);
		}
	
		// generate buffers
		byte[] containsBuffer = new byte[csl.getBytesCount() + 1];
		byte[] temp = csl.getBytes();
		System.arraycopy(temp, 0, containsBuffer, 1, temp.length);
		containsBuffer[0] = (byte)0x0C; // FF for composition section
		
		byte[] nameBuffer = sl.getBytes();
		
		byte[] pluNumberBuffer = new byte[4];
		convertToBCD(Integer.toString(pluNumber), pluNumberBuffer, 0, 4);		
		
		byte[] barcodeBuffer = new byte[4];
		// The barcode must be all digits; at most its first eight digits are kept in four BCD
		// bytes.
		convertToBCD(barcode, barcodeBuffer, 0, 4);
		
		byte[] priceBuffer = new byte[4];
		convertToBCD(Integer.toString(price), priceBuffer, 0, 4);

		byte[] expiredHoursBuffer = new byte[2];
		
		// The device field is in hours, so days are multiplied by 24. Example: 5 days gives 120,
		// sent as 0x01 0x20. Two BCD bytes hold at most 9999, so a longer one is sent as 9999.
		if (expType == ExpiredType.DAYS) {
			expired = expired * 24;
		}
		
		convertToBCD(Integer.toString(Math.min(expired, 9999)), expiredHoursBuffer, 0, 2);		
		
		// The size 43 counts 34 fixed header bytes, 3 zero bytes after the composition, the form
		// feed and 5 trailing bytes.
		byte[] result =  new byte[43 + nameBuffer.length + containsBuffer.length];
		
		result[0] = (byte) 0xF1;
		result[1] = (byte) 0x25;
		System.arraycopy(pluNumberBuffer, 0, result, 2, 4);
 		
		// Length excludes the two header bytes and is stored big-endian in bytes 6 and 7; with 20
		// name bytes and 30 composition bytes the array is 93 long, so 91 is sent as 0x00 0x5B.
		result[7] = (byte) ((result.length - 2) & 0xFF);
		result[6] = (byte) ((result.length - 2) >> 8 & 0xFF);
		// The code byte depends on whether the barcode prefix is configured as non-weight.
		if (nonWeightFlag) {
			result[8] = (byte) 0x75;
		} else {
			result[8] = (byte) 0x74;			
		}
		
		if (bigPriceFlag) {
			result[9] = (byte) 0x02;
		} else {
			result[9] = (byte) 0x00;			
		}

		result[10] = (byte) 0x9D;
		result[11] = (byte) 0xE0;
		
		result[12] = (byte) 0x03;
		
		System.arraycopy(priceBuffer, 0, result, 13, priceBuffer.length);

		result[17] = (byte) Configuration.DIGI_TCP_LabelFormat;
		result[18] = (byte) Configuration.DIGI_TCP_BarcodeFormat;

		System.arraycopy(barcodeBuffer, 0, result, 19, barcodeBuffer.length);	
		
		result[23] = 0x00;
		result[24] = 0x00;
		result[25] = 0x01;
		result[26] = 0x00;
		result[27] = 0x01;
		
		// Bytes 30 to 32 stay zero.
		System.arraycopy(expiredHoursBuffer, 0, result, 28, expiredHoursBuffer.length);

		result[33] = 0x01;
		
		System.arraycopy(nameBuffer, 0, result, 34, nameBuffer.length);
		System.arraycopy(containsBuffer, 0, result, 34 + nameBuffer.length, containsBuffer.length);
		
		// The three bytes before this form feed stay zero.
		result[34 + nameBuffer.length + 3 + containsBuffer.length] = (byte)0x0C; // FF
		
		int specialStart = 34 + nameBuffer.length + 3 + containsBuffer.length + 1;
		result[specialStart] = (byte)0x01;
		result[specialStart+1] = (byte)0x01;
		result[specialStart+2] = (byte)0x20;
		result[specialStart+3] = (byte)0x0C; // FF
		result[specialStart+4] = (byte)0x00;
		
		return result;
	}
	
	/**
	 * Reads the PLU of currentLink, not the argument, and returns an empty message with id 0
	 * unless its fullBarCode equals the given one.
	 */
	private Message getPLUMessage(String fullBarCode) throws ScalesException {

		Message msg = new Message(0,"");
		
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
	
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		// Zero-pads the code to the digit count configured for its prefix, then prepends the
		// prefix; prefix 21, code 345 and count 5 give "2100345".
		String temp = Integer.toString(plu.barCodeWithoutPrefix);
		while (temp.length() < Configuration.barcodeRational[plu.barCodePrefix]) { temp = "0" + temp; }
		String fullBarcode = Integer.toString(plu.barCodePrefix) + temp;
		
		Message msg = getPLUMessage(plu.fullBarCode);		
		
		String messageText;
		if (msg.text != null) { 
			messageText = msg.text.replace("\n", "###");
		} else {
			messageText = "";
		}		
		
		boolean nonWeightFlag = false;
		if (Configuration.isNonWeightPrefix(plu.barCodePrefix)) {
			nonWeightFlag = true;
		} 
		
		byte[] loadPluData;
		try {
			loadPluData = makeBuffer(plu.number, plu.firstLine, plu.secondLine, fullBarcode, plu.price, plu.expired, plu.expiredType, messageText, nonWeightFlag);
		} catch (Exception se) {
			log.error(se.toString());
			throw new ScalesException("Encoding buffer error. ", se);
		}
			
			
		try {
			
			if (Configuration.showInputOutput)
			      log.info("> DIGI_TCP  " + getPort().getAddress() + " : " + byteArrayToString(loadPluData));
			
			clearReceiveBuffer();
			dos.write(loadPluData, 0, loadPluData.length);
			dos.flush();
			int reply = getReply();
			// Load accepts 0x06 or 0x00, unlike clearPLU, which accepts 0x06 or 0xE2.
			if ((reply != 0x06) && (reply != 0x00)) {
				lastTryErrorCode = "Result is " + reply;
				throw new ScalesException("PLU load error, reply is " + reply + ". Must be 6 or 0");
			}
		} catch(IOException ex) { 
			lastTryErrorCode = "IOError";
			throw new CommunicationException("PLU load exception. ", ex);
		}
	}		
	
	/**
	 * Reads and discards whatever bytes are already available without blocking; any exception just
	 * ends the drain.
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
