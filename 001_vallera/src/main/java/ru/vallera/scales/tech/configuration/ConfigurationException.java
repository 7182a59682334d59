/*
 * Checked exception that carries only a message, with no cause.
 */
package ru.vallera.scales.tech.configuration;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 6153111933989743195L;

    public ConfigurationException(String message) { super(message); }
}
