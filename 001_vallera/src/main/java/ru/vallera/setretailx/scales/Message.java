/*
 * Persistent text shown on a scales screen. Each row belongs to one PLU through the non-optional
 * id_plue join column, and PLU.messages is the inverse side of that relation.
 */
package ru.vallera.setretailx.scales;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Класс сообщения на экране весов
 *
 */
@Entity
@Table(name = "Scales_Messages")
public class Message implements Serializable {
	
	private static final long serialVersionUID = -6582102741567125443L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public int id;

	@ManyToOne(optional = false)
	@JoinColumn(name = "id_plue")
	private PLU plu;

	public String text;
	
	/**
	 * Внутренний для загрузчика весов идентификатор задания.
	 */
	public int jobId;
	public int jobKey;

	/**
	 * No-arg constructor for JPA; being protected, it leaves the public constructors below for
	 * other code.
	 */
	protected Message()
	{
	}
	
	public PLU getPlu() {
		return plu;
	}

	public void setPlu(PLU plu) {
		this.plu = plu;
	}

	/**
	 * Only the owning side is set here; PLU.addMessage(String) combines this with adding the
	 * message to that PLU's cascaded list.
	 */
	public Message(PLU plu, String text) {
		super();
		this.plu = plu;
		this.text = text;
	}

	public Message(int id, String text) {
		super();
		this.id = id;
		this.text = text;
	}

}
