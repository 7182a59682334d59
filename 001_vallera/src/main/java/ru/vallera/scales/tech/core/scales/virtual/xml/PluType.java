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
 * Java class for pluType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="pluType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="firstLine" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="secondLine" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="messageText" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="alternativeText1" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="alternativeText2" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="alternativeText3" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="certificationType" type="{http://www.w3.org/2001/XMLSchema}int" nillable="true"/>
 *         &lt;element name="barcode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="expired" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="expiredType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="price" type="{http://www.w3.org/2001/XMLSchema}int" default="0"/>
 *         &lt;element name="priceBeginDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="priceEndDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="exPrice" type="{http://www.w3.org/2001/XMLSchema}int" default="0"/>
 *         &lt;element name="exPriceBeginDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="exPriceEndDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="department" type="{http://www.w3.org/2001/XMLSchema}int" default="1"/>
 *         &lt;element name="product" type="productType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "pluType", propOrder = {
    "firstLine",
    "secondLine",
    "messageText",
    "alternativeText1",
    "alternativeText2",
    "alternativeText3",
    "certificationType",
    "barcode",
    "expired",
    "expiredType",
    "price",
    "priceBeginDate",
    "priceEndDate",
    "exPrice",
    "exPriceBeginDate",
    "exPriceEndDate",
    "department",
    "product"
})
public class PluType {

  // The empty-string default only applies when the element is present but empty on input; a new
  // object still holds null.
  @XmlElement(required = true, defaultValue = "")
  protected String firstLine;
  @XmlElement(required = true, defaultValue = "")
  protected String secondLine;
  @XmlElement(required = true, defaultValue = "")
  protected String messageText;
  @XmlElement(required = true, defaultValue = "")
  protected String alternativeText1;
  @XmlElement(required = true, defaultValue = "")
  protected String alternativeText2;
  @XmlElement(required = true, defaultValue = "")
  protected String alternativeText3;
  // Boxed Integer so null can stand for xsi:nil; a primitive int could not express that.
  @XmlElement(required = true, type = Integer.class, nillable = true)
  protected Integer certificationType;
  @XmlElement(required = true)
  protected String barcode;
  // Primitive with no annotation, so it is always written and reads as 0 when absent on input.
  protected int expired;
  @XmlElement(required = true)
  protected String expiredType;
  // Primitive int: the field can never be null and is always written, so 0 is sent even when no
  // price was set.
  @XmlElement(defaultValue = "0")
  protected int price;
  // Nillable, so null is written as xsi:nil, keeping the element present as the sequence requires.
  @XmlElement(required = true, nillable = true)
  @XmlSchemaType(name = "dateTime")
  protected XMLGregorianCalendar priceBeginDate;
  @XmlElement(required = true, nillable = true)
  @XmlSchemaType(name = "dateTime")
  protected XMLGregorianCalendar priceEndDate;
  @XmlElement(defaultValue = "0")
  protected int exPrice;
  @XmlElement(required = true, nillable = true)
  @XmlSchemaType(name = "dateTime")
  protected XMLGregorianCalendar exPriceBeginDate;
  @XmlElement(required = true, nillable = true)
  @XmlSchemaType(name = "dateTime")
  protected XMLGregorianCalendar exPriceEndDate;
  // The schema default of 1 applies only during unmarshalling of an empty element; Java
  // construction leaves 0.
  @XmlElement(defaultValue = "1")
  protected int department;
  @XmlElement(required = true)
  protected ProductType product;
  // Required attribute but a primitive, so it is always written, as 0 when never set.
  @XmlAttribute(name = "number", required = true)
  protected int number;

  /**
   * Gets the value of the firstLine property.
   * 
   * @return possible object is {@link String }
   */
  public String getFirstLine() {
    return firstLine;
  }

  /**
   * Sets the value of the firstLine property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setFirstLine( String value ) {
    this.firstLine = value;
  }

  /**
   * Gets the value of the secondLine property.
   * 
   * @return possible object is {@link String }
   */
  public String getSecondLine() {
    return secondLine;
  }

  /**
   * Sets the value of the secondLine property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setSecondLine( String value ) {
    this.secondLine = value;
  }

  /**
   * Gets the value of the messageText property.
   * 
   * @return possible object is {@link String }
   */
  public String getMessageText() {
    return messageText;
  }

  /**
   * Sets the value of the messageText property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setMessageText( String value ) {
    this.messageText = value;
  }

  /**
   * Gets the value of the alternativeText1 property.
   * 
   * @return possible object is {@link String }
   */
  public String getAlternativeText1() {
    return alternativeText1;
  }

  /**
   * Sets the value of the alternativeText1 property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setAlternativeText1( String value ) {
    this.alternativeText1 = value;
  }

  /**
   * Gets the value of the alternativeText2 property.
   * 
   * @return possible object is {@link String }
   */
  public String getAlternativeText2() {
    return alternativeText2;
  }

  /**
   * Sets the value of the alternativeText2 property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setAlternativeText2( String value ) {
    this.alternativeText2 = value;
  }

  /**
   * Gets the value of the alternativeText3 property.
   * 
   * @return possible object is {@link String }
   */
  public String getAlternativeText3() {
    return alternativeText3;
  }

  /**
   * Sets the value of the alternativeText3 property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setAlternativeText3( String value ) {
    this.alternativeText3 = value;
  }

  /**
   * Gets the value of the certificationType property.
   * 
   * @return possible object is {@link Integer }
   */
  public Integer getCertificationType() {
    return certificationType;
  }

  /**
   * Sets the value of the certificationType property.
   * 
   * @param value
   *          allowed object is {@link Integer }
   */
  public void setCertificationType( Integer value ) {
    this.certificationType = value;
  }

  /**
   * Gets the value of the barcode property.
   * 
   * @return possible object is {@link String }
   */
  public String getBarcode() {
    return barcode;
  }

  /**
   * Sets the value of the barcode property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setBarcode( String value ) {
    this.barcode = value;
  }

  /**
   * Gets the value of the expired property.
   * 
   */
  public int getExpired() {
    return expired;
  }

  /**
   * Sets the value of the expired property.
   * 
   */
  public void setExpired( int value ) {
    this.expired = value;
  }

  /**
   * Gets the value of the expiredType property.
   * 
   * @return possible object is {@link String }
   */
  public String getExpiredType() {
    return expiredType;
  }

  /**
   * Sets the value of the expiredType property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setExpiredType( String value ) {
    this.expiredType = value;
  }

  /**
   * Gets the value of the price property.
   * 
   */
  public int getPrice() {
    return price;
  }

  /**
   * Sets the value of the price property.
   * 
   */
  public void setPrice( int value ) {
    this.price = value;
  }

  /**
   * Gets the value of the priceBeginDate property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   */
  public XMLGregorianCalendar getPriceBeginDate() {
    return priceBeginDate;
  }

  /**
   * Sets the value of the priceBeginDate property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   */
  public void setPriceBeginDate( XMLGregorianCalendar value ) {
    this.priceBeginDate = value;
  }

  /**
   * Gets the value of the priceEndDate property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   */
  public XMLGregorianCalendar getPriceEndDate() {
    return priceEndDate;
  }

  /**
   * Sets the value of the priceEndDate property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   */
  public void setPriceEndDate( XMLGregorianCalendar value ) {
    this.priceEndDate = value;
  }

  /**
   * Gets the value of the exPrice property.
   * 
   */
  public int getExPrice() {
    return exPrice;
  }

  /**
   * Sets the value of the exPrice property.
   * 
   */
  public void setExPrice( int value ) {
    this.exPrice = value;
  }

  /**
   * Gets the value of the exPriceBeginDate property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   */
  public XMLGregorianCalendar getExPriceBeginDate() {
    return exPriceBeginDate;
  }

  /**
   * Sets the value of the exPriceBeginDate property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   */
  public void setExPriceBeginDate( XMLGregorianCalendar value ) {
    this.exPriceBeginDate = value;
  }

  /**
   * Gets the value of the exPriceEndDate property.
   * 
   * @return possible object is {@link XMLGregorianCalendar }
   */
  public XMLGregorianCalendar getExPriceEndDate() {
    return exPriceEndDate;
  }

  /**
   * Sets the value of the exPriceEndDate property.
   * 
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   */
  public void setExPriceEndDate( XMLGregorianCalendar value ) {
    this.exPriceEndDate = value;
  }

  /**
   * Gets the value of the department property.
   * 
   */
  public int getDepartment() {
    return department;
  }

  /**
   * Sets the value of the department property.
   * 
   */
  public void setDepartment( int value ) {
    this.department = value;
  }

  /**
   * Gets the value of the product property.
   * 
   * @return possible object is {@link ProductType }
   */
  public ProductType getProduct() {
    return product;
  }

  /**
   * Sets the value of the product property.
   * 
   * @param value
   *          allowed object is {@link ProductType }
   */
  public void setProduct( ProductType value ) {
    this.product = value;
  }

  /**
   * Gets the value of the number property.
   * 
   */
  public int getNumber() {
    return number;
  }

  /**
   * Sets the value of the number property.
   * 
   */
  public void setNumber( int value ) {
    this.number = value;
  }

}
