/*
 * A text line paired with a font size byte, with the same shape as StringLine.
 */
package ru.vallera.scales.tech.core.scales;

class StringLine2{
	String text;
	byte fontSize = 2;
	StringLine2(String text,byte fontSize){
		this.text = text;
		this.fontSize = fontSize;
	}
}
