package ru.vallera.setretailx.scales;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;

@Entity
@Table(name = "scales_linktoplu")
public class LinkPLUtoScales extends PKGenerated 
{
	private static final long serialVersionUID = -8220847787963171246L;
	
	/**
	 * Reordering or inserting constants here changes what rows already in the database mean.
	 */
	public enum Status {NEW, INPROCESS, LOADED, LOAD_ERROR}
	public enum ActionType{LoadPLU,ClearPLU}
	public enum ErrorType{NONE, SUCCESS, COMMUNICATION, OTHER, LICENSE_VIOLATION}
	

	/**
	 * Enums are stored by ordinal, so the order of constants in Status, ActionType and ErrorType
	 * must never change; new constants go only at the end.
	 */
	@Column(name = "actiontype")
	@Enumerated(EnumType.ORDINAL)
	private ActionType actionType;

	@Column(name = "status")
	@Enumerated(EnumType.ORDINAL)
	private Status status;

	@Column(name = "exceptiontype")
	@Enumerated(EnumType.ORDINAL)
	private ErrorType exceptionType;
	
	@Column(name = "lasterrortype")
	private String lastErrorType;

	@Column(name = "lasterrorcode")
	private String lastErrorCode;

	@Column(name = "errorcount")
	private int errorCount;
	
	@Column(name = "timeloading")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timeSending;

	/**
	 * Column is 36 characters wide, so a longer scales code will not fit.
	 */
	@Column(name = "scales_code", length = 36 )
	private String scalesCode;

	@ManyToOne(cascade = CascadeType.REFRESH,optional=false)
	@JoinColumn(name = "id_plu")
	private PLU plu;

	/**
	 * Сравнить текущий объект с переданным в аргументе по следующим признакам:
	 * <ul><li>Переданы оба значения PLU (текущий и из аргумента), которые не null;</li>
	 * <li>В настоящем объекте и в аргументе имеются значения кода весов с идентичными значениями;</li>
	 * <li>Номер PLU совпадает у текущего объекта и у сравниваемого.</li></ul>
	 * @param another альтернативный PLU-to-Scales объект (не имеет значения, какой статус соответствующей
	 * записи в базе данных).
	 * @return <tt>true</tt>, если аргумент соответствует текущему объекту, <tt>false</tt> в обратном случае
	 */
	public boolean hasTheSamePluForTheSameScales(LinkPLUtoScales another) {
		// Matches on PLU number and scales code only; status, action and error fields are ignored.
		// A null scales code on this object never matches, even when the other one is null too.
		return another != null 
				&& (another.getPlu() != null && this.getPlu() != null && another.getPlu().number == this.getPlu().number)
				&& (this.getScalesCode() != null && (this.getScalesCode().equals(another.getScalesCode()))) ;
	}

	@Override
	public String toString() {
		return String.format("plu-to-scales-link [plu: %s, scales-code: %s]",
				plu, scalesCode);
	}
	
	/**
	 * Needs actionType, status, exceptionType and plu to be set, since each is dereferenced
	 * without a null check.
	 */
	public LinkPLUtoScalesVO toVO() {
		LinkPLUtoScalesVO result = new LinkPLUtoScalesVO();
		result.setActionType(actionType.name());
		result.setStatus(status.name());
		result.setExceptionType(exceptionType.name());
		result.setFullBarCode(plu.fullBarCode);
		result.setNumber(plu.number);
		result.setPrice(plu.price);
		result.setExPrice(plu.exPrice);
		result.setTimeSending(timeSending);
		result.setLastErrorCode(lastErrorCode);
		result.setLastErrorType(lastErrorType);
		return result;
	}

	public ErrorType getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(ErrorType exceptionType) {
		this.exceptionType = exceptionType;
	}

	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * The count only grows; nothing in this class resets it.
	 */
	public void incrementErrorCount() {
		++this.errorCount;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getTimeSending() {
		return timeSending;
	}

	public void setTimeSending(Date timeSending) {
		this.timeSending = timeSending;
	}

	public PLU getPlu() {
		return plu;
	}

	public void setPlu(PLU plu) {
		this.plu = plu;
	}

	public String getScalesCode() {
		return scalesCode;
	}

	public void setScalesCode(String scalesCode) {
		this.scalesCode = scalesCode;
	}

	/**
	 * Получить тип последней ошибки
	 * @return значение lastErrorType
	 */
	public String getLastErrorType() {
		return lastErrorType;
	}

	/**
	 * Установить тип последней ошибки
	 * @param lastErrorType - значение для установки
	 */
	public void setLastErrorType(String lastErrorType) {
		this.lastErrorType = lastErrorType;
	}

	/**
	 * Получить код последней ошибки
	 * @return значение lastErrorCode
	 */
	public String getLastErrorCode() {
		return lastErrorCode;
	}

	/**
	 * Установить код последней ошибки
	 * @param lastErrorCode - значение для установки
	 */
	public void setLastErrorCode(String lastErrorCode) {
		// Keeps only the leading run of up to five digits, so "404 Not Found" is stored as "404"
		// and "1234567" as "12345". A value that does not start with a digit, an empty string or
		// null is stored as given.
		String result = lastErrorCode;
		if (null != lastErrorCode && !lastErrorCode.isEmpty()) {
			Pattern pattern = Pattern.compile("^[\\d]{1,5}");
			Matcher matcher = pattern.matcher(lastErrorCode);
			if (matcher.find()) {
				result = matcher.group();
			}
		}
		this.lastErrorCode = result;
	}
	
}
