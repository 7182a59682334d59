/*
 * Stand-in for the retail server's product types registry (stubs/). The product types and their
 * plugin properties are read from <JBOSS_CONF_HOME>/modules/producttypes/product-types.xml:
 *   <product-types>
 *     <plugin id="1" className="...">
 *       <property key="prefix" value="22"><property key="itemLength" value="7"/></property>
 *     </plugin>
 *   </product-types>
 * The file is read on every request, so changes apply without a restart.
 */
package ru.vallera.setretailx.producttype.register;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Singleton;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.vallera.setretailx.producttype.register.config.xml.datatypes.PluginProperty;
import ru.vallera.setretailx.producttype.register.xml.datatypes.ProductTypePlugin;
import ru.vallera.setretailx.products.vo.ProductTypePluginVO;
import ru.vallera.setretailx.products.vo.producttype.ProductTypeProvider;
import ru.vallera.setretailx.register.GlobalServerVariables;

@Singleton
public class ProductTypesManager implements ProductTypesManagerLocal, ProductTypeProvider {

    private static final Logger log = LoggerFactory.getLogger(ProductTypesManager.class);

    @Override
    public List<ProductTypePlugin> getPlugins() {
        List<ProductTypePlugin> result = new ArrayList<>();
        File file = new File(GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules",
                "producttypes" + File.separator + "product-types.xml");
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            for (Element e : children(root, "plugin")) {
                ProductTypePlugin plugin = new ProductTypePlugin(Long.valueOf(e.getAttribute("id")), e.getAttribute("className"));
                plugin.getProperties().addAll(readProperties(e));
                result.add(plugin);
            }
        } catch (Exception e) {
            log.warn("Cannot read the product types file {}", file, e);
        }
        return result;
    }

    @Override
    public List<PluginProperty> getProperties(Long pluginId, String propertyName) {
        List<PluginProperty> result = new ArrayList<>();
        for (ProductTypePlugin plugin : getPlugins()) {
            if (plugin.getId().equals(pluginId)) {
                for (PluginProperty property : plugin.getProperties()) {
                    if (property.getKey().equals(propertyName)) {
                        result.add(property);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Map<Long, ProductTypePluginVO> getAllProductTypes() {
        Map<Long, ProductTypePluginVO> result = new LinkedHashMap<>();
        for (ProductTypePlugin plugin : getPlugins()) {
            result.put(plugin.getId(), new ProductTypePluginVO(plugin));
        }
        return result;
    }

    private static List<PluginProperty> readProperties(Element parent) {
        List<PluginProperty> result = new ArrayList<>();
        for (Element e : children(parent, "property")) {
            PluginProperty property = new PluginProperty(e.getAttribute("key"), e.getAttribute("value"));
            property.getProperties().addAll(readProperties(e));
            result.add(property);
        }
        return result;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
