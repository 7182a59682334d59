/*
 * Persistent scales PLU: a numbered item with department, label lines, regular and second prices
 * with validity periods, expiry, barcode and certification icons. It is owned by a
 * ScalesProductEntity and owns its Message rows and LinkPLUtoScales records, both cascaded with
 * CascadeType.ALL. updateFrom copies content from another PLU onto an existing one. Equality works
 * on two levels: equalsByUniqueFieldSets matches number, department and full barcode, and equals
 * adds the prices, dates, texts and expiry. Collection getters create empty lists on first access,
 * and getImageCodes turns the certification bitmap into icon codes for the scales.
 */
package ru.vallera.setretailx.scales;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;
import ru.vallera.scales.products.exporter.vo.ExpiredType;

@Entity
@Table(name = "scales_plues")
public class PLU extends PKGenerated
{
	private static final long serialVersionUID = 2166654161089560263L;
	/**
	 * The lower bound is exclusive in getImageCodes, so certificationType 0, meaning no extra
	 * icons, yields null.
	 */
	private static final int MIN_IMAGE_BITMAP_VALUE = 0;
	/**
	 * Four bits: certificationType values 1 to 15 give image codes in getImageCodes.
	 */
	private static final int MAX_IMAGE_BITMAP_VALUE = 0x0f;
	
	/**
	 * A nullable wrapper: isPluOnLoad returns null until a value is set or loaded, while
	 * setPluOnLoad takes a primitive and so never writes null back.
	 */
	@Column(name = "pluonload")
	private Boolean pluOnLoad;
	
	@Column(name = "number", nullable = false)
	public int number;

	@Column(name = "department", nullable = false)
	public int department;

	@Column(name = "departmentname")
	public String departmentName;

	@Column(name = "firstline")
	public String firstLine;

	@Column(name = "secondline")
	public String secondLine;

	@Column(name = "price", nullable = false)
	public int price;

	@Column(name = "price_begin_date")
	@Temporal(TemporalType.TIMESTAMP)
	public Date priceBeginDate;

	@Column(name = "price_end_date")
	@Temporal(TemporalType.TIMESTAMP)
	public Date priceEndDate;

	@Column(name = "exprice", nullable = false)
	public int exPrice;
	
	@Column(name = "ex_price_begin_date")
	@Temporal(TemporalType.TIMESTAMP)
	public Date exPriceBeginDate;

	@Column(name = "ex_price_end_date")
	@Temporal(TemporalType.TIMESTAMP)
	public Date exPriceEndDate;
	
	@Column(name = "expired", nullable = false)
	public int expired;

	@Column(name = "expired_type")
	@Enumerated(EnumType.STRING)
	public ExpiredType expiredType;

	@Column(name = "certifiedcode")
	public String certifiedCode;

	@Column(name = "fullbarcode")
	public String fullBarCode;

	@Column(name = "barcodeprefix", nullable = false)
	public int barCodePrefix;
	
	@Column(name = "barcodewithoutprefix", nullable = false)
	public int barCodeWithoutPrefix;
	
	@Column(name = "manualweight", nullable = false)
	public boolean manualWeight = false;

	@Column(name = "messageid", nullable = false)
	public int messageId;
	
	@Column(name = "messageText", length = 1024)
	public String messageText;
	
	@Column(name = "alternativetext1")
	public String alternativeText1;

	@Column(name = "alternativetext2")
	public String alternativeText2;
	
	@Column(name = "alternativetext3")
	public String alternativeText3;
	
	/**
	 * Inverse side of Message.plu; persist, merge and remove cascade to the messages. It stays
	 * null until a getter or add method creates it.
	 */
	@OneToMany(mappedBy = "plu", cascade = CascadeType.ALL)
	private List<Message> messages;

	@Column(name = "template_id", nullable = true)
	public Long templateId;

	/**
	 * Тип сертификации товара для передачи на весы (0 - без указания
	 * дополнительных иконок на ценнике).
	 */
	@Column(name = "certification_type")
	public Integer certificationType;

	/**
	 * Inverse side of LinkPLUtoScales.plu, cascaded like messages; getLinkPLUtoScales creates it
	 * on demand.
	 */
	@OneToMany(mappedBy = "plu", cascade = CascadeType.ALL)
	private List<LinkPLUtoScales> linkPLUtoScales;

	/**
	 * Required owning product; updateFrom does not change it.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "id_Product")
	private ScalesProductEntity product;

	/**
	 * Обновить значения данного PLU-объекта значениями аналогичных полей
	 * аргумента.
	 * 
	 * @param source PLU-объект, откуда берутся значения.
	 */
	public void updateFrom(PLU source) {
		// A null source leaves this object unchanged. The number, product, scale links and
		// base-class fields are not copied, so the target keeps its number and therefore its
		// hashCode.
		if (source != null) {
			this.pluOnLoad = source.pluOnLoad;
			this.department = source.department;
			this.departmentName = source.departmentName;
			this.firstLine = source.firstLine;
			this.secondLine = source.secondLine;
			this.price = source.price;
			this.priceBeginDate = source.priceBeginDate;
			this.priceEndDate = source.priceEndDate;
			this.exPrice = source.exPrice;
			this.exPriceBeginDate = source.exPriceBeginDate;
			this.exPriceEndDate = source.exPriceEndDate;
			this.expired = source.expired;
			this.expiredType = source.expiredType;
			this.certifiedCode = source.certifiedCode;
			this.fullBarCode = source.fullBarCode;
			this.barCodePrefix = source.barCodePrefix;
			this.barCodeWithoutPrefix = source.barCodeWithoutPrefix;
			this.manualWeight = source.manualWeight;
			this.messageId = source.messageId;
			this.messageText = source.messageText;
			this.alternativeText1 = source.alternativeText1;
			this.alternativeText2 = source.alternativeText2;
			this.alternativeText3 = source.alternativeText3;
			this.certificationType = source.certificationType;
			// The list is reset first so that a null source list clears ours. Otherwise a new list
			// is built that holds the same Message objects, and their plu reference is not changed
			// here.
			this.messages = null;
			if (source.messages != null) {
				this.messages = new ArrayList<>(source.messages);
			}
			this.templateId = source.templateId;
		}
	}

	/**
	 * Сравнить текущий объект с переданным в аргументе по следующим признакам:
	 * <ul><li>Переданы оба значения PLU (текущий и из аргумента), которые не null;</li>
	 * <li>Номер ПЛУ совпадает в обоих объектах;</li>
	 * <li>Номер департамента совпадает в обоих объектах;</li>
	 * <li>Номер штрих-кода ПЛУ совпадает в обоих объектах.</li></ul>
	 * @param anotherPlu PLU-объект для сравнения с текущим.
	 * @return <tt>true</tt>, если переданный PLU-объект соответствует текущему, <tt>false</tt> - в обратном
	 * случае.
	 */
	public boolean equalsByUniqueFieldSets(PLU anotherPlu) {
		// All three fields must match. A null argument gives false, and a null fullBarCode on this
		// object also gives false even when the other one is null too.
		return anotherPlu != null && this.number == anotherPlu.number
				&& this.department == anotherPlu.department
				&& this.fullBarCode != null && this.fullBarCode.equals(anotherPlu.fullBarCode);
	}

	@Override
	public boolean equals(Object alternative) {
		// Besides the unique fields, this compares prices, price dates, label lines, message and
		// alternative texts, expiry and manual weight; each nullable pair matches when both are
		// null or both are equal. Department name, certified code, barcode parts, message id,
		// template, certification type, pluOnLoad, messages and links are ignored. Anything that
		// is not a PLU, null included, gives false.
		boolean result = false;
		if (alternative instanceof PLU) {
			PLU anotherPlu = (PLU)alternative;
			if (equalsByUniqueFieldSets(anotherPlu)
					&& this.price == anotherPlu.price
					&& (this.priceBeginDate == null && anotherPlu.priceBeginDate == null
							|| this.priceBeginDate != null && this.priceBeginDate.equals(anotherPlu.priceBeginDate))
					&& (this.priceEndDate == null && anotherPlu.priceEndDate == null
					|| this.priceEndDate != null && this.priceEndDate.equals(anotherPlu.priceEndDate))
					&& this.exPrice == anotherPlu.exPrice
					&& (this.exPriceBeginDate == null && anotherPlu.exPriceBeginDate == null
							|| this.exPriceBeginDate != null && this.exPriceBeginDate.equals(anotherPlu.exPriceBeginDate))
					&& (this.exPriceEndDate == null && anotherPlu.exPriceEndDate == null
					|| this.exPriceEndDate != null && this.exPriceEndDate.equals(anotherPlu.exPriceEndDate))
					&& (this.firstLine == null && anotherPlu.firstLine == null
							|| this.firstLine != null && this.firstLine.equals(anotherPlu.firstLine))
					&& (this.secondLine == null && anotherPlu.secondLine == null
							|| this.secondLine != null && this.secondLine.equals(anotherPlu.secondLine))
					&& (this.messageText == null && anotherPlu.messageText == null
							|| this.messageText != null && this.messageText.equals(anotherPlu.messageText))
					&& (this.alternativeText1 == null && anotherPlu.alternativeText1 == null
							|| this.alternativeText1 != null && this.alternativeText1.equals(anotherPlu.alternativeText1))
					&& (this.alternativeText2 == null && anotherPlu.alternativeText2 == null
							|| this.alternativeText2 != null && this.alternativeText2.equals(anotherPlu.alternativeText2))
					&& (this.alternativeText3 == null && anotherPlu.alternativeText3 == null
							|| this.alternativeText3 != null && this.alternativeText3.equals(anotherPlu.alternativeText3))
					&& this.expired == anotherPlu.expired
					&& (this.expiredType == null && anotherPlu.expiredType == null
							|| this.expiredType != null && this.expiredType.equals(anotherPlu.expiredType))
					&& this.manualWeight == anotherPlu.manualWeight) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, since equal PLUs always share a number; PLUs that differ only in
		// other fields share a hash value.
		return number;
	}

	public List<LinkPLUtoScales> getLinkPLUtoScales()
	{
		// The new list is stored in the field, so items added through the returned list stay
		// attached to this PLU and are cascaded with it.
		if (linkPLUtoScales == null) {
			linkPLUtoScales = new ArrayList<LinkPLUtoScales>();
		}

		return linkPLUtoScales;
	}

	public Boolean isPluOnLoad()
	{
		// May return null, and unboxing that into a boolean throws NullPointerException.
		return pluOnLoad;
	}

	public void setPluOnLoad(boolean pluOnLoad)
	{
		this.pluOnLoad = pluOnLoad;
	}

	public ScalesProductEntity getProduct()
	{
		return product;
	}


	public void setProduct(ScalesProductEntity product)
	{
		this.product = product;
	}

	public List<Message> getMessages()
	{
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		
		return messages;
	}

	public void addMessages(List<Message> messages) {
		// The argument must not be null, because addAll would throw. The plu fields of the added
		// messages are not set here.
		if (this.messages == null) this.messages = new ArrayList<Message>();
		
		this.messages.addAll(messages);
	}
	
	public void addMessage(Message message) {
		// Only this side of the relation is updated; the caller sets message.plu so the row is
		// stored with its PLU.
		if (messages == null) messages = new ArrayList<Message>();

		messages.add(message);
	}
	
	public void addMessage(String message) {
		// The new Message already points to this PLU, so both sides of the relation agree.
		addMessage(new Message(this, message));
	}

	@Override
	public String toString() {
		// Dates print in yyyy-MM-dd HH:mm:ss.SSS form; a null begin shows as -infinite and a null
		// end as +infinite, marking an open-ended period.
		return String.format("PLU [number: %s, dept-no: %s, bar-code: %s, first-line: \"%s\", second-line: \"%s\"," +
				" price: %s (%s; %s), 2nd-price: %s (%s; %s)]", number, department, fullBarCode, firstLine,
				secondLine, price, priceBeginDate == null ? "-infinite" : String.format("%1$tF %1$tT.%1$tL", priceBeginDate),
				priceEndDate == null ? "+infinite" : String.format("%1$tF %1$tT.%1$tL", priceEndDate),
				exPrice, exPriceBeginDate == null ? "-infinite" : String.format("%1$tF %1$tT.%1$tL", exPriceBeginDate),
				exPriceEndDate == null ? "+infinite" : String.format("%1$tF %1$tT.%1$tL", exPriceEndDate));
	}

	/**
	 * Метод преобразует целое значение поля certificationType в список целых
	 * значений для отправки на весы. Для этого проверяется каждый бит в двоичном
	 * представлении исходного значения. Каждому номеру бита соответствует
	 * фиксированное значение иконки сертификации на весах.
	 * @return полученный список целых значений для отправки на весы. Если
	 * возвращается null, значит ничего не указываем.
	 */
	public List<Integer> getImageCodes() {
		// 0, negatives and null give null.
		if (certificationType != null && certificationType > MIN_IMAGE_BITMAP_VALUE && certificationType <= MAX_IMAGE_BITMAP_VALUE) {
			// Example: certificationType 5 is binary 0101, so bit positions 1 and 3 (counting from
			// one) are set, the list becomes [1, 3] and is then padded to [1, 3, 0].
			List<Integer> result = new ArrayList<>();
			final int maxBitsAmount = 4;
			for (int i = 0; i < maxBitsAmount; i++) {
				// Gives masks 1, 2, 4 and 8 for i from 0 to 3; the range check above ensures no
				// higher bits are set.
				int targetValue = (int)Math.pow(2, i);
				if ((certificationType & targetValue) == targetValue) {
					result.add(i + 1);	// Нам важен порядковый номер битовой позиции, начиная с 1.
				}
			}
			while (result.size() < 3) {
				result.add(0);	// Дополняем нулями, чтобы всегда было не меньше 3 значений.
			}
			// The size is three, or four when all bits are set: 15 gives [1, 2, 3, 4] with no
			// padding.
			return result;
		}
		else {
			// Null means no icons are sent; this covers null, zero, negative values and anything
			// above 15.
			return null;
		}
	}

}
