package ru.vallera.scales.tech.errors.xml.datatypes;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the ru.vallera.scales.tech.errors.xml.datatypes package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB needs a public no-arg constructor to instantiate the registry.
     */
    public ObjectFactory() {}

    /** Create a new Errors instance. */
    public Errors createErrors() {
        // Errors is the root type of this package; each call returns a fresh, empty instance.
        return new Errors();
    }

    /** Create a new Error instance. */
    public Error createError() {
        return new Error();
    }

    /** Create a new Localization instance. */
    public Localization createLocalization() {
        return new Localization();
    }
    
}
