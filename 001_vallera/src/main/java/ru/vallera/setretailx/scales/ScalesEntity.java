package ru.vallera.setretailx.scales;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.pos.PKGenerated;

/**
 * Весы: номер, уникальный код, модель (имя драйвера), адрес (host:port или путь), шаблон и
 * состояние обработки связок.
 */
@Entity
@Table(name = "scales_scales")
public class ScalesEntity extends PKGenerated {

	private static final long serialVersionUID = 1L;

	/**
	 * NEW: links for the scales are still to be made; TEMPLATE_CHANGED: its template changed, so
	 * links are to be made again; NOTHING: nothing to do.
	 */
	public enum State {NOTHING, NEW, TEMPLATE_CHANGED}

	@Column(name = "number", nullable = false)
	private Long number;

	/**
	 * Unique and at most 36 characters. getScalesVO relies on this to expect at most one row.
	 */
	@Column(name = "code", nullable = false, unique = true, length = 36)
	private String code;

	@Column(name = "model")
	private String model;

	@Column(name = "addressing")
	private String addressing;

	/**
	 * A soft delete: the row stays, and every query in ScalesManager filters on this flag.
	 */
	@Column(name = "deleted", nullable = false)
	private boolean deleted;

	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	private State state = State.NEW;

	/**
	 * Optional. The LEFT JOIN FETCH in ScalesManager keeps scales that have no template.
	 */
	@ManyToOne
	@JoinColumn(name = "scales_template_id")
	private ScalesTemplateEntity template;

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getAddressing() {
		return addressing;
	}

	public void setAddressing(String addressing) {
		this.addressing = addressing;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setState(State state) {
		this.state = state;
	}

	public ScalesTemplateEntity getTemplate() {
		return template;
	}

	public void setTemplate(ScalesTemplateEntity template) {
		this.template = template;
	}
}
