/*
 * Serializable record of one product as sent to scales: PLU number, product code, deletion and
 * existence flags, screen texts, shelf life, certification type and nested lists of barcodes,
 * groups, scale bindings and department entries. Each list getter creates an empty ArrayList when
 * its field is null and returns that same list, so callers can fill it in place without calling a
 * setter. The alternative texts share one lazily built map keyed by the numbers 1 to 4. They are
 * written through a private helper and read back as null when never set.
 */
package ru.vallera.scales.products.exporter.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScalesProductVO implements Serializable {

    private static final long serialVersionUID = -6828118245742591041L;

    /**
     * Keys of the messages map. Each alternative-text setter and getter passes the matching
     * constant, so text 1 lands under key 1, text 2 under key 2, and so on.
     */
    private static final Integer ALTERNATIVE_TEXT_1_NUMBER = 1;
    private static final Integer ALTERNATIVE_TEXT_2_NUMBER = 2;
    private static final Integer ALTERNATIVE_TEXT_3_NUMBER = 3;
    private static final Integer ALTERNATIVE_TEXT_4_NUMBER = 4;

    private int pluNumber;
    private String productCode;
    private boolean deleted;
    private boolean alreadyExists;
    private List<ScalesBarcodeVO> barcodes;
    private List<ScalesGroupVO> groups;
    private List<PLUNumberBindingWithScalesVO> pluNumToScales;
    private List<ScalesDepartProductVO> department;
    private String descriptionOnScaleScreen;
    private String nameOnScaleScreen;
    /**
     * Read together with expiredType. This int stays 0 until set, while expiredType stays null.
     */
    private int expired;
    private ExpiredType expiredType;
    private boolean manualWeight = false;
    /**
     * Null until the first alternative-text setter call; the getters check for that before looking
     * up a key.
     */
    private Map<Integer, String> messages; /*ALTERNATIVE_TEXT_1 - ALTERNATIVE_TEXT_4*/
    private String pluMessageText;
    private Integer certificationType;

    public int getPluNumber() {
	return pluNumber;
    }

    public void setPluNumber(int pluNumber) {
	this.pluNumber = pluNumber;
    }

    public String getProductCode() {
	return productCode;
    }

    public void setProductCode(String productCode) {
	this.productCode = productCode;
    }

    /**
     * Returns the stored list itself, so items a caller adds remain in this object; after
     * setBarcodes(null) the next call builds a fresh empty list. The groups, binding and
     * department getters work the same way.
     */
    public List<ScalesBarcodeVO> getBarcodes() {
	if (this.barcodes == null) {
	    this.barcodes = new ArrayList<>();
	}
	return barcodes;
    }

    public void setBarcodes(List<ScalesBarcodeVO> barcodes) {
	this.barcodes = barcodes;
    }

    public List<ScalesGroupVO> getGroups() {
	if (this.groups == null) {
	    this.groups = new ArrayList<>();
	}
	return groups;
    }

    public void setGroups(List<ScalesGroupVO> groups) {
	this.groups = groups;
    }

    public List<PLUNumberBindingWithScalesVO> getPluNumToScales() {
	if (this.pluNumToScales == null) {
	    this.pluNumToScales = new ArrayList<>();
	}
	return pluNumToScales;
    }

    public void setPluNumToScales(List<PLUNumberBindingWithScalesVO> pluNumToScales) {
	this.pluNumToScales = pluNumToScales;
    }

    public List<ScalesDepartProductVO> getDepartment() {
	if (this.department == null) {
	    this.department = new ArrayList<>();
	}
	return department;
    }

    public void setDepartment(List<ScalesDepartProductVO> department) {
	this.department = department;
    }

    public String getDescriptionOnScaleScreen() {
	return descriptionOnScaleScreen;
    }

    public void setDescriptionOnScaleScreen(String descriptionOnScaleScreen) {
	this.descriptionOnScaleScreen = descriptionOnScaleScreen;
    }

    public String getNameOnScaleScreen() {
	return nameOnScaleScreen;
    }

    public void setNameOnScaleScreen(String nameOnScaleScreen) {
	this.nameOnScaleScreen = nameOnScaleScreen;
    }

    public int getExpired() {
	return expired;
    }

    public void setExpired(int expired) {
	this.expired = expired;
    }

    public boolean isManualWeight() {
	return manualWeight;
    }

    public void setManualWeight(boolean manualWeight) {
	this.manualWeight = manualWeight;
    }

    public void setAlternativeText1(String text) {
	addMessage(text, ALTERNATIVE_TEXT_1_NUMBER);
    }

    /**
     * Builds the map on first use. A later call with the same number replaces the earlier text,
     * and a null text is kept as a null value, which reads back the same as a text never set.
     */
    private void addMessage(String text, Integer number) {
	if (this.messages == null) {
	    this.messages = new HashMap<>();
	}
	messages.put(number, text);
    }

    public void setAlternativeText2(String text) {
	addMessage(text, ALTERNATIVE_TEXT_2_NUMBER);
    }

    public void setAlternativeText3(String text) {
	addMessage(text, ALTERNATIVE_TEXT_3_NUMBER);
    }

    public void setAlternativeText4(String text) {
	addMessage(text, ALTERNATIVE_TEXT_4_NUMBER);
    }

    /**
     * Returns null when the map was never created or holds no entry for key 1, otherwise the last
     * text stored under it.
     */
    public String getAlternativeText1() {
	return messages == null ? null : messages.get(ALTERNATIVE_TEXT_1_NUMBER);
    }

    public String getAlternativeText2() {
	return messages == null ? null : messages.get(ALTERNATIVE_TEXT_2_NUMBER);
    }

    public String getAlternativeText3() {
	return messages == null ? null : messages.get(ALTERNATIVE_TEXT_3_NUMBER);
    }

    public String getPluMessageText() {
	return pluMessageText;
    }

    public void setPluMessageText(String pluMessageText) {
	this.pluMessageText = pluMessageText;
    }

    public boolean isDeleted() {
	return deleted;
    }

    public void setDeleted(boolean deleted) {
	this.deleted = deleted;
    }

    public void setAlreadyExists(boolean alreadyExists) {
	this.alreadyExists = alreadyExists;
    }

    /**
     * Null until set; the boxed type keeps an absent certification type distinct from any number.
     */
    public Integer getCertificationType() {
	return certificationType;
    }

    public void setCertificationType(Integer certificationType) {
	this.certificationType = certificationType;
    }

    public ExpiredType getExpiredType() {
        return expiredType;
    }

    public void setExpiredType(ExpiredType expiredType) {
        this.expiredType = expiredType;
    }
}
