/*
 * Stand-in for the retail server's catalogue price (stubs/): price number N of a product in a
 * department, in minor units, with its validity period.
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
@Table(name = "catalog_price")
public class PriceEntityBillet extends PKGenerated {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "product_marking")
    private ProductEntityBillet product;

    @ManyToOne
    @JoinColumn(name = "department_number")
    private DepartEntityBillet department;

    private Long number;

    private long price;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "begin_date")
    private Date beginDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "sent_to_scales")
    private Boolean sentToScales;

    public void setProduct(ProductEntityBillet product) {
        this.product = product;
    }

    public DepartEntityBillet getDepartment() {
        return department;
    }

    public void setDepartment(DepartEntityBillet department) {
        this.department = department;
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
}
