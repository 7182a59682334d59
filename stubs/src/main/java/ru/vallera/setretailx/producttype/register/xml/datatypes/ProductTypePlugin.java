/*
 * Stand-in for the retail server's product-type plugin description (stubs/): one <plugin> element
 * of the product types file.
 */
package ru.vallera.setretailx.producttype.register.xml.datatypes;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.setretailx.producttype.register.config.xml.datatypes.PluginProperty;

public class ProductTypePlugin {

    private final Long id;
    private final String className;
    private final List<PluginProperty> properties = new ArrayList<>();

    public ProductTypePlugin(Long id, String className) {
        this.id = id;
        this.className = className;
    }

    public Long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public List<PluginProperty> getProperties() {
        return properties;
    }
}
