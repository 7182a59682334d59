/*
 * Stand-in for the retail server's products module configuration interface (stubs/).
 */
package ru.vallera.setretailx.products.configuration;

import javax.ejb.Local;

import ru.vallera.configuration.ConfigurationManagerLocal;

@Local
public interface ProductsConfigurationManagerLocal extends ConfigurationManagerLocal {
}
