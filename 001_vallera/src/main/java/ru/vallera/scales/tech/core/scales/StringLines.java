/*
 * Packs a list of text lines into one byte array, each line encoded in cp866 and preceded by its
 * font size and byte length. Every line after the first also starts with a carriage return, 13.
 * getBytes sizes the array with getBytesCount, then fills it in the same order.
 */
package ru.vallera.scales.tech.core.scales;

import java.util.ArrayList;

class StringLines {
	ArrayList<StringLine> lines = new ArrayList<StringLine>();
	void addLine(StringLine line){
		lines.add(line);
	}
	/**
	 * Needs at least one line, since an empty list throws IndexOutOfBoundsException. For "AB" at
	 * font 2 and "C" at font 3, the count is 2+2+3+1 = 8 and getBytes yields 2, 2, 'A', 'B', 13,
	 * 3, 1, 'C'.
	 */
	int getBytesCount() throws Exception{
		int result = 0;
		result +=2; // fontSize + size
		result += lines.get(0).text.getBytes("cp866").length;
		for(int i=1;i<lines.size();i++){
			result +=3; // CR + fontSize + size
			result += lines.get(i).text.getBytes("cp866").length; 
		}
		return result;
	}
	byte[] getBytes() throws Exception{
		byte[] result = new byte[getBytesCount()];
		int offset = 0;
		result[0] = lines.get(0).fontSize;
		result[1] = (byte) lines.get(0).text.getBytes("cp866").length;
		offset += 2;
		byte[] temp = lines.get(0).text.getBytes("cp866");
		System.arraycopy(temp, 0, result, offset, temp.length);
		offset += temp.length;
		for(int i=1;i<lines.size();i++){
			temp = lines.get(i).text.getBytes("cp866");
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
