/*
 * Singleton settings service for the scales module, built on ConfigurationManager. It builds the
 * module config directory from the server conf home and exposes a relative properties-file path.
 * It also reads the PLU generation method from the product-type plugins: it scans for the plugin
 * whose class name matches the weight or piece-weight entity, reads its PLUGeneration property and
 * parses the trimmed first value. Any absent service, plugin or value, and any thrown failure,
 * yields null.
 */
package ru.vallera.scales.tech.configuration;

import java.io.File;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.configuration.ConfigurationManager;
import ru.vallera.setretailx.producttype.register.ProductTypesManagerLocal;
import ru.vallera.setretailx.producttype.register.config.xml.datatypes.PluginProperty;
import ru.vallera.setretailx.producttype.register.xml.datatypes.ProductTypePlugin;
import ru.vallera.setretailx.register.GlobalServerVariables;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.setretailx.scales.PluGenerationMethod;

/**
 * ScalesConfigurationManager
 * 
 * Класс сервиса настроек модуля весов
 * 
 */
@Singleton(name = "SET/ScalesConfigurationManager/Tech")
public class ScalesConfigurationManager extends ConfigurationManager implements ScalesConfigurationManagerLocal {
    @EJB
    RegisterManagerLocal registerManager;

    @EJB
    ProductTypesManagerLocal productTypesManager;

    private static final Logger log = LoggerFactory.getLogger(ScalesConfigurationManager.class);

    /**
     * Relative path whose separator depends on the platform; on a system using '/' it is
     * scales/scales.properties.
     */
    private static final String MODULE_CONFIG_FILE_PATH = "scales" + File.separator + "scales.properties";

    private static final String PRODUCT_WEIGHT_ENTITY_CLASS_NAME = "ru.vallera.pos.catalog.ProductWeightEntity";

    private static final String PRODUCT_PIECE_WEIGHT_ENTITY_CLASS_NAME = "ru.vallera.pos.catalog.ProductPieceWeightEntity";

    /**
     * Name of the plugin property that holds the PLU generation setting.
     */
    private static final String PLU_GENERATION_METHOD_PROPERTY_NAME = "PLUGeneration";

    private static final String REGISTER_MODULE_URL_PROPERTY_NAME = "registerModuleURL";

    /*
     * (non-Javadoc)
     * 
     * @see ru.vallera.scales.tech.configuration.ScalesConfigurationManagerLocal#getFullPathToModuleConfDir()
     */
    @Override
    public String getFullPathToModuleConfDir() {
        // For example, a conf home of /srv/conf on a system using '/' gives
        // /srv/conf/modules/scales.
        return GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules" + File.separator + "scales";
    }

    @Override
    public PluGenerationMethod getPluGenerationMethod(boolean isPieceWeight) {
        // A missing product-types service gives the same null as an unset property, so callers
        // cannot tell the two apart.
        if (productTypesManager == null) {
            log.warn("unable to locate the products manager service!");
            return null;
        }

        try {
            // The first plugin that matches the requested class name decides the result, whether
            // or not its property is set; later plugins with the same class name are never
            // examined.
            for (ProductTypePlugin p: productTypesManager.getPlugins()) {
                // The flag only chooses which entity class name to match; the two branches are
                // otherwise identical.
                if (isPieceWeight) {
                    if (p != null && PRODUCT_PIECE_WEIGHT_ENTITY_CLASS_NAME.equals(p.getClassName()) && p.getId() != null) {
                        List<PluginProperty> props = productTypesManager.getProperties(p.getId(), PLU_GENERATION_METHOD_PROPERTY_NAME);
                        // Only the first property returned is used, and a value of only whitespace
                        // counts as unset, giving null.
                        if (props == null || props.size() == 0 || 
                                props.get(0) == null || props.get(0).getValue() == null || props.get(0).getValue().trim().length() == 0) {
                            
                            return null;
                            
                        }
                        
                        // The value is trimmed before parsing, so " X " is parsed as "X"; anything
                        // fromString throws is caught below and turned into null.
                        return PluGenerationMethod.fromString(props.get(0).getValue().trim());
                        
                    }                            
                    
                } else {
                    if (p != null && PRODUCT_WEIGHT_ENTITY_CLASS_NAME.equals(p.getClassName()) && p.getId() != null) {
                        List<PluginProperty> props = productTypesManager.getProperties(p.getId(), PLU_GENERATION_METHOD_PROPERTY_NAME);
                        if (props == null || props.size() == 0 || 
                                props.get(0) == null || props.get(0).getValue() == null || props.get(0).getValue().trim().length() == 0) {
                            
                            return null;
                            
                        }
                        
                        return PluGenerationMethod.fromString(props.get(0).getValue().trim());
                        
                    }                            
                    
                }
            }
            
            // Reached when no plugin has the requested class name and a non-null id.
            return null;
            
        } catch (Throwable t) {
            // Catching Throwable means any failure, errors included, from getPlugins,
            // getProperties or fromString is logged and returns null rather than propagating.
            log.warn("Exception was caught while processing!", t);
            return null;
        }        
    }

    public String getFilePath() {
        return MODULE_CONFIG_FILE_PATH;
    }
}
