package ru.vallera.scales.tech.core.scales;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.scales.products.exporter.vo.ExpiredType;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.scales.tech.core.communication.TCPPort;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

public class CAS1_6 extends Scales {

	private InputStream is = null;
	private BufferedInputStream bis = null;
	private OutputStream os = null;
	private BufferedOutputStream bos = null;
	
	/** Constructor. */
	public CAS1_6(TCPPort port) {
		super(port);
	}
	

	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException {}
	
	@Override
	public void clearMessage(int messageId) throws CommunicationException, ScalesException {
		super.open();
		try{
			is = getPort().getInputStream();
			bis = new BufferedInputStream(is);
			os = getPort().getOutputStream();
			bos = new BufferedOutputStream(os);
			
			if (!isValidCAS1_6()) {
				throw new ScalesException("Is not valid scales");
			}
			try {
				byte[] data = new byte[3];
				data[0] = (byte)0x8E;
				data[1] = (byte)(messageId & 0xff);
				data[2] = (byte)((messageId >> 8) & 0xff);
				bos.write(data);
        		bos.flush();
        		os.flush();
				int reply = is.read();
        		if(reply != 0xaa){
        			throw new ScalesException("Reply is " + reply);
        		}				
			} catch (IOException e) {
				throw new CommunicationException("Error writing to scales.", e);
			}

			try{
				bis.close();
				is.close();
			}catch(Throwable ex){}
		} finally {
			super.close();
		}
	}
	
	@Override
	public void clearPLU(int pluNumber) throws CommunicationException, ScalesException{ 
		super.open();
		try{
			is = getPort().getInputStream();
			bis = new BufferedInputStream(is);
			os = getPort().getOutputStream();
			bos = new BufferedOutputStream(os);
			
			if (!isValidCAS1_6()) {
				throw new ScalesException("Is not valid scales");
			}
			try {
				bos.write((byte)0x8d);
        		bos.write((byte)(pluNumber & 0xff));
        		bos.write((byte)((pluNumber >> 8)& 0xff));
        		bos.write((byte)((pluNumber >> 16)& 0xff));
        		bos.write((byte)((pluNumber >> 24)& 0xff));
        		bos.flush();
        		os.flush();
				int reply = is.read();
        		if(reply != 0xaa){
        			throw new ScalesException("Reply is " + reply);
        		}				
			} catch (IOException e) {
				throw new CommunicationException("Error writing to scales.", e);
			}

			try{
				bis.close();
				is.close();
			}catch(Throwable ex){}
		} finally {
			super.close();
		}
	}
	
	@Override
	public void loadMessage(Message message) throws CommunicationException, ScalesException {
		super.open();
		try{
			is = getPort().getInputStream();
			bis = new BufferedInputStream(is);
			os = getPort().getOutputStream();
			bos = new BufferedOutputStream(os);
			
			byte[] buffer = new byte[400];
			message.text = message.text.replace('\u0007',(char)0);
			message.text = message.text.replaceAll("\r\n", " ");
			message.text = message.text.replaceAll("\r", " ");
			message.text = message.text.replaceAll("\n", " ");
			
			String lines[] = wrapString(message.text, 50);

			try{
				byte[] temp;
				if ((lines.length >= 1) && (lines[0] != null))
					temp = lines[0].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 0 , temp.length);
				if ((lines.length >= 2) && (lines[1] != null))
					temp = lines[1].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 50 , temp.length);
				if ((lines.length >= 3) && (lines[2] != null))
					temp = lines[2].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 100 , temp.length);
				if ((lines.length >= 4) && (lines[3] != null))
					temp = lines[3].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 150 , temp.length);
				if ((lines.length >= 5) && (lines[4] != null))
					temp = lines[4].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 200 , temp.length);
				if ((lines.length >= 6) && (lines[5] != null))
					temp = lines[5].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 250 , temp.length);
				if ((lines.length >= 7) && (lines[6] != null))
					temp = lines[6].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 300 , temp.length);
				if ((lines.length >= 8) && (lines[7] != null))
					temp = lines[7].getBytes("cp866");
				else 
					temp = new byte[50];
				System.arraycopy(temp, 0, buffer, 350 , temp.length);
				
			}catch(UnsupportedEncodingException e1){
				throw new ScalesException("Unsupported charset");
			}

			if (!isValidCAS1_6()) {
				throw new ScalesException("Is not valid scales");
			}

			try {
				bos.write((byte)0x84);
        		bos.write((byte)(message.id & 0xff));
        		bos.write((byte)((message.id >> 8) & 0xff));
				bos.write(buffer);
        		bos.flush();
        		os.flush();
				int reply = bis.read();
				if (reply != 0xaa){
        			throw new ScalesException("Reply is " + reply);
				}
			} catch (IOException e) {
				throw new CommunicationException("Error writing to scales.", e);
			}
			try{
				bis.close();
				is.close();
			}catch(Throwable ex){}
		} finally {
			super.close();
		}
	}

	private byte charToBCD(char c) throws ScalesException{
		switch(c){
		case '0':{ return 0x00; }
		case '1':{ return 0x01; }
		case '2':{ return 0x02; }
		case '3':{ return 0x03; }
		case '4':{ return 0x04; }
		case '5':{ return 0x05; }
		case '6':{ return 0x06; }
		case '7':{ return 0x07; }
		case '8':{ return 0x08; }
		case '9':{ return 0x09; }
		default : {throw new ScalesException("Bad character in barcode");}
		}
	}
	
	private boolean isValidCAS1_6() throws CommunicationException {
		boolean result = false;
		byte [] reply = new byte[2];
		try{
			os.write((byte)0x01);
			os.flush();
			int readed = is.read(reply);
			if(readed == 1){
				readed = is.read(reply, 1,1);
			}
			if((reply[0] == (byte)0x01)&&(reply[1] == (byte)0x80))
				result = true;
		}catch (IOException e) {
			throw new CommunicationException("Error checking to scales.", e);
		}
		return result;
	}
	
	private static void convertToBCD(String value, byte[] buf, int offset, int len){
		while(value.length() < len*2)
			value = '0' + value;
		for(int pos = offset; pos < (offset + len); pos++){
			int spos = (pos - offset) * 2;
			int b = (Integer.parseInt(value.substring(spos,spos + 1)))*16 +  
			(Integer.parseInt(value.substring(spos + 1, spos +2)));
			buf[pos] = (byte)b;
		}
	}

	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		super.open();
		try{
			is = getPort().getInputStream();
			bis = new BufferedInputStream(is);
			os = getPort().getOutputStream();
			bos = new BufferedOutputStream(os);

			byte[] buffer = new byte[83];
			int pos = 0;
			buffer[pos++] = (byte)(plu.number & 0xff);
			buffer[pos++] = (byte)((plu.number >> 8) & 0xff);
			buffer[pos++] = (byte)((plu.number >> 16) & 0xff);
			buffer[pos++] = (byte)((plu.number >> 24) & 0xff);

			String barcode = Integer.toString(plu.barCodeWithoutPrefix);
			if(barcode.length() > 6) barcode = barcode.substring(barcode.length()-6);
			while(barcode.length() < 6) barcode = "0" + barcode;
			buffer[pos++] = charToBCD(barcode.charAt(5));
			buffer[pos++] = charToBCD(barcode.charAt(4));
			buffer[pos++] = charToBCD(barcode.charAt(3));
			buffer[pos++] = charToBCD(barcode.charAt(2));
			buffer[pos++] = charToBCD(barcode.charAt(1));
			buffer[pos++] = charToBCD(barcode.charAt(0));
			
			
			
			String ts = plu.firstLine.trim() + " " + plu.secondLine.trim();
			String[] ns = wrapString(ts, 23);

			byte[] temp;
			int len;
			try{
				if ((ns.length > 0) && (ns[0] != null))
					temp = ns[0].getBytes("cp866");
				else 
					temp = new byte[0];
				len = temp.length;
				if(len > 24) len = 24;
    			System.arraycopy(temp, 0, buffer, 10, len);
			}catch(UnsupportedEncodingException e){
				throw new ScalesException("Unsupported charset", e);
			}


			try{
				if ((ns.length > 1) && (ns[1] != null))
					temp = ns[1].getBytes("cp866");
				else 
					temp = new byte[0];
				len = temp.length;
				if(len > 24) len = 24;
				System.arraycopy(temp, 0, buffer, 38, len);
			}catch(UnsupportedEncodingException e){
				throw new ScalesException("Unsupported charset", e);
			}

			buffer[35] = 1;
			buffer[63] = 1;
			
			String certifiedCode = plu.certifiedCode;
			if(certifiedCode == null)
				certifiedCode = "    ";
			while(certifiedCode.length() < 4)
				certifiedCode = certifiedCode + "0"; 
			try {
				byte[] certifiedBuffer = certifiedCode.getBytes("cp866");
				buffer[64] = certifiedBuffer[0];
				buffer[36] = certifiedBuffer[1];
				buffer[65] = certifiedBuffer[2];
				buffer[37] = certifiedBuffer[3];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			buffer[66] = (byte)(plu.price & 0xff);
			buffer[67] = (byte)((plu.price >> 8) & 0xff);
			buffer[68] = (byte)((plu.price >> 16) & 0xff);
			buffer[69] = (byte)((plu.price >> 24) & 0xff);
			if (plu.expiredType == ExpiredType.HOURS){
				buffer[70] = 0;
				long exp = Math.round(Math.ceil((double)plu.expired / 24));
				if(exp > 999) exp = 999;
				convertToBCD(Long.toString(exp), buffer, 71, 2);
			}else{
				buffer[70] = 0;
				if(plu.expired > 999) plu.expired = 999;
				convertToBCD(Integer.toString(plu.expired), buffer, 71, 2);
			}
			buffer[75] = charToBCD(barcode.charAt(5));
			buffer[76] = charToBCD(barcode.charAt(4));
			buffer[77] = charToBCD(barcode.charAt(3));
			buffer[78] = charToBCD(barcode.charAt(2));
			buffer[79] = charToBCD(barcode.charAt(1));
			buffer[80] = charToBCD(barcode.charAt(0));

			buffer[81] = (byte)(plu.messageId & 0xff);
			buffer[82] = (byte)((plu.messageId >> 8) & 0xff);

			if (!isValidCAS1_6()) {
				throw new ScalesException("Is not valid scales");
			}
			try {
				os.write((byte)0x82);
				bos.write(buffer);
        		bos.flush();
        		os.flush();
				int reply = is.read();
        		if(reply != 0xaa){
        			throw new ScalesException("Reply is " + reply);
        		}				
			} catch (IOException e) {
				throw new CommunicationException("Error writing to scales.", e);
			}

			try{
				bis.close();
				is.close();
			}catch(Throwable ex){}
		} finally {
			super.close();
		}
	}

    /**
     * Разбивает текст на строки длиной не более width, по возможности по разделителям.
     * @param text
     * @param width
     * @return 
     */
    public static String[] wrapString(String text, int width) {
        if (text == null) {
            return new String[0];
        }

        if (width <= 0) {
            return new String[0];
        }

        String temp = text;
        List<String> strings = new ArrayList<String>();

        if (temp.length() > width) {
            while (true) {
                int wrapPos = width;
                if (wrapPos > temp.length() - 1) {
                	wrapPos = temp.length() - 1;
                }
                boolean delimiterFlag = false;
                do{
                	char c = temp.charAt(wrapPos);
                	
                	if ((c == ' ') || ( c == '.') || ( c == ',') || (c == ':'))
                		delimiterFlag = true;
                	wrapPos--;
                }while(!delimiterFlag && wrapPos > 1);

                String str;
                if (wrapPos == 1) {
                	wrapPos = width - 1;
                	str = temp.substring(0, wrapPos+1);
                	strings.add(str);
                	temp = temp.substring(wrapPos + 1).trim();
                } else {
                	str = temp.substring(0, wrapPos + 1);
                	strings.add(str);
                	temp = temp.substring(wrapPos + 1).trim();
                }
                if (temp.length() <= width) {
                    if (!temp.equals("")) {
                        strings.add(temp);
                    }
                    break;
                }
            }
        } else {
            strings.add(temp);
        }

        return strings.toArray(new String[strings.size()]);
    }
	
	
}
