/*
 * Stand-in for the retail server's product plugin property (stubs/): a key and a value of a
 * product, with child properties forming a tree.
 */
package ru.vallera.pos.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;
import ru.vallera.pos.catalog.billets.ProductEntityBillet;

@Entity
@Table(name = "catalog_plugin_property")
public class PluginProperty extends PKGenerated {

    private static final long serialVersionUID = 1L;

    /** Set on top-level properties only. */
    @ManyToOne
    @JoinColumn(name = "product_marking")
    private ProductEntityBillet product;

    @ManyToOne
    @JoinColumn(name = "parent_id")
    private PluginProperty parent;

    @Column(name = "prop_key")
    private String key;

    @Column(name = "prop_value")
    private String value;

    @OneToMany(mappedBy = "parent")
    @OrderBy("id")
    private List<PluginProperty> properties = new ArrayList<>();

    public void setProduct(ProductEntityBillet product) {
        this.product = product;
    }

    public void setParent(PluginProperty parent) {
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<PluginProperty> getProperties() {
        return properties;
    }
}
