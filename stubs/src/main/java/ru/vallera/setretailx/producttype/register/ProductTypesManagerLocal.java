/*
 * Stand-in for the retail server's product types registry interface (stubs/).
 */
package ru.vallera.setretailx.producttype.register;

import java.util.List;

import javax.ejb.Local;

import ru.vallera.setretailx.producttype.register.config.xml.datatypes.PluginProperty;
import ru.vallera.setretailx.producttype.register.xml.datatypes.ProductTypePlugin;

@Local
public interface ProductTypesManagerLocal {

    List<ProductTypePlugin> getPlugins();

    /**
     * @return the top-level properties of the plugin with that name, in file order
     */
    List<PluginProperty> getProperties(Long pluginId, String propertyName);
}
