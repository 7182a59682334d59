package ru.vallera.scales.tech;

import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.Local;

import ru.vallera.setretailx.products.common.ProductsException;
import ru.vallera.setretailx.products.vo.ScalesExtensionVO;
import ru.vallera.setretailx.products.vo.ShortProductVO_SF;
import ru.vallera.setretailx.scales.BindingInfoVO;
import ru.vallera.setretailx.scales.NotBindedProductsFilter;
import ru.vallera.setretailx.scales.PluInfoVO;
import ru.vallera.setretailx.scales.ProductInfoVO;

/**
 * ScalesManagerLocal
 * 
 * Веса
 * 
 */
@Local
public interface ScalesManagerLocal {
	/**
	 * JNDI name under which this service is looked up.
	 */
	String JNDI_NAME = "SET/ScalesManager/Tech";


    //~ --- GUI methods -----------------------------------------------------------------------------------------------
	/**
	 * Getting the products list which have already loaded to the scales specified.
	 * 
	 * @param scalesCode scales internal identifier
	 * @return list of value objects which represents the plu data of loaded products
	 */
	List<PluInfoVO> getLoadedProducts(String scalesCode, Long scalesTemplateId);

    /**
     * Getting the products list which should be loaded to the specified scales but they has not
     * been loaded successfully yet.
     * 
     * @param scalesCode scales internal identifier
     * @return list of value objects which represents the products to be loaded
     * @throws ProductsException in case of any problems with products caused by kernel impl limitations
     */
    List<ShortProductVO_SF> getProductsNotLoadedToScales(String scalesCode, Integer number) throws ProductsException;

    /**
     * Getting the scales list which have not loaded products currently.
     * 
     * @param scalesCode scales code to be skipped from the result set. Set to null or "" if you don't want to skip anything
     * @return list of value objects which represent scales with number of not loaded products
     * @throws ProductsException in case of any problems with products caused by kernel impl limitations
     */
    List<ScalesExtensionVO> getScalesWithNotLoadedProducts(String scalesCode) throws ProductsException;

    /**
     * Getting the binding info list by product code from the scales specified.
     * 
     * @param productCode product internal identifier
     * @param scalesCode scales internal identifier
     * @return list of value objects which represent binding info
     * @throws ProductsException in case of any problems with products caused by kernel impl limitations
     */
    List<BindingInfoVO> getBindingInfoByProduct(String productCode, String scalesCode) throws ProductsException;

    /**
     * Getting the not binded products list which have not loaded currently by the specified scales.
     * 
     * @param scalesCode scales code to be skipped from the result set. Set to null or "" if you don't want to skip anything
     * @return list of value objects which represent products with number of linked scales
     */
    List<ProductInfoVO> getNotBindedProducts(String scalesCode);

    /**
     * Getting the not binded products list which have not loaded currently by the specified scales filtered by the filter specified.
     * 
     * @param scalesCode scales code to be skipped from the result set. Set to null or "" if you don't want to skip anything
     * @param filter - filter for products selection. Select all if filter is null or empty.
     * @return list of value objects which represent products with number of linked scales
     */
    List<ProductInfoVO> getFilteredNotBindedProducts(String scalesCode, NotBindedProductsFilter filter);

    /**
     * Deleting specified not binded products from the specified scales.
     * 
     * @param scalesCode scales code
     * @param productCodes products codes
     * @throws ProductsException in case of any problems with products caused by kernel impl limitations
     */
    void deleteNotBindedProducts(String scalesCode, List<String> productCodes) throws ProductsException;

    /**
     * Deleting specified not binded barcodes from the specified scales.
     * 
     * @param scalesCode scales code
     * @param barCodes barcodes to delete
     * @throws ProductsException in case of any problems with products caused by kernel impl limitations
     */
    void deleteNotBindedBarCodes(String scalesCode, List<ProductInfoVO> barCodes) throws ProductsException;

	/**
	 * Method which run load products procedure to the specified scales.
	 * 
	 * @param scalesCode scales internal identifier
	 */
	void loadProductsToScales(String scalesCode, Number id) throws EJBException;

	/**
	 * Method which run reload products procedure to the specified scales.
	 * 
	 * @param scalesCode scales internal identifier
	 */
	void reloadFailedProductsToScales(String scalesCode, Number id) throws EJBException ;
}
