package ru.vallera.scales.tech.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Настройки драйверов весов. Каждое поле задаётся в файле scales.properties папки настроек модуля
 * свойством с именем поля; отсутствующее свойство оставляет прежнее значение.
 */
public class Configuration {

	private static final String FILE_NAME = "scales.properties";

	/** Logs each request and reply of the drivers. */
	public static boolean showInputOutput = false;

	/** Scales numbers this server loads, such as "1,2,5"; blank lets every scales pass. */
	public static String scalesFilter = "";

	/** Barcode prefixes of piece (not weighed) goods, such as "21,24". */
	public static String nonWeightPrefixes = "";

	/**
	 * Digits of the item code of a weight barcode, by barcode prefix: the property
	 * barcodeRational gives every prefix, barcodeRational.NN prefix NN.
	 */
	public static int[] barcodeRational = new int[100];

	static {
		// Every prefix has 5 item-code digits until barcodeRational or barcodeRational.NN
		// overrides it.
		Arrays.fill(barcodeRational, 5);
	}

	// Barcode prefixes not to load, by port address: "address=prefix,prefix;address=prefix".
	public static String BIZERBABS_SkipLoad = "";
	public static String DIGI_SkipLoad = "";
	public static String DIBAL_SkipLoad = "";

	public static int BIZERBABS_Department = 0;
	public static boolean BIZERBABS_SplitMessage = false;
	public static boolean BIZERBABS_AllMessagesInOne = false;
	public static boolean BIZERBABS_AddInfoToTFZU = false;
	public static int BIZERBABS_FirstLineLength = 0;
	public static String BIZERBABS_DelimiterForScaleName = " ";
	public static boolean BIZERBABS_AddExpiredToName = false;
	public static boolean BIZERBABS_SetCodeToZero = false;
	public static int BIZERBABS_Group = 1;
	public static int BIZERBABS_PriceDecimal = 2;
	public static int BIZERBASCII_PriceDecimal = 2;
	public static boolean BIZERBABCII_SplitMessage = false;
	public static boolean BIZERBABCII_AllMessagesInOne = false;
	public static int BIZERBABCII_PriceDecimal = 2;

	/** Ends with a separator. */
	public static String BIZERBAGXNET_OutputFolderName = "";
	public static String BIZERBAGXNET_OutputFileName = "gxnet.txt";
	public static String BIZERBAGXNET_LoadGoodLine1 = "PLU";
	public static String BIZERBAGXNET_LoadGoodLine2 = "@PluNumber@;@GoodNameID@;@MessageID@;@GoodPrice@;@BarCode@";
	public static String BIZERBAGXNET_LoadGoodLine3 = "NAME";
	public static String BIZERBAGXNET_LoadGoodLine4 = "@GoodsItem@;@GoodsName@";
	public static String BIZERBAGXNET_LoadMessageLine1 = "MESSAGE";
	public static String BIZERBAGXNET_LoadMessageLine2 = "@MessageID@;@MessageText@";

	public static String DIGI_Ext = "CSV";
	public static boolean DIGI_Unique = false;
	/** Ends with a separator. */
	public static String DIGI_PathName = "";
	public static String DIGI_FileName = "plu.txt";
	public static String DIGI_Prefix = "P";
	public static String DIGI_Model = "0";
	public static boolean DIGI_AppendToFile = false;
	public static boolean DIGI_MoveFileAfterMessage = false;
	/** Ends with a separator. */
	public static String DIGI_MoveFileAfterMessageDir = "";
	public static int DIGI_CodeLength = 5;
	public static boolean DIGI_ImageLogo = false;
	public static String DIGI_NameDelimiter = " ";
	public static boolean DIGI_AddMessageToGoods = true;
	public static boolean DIGI_AddExpiredToScaleMessage = false;
	public static boolean DIGI_SLine = false;
	/** A regular expression too: messages are split by it. */
	public static String DIGI_StrDelimiter = "~";

	public static int DIGI_TCP_FontSize = 0;
	public static int DIGI_TCP_ContainsFontSize = 3;
	public static int DIGI_TCP_GoodNameCutSize = 100;
	public static boolean DIGI_TCP_AddExpiredToName = false;
	public static int DIGI_TCP_LabelFormat = 0;
	public static int DIGI_TCP_BarcodeFormat = 0;

	public static int DIBAL_Department = 0;
	/** Reply timeout, ms. */
	public static int DIBAL_TimeOut = 3000;

	/** Reply timeout, ms. */
	public static int SHTRIH_PRINT_TimeOut = 3000;
	public static String SHTRIH_PRINT_Password = "0030";
	public static int SHTRIH_PRINT_Group = 1;

	/** A SimpleDateFormat pattern; read once, when EasyCom is loaded. */
	public static final String EASYCOM_OUTPUT_FILE_NAME_PATTERN = "'plu_'yyyyMMddHHmmssSSS'.xml'";

	/**
	 * Reads the settings from scales.properties in the folder.
	 */
	public static synchronized void loadConfiguration(String dir) throws ConfigurationException {
		File file = new File(dir, FILE_NAME);
		Properties properties = new Properties();
		// The file is read as UTF-8 instead of the ISO-8859-1 that Properties assumes for a byte
		// stream, so non-Latin values can be written as is.
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			// The file is read in full before any field changes, so a missing or unreadable file
			// leaves every setting as it was.
			throw new ConfigurationException("Cannot read " + file + ": " + e);
		}
		// getFields returns public fields only, so FILE_NAME is never set. Final fields such as
		// the EasyCom pattern are skipped below.
		for (Field field : Configuration.class.getFields()) {
			String value = properties.getProperty(field.getName());
			if (value == null || Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			try {
				if (field.getType() == int.class) {
					// Numbers and booleans are trimmed. Strings are not, because spaces can
					// matter, as in the " " default of DIGI_NameDelimiter.
					field.setInt(null, Integer.parseInt(value.trim()));
				} else if (field.getType() == boolean.class) {
					// Any text other than "true", in any case, gives false without an error.
					field.setBoolean(null, Boolean.parseBoolean(value.trim()));
				} else if (field.getType() == String.class) {
					field.set(null, value);
				} else if (field.getType() == int[].class) {
					// barcodeRational is the only int[] field. Its single value fills every prefix
					// before the per-prefix values below are applied.
					Arrays.fill(barcodeRational, Integer.parseInt(value.trim()));
				}
			} catch (IllegalAccessException | NumberFormatException e) {
				// Fields handled before the bad one keep their new values.
				throw new ConfigurationException("Wrong value of " + field.getName() + ": " + value);
			}
		}
		// Per-prefix values are applied after the general one, so they win whatever the property
		// order. Prefixes run 0..99 with no leading zero: prefix 7 is "barcodeRational.7", not
		// ".07".
		for (int prefix = 0; prefix < barcodeRational.length; prefix++) {
			String value = properties.getProperty("barcodeRational." + prefix);
			if (value != null) {
				barcodeRational[prefix] = Integer.parseInt(value.trim());
			}
		}
	}

	public static boolean scalesFilterPassed(int scalesNumber) {
		// With "1,2,5", scales 2 passes and 3 does not. A blank filter passes all. A non-number
		// item throws NumberFormatException.
		return scalesFilter.trim().isEmpty() || numbers(scalesFilter).contains(scalesNumber);
	}

	public static boolean isNonWeightPrefix(int barCodePrefix) {
		// A blank list gives an empty set, so no prefix is piece goods.
		return numbers(nonWeightPrefixes).contains(barCodePrefix);
	}

	/**
	 * @param skipLoad one of the *_SkipLoad settings
	 * @return whether the prefix is not to be loaded to the scales at that address
	 */
	public static boolean needToSkip(String skipLoad, String portAddress, int barCodePrefix) {
		for (String entry : skipLoad.split(";")) {
			// The address ends at the last '='. Entries with no '=' or with an empty address are
			// ignored. The address is trimmed and compared exactly.
			int eq = entry.lastIndexOf('=');
			if (eq > 0 && entry.substring(0, eq).trim().equals(portAddress) && numbers(entry.substring(eq + 1)).contains(barCodePrefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blank items are skipped, so "1,,2" and a trailing comma are allowed. A non-number item
	 * throws NumberFormatException.
	 */
	private static Set<Integer> numbers(String list) {
		Set<Integer> result = new HashSet<>();
		for (String s : list.split(",")) {
			if (!s.trim().isEmpty()) {
				result.add(Integer.valueOf(s.trim()));
			}
		}
		return result;
	}
}
