package ru.vallera.scales.tech.errors.xml.datatypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a scales model's errors file: the texts of its error codes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "error"
})
@XmlRootElement(name = "errors")
public class Errors {

    protected List<Error> error;

    public List<Error> getError() {
        // Created on first access, so the getter never returns null. Callers add to the live list
        // it returns.
        if (error == null) {
            error = new ArrayList<>();
        }
        return error;
    }
}
