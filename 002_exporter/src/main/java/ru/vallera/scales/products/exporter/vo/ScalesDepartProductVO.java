/*
 * Mutable bean filled through setters and read through getters. It holds a department's name, its
 * number and two prices, price and exPrice, each with its own begin and end date.
 */
package ru.vallera.scales.products.exporter.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * Prices of a product in one department. A null number means the price holds for every
 * department; prices are in minor units and read as 0 when unset.
 */
public class ScalesDepartProductVO implements Serializable {

	private static final long serialVersionUID = 4386421771958035467L;

	private String name;
	private int departId;
	/**
	 * Boxed, so getNumber returns null rather than 0 when no number was set.
	 */
	private Long number;
	private long price;
	/**
	 * The dates are kept as given: the getters return the same Date objects the setters received,
	 * so changing one afterwards changes this object too.
	 */
	private Date priceBeginDate;
	private Date priceEndDate;
	/**
	 * Stored as given, like price; nothing here relates it to price or compares its begin and end
	 * dates.
	 */
	private long exPrice;
	private Date exPriceBeginDate;
	private Date exPriceEndDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDepartId(int departId) {
		this.departId = departId;
	}

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public Date getPriceBeginDate() {
		return priceBeginDate;
	}

	public void setPriceBeginDate(Date priceBeginDate) {
		this.priceBeginDate = priceBeginDate;
	}

	public Date getPriceEndDate() {
		return priceEndDate;
	}

	public void setPriceEndDate(Date priceEndDate) {
		this.priceEndDate = priceEndDate;
	}

	public long getExPrice() {
		return exPrice;
	}

	public void setExPrice(long exPrice) {
		this.exPrice = exPrice;
	}

	public Date getExPriceBeginDate() {
		return exPriceBeginDate;
	}

	public void setExPriceBeginDate(Date exPriceBeginDate) {
		this.exPriceBeginDate = exPriceBeginDate;
	}

	public Date getExPriceEndDate() {
		return exPriceEndDate;
	}

	public void setExPriceEndDate(Date exPriceEndDate) {
		this.exPriceEndDate = exPriceEndDate;
	}
}
