/*
 * One text line paired with the font size byte that StringLines writes before it.
 */
package ru.vallera.scales.tech.core.scales;

class StringLine{
	String text;
	byte fontSize = 2;
	StringLine(String text,byte fontSize){
		this.text = text;
		this.fontSize = fontSize;
	}
}
