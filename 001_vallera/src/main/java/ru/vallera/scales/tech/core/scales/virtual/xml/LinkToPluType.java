package ru.vallera.scales.tech.core.scales.virtual.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for linkToPluType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="linkToPluType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="timeSending" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="plu" type="pluType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="actionType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="status" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "linkToPluType", propOrder = {
    "timeSending",
    "plu"
})
public class LinkToPluType {

  // The schema marks this element nillable, so a null value is written as an explicit xsi:nil
  // element rather than being left out.
  @XmlElement(required = true, nillable = true)
  @XmlSchemaType(name = "dateTime")
  protected XMLGregorianCalendar timeSending;
  // Required by the schema; nothing here enforces it, so a null plu is written with the element
  // simply left out.
  @XmlElement(required = true)
  protected PluType plu;
  // Attributes are optional; null means the attribute is omitted on output and stays null when
  // absent on input.
  @XmlAttribute(name = "actionType")
  protected String actionType;
  @XmlAttribute(name = "status")
  protected String status;

  /**
   * Gets the value of the timeSending property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   */
  public XMLGregorianCalendar getTimeSending() {
    return timeSending;
  }

  /**
   * Sets the value of the timeSending property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   */
  public void setTimeSending( XMLGregorianCalendar value ) {
    this.timeSending = value;
  }

  /**
   * Gets the value of the plu property.
   * 
   * @return possible object is {@link PluType }
   */
  public PluType getPlu() {
    return plu;
  }

  /**
   * Sets the value of the plu property.
   * 
   * @param value
   *          allowed object is {@link PluType }
   */
  public void setPlu( PluType value ) {
    this.plu = value;
  }

  /**
   * Gets the value of the actionType property.
   * 
   * @return possible object is {@link String }
   */
  public String getActionType() {
    return actionType;
  }

  /**
   * Sets the value of the actionType property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setActionType( String value ) {
    this.actionType = value;
  }

  /**
   * Gets the value of the status property.
   * 
   * @return possible object is {@link String }
   */
  public String getStatus() {
    return status;
  }

  /**
   * Sets the value of the status property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setStatus( String value ) {
    this.status = value;
  }

}
