/*
 * Snapshot of a scales template entity. The constructor reads the PLU generation method and the
 * deleted and serve-all flags, and copies the section ids, group ids and manual PLUs into fresh
 * lists. After that the object only hands these values out.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A scales template as the links are made from it; its collections are never null.
 */
public class ScalesTemplateVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PluGenerationMethod pluGenerationMethod;
	private final boolean deleted;
	private final boolean serveAllProductsList;
	private final Collection<ScalesServeSectionIdVO> scalesServeSectionIds;
	private final Collection<ScalesServeProductsGroupIdVO> scalesServeProductsGroupIds;
	private final Collection<ScalesTemplatePluVO> plues;

	/**
	 * Each collection is copied with new ArrayList, so later changes to the entity's collections
	 * do not reach this object. A null collection from the entity makes the ArrayList constructor
	 * throw NullPointerException, which is what keeps these fields non-null.
	 */
	public ScalesTemplateVO(ScalesTemplateEntity template) {
		this.pluGenerationMethod = template.getPluGenerationMethod();
		this.deleted = template.isDeleted();
		this.serveAllProductsList = template.isServeAllProductsList();
		this.scalesServeSectionIds = new ArrayList<>(template.getScalesServeSectionIds());
		this.scalesServeProductsGroupIds = new ArrayList<>(template.getScalesServeProductsGroupIds());
		this.plues = new ArrayList<>(template.getPlues());
	}

	public PluGenerationMethod getPluGenerationMethod() {
		return pluGenerationMethod;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isServeAllProductsList() {
		return serveAllProductsList;
	}

	public Collection<ScalesServeSectionIdVO> getScalesServeSectionIds() {
		return scalesServeSectionIds;
	}

	public Collection<ScalesServeProductsGroupIdVO> getScalesServeProductsGroupIds() {
		return scalesServeProductsGroupIds;
	}

	/**
	 * Returns the internal list itself, so a caller that adds or removes PLUs changes this
	 * snapshot.
	 */
	public Collection<ScalesTemplatePluVO> getPlues() {
		return plues;
	}
}
