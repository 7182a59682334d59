/*
 * Stand-in for the retail server's configuration manager interface (stubs/).
 */
package ru.vallera.configuration;

public interface ConfigurationManagerLocal {

    /**
     * @return the value of the property, or null when the settings file lacks it
     */
    String getPropertyByName(String name);
}
