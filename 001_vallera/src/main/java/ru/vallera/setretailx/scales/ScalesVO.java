/*
 * Read-only copy of a scales entity with its identifying fields and, when a template is attached,
 * a ScalesTemplateVO snapshot of that template.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

/**
 * Весы с их шаблоном (шаблона может не быть: тогда null).
 */
public class ScalesVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;
	private final Long number;
	private final String code;
	private final String model;
	private final String addressing;
	private final ScalesTemplateVO scalesTemplate;

	public ScalesVO(ScalesEntity scales) {
		this.id = scales.getId();
		this.number = scales.getNumber();
		this.code = scales.getCode();
		this.model = scales.getModel();
		this.addressing = scales.getAddressing();
		// A null template leaves scalesTemplate null rather than an empty snapshot, so callers
		// must check before reading it.
		this.scalesTemplate = scales.getTemplate() == null ? null : new ScalesTemplateVO(scales.getTemplate());
	}

	public Long getId() {
		return id;
	}

	public Long getNumber() {
		return number;
	}

	public String getCode() {
		return code;
	}

	public String getModel() {
		return model;
	}

	public String getAddressing() {
		return addressing;
	}

	public ScalesTemplateVO getScalesTemplate() {
		return scalesTemplate;
	}

	@Override
	public String toString() {
		// Leaves out id and addressing. Number 1, code S1 and model M give "scales [number: 1,
		// code: S1, model: M]", and null fields print as null.
		return String.format("scales [number: %s, code: %s, model: %s]", number, code, model);
	}
}
