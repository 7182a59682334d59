/*
 * Stand-in for the retail server's product type value object (stubs/).
 */
package ru.vallera.setretailx.products.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.setretailx.producttype.register.config.xml.datatypes.PluginProperty;
import ru.vallera.setretailx.producttype.register.xml.datatypes.ProductTypePlugin;
import ru.vallera.setretailx.products.vo.producttype.PluginPropertyVO;

public class ProductTypePluginVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String className;
    private final List<PluginPropertyVO> properties = new ArrayList<>();

    public ProductTypePluginVO(ProductTypePlugin plugin) {
        this.id = plugin.getId();
        this.className = plugin.getClassName();
        for (PluginProperty property : plugin.getProperties()) {
            properties.add(new PluginPropertyVO(property));
        }
    }

    public Long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public List<PluginPropertyVO> getProperties() {
        return properties;
    }
}
