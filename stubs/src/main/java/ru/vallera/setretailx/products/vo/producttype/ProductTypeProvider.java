/*
 * Stand-in for the retail server's product types provider interface (stubs/).
 */
package ru.vallera.setretailx.products.vo.producttype;

import java.util.Map;

import javax.ejb.Local;

import ru.vallera.setretailx.products.vo.ProductTypePluginVO;

@Local
public interface ProductTypeProvider {

    /**
     * @return every product type by its id; never null
     */
    Map<Long, ProductTypePluginVO> getAllProductTypes();
}
