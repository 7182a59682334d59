package ru.vallera.scales.tech.errors.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.errors.xml.datatypes.Errors;
import ru.vallera.scales.tech.errors.xml.datatypes.Localization;

public class ScalesErrorsTransformer {

  private static final Logger log = LoggerFactory.getLogger( ScalesErrorsTransformer.class );

  /**
   * Transforms XML data to a {@link Errors} object.
   * 
   * @param data
   *          A {@link String} object that contains XML data
   * @return A new {@link Errors} object
   * @throws JAXBException
   */
  @SuppressWarnings( "finally" )
  public static Errors transformToObject( String data ) throws JAXBException {
    Errors result;
    // Null or empty input gives an empty Errors object instead of an unmarshalling failure.
    if ( data == null || data.length() == 0 ) {
      result = new Errors();
    }
    else {
      //Create instance of JAXBContext class with the errors datatypes package
      JAXBContext context = JAXBContext.newInstance( "ru.vallera.scales.tech.errors.xml.datatypes" );

      Unmarshaller u = context.createUnmarshaller();
      Reader is = null;
      try {
        //Receiving a java.io.Reader
        is = new StringReader( data );
        // Parsing goes through the restricted StAX factory so DTDs and external entities in the
        // input are not processed.
        result = (Errors) u.unmarshal( createInputFactory().createXMLStreamReader( is ) );
      }
      catch ( XMLStreamException e ) {
        // Wrapped so callers only have to handle JAXBException.
        throw new JAXBException( e );
      }
      finally {
        if ( is != null ) {
          try {
            is.close();
          }
          catch ( IOException e ) {
            log.warn( "An exception was thrown while trying to read data from the stream in order to extract the Errors object.", e );
          }
        }
      }

      log.debug( "Unmarshalling was complete successfully!" );
    }

    return result;
  }

  /**
   * Transforms a byte array object into a {@link Errors} object.
   * 
   * @param data
   *          A byte array that contains XML data
   * @return A new {@link Errors} object
   * @throws JAXBException
   */
  @SuppressWarnings( "finally" )
  public static Errors transformToObject( byte[] data ) throws JAXBException {
    Errors result;
    if ( data == null || data.length == 0 ) {
      result = new Errors();
    }
    else {
      //Create instance of JAXBContext class with the errors datatypes package
      JAXBContext context = JAXBContext.newInstance( "ru.vallera.scales.tech.errors.xml.datatypes" );

      Unmarshaller u = context.createUnmarshaller();
      InputStream is = null;
      try {
        //Receiving a java.io.InputStream
        is = new ByteArrayInputStream( data );
        // Same restricted factory as the String variant; the byte form lets the parser take the
        // encoding from the XML declaration.
        result = (Errors) u.unmarshal( createInputFactory().createXMLStreamReader( is ) );
      }
      catch ( XMLStreamException e ) {
        throw new JAXBException( e );
      }
      finally {
        if ( is != null ) {
          try {
            is.close();
          }
          catch ( IOException e ) {
            log.warn( "An exception was thrown while trying to read data from the stream in order to extract the Errors object.", e );
          }
        }
      }
      log.debug( "Unmarshalling was complete successfully!" );
    }

    return result;
  }

  /**
   * Creates a StAX factory with DTDs and external entities disabled.
   */
  private static XMLInputFactory createInputFactory() {
    // A new factory per call, so the property changes never leak into other users of a shared
    // factory.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty( XMLInputFactory.SUPPORT_DTD, false );
    factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
    return factory;
  }

  /**
   * Transforms an {@link Errors} object to a byte array.
   * 
   * @param catalog
   *          An {@link Errors} object containing the error definitions
   * @return The byte array
   * @throws JAXBException
   */
  @SuppressWarnings( "finally" )
  public static byte[] transformToXml( Errors catalog ) throws JAXBException {
    // A null catalog gives an empty array, never null.
    byte[] result = new byte[0];

    if ( catalog != null ) {
      //Create instance of JAXBContext class with the errors datatypes package
      JAXBContext context = JAXBContext.newInstance( "ru.vallera.scales.tech.errors.xml.datatypes" );

      Marshaller m = context.createMarshaller();
      // Pretty-prints the output; the bytes therefore include indentation whitespace.
      m.setProperty( "jaxb.formatted.output", true );

      ByteArrayOutputStream os = null;
      try {
        //Marshal the object into a byte[]
        os = new ByteArrayOutputStream();
        m.marshal( catalog, os );
        result = os.toByteArray();
      }
      finally {
        if ( os != null ) {
          try {
            os.close();
          }
          catch ( IOException e ) {
            log.warn( "An exception was thrown while trying to read data from the stream in order to extract the Errors object.", e );
          }
        }
      }

      log.debug( "Marshalling was complete successfully!" );
    }

    return result;
  }

  /**
   * Converts an {@link Errors} object to a map of error code and the value for the error code.
   * 
   * @param errors
   * @param locale
   *          - may be a full name of the locale (language_country_variant or
   *          language_country) or just a prefix of the locale
   * @return A {@link HashMap} of error codes and their localized texts
   */
  public static HashMap< String, String > getScalesErrors( Errors errors,
                                                           String locale ) {
    HashMap< String, String > results = new HashMap< String, String >();

    if ( errors != null ) {
      for ( ru.vallera.scales.tech.errors.xml.datatypes.Error error : errors.getError() ) {
        if ( error != null ) {
          //Check if this is a range of error codes
          if ( ( null != error.getEndcode() ) && ( error.getEndcode() > error.getStartcode() ) )
          {
            // Every code in the range gets its own entry, e.g. start 100, end 103 gives keys 100
            // to 103. Later entries overwrite earlier ones for a duplicate code.
            for ( long l = error.getStartcode(); l <= error.getEndcode(); l++ ) {
              results.put( String.valueOf( l ), getLocalizedInfo( error.getLocalization(), locale ) );
            }
          }
          else {
            results.put( String.valueOf( error.getStartcode() ), getLocalizedInfo( error.getLocalization(), locale ) );
          }
        }
      }
    }
    else {
      log.warn( "The argument is NULL -> so, an empty list will be returned!" );
    }

    return results;
  }

  /**
   * Returns the localized text for an error.
   * 
   * @param localizedMessages
   *          A {@link List} of {@link Localization objects} for an error
   * @param locale
   *          A locale
   * @return A localized string. If there was no localization found, a null value is returned.
   */
  private static String getLocalizedInfo( List< Localization > localizedMessages,
                                          String locale )
  {
    String result = null;

    // Groups: 1 language, 3 country, 5 variant. E.g. "ru_RU_x" gives ru, RU, x; "ru__x" gives ru,
    // null, x.
    String regex = "([a-z]{2})?(_([A-Z]{2})?(_(\\w+)?)?)?";
    Pattern p = Pattern.compile( regex );

    String localLocale = locale;
    String language = null;
    String country = null;
    String variant = null;

    boolean found = false;
    //If the locale is not specified, use the system one
    if ( localLocale == null || localLocale.trim().length() == 0 ) {
      // The default locale string has the same language_COUNTRY_variant shape the pattern expects.
      localLocale = Locale.getDefault().toString();
    }

    //Assuming that the Locale variable contains the full locale specification:
    //look for the full specification, if not found, reduce the locale, till the minimum 
    //specification is left: only the language.
    Matcher m = p.matcher( localLocale );
    // A locale not matching the pattern, such as uppercase language, finds nothing and returns
    // null.
    if ( m.matches() ) {
      language = m.group( 1 );
      country = m.group( 3 );
      variant = m.group( 5 );

      if ( language != null && country != null && variant != null ) {
        String lookFor = language + "_" + country + "_" + variant;
        // No break, so with duplicate entries the last match wins.
        for ( Localization localization : localizedMessages ) {
          if ( localization.getLanguage() != null && localization.getLanguage().equals( lookFor ) ) {
            result = localization.getText();
            found = true;
          }
        }
      }

      if ( !found && language != null && country != null ) {
        String lookFor = language + "_" + country;
        for ( Localization localization : localizedMessages ) {
          if ( localization.getLanguage() != null && localization.getLanguage().equals( lookFor ) ) {
            result = localization.getText();
            found = true;
          }
        }
      }

      if ( !found && language != null && variant != null ) {
        // Double underscore matches the form with an empty country.
        String lookFor = language + "__" + variant;
        for ( Localization localization : localizedMessages ) {
          if ( localization.getLanguage() != null && localization.getLanguage().equals( lookFor ) ) {
            result = localization.getText();
            found = true;
          }
        }
      }

      // Last fallback matches any entry beginning with the language, e.g. "ru" also matches
      // "ru_RU"; the last such entry wins.
      if ( !found && language != null ) {

        for ( Localization localization : localizedMessages ) {
          if ( localization.getLanguage() != null && localization.getLanguage().startsWith( language ) ) {
            result = localization.getText();
          }
        }
      }
    }

    // Null when nothing matched; callers store that null as the map value.
    return result;
  }
}
