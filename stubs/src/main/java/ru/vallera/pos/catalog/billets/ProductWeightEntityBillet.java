/*
 * Stand-in for the retail server's catalogue weight product (stubs/).
 */
package ru.vallera.pos.catalog.billets;

import javax.persistence.Entity;

@Entity
public class ProductWeightEntityBillet extends ProductEntityBillet {

    private static final long serialVersionUID = 1L;

    public ProductWeightEntityBillet() {
        setPluginFullClassName(ProductWeightEntityBillet.class.getName());
    }
}
