/*
 * Drives a label scale over UDP. Each command payload is a command byte, a four-character password
 * from configuration and little-endian fields, wrapped in a frame of STX and a length byte; the
 * scale answers with a reply whose byte 3 is a device status code. open reads the PLU, message and
 * message-line limits once and caches them in fields that clearPLU, loadPLUMessage and
 * createLoadPLUCommand read, so open must run before those. loadPLU sends the PLU record first and
 * then its message text as up to 15 numbered 50-character lines under the PLU's own number. The
 * send and receive paths set lastTryErrorCode and lastTryErrorType before throwing
 * CommunicationException for transport failures or ScalesException for nonzero device codes.
 */
package ru.vallera.scales.tech.core.scales.shtrihprint;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.Port;
import ru.vallera.scales.tech.core.communication.UDPPort;
import ru.vallera.scales.tech.core.scales.Scales;
import ru.vallera.scales.tech.core.scales.ScalesException;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

public class ShtrihPrint extends Scales {

    /**
     * Upper bound in days for the shelf-life field; longer spans are clamped to it.
     */
    protected static final int MAX_SHELF_LIFE_DAYS = 9999;
    protected static final int HOURS_PER_DAY = 24;
    protected static final int MESSAGE_STRING_LENGTH = 50;

    protected static final byte CLEAR_PLU_COMMAND = (byte) 0x54;
    protected static final byte GET_MESSAGES_LINES_COUNT_COMMAND = (byte) 0xD2;
    protected static final byte GET_MESSAGES_COUNT_COMMAND = (byte) 0xD1;
    protected static final byte GET_PLU_COUNT_COMMAND = (byte) 0xD0;
    /**
     * Total payload size of the load-PLU command: 1 command byte, 4 password, 2 number, 4 barcode,
     * two 28-byte text lines, 4 price, 2 shelf life, 2 zero, 2 group, 2 message id, 1 type/image,
     * 4 tare and 3 date bytes add up to 87.
     */
    protected static final int LOAD_PLU_COMMAND_LENGTH = 0x57;
    /**
     * First byte of every outgoing frame; sendCommandData follows it with the payload length.
     */
    protected static final int STX = 0x02;

    /**
     * The \G anchor ties each lookbehind to the end of the previous split, so the pattern matches
     * a zero-width position after every 50 characters: a 120-character text splits into 50, 50 and
     * 20.
     */
    private static final Pattern MESSAGE_SPLIT_PATTERN = Pattern.compile("(?<=\\G.{" + MESSAGE_STRING_LENGTH + "})");
    private static final int MAX_MESSAGE_LENGTH = 15 * MESSAGE_STRING_LENGTH;
    private static final byte LOAD_PLU_COMMAND = (byte) 0x57;
    private static final byte LOAD_MESSAGE_COMMAND = (byte) 0x52;
    /**
     * Matches the layout in createLoadMessageCommand: 1 + 4 + 2 + 1 + 50 bytes.
     */
    private static final int LOAD_MESSAGE_COMMAND_LENGTH = 58;

    /**
     * Device limits stay null until open reads them and are then kept for later opens; a value of
     * 0 means the device answered the query with an error code.
     */
    private Integer maxMessagesCount;
    private Integer maxMessagesLinesCount;
    private Integer maxPLUCount;

    public ShtrihPrint(Port port) {
        super(port);
    }

    @Override
    public void clearAllPLU() throws CommunicationException, ScalesException {
    }

    @Override
    public void clearMessage(int messageId) throws CommunicationException, ScalesException {
    }

    @Override
    public void open() throws CommunicationException {
        super.open();
        // Each limit is queried only while its field is still null, so a reopen costs no extra
        // round trips.
        if (maxPLUCount == null) {
            maxPLUCount = getScalesMemoryRestrictions(ShtrihPrintMemoryRestriction.PLU_COUNT);
        }
        if (maxMessagesCount == null) {
            maxMessagesCount = getScalesMemoryRestrictions(ShtrihPrintMemoryRestriction.MESSAGES_COUNT);
        }
        if (maxMessagesLinesCount == null) {
            maxMessagesLinesCount = getScalesMemoryRestrictions(ShtrihPrintMemoryRestriction.LINES_IN_MESSAGE_COUNT);
        }
    }

    /**
     * Retries up to 10 times on transport errors, then closes the port and throws the last one, so
     * that open fails and the next open asks again. A device error stops at once and returns 0.
     */
    protected int getScalesMemoryRestrictions(ShtrihPrintMemoryRestriction restriction) throws CommunicationException {
        int result = 0;
        boolean errorOccurs = true;
        for (int tryCount = 1; tryCount <= 10 && errorOccurs; tryCount++) {
            try {
                errorOccurs = true;
                // errorOccurs is cleared only after getData returns, so a thrown transport error
                // keeps the loop going for another try.
                result = getData(restriction.getCommand());
                errorOccurs = false;
            } catch (CommunicationException e) {
                log.warn("Ошибка при попытке получить {}", restriction.getName(), e);
                if (tryCount == 10) {
                    close();
                    throw e;
                }
            } catch (ScalesException e) {
                log.error("Ошибка при попытке получить {}", restriction.getName(), e);
                return result;
            }
        }
        return result;
    }

    protected int getData(byte command) throws CommunicationException, ScalesException {

        try {
            // Five bytes: the command byte plus four password bytes, with no arguments.
            ByteBuffer byteBuffer = ByteBuffer.allocate(5);
            byteBuffer.put(command);
            // cp1251 encodes each character as one byte, so the four-character password fills
            // exactly four bytes.
            byteBuffer.put(getPassword().getBytes("cp1251"), 0, 4);
            sendCommandData(byteBuffer.array());
            return receiveReplyInt();
        } catch (CommunicationException ex) {
            // Marks the failure as a network error before rethrowing, so callers can read why the
            // last try failed.
            lastTryErrorCode = "IOError";
            lastTryErrorType = "Net";
            throw new CommunicationException("Send command exception " + ex);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            throw new ScalesException(e.getMessage(), e);
        }
    }

    private String getPassword() {
        // The password is forced to four characters: "12" becomes "0012", "123456" becomes "1234".
        return rightString(Configuration.SHTRIH_PRINT_Password, '0', 4);
    }

    /**
     * Sends the whole backing array of the buffer, ignoring its position, so the buffer must be
     * allocated to the exact payload size.
     */
    protected void sendCommand(ByteBuffer command) throws ScalesException, CommunicationException {
        int errorCode;
        try {
            sendCommandData(command.array());
            // receiveReply only returns the unsigned status byte and does not throw on a nonzero
            // status; the check below does.
            errorCode = receiveReply();
        } catch (CommunicationException ex) {
            lastTryErrorCode = "IOError";
            lastTryErrorType = "Net";
            if (Configuration.showInputOutput) {
                log.error("< {} {} : {}", getClass().getSimpleName().toUpperCase(), getPort().getAddress(), ex.getMessage());
            }
            log.error("Send command exception");
            throw new CommunicationException("Send command exception", ex);
        }

        // Any nonzero status becomes a ScalesException carrying the code, kept apart from the
        // transport failures caught above.
        if (errorCode != 0) {
            lastTryErrorCode = String.valueOf(errorCode);
            if (Configuration.showInputOutput) {
                log.error("< {} {} : ERRORCODE: {}", getClass().getSimpleName().toUpperCase(), getPort().getAddress(), errorCode);
            }
            lastTryErrorType = "ScalesError";
            throw new ScalesException("ERRORCODE: " + errorCode);
        }
    }

    /**
     * Reads a numeric reply and returns its value only when the status byte is zero.
     */
    protected int receiveReplyInt() throws ScalesException, CommunicationException {
        byte[] buffer = new byte[255];
        ((UDPPort) getPort()).receiveCommand(buffer);
        // Byte 3 of the reply holds the status; Java bytes are signed, so values above 127 are
        // shifted into 0..255 below.
        int errorCode = buffer[3];
        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
        byteBuffer.put(buffer);
        // Bytes 4 and 5 hold the value little-endian: E8 03 reads as 0xE803 and reverses to 0x03E8
        // = 1000. The reversed short is sign-extended, so the result lies in the signed 16-bit
        // range.
        int result = Short.reverseBytes(byteBuffer.getShort(4));
        if (errorCode < 0) {
            errorCode = errorCode + 256;
        }
        if (Configuration.showInputOutput) {
            log.info("< {} {} : DATA RECEIVED Data:{}", getClass().getSimpleName().toUpperCase(), getPort().getAddress(), decodeByteArray(buffer));
        }

        // The value is parsed before this check but discarded when the status is nonzero.
        if (errorCode != 0) {
            ScalesException exception = new ScalesException("Ошибка получения числового значения");
            if (Configuration.showInputOutput) {
                log.error("< {} {} : {}", getClass().getSimpleName().toUpperCase(), getPort().getAddress(), exception.getMessage());
            }
            lastTryErrorCode = String.valueOf(errorCode);
            lastTryErrorType = "ScalesError";
            throw exception;
        }
        return result;
    }

    /**
     * Keeps the first _MessageSize characters of a longer text, otherwise pads on the left with
     * _Char.
     */
    private String rightString(String _Text, char _Char, int _MessageSize) {
        String result = _Text;
        if (result.length() > _MessageSize) {
            return result.substring(0, _MessageSize);
        } else {
            return StringUtils.leftPad(result, _MessageSize, _Char);
        }
    }

    private void sendCommandData(byte[] command) throws CommunicationException {
        // The frame is STX, one length byte counting only the payload, then the payload; an
        // 87-byte PLU payload goes out as 89 bytes with 0x57 in byte 1.
        byte[] buffer = new byte[2 + command.length];
        buffer[0] = (byte) STX;
        buffer[1] = (byte) command.length;
        System.arraycopy(command, 0, buffer, 2, command.length);
        ((UDPPort) getPort()).sendCommand(buffer);
        if (Configuration.showInputOutput) {
            log.info("> {} {} : DATA SENT Data:{}", getClass().getSimpleName().toUpperCase(), getPort().getAddress(), decodeByteArray(buffer));
        }
    }

    /**
     * Reads one reply and returns only its unsigned status byte; anything after byte 3 is ignored.
     */
    protected int receiveReply() throws CommunicationException {
        byte[] buffer = new byte[255];
        ((UDPPort) getPort()).receiveCommand(buffer);
        int errorCode = buffer[3];
        if (errorCode < 0) {
            errorCode = errorCode + 256;
        }
        if (Configuration.showInputOutput) {
            log.info("< {} {} : DATA RECEIVED Data:{}", getClass().getSimpleName().toUpperCase(), getPort().getAddress(), decodeByteArray(buffer));
        }
        return errorCode;
    }

    /**
     * Hex dump for logging that treats byte 1 as the payload length and stops after index length +
     * 1. A frame is thus printed with its header and payload, without the unused tail of a
     * 255-byte reply buffer.
     */
    private String decodeByteArray(byte... data) {
        String result = "";

        for (int i = 0; i < data.length; i++) {
            result += " " + String.format("%02x", data[i]).toUpperCase();

            if (i > data[1]) {
                return result;
            }
        }
        return result;
    }

    @Override
    public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
        try {
            // maxPLUCount is unboxed here, so open must have run first; numbers up to and
            // including the limit pass.
            if (pluNumber > maxPLUCount) {
                throw new ScalesException("Не возможно удалить PLU " + pluNumber + "! Весы поддерживают максимум " + maxPLUCount + " PLU");
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(7);
            byteBuffer.put(CLEAR_PLU_COMMAND);
            byteBuffer.put(getPassword().getBytes("cp1251"), 0, 4);
            // The PLU number goes in as a little-endian 16-bit value after the password, giving a
            // 7-byte payload.
            byteBuffer.putShort(Short.reverseBytes((short) pluNumber));
            sendCommand(byteBuffer);
        } catch (UnsupportedEncodingException e) {
            throw new ScalesException(e.getMessage(), e);
        }
    }

    @Override
    @Deprecated
    public void loadMessage(Message message) throws CommunicationException, ScalesException {
    }

    /**
     * Загрузить сообщение
     *
     * @param _Message
     * @param _LineNum
     * @throws CommunicationException
     * @throws ScalesException
     */
    protected void loadPLUMessage(Message _Message, int _LineNum) throws CommunicationException, ScalesException {
        // A device that reports zero messages, or whose message-count query failed with a status
        // code, rejects every message upload.
        if (maxMessagesCount == 0) {
            throw new ScalesException("Весы не поддерживают сообщения");
        }

        ByteBuffer loadMessageCommand = createLoadMessageCommand(_Message, (byte) _LineNum);
        sendCommand(loadMessageCommand);
    }

    private ByteBuffer createLoadMessageCommand(Message _Message, byte _LineNum) throws ScalesException {
        try {
            String messageText = _Message.text;
            messageText = messageText.replace('@', 'a');

            /*
             byte 0
             password 1..4
             msg ID 5..6
             line number 7
             message line 8..57
             **/
            ByteBuffer byteBuffer = ByteBuffer.allocate(LOAD_MESSAGE_COMMAND_LENGTH);
            byteBuffer.put(LOAD_MESSAGE_COMMAND);
            byteBuffer.put(getPassword().getBytes("cp1251"), 0, 4);
            // The message id is written little-endian; loadPLUMessages passes the PLU number here.
            byteBuffer.putShort(Short.reverseBytes((short) _Message.id));
            byteBuffer.put(_LineNum);
            // The line is cut or padded with NUL bytes to exactly 50 bytes, filling offsets 8..57.
            byteBuffer.put(leftString(messageText, (char) 0x00, MESSAGE_STRING_LENGTH).getBytes("cp1251"), 0, MESSAGE_STRING_LENGTH);

            return byteBuffer;
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            throw new ScalesException(e.getMessage(), e);
        }
    }

    @Override
    public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
        // Сообщение имеет тот же ID, что и PLU
        plu.messageId = plu.number;

        // The PLU record is sent before its message lines; if it fails, no lines are sent.
        sendCommand(createLoadPLUCommand(plu));
        loadPLUMessages(plu);
    }

    private ByteBuffer createLoadPLUCommand(PLU plu) throws ScalesException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(LOAD_PLU_COMMAND_LENGTH);
        try {
            byteBuffer.put(LOAD_PLU_COMMAND);
            byteBuffer.put(getPassword().getBytes("cp1251"), 0, 4);
            byteBuffer.putShort(Short.reverseBytes((short) plu.number));
            // Multi-byte fields are little-endian: each value is byte-reversed before the
            // big-endian ByteBuffer writes it.
            byteBuffer.putInt(Integer.reverseBytes(plu.barCodeWithoutPrefix));
            // Each name line takes exactly 28 bytes, NUL-padded or truncated by leftString.
            byteBuffer.put(leftString(plu.firstLine, (char) 0x00, 28).getBytes("cp1251"), 0, 28);
            byteBuffer.put(leftString(plu.secondLine, (char) 0x00, 28).getBytes("cp1251"), 0, 28);
            byteBuffer.putInt(Integer.reverseBytes(plu.price));
            byteBuffer.putShort(Short.reverseBytes(getShelfLifeInDays(plu)));
            byteBuffer.putShort(Short.reverseBytes((short) 0));
            byteBuffer.putShort(Short.reverseBytes((short) Configuration.SHTRIH_PRINT_Group));// берем группы весов из настроек
            // A message id above the device limit is sent as 0. With a limit of 300, PLU 500 gets
            // no message link, although loadPLUMessages still uploads its lines under id 500.
            byteBuffer.putShort(Short.reverseBytes((short) (plu.messageId > maxMessagesCount ? 0 : plu.messageId)));
            byteBuffer.put(getGoodTypeAndImageCode(plu));
            byteBuffer.putInt(Integer.reverseBytes(1)); // Тара

            // Three zero date bytes complete the 87-byte record.
            byte[] dateBytes = {0, 0, 0};
            byteBuffer.put(dateBytes);

            return byteBuffer;
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            throw new ScalesException(e.getMessage(), e);
        }
    }

    /**
     * В templateType byte два старших бита – тип товара. 00 – весовой, 10 –штучный. Младшие 6 бит – номер картинки.
     *
     * @param _PLU
     * @return
     */
    private byte getGoodTypeAndImageCode(PLU _PLU) {
        byte b;
        // Piece goods get 0x80: type bits 10 and image number 0, whatever images the PLU has.
        if (Configuration.isNonWeightPrefix(_PLU.barCodePrefix)) {
            b = (byte) (0b10 << 6);
        } else {
            // Weighted goods use the first image code as the whole byte, so the type bits stay 00
            // only for codes below 64; without an image list the byte is 0.
            b = _PLU.getImageCodes() != null ? (byte) (int) _PLU.getImageCodes().get(0) : 0;
        }
        return b;
    }

    /**
     * Преобразует сроки в днях и часах в дни.
     *
     * @param plu
     * @return
     */
    protected short getShelfLifeInDays(PLU plu) {
        long shelfLife = 0;
        switch (plu.expiredType) {
            case DAYS:
                // Day counts are clamped: 12000 becomes 9999.
                shelfLife = plu.expired > MAX_SHELF_LIFE_DAYS ? MAX_SHELF_LIFE_DAYS : plu.expired;
                break;
            case HOURS:
                // plu.expired is integral, so this is integer division and the double holds a
                // whole number: 47 hours gives 1.0.
                double rawShelfLifeDays = plu.expired / HOURS_PER_DAY;
                // Under 24 hours rounds up to one day: 5 hours gives round(0.5) = 1. From 24 hours
                // on, round(n - 0.5) equals n, so the result is the whole days: 47 hours gives 1
                // and 48 gives 2.
                int shelfLifeDays = plu.expired < HOURS_PER_DAY ? (int) Math.round(rawShelfLifeDays + 0.5) : (int) Math.round(rawShelfLifeDays - 0.5);
                shelfLife = shelfLifeDays > MAX_SHELF_LIFE_DAYS ? MAX_SHELF_LIFE_DAYS : shelfLifeDays;
                break;
            // Any other expiry type yields 0 days.
            default:
                break;
        }
        return (short) shelfLife;
    }

    /**
     * Загружает сообщения для PLU.
     *
     * @param plu
     * @throws CommunicationException
     * @throws ScalesException
     */
    protected void loadPLUMessages(PLU plu) throws CommunicationException, ScalesException {
        /**
         * Разбиваем строку на подстроки длиной 50 символов.
         */
        String plu_MessageText = plu.messageText;
        // A null text leaves this empty, so no message lines are sent. An empty string still
        // splits into one empty element and sends one all-NUL line.
        String[] split = ArrayUtils.EMPTY_STRING_ARRAY;
        if (plu_MessageText != null) {
            split = MESSAGE_SPLIT_PATTERN.split(plu_MessageText);
        }

        long length = split.length;
        // Line numbers are 1-based and at most 15 lines (750 characters) are sent; any text beyond
        // that is dropped.
        for (int i = 0; i < length && i < 15; i++) {
            loadPLUMessage(new Message(plu.number, split[i]), i + 1);
        }
    }

    /**
     * @param _Text        - строка
     * @param _Char        - символ для заполнения пустот
     * @param _MessageSize - длина строки
     * @return строка, дополненная _Char справа до длины в _MessageSize
     */
    private String leftString(String _Text, char _Char, int _MessageSize) {
        String result = _Text;
        if (result == null) {
            result = "";
        }
        // Truncation counts characters; in cp1251 each maps to one byte, so the encoded length
        // matches _MessageSize.
        if (result.length() >= _MessageSize) {
            result = result.substring(0, _MessageSize);
        } else {
            result = StringUtils.rightPad(result, _MessageSize, _Char);
        }
        return result;
    }
}
