/*
 * Persists a named group with a code, attached to one scales product through the id_Product
 * column. The product side lists these rows through getGroups(), mapped by the product field here.
 */
package ru.vallera.setretailx.scales;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

@Entity
@Table(name = "Scales_GroupEntity")
public class ScalesGroupEntity extends PKGenerated {

    private static final long serialVersionUID = 2757817057620289774L;

    /**
     * Owning side of the product's groups list; the product must be set here for the row to be
     * linked.
     */
    @ManyToOne
    @JoinColumn(name = "id_Product")
    private ScalesProductEntity product;
    private String name;
    private String kod;

    public ScalesGroupEntity() {
    }

    /**
     * Leaves product unset; the caller attaches it with setProduct before the group is linked to a
     * product.
     */
    public ScalesGroupEntity(String kod, String name) {
        super();
        this.kod = kod;
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("scales-group [code: %s; name: \"%s\"; product-code: %s]", 
                getKod(),
                getName(),
                getProduct() == null ? "(NULL)" : getProduct().getProductCode());
    }

    public ScalesProductEntity getProduct() {
        return product;
    }

    public void setProduct(ScalesProductEntity product) {
        this.product = product;
    }

    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
