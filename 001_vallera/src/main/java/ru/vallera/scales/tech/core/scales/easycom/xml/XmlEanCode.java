package ru.vallera.scales.tech.core.scales.easycom.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for eancodeType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "eancodeType", propOrder = { "value" })
public class XmlEanCode implements

Serializable {

    private static final long serialVersionUID = 1L;
    // The text content of the element.
    @XmlValue
    protected String value;
    // Written as the structure attribute, not as text content.
    @XmlAttribute(name = "structure")
    protected String barcodePrefix;

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the barcodePrefix property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getBarcodePrefix() {
        return barcodePrefix;
    }

    /**
     * Sets the value of the barcodePrefix property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setBarcodePrefix(String value) {
        this.barcodePrefix = value;
    }

}
