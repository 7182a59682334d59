/*
 * Serializable value object for one barcode of a scales product, with a flag that keeps the code
 * off the scales and an optional price with its validity period. Values go in through either
 * constructor or the setters and come back unchanged, with no checks between them.
 */
package ru.vallera.scales.products.exporter.vo;

import java.io.Serializable;
import java.util.Date;

public class ScalesBarcodeVO implements Serializable {

	private static final long serialVersionUID = 2757817057620289774L;

	private String barcode;
	/**
	 * False unless set otherwise, so a barcode built with the no-argument constructor is not
	 * excluded from the scales.
	 */
	private boolean doNotSendToScales = false;
	/**
	 * The boxed Long stays null when no price is given, so a missing price can be told apart from
	 * a price of 0.
	 */
	private Long price;
	private Date priceBeginDate;
	private Date priceEndDate;

	public ScalesBarcodeVO() {
	}

	/**
	 * Sets only the code and the flag; the price and both dates stay null.
	 */
	public ScalesBarcodeVO(String barcode, boolean doNotSendToScales) {
		this.barcode = barcode;
		this.doNotSendToScales = doNotSendToScales;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public boolean isDoNotSendToScales() {
		return doNotSendToScales;
	}

	public void setDoNotSendToScales(boolean doNotSendToScales) {
		this.doNotSendToScales = doNotSendToScales;
	}

	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	public Date getPriceBeginDate() {
		return priceBeginDate;
	}

	/**
	 * The Date reference is stored as passed and returned as is by the getter.
	 */
	public void setPriceBeginDate(Date priceBeginDate) {
		this.priceBeginDate = priceBeginDate;
	}

	public Date getPriceEndDate() {
		return priceEndDate;
	}

	public void setPriceEndDate(Date priceEndDate) {
		this.priceEndDate = priceEndDate;
	}
}
