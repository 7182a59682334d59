/**
 * Puts every element of the error datatypes package into one namespace, with qualified element
 * names.
 */
@XmlSchema(namespace = "http://vallera.ru/scaleserrors", elementFormDefault = XmlNsForm.QUALIFIED)
package ru.vallera.scales.tech.errors.xml.datatypes;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
