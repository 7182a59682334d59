package ru.vallera.scales.tech.core.scales.easycom.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for unitsType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="unitsType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="days"/>
 *     &lt;enumeration value="halfdays"/>
 *     &lt;enumeration value="minutes"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "unitsType")
@XmlEnum
public enum XmlTimeUnitEnum {

    /**
     * The XML names are lower case; halfdays is written as one word.
     */
    @XmlEnumValue("days")
    DAYS("days"),
    @XmlEnumValue("halfdays")
    HALFDAYS("halfdays"),
    @XmlEnumValue("minutes")
    MINUTES("minutes");
    private final String value;

    XmlTimeUnitEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive; null or an unknown string throws
     * IllegalArgumentException.
     */
    public static XmlTimeUnitEnum fromValue(String v) {
        for (XmlTimeUnitEnum c : XmlTimeUnitEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
