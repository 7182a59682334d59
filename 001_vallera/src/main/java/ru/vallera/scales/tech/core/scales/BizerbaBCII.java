/*
 * Drives a Bizerba BC-II scale over a TCP port by building ESC-delimited text commands that load
 * or clear PLU records and their message texts, sending each as UTF-8 and reading one reply, where
 * "0" means success. open() wraps the port input stream in a buffered stream, which
 * clearReceiveBuffer and receiveReply share, so open must run before any command is sent. loadPLU
 * picks one of three message modes from Configuration, sends the message records first and then
 * sends the PLU record that refers to their numbers. clearPLU and clearMessages undo the same
 * numbering. Every failure either sets lastTryErrorCode and throws ScalesException or
 * CommunicationException, or is silently ignored.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.scales.tech.resources.ResourceBundleWorker;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/*******************************************************************************
 *
 * Класс Bizerba реализует класс Scales для весов Bizerba Bc-II
 *
 *******************************************************************************
 */
public class BizerbaBCII extends Scales {
    private static final long serialVersionUID = 1L;
    /**
     * Lookup table for encode and decode: a byte from -128 to -81 maps to the entry at index
     * byte+128, and decode maps a matching unsigned value back to -128+index.
     */
    private static final int ENCODERS1[] = {
    };
    /**
     * Second lookup table, covering bytes -32 to -17 at index byte+32; decode tries it only when
     * ENCODERS1 has no match.
     */
    private static final int ENCODERS2[] = {
    };
    /**
     * Character 27 (ESC) separates every field in the commands built below.
     */
    private static final char DELIMITER = 27;
    private static final String REPLY_END_LOAD_PLU = "";
    private static final String REPLY_END_CLEAR_ALL_PLU = "";
    /**
     * Padding of 86 spaces is appended to the name before it is cut at the first-line position.
     * This keeps both substring calls in range for a short name when the configured first-line
     * length is at most 86.
     */
    private static final String EMPTY_LINE = StringUtils.repeat(" ", 86);
    /**
     * Upper bound for one grouped message in AllMessagesInOne mode, counting the "; " separators
     * that are added while grouping.
     */
    private static final int MAX_MESSAGE_LENGTH = 750;
    private static final int MAX_PRICE = 999999;
    private static final int MAX_PLU_NUMBER = 999999;

    /**
     * Kept by sendCommand only so receiveReply can log the command that caused a bad reply.
     */
    private String lastCommand;

    private InputStream is = null;
    /**
     * Wraps is; it is created in open and read by receiveReply and clearReceiveBuffer. Calling
     * either of those before open would fail on null.
     */
    private BufferedInputStream bis = null;

    public BizerbaBCII(TCPPort port) {
        super(port);
    }

    @Override
    public void open() throws CommunicationException {
        super.open();
        is = getPort().getInputStream();
        bis = new BufferedInputStream(is);
    }

    @Override
    public void close() throws CommunicationException {
        // Closing errors are swallowed so that super.close always runs and releases the port.
        try {
            bis.close();
            is.close();
        } catch (Throwable ex) {
            // do nothing
        }
        super.close();
    }

    /**
     * Builds a 13-digit barcode: a leading "0", the prefix padded to 2 digits, the code padded to
     * Configuration.barcodeRational[prefix] digits, then zeros on the right. Example: prefix 2,
     * code 45 and a rational length of 5 give "0"+"02"+"00045", padded to "0020004500000". The
     * prefix must be a valid index into barcodeRational.
     */
    private String makeBarCode(int prefix, int code) {
        String res = "0";
        String tmp;

        tmp = String.valueOf(prefix);
        while (tmp.length() < 2) {
            tmp = '0' + tmp;
        }
        res += tmp;

        tmp = new Integer(code).toString();
        while (tmp.length() < Configuration.barcodeRational[prefix]) {
            tmp = '0' + tmp;
        }
        res += tmp;

        while (res.length() < 13) {
            res += '0';
        }
        return res;
    }

    @Override
    public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
        /* Check to see do we need to skip this record */
        boolean skipThisData = Configuration.needToSkip(Configuration.BIZERBABS_SkipLoad, getPort().getAddress(), plu.barCodePrefix);
        // Records whose port address and barcode prefix are listed in BIZERBABS_SkipLoad are
        // logged and dropped without any traffic to the scale.
        if (skipThisData) {
            log.info("Skipping {} prefix is {}", getPort().getAddress(), plu.barCodePrefix);
            return;
        }

        // Null name lines become empty strings so the comparison and concatenation below never see
        // null.
        if (plu.firstLine == null) {
            plu.firstLine = "";
        }
        if (plu.secondLine == null) {
            plu.secondLine = "";
        }
        // A messageId below 1 falls back to the PLU number. The split mode derives its message
        // numbers from messageId.
        if (plu.messageId < 1) {
            plu.messageId = plu.number;
        }
        String altTexts = "";
        String TFZUTexts = "";

        // A positive configured department overrides the PLU's own department before the 1..999
        // check below.
        if (Configuration.BIZERBABS_Department > 0) {
            plu.department = Configuration.BIZERBABS_Department;
        }

        int msgNo;
        // Split mode: the current link's message text is cut into pieces numbered
        // messageId*100+index and loaded first. The first four numbers go into altTexts as
        // position plus number, and the first ten go into TFZUTexts, each prefixed with "@" in
        // makeString form.
        if (Configuration.BIZERBABCII_SplitMessage) {
            Map<Integer, String> messages = new TreeMap<>();
            getPLUMessage(plu.fullBarCode, messages);
            loadPLUMessages(messages);
            TFZUTexts = "";

            int i = 0;
            for (Integer tmpMsgNo : messages.keySet()) {
                if (i < 4) {
                    altTexts += "" + (i + 1) + tmpMsgNo + DELIMITER;
                }
                if (i < 10) {
                    TFZUTexts += "@" + makeString(tmpMsgNo);
                }
                i++;
            }
            for (int j = i; j < 10; j++) {
                TFZUTexts += "";
            }
        } else if (Configuration.BIZERBABCII_AllMessagesInOne) {
            log.debug("groupping messages in one...");
            List<String> messages = new ArrayList<>();
            List<String> finalMessages = new ArrayList<>();
            if ((plu.messageText != null) && (!plu.messageText.equals(""))) {
                messages.add(plu.messageText);
            }
            if ((plu.alternativeText1 != null) && (!plu.alternativeText1.equals(""))) {
                messages.add(plu.alternativeText1);
            }
            if ((plu.alternativeText2 != null) && (!plu.alternativeText2.equals(""))) {
                messages.add(plu.alternativeText2);
            }
            if ((plu.alternativeText3 != null) && (!plu.alternativeText3.equals(""))) {
                messages.add(plu.alternativeText3);
            }
            StringBuilder buf = new StringBuilder();
            for (String msg : messages) {
                // When adding msg would pass the limit, the current chunk loses its trailing "; "
                // and is stored, and msg starts a new chunk. A buffer of 2 or fewer characters
                // here means the first text alone is too long. That text still becomes its own
                // chunk, above the limit.
                if (buf.length() + msg.length() + 2 <= MAX_MESSAGE_LENGTH) {
                    buf.append(msg + "; ");
                } else {
                    if (buf.length() > 2) {
                        buf.setLength(buf.length() - 2);
                        finalMessages.add(buf.toString());
                    } else {
                        log.warn("It seems that there is an alternative message which length is more than 750 symbols! It is: " + msg);
                    }
                    buf = new StringBuilder(msg + "; ");
                }
            }
            if (buf.length() > 2) {
                buf.setLength(buf.length() - 2);
                finalMessages.add(buf.toString());
            }

            TFZUTexts = "";
            int i = 1;
            for (String messageToWrite : finalMessages) {
                // Chunk numbers step by 100000 from the PLU number. For PLU 42 the chunks are 42,
                // 100042 and 200042, and altTexts receives "142"+ESC, "2100042"+ESC and so on.
                msgNo = plu.number + (i - 1) * 100000;
                loadMessage(new Message(msgNo, messageToWrite));
                altTexts += "" + i + msgNo + DELIMITER;
                if (i == 1) {
                    TFZUTexts = "" + makeString(msgNo);
                } else {
                    TFZUTexts += "@" + makeString(msgNo);
                }
                i++;
            }
            for (int j = 1; j <= 10 - finalMessages.size(); j++) {
                TFZUTexts += "";
            }
            // Unless BIZERBABS_AddInfoToTFZU is set, the message numbers are sent only through
            // altTexts and the TFZU field is dropped.
            if (!Configuration.BIZERBABS_AddInfoToTFZU) {
                TFZUTexts = "";
            }
        } else {
            // Default mode: the main text uses the PLU number, and alternative texts 1 to 3 use
            // the PLU number plus 100000, 200000 and 300000. When the main text is empty,
            // TFZUTexts still starts with makeString(0).
            msgNo = 0;
            if ((plu.messageText != null) && (!plu.messageText.equals(""))) {
                msgNo = plu.number + 0;
                loadMessage(new Message(msgNo, plu.messageText));
                altTexts += "" + msgNo + DELIMITER;
            }
            TFZUTexts = "" + makeString(msgNo);
            if (StringUtils.isNotEmpty(plu.alternativeText1)) {
                msgNo = plu.number + 100000;
                loadMessage(new Message(msgNo, plu.alternativeText1));
                altTexts += "" + msgNo + DELIMITER;
                TFZUTexts += "@" + makeString(msgNo);
            } else {
                TFZUTexts += "";
            }
            if (StringUtils.isNotEmpty(plu.alternativeText2)) {
                msgNo = plu.number + 200000;
                loadMessage(new Message(msgNo, plu.alternativeText2));
                altTexts += "" + msgNo + DELIMITER;
                TFZUTexts += "@" + makeString(msgNo);
            } else {
                TFZUTexts += "";
            }
            if (StringUtils.isNotEmpty(plu.alternativeText3)) {
                msgNo = plu.number + 300000;
                loadMessage(new Message(msgNo, plu.alternativeText3));
                altTexts += "" + msgNo + DELIMITER;
                TFZUTexts += "@" + makeString(msgNo);
            } else {
                TFZUTexts += "";
            }
            for (int i = 1; i <= 6; i++) {
                TFZUTexts += "";
            }
            if (!Configuration.BIZERBABS_AddInfoToTFZU) {
                TFZUTexts = "";
            }
        }

        String tmp;
        // Identical lines are used once, so a name repeated in both lines does not appear twice.
        if (StringUtils.equals(plu.firstLine, plu.secondLine)) {
            tmp = plu.firstLine;
        } else {
            tmp = (plu.firstLine + " " + plu.secondLine).trim();
        }

        int firstLineLength = Configuration.BIZERBABS_FirstLineLength;
        String name;

        // The character at index firstLineLength-1 is replaced by the configured name delimiter.
        // Example: length 10 keeps characters 0 to 8, inserts the delimiter, then continues from
        // index 10. The padding is removed again by trim.
        if (firstLineLength > 0) {
            /* символ на позиции firstLineLength заменяется разделителем имени для весов */
            tmp = tmp + EMPTY_LINE;
            name = tmp.substring(0, firstLineLength - 1) + Configuration.BIZERBABS_DelimiterForScaleName + tmp.substring(firstLineLength);
            name = name.trim();
        } else {
            name = tmp.trim();
        }
        // An empty name is replaced with a single space, so it passes the empty-name check further
        // down.
        if ("".equals(name)) {
            name = " ";
        }

        // When enabled and a shelf life is set, a localized "best before N hours/days" suffix is
        // appended to the name. Any expiredType other than HOURS is worded as days, and a null
        // type is rejected.
        if (Configuration.BIZERBABS_AddExpiredToName) {
            if (plu.expired > 0) {
                if (plu.expiredType == null) {
                    lastTryErrorCode = "ExpError";
                    throw new ScalesException("PLU expired type is invalid. Expired type is null");
                }
                String expiredString = " " + ResourceBundleWorker.getLocalValue("best.before.msg") + " ";

                switch (plu.expiredType) {
                case HOURS:
                    expiredString += plu.expired + " " + ResourceBundleWorker.getLocalValue("hours.msg");
                    break;
                default:
                    expiredString += plu.expired + " " + ResourceBundleWorker.getLocalValue("days.msg");
                    break;
                }
                /* имя плю */
                name += expiredString;
            }
        }

        int pluPrice = plu.price;
        int pluExPrice = plu.exPrice;

        // Rescales prices when the scale uses other than two decimals. The divider is
        // 10^(2-|PriceDecimal|), clamped to exponents 0..2. PriceDecimal 0 gives 100, so 12345
        // becomes 123. PriceDecimal 1 or -1 gives 10. PriceDecimal 3 or more gives 1.
        if (Configuration.BIZERBABCII_PriceDecimal != 2) {
            int divider = (int) Math.pow(10, Math.min(2, Math.max(0, 2 - Math.abs(Configuration.BIZERBABCII_PriceDecimal))));
            pluPrice = (int) Math.round((1.0 * pluPrice) / divider);
            pluExPrice = (int) Math.round((1.0 * pluExPrice) / divider);
        }

        int weightClass = 0;

        // If either price still exceeds 999999, both are divided by 10 and weight class 1 is sent.
        // Example: 1234567 becomes 123457. A price above 9999994 still fails the range check
        // below.
        if (pluPrice > MAX_PRICE || pluExPrice > MAX_PRICE) {
            pluPrice = (int) Math.round((1.0 * pluPrice) / 10);
            pluExPrice = (int) Math.round((1.0 * pluExPrice) / 10);
            weightClass = 1;
        }

        // The checks below run after the message records have already been sent. A PLU rejected
        // here can therefore leave its messages loaded on the scale. Each rejection stores the
        // offending value in lastTryErrorCode.
        if ((plu.number == 0) || (plu.number > MAX_PLU_NUMBER) || (plu.number < 0)) {
            lastTryErrorCode = "" + plu.number;
            throw new ScalesException("PLU number is invalid. Number is " + plu.number);
        }

        if ((plu.department == 0) || (plu.department > 999) || (plu.department < 0)) {
            lastTryErrorCode = "" + plu.department;
            throw new ScalesException("PLU department is invalid. Department is " + plu.department);
        }

        if ((pluPrice > MAX_PRICE) || (pluPrice < 0)) {
            lastTryErrorCode = "PLUPriceError " + pluPrice;
            throw new ScalesException("PLU price is invalid. Price is " + pluPrice);
        }

        if ((pluExPrice > MAX_PRICE) || (pluExPrice < 0)) {
            lastTryErrorCode = "PLUexPriceError " + pluExPrice;
            throw new ScalesException("PLU exPrice is invalid. exPrice is " + pluExPrice);
        }

        if ((plu.barCodePrefix == 0) || (plu.barCodePrefix > 99) || (plu.barCodePrefix < 0)) {
            lastTryErrorCode = "PLUPrefixError " + plu.barCodePrefix;
            throw new ScalesException("PLU barcode prefix is invalid. Barcode prefix is " + plu.barCodePrefix);
        }

        int pluExpired = plu.expired;

        // Shelf life in hours, or with a null type, is converted to whole days and rounded up.
        // Example: 30 hours gives 30/24=1 plus 1 for the remainder, so 2 days. The result must
        // fall in 0..999.
        if ((plu.expiredType == null) || plu.expiredType.equals(ExpiredType.HOURS)) {
            pluExpired /= 24;
            if ((plu.expired % 24) != 0) {
                pluExpired++;
            }
        }

        if ((pluExpired > 999) || (pluExpired < 0)) {
            lastTryErrorCode = "PLUExpError " + pluExpired;
            throw new ScalesException("PLU expired is invalid. Expired is " + pluExpired);
        }

        if (name.equals("")) {
            lastTryErrorCode = "PLUNameError " + name;
            throw new ScalesException("PLU name is invalid. Name is empty");
        }

        // With BIZERBABS_SetCodeToZero, the product code part of the barcode is all zeros and only
        // the prefix remains.
        if (Configuration.BIZERBABS_SetCodeToZero) {
            plu.barCodeWithoutPrefix = 0;
        }

        // Record header: the two-digit scale id, the write command, the PLU number and the
        // department, each followed by ESC. Fields are then appended in the fixed order the scale
        // expects.
        String command = "" + zeroedInt(id, 2) + DELIMITER + "WALO0" + DELIMITER + "" + plu.number + DELIMITER + "" // cdDELIMITERzpnr
                + plu.department + DELIMITER + // cdDELIMITETN - Warengruppe
                "ANKE0" + DELIMITER // anzeige text
        ;
        if (!plu.manualWeight) {
            command += // wgew
                    "";
        } else {
            command += "";
            command += "";
        }
        // '@' is replaced in the name because makeString uses '@' as its separator in the TFZU
        // field of the same command.
        name = name.replace('@', 'a');
        log.debug("plu.barCodePrefix = " + plu.barCodePrefix + "plu.barCodeWithoutPrefix = " + plu.barCodeWithoutPrefix + "make barcode = " + makeBarCode(plu.barCodePrefix,
                plu.barCodeWithoutPrefix));
        // preis1
        command += "" + pluPrice + DELIMITER;
        // The extra price field is sent only when positive, so a zero price produces no EXPR
        // field.
        if (pluExPrice > 0) {
            command = command + "EXPR" + pluExPrice + DELIMITER; // exPreis
        }

        command += "" + // EANC
                Configuration.BIZERBABS_Group + DELIMITER + // cdDELIMITET - Warenmessdatengruppe
                "" + makeBarCode(plu.barCodePrefix, plu.barCodeWithoutPrefix) + DELIMITER + // cdDELIMITEANU Warencode
                "" + pluExpired + DELIMITER + // cdDELIMITEanz Warencodeanzeigencode
                "" + // wart
                DELIMITER + // divr
                "" + weightClass + DELIMITER + // wgk
                altTexts + "" + // text
                "PLTE" + name + DELIMITER; // cdDELIMITEpulm Warenname
        // The TFZU field is appended only when one of the modes above left it non-empty.
        if (!TFZUTexts.isEmpty()) {
            command = command + TFZUTexts + DELIMITER;
        }
        command = command + ""; // cdDELIMITERtak

        // Bytes left over from earlier exchanges are drained first, so the reply read next belongs
        // to this command.
        this.clearReceiveBuffer();
        sendCommand(command);
        String res = receiveReply(REPLY_END_LOAD_PLU);

        // Any reply other than "0" is treated as rejection, and the raw reply is kept as the error
        // code.
        if (!res.equals("0")) {
            lastTryErrorCode = res;
            throw new ScalesException("Result is " + res);
        }
    }

    @Override
    public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
        // In split mode the message numbers derived from the current link's text are cleared
        // before the PLU itself.
        if (Configuration.BIZERBABCII_SplitMessage) {
            Integer[] messages = new Integer[0];
            messages = getMessageNumberByPLU(pluNumber, messages);
            clearMessages(messages);
        }
        // Clear command for one PLU. Apart from the number, its fields carry fixed values,
        // including a barcode built from prefix 23 and code 45 and the name "XXX".
        String command = "" + zeroedInt(id, 2) + DELIMITER + "WALO1" + DELIMITER + "" + pluNumber + DELIMITER + "" // Nummer
                + DELIMITER + "ANKE0" + DELIMITER + // Update-Referenz
                "KLAR1" + DELIMITER + // clear
                "" + DELIMITER + // WG
                "" + Configuration.BIZERBABS_Group + DELIMITER + // EANC
                "" + makeBarCode(23, 45) + DELIMITER + // EANU
                "" + DELIMITER + // EANI
                "" +// wart
                DELIMITER + "" + DELIMITER + // divr
                "" + DELIMITER + // wgk
                "PLTE" + "XXX" + DELIMITER + "" + DELIMITER; // Prt

        this.clearReceiveBuffer();
        sendCommand(command);
        String res = receiveReply(REPLY_END_LOAD_PLU);

        if (!res.equals("0")) {
            throw new ScalesException("Result is " + res);
        }
    }

    /**
     * Turns BEL (char 7) in message text into newlines before sending.
     */
    private String replaceDelimiter(String s) {
        String res = s.replace((char) 7, '\n');

        return res;
    }

    /**
     * Recomputes the numbers messageId*100+index that getPLUMessage assigns, so clearPLU removes
     * exactly those. When the link's PLU has another number or no text, the passed array comes
     * back unchanged. msgNo is set only together with mes, so after the null check it is non-null.
     */
    private Integer[] getMessageNumberByPLU(int pluNumber, Integer[] messageNumber) throws ScalesException {
        if (currentLink == null) {
            throw new ScalesException("Can't get PLUMessage because currentLink is null.");
        }
        Integer msgNo = null;
        String mes = null;
        PLU plu = currentLink.getPlu();
        if (plu.number == pluNumber) {
            msgNo = plu.messageId;
            mes = plu.messageText;
        }
        List<Integer> result = new ArrayList<Integer>();

        if (mes == null) {
            return messageNumber;
        }
        int i = 0;
        mes = mes.replace("", "");
        for (String s : mes.split("")) {
            s.replace('@', 'a');

            if (s.length() > 2000) {
                s = s.substring(0, 1999);
            }
            int tmpMsgNo = msgNo * 100 + i;
            result.add(tmpMsgNo);
            i++;
        }
        return result.toArray(messageNumber);
    }

    /**
     * Fills messages with the pieces of the current link's PLU text, keyed by messageId*100+index,
     * when that PLU's full barcode matches. Example: messageId 42 gives keys 4200, 4201 and so on.
     * The TreeMap keeps them in ascending order for the caller. Pieces over 2000 characters are
     * cut to 1999.
     */
    private void getPLUMessage(String fullBarCode, Map<Integer, String> messages) throws ScalesException {
        if (currentLink == null) {
            throw new ScalesException("Can't get PLUMessage because currentLink is null.");
        }
        Integer msgNo = null;
        String mes = null;
        PLU plu = currentLink.getPlu();
        if (plu.fullBarCode.equals(fullBarCode)) {
            msgNo = plu.messageId;
            mes = plu.messageText;
        }

        if (mes == null) {
            return;
        }
        int i = 0;
        mes = mes.replace("", "");
        for (String s : mes.split("")) {
            s = s.replace('@', 'a');

            if (s.length() > 2000) {
                s = s.substring(0, 1999);
            }
            int tmpMsgNo = msgNo * 100 + i;
            messages.put(tmpMsgNo, s);
            i++;
        }
    }

    /**
     * Sends one text record per map entry in key order and stops at the first reply other than
     * "0". The failing number and text go into lastTryErrorCode.
     */
    private void loadPLUMessages(Map<Integer, String> messages) throws ScalesException, CommunicationException {
        String command = "";

        for (Integer tmpMsgNo : messages.keySet()) {
            String msg = messages.get(tmpMsgNo);
            // Message record: "ATST", ESC "S", the scale id, the write command, the record number
            // and the text, with ESC between the fields.
            command = "ATST  " + (char) 0x1b + "S" + zeroedInt(id, 2) +
                    DELIMITER +     // cdDELIMITEaps Adressat
                    "WALO0" + DELIMITER + // wganf
                    "" + tmpMsgNo + DELIMITER + // satz
                    "ATTE" + msg + DELIMITER +                                  // text
                    "" + DELIMITER;

            this.clearReceiveBuffer();
            sendCommand(command);
            String res = receiveReply(REPLY_END_LOAD_PLU);

            if (!res.equals("0")) {
                System.out.println("Error");
                lastTryErrorCode = res + "[" + tmpMsgNo + ":" + msg + "]";
                throw new ScalesException("Result is " + res + " [msgNo=" + tmpMsgNo + ";msg=" + msg + "]");
            }
        }
    }

    @Override
    public void loadMessage(Message message) throws CommunicationException, ScalesException {
        // Split mode loads its messages through loadPLUMessages, so this entry point does nothing
        // in that mode.
        if (Configuration.BIZERBABCII_SplitMessage) {
            return;
        }

        if (message.text == null) {
            message.text = "";
        }
        String command = "";
        // '@' becomes 'a', as in PLU names. Texts longer than 2000 characters are cut to their
        // first 1999.
        String tmp = message.text.replace('@', 'a');
        if (tmp.length() > 2000) {
            tmp = tmp.substring(0, 1999);
        }

        command = "ATST  " + (char) 0x1b + "S" + zeroedInt(id, 2) +
                DELIMITER +     // cdDELIMITEaps Adressat
                "WALO0" + DELIMITER + // wganf
                "" + message.id + DELIMITER + // satz
                "ATTE" + replaceDelimiter(tmp) + DELIMITER + // text
                "" + DELIMITER;

        this.clearReceiveBuffer();
        sendCommand(command);
        String res = receiveReply(REPLY_END_LOAD_PLU);

        if (!res.equals("0")) {
            // On rejection, the job id and key from the message are kept in the error code so the
            // failing job can be traced.
            lastTryErrorCode = res + "[" + message.jobId + ":" + message.jobKey + "]";
            throw new ScalesException("Result is " + res + " [JobId=" + message.jobId + ";JobKey=" + message.jobKey + "]");
        }
    }

    /**
     * Deletes each message number with its own command and stops at the first reply other than
     * "0". A null array is a no-op.
     */
    public void clearMessages(Integer[] messages) throws CommunicationException, ScalesException {

        if (messages == null) {
            return;
        }
        String command = "";
        for (int i = 0; i < messages.length; i++) {
            command = "ATST  " + (char) 0x1b + "S" + zeroedInt(id, 2) +
                    DELIMITER +     // cdDELIMITEaps Adressat
                    "WALO1" + DELIMITER + // wganf
                    "" + messages[i] + DELIMITER + // satz
                    "" + DELIMITER;

            this.clearReceiveBuffer();
            sendCommand(command);
            String res = receiveReply(REPLY_END_LOAD_PLU);

            if (!res.equals("0")) {
                throw new ScalesException("Result is " + res);
            }
        }
    }

    @Override
    public void clearMessage(int messageId) throws CommunicationException, ScalesException {
        // In split mode messages are removed through clearPLU and clearMessages, so single-message
        // clearing is skipped.
        if (Configuration.BIZERBABCII_SplitMessage) {
            return;
        }
        String command = "";
        command = "ATST  " + (char) 0x1b + "S" + zeroedInt(id, 2) +
                DELIMITER +     // cdDELIMITEaps Adressat
                "WALO1" + DELIMITER + // wganf
                "" + messageId + DELIMITER + // satz
                "" + DELIMITER;

        this.clearReceiveBuffer();
        sendCommand(command);
        String res = receiveReply(REPLY_END_LOAD_PLU);

        if (!res.equals("0")) {
            throw new ScalesException("Result is " + res);
        }
    }

    @Override
    public void clearAllPLU() throws CommunicationException, ScalesException {
        // Sends the delete-all command to this scale's id. The reply is read only to consume it,
        // and its content is not checked.
        String command = "" + zeroedInt(id, 2) + DELIMITER + "" + DELIMITER;

        this.clearReceiveBuffer();
        sendCommand(command);
        receiveReply(REPLY_END_CLEAR_ALL_PLU);
    }

    /**
     * Rewrites bytes in place: -128..-81 through ENCODERS1 and -32..-17 through ENCODERS2. All
     * other bytes are left as they are.
     */
    private void encode(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            if ((buffer[i] <= -81) && (buffer[i] >= -128)) {
                buffer[i] = (byte) ENCODERS1[128 + buffer[i]];
            } else if ((buffer[i] <= -17) && (buffer[i] >= -32)) {
                buffer[i] = (byte) ENCODERS2[32 + buffer[i]];
            }
        }
    }

    /**
     * Inverse of encode. Each byte's unsigned value is searched in ENCODERS1 and then ENCODERS2,
     * and a match at index b becomes -128+b or -32+b. Unmatched bytes stay unchanged.
     */
    private void decode(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            boolean decoded = false;
            int code = buffer[i];

            if (code < 0) {
                code = 256 + code;
            }
            for (int b = 0; b < ENCODERS1.length; b++) {
                if (code == ENCODERS1[b]) {
                    buffer[i] = (byte) (-128 + b);
                    decoded = true;
                }
            }
            if (!decoded) {
                for (int b = 0; b < ENCODERS2.length; b++) {
                    if (code == ENCODERS2[b]) {
                        buffer[i] = (byte) (-32 + b);
                        decoded = true;
                    }
                }
            }
        }
    }

    private void sendCommand(String command) throws CommunicationException {
        byte buffer[];

        try {
            // Commands go out as UTF-8 and are flushed at once. An IOException marks the error as
            // a network error and is rethrown as CommunicationException.
            buffer = command.getBytes("utf-8");

            if (Configuration.showInputOutput) {
                log.info("> BIZERBA " + getPort().getAddress() + " : " + command);
            }
            getPort().getOutputStream().write(buffer);
            getPort().getOutputStream().flush();
            if (Configuration.showInputOutput) {
                log.info("! BIZERBA " + getPort().getAddress() + " : DATA SENT");
            }
            lastCommand = command;
        } catch (IOException ex) {
            lastTryErrorCode = "IOError";
            lastTryErrorType = "Net";
            throw new CommunicationException("Send command exception " + threadName + ex);
        }
    }

    private String receiveReply(String replyEnd) throws CommunicationException {
        String reply = "";
        // The pattern's group 1 is taken as the reply when it matches. Otherwise the whole decoded
        // buffer text is returned.
        Pattern p = Pattern.compile("");
        byte buffer[] = new byte[500];

        try {
            long startTime = System.currentTimeMillis();

            // Polls every 10 ms for up to 10 seconds. The timeout raises ScalesException, which
            // the catch below turns into CommunicationException with the timeout text as error
            // code.
            while (bis.available() == 0) {
                Thread.sleep(10);
                long nowTime = System.currentTimeMillis();
                long delta = nowTime - startTime;

                if (delta > 10000) {
                    throw new ScalesException("Scales reply timeout");
                }

            }

            {
                // A single read of up to 500 bytes takes whatever has arrived. Bytes arriving
                // later are not part of this reply and are removed by the next clearReceiveBuffer.
                bis.read(buffer);
                decode(buffer);
                reply = new String(buffer, "");
                if (Configuration.showInputOutput) {
                    log.info("< BIZERBA " + getPort().getAddress() + " : " + reply);
                }
                Matcher m = p.matcher(reply);

                if (m.find()) {
                    reply = m.group(1);
                    if (Configuration.showInputOutput) {
                        log.info("= Reply is " + reply);
                    }
                }
            }
            return reply;
        } catch (Exception ex) {
            if (Configuration.showInputOutput) {
                log.error("< BIZERBA " + getPort().getAddress() + " : " + reply);
            }
            // Timeouts keep their message as error code. Any other failure is reported as "Bad
            // reply" with the text received so far.
            if (ex instanceof ScalesException) {
                log.error("BIZERBA exception. {}. Command is {}", ex.getMessage(), lastCommand);
                if (log.isTraceEnabled()) {
                    log.trace("Error occurs while receive reply from scales.", ex);
                }
                lastTryErrorCode = ex.getMessage();
                throw new CommunicationException(ex.getMessage());
            }
            log.error("BIZERBA exception. Reply is " + reply + ". Command is " + lastCommand);
            if (log.isTraceEnabled()) {
                log.trace("Error occurs while receive reply from scales.", ex);
            }

            lastTryErrorCode = "Bad reply " + reply;
            throw new CommunicationException(ex.toString());
        }
    }

    /**
     * Discards all bytes already buffered from the scale. Read errors are ignored because this
     * only prepares for the next exchange.
     */
    private void clearReceiveBuffer() {
        try {
            while (bis.available() > 0) {
                bis.read();
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Formats a number as 8 uppercase hex digits in four pairs joined by '@'. Example: 300 gives
     * hex "12c", padded to "0000012c", so the result is "00@00@01@2C". A negative number gives 8
     * hex digits without padding or cutting.
     */
    protected String makeString(int number) {
        String res = Integer.toHexString(number);
        if (res.length() > 8) {
            res = res.substring(0, 8);
        }
        while (res.length() < 8) {
            res = '0' + res;
        }
        res = res.substring(0, 2) + '@' + res.substring(2, 4) + '@' + res.substring(4, 6) + '@' + res.substring(6, 8);
        return res.toUpperCase();
    }
}
