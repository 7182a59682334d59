/*
 * Maps a scales template to the scales_template table. Its department numbers, goods group codes
 * and manual PLUs are kept in three collection tables, each keyed by template_id. The list getters
 * hand out the managed lists themselves, so callers edit the template by changing those lists.
 */
package ru.vallera.setretailx.scales;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * Шаблон весов: какие товары весы обслуживают (все, или по отделам и группам), PLU, заданные
 * вручную, и способ генерации номеров PLU (null - не задан).
 */
@Entity
@Table(name = "scales_template")
public class ScalesTemplateEntity extends PKGenerated {

	private static final long serialVersionUID = 1L;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "deleted", nullable = false)
	private boolean deleted;

	@Column(name = "serve_all_products", nullable = false)
	private boolean serveAllProductsList;

	/**
	 * Stored as the constant name, so renaming a constant of PluGenerationMethod leaves old rows
	 * that no longer match, while reordering the constants does not.
	 */
	@Column(name = "plu_generation_method")
	@Enumerated(EnumType.STRING)
	private PluGenerationMethod pluGenerationMethod;

	/**
	 * Element collections are loaded lazily by default, so reading them outside an open
	 * persistence context can fail. Fetching the template alone does not load them.
	 */
	@ElementCollection
	@CollectionTable(name = "scales_template_sections", joinColumns = @JoinColumn(name = "template_id"))
	private List<ScalesServeSectionIdVO> serveSectionIds = new ArrayList<>();

	@ElementCollection
	@CollectionTable(name = "scales_template_groups", joinColumns = @JoinColumn(name = "template_id"))
	private List<ScalesServeProductsGroupIdVO> serveProductsGroupIds = new ArrayList<>();

	@ElementCollection
	@CollectionTable(name = "scales_template_plues", joinColumns = @JoinColumn(name = "template_id"))
	private List<ScalesTemplatePluVO> plues = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isServeAllProductsList() {
		return serveAllProductsList;
	}

	public void setServeAllProductsList(boolean serveAllProductsList) {
		this.serveAllProductsList = serveAllProductsList;
	}

	public PluGenerationMethod getPluGenerationMethod() {
		return pluGenerationMethod;
	}

	public void setPluGenerationMethod(PluGenerationMethod pluGenerationMethod) {
		this.pluGenerationMethod = pluGenerationMethod;
	}

	/**
	 * Returns the managed list itself, not a copy. Adding or removing entries changes what JPA
	 * writes to scales_template_sections on flush.
	 */
	public List<ScalesServeSectionIdVO> getScalesServeSectionIds() {
		return serveSectionIds;
	}

	public List<ScalesServeProductsGroupIdVO> getScalesServeProductsGroupIds() {
		return serveProductsGroupIds;
	}

	/**
	 * Like the other collection getters, this gives the live list, whose changes go to
	 * scales_template_plues.
	 */
	public List<ScalesTemplatePluVO> getPlues() {
		return plues;
	}
}
