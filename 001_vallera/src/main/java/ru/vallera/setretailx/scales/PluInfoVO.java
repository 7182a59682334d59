package ru.vallera.setretailx.scales;

import java.io.Serializable;

/**
 * Сведения о ПЛУ и продукции
 */
public class PluInfoVO implements Serializable {
	
	/**
	 * Serializable value object; changing its fields needs a matching change of this
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	
	private int number;
	private String productCode;
	private String productName;
	
	/**
	 * Получить номер ПЛУ
	 * @return значение number
	 */
	public int getNumber() {
		return number;
	}
	/**
	 * Установить номер ПЛУ
	 * @param number - значение для установки
	 */
	public void setNumber(int number) {
		this.number = number;
	}
	/**
	 * Получить код продукции
	 * @return значение productCode
	 */
	public String getProductCode() {
		return productCode;
	}
	/**
	 * Установить код продукции
	 * @param prodcutCode - значение для установки
	 */
	public void setProductCode(String prodcutCode) {
		this.productCode = prodcutCode;
	}
	/**
	 * Получить имя продукции
	 * @return значение productName
	 */
	public String getProductName() {
		return productName;
	}
	/**
	 * Установить имя продукции
	 * @param productName - значение для установки
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

}
