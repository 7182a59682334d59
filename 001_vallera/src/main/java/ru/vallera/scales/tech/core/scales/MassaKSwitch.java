package ru.vallera.scales.tech.core.scales;

import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.vallera.scales.tech.core.communication.COMPort;
import ru.vallera.scales.tech.core.communication.CommunicationException;
import ru.vallera.setretailx.scales.Message;
import ru.vallera.setretailx.scales.PLU;

/**
 * Класс исключительно для поддержки весов "МассаК".
 */
public class MassaKSwitch extends Scales {

	/**
	 * Ручное управление весами "МассаК"
	 *
	 */
	public static class MassaKControl {

		/**
		 * Encoding for every text field sent to or read from the scales, so Cyrillic names take
		 * one byte per character.
		 */
		private static final String CP866 = "cp866"; // поддерживается русская
														// раскладка
		public static final int BYTE_TIME_OUT = 10; // таймаут между посылками
														// байт

		private static final String DOUBLE_SPACE = "  ";
		private static final String SPACE = " ";

		/**
		 * Follows the two-byte product number when addressing a whole product record. A
		 * description row uses the row number instead.
		 */
		private static final int HEX_21 = 0x21;

		/**
		 * Left null by the no-argument constructor, and any send or receive then fails, so only
		 * the stream or connector constructors give a usable object.
		 */
		private MassaKConnector mkConnector = null;

		public MassaKControl() {
		}

		public MassaKControl(MassaKConnector mkConnector) {
			this.mkConnector = mkConnector;
		}

		/**
		 * Создание класса и автозаполнение входного и выходного потоков
		 * 
		 * @param out
		 * @param in
		 */
		public MassaKControl(OutputStream out, InputStream in) {
			mkConnector = new MassaKConnector(out, in);
		}

		/**
		 * Отправка номера товара (двухбайтного) и байта 0x21
		 * 
		 * @param productNumber
		 *            - номер товара (двухбайтный)
		 * @throws InterruptedException
		 * @throws IOException
		 */
		private void sendProductNumber(short productNumber) throws InterruptedException, IOException {
			// The two number bytes go low byte first, then HEX_21. For product 43 that is 0x2B,
			// 0x00, 0x21.
			mkConnector.sendData(toByteArray(productNumber));
			mkConnector.send(HEX_21);
		}

		/**
		 * Запись информации о товаре. Входные значения перед отправкой
		 * приводятся к допустимым диапазонам.
		 * 
		 * @param product
		 *            - данные продукции
		 * @throws IOException
		 * @throws UnsupportedCommOperationException
		 * @throws ScalesException
		 * @throws InterruptedException
		 */
		public void recordProduct(Product product) throws ScalesException, UnsupportedCommOperationException,
		        IOException, InterruptedException {
			// The range checks below write the clamped values back into the caller's Product, so
			// the caller sees them after the call.
			log.info(" ===  MassaKControl: recording product to scales ===");
			// контролируем соответствие входных данных
			if (product.getType() < 0) {
				product.setType((byte) 0);
			} else if (product.getType() > 1) {
				product.setType((byte) 1);
			}
			if (product.getGroupCode() < 0) {
				product.setGroupCode((byte) 0);
			} else if (product.getGroupCode() > 99) {
				product.setGroupCode((byte) 99);
			}
			// Code and price are clamped to 999999, which fits the three bytes each gets in the
			// record (max 0xFFFFFF).
			if (product.getCode() < 0) {
				product.setCode(0);
			} else if (product.getCode() > 999999) {
				product.setCode(999999);
			}
			if (product.getPrice() < 0) {
				product.setPrice(0);
			} else if (product.getPrice() > 999999) {
				product.setPrice(999999);
			}
			// Container weight is clamped to 0..5000 and goes out as two bytes.
			if (product.getContainerWeight() < 0) {
				product.setContainerWeight((short) 0);
			} else if (product.getContainerWeight() > 5000) {
				product.setContainerWeight((short) 5000);
			}
			// The record body is 61 bytes: 13 bytes of numbers, then two 24-byte name fields.
			// readProduct expects 60 bytes back.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			buf.write(product.getType()); // ?1 байт - тип продукции
			buf.write(product.getGroupCode()); // 2
			// Multi-byte fields are little-endian. Code 3333 (0x000D05) is sent as 0x05, 0x0D,
			// 0x00.
			int code = product.getCode();
			buf.write(code & 0xff); // 3
			buf.write((code & 0xff00) >>> 8); // 4
			buf.write((code & 0xff0000) >>> 16); // 5
			int price = product.getPrice();
			buf.write(price & 0xff); // 6
			buf.write((price & 0xff00) >>> 8); // 7
			buf.write((price & 0xff0000) >>> 16); // 8
			int cWeight = product.getContainerWeight();
			buf.write((byte) (cWeight & 0xff)); // 9
			buf.write((byte) ((cWeight & 0xff00) >>> 8)); // 10
			// Working life is not clamped. Only its low three bytes are sent, so values above
			// 0xFFFFFF lose their high byte.
			int wLife = product.getWorkingLife();
			buf.write(wLife & 0xff); // 11
			buf.write((wLife & 0xff00) >>> 8); // 12
			buf.write((wLife & 0xff0000) >>> 16); // 13
			// A null name is sent as 24 spaces, so the record length stays fixed. Each name is
			// centred by fillBySpace and cut to 24 characters.
			if (product.getFirstName() != null) {
				buf.write(fillBySpace(product.getFirstName(), 24).getBytes(CP866)); // 14-37
			} else {
				buf.write(fillBySpace("", 24).getBytes(CP866)); // 14-37
			}
			if (product.getSecondName() != null) {
				buf.write(fillBySpace(product.getSecondName(), 24).getBytes(CP866)); // 38-61
			} else {
				buf.write(fillBySpace("", 24).getBytes(CP866)); // 38-61
			}

			// формируем данные
			mkConnector.synchronize(); // 0-ое сообщение
			// 0x05 selects writing a product. The scale must answer 0x01 after the command and
			// again after the product number before the body is sent.
			mkConnector.send(0x05); // 1-ое сообщение
			mkConnector.checkScaleState();
			sendProductNumber(product.getNumber());
			mkConnector.checkScaleState();
			// 2-ое сообщение
			mkConnector.sendData(buf.toByteArray());
			// конец
			mkConnector.endOperation(); // 3-е сообщение

		}

		/**
		 * Запись строки описания товара
		 * 
		 * @param productNumber
		 *            - номер товара, для которого записывается описание
		 * @param descriptionRow
		 *            - номер строки описания (1-12)
		 * @param productDescription
		 *            - текст описания (не более 48 символов)
		 * @throws InterruptedException
		 * @throws IOException
		 * @throws UnsupportedCommOperationException
		 * @throws ScalesException
		 */
		public void recordProductDescription(short productNumber, byte descriptionRow, String productDescription)
		        throws InterruptedException, IOException, UnsupportedCommOperationException, ScalesException {

			// The row is clamped to 1..12 and the text cut to 48 characters. The text is not
			// padded, so a shorter description sends fewer bytes.
			if (descriptionRow > 12) {
				descriptionRow = 12;
			} else if (descriptionRow < 1) {
				descriptionRow = 1;
			}
			if (productDescription.length() > 48) {
				productDescription = productDescription.substring(0, 48);
			}
			// формируем данные
			mkConnector.synchronize(); // 0-ое сообщение
			// Same write sequence as recordProduct, but the row number takes the place of HEX_21
			// after the product number.
			mkConnector.send(0x05); // 1-ое сообщение
			mkConnector.checkScaleState();
			mkConnector.sendData(toByteArray(productNumber));
			mkConnector.send(descriptionRow);
			mkConnector.checkScaleState();
			// 2-ое сообщение
			mkConnector.sendData(productDescription.getBytes(CP866));
			// конец
			mkConnector.endOperation(); // 3-е сообщение
		}

		/**
		 * В случае, если для cчитывания передан корректный номер продукции, она
		 * считывается и возвращаются соответствующие значения:
		 * <ul>
		 * <li>тип товара;</li> <li>весовая группа;</li> <li>код товара;</li>
		 * <li>цена;</li> <li>вес коробки;</li> <li>срок годности;</li>
		 * <li>наименование товара в 2-х строках.</li>
		 * </ul>
		 * 
		 * @param productNumber
		 * @return объект с данными из анализируемой продукции
		 * @throws IOException
		 * @throws ScalesException
		 * @throws UnsupportedCommOperationException
		 * @throws InterruptedException
		 */
		public Product readProduct(short productNumber) throws IOException, ScalesException,
		        UnsupportedCommOperationException, InterruptedException {
			// 1) отправляем номер товара и байт 0x21
			// 2) принимаем 60 байт данных
			// 3) парсим присланный массив
			log.info(" ===  MassaKControl - readProductInfo  ===");
			// 0x06 selects reading a product. The handshake matches the write path, and the scale
			// then returns a 60-byte record.
			mkConnector.synchronize();
			mkConnector.send(0x06);
			mkConnector.checkScaleState();
			sendProductNumber(productNumber);
			mkConnector.checkScaleState();
			// Blocks until all 60 bytes arrive, or throws ScalesException after 5 s counted from
			// the start of the whole read.
			byte[] productInfo = mkConnector.receiveData(60);
			mkConnector.endOperation();

			byte productType = productInfo[0]; // тип продукта
			byte groupCode = productInfo[1]; // код весовой группы
			// Same little-endian layout as recordProduct, with the type in byte 0 and the group
			// code in byte 1.
			int productCode = (productInfo[2] & 0xff) | ((productInfo[3] & 0xff) << 8)
			        | ((productInfo[4] & 0xff) << 16); // код товара
			int productPrice = (productInfo[5] & 0xff) | ((productInfo[6] & 0xff) << 8)
			        | ((productInfo[7] & 0xff) << 16); // цена товара
			short containerWeight = (short) ((productInfo[8] & 0xff) | ((productInfo[9] & 0xff) << 8)); // вес
			                                                                                            // коробки
			int workingLife = (productInfo[10] & 0xff) | ((productInfo[11] & 0xff) << 8)
			        | ((productInfo[12] & 0xff) << 16); // срок
			                                            // годности
			                                            // продукции

			// текстовая информация о товаре
			String firstName = new String(Arrays.copyOfRange(productInfo, 13, 13 + 24), CP866); // название
			                                                                                    // товара,
			                                                                                    // первая
			                                                                                    // строка
			String secondName = new String(Arrays.copyOfRange(productInfo, 37, 37 + 23), CP866); // название
			                                                                                    // товара,
			                                                                                    // вторая
			                                                                                    // строка

			Product product = new Product();
			product.setNumber(productNumber);
			product.setType(productType);
			product.setGroupCode(groupCode);
			product.setCode(productCode);
			product.setPrice(productPrice);
			product.setContainerWeight(containerWeight);
			product.setWorkingLife(workingLife);
			product.setFirstName(firstName);
			product.setSecondName(secondName);

			return product;
		}

		/**
		 * Перевод short в массив байтов в связи с особенностями протокола
		 * 
		 * @param data
		 *            - двухбайтовый short
		 * @return - двухбайтовый массив из пришедшего значения (сначала младший
		 *         байт)
		 */
		private static byte[] toByteArray(short data) {
			// Negative shorts use the unsigned high byte: -1 gives {0xFF, 0xFF}.
			byte stByte = (byte) ((data >>> 8) & 0xff); // старший байт
			byte mlByte = (byte) (data & 0xff); // младший байт
			byte[] result = { mlByte, stByte }; // соблюдаем протокол
			return result;
		}

		/**
		 * Дополнение пришедшей строки пробелами для рисовки красивых строк.
		 * 
		 * @param header
		 *            - заголовок
		 * @param maxCharRow
		 *            - длина итоговой строки
		 * @return строка, имеющая длину maxCharRow с центрированным заголовком,
		 *         дополненным пробелами
		 */
		private static String fillBySpace(String header, int maxCharRow) {

			// If the text is longer than maxCharRow it is cut. If there are 0 or 1 spare columns
			// it is padded on the right only. Otherwise it is centred, and an odd spare column
			// goes to the right.
			if (header.length() > maxCharRow) { // если сам заголовок
				                                // длиннее maxCharRow,
				// то обрезаем его
				return header.substring(0, maxCharRow);
			}
			StringBuilder decorateText = new StringBuilder(); // строка рамок
			StringBuilder headerText = new StringBuilder(); // накладываем
			                                                // заголовок
			int availableSpace = maxCharRow - header.length(); // оставшейся
			if (availableSpace < 2) { // места для рамки нет, дополняем справа
				return availableSpace == 0 ? header : header + SPACE;
			}
			// With 24 columns and "Рыба" (4 characters), 20 are spare. That gives 9 padding
			// spaces, one space, the text, one space and 9 padding spaces, 24 in total.
			for (int i = 0; i < (availableSpace / 2) - 1; i++) {
				decorateText.append(SPACE);
			}
			headerText.append(decorateText.toString()); // декоративную рамку с
			                                            // обоих сторон
			headerText.append(SPACE); // по кайму одиночный пробел
			headerText.append(header); // сам заголовок
			if (availableSpace % 2 == 0) {
				headerText.append(SPACE); // одиночный пробел
			} else {
				headerText.append(DOUBLE_SPACE); // с обоих сторон (если число
				                                 // проб. нечетное)
			}
			headerText.append(decorateText.toString()); // одинаковые рамки
			                                            // с обоих сторон
			return headerText.toString();
		}
	}

	/**
	 * Инкапсуляция логики реагирования "ошибок" доп. символами
	 * 
	 *
	 */
	public static class MassaKConnector {

		/**
		 * Each exchange begins with this byte, and the scale must answer 0x77 before any command
		 * is sent.
		 */
		private static final int START_BYTE = 0xA5; // стартовый байт,
		                                            // синхронизирующий
		                                            // соединение
		private static final int TIME_OUT = 5000; // таймаут

		private InputStream in = null;
		private OutputStream out = null;

		/**
		 * Создание коннектора
		 * 
		 * @param out
		 *            выходной поток для записи
		 * @param in
		 *            входной поток для чтения
		 */
		public MassaKConnector(OutputStream out, InputStream in) {
			this.out = out;
			this.in = in;
		}

		public MassaKConnector() {
		}

		/**
		 * Отсылает один байт
		 * 
		 * @param b
		 * @throws IOException
		 * @throws InterruptedException
		 */
		public void send(int b) throws IOException, InterruptedException {
			log.debug("\t*** MassaKConnector - send ***");
			logByte(b);
			// Each byte is flushed and followed by a pause so the scale can take it in before the
			// next one.
			out.write(b);
			out.flush();
			Thread.sleep(MassaKControl.BYTE_TIME_OUT);
		}

		/**
		 * Читает один байт из входного потока
		 * 
		 * @return int - следующий байт в потоке
		 * @throws IOException
		 */
		public int receive() throws IOException {
			log.debug("\t*** MassaKConnector - recieve ***");
			return in.read();
		}

		/**
		 * Запись массива в выходной поток
		 * 
		 * @param data
		 *            - массив
		 * @throws IOException
		 * @throws InterruptedException
		 */
		public void sendData(byte[] data) throws IOException, InterruptedException {
			log.debug("\t*** MassaKConnector - sendData ***");
			for (byte b : data) {
				logByte(b);
			}
			// All bytes are logged before any is written, so the log shows the full frame even if
			// the write fails partway.
			for (byte b : data) {
				out.write(b);
				out.flush();
				Thread.sleep(MassaKControl.BYTE_TIME_OUT);
			}
		}

		/**
		 * Считывание определенного количества байт из потока
		 * 
		 * @param length
		 *            - число байт для считывания
		 * @return - считанные байты, в виде массива (длиной length)
		 * @throws IOException
		 * @throws ScalesException
		 */
		public byte[] receiveData(int length) throws IOException, ScalesException {
			log.debug("\t*** MassaKConnector - recieveData ***");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int count = 0;

			long startTime = System.currentTimeMillis();
			while (count < length) {
				// Polls available() in a busy loop instead of a blocking read, so the timeout is
				// checked even when no data comes.
				if (in.available() > 0) {
					int b = in.read();
					logByte(b);
					buf.write(b);
					count++;
				}
				checkTimeOut(startTime);
			}
			return buf.toByteArray();
		}

		private void checkTimeOut(long startTime) throws ScalesException {
			if (System.currentTimeMillis() - startTime > TIME_OUT) {
				throw new ScalesException("Data acquisition timeout");
			}
		}

		/**
		 * Синхронизация соединения (отправка байта 0xa5 и ожидание cooтвет.
		 * байта)
		 * 
		 * @throws UnsupportedCommOperationException
		 * @throws IOException
		 * @throws ScalesException
		 */
		public void synchronize() throws UnsupportedCommOperationException, IOException, ScalesException {
			log.debug("\t*** MassaKConnector - synchronize ***");
			// The start byte is written without a flush or pause. Bytes other than 0x77 received
			// before it are discarded.
			out.write(START_BYTE);
			logByte(START_BYTE);
			long startTime = System.currentTimeMillis();
			while (true) {
				if (in.available() > 0) {
					int b = in.read();
					logByte(b);
					if (b == 0x77) {
						return;
					}
				}
				checkTimeOut(startTime);
			}
		}

		/**
		 * Проверяем состояние весов (после 0x05 или 0x06)
		 * 
		 * @throws IOException
		 * @throws ScalesException
		 */
		public void checkScaleState() throws IOException, ScalesException {
			log.debug("\t*** MassaKConnector - checkScaleState ***");
			long startTime = System.currentTimeMillis();
			while (true) {
				if (in.available() > 0) {
					int b = receive();
					logByte(b);
					// 0x01 means ready, and 0x00 means refused. Other bytes are ignored until the
					// timeout.
					if (b == 0x01) {
						return; // продолжаем далее
					} else if (b == 0x00) {
						throw new ScalesException("Scale is not ready");
					}
				}
				checkTimeOut(startTime);
			}
		}
		
		/**
		 * Проверяем отправку данных по протоколу
		 * 
		 * @throws IOException
		 * @throws ScalesException
		 */
		public void endOperation() throws IOException, ScalesException {
			log.debug("\t*** MassaKConnector - endOperation ***");
			long startTime = System.currentTimeMillis();
			while (true) {
				if (in.available() > 0) {
					int b = receive();
					logByte(b);
					// 0x10 confirms the operation, and 0x00 reports an error. Other bytes are
					// ignored until the timeout.
					if (b == 0x10) {
						return; // продолжаем далее
					} else if (b == 0x00) {
						throw new ScalesException("Error at acquisition of the data");
					}
				}
				checkTimeOut(startTime);
			}
		}

		private static void logByte(int i) {
			log.debug(String.format("0x%X", i));
		}
	}

	/**
	 * Класс продукта, который хранит данные о каждом товаре на весах.
	 * 
	 *
	 */
	public static class Product {

		private short number; // номер продукции
		private byte type; // тип продукции
		private byte groupCode; // код весовой группы
		private int code = 0; // код продукции в группе (?3 байта)
		private int price = 0; // цена продукции (?3 байта)
		private short containerWeight = 0; // весовой игнор, вес коробки
		private int workingLife = 0; // срок годности продукта
		private String firstName = null; // наименование продукта, половина
		private String secondName = null; // 2-я половина

		public void setNumber(short productNumber) {
			this.number = productNumber;
		}

		public short getNumber() {
			return number;
		}

		public void setType(byte type) {
			this.type = type;
		}

		public byte getType() {
			return type;
		}

		public void setGroupCode(byte groupCode) {
			this.groupCode = groupCode;
		}

		public byte getGroupCode() {
			return groupCode;
		}

		public void setCode(int productCode) {
			this.code = productCode;
		}

		public int getCode() {
			return code;
		}

		public void setPrice(int productPrice) {
			this.price = productPrice;
		}

		public int getPrice() {
			return price;
		}

		public void setContainerWeight(short containerWeight) {
			this.containerWeight = containerWeight;
		}

		public short getContainerWeight() {
			return containerWeight;
		}

		public void setWorkingLife(int workingLife) {
			this.workingLife = workingLife;
		}

		public int getWorkingLife() {
			return workingLife;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setSecondName(String secondName) {
			this.secondName = secondName;
		}

		public String getSecondName() {
			return secondName;
		}

	}

	public MassaKSwitch(COMPort port) {
		super(port);
	}

	private void openSession() throws CommunicationException {
		((COMPort) port).openSession();
	}

	private void closeSession() throws CommunicationException {
		((COMPort) port).closeSession();
	}

	@Override
	public void loadPLU(PLU plu) throws CommunicationException, ScalesException {
		// closeSession runs only on success. If recordProduct throws, the session stays open.
		try {
			Product product = convertPLU(plu);
			openSession();
			MassaKControl control = getScaleControl();
			control.recordProduct(product);
			closeSession();
		} catch (UnsupportedCommOperationException e) {
			log.error("Error while writing PLU in scales " + getNumber(), e);
			throw new CommunicationException("Error while writing PLU in scales " + getNumber(), e);
		} catch (IOException e) {
			log.error("Error while writing PLU in scales " + getNumber(), e);
			throw new CommunicationException("Error while writing PLU in scales " + getNumber(), e);
		} catch (InterruptedException e) {
			log.error("Error while writing PLU in scales " + getNumber(), e);
			throw new CommunicationException("Error while writing PLU in scales " + getNumber(), e);
		}

	}

	@Override
	public void clearPLU(int pluNumber) throws CommunicationException, ScalesException {
		try {
			// Clearing a product overwrites it with a zeroed record and two blank names, using the
			// same write command.
			Product product = createEmptyPLU(pluNumber);
			openSession();
			MassaKControl control = getScaleControl();
			control.recordProduct(product);
			closeSession();
		} catch (UnsupportedCommOperationException e) {
			log.error("Error while writing empty PLU in scales " + getNumber(), e);
			throw new CommunicationException("Error while writing empty PLU in scales " + getNumber(), e);
		} catch (IOException e) {
			log.error("Error while writing empty PLU in scales " + getNumber(), e);
			throw new CommunicationException("Error while writing empty PLU in scales " + getNumber(), e);
		} catch (InterruptedException e) {
			log.error("Error while writing empty PLU in scales " + getNumber(), e);
			throw new CommunicationException("Error while writing empty PLU in scales " + getNumber(), e);
		}

	}

	/**
	 * Not supported for this scale. The call does nothing and does not throw.
	 */
	@Override
	public void clearAllPLU() throws CommunicationException, ScalesException {
	}

	@Override
	public void loadMessage(Message message) throws CommunicationException, ScalesException {
	}

	@Override
	public void clearMessage(int messageId) throws CommunicationException, ScalesException {
	}

	private MassaKControl getScaleControl() {
		return new MassaKControl(port.getOutputStream(), port.getInputStream());
	}

	private Product convertPLU(PLU plu) {
		Product result = new Product();
		// The casts keep only the low 16 bits of the number and the low 8 bits of the prefix.
		// Clamping in recordProduct applies to the truncated values.
		result.setNumber((short) plu.number);
		result.setType((byte) 0x00);
		result.setGroupCode((byte) plu.barCodePrefix);
		result.setCode(plu.barCodeWithoutPrefix);
		result.setPrice(plu.price);
		result.setContainerWeight((short) 0);
		result.setWorkingLife(plu.expired);
		result.setFirstName(plu.firstLine);
		result.setSecondName(plu.secondLine);
		return result;
	}

	private Product createEmptyPLU(int pluNumber) {
		Product result = new Product();
		result.setNumber((short) pluNumber);
		result.setType((byte) 0x00);
		result.setGroupCode((byte) 0x00);
		result.setCode(0);
		result.setPrice(0);
		result.setContainerWeight((short) 0);
		result.setWorkingLife(0);
		result.setFirstName("");
		result.setSecondName("");
		return result;
	}

	public static void main(String[] args) {
		try {

			Product product = new Product();
			product.setNumber((short) 43);
			product.setType((byte) 0x00);
			product.setGroupCode((byte) 22);
			product.setCode(3333);
			product.setPrice(22050);
			product.setContainerWeight((short) 0);
			product.setWorkingLife(0);
			product.setFirstName("Рыба");
			product.setSecondName("");

			COMPort comPort = new COMPort("COM1", 4);
			MassaKSwitch massaK = new MassaKSwitch(comPort);
			massaK.open();
			massaK.openSession();
			MassaKControl control = massaK.getScaleControl();
			control.recordProduct(product);
			massaK.closeSession();

			massaK.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
