package ru.vallera.scales.tech.core.scales.virtual.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="linkToPlu" type="linkToPluType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "", propOrder = {
    "linkToPlu"
})
@XmlRootElement( name = "links" )
public class Links {

  // Left null until first access so an unmarshalled document with no linkToPlu elements and a
  // fresh object behave the same through the getter.
  @XmlElement(required = true)
  protected List< LinkToPluType > linkToPlu;

  /**
   * Gets the value of the linkToPlu property.
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the linkToPlu property.
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getLinkToPlu().add(newItem);
   * </pre>
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link LinkToPluType }
   */
  public List< LinkToPluType > getLinkToPlu() {
    // Lazy creation means the getter never returns null, and the returned list is the stored one,
    // so callers add items by mutating it.
    if ( linkToPlu == null ) { 
      linkToPlu = new ArrayList< LinkToPluType >();
    }
    return this.linkToPlu;
  }

}
