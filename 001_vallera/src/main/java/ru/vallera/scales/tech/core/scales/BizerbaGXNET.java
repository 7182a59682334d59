/*
 * Appends Bizerba GX product and message records to a text file whose path comes from
 * Configuration. open builds the chain fos → bos → pw that the load methods write through, so it
 * must run before them and close must run after. Each record is a set of template lines from
 * Configuration with @...@ placeholders filled in. Fixed lines are printed through pw as
 * Windows-1251, while the line carrying text is turned into cp866 bytes, remapped by encode and
 * written straight into bos. The clear methods reuse the load methods with blank values.
 */
package ru.vallera.scales.tech.core.scales;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import ru.vallera.scales.tech.configuration.Configuration;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.FilePort;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/** Весы Bizerba серии GX.
 * 
 * Данные для весов дописываются в файл.
 * 
 */

public class BizerbaGXNET extends Scales {

	/** Generated serial. */
	private static final long serialVersionUID = 1L;
	
	private String fullFileName;
	
	private FileOutputStream fos;
	
	private BufferedOutputStream bos;
	
	private PrintStream pw;
	
	/** Constructor. */
	public BizerbaGXNET(FilePort port) {
		super(port);
	}

	
	
	/**
	 * Rewrites cp866 bytes in place. A byte 0x80–0xAF (signed -128 to -81) indexes encoders1 at
	 * 128 + byte, so 0x85 (-123) reads encoders1[5]. A byte 0xE0–0xEF (-32 to -17) indexes
	 * encoders2 at 32 + byte, so 0xE3 (-29) reads encoders2[3]. All other bytes, including ASCII,
	 * stay unchanged.
	 */
	private void encode(byte[] buffer){
		for(int i = 0; i < buffer.length; i++){
			if ((buffer[i] <= (byte)0xAF) && (buffer[i] >= (byte)0x80))
				// А - п
				buffer[i] = (byte)encoders1[128 + buffer[i]];
			else if ((buffer[i] <= (byte)0xEF) && (buffer[i] >= (byte)0xE0))
				// р - я
				buffer[i] = (byte)encoders2[32 + buffer[i]];
		}
	}
	
	//поддержка кодировки
	
	private static final int encoders1[] = { 0x41, 0xC0, 0x42, 0xC1, 0xC2, 0x45, 0xC3,           
		0xC5, 0xC6, 0xC7, 0x4B, 0xC8, 0x4D, 0x48, 0x4F, 0xC9, 0x50, 0x43, 0x54, 0xCA, 0xCB, 0x58,
		0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD7, 0xD8, 0xD9, 0xDA, 0x61, 0xE0, 0xEC, 0xE1, 0xE2, 0x65,
		0xE3, 0xE5, 0xE6, 0xE7, 0xED, 0xE8, 0xEE, 0xEF, 0x6F, 0xE9
	};
	
	/**
	 * Sixteen entries, one for each byte 0xE0–0xEF, while encoders1 holds 48, one for each byte
	 * 0x80–0xAF.
	 */
	private static final int encoders2[] = { 0x70, 0x63, 0xFD, 0xEA, 0xEB, 0x78, 0xF0, 0xF1,
		0xF2, 0xF3, 0xF4, 0xF5, 0xF7, 0xF8, 0xF9, 0xFA
	};

	
	/** Opens the output file. */
	public void open() throws CommunicationException {
		fullFileName = Configuration.BIZERBAGXNET_OutputFolderName + Configuration.BIZERBAGXNET_OutputFileName;
		try {
			// Append mode: each open adds records after those already in the file rather than
			// truncating it.
			fos = new FileOutputStream(fullFileName, true); //append to file
			bos = new BufferedOutputStream(fos);
			pw = new PrintStream(bos, true, "Windows-1251"); // PrintStream с автофлашем
		} catch (IOException ex) {
			throw new CommunicationException("Cannot create FileWriter " + ex.toString());
		}
	}

	/** Closes the output file. */
	public void close() throws CommunicationException {
		try {
			fos.flush();
			pw.close();
			bos.close();
			fos.close();
		} catch (IOException ex) {
			throw new CommunicationException("Cannot close FileWriter " + ex.toString());
		}
	}
	
	public void clearAllPLU() throws CommunicationException, ScalesException {
	}

	public void clearMessage(int messageId) throws CommunicationException, ScalesException {
		// очистка выполняется загрузкой пустого сообщения
		 loadMessage(new Message(messageId, "")); 
	}

	/**
	 * Overwrites the PLU by loading a record with price 0 and a name of three spaces (firstLine,
	 * separator, secondLine).
	 */
	public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
		PLU plu = new PLU();
		plu.number = pluNumber;
		plu.barCodeWithoutPrefix = 1;
		plu.barCodePrefix = 1;
		plu.department = 1;
		plu.price = 0;
		plu.firstLine = " ";
		plu.secondLine = " "; //пробелы вместо старого названия
		plu.expired = 0;
		loadPLU(plu);
	}
	
	public void loadMessage(Message message) throws CommunicationException, ScalesException {
		try {
			String line1 = Configuration.BIZERBAGXNET_LoadMessageLine1;
			pw.print(line1 + "\r\n");
			String line2 = Configuration.BIZERBAGXNET_LoadMessageLine2;
			// Example: id 5 becomes 1000005.
			line2 = line2.replace("@MessageID@", new Integer(message.id + 1000000).toString()); //номер сообщения дополняем
			line2 = line2.replace("@MessageText@", message.text);
			byte[] buf = line2.getBytes("cp866");
			encode(buf);
			// These bytes go straight into bos, skipping pw's Windows-1251 encoding. Because pw
			// writes into bos as it prints, line1, these bytes and the closing CRLF reach the file
			// in that order.
			bos.write(buf);
			pw.print("\r\n");
		} catch (UnsupportedEncodingException ex) {
			throw new ScalesException("Unsupported encoding. " + ex.toString());
		} catch (IOException ex) {
			throw new ScalesException("IOException. " + ex.toString());
		}
	}
	
	public void loadPLU(PLU plu)throws CommunicationException, ScalesException {
		String goodName = plu.firstLine + " " + plu.secondLine;
		String line1 = Configuration.BIZERBAGXNET_LoadGoodLine1;
		pw.print(line1 + "\r\n");
		String line2 = Configuration.BIZERBAGXNET_LoadGoodLine2;
		// The PLU number fills @PluNumber@, @GoodNameID@ and @GoodsItem@ alike.
		line2 = line2.replace("@PluNumber@", new Integer(plu.number).toString()); //тот же номер товара
		line2 = line2.replace("@GoodNameID@", new Integer(plu.number).toString()); //тот же id названия товара
		line2 = line2.replace("@MessageID@", new Integer(plu.messageId + 1000000).toString()); //номер сообщения дополняем
		line2 = line2.replace("@GoodPrice@", new Integer(plu.price).toString());
		line2 = line2.replace("@BarCode@", new Integer(plu.barCodeWithoutPrefix).toString());
		pw.print(line2 + "\r\n");
		String line3 = Configuration.BIZERBAGXNET_LoadGoodLine3;
		pw.print(line3 + "\r\n");
		String line4 = Configuration.BIZERBAGXNET_LoadGoodLine4;
		line4 = line4.replace("@GoodsItem@", new Integer(plu.number).toString()); //тот же номер товара
		line4 = line4.replace("@GoodsName@", goodName); 
		try {
			byte[] buf = line4.getBytes("cp866");
			encode(buf);
			bos.write(buf);
			pw.print("\r\n");
		} catch (UnsupportedEncodingException ex) {
			throw new ScalesException("Unsupported encoding. " + ex.toString());
		} catch (IOException ex) {
			throw new ScalesException("IOException. " + ex.toString());
		}
	}
}
