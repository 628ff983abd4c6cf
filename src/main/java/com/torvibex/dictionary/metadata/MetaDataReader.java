/*
 * Reads per-dictionary values from the application's manifest meta-data bundle. Every accessor
 * builds one composite key from a meta type, a dictionary id and a meta key. It then reads that
 * entry as a raw object, boolean, int, string, semicolon-separated list or hex-encoded properties
 * map. Both enums supply the key fragments through their toString overrides, so their key strings
 * become part of the stored meta-data names.
 */
package com.torvibex.dictionary.metadata;

import android.content.pm.ApplicationInfo;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class MetaDataReader {

	static enum MetaType {

		DICT("dict"),
		MORPHO("morpho");

		public final String key;

		MetaType(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	static enum MetaKey {
		ID("id"),
		LANG("lang"),
		WORDS_COUNT("words_count"),
		VERSION("version"),
		IS_RTL("is_rtl"),

		NAME_FULL("name_full"),
		NAME_SHORT("name_short"),
		LANGUAGE_NAME("language_name"),
		LANGUAGES_PAIR_NAME_FULL("languages_pair_name_full"),
		LANGUAGES_PAIR_NAME_SHORT("languages_pair_name_short"),
		AUTHOR_NAME ("author_name"),
		AUTHOR_WEB("author_web"),
		PRODUCT_NAME("product_name"),

		TRANSLATION_AS_IMAGE_SUPPORTED("translation_as_image_supported"),
		TRANSLATION_AS_TEXT_SUPPORTED("translation_as_text_supported");

		public final String key;

		MetaKey(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	static Object getMetaData(final ApplicationInfo ai, MetaType type,
							  String id, MetaKey key) {
		return ai.metaData.get(buildKey(type, id, key));
	}

	/**
	 * Example: DICT, id "en" and LANG give "open.dictionary.api.dict_en_lang", because the enums'
	 * toString returns the key fragment, not the constant name.
	 */
	static String buildKey(MetaType type, String dictId, MetaKey key) {
		return "open.dictionary.api." + type + "_" + dictId + "_" + key;
	}

	/**
	 * Each pair of hex digits becomes one byte. For example, "4aff" gives {0x4a, (byte) 0xff},
	 * since 255 is narrowed to -1. An odd trailing digit is ignored because the length is halved
	 * with integer division.
	 */
	private static byte[] hexToBytes(String hexString) {
		byte[] bytes = new byte[hexString.length() / 2];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.valueOf(
					hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bytes;
	}

	static boolean getBoolean(final ApplicationInfo ai, MetaType type,
							  String id, MetaKey key) {
		// Bundle.getBoolean yields false when the entry is absent or is not a boolean, just as
		// getInt below yields 0.
		return ai.metaData.getBoolean(buildKey(type, id, key));
	}

	static int getInt(final ApplicationInfo ai, MetaType type,
					  String id, MetaKey key) {
		return ai.metaData.getInt(buildKey(type, id, key));
	}

	static String getString(final ApplicationInfo ai, MetaType type,
							String id, MetaKey key) {
		return ai.metaData.get(buildKey(type, id, key)).toString();
	}

	static String[] getStringArray(final ApplicationInfo ai, MetaType type,
								   String id, MetaKey key) {
		// A value of "a;b;" gives ["a", "b"], since split drops trailing empty strings.
		return ai.metaData.get(buildKey(type, id, key))
				.toString().split(";");
	}

	static HashMap<String, String> getProperties(ApplicationInfo ai, MetaType type,
												 String id, MetaKey key) {
		Properties properties = new Properties();
		try {
			properties
					.load(new ByteArrayInputStream(hexToBytes(getString(ai,
							type, id, key))));
		} catch (Exception e) {
			// a missing or malformed value yields an empty map
		}
		// Properties stores Object keys and values, so the raw cast is needed to copy its string
		// entries into a typed map.
		return new HashMap<String, String>(
				(Map<? extends String, ? extends String>) (Map) properties);
	}

	static boolean hasValue(ApplicationInfo ai, MetaType type, String id,
							MetaKey key) {
		Object object = getMetaData(ai, type, id, key);
		// A value holding only whitespace counts as absent.
		return object != null && object.toString().trim().length() > 0;
	}

}
