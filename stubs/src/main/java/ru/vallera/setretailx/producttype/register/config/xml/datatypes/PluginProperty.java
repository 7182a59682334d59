/*
 * Stand-in for the retail server's product-type plugin property (stubs/): a key, a value and
 * child properties, as one <property> element of the product types file.
 */
package ru.vallera.setretailx.producttype.register.config.xml.datatypes;

import java.util.ArrayList;
import java.util.List;

public class PluginProperty {

    private final String key;
    private final String value;
    private final List<PluginProperty> properties = new ArrayList<>();

    public PluginProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public List<PluginProperty> getProperties() {
        return properties;
    }
}
