package ru.vallera.scales.tech.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Тексты модуля весов из пакета ресурсов ru/vallera/scales/tech/resources/scales.
 */
public class ResourceBundleWorker {

	private static final String BUNDLE_NAME = "ru.vallera.scales.tech.resources.scales";

	/**
	 * @return the text of the key in the default locale
	 */
	public static String getLocalValue(String key) {
		return getLocalValue(key, Locale.getDefault());
	}

	public static String getLocalValue(String key, Locale locale) {
		// Throws MissingResourceException when the bundle or key is missing. ResourceBundle caches
		// the bundle between calls.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
	}
}
