package ru.vallera.scales.tech.errors.xml.datatypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for localization complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "localization")
public class Localization {

    /**
     * Required by the schema; the binding does not enforce it on the Java side, so it may still be
     * null.
     */
    @XmlAttribute(name = "language", required = true)
    protected String language;
    /**
     * Optional; null when the attribute is absent from the XML.
     */
    @XmlAttribute(name = "text")
    protected String text;

    /** Gets the value of the language property. */
    public String getLanguage() {
        return language;
    }

    /** Sets the value of the language property. */
    public void setLanguage(String value) {
        this.language = value;
    }

    /** Gets the value of the text property. */
    public String getText() {
        return text;
    }

    /** Sets the value of the text property. */
    public void setText(String value) {
        this.text = value;
    }

}
