/*
 * Embeddable value holding one department number in the section_id column. JPA builds instances
 * through the no-argument constructor, and the number may be null.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A department (section) number a scales template serves.
 */
@Embeddable
public class ScalesServeSectionIdVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "section_id")
	private Long serveSectionId;

	public ScalesServeSectionIdVO() {
	}

	public ScalesServeSectionIdVO(Long serveSectionId) {
		this.serveSectionId = serveSectionId;
	}

	public Long getServeSectionId() {
		return serveSectionId;
	}
}
