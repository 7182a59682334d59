/*
 * Processing contract ScalesGoodsProcessor uses to send one weight product to the given scales;
 * other methods cover scales, link removal by code, and stale products.
 */
package ru.vallera.scales.tech.transport.processing;

import java.util.Collection;

import ru.vallera.setretailx.scales.ScalesProductEntity;
import ru.vallera.setretailx.scales.ScalesVO;

public interface ScalesTechProcess {
	
	Long processProduct(ScalesProductEntity product, Collection<ScalesVO> scales);
	int processScales(Collection<ScalesVO> scales);
	int removeLinks(Collection<String> scalesCodes);
	int removeStaleProducts();
}
