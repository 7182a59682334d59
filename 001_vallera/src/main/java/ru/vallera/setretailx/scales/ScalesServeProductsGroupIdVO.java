/*
 * Embeddable value holding one goods group code in the group_code column. JPA builds instances
 * through the no-argument constructor, and the other constructor sets the code.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The code (kod) of a goods group a scales template serves.
 */
@Embeddable
public class ScalesServeProductsGroupIdVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "group_code")
	private String serveProductsGroupId;

	public ScalesServeProductsGroupIdVO() {
	}

	public ScalesServeProductsGroupIdVO(String serveProductsGroupId) {
		this.serveProductsGroupId = serveProductsGroupId;
	}

	public String getServeProductsGroupId() {
		return serveProductsGroupId;
	}
}
