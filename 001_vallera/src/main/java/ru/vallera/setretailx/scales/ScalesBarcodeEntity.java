/*
 * Persistent barcode of a scales product. It carries an optional price of its own with a validity
 * period, a flag that keeps it from being sent to scales, and the outcome of linking it to scales.
 * Rows point to their ScalesProductEntity through scales_productentity_id, and only REFRESH
 * cascades from a barcode to its product.
 */
package ru.vallera.setretailx.scales;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;

/**
 * Штрих-код весового товара
 */
@Entity
@Table(name = "scales_productentity_barcodes")
public class ScalesBarcodeEntity extends PKGenerated {
	private static final long serialVersionUID = 2757817057620289774L;

	public enum LinkErrorReason {
		OK,
		SCALES_NOT_FOUND,
		PLU_DUPLICATED;
	}

	/**
	 * There is no optional=false here, so product may be null; toString prints (NULL) in that
	 * case.
	 */
	@ManyToOne(cascade = CascadeType.REFRESH)
	@JoinColumn(name = "scales_productentity_id")
	private ScalesProductEntity product;
	
	@Column(name = "element")
	private String barcode;
	
	@Column(name = "do_not_send_to_scales")
	private boolean doNotSendToScales = false;

	/**
	 * New instances start as OK unless the full constructor passes another value.
	 */
	@Column(name = "link_error")
	private LinkErrorReason linkErrorReason = LinkErrorReason.OK;
	
	/**
	 * A nullable Long, so a missing price can be told apart from zero; the column name defaults to
	 * the field name.
	 */
	@Column
	private Long price;
	
	@Column(name = "price_begin_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date priceBeginDate;

	@Column(name = "price_end_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date priceEndDate;
	
	/**
	 * No-arg constructor for JPA; it keeps the defaults of false for doNotSendToScales and OK for
	 * linkErrorReason.
	 */
	public ScalesBarcodeEntity() {
	}

	/**
	 * Leaves product null; setProduct ties the barcode to its product.
	 */
	public ScalesBarcodeEntity(String barcode, boolean doNotSendToScales,
			LinkErrorReason linkErrorReason, Long price, Date priceBeginDate,
			Date priceEndDate) {
		super();
		this.barcode = barcode;
		this.doNotSendToScales = doNotSendToScales;
		this.linkErrorReason = linkErrorReason;
		this.price = price;
		this.priceBeginDate = priceBeginDate;
		this.priceEndDate = priceEndDate;
	}

	@Override
	public String toString() {
		return String.format("SBE [bs: %s; product.code: %s; price: %s]", getBarcode(),
				getProduct() == null ? "(NULL)" : getProduct().getProductCode(), getPrice());
	}

	/**
	 * Получить статус привязки номера весов к штрих-коду
	 * @return значение linkErrorReason
	 */
	public LinkErrorReason getLinkErrorReason() {
		return linkErrorReason;
	}

	/**
	 * Установить статус привязки номера весов к штрих-коду
	 * @param linkErrorReason - значение для установки
	 */
	public void setLinkErrorReason(LinkErrorReason linkErrorReason) {
		this.linkErrorReason = linkErrorReason;
	}

	public ScalesProductEntity getProduct() {
		return product;
	}

	public void setProduct(ScalesProductEntity product) {
		this.product = product;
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
