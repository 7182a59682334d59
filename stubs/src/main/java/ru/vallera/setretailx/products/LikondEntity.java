/*
 * Stand-in for the retail server's ERP visibility period of a product (stubs/): a row hides the
 * product with that ERP code outside [beginDate, endDate].
 */
package ru.vallera.setretailx.products;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;

@Entity
@Table(name = "products_likond")
public class LikondEntity extends PKGenerated {

    private static final long serialVersionUID = 1L;

    private String marking;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "begin_date")
    private Date beginDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    public void setMarking(String marking) {
        this.marking = marking;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
