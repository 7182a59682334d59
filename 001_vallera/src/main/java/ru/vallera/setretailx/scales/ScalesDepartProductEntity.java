/*
 * Persists one department-level price record for a scales product: the department number and name,
 * a main price and an "ex" price, each with an optional validity window, and a flag for whether
 * the record was loaded to scales. Rows belong to a ScalesProductEntity through the product
 * column, which owns the link that the product's department list maps by. clone builds a fresh
 * object through the setters. That copy shares the same product and Date objects with the original
 * rather than duplicating them.
 */
package ru.vallera.setretailx.scales;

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
@Table(name = "scales_departproductentity")
public class ScalesDepartProductEntity extends PKGenerated implements Cloneable {

    private static final long serialVersionUID = -2333143928978278983L;

    /**
     * Owning side of the link that ScalesProductEntity.getDepartment() maps by; id_product holds
     * the product row's key.
     */
    @ManyToOne
    @JoinColumn(name = "id_product")
    private ScalesProductEntity product;

    @Column(name = "price", nullable = false)
    private long price;

    /**
     * The four validity dates may be null; toString prints a null begin as "-infinite" and a null
     * end as "+infinite", so a null bound is shown as an open end.
     */
    @Column(name = "price_begin_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date priceBeginDate;

    @Column(name = "price_end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date priceEndDate;

    @Column(name = "exprice", nullable = false)
    private long exPrice;

    @Column(name = "ex_price_begin_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date exPriceBeginDate;

    @Column(name = "ex_price_end_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date exPriceEndDate;

    /**
     * A wrapper type, so the column can hold null. The setter accepts only a primitive, so null
     * can only arrive from the database.
     */
    @Column(name = "loadedtoscales")
    private Boolean loadedToScales;

    @Column(name = "depart_number", nullable = true)
    private Long number;

    @Column(name = "depart_name", nullable = true, length = 200)
    private String  name;

    @Override
    public ScalesDepartProductEntity clone() {
        // Copies the id too, so the copy stands for the same database row, not a new one.
        ScalesDepartProductEntity result = new ScalesDepartProductEntity();
        result.setId(this.getId());
        result.setProduct(this.getProduct());
        result.setPrice(this.getPrice());
        result.setPriceBeginDate(this.getPriceBeginDate());
        result.setPriceEndDate(this.getPriceEndDate());
        result.setExPrice(this.getExPrice());
        result.setExPriceBeginDate(this.getExPriceBeginDate());
        result.setExPriceEndDate(this.getExPriceEndDate());
        // setLoadedToScales takes a primitive boolean, so passing a null Boolean straight through
        // would throw NullPointerException on unboxing; null is turned into false instead.
        result.setLoadedToScales(this.isLoadedToScales() == null ? false : this.isLoadedToScales());
        result.setNumber(this.getNumber());
        result.setName(this.getName());
        return result;        
    }

    @Override
    public String toString() {
        // Each date is printed as ISO date, time and milliseconds, and a missing product prints
        // "(NULL)" instead of its code.
        return String.format("SDPE [ product.code: %s; dept-no: %s; price: %s (%s; %s); ex-price: %s (%s; %s)]",
                getProduct() == null ? "(NULL)" : getProduct().getProductCode(),
                getNumber(),
                getPrice(),
                getPriceBeginDate() == null ? "-infinite" : String.format("%1$tF %1$tT.%1$tL", getPriceBeginDate()),
                getPriceEndDate() == null ? "+infinite" : String.format("%1$tF %1$tT.%1$tL", getPriceEndDate()),
                getExPrice(),
                getExPriceBeginDate() == null ? "-infinite" : String.format("%1$tF %1$tT.%1$tL", getExPriceBeginDate()),
                getExPriceEndDate() == null ? "+infinite" : String.format("%1$tF %1$tT.%1$tL", getExPriceEndDate()));
    }

    /**
     * May return null even though the setter never stores null, because a loaded row can carry a
     * null column.
     */
    public Boolean isLoadedToScales() {
        return loadedToScales;
    }

    public void setLoadedToScales(boolean loadedToScales) {
        this.loadedToScales = loadedToScales;
    }

    public ScalesProductEntity getProduct() {
        return product;
    }

    public void setProduct(ScalesProductEntity product) {
        this.product = product;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public long getExPrice() {
        return exPrice;
    }

    public void setExPrice(long exPrice) {
        this.exPrice = exPrice;
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
