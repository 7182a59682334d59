/*
 * Persists one numbered text line of a scales product, kept in the product's messages set.
 * Equality and hash depend only on the number. So within one product's HashSet each number occurs
 * once, and ScalesProductEntity.addMessage relies on that to replace a text.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@Entity
@Table(name = "scales_productentity_messages")
public class ScalesProductMessageEntity implements Serializable {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * optional = false means a message must have its product set before it can be saved.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "scales_productentity_id")
    private ScalesProductEntity product;

    @Column(name = "element")
    private String element;

    @Column(name = "number")
    private Integer number;

    public ScalesProductMessageEntity() {
    }

    public ScalesProductMessageEntity(String element, Integer number) {
        this.element = element;
        this.number = number;

    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public ScalesProductEntity getProduct() {
        return product;
    }

    public void setProduct(ScalesProductEntity product) {
        this.product = product;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScalesProductMessageEntity)) {
            return false;
        }
        ScalesProductMessageEntity scalesObj = (ScalesProductMessageEntity) obj;
        // Product, id and text are ignored, so messages of different products with the same number
        // are equal.
        return new EqualsBuilder().append(scalesObj.getNumber(), number).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the number alone to stay consistent with equals; changing the number of a
        // message already in a HashSet leaves it under its old hash.
        return new HashCodeBuilder().append(number).hashCode();
    }

    @Override
    public String toString() {
        // Prints the product through its toString, which does not list messages, so the two calls
        // do not recurse.
        return String.format("scales-product-message [scales-product: %s, number: %s, text: %s]", 
                getProduct(),
                getNumber(), 
                getElement());
    }

}
