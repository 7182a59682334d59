/*
 * Embeddable pair of a product marking and a PLU number, mapped to the product_marking and
 * plu_number columns; values are set once through the two-argument constructor and only read
 * afterwards.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A PLU number set by hand in a scales template for a product.
 */
@Embeddable
public class ScalesTemplatePluVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "product_marking")
	private String productMarking;

	@Column(name = "plu_number")
	private int pluNumber;

	/**
	 * No-argument constructor for JPA, which fills the fields itself.
	 */
	public ScalesTemplatePluVO() {
	}

	public ScalesTemplatePluVO(String productMarking, int pluNumber) {
		this.productMarking = productMarking;
		this.pluNumber = pluNumber;
	}

	public String getProductMarking() {
		return productMarking;
	}

	public int getPluNumber() {
		return pluNumber;
	}
}
