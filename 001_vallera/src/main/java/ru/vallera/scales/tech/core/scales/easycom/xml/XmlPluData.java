/*
 * Binds the pludata root with optional insert, delete and update sections, written in that order;
 * a null section is omitted. Unlike the instruction lists, these getters create nothing. A caller
 * must set a new instruction object before adding PLUs to it.
 */
package ru.vallera.scales.tech.core.scales.easycom.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for the pludata root element.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "insert", "delete", "update" })
@XmlRootElement(name = "pludata")
public class XmlPluData implements Serializable {

    private static final long serialVersionUID = 1L;
    protected XmlInsertInstruction insert;
    protected XmlDeleteInstruction delete;
    protected XmlUpdateInstruction update;

    public XmlInsertInstruction getInsert() {
        return insert;
    }

    public void setInsert(XmlInsertInstruction value) {
        this.insert = value;
    }

    public XmlDeleteInstruction getDelete() {
        return delete;
    }

    public void setDelete(XmlDeleteInstruction value) {
        this.delete = value;
    }

    public XmlUpdateInstruction getUpdate() {
        return update;
    }

    public void setUpdate(XmlUpdateInstruction value) {
        this.update = value;
    }

}
