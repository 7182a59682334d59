package ru.vallera.setretailx.scales;

import java.io.Serializable;

/**
 * Сведения о привязке ПЛУ к весам
 */
public class BindingInfoVO implements Serializable {
	
	/**
	 * Serializable value object, so a change to the field set needs a matching change of this
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	
	private String templateName;
	private int pluNumber;
	private String fullBarcode;
	/**
	 * Held as a single string even though it can name several scales, unlike the int scalesNumber
	 * in PLUNumberBindingWithScales.
	 */
	private String scalesNumbers;
	
	/**
	 * Получить имя шаблона ценника
	 * @return значение templateName
	 */
	public String getTemplateName() {
		return templateName;
	}
	/**
	 * Установить имя шаблона ценника
	 * @param templateName - значение для установки
	 */
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	/**
	 * Получить номер ПЛУ
	 * @return значение pluNumber
	 */
	public int getPluNumber() {
		return pluNumber;
	}
	/**
	 * Установить номер ПЛУ
	 * @param pluNumber - значение для установки
	 */
	public void setPluNumber(int pluNumber) {
		this.pluNumber = pluNumber;
	}
	/**
	 * Получить полный штрихкод ПЛУ
	 * @return значение fullBarcode
	 */
	public String getFullBarcode() {
		return fullBarcode;
	}
	/**
	 * Установить полный штрихкод ПЛУ
	 * @param fullBarcode - значение для установки
	 */
	public void setFullBarcode(String fullBarcode) {
		this.fullBarcode = fullBarcode;
	}
	/**
	 * Kept as one string; this class does not split it or check its format.
	 */
	public String getScalesNumbers() {
		return scalesNumbers;
	}
	public void setScalesNumbers(String scalesNumbers) {
		this.scalesNumbers = scalesNumbers;
	}
}
