package ru.vallera.scales.gui;

import java.util.List;

import javax.ejb.Local;

import ru.vallera.setretailx.scales.ScalesVO;

/**
 * Реестр весов: весы и их шаблоны из таблиц scales_scales и scales_template.
 */
@Local
public interface ScalesManagerLocal {

	/**
	 * @return non-deleted scales of the template
	 */
	List<ScalesVO> getScalesByTemplateId(String sessionId, Long scalesTemplateId);

	/**
	 * @return the non-deleted scales with that code, or null
	 */
	ScalesVO getScalesVO(String scalesCode);

	List<ScalesVO> getDeletedScales(String sessionId);

	/**
	 * @return every non-deleted scales
	 */
	List<ScalesVO> getScales(String sessionId);

	/**
	 * @return non-deleted scales whose links are still to be made
	 */
	List<ScalesVO> getNewScales();

	/**
	 * Marks the scales with these codes as having nothing left to do.
	 */
	void updateScalesStateToNothing(List<String> codeList);

	/**
	 * @return non-deleted scales whose template changed
	 */
	List<ScalesVO> getScalesWithChangedTemplate();
}
