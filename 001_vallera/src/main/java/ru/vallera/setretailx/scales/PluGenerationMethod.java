package ru.vallera.setretailx.scales;

/**
 * How the PLU number of a product is made: from its barcode without the prefix (BARCODE), from
 * the digits of its product code (PRODUCT_CODE), or as given by the ERP (ERP).
 */
public enum PluGenerationMethod {
	BARCODE, PRODUCT_CODE, ERP;

	/**
	 * @param value the name of a constant, in any case
	 * @return the constant, or null when the value names none
	 */
	public static PluGenerationMethod fromString(String value) {
		for (PluGenerationMethod method : values()) {
			// equalsIgnoreCase is false for null, so a null value gives null rather than an
			// exception.
			if (method.name().equalsIgnoreCase(value)) {
				return method;
			}
		}
		return null;
	}
}
