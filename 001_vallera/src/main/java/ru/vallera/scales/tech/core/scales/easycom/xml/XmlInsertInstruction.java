/*
 * Binds insertType as repeated plu elements; the binding marks plu as required. getPlues lazily
 * creates the list and returns the live list for adding. setPlues replaces it outright.
 */
package ru.vallera.scales.tech.core.scales.easycom.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for insertType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "insertType", propOrder = { "plues" })
public class XmlInsertInstruction implements Serializable {

    private static final long serialVersionUID = 1L;
    @XmlElement(name = "plu", required = true)
    protected List<XmlPlu> plues;

    public List<XmlPlu> getPlues() {
        if (plues == null) {
            plues = new ArrayList<XmlPlu>();
        }
        return this.plues;
    }

    public void setPlues(List<XmlPlu> value) {
        this.plues = value;
    }

}
