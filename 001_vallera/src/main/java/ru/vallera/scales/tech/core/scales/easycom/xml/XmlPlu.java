/*
 * Binds one pluType entry. number and type are attributes; the other fields become child elements,
 * always in propOrder sequence. XmlPlu is used inside the insert, delete and update lists. Nested
 * objects carry the barcode with its structure attribute and the shelf life with its units.
 */
package ru.vallera.scales.tech.core.scales.easycom.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for pluType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pluType", propOrder = {
        "text",
        "eancode",
        "price",
        "shelflife",
        "productgroup",
        "department",
        "composition",
        "tare",
        "fixedweight"
})
public class XmlPlu implements Serializable {

    private static final long serialVersionUID = 1L;
    // The defaultValue annotations only record schema defaults; this class never fills them in. A
    // null wrapper field such as price or tare is simply left out of the output.
    @XmlElement(defaultValue = "")
    protected String         text;
    protected XmlEanCode eancode;
    @XmlElement(defaultValue = "0")
    protected Integer        price;
    protected XmlShelfLife   shelflife;
    @XmlElement(defaultValue = "1")
    protected String         productgroup;
    @XmlElement(defaultValue = "1")
    protected Integer        department;
    @XmlElement(defaultValue = "")
    protected String         composition;
    @XmlElement(defaultValue = "0")
    protected Integer        tare;
    @XmlElement(defaultValue = "0")
    protected Integer        fixedweight;
    // number is a primitive, so it is always written and reads 0 when never set.
    @XmlAttribute(required = true)
    protected int            number;
    @XmlAttribute
    protected XmlPluTypeEnum         type;

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public XmlEanCode getEancode() {
        return eancode;
    }

    public void setEancode(XmlEanCode value) {
        this.eancode = value;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer value) {
        this.price = value;
    }

    public XmlShelfLife getShelflife() {
        return shelflife;
    }

    public void setShelflife(XmlShelfLife value) {
        this.shelflife = value;
    }

    public String getProductgroup() {
        return productgroup;
    }

    public void setProductgroup(String value) {
        this.productgroup = value;
    }

    public Integer getDepartment() {
        return department;
    }

    public void setDepartment(Integer value) {
        this.department = value;
    }

    public String getComposition() {
        return composition;
    }

    public void setComposition(String value) {
        this.composition = value;
    }

    public Integer getTare() {
        return tare;
    }

    public void setTare(Integer value) {
        this.tare = value;
    }

    public Integer getFixedweight() {
        return fixedweight;
    }

    public void setFixedweight(Integer value) {
        this.fixedweight = value;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int value) {
        this.number = value;
    }

    // A null type leaves the attribute out of the XML, but this getter still reports WEIGHED. So
    // the getter and the serialized output can differ.
    public XmlPluTypeEnum getType() {
        if (type == null) {
            return XmlPluTypeEnum.WEIGHED;
        } else {
            return type;
        }
    }

    public void setType(XmlPluTypeEnum value) {
        this.type = value;
    }
}
