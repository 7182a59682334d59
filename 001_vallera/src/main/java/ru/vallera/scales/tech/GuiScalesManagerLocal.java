package ru.vallera.scales.tech;

import java.util.List;

import javax.ejb.Local;

import ru.vallera.setretailx.scales.ScalesVO;

/**
 * GuiScalesManagerLocal
 * 
 * Веса
 * 
 */
@Local
public interface GuiScalesManagerLocal {

	/**
	 * Getting the scales list which have the specified template
	 * 
	 * @param scalesTemplateId scales template Id
	 * 
	 * @return list of local scales
	 */
	public List<ScalesVO> getScalesByTemplateId(Long scalesTemplateId);

	/**
	 * Getting the scales by specified internal identifier.
	 * 
	 * @param scalesCode internal identifier
	 * 
	 * @return simple value object which represent the scales
	 */
	public ScalesVO getScalesVO(String scalesCode);

    /**
     * Getting the list of deleted scales
     * 
     * @return list of deleted scales
     */
    public List<ScalesVO> getDeletedScales();

    /**
     * Getting the list of all scales
     * 
     * @return list of all scales
     */
    public List<ScalesVO> getScales();

	/**
	 * Метод возвращает список новых весов, которые еще не сохранены в базе данных.
	 * 
	 * @return список новых весов
	 */
	public List<ScalesVO> getNewScales();

	/**
	 * Updating scales which have code from codeList specified to the state nothing
	 * 
	 * @param codeList list of the scales codes to update
	 */
	public void updateScalesStateToNothing(List<String> codeList);


    /**
     * Метод возвращает список весов, которые имеют несоответствие в настройках со связанным шаблоном, возвращает пустой
     * список если все на своих местах. 
     * 
     * @return - список весов с несоответствием настроек
     */
    List<ScalesVO> getScalesWithChangedTemplate();
}
