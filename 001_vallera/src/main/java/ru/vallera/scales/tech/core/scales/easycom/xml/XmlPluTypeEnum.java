package ru.vallera.scales.tech.core.scales.easycom.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for plu-typeType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="plu-typeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="weighed"/>
 *     &lt;enumeration value="fixed weight"/>
 *     &lt;enumeration value="non-weighed"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "plu-typeType")
@XmlEnum
public enum XmlPluTypeEnum {

    /**
     * Each XmlEnumValue must match its constructor string so that fromValue and JAXB agree.
     */
    @XmlEnumValue("weighed")
    WEIGHED("weighed"),
    @XmlEnumValue("fixed weight")
    FIXED_WEIGHT("fixed weight"),
    @XmlEnumValue("non-weighed")
    NON_WEIGHED("non-weighed");
    private final String value;

    XmlPluTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive; null or an unknown string throws
     * IllegalArgumentException carrying the given value.
     */
    public static XmlPluTypeEnum fromValue(String v) {
        for (XmlPluTypeEnum c : XmlPluTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
