package ru.vallera.scales.tech.core.scales.easycom.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element
 * interface generated in the ru.vallera.scales.tech.core.scales.easycom.xml
 * package.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB finds the classes of this package through this registry, so each new bound type needs a
     * create method here.
     */
    public XmlPluData createXmlPluData() {
        return new XmlPluData();
    }
    public XmlEanCode createXmlEanCode() {
        return new XmlEanCode();
    }
    public XmlDeleteInstruction createXmlDeleteInstruction() {
        return new XmlDeleteInstruction();
    }
    public XmlUpdateInstruction createXmlUpdateInstruction() {
        return new XmlUpdateInstruction();
    }
    public XmlPlu createXmlPlu() {
        return new XmlPlu();
    }
    public XmlShelfLife createXmlShelfLife() {
        return new XmlShelfLife();
    }
    /**
     * All factory methods return fresh empty instances with every field unset.
     */
    public XmlInsertInstruction createXmlInsertInstruction() {
        return new XmlInsertInstruction();
    }

}
