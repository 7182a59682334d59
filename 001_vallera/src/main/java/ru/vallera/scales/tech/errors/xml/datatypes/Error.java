package ru.vallera.scales.tech.errors.xml.datatypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for error complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "error", propOrder = {
    "localization"
})
public class Error {

    // Serialized as child elements ahead of the attributes; stays null until first read, so an
    // error with no localizations unmarshals to an absent list.
    protected List<Localization> localization;
    @XmlAttribute(name = "startcode", required = true)
    protected long startcode;
    // Optional upper bound; null when the attribute is absent, unlike startcode which defaults to
    // 0.
    @XmlAttribute(name = "endcode")
    protected Long endcode;

    /** Gets the value of the localization property. */
    public List<Localization> getLocalization() {
        // Lazily creates the list, so callers never get null and add entries through the returned
        // live list; there is no setter.
        if (localization == null) {
            localization = new ArrayList<>();
        }
        return localization;
    }

    /** Gets the value of the startcode property. */
    public long getStartcode() {
        return startcode;
    }

    /** Sets the value of the startcode property.*/
    public void setStartcode(long value) {
        this.startcode = value;
    }

    /** Gets the value of the endcode property. */
    public Long getEndcode() {
        return endcode;
    }

    /** Sets the value of the endcode property. */
    public void setEndcode(Long value) {
        this.endcode = value;
    }

}
