/*
 * Stand-in for the retail server's catalogue product (stubs/). The product's marking is its key,
 * and its prices and barcodes refer to it in their column product_marking.
 */
package ru.vallera.pos.catalog.billets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import ru.vallera.pos.catalog.PluginProperty;

@Entity
@Table(name = "catalog_product")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "product_type")
public class ProductEntityBillet implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "marking")
    private String markingOfTheGood;

    private String name;

    @Column(name = "erp_code")
    private String erpCode;

    private Integer status;

    private Boolean deleted = Boolean.FALSE;

    /** The product type: the class name of its plugin, which the queries select by. */
    @Column(name = "plugin_class")
    private String pluginFullClassName;

    @Column(name = "certification_type")
    private Integer certificationType;

    @ManyToOne
    @JoinColumn(name = "group_code")
    private GroupEntityBillet group;

    @OneToMany(mappedBy = "product")
    private Set<PriceEntityBillet> prices = new HashSet<>();

    @OneToMany(mappedBy = "product")
    private Set<BarcodeEntityBillet> barcodes = new HashSet<>();

    @OneToMany(mappedBy = "product")
    @OrderBy("id")
    private List<PluginProperty> pluginProperties = new ArrayList<>();

    public String getMarkingOfTheGood() {
        return markingOfTheGood;
    }

    public void setMarkingOfTheGood(String markingOfTheGood) {
        this.markingOfTheGood = markingOfTheGood;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setErpCode(String erpCode) {
        this.erpCode = erpCode;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public String getPluginFullClassName() {
        return pluginFullClassName;
    }

    public void setPluginFullClassName(String pluginFullClassName) {
        this.pluginFullClassName = pluginFullClassName;
    }

    public Integer getCertificationType() {
        return certificationType;
    }

    public void setCertificationType(Integer certificationType) {
        this.certificationType = certificationType;
    }

    public GroupEntityBillet getGroup() {
        return group;
    }

    public void setGroup(GroupEntityBillet group) {
        this.group = group;
    }

    public Set<PriceEntityBillet> getPrices() {
        return prices;
    }

    public Set<BarcodeEntityBillet> getBarcodes() {
        return barcodes;
    }

    public List<PluginProperty> getPluginProperties() {
        return pluginProperties;
    }
}
