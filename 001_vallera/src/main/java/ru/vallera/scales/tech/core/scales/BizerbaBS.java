/*
 * Drives a scale over a TCP port with text commands whose fields are separated by character code
 * 27. loadPLU validates a PLU record and converts its name, prices, barcode, shelf life and
 * message links into one record command. It first loads the linked message texts through
 * loadMessage or loadPLUMessages; the clear methods send matching delete commands. Every command
 * runs the same sequence: clearReceiveBuffer drains stale input, sendCommand encodes and writes
 * the bytes, receiveReply waits up to ten seconds, and the caller treats any reply other than "0"
 * as failure. open must run first because it creates the buffered stream those readers use.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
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

public class BizerbaBS extends Scales
{
	private static final long serialVersionUID = 1L;
	
	private static final Charset PREPARED_COMMAND_ENCODING = Charset.forName("UTF-8");
	private static final Charset SUPPORTED_ENCODING = Charset.forName("");
	private static final int[] ENCODERS1 = new int[] {};
	private static final int[] ENCODERS2 = new int[] {};
	
	/**
	 * Field separator placed after nearly every field of every command built here.
	 */
	private final char DELIMITER = (char)27;
	private final String REPLY_END_LOAD_PLU = "";
	private final String REPLY_END_CLEAR_ALL_PLU = "";
	
	/**
	 * Padding appended to the product name before it is split at the configured first-line length,
	 * so the substrings in loadPLU do not run past the end of a short name.
	 */
	private static final String EMPTY_LINE = StringUtils.repeat(" ", 86);
	
	private static final int MAX_MESSAGE_LENGTH = 750; // Длина сообщения для БиС не должна превышать 750 символов
	private static final int MAX_PRICE = 999999;
	private static final int MAX_PLU_NUMBER = 999999;
	private static final int MAX_SHELF_LIFE = 999;

    /**
     * Raw port stream and its buffered wrapper, both created in open and closed in close;
     * receiveReply and clearReceiveBuffer read only through bis.
     */
    private InputStream inputStream = null;
    protected BufferedInputStream bis = null;

    /**
     * Set by sendCommand after a successful write and quoted in receiveReply's error logs, so it
     * names the command whose reply failed.
     */
    protected String lastCommand;

	public BizerbaBS(TCPPort port)
	{
		super(port);
	}

	@Override
	public void open() throws CommunicationException
	{
		super.open();
		inputStream = getPort().getInputStream();
		bis = new BufferedInputStream(inputStream);
	}

	/**
	 * Close errors are swallowed so that super.close always runs, even if the streams were never
	 * opened.
	 */
	@Override
	public void close() throws CommunicationException
	{
		try
		{
			bis.close();
			inputStream.close();
		}
		catch (Throwable e)
		{
		}
		super.close();
	}

	/**
	 * Формирует строку из артикула
	 * добавляет нули для соответствия весового кода рационам весовых кодов
	 * 
	 * formats the full code from barcode prefix and scales code
	 * 
	 */
    private String makeBarCode(int prefix, int code)
	{
		String result = "0";

		// префикс дополняется нулями до двух цифр
		String s = Integer.toString(prefix);
		while (s.length() < 2)
		{
			s = '0' + s;
		}
		result += s;

		s = new Integer(code).toString();
		log.debug("Configuration.barcodeRational[" + prefix + "] = " + Configuration.barcodeRational[prefix]);
		//добавляем нули
		while (s.length() < Configuration.barcodeRational[prefix])
		{
			s = '0' + s;
		}
		result += s;

		// Right-padding fills the remaining positions up to 13 characters with zeros.
		while (result.length() < 13)
			result += '0';
		
		log.debug("makeBarCode(" + prefix + ", " + code + ") = " + result);
		return result;
	}

	/**
	 * Разбивает сообщение текущего товара на части и складывает их в messages
	 * с номерами messageId * 100 + порядковый номер части
	 */
	private void getPLUMessage(String fullBarCode, Map<Integer,String> messages) throws ScalesException 
	{
        if(currentLink == null)
        {
            throw new ScalesException("Can't get PLUMessage because currentLink is null.");
        }

		Integer msgNo = null;
		String mes = null;
        PLU plu = currentLink.getPlu();
        if(plu.fullBarCode.equals(fullBarCode))
        {
            msgNo = plu.messageId;
            mes = plu.messageText;
        }

		// With no matching PLU or no text, the map stays empty and loadPLU sends no message
		// commands.
		if (mes == null) return;

		int i = 0;
		// delimiter may not be inside the text:
		mes = mes.replace("", "");
		String[] messagesMas = mes.split("");
		for (String s : messagesMas)
		{
			// do not allow char @
			s = s.replace('@', 'a');
			// Parts longer than 2000 characters are cut to their first 1999.
			if (s.length() > 2000)
				s = s.substring(0, 1999); // maximum message length: 2000 chars
			int tmpMsgNo = (int) (msgNo * 100 + i);
			messages.put(tmpMsgNo, s);
			++i;
		}
	}
	
	
	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException
	{
	    // PLUs whose scale address and barcode prefix match the skip configuration are dropped
	    // without any command sent.
	    boolean skipThisData = Configuration.needToSkip(Configuration.BIZERBABS_SkipLoad, getPort().getAddress(), plu.barCodePrefix);
	    if (skipThisData){
	        log.info("Skiping {} by prefix. Prefix is {}", getPort().getAddress(), plu.barCodePrefix);
	        return ;
	    }
		
		String altTexts = "";
		String tfzuTexts = "";
		String lfzuTexts = "";

		if (plu.firstLine == null)
			plu.firstLine = "";
		if (plu.secondLine == null)
			plu.secondLine = "";

		// A messageId below 1 defaults to the PLU number, so message numbering follows the PLU
		// when none is assigned.
		if (plu.messageId < 1) plu.messageId = plu.number;
		if (Configuration.BIZERBABS_Department > 0) plu.department = Configuration.BIZERBABS_Department;

		// Three message layouts: split mode numbers message parts messageId*100+i, all-in-one mode
		// packs texts into chunks, and the default sends main and alternative texts separately.
		if (Configuration.BIZERBABS_SplitMessage) {
			int i = 0;
			// TreeMap makes keys iterate in ascending order, so parts are loaded and referenced in
			// number order.
			Map<Integer, String> messages = new TreeMap<Integer, String>();
			// getting only one long message
			// getting its ID
			getPLUMessage(plu.fullBarCode, messages);
			// loading message(s)
			loadPLUMessages(messages);
			// filling alt and tfzu's blocks:
			tfzuTexts = "";
			i = 0;
			// Only the first four message numbers go into altTexts (i runs 1..4) and the first ten
			// into tfzuTexts (i runs 1..10); with three parts all three appear in both.
			for (Integer msgNo : messages.keySet())
			{
				int j = ++i;
				if (i < 5) altTexts += ""+ j +msgNo+DELIMITER;
				if (i < 11) tfzuTexts += "@"+makeString(msgNo);
			}
			for (; i < 10; i++)
				tfzuTexts += "";
		}
		else if (Configuration.BIZERBABS_AllMessagesInOne)
		{
			log.debug("groupping messages in one...");
			List<String> messages = new ArrayList<String>();	// main message + alternates
			List<String> finalMessages = new ArrayList<String>();	// messages after delimiting
			
			if (plu.messageText != null && !plu.messageText.equals("")) messages.add(plu.messageText);
			if (plu.alternativeText1 != null && !plu.alternativeText1.equals("")) messages.add(plu.alternativeText1);
			if (plu.alternativeText2 != null && !plu.alternativeText2.equals("")) messages.add(plu.alternativeText2);
			if (plu.alternativeText3 != null && !plu.alternativeText3.equals("")) messages.add(plu.alternativeText3);
			
						
			StringBuilder sb = new StringBuilder();
			
			// Texts are joined with "; " while the chunk stays within MAX_MESSAGE_LENGTH counting
			// the separator. A text that does not fit flushes the current chunk (minus its
			// trailing "; ") and starts a new one. A single text longer than the limit is logged
			// and still sent as its own chunk.
			for (String s : messages)
			{
				if (sb.length() + s.length() + 2 <= MAX_MESSAGE_LENGTH)
					sb.append(s + "; ");
				else 
				{
					if (sb.length() > 2)
					{
						sb.setLength(sb.length() - 2);
						finalMessages.add(sb.toString());
					}
					else
						log.warn("It seems that there is an alternative message which length is more than " + MAX_MESSAGE_LENGTH + " symbols! It is: " + s);
					sb = new StringBuilder(s + "; ");
				}
			}
			if (sb.length() > 2)
			{
				sb.setLength(sb.length()-2);
				finalMessages.add(sb.toString());
			}
			
			tfzuTexts="";
			
			int i = 1;
			for (String s : finalMessages)
			{
				// Chunk numbers step by 100000 from the PLU number: for PLU 123 the chunks are
				// 123, 100123, 200123.
				int mNo = (int)(plu.number + 100000 * (i-1));
				loadMessage(new Message(mNo, s));
				int j = i++;
				
				altTexts += "" + j + mNo + DELIMITER; 
				if (j == 1)
					tfzuTexts = "" + makeString(mNo);
				else
					tfzuTexts += "@" + makeString(mNo);
			}
			for (int j = 1; j <= 10 - finalMessages.size(); j++)
				tfzuTexts += "";

			if (!Configuration.BIZERBABS_AddInfoToTFZU)
				tfzuTexts = "";
		}
		else
		{
			// Main text uses the PLU number as message number and alternatives use number+100000,
			// +200000, +300000. If there is no main text, mNo stays 0 and the field still starts
			// with makeString(0), "00@00@00@00".
			int mNo = 0;
			if (plu.messageText != null && !plu.messageText.equals(""))
			{
				mNo = (int) (plu.number + 0);
				loadMessage(new Message(mNo, plu.messageText));
				altTexts += ""+mNo+DELIMITER;
			}
			tfzuTexts = "" + makeString(mNo);

			if (StringUtils.isNotEmpty(plu.alternativeText1))
			{
				mNo = (int) (plu.number + 100000);
				loadMessage(new Message(mNo, plu.alternativeText1));
				altTexts += ""+mNo+DELIMITER;
				tfzuTexts += "@"+makeString(mNo);

			}
			else
				tfzuTexts += "";

			if (StringUtils.isNotEmpty(plu.alternativeText2))
			{
				mNo = (int) (plu.number + 200000);
				loadMessage(new Message(mNo, plu.alternativeText2));
				altTexts += ""+mNo+DELIMITER;
				tfzuTexts += "@"+makeString(mNo);

			}
			else
				tfzuTexts += "";

			if (StringUtils.isNotEmpty(plu.alternativeText3))
			{
				mNo = (int) (plu.number + 300000);
				loadMessage(new Message(mNo, plu.alternativeText3));
				altTexts += ""+mNo+DELIMITER;
				tfzuTexts += "@"+makeString(mNo);

			}
			else
				tfzuTexts += "";
			for (int j = 1; j <= 6; j++)
				tfzuTexts += "";
			if (!Configuration.BIZERBABS_AddInfoToTFZU)
				tfzuTexts = "";
		}

		// Each image code is rendered as a two-byte group via makeString(imageCode, 2), e.g. 5
		// becomes "00@05".
		List<Integer> imageCodes = plu.getImageCodes();

		if (imageCodes != null)
		{
			lfzuTexts += "";
			for (Integer imageCode : imageCodes)
			{
				lfzuTexts += "@" + makeString(imageCode,2);
			}
		}
		else
			lfzuTexts += "";
		
		String tmp;
		// Identical first and second lines are used once; otherwise they are joined with a space
		// and trimmed, so "Milk" and "" give "Milk".
		if (StringUtils.equals(plu.firstLine, plu.secondLine))
			tmp = plu.firstLine;
		else
			tmp = (plu.firstLine + " " + plu.secondLine).trim();
		int firstLineLength = Configuration.BIZERBABS_FirstLineLength;
        String name;
		// The character at index firstLineLength-1 of the padded name is replaced by the
		// configured delimiter. With length 20, characters 0..18 are kept, then the delimiter,
		// then everything from index 20.
		if (firstLineLength > 0)
		{
			tmp = tmp + EMPTY_LINE;
			name = tmp.substring(0, firstLineLength - 1) + Configuration.BIZERBABS_DelimiterForScaleName + tmp.substring(firstLineLength);
            name = name.trim();
		}
		else
			name = tmp.trim();
		
		// пустое имя заменяем пробелом
		if ("".equals(name))
			name = " ";

		// true, если код - неразвесный
		boolean nonWeightFlag = false;
		
		if (Configuration.isNonWeightPrefix(plu.barCodePrefix))
			nonWeightFlag = true;

        // The shelf life is appended to the name in hours for HOURS and in days for any other
        // type; a null type is rejected before any command is sent.
        if (Configuration.BIZERBABS_AddExpiredToName && plu.expired > 0)
        {
        	if (plu.expiredType == null)
        	{
        		lastTryErrorCode = "ExpError";
        		throw new ScalesException("PLU expired type is invalid. Expired type is null");
        	}

        	String expiredString = " " + ResourceBundleWorker.getLocalValue("best.before.msg") + " ";
        	switch (plu.expiredType)
        	{
	        	case HOURS:
	        	{
	        		expiredString += plu.expired + " " + ResourceBundleWorker.getLocalValue("hours.msg");
	        		break;
	        	}
	        	default:
	        	{
	        		expiredString += plu.expired + " " + ResourceBundleWorker.getLocalValue("days.msg");
	        		break;
	        	}
        	}
        	
            name += expiredString;
        }

		int pluPrice = plu.price;
		int pluExPrice = plu.exPrice;
		
		// Dividing price to fit scales reality in strange cases
		// when price decimal param differs on scales from the same on core
		if (getPriceDecimalParameter() != 2) {
			int divider = (int) Math.pow(10, Math.min(2, Math.max(0, 2 - Math.abs(getPriceDecimalParameter()))));
			pluPrice = (int) Math.round(1.0 * pluPrice / divider);
			pluExPrice = (int) Math.round(1.0 * pluExPrice / divider);
		}
		
		// pricing class: 1 when prices were divided by 10
		int weightClass = 0;

		// Цены больше 999999 весы не принимают,
		// поэтому отбрасываем у цены один разряд
		if (pluPrice > MAX_PRICE || pluExPrice > MAX_PRICE)
		{
			pluPrice = (int) Math.round(1.0 * pluPrice / 10);
			pluExPrice = (int) Math.round(1.0 * pluExPrice / 10);
			weightClass = 1;
		}
		
		// Range checks run after the price scaling: PLU number 1..999999, department 1..999,
		// prices 0..999999, prefix 1..99. Each failure stores a short code in lastTryErrorCode
		// before throwing.
		if (plu.number == 0 || plu.number > MAX_PLU_NUMBER || plu.number < 0)
		{
			lastTryErrorCode = "" + plu.number;
			throw new ScalesException("PLU number is invalid. Number is " + plu.number);
		}
		if (plu.department == 0 || plu.department > MAX_SHELF_LIFE || plu.department < 0)
		{
			lastTryErrorCode = "" + plu.department;
			throw new ScalesException("PLU department is invalid. Department is " + plu.department);
		}
		if (pluPrice > MAX_PRICE || pluPrice < 0)
		{
			lastTryErrorCode = "PLUPriceError " + pluPrice;
			throw new ScalesException("PLU price is invalid. Price is " + pluPrice);
		}
		if (pluExPrice > MAX_PRICE || pluExPrice < 0)
		{
			lastTryErrorCode = "PLUexPriceError " + pluExPrice;
			throw new ScalesException("PLU exPrice is invalid. exPrice is " + pluExPrice);
		}
		if (plu.barCodePrefix == 0 || plu.barCodePrefix > 99 || plu.barCodePrefix < 0)
		{
			lastTryErrorCode = "PLUPrefixError " + plu.barCodePrefix;
			throw new ScalesException("PLU barcode prefix is invalid. Barcode prefix is " + plu.barCodePrefix);
		}
		int pluExpired = plu.expired;
		String expiredTypeString = "HALB0";

		// Hour-based shelf life is sent in days when it is a whole-ish number of days (remainder
		// under 6 hours) or too long for half-days, otherwise in half-days. For example, 48 h
		// gives HALB0 with 2 and 36 h gives HALB1 with 3.
		if (ExpiredType.HOURS.equals(plu.expiredType))
		{
			if (pluExpired / 12 > MAX_SHELF_LIFE || (pluExpired % 24) < 6)
			{
				// expired in days
				expiredTypeString = "HALB0";
				pluExpired /= 24;				
			}
			else
			{
				// exprired in halfdays
				expiredTypeString = "HALB1";
				pluExpired /= 12;
			}
		}
		else
		{
			expiredTypeString = "HALB0";
		}
		
		// Values above 999 are clamped with a warning rather than rejected; only negatives raise
		// an error.
		if (pluExpired > MAX_SHELF_LIFE)
		{
			if (log.isWarnEnabled()) {
				log.warn("trimming shelf-life from {} down to {} for plu [{}]", pluExpired, MAX_SHELF_LIFE, plu);
			}
			pluExpired = MAX_SHELF_LIFE;
		}				
		if (pluExpired < 0)
		{
			lastTryErrorCode = "PLUExpError " + pluExpired;
			throw new ScalesException("PLU expired is invalid. Expired is " + pluExpired);				
		}
		if (name.equals(""))
		{
			lastTryErrorCode = "PLUNameError " + name;
			throw new ScalesException("PLU name is invalid. Name is empty");
		}

		// Mutates the caller's PLU so the barcode is built from the prefix alone, with the code
		// part all zeros.
		if (Configuration.BIZERBABS_SetCodeToZero)
		{
			plu.barCodeWithoutPrefix = 0;
		}
		
		String command = "";
		
		command = "";
		// Record layout starts with the scale id through zeroedInt(id, 2), then WALO0, the PLU
		// number and the department; clearPLU uses the same layout with WALO1.
		command += zeroedInt(id,2) + DELIMITER;
		command += "WALO0" + DELIMITER;
		command += "" + plu.number + DELIMITER;
		command += "" + plu.department + DELIMITER;

		command += "ANKE0" + DELIMITER;

		// TFZU depends on manual weight and non-weight flags
		if (!plu.manualWeight)
		{
			if (nonWeightFlag)
				command += "";
			else
				command += "";
		}
		else
			command += "";
		
		// '@' separates byte groups in the fields built by makeString, so it is replaced by 'a' in
		// the name, as it is in message texts.
		name = name.replace('@', 'a');

		// price
		command += "" + pluPrice + DELIMITER;

		// EXPR
		if (pluExPrice > 0)
			command += "EXPR" + pluExPrice + DELIMITER;

		// GRUP
		command += "" + Configuration.BIZERBABS_Group + DELIMITER;

		// barcode
		command += "" + makeBarCode(plu.barCodePrefix, plu.barCodeWithoutPrefix) + DELIMITER;

		// EXPI
		// срок годности
		command += "" + pluExpired + DELIMITER;
		
		// shelf-life unit: days or half-days
		command += expiredTypeString + DELIMITER;

		command += "" + DELIMITER;

		// pricing class
		command += "" + weightClass + DELIMITER;
		
		// texts and name
		command += altTexts+"PLTE" + name + DELIMITER;
		// When AddInfoToTFZU is off, tfzuTexts is emptied, and the field and its separator are
		// left out entirely.
		if (!tfzuTexts.isEmpty())
			command += tfzuTexts+DELIMITER;
		if (!lfzuTexts.isEmpty())
			command += lfzuTexts+DELIMITER;

		command += "";
		
		// Stale bytes are drained before sending so the reply read next belongs to this command; a
		// non-"0" reply is kept as the error code.
		clearReceiveBuffer();
		sendCommand(command);
		String result = receiveReply(REPLY_END_LOAD_PLU);

		
		
		if (!result.equals("0"))
		{
			lastTryErrorCode = result;
			throw new ScalesException("Result is " + result);
		}
	}

	/**
	 * Protected so a subclass can supply a different decimal setting to the price scaling in
	 * loadPLU.
	 */
	protected int getPriceDecimalParameter() {
		return Configuration.BIZERBABS_PriceDecimal;
	}

	@Override
	public void clearPLU(int pluNumber) throws CommunicationException, ScalesException
	{
		// In split mode the message parts linked to this PLU are deleted first, with numbers
		// recomputed from currentLink the same way loadPLU created them.
		if (Configuration.BIZERBABS_SplitMessage)
		{
			Integer[] messages = new Integer[0];
			messages = getMessageNumberByPLU(pluNumber, messages);
			clearMessages(messages);
		}
		
		String command = "";
		
		command = "";
		command += zeroedInt(id,2) + DELIMITER;
		// WALO1 here versus WALO0 in loadPLU; the remaining fields are fixed values plus the PLU
		// number and group.
		command += "WALO1" + DELIMITER;
		command += "" + pluNumber + DELIMITER;
		command += "" + DELIMITER;
		command += "ANKE0" + DELIMITER;
		command += "KLAR1" + DELIMITER;
		command += "" + DELIMITER;
		command += "" + Configuration.BIZERBABS_Group + DELIMITER;
		command += "" + makeBarCode(23, 45) + DELIMITER;
		command += "" + DELIMITER;
		command += "" + DELIMITER;
		command += "" + DELIMITER;
		command += "" + DELIMITER;
		command += "PLTE" + "XXX" + DELIMITER;

		command += "" + DELIMITER;
		
		clearReceiveBuffer();
		sendCommand(command);

		String result = receiveReply(REPLY_END_CLEAR_ALL_PLU);

		if (!result.equals("0"))
		{
			throw new ScalesException("Result is " + result);
		}
	}
	
	/*
	 * Вычисляет номера сообщений, привязанных к товару с заданным PLU
    */
	private Integer[] getMessageNumberByPLU(int pluNumber, Integer[] messageNumber) throws ScalesException 
	{
		List<Integer> result = new ArrayList<Integer>();
        if(currentLink == null)
        {
            throw new ScalesException("Can't get PLUMessage because currentLink is null.");
        }

		Integer msgNo = null;
		String mes = null;
        PLU plu = currentLink.getPlu();
        if(plu.number == pluNumber)
        {
            msgNo = plu.messageId;
            mes = plu.messageText;
        }

		// Without a matching PLU or text, the given array is returned unchanged, so clearMessages
		// receives an empty array and sends nothing.
		if (mes == null) return messageNumber;

		int i = 0;
		int tmpMsgNo = 0;
		// delimiter may not be inside the text:
		mes = mes.replace("", "");
		String[] messagesMas = mes.split("");
		for (String s : messagesMas)
		{
			s.replace('@', 'a');
			if (s.length() > 2000)
				s = s.substring(0, 1999); // maximum message length: 2000 chars
			tmpMsgNo = (int) (msgNo * 100 + i);
			result.add(tmpMsgNo);
			++i;
		}
		
		// toArray with the passed zero-length array allocates a new Integer array sized to the
		// result list.
		return result.toArray(messageNumber);
	}
	
	/**
	 * Used only by loadMessage; parts sent through loadPLUMessages go out without this
	 * substitution.
	 */
	private String replaceDelimiter(String s)
	{
		String result;
		// символ 0x07 заменяем переводом строки
		result = s.replace((char) 0x07, (char)10);
		return result;
	}
	
	/*
    сохраняет сообщения (сразу несколько) в память весов
	*/
	private void loadPLUMessages(Map<Integer, String> messages) throws ScalesException, CommunicationException
	{
		String command = "";
		// One command per part in ascending key order; the first non-"0" reply stops the loop and
		// records the number and text in lastTryErrorCode, leaving later parts unsent.
		for(Integer msgNo : messages.keySet())
		{
    		String msg = messages.get(msgNo);
    		command = "ATST  ";
    		command += DELIMITER + "S" + zeroedInt(id,2) + DELIMITER;
    		command += "WALO0" + DELIMITER;
    		command += "" + msgNo	 + DELIMITER;
    		command += "ATTE" + msg + DELIMITER;
    		command += "" + DELIMITER;
    		
    		clearReceiveBuffer();
    		sendCommand(command);
    		String result = receiveReply(REPLY_END_LOAD_PLU);
    		
    		if (!result.equals("0"))
    		{
    			lastTryErrorCode = result+"["+msgNo+":"+msg+"]";
    			throw new ScalesException("Result is " + result + " [msgNo=" + msgNo + ";msg=" + msg + "]");
    		}
		}
	}
	
	/*
    сохраняет сообщение (сразу одно) в память весов
	 */
	@Override
	public void loadMessage(Message message) throws CommunicationException, ScalesException
	{
		// In split mode messages are sent by loadPLUMessages during loadPLU, so this
		// single-message path does nothing.
		if (Configuration.BIZERBABS_SplitMessage)
		{
			return; // do nothing
		}

		if (message.text == null)
			message.text = "";
		
		String command = "";
		// do not allow char @
		String tmp = message.text.replace('@', 'a');

		// Texts longer than 2000 characters are cut to their first 1999.
		if (tmp.length() > 2000)
			tmp = tmp.substring(0, 1999); // maximum message length: 2000 chars
		command = "ATST  ";
		command += DELIMITER + "S" + zeroedInt(id,2) + DELIMITER;
		command += "WALO0" + DELIMITER;
		command += "" + message.id	 + DELIMITER;
		command += "ATTE" + replaceDelimiter(tmp) + DELIMITER;
		command += "" + DELIMITER;
		
		clearReceiveBuffer();
		sendCommand(command);
		String result = receiveReply(REPLY_END_LOAD_PLU);

		if (!result.equals("0"))
		{
			lastTryErrorCode = result+"["+message.jobId+":"+message.jobKey+"]";
			throw new ScalesException("Result is " + result + " [JobId=" + message.jobId + ";JobKey=" + message.jobKey + "]");
		}
	}

	/*
	 * Удаляет указанные сообщения
	 * */
	public void clearMessages(Integer[] messages) throws CommunicationException, ScalesException
	{
		// A null array is ignored; an empty one loops zero times.
		if ((messages == null)) return; // do nothing
		
		// Each message is deleted with its own command; a failing reply throws and leaves the rest
		// of the array untouched.
		for (int i=0; i < messages.length; i++)
		{
			String command = "";
			
			command = "ATST  ";
			command += DELIMITER + "S" + zeroedInt(id,2) + DELIMITER;
			// clear
			command += "WALO1" + DELIMITER;
			// message number
			command += "" + messages[i] + DELIMITER;
			// text
			command += "" + DELIMITER;
			
			clearReceiveBuffer();
			sendCommand(command);
			String result = receiveReply(REPLY_END_CLEAR_ALL_PLU);

			if (!result.equals("0"))
			{
				//error
				throw new ScalesException("Result is " + result);
			}

		}
        
	}

	/*
	 * Удаляет указанное сообщение
	 * */
	@Override
	public void clearMessage(int messageId) throws CommunicationException, ScalesException
	{
		// Mirrors loadMessage: in split mode message deletion goes through clearMessages from
		// clearPLU instead.
		if (Configuration.BIZERBABS_SplitMessage)
		{
			return; // do nothing
		}
		
		String command = "";
		
		command = "ATST  ";
		command += DELIMITER + "S" + zeroedInt(id,2) + DELIMITER;
		// clear
		command += "WALO1" + DELIMITER;
		// message number
		command += "" + messageId + DELIMITER;
		// text
		command += "" + DELIMITER;
		
		clearReceiveBuffer();
		sendCommand(command);
		String result = receiveReply(REPLY_END_CLEAR_ALL_PLU);
        
		if (!result.equals("0"))
		{
			//error
			throw new ScalesException("Result is " + result);
		}
	}
	
	/*
    Clears all PLU from scales
	*/
	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException
	{
		String command = "";
        command = "";
        command += zeroedInt(id,2) + DELIMITER;
        command += "" + DELIMITER;

        clearReceiveBuffer();
        sendCommand(command);
        String result = receiveReply(REPLY_END_CLEAR_ALL_PLU);
        if (!result.equals("0"))
        {
            throw new ScalesException("Result is " + result);
        }
	}

	private void encode(byte[] buffer)
	{
		// Signed bytes 0x80..0xAF (-128..-81) index ENCODERS1 at 128+b, so 0x81 (-127) reads entry
		// 1; bytes 0xE0..0xEF (-32..-17) index ENCODERS2 at 32+b. Other bytes are left as they
		// are.
		for (int i = 0; i < buffer.length; i++)
		{
			if ((buffer[i] <= (byte) 0xaf) && (buffer[i] >= (byte) 0x80))
				buffer[i] = (byte) ENCODERS1[128 + buffer[i]];
			else if ((buffer[i] <= (byte) 0xef) && (buffer[i] >= (byte) 0xe0))
				buffer[i] = (byte) ENCODERS2[32 + buffer[i]];
		}
	}
	
	private void decode(byte[] buffer)
	{
		// Reverse of encode: each byte is taken as unsigned 0..255 and searched in ENCODERS1
		// (match at b gives -128+b), then in ENCODERS2 (match gives -32+b) if the first table has
		// no match.
		for (int i = 0; i < buffer.length; i++)
		{
			boolean decoded = false;
			int code = buffer[i];
			if (code < 0) code = 256 + code;
			for (int b = 0; b < ENCODERS1.length; b++)
			{
				if (code == ENCODERS1[b])
				{
					buffer[i] = (byte) (-128 + b);
					decoded = true;
				}
			}
			if (!decoded)
			{
				for (int b = 0; b < ENCODERS2.length; b++)
				{
					if (code == ENCODERS2[b])
					{
						buffer[i] = (byte) (-32 + b);
						decoded = true;
					}
				}
			}
		}
			
	}
	
	
	protected void sendCommand(String command) throws CommunicationException
	{
		try
		{
			// Encoding failures become a CommunicationException with code "EncodingError"; write
			// failures are tagged "IOError"/"Net".
			byte[] buffer = command.getBytes(SUPPORTED_ENCODING);
			try
			{
				encode(buffer);
			}
			catch (Throwable t)
			{
				lastTryErrorCode = "EncodingError";
				lastTryErrorType = "";
				throw new CommunicationException("Encoding exception " + t);
			}
			
			if (Configuration.showInputOutput) log.info("> " + this.getClass().getSimpleName() + " " + getPort().getAddress() + " : " + command);

			getPort().getOutputStream().write(buffer);
			getPort().getOutputStream().flush();
			if (Configuration.showInputOutput) log.info("! " + this.getClass().getSimpleName() + " " + getPort().getAddress() + " : DATA SENT");
			// Recorded only after the write and flush succeed.
			lastCommand = command;
		}
		catch (IOException ex)
		{
			lastTryErrorCode = "IOError";
			lastTryErrorType = "Net";
			throw new CommunicationException("Send command exception " + threadName + ex);
		}
	}
	
	protected String receiveReply(String replyEnd) throws CommunicationException
	{
		String reply = "";
		Pattern p = Pattern.compile("");
		Matcher m;
		byte[] buffer = new byte[500];
		try
		{
			long startTime = System.currentTimeMillis();
			// Polls every 10 ms; after 10000 ms with nothing available a ScalesException is
			// thrown, which the catch below rewraps as CommunicationException.
			while (bis.available() == 0)
			{
				Thread.sleep(10);
				long nowTime = System.currentTimeMillis();
				if ((nowTime - startTime) > 10000)
				{
					throw new ScalesException("Scales reply timeout");
				}
			}
			// A single read of up to 500 bytes is taken as the whole reply.
			bis.read(buffer);
			decode(buffer);
			reply = new String(buffer, "");
			if (Configuration.showInputOutput) log.info("< " + this.getClass().getSimpleName() + " " + getPort().getAddress() + " : " + reply);

			m = p.matcher(reply);
			// When the pattern matches, capture group 1 replaces the raw reply; otherwise the raw
			// decoded text is returned and compared with "0" by the caller.
			if (m.find())
			{
				reply = m.group(1);
				if (Configuration.showInputOutput) log.info("= Reply is " + reply);
			}
			return reply;
		}
		catch(Exception ex)
		{
			if (Configuration.showInputOutput) log.error("< " + this.getClass().getSimpleName() + " " + getPort().getAddress() + " : " + reply);
	        // A timeout keeps its message as lastTryErrorCode; any other failure stores "Bad
	        // reply" with whatever text was read.
	        if(ex instanceof ScalesException)
	        {
	            log.error(this.getClass().getSimpleName() + " exception. {}. Command is {}", ex.getMessage(), lastCommand);

	            if (log.isTraceEnabled()){
	                log.trace("Error occurs while receive reply from scales.", ex);
	            }

	            lastTryErrorCode = ex.getMessage();
	            throw new CommunicationException(ex.getMessage());
	        }
	        else
	        {
	            log.error(this.getClass().getSimpleName() + " exception. Reply is " + reply + ". Command is " + lastCommand);
	            if (log.isTraceEnabled())
	                log.trace("Error occurs while receive reply from scales...", ex);

	            lastTryErrorCode = "Bad reply " +reply;
	            throw new CommunicationException(ex.toString());
	        }
		}
	}
	

	private void clearReceiveBuffer()
	{
		try
		{
			// Read errors while draining are ignored so a command can still be sent.
			while (bis.available() > 0)
				bis.read();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Renders number as size bytes of uppercase hex joined by '@'. For example, 300 with size 4
	 * gives "0000012c" and then "00@00@01@2C". Hex longer than size*2 digits keeps its leading
	 * digits, and any size other than 4 yields two groups.
	 */
	protected String makeString(int number,int size)
	{
        String tmp2=Integer.toHexString(number);
        if (tmp2.length()>size*2) tmp2 = tmp2.substring(0,size*2);
        while (tmp2.length()<size*2) tmp2='0'+tmp2;
		
		String res = "";
		if (size==4) res = tmp2.substring(0,2)+'@'+tmp2.substring(2,4)+'@'+tmp2.substring(4,6)+'@'+tmp2.substring(6,8);
		else res = tmp2.substring(0,2)+'@'+tmp2.substring(2,4);

		return res.toUpperCase();
	}

	protected String makeString(int number)
	{
		return makeString(number,4);
	}
}
