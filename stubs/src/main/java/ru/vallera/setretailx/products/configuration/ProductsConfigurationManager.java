/*
 * Stand-in for the retail server's products module configuration (stubs/): its settings are
 * read from <JBOSS_CONF_HOME>/modules/products/products.properties.
 */
package ru.vallera.setretailx.products.configuration;

import java.io.File;

import javax.ejb.Singleton;

import ru.vallera.configuration.ConfigurationManager;

@Singleton
public class ProductsConfigurationManager extends ConfigurationManager implements ProductsConfigurationManagerLocal {

    @Override
    public String getFilePath() {
        return "products" + File.separator + "products.properties";
    }
}
