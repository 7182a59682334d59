/**
 * Places every element mapped in this package in the virtual-scales namespace, with element names
 * written namespace-qualified.
 */
@XmlSchema(namespace = "http://scales-vendor.example/scales/virtualscales", elementFormDefault = XmlNsForm.QUALIFIED)
package ru.vallera.scales.tech.core.scales.virtual.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
