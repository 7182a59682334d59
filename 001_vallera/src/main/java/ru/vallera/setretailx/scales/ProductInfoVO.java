/*
 * Holds one row of the list of products not bound to scales. Every value is a string, with a
 * getter and setter for each.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

/**
 * Строка списка непривязанных к весам товаров: штрих-код, отдел, причина, код, наименование,
 * цена и группы товара.
 */
public class ProductInfoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String barcode;
	private String department;
	private String description;
	private String item;
	private String name;
	/**
	 * The price is kept as text, so no arithmetic or rounding happens in this class.
	 */
	private String price;
	/**
	 * Each field starts as null and stays null until its setter is called.
	 */
	private String goodsGroupName;

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGoodsGroupName() {
		return goodsGroupName;
	}

	public void setGoodsGroupName(String goodsGroupName) {
		this.goodsGroupName = goodsGroupName;
	}
}
