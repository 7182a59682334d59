package ru.vallera.scales.products.exporter.vo;

import java.io.Serializable;

/**
 * A goods group of a product: its name and its code (kod).
 */
public class ScalesGroupVO implements Serializable {

	private static final long serialVersionUID = -1622460383218839870L;

	private String name;
	/**
	 * Templates match a group by this code as a whole: a template listing '01' does not serve
	 * group '0102'.
	 */
	private String kod;
	private int groupId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKod() {
		return kod;
	}

	public void setKod(String kod) {
		this.kod = kod;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
