package com.cyderex.commons.dom4j;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;

/**
 * Reads XML documents.
 */
public final class Documents {

	private Documents() {
	}

	/**
	 * The document and its nodes come from the given factory, so XPath queries on them use the
	 * factory's namespace prefixes.
	 */
	public static Document parse(ByteSource source, DocumentFactory factory) throws IOException, DocumentException {
		// The stream is closed even when parsing fails, so the caller owns only the returned
		// document.
		try (InputStream input = source.openStream()) {
			// A new reader for each call, so no parser state is shared between callers.
			return new SAXReader(factory).read(input);
		}
	}
}
