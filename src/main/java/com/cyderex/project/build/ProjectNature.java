/*
 * Classifies a project directory by checking up to three descriptor files in a fixed order: the
 * natures in .project, then the extension points in plugin.xml, then a widget root in config.xml.
 * The first file that gives a match decides the result, and UNKNOWN is returned when none does.
 * Any failure while reading or parsing is wrapped in a BuildException.
 */
package com.cyderex.project.build;

import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public enum ProjectNature {

    DATA_SERVICE,
    MOBILE,
	MOBILE_COMPONENTS,
	MOBILE_STYLE,
	WEB,
    WEB_COMPONENTS,
   	WEB_STYLE,
	WEB_COMPONENTS_OLD,
	WEB_STYLE_OLD,
	CORDOVA_APP,
    UNKNOWN;

    /**
     * Maps the nature ids found in .project; the component natures and CORDOVA_APP can only come
     * from plugin.xml and config.xml.
     */
    private static final Map<String,ProjectNature> NATURES_BY_ID = Maps.newHashMap();

    static {
    	NATURES_BY_ID.put("com.cyderex.ide.WebNature", WEB);
    	NATURES_BY_ID.put("com.cyderex.ide.MobileNature", MOBILE);
    	NATURES_BY_ID.put("com.cyderex.ide.DataServiceNature", DATA_SERVICE);
 	   	NATURES_BY_ID.put("com.cyderex.ide.styles.mobilestylenature", MOBILE_STYLE);
    	NATURES_BY_ID.put("com.cyderex.ide.styles.webstylenature", WEB_STYLE);
        NATURES_BY_ID.put("com.cyderex.ide.styles.wrstylenature", WEB_STYLE_OLD);
    }

	private static final String COMPONENTS_DEFINITION_ID = "com.cyderex.ide.units.unitDefinition";
	private static final String STYLE_DEFINITION_ID = "com.cyderex.ide.styles.styleDefinition";
    
    public static ProjectNature of(File projectDir) throws BuildException {
    	try {
    		File projectDescr = new File(projectDir, ".project");
    		if (projectDescr.exists()) {
    			Document descr = Documents.parse(Files.asByteSource(projectDescr), 
    					DocumentFactory.getInstance());
    			for (Element natureElement : Elements.selectElements(descr, 
    					"projectDescription/natures/nature")) {
    				// Natures are checked in file order, so the first known id wins; unknown ids
    				// are skipped, and if none is known, plugin.xml is tried next.
    				String natureId = natureElement.getText();
    				if (NATURES_BY_ID.containsKey(natureId)) {
    					return NATURES_BY_ID.get(natureId);
    				}
    			}
    		}
    		File pluginXml = new File(projectDir, "plugin.xml");
    		if (pluginXml.exists()) {
    			Document descr = Documents.parse(Files.asByteSource(pluginXml), 
    					DocumentFactory.getInstance());
    			for (Element extensionPoint : Elements.selectElements(descr.getRootElement(), 
    					"extension")) {
    				String extensionPointId = extensionPoint.attributeValue("point");
    				// Only the first extension with a components or style point counts; its units
    				// or style type picks mobile or web, and any other or missing type gives the
    				// OLD variant.
    				if (COMPONENTS_DEFINITION_ID.equals(extensionPointId)) {
    					if ("mobile".equals(extensionPoint.valueOf("units/@type"))) {
    						return MOBILE_COMPONENTS;
    					} else if ("web".equals(extensionPoint.valueOf("units/@type"))) {
    						return WEB_COMPONENTS;
    					} else {
    						return WEB_COMPONENTS_OLD;
    					}
    				} else if (STYLE_DEFINITION_ID.equals(extensionPointId)) {
    					if ("mobile".equals(extensionPoint.valueOf("style/@type"))) {
    						return MOBILE_STYLE;
    					} else if ("web".equals(extensionPoint.valueOf("style/@type"))) {
    						return WEB_STYLE;
    					} else {
    						return WEB_STYLE_OLD;
    					}
    				}
    			}
    		}
			File configXml = new File(projectDir, "config.xml");
			if (configXml.exists()) {
				Document doc = Documents.parse(Files.asByteSource(configXml),
						DocumentFactory.getInstance());
				QName rootQName = doc.getRootElement().getQName();
				// Both the local name and the W3C widgets namespace must match; a widget root
				// without that namespace leaves the result UNKNOWN.
				if ("widget".equals(rootQName.getName())
						&& "http://www.w3.org/ns/widgets".equals(rootQName.getNamespaceURI())) {
					return CORDOVA_APP;
				}
			}
		} catch (Throwable e) {
    		throw new BuildException("Unable to compute nature for '" + projectDir + "'", e);
    	}
    	return UNKNOWN;
    }
}
