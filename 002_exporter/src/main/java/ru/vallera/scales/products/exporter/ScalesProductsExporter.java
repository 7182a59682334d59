/*
 * Contract for a component that supplies the list of products prepared for scales.
 */
package ru.vallera.scales.products.exporter;

import java.util.List;

import ru.vallera.scales.products.exporter.vo.ScalesProductVO;

public interface ScalesProductsExporter {

	List<ScalesProductVO> getScalesProducts();

}
