package com.cyderex.commons.base;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.WordUtils;

/**
 * Ways of writing a name made of several words, e.g. "Copy Additional Folders" in
 * CAPITALIZED_WORDS is "COPY_ADDITIONAL_FOLDERS" in UPPER_UNDERSCORE.
 */
public enum WordFormat {

	CAPITALIZED_WORDS(" "),
	UPPER_UNDERSCORE("_");

	private final String separator;

	private WordFormat(String separator) {
		this.separator = separator;
	}

	/**
	 * Splits the text into words as this format writes them and writes them in the given format.
	 */
	public String to(WordFormat format, String text) {
		List<String> words = new ArrayList<String>();
		// Empty pieces are dropped, so doubled or outer separators add no empty words, and blank
		// text gives an empty string.
		for (String word : Splitter.on(separator).omitEmptyStrings().trimResults().split(text)) {
			// Lowered first so that capitalize leaves only the first letter upper, e.g. "COPY"
			// becomes "Copy". The fixed locale keeps the casing the same on every machine.
			word = word.toLowerCase(Locale.US);
			words.add(format == UPPER_UNDERSCORE ? word.toUpperCase(Locale.US) : WordUtils.capitalize(word));
		}
		return Joiner.on(format.separator).join(words);
	}
}
