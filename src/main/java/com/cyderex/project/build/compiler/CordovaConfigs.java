package com.cyderex.project.build.compiler;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.project.build.BuildException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Utility class for Cordova configuration files.
 */
public final class CordovaConfigs
{
	/**
	 * Don't construct it
	 */
	private CordovaConfigs()
	{}

	/**
	 * W3 widget namespace
	 */
	public static final Namespace WIDGETS_NS = Namespace.get("w", "http://www.w3.org/ns/widgets");

	/**
	 * Cyderex w3 widget extension namespace
	 */
	public static final Namespace CYDEREX_NS = Namespace.get("wr", "http://www.cyderex.com/2018/widgets-ext");

	/**
	 * Shared by every read so XPath queries can use the w and wr prefixes without declaring them.
	 */
	private static DocumentFactory DOCUMENT_FACTORY;

	static
	{
		DocumentFactory df = new DocumentFactory();
		Map<String, String> nsURIs = df.getXPathNamespaceURIs();
		// The factory may hand back no map, so a new one is created before the two prefixes are
		// added.
		if (nsURIs == null)
		{
			nsURIs = Maps.newHashMap();
		}

		for (Namespace ns : new Namespace[] { WIDGETS_NS, CYDEREX_NS })
		{
			nsURIs.put(ns.getPrefix(), ns.getURI());
		}

		df.setXPathNamespaceURIs(nsURIs);

		DOCUMENT_FACTORY = df;
	}

	/**
	 * Reads Cordova configuration from the given {@code config.xml} file
	 * 
	 * @param configXml the config.xml file
	 * @return the config document
	 */
	public static Document readConfig(File configXml) throws BuildException
	{
		try
		{
			return Documents.parse(Files.asByteSource(configXml), DOCUMENT_FACTORY);
		}
		catch (Exception e)
		{
			throw new BuildException("Error reading Cordova configuration file", e);
		}
	}

	/**
	 * Saves a Cordova configuration document to the given {@code config.xml} file
	 * 
	 * @param configXml the config.xml file
	 * @param config the document to save
	 * @throws BuildException if any I/O failure occurs
	 */
	public static void saveConfig(File configXml, Document config) throws BuildException
	{
		try
		{
			Closer closer = Closer.create();
			try
			{
				// Opening the stream truncates config.xml at once, so a failed write can leave the
				// file empty or partial.
				OutputStream out = closer.register(new FileOutputStream(configXml));

				OutputFormat outformat = new OutputFormat();
				outformat.setIndent(true);
				outformat.setNewlines(true);
				outformat.setTrimText(true);
				outformat.setEncoding(Charsets.UTF_8.name());
				outformat.setNewLineAfterDeclaration(true);

				final XMLWriter writer = new XMLWriter(out, outformat);
				// Characters above 127 are written as character references, so the output stays
				// plain ASCII.
				writer.setMaximumAllowedCharacter(127);
				writer.write(config);
				writer.flush();
			}
			catch (Throwable e)
			{
				// rethrow records the failure so close does not hide it; the outer block then
				// wraps it in a BuildException.
				throw closer.rethrow(e);
			}
			finally
			{
				closer.close();
			}
		}
		catch (Exception e)
		{
			throw new BuildException("Error writing Cordova configuration file", e);
		}
	}
}
