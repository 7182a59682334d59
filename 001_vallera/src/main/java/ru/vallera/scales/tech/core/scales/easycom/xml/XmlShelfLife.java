/*
 * Binds shelflifeType, with the int as text content and the unit as an attribute. Value 5 with
 * MINUTES marshals as a shelflife element with units="minutes" and text 5.
 */
package ru.vallera.scales.tech.core.scales.easycom.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for shelflifeType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "shelflifeType", propOrder = { "value" })
public class XmlShelfLife implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlValue
    protected int value;
    @XmlAttribute(name = "units")
    protected XmlTimeUnitEnum timeUnitType;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    // A null unit omits the attribute when marshalling, yet this getter reports DAYS.
    public XmlTimeUnitEnum getTimeUnitType() {
        if (timeUnitType == null) {
            return XmlTimeUnitEnum.DAYS;
        } else {
            return timeUnitType;
        }
    }

    public void setTimeUnitType(XmlTimeUnitEnum value) {
        this.timeUnitType = value;
    }

}
