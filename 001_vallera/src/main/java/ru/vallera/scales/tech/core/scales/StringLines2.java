/*
 * Same layout as StringLines, but the text is encoded as ISO-8859-5. The first line is written as
 * font size, length and bytes; every later line is prefixed by carriage return 13, its font size
 * and its length.
 */
package ru.vallera.scales.tech.core.scales;

import java.util.ArrayList;

class StringLines2 {
	ArrayList<StringLine> lines = new ArrayList<StringLine>();
	void addLine(StringLine line){
		lines.add(line);
	}
	/**
	 * An empty list throws IndexOutOfBoundsException. Lengths are cast to byte, keeping the low 8
	 * bits, so a 300-byte line is written with length 44.
	 */
	int getBytesCount() throws Exception{
		int result = 0;
		result +=2; // fontSize + size
		result += lines.get(0).text.getBytes("ISO8859_5").length;
		for(int i=1;i<lines.size();i++){
			result +=3; // CR + fontSize + size
			result += lines.get(i).text.getBytes("ISO8859_5").length; 
		}
		return result;
	}
	byte[] getBytes() throws Exception{
		byte[] result = new byte[getBytesCount()];
		int offset = 0;
		result[0] = lines.get(0).fontSize;
		result[1] = (byte) lines.get(0).text.getBytes("ISO8859_5").length;
		offset += 2;
		byte[] temp = lines.get(0).text.getBytes("ISO8859_5");
		System.arraycopy(temp, 0, result, offset, temp.length);
		offset += temp.length;
		for(int i=1;i<lines.size();i++){
			temp = lines.get(i).text.getBytes("ISO8859_5");
			result[offset] = 13;
			result[offset+1] = lines.get(i).fontSize;
			result[offset+2] = (byte) temp.length;
			offset += 3;
			System.arraycopy(temp, 0, result, offset, temp.length);
			offset += temp.length;
		}
		return result;
	}
}
