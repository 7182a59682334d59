/*
 * Persistent binding of a PLU number and barcode to a scales number for one ScalesProductEntity.
 */
package ru.vallera.setretailx.scales;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * Класс связи между номером ПЛУ и весами
 *
 */
@Entity
@Table(name = "Scales_BindingWithPLUNumber")
public class PLUNumberBindingWithScales extends PKGenerated
{
	private static final long serialVersionUID = -6439353761930987943L;

	@ManyToOne(optional = false)
	@JoinColumn(name = "id_Product")
	private ScalesProductEntity product;
	
	private String barCode;
	private int	   pluNumber;
	private int    scalesNumber;
	
	@Override
	public String toString() {
		// The null check on product lets the string be built before setProduct is called.
		return String.format("plu-bind-with-scales [barcode: %s; plu: %s; scales-num: %s; product-code: %s]",
				getBarCode(), getPluNumber(), getScalesNumber(), getProduct() == null ? "(NULL)" : getProduct().getProductCode());
	}
	
	public ScalesProductEntity getProduct()
	{
		return product;
	}

	public void setProduct(ScalesProductEntity product)
	{
		this.product = product;
	}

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
	
	/**
	 * No-arg constructor required by JPA.
	 */
	public PLUNumberBindingWithScales() {
	}
	
	/**
	 * Leaves product null; the join is declared non-optional, so setProduct must be called before
	 * the entity is persisted.
	 */
	public PLUNumberBindingWithScales(String barCode,int pluNumber,int scalesNumber) {
		this.barCode = barCode;
		this.pluNumber = pluNumber;
		this.scalesNumber = scalesNumber;
	}
}
