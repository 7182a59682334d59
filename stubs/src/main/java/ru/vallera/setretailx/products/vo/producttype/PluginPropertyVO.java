/*
 * Stand-in for the retail server's product-type property value object (stubs/).
 */
package ru.vallera.setretailx.products.vo.producttype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.setretailx.producttype.register.config.xml.datatypes.PluginProperty;

public class PluginPropertyVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String value;
    private final List<PluginPropertyVO> properties = new ArrayList<>();

    public PluginPropertyVO(PluginProperty property) {
        this.key = property.getKey();
        this.value = property.getValue();
        for (PluginProperty child : property.getProperties()) {
            properties.add(new PluginPropertyVO(child));
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public List<PluginPropertyVO> getProperties() {
        return properties;
    }
}
