package ru.vallera.scales.tech.core.scales.virtual.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the package
 * ru.vallera.scales.tech.core.scales.virtual.xml.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package: ru.vallera.scales.tech.core.scales.virtual.xml
   * 
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link Links }
   * 
   */
  public Links createLinks() {
    // Returns an empty root object; its list is created on first call to getLinkToPlu.
    return new Links();
  }

  /**
   * Create an instance of {@link LinkToPluType }
   * 
   */
  public LinkToPluType createLinkToPluType() {
    // Fields start null; the caller must set timeSending and plu for output that matches the
    // schema.
    return new LinkToPluType();
  }

  /**
   * Create an instance of {@link PluType }
   * 
   */
  public PluType createPluType() {
    // Primitive fields start at 0 here, not at the schema defaults; department is 0, not 1, until
    // set.
    return new PluType();
  }

  /**
   * Create an instance of {@link ProductType }
   * 
   */
  public ProductType createProductType() {
    // All fields start null, including the required elements.
    return new ProductType();
  }

}
