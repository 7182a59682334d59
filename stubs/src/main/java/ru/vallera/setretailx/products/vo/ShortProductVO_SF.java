/*
 * Stand-in for the retail server's GUI row "product not loaded to scales" (stubs/).
 */
package ru.vallera.setretailx.products.vo;

import java.io.Serializable;

import ru.vallera.pos.catalog.billets.ProductEntityBillet;

public class ShortProductVO_SF implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    private String reason;
    private String pluNumber;

    public ShortProductVO_SF() {
    }

    public ShortProductVO_SF(ProductEntityBillet product) {
        this.code = product.getMarkingOfTheGood();
        this.name = product.getName();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getPLUNumber() {
        return pluNumber;
    }

    public void setPLUNumber(String pluNumber) {
        this.pluNumber = pluNumber;
    }
}
