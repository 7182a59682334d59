/*
 * Holds the criteria for the list of products not bound to scales: a department id, a goods group
 * name and a product code. Each stays null until set, and nothing here checks that only one of
 * them is given.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

/**
 * Фильтр списка непривязанных товаров: по коду товара, по номеру отдела или по коду группы.
 */
public class NotBindedProductsFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long departId;
	private String productGroupName;
	private String productCode;

	public Long getDepartId() {
		return departId;
	}

	public void setDepartId(Long departId) {
		this.departId = departId;
	}

	public String getProductGroupName() {
		return productGroupName;
	}

	public void setProductGroupName(String productGroupName) {
		this.productGroupName = productGroupName;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
}
