package com.cyderex.project.build.compiler;

import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.project.build.BuildException;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * Represents the main project model file used for the compilation
 */
public class CompilableModel {

	private final File file;
	/**
	 * A weak reference lets the parsed document be collected under memory pressure; getDom
	 * reparses the file when that happens.
	 */
	private Reference<Document> model;

	/**
	 * Creates a new model
	 * @param file the model file
	 * @param model the model
	 */
	public CompilableModel(File file, Document model) {
		this.file = file;
		this.model = createReference(model);
	}

	/**
	 * Gets the model file
	 * @return the model file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Gets the model
	 * @return the model
	 */
	public Document getDom() throws BuildException {
		// A null document given to the constructor also lands here, so the first call parses the
		// file.
		if (model == null || model.get() == null) {
			try {
				Document document = Documents.parse(
					Files.asByteSource(file),
					DocumentFactory.getInstance());
				model = createReference(document);
				// The local strong reference is returned, since the new weak one could already be
				// cleared.
				return document;
			} catch (Throwable e) {
				throw new BuildException(
					"Unable to parse the compilable model file " + file,
					e);
			}
		}
		return model.get();
	}

	private static Reference<Document> createReference(
			Document model) {
		return new WeakReference<>(model);
	}
}
