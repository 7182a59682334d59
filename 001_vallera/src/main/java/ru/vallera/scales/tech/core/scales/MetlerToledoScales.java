/*
 * Writes scale articles into an XML file on disk rather than sending bytes to a device. open
 * creates a timestamped file in a fixed directory and writes a UTF-16LE byte order mark, the XML
 * declaration, and the opening scaledata and articles tags. Each loadPLU or clearPLU call then
 * appends one article element with mode write or delete. close appends the closing tags and closes
 * the streams. All writers share the single PrintStream out, so open must come before any article
 * call and close must come last.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

public class MetlerToledoScales extends Scales {

	private static final long serialVersionUID = 1L;

	private static final String PRICE2 = "price2";
	
	private static final String PRICE1 = "price1";

	private static final String SCALEDATA = "scaledata";

	private static final String ARTICLES = "articles";

	private static final String ARTICLE = "article";

	private static final String DEPARTMENT_NO = "department_no";

	private static final String PLU_NO = "plu_no";

	private static final String NAME = "name";

	/**
	 * Chained streams: out encodes text into bos, which buffers into fos. All three are created in
	 * open and released in close.
	 */
	private FileOutputStream fos;
	private BufferedOutputStream bos;
	private PrintStream out;
	
	/**
	 * Department number written into every article element; nothing in this class changes it from
	 * 1.
	 */
	int departmentNumber = 1;

	public MetlerToledoScales(Port port) {
		super(port);
		log.info("METTLER_TOLEDO started");
	}

	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException {
		throw new ScalesException("This scales does't support this function");
	}

	@Override
	public void clearMessage(int messageId) throws CommunicationException, ScalesException {
	}

	@Override
	public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
		// "<article mode=\"delete\"><department_no>1</department_no><plu_no>94</plu_no></article>"
		
		startTagWithParam(ARTICLE, "mode", "delete");
			startTag(DEPARTMENT_NO); value(departmentNumber); endTag(DEPARTMENT_NO);
			startTag(PLU_NO); value(pluNumber); endTag(PLU_NO); 
		endTag(ARTICLE);
	}

	@Override
	public void loadMessage(Message message) throws CommunicationException, ScalesException {
	}

	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		// Text values are written with &, < and > escaped.
		log.info("METTLER_TOLEDO onLoad: " + plu);
//		<article mode="write"><department_no>1</department_no><plu_no>104</plu_no><name>ВОДКА</name><price1>0001880</price1><price2>0001880</price2><price_flag>1</price_flag><locked_flag>0</locked_flag><discount_flag>1</discount_flag><extratext_mode>1</extratext_mode><extratext_no>1</extratext_no><tare_no>1</tare_no></article>
		
		startTagWithParam(ARTICLE, "mode", "write");
		    startTag(DEPARTMENT_NO); value(departmentNumber); endTag(DEPARTMENT_NO);
		    startTag(PLU_NO); value(plu.number); endTag(PLU_NO);
		    // Only firstLine goes into the name element; secondLine is not written.
		    startTag(NAME); value(plu.firstLine);         
		    endTag(NAME);
		    startTag(PRICE1); value(plu.price); endTag(PRICE1);
		    startTag(PRICE2); value(plu.exPrice); endTag(PRICE2);
		    // The flag and number elements below carry the same fixed values for every article.
		    startTag("price_flag"); value(1); endTag("price_flag");
		    startTag("locked_flag"); value(0); endTag("locked_flag");
		    startTag("discount_flag"); value(1); endTag("discount_flag");
		    startTag("extratext_mode"); value(1); endTag("extratext_mode");
		    startTag("extratext_no"); value(1); endTag("extratext_no");
		    startTag("tare_no"); value(1); endTag("tare_no");
		endTag(ARTICLE);
	}

	@Override
	public void close() throws CommunicationException {
		try {
			endTag(ARTICLES);
			endTag(SCALEDATA);
			fos.flush();
			bos.close();
			out.close();
			// PrintStream does not throw on write failures; it only records them. checkError
			// reports whether any append or the close failed, which turns a truncated file into an
			// exception.
			if (out.checkError()) {
				throw new IOException("the file was not written whole");
			}
		} catch (IOException ex) {
			throw new CommunicationException("Cannot close FileWriter " + ex.toString());
		}
	}

	@Override
	public void open() throws CommunicationException {
		try {
			String dir = "C:\\UC3_load\\SOURCE";
			createDirIfNotExists(dir);

			String fileName = createFullFilename(dir);

			fos = new FileOutputStream(fileName);
			bos = new BufferedOutputStream(fos);
			// UTF-16LE matches the byte order mark written next and the UTF-16 encoding named in
			// the prolog.
			out = new PrintStream(bos, true, "UTF-16LE");
			
			// These raw bytes bypass the encoder and mark the file as little-endian UTF-16 for
			// readers.
			out.write(new byte[]{(byte)0xFF, (byte)0xFE});

			out.append("<?xml version=\"1.0\" encoding=\"UTF-16\" ?>");

			startTag(SCALEDATA);
			startTag(ARTICLES);

		} catch (IOException ex) {
			throw new CommunicationException("Cannot create FileWriter " + ex.toString());
		}
	}

	private void createDirIfNotExists(String dir) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// mkdir creates only the last directory. If a parent is missing, nothing is made, and
			// the FileOutputStream in open then fails with an IOException that is reported as
			// CommunicationException.
			dirFile.mkdir();
		}
	}

	private String createFullFilename(String dir) {
		// For scale 7 this gives dir, a separator, 07_, a 14-digit yyyyMMddHHmmss stamp and .xml,
		// so two opens within the same second produce the same name.
		return dir + File.separator + formatScaleFilename() + ".xml";
	}

	private String formatScaleFilename() {
		return formatNumber(number) + "_" + formatTime(new Date());
	}

	/**
	 * Pads single digits to two characters: 7 gives 07, while 12 stays 12.
	 */
	private static String formatNumber(int number) {
		String numberString = String.valueOf(number);
		if (number < 10) {
			numberString = "0" + numberString;
		}
		return numberString;
	}

	private static String formatScaleNumber(int scaleNumber) {
		String formattedScaleNumber = String.valueOf(scaleNumber);
		// Integer division decides the padding: 7/10 is 0, so 7 becomes 07, while 12/10 is 1 and
		// 12 is left as is.
		if (scaleNumber / 10 == 0) {
			formattedScaleNumber = "0" + formattedScaleNumber;
		}
		return formattedScaleNumber;
	}

	private void startTag(String tagName) {
		out.append("<");
		out.append(tagName);
		out.append(">");
	}
	
	private void startTagWithParam(String tagName, String paramName, String paramValue) {
		out.append("<");
		out.append(tagName);
		out.append(" ");
		out.append(paramName);
		out.append("=");
		out.append("\"");
		out.append(paramValue);
		out.append("\"");
		out.append("");
		out.append(">");
	}

	private void value(String value) {
		// replaceEach substitutes in one pass, so the ampersands it inserts are not escaped again:
		// A&B<C becomes A&amp;B&lt;C.
		out.append(StringUtils.replaceEach(value, new String[] {"&", "<", ">"}, new String[] {"&amp;", "&lt;", "&gt;"}));
	}
	
	private void value(Integer value) {
		// int arguments are boxed to reach this overload, and the number is written as plain
		// decimal digits without padding.
		out.append(String.valueOf(value));
	}

	private void endTag(String tagName) {
		out.append("</");
		out.append(tagName);
		out.append(">");
	}
	
	@Override
	public boolean isOnline() {
		// Reports online unconditionally; no port or file state is checked.
		return true;
	}
	
	protected String formatTime(Date date) {
		// формат времени для имени файла
		Format formatter = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(new java.util.Date());
	}

}
