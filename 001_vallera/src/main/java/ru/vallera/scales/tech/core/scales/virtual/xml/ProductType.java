package ru.vallera.scales.tech.core.scales.virtual.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for productType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="productType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="descriptionOnScaleScreen" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="nameOnScaleScreen" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="alternativeText1" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="alternativeText2" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="alternativeText3" type="{http://www.w3.org/2001/XMLSchema}string" default=""/>
 *         &lt;element name="certificationType" type="{http://www.w3.org/2001/XMLSchema}int" nillable="true"/>
 *         &lt;element name="barcode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="productCode" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType( name = "productType", propOrder = {
    "descriptionOnScaleScreen",
    "nameOnScaleScreen",
    "alternativeText1",
    "alternativeText2",
    "alternativeText3",
    "certificationType",
    "barcode"
})
public class ProductType {

  // Required, but null is not rejected here; the element is simply omitted on output.
  @XmlElement(required = true)
  protected String descriptionOnScaleScreen;
  @XmlElement(required = true)
  protected String nameOnScaleScreen;
  @XmlElement(required = true, defaultValue = "")
  protected String alternativeText1;
  @XmlElement(required = true, defaultValue = "")
  protected String alternativeText2;
  @XmlElement(required = true, defaultValue = "")
  protected String alternativeText3;
  // Boxed so that null maps to xsi:nil, as in PluType.
  @XmlElement(required = true, type = Integer.class, nillable = true)
  protected Integer certificationType;
  @XmlElement(required = true)
  protected String barcode;
  // Optional attribute; null omits it.
  @XmlAttribute(name = "productCode")
  protected String productCode;

  /**
   * Gets the value of the descriptionOnScaleScreen property.
   * 
   * @return possible object is {@link String }
   */
  public String getDescriptionOnScaleScreen() {
    return descriptionOnScaleScreen;
  }

  /**
   * Sets the value of the descriptionOnScaleScreen property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setDescriptionOnScaleScreen( String value ) {
    this.descriptionOnScaleScreen = value;
  }

  /**
   * Gets the value of the nameOnScaleScreen property.
   * 
   * @return possible object is {@link String }
   */
  public String getNameOnScaleScreen() {
    return nameOnScaleScreen;
  }

  /**
   * Sets the value of the nameOnScaleScreen property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setNameOnScaleScreen( String value ) {
    this.nameOnScaleScreen = value;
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
   * Gets the value of the productCode property.
   * 
   * @return possible object is {@link String }
   */
  public String getProductCode() {
    return productCode;
  }

  /**
   * Sets the value of the productCode property.
   * 
   * @param value
   *          allowed object is {@link String }
   */
  public void setProductCode( String value ) {
    this.productCode = value;
  }

}
