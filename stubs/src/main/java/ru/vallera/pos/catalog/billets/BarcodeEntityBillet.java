/*
 * Stand-in for the retail server's catalogue barcode (stubs/); a barcode with a price is a
 * markdown of the product.
 */
package ru.vallera.pos.catalog.billets;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;

@Entity
@Table(name = "catalog_barcode")
public class BarcodeEntityBillet extends PKGenerated {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "product_marking")
    private ProductEntityBillet product;

    private String code;

    private Long price;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "begin_date")
    private Date beginDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "sent_to_scales")
    private Boolean sentToScales;

    private boolean deleted;

    @Column(name = "do_not_send_to_scales")
    private boolean doNotSendToScales;

    @Column(name = "scale_usage_disabled")
    private Boolean scaleUsageDisabled;

    public void setProduct(ProductEntityBillet product) {
        this.product = product;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getSentToScales() {
        return sentToScales;
    }

    public void setSentToScales(Boolean sentToScales) {
        this.sentToScales = sentToScales;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDoNotSendToScales() {
        return doNotSendToScales;
    }

    public Boolean getScaleUsageDisabled() {
        return scaleUsageDisabled;
    }
}
