/**
 * Places every element in these bindings in one namespace, qualifying nested elements too.
 */
@XmlSchema(namespace = "http://vendor.example/scales/easycom", elementFormDefault = XmlNsForm.QUALIFIED)
package ru.vallera.scales.tech.core.scales.easycom.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
