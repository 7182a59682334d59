/*
 * Stand-in for the retail server's catalogue piece-weight product (stubs/).
 */
package ru.vallera.pos.catalog.billets;

import javax.persistence.Entity;

@Entity
public class ProductPieceWeightEntityBillet extends ProductEntityBillet {

    private static final long serialVersionUID = 1L;

    public ProductPieceWeightEntityBillet() {
        setPluginFullClassName(ProductPieceWeightEntityBillet.class.getName());
    }
}
