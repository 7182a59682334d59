/*
 * Serializable value object that ties one barcode to a PLU number on a numbered scale. It is a
 * plain holder with setters and getters and no checks.
 */
package ru.vallera.scales.products.exporter.vo;

import java.io.Serializable;

public class PLUNumberBindingWithScalesVO implements Serializable{

	private static final long serialVersionUID = -6439353761930987943L;

	private String barCode;
	/**
	 * As primitives, pluNumber and scalesNumber read 0 until set, so an unset binding looks the
	 * same as one bound to number 0.
	 */
	private int pluNumber;
	private int scalesNumber;

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public int getPluNumber() {
		return pluNumber;
	}

	public void setPluNumber(int pluNumber) {
		this.pluNumber = pluNumber;
	}

	public int getScalesNumber() {
		return scalesNumber;
	}

	public void setScalesNumber(int scalesNumber) {
		this.scalesNumber = scalesNumber;
	}

}
