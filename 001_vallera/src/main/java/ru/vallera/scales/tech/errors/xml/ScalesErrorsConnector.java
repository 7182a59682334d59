/*
 * Reads an error catalog file through the shared file-system adapter, unmarshals it with
 * ScalesErrorsTransformer and flattens it into a map from error code to text for the given locale.
 * A blank file name or any failure yields an empty map, with a warning logged.
 */
package ru.vallera.scales.tech.errors.xml;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.scales.tech.errors.xml.datatypes.Errors;
import ru.vallera.setretailx.io.FileSystemAdapter;
import ru.vallera.setretailx.io.FileSystemAdapterImpl;

public class ScalesErrorsConnector {
  private static final Logger log = LoggerFactory.getLogger( ScalesErrorsConnector.class );

  private static final FileSystemAdapter adapter = FileSystemAdapterImpl.getInstance();

  public static HashMap< String, String > getScalesErrors( String locale, String fileName ) {
    HashMap< String, String > results = new HashMap< String, String >();

    if ( fileName == null || fileName.trim().length() == 0 ) {
      log.warn( "File name is empty -> return an empty list" );
    }
    else {
      try {
        //Read the file and unmarshal its content into an Errors object.
        byte[] data = adapter.readData( fileName );
        Errors errors = ScalesErrorsTransformer.transformToObject( data );

        //Get a list of all error entries.
        results = ScalesErrorsTransformer.getScalesErrors( errors, locale );
      }
      catch ( Throwable t ) {
        // Catching Throwable means even errors are swallowed; results is reassigned only after
        // both calls succeed, so it stays the empty map created above.
        log.warn( "an exception was caught while processing!", t );
      }
    }
    return results;
  }
}
