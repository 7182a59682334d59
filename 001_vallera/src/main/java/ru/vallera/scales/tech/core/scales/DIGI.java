package ru.vallera.scales.tech.core.scales;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.FilePort;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/**
 * State set by open() (file names, streams, ipSuffix, toCSV) is read by every later call, so one
 * instance handles one file at a time.
 */
public class DIGI extends Scales {

    /**
     * Width of the product name in fixed-width A records, and the cap for name and message text.
     */
    private static final int MAX_TEXT_FIELD_LENGTH = 80;
	public static final int MAX_MESSAGES_COUNT = 15;
    private String fullFileName;
    private String fileName;
    /**
     * Stream chain owned by this instance: pw writes through bos to fos, and close() closes all
     * three and reads the size from fos's channel.
     */
    private FileOutputStream fos;
    private BufferedOutputStream bos;
    private PrintStream pw;
    /**
     * Last IPv4 octet of the port address, zero-padded to three digits; it stays empty when the
     * address is not a dotted quad.
     */
    private String ipSuffix = "";
    private static final char CSV_DELIMITER = ';';
    private boolean toCSV = false;

    public DIGI(FilePort port) {
        super(port);
    }

    /**
     * Base-36 text of the current time in milliseconds with its leading digit dropped, placed
     * after the configured prefix; two calls in the same millisecond give the same name, which
     * getUniqueFileName guards against.
     */
    private String get36FileName() {
        Date date = new Date();
        long ms = date.getTime();
        String fn = java.math.BigInteger.valueOf(ms).toString(36).substring(1);
        return Configuration.DIGI_Prefix + fn;
    }

    /**
     * Tries up to ten names, sleeping 100 ms before each so the timestamp changes, and throws if
     * the tenth name still exists. When ipSuffix is set and the time part has exactly eight
     * characters, it keeps characters 3 to 7 and appends the three-digit suffix, so the name stays
     * at eight characters. It also stores the bare name without the path in the fileName field.
     */
    private String getUniqueFileName(String path, String ext) throws CommunicationException {
        String fileName;
        int count = 0;
        int delay = 100;
        boolean fileFound;
        do {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
            String fn = get36FileName();
            if (!ipSuffix.equals("") && fn.length() == 8) {
                fn = fn.substring(3, 8);
                fn = fn + ipSuffix;
            }
            this.fileName = fn + "." + ext;
            fileName = path + this.fileName;
            count++;
            fileFound = (new File(fileName)).exists();
        } while (fileFound && count < 10);
        if (fileFound) {
            throw new CommunicationException("Cannot find unique filename");
        }
        return fileName;
    }

    @Override
    public void open() throws CommunicationException {
        String ipAddress = getPort().getAddress();
        String tstr = "";
        Pattern pip = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher mip = pip.matcher(ipAddress);
        if (mip.matches()) {
            tstr = mip.group(4);
            while (tstr.length() < 3) {
                tstr = '0' + tstr;
            }
            ipSuffix = tstr;
        }
        toCSV = Configuration.DIGI_Ext.equalsIgnoreCase("CSV");
        if (Configuration.DIGI_Unique) {
            fullFileName = getUniqueFileName(Configuration.DIGI_PathName, Configuration.DIGI_Ext);
        } else {
            fullFileName = Configuration.DIGI_PathName + Configuration.DIGI_FileName;
            try {
                // Puts the octet before the last extension, so plu.txt with 007 becomes
                // plu007.txt. A name with no dot throws inside the try and is left unchanged,
                // because the catch ignores the exception.
                Pattern p = Pattern.compile("(.*)\\.([^\\.]*)");
                Matcher m = p.matcher(fullFileName);
                if (m.matches()) {
                    fullFileName = m.group(1) + tstr + "." + m.group(2);
                } else {
                    throw (new Exception("Filename is bad"));
                }
            } catch (Exception e) {
            }
            // fileName keeps the configured name without the octet.
            fileName = Configuration.DIGI_FileName;
        }
        // Замена "~~~" в имени файла на последние три символа порта
        if (Configuration.DIGI_Model.equals("1")) {
            // Takes up to the last three characters of the port's text; startpos is clamped so
            // that a shorter text is used whole.
            int endpos = getPort().toString().length();
            int startpos = endpos - 3;
            if (endpos < 0) {
                endpos = 0;
            }
            if (startpos < 0) {
                startpos = 0;
            }
            String ts = getPort().toString().substring(startpos, endpos);
            fullFileName = fullFileName.replace("~~~", ts);
            fileName = fileName.replace("~~~", ts);
        }

        try {
            // DIGI_AppendToFile decides whether existing content is kept. Autoflush makes the
            // PrintStream push each printed string that contains a line break through the buffer
            // to the file.
            fos = new FileOutputStream(fullFileName, Configuration.DIGI_AppendToFile);
            bos = new BufferedOutputStream(fos);
            pw = new PrintStream(bos, true, "Windows-1251");
        } catch (IOException ex) {
            throw new CommunicationException("Cannot create FileWriter " + ex.toString());
        }
    }

    @Override
    public void close() throws CommunicationException {
        long fileSize;
        try {
            // The size is read while the channel is still open, since a closed channel cannot
            // report it; it decides both the delete and whether a failed move is an error.
            FileChannel fc = fos.getChannel();
            fileSize = fc.size();
            fos.flush();
            pw.close();
            bos.close();
            fos.close();
        } catch (IOException ex) {
            throw new CommunicationException("Cannot close FileWriter " + ex.toString());
        }
        if (fileSize == 0) {
            // An empty file is removed, and a failed delete is only logged.
            boolean deleteResult = (new File(fullFileName)).delete();
            if (!deleteResult) {
                log.error("Cannot delete file " + fullFileName);
            }
        }
        // This runs even after an empty file was deleted; its rename then fails, and the check
        // below ignores that because fileSize is 0.
        if (Configuration.DIGI_MoveFileAfterMessage) {
            String newFileName;
            File f = new File(fullFileName);
            if (Configuration.DIGI_Unique) {
                // In unique mode the target name is drawn fresh in the move directory, which also
                // overwrites the fileName field.
                newFileName = getUniqueFileName(Configuration.DIGI_MoveFileAfterMessageDir, Configuration.DIGI_Ext);
            } else {
                // Otherwise the configured template is cut to five characters before the extension
                // and the octet is added, so goods01.txt with 007 becomes goods007.txt in the move
                // directory. A template with no dot is used as it stands, without the directory.
                newFileName = Configuration.DIGI_FileName;
                Pattern p = Pattern.compile("(.*)\\.([^\\.]*)");
                Matcher m = p.matcher(newFileName);
                if (m.matches()) {
                    String name = m.group(1);
                    String ext = m.group(2);
                    if (name.length() > 5) // Для шаблона "???01.ext" например
                    {
                        name = name.substring(0, 5);
                    }
                    newFileName = Configuration.DIGI_MoveFileAfterMessageDir + name + ipSuffix + "." + ext;
                }
            }
            // A file that was written and could not be moved is a failure.
            if (!f.renameTo(new File(newFileName)) && fileSize > 0) {
                throw new CommunicationException("Cannot move " + fullFileName + " to " + newFileName);
            }
        }
    }

    @Override
    public void clearAllPLU() throws CommunicationException, ScalesException {
        // Bulk clearing is refused with a ScalesException instead of being carried out.
        throw new ScalesException("This scales does't support this function");
    }

    @Override
    public void clearMessage(int messageId) throws CommunicationException, ScalesException {
    }

    @Override
    public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
        // Clears a PLU by writing a placeholder record for the same number: prefix 1, code 1,
        // price 0, blank name lines and no expiry. It goes through loadPLU, so the skip rules and
        // message lines apply to it as well.
        PLU plu = new PLU();
        plu.number = pluNumber;
        plu.barCodeWithoutPrefix = 1;
        plu.barCodePrefix = 1;
        plu.department = 1;
        plu.price = 0;
        plu.firstLine = " ";
        plu.secondLine = " ";
        plu.expired = 0;
        loadPLU(plu);
    }

    @Override
    public void loadMessage(Message message) throws CommunicationException, ScalesException {
    }

    /**
     * Left-pads target by repeating add until it reaches length; longer text is returned unchanged
     * and is never cut.
     */
    private String addChar(String add, String target, int length) {
        String result = target;
        while (result.length() < length) {
            result = add + result;
        }
        return result;
    }

    /**
     * Same as addChar, but pads on the right.
     */
    private String addCharR(String add, String target, int length) {
        String result = target;
        while (result.length() < length) {
            result = result + add;
        }
        return result;
    }

    private String buildScaleMessageI(int id, String message, String expire, String delimiter) {
        String contains = message.replace(delimiter, "");
        
        if (toCSV) {
            contains = "I" + CSV_DELIMITER + String.valueOf(id) + CSV_DELIMITER + contains;
        } else {
            contains = "I" + addChar("0", String.valueOf(id), 15) + contains;
        }
        if(!expire.isEmpty()) {
        	contains += expire;
        }
        contains += (toCSV ? "" : delimiter) + "\r\n";
        return contains;
    }

    /**
     * Example: id 12 gives S;12; followed by the expiry text and a closing semicolon; the caller
     * adds the line break.
     */
    private String buildScaleMessageS(int id, String expireText) {
        return new StringBuilder("S").append(CSV_DELIMITER).append(String.valueOf(id)).append(CSV_DELIMITER).append(expireText).append(CSV_DELIMITER).toString();
    }

    @Override
    public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
        // The skip rule comes from the configuration, per port address and barcode prefix; a
        // skipped PLU writes nothing and is only logged.
        boolean skipThisData = Configuration.needToSkip(Configuration.DIGI_SkipLoad, getPort().getAddress(), plu.barCodePrefix);
        if (!skipThisData) {
            StringBuilder outString = new StringBuilder();
            if (Configuration.DIGI_Model.equals("0")) {
                // Shelf life as three digits, capped at 999: 5 becomes 005 and 1200 becomes 999.
                String expired = plu.expired > 999 ? String.valueOf(999) : addChar("0", String.valueOf(plu.expired), 3);
                if (toCSV) {
                    outString.append("A").append(CSV_DELIMITER);
                    outString.append(String.valueOf(plu.number)).append(CSV_DELIMITER);
                    // Barcode field: the prefix padded to 2 digits plus the code padded to
                    // DIGI_CodeLength, then zero-filled on the right to 12. Prefix 20, code 1002
                    // and length 4 give 201002000000.
                    outString.append(addCharR("0", addChar("0", String.valueOf(plu.barCodePrefix), 2) + addChar("0", String.valueOf(plu.barCodeWithoutPrefix), Configuration.DIGI_CodeLength), 12)).append(CSV_DELIMITER);
                    Locale l = null;
                    // Price is held in hundredths, and the null locale means no localization, so
                    // the separator is a dot: 34 gives 0.34.
                    String ts = String.format(l, "%.2f", (new Float((double) plu.price / 100)));
                    outString.append(ts).append(CSV_DELIMITER);
                    outString.append(Configuration.isNonWeightPrefix(plu.barCodePrefix) ? "1" : "0").append(CSV_DELIMITER); // type
                    outString.append("0").append(CSV_DELIMITER); // columns in label
                    outString.append(expired).append(CSV_DELIMITER);
                    ts = String.format(l, "%.2f", (new Float((double) plu.exPrice / 100)));
                    outString.append(ts).append(CSV_DELIMITER);
                    String image = "00";
                    if (Configuration.DIGI_ImageLogo && plu.getImageCodes() != null) {
                        // The image field is the first image code plus one, as two digits, so code
                        // 4 gives 05; without the flag or the codes it stays 00.
                        image = addChar("0", "" + (plu.getImageCodes().get(0) + 1), 2);
                    }
                    outString.append(image).append(CSV_DELIMITER);
                    // Commas and the CSV delimiter are replaced by spaces; over 80 characters the name
                    // is cut to 80.
                    ts = (plu.firstLine + Configuration.DIGI_NameDelimiter + plu.secondLine).trim().replace(',', ' ').replace(CSV_DELIMITER, ' ');
                    if (ts.length() > MAX_TEXT_FIELD_LENGTH) {
                        ts = ts.substring(0, MAX_TEXT_FIELD_LENGTH);
                    }
                    outString.append(ts);
                } else {
                    // Fixed layout, when each part fits its width: A, 12-digit barcode, 15-digit
                    // PLU number, eight zeros, type flag, a zero, 8-character price, 3-digit
                    // expiry, four zeros and an 80-character name, 133 characters in all.
                    outString.append("A");
                    outString.append(addCharR("0", addChar("0", String.valueOf(plu.barCodePrefix), 2) + addChar("0", String.valueOf(plu.barCodeWithoutPrefix), Configuration.DIGI_CodeLength), 12));  // 201002
                    outString.append(addChar("0", String.valueOf(plu.number), 15)); // 000000000000001
                    outString.append("00000000");
                    boolean nonWeightFlag = false;
                    if (Configuration.isNonWeightPrefix(plu.barCodePrefix)) {
                        nonWeightFlag = true;
                    }
                    if (nonWeightFlag) {
                        outString.append("1"); // Штучный
                    } else {
                        outString.append("0"); // Весовой
                    }
                    outString.append("0");
                    Locale l = null;
                    // Price 34 gives 0.34, left-padded with zeros to 00000.34.
                    String ts = addChar("0", String.format(l, "%.2f", new Float((double) plu.price / 100)), 8);
                    outString.append(ts); // Цена 0000.34
                    outString.append(expired); // Срок годности
                    outString.append("0000");
                    ts = (plu.firstLine + " " + plu.secondLine).trim().replace(',', ' ');
                    if (ts.length() > MAX_TEXT_FIELD_LENGTH) {
                        ts = ts.substring(0, MAX_TEXT_FIELD_LENGTH);
                    }
                    // The name is padded with spaces to exactly 80 characters so the record width
                    // stays fixed.
                    ts = addCharR(" ", ts, MAX_TEXT_FIELD_LENGTH);
                    outString.append(ts); // Наименование товара
                }
                pw.print(outString + "\r\n");
            }
            String messageText = "";
            String expireText = "";
            if (Configuration.DIGI_AddMessageToGoods) {
                // In CSV mode the message parts are joined with semicolons; otherwise the
                // configured string delimiter is used.
                messageText = buildMessages(plu.fullBarCode, toCSV ? String.valueOf(CSV_DELIMITER) : Configuration.DIGI_StrDelimiter);
            }
            // Expiry text is built when either the I-line or the S-line option is on and the shelf
            // life is positive; the unit is days for ExpiredType.DAYS and hours for any other
            // type.
            if ((Configuration.DIGI_AddExpiredToScaleMessage || Configuration.DIGI_SLine) && plu.expired > 0) {
                expireText = "Срок годн. " + plu.expired;
                if (plu.expiredType == ExpiredType.DAYS) {
                    expireText += " сут.";
                } else {
                    expireText += " час.";
                }
            }
            String strToSend = buildScaleMessageI(plu.number, messageText, Configuration.DIGI_AddExpiredToScaleMessage ? expireText : "", Configuration.DIGI_StrDelimiter);
            pw.print(strToSend + "\r\n");
            // The S line is written even when the expiry text is empty, as S;12;;.
            if (Configuration.DIGI_SLine) {
                strToSend = buildScaleMessageS(plu.number, expireText);
                pw.print(strToSend + "\r\n");
            }
        } else {
            log.info("Skiping " + getPort().getAddress() + " prefix is " + plu.barCodePrefix);
        }
    }

    /**
     * Takes message texts only from the inherited currentLink, and only when its PLU has the same
     * full barcode as the one being loaded; otherwise it returns an empty string. The main text
     * and the three alternative texts are appended in that order.
     */
    private String buildMessages(String fullBarCode, String delimiter) {
        StringBuilder result = new StringBuilder("");

        if (currentLink == null) {
            return result.toString();
        }
        PLU plu = currentLink.getPlu();
        if (!plu.fullBarCode.equals(fullBarCode)) {
            return result.toString();
        }
            
        result.append(buildMessageText(plu.messageText, delimiter));
        result.append(buildMessageText(plu.alternativeText1, delimiter));
        result.append(buildMessageText(plu.alternativeText2, delimiter));
        result.append(buildMessageText(plu.alternativeText3, delimiter));

        return result.toString();
    }

    /**
     * Splits the text on the configured string delimiter and writes each part followed by the
     * given delimiter, so a non-blank text ends with that delimiter; blank or null text gives an
     * empty string.
     */
    private String buildMessageText(String text, String delimiter) {
        StringBuilder result = new StringBuilder("");
        if (StringUtils.trimToNull(text) != null) {
            // The delimiter is matched as plain text.
            for (String message : text.split(Pattern.quote(Configuration.DIGI_StrDelimiter))) {
                // Line breaks and the bell character become spaces; a bell followed by a newline
                // is replaced first, so it yields one space, not two.
                message = message.replace("\r\n", " ").replace("\07\n", " ").replace("\07", " ").replace("\n", " ");
                // abbreviate cuts parts longer than 80 characters to 77 characters plus three
                // dots.
                message = StringUtils.abbreviate(message, MAX_TEXT_FIELD_LENGTH);
                result.append(message).append(delimiter);
            }
        }
        return result.toString();
    }
}
