/*
 * Reads the Cordova package.json and config.xml from the build output folder and passes what they
 * declare to the mobile compiler. That covers the phonegap dev-dependency version, each engine
 * with its merged preferences, and the native plugins selected by a CydeRex local-plugins element.
 * execute handles package.json first and config.xml second, and a file that does not exist is
 * skipped. CydeRex plugin-config variables are copied onto the matching Cordova plugin elements or
 * plugin requests. Processed CydeRex elements are detached before config.xml is written back.
 */
package com.cyderex.project.build.compiler.tasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.generator.mobile.Generator;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.nativ.PluginInstance;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.ProjectNature;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.CordovaConfigs;
import com.cyderex.project.build.compiler.MobileEngine;
import com.cyderex.project.build.compiler.MobilePlugin;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.configuration.MobilePlatform;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Custom configuration tasks to read Cordova configuration before building the project.
 * 
 *
 */
public class ConfigureCordovaTask extends Task<MobileProjectCompiler> {
	
	public ConfigureCordovaTask(CompilableProject project, MobileProjectCompiler compiler) {
		super("Configure Cordova", project, compiler);
	}

	@Override
	public void execute(BuildMonitor monitor) throws BuildException {
		processPackageJson();
		processConfigXml();
	}

	private void processConfigXml() throws BuildException {
		Document configDoc = readConfig();
		if (configDoc == null)
			return;
		
		// Each engine element becomes one MobileEngine, holding the platform looked up from its
		// name, its spec and its preferences.
		for (Element engineElem : Elements.selectElements(configDoc, "/w:widget/w:engine")) {
			MobileEngine request = extractEngineRequest(engineElem);
			compiler.registerMobileEngine(request);
		}
		
		// collect all plugin configuration of the CydeRex namespace
		Map<String, PluginConfig> pluginConfigById = Maps.newHashMap();
		// Several plugin-config elements with the same name merge into one PluginConfig, and a
		// later variable of the same name overwrites an earlier one.
		for (Element pluginConfigElem : Elements.selectElements(configDoc, "/w:widget/wr:plugin-config[@name]")) {
			String pluginId = pluginConfigElem.attributeValue("name");
			PluginConfig pluginConfig = pluginConfigById.get(pluginId);
			if (pluginConfig == null)
				pluginConfigById.put(pluginId, pluginConfig = new PluginConfig());
			pluginConfig.add(pluginConfigElem);
			// Detached so the CydeRex-only element is not left in the saved config.xml.
			pluginConfigElem.detach();
		}
		
		// extend all plugin configuration with CydeRex namespace equivalent, if any
		Set<String> configuredPluginIds = Sets.newHashSet();
		// Matching on local-name() picks up plugin elements whatever their namespace. Their ids
		// are recorded so that local plugins already declared here can be skipped unless forced.
		for (Element pluginElem : Elements.selectElements(configDoc, "/w:widget/*[local-name() = 'plugin']")) {
			String pluginId = pluginElem.attributeValue("name");
			configuredPluginIds.add(pluginId);
			PluginConfig pluginConfig = pluginConfigById.get(pluginId);
			if (pluginConfig != null)
				pluginConfig.applyTo(pluginElem);
		}
		
		// handle CydeRex local-plugins configuration
		List<Element> localPluginsElems = Elements.selectElements(configDoc, "/w:widget/wr:local-plugins");
		if (!localPluginsElems.isEmpty()) {
			// This throws before saveConfig runs, so config.xml on disk is left untouched.
			if (localPluginsElems.size() > 1)
				throw new BuildException("Found multiple CydeRex local plugins specifications in Cordova configuration");
			// retrieve local-plugin configuration
			Element localPluginsElem = localPluginsElems.get(0);		
			Set<String> includedIds = Sets.newHashSet();
			for (Element includeElem : Elements.selectElements(localPluginsElem, "wr:include")) 
				includedIds.add(includeElem.attributeValue("name"));
			Set<String> excludedIds = Sets.newHashSet();
			for (Element excludeElem : Elements.selectElements(localPluginsElem, "wr:exclude")) 
				excludedIds.add(excludeElem.attributeValue("name"));
			boolean force = "true".equals(localPluginsElem.attributeValue("force"));
			
			// enable all local plugin identifiers and their plugin-config configuration, if any
			for (PluginInstance p : retrieveAvailableNativePlugins()) {
				// An empty include list admits every plugin. For example, include {a,b}, exclude
				// {b} and an existing plugin element for a register nothing when not forced; with
				// force="true", a is registered.
				if (!includedIds.isEmpty() && !includedIds.contains(p.getPluginId()))
					continue;
				if (!excludedIds.isEmpty() && excludedIds.contains(p.getPluginId()))
					continue;
				if (!force && configuredPluginIds.contains(p.getPluginId()))
					continue;
				MobilePlugin request = new MobilePlugin(p.getPluginId(), p.getDirectory());
				PluginConfig pluginConfig = pluginConfigById.get(p.getPluginId());
				// Variables gathered from plugin-config for this id are carried into the request.
				if (pluginConfig != null)
					request = pluginConfig.extendRequest(request);
				compiler.registerMobilePlugin(request);
			}
			
			// remove processed local-plugins node
			localPluginsElem.detach();
		}
		
		// The document is written back even when no element changed.
		saveConfig(configDoc);
	}
	
	/**
	 * Holds the variable name and value pairs collected from every plugin-config element that
	 * names one plugin id.
	 */
	private static class PluginConfig {
		
		private final Map<String, String> vars = Maps.newHashMap();
		
		void add(Element pluginConfigElem) {
			for (Element varElem : Elements.selectElements(pluginConfigElem, "*[local-name() = 'variable']"))
				vars.put(varElem.attributeValue("name"), varElem.attributeValue("value")); 
		}
		
		/**
		 * A variable already present on the plugin element gets its value overwritten, and a
		 * missing one is appended. With vars {API_KEY=x} and an existing API_KEY=y, the element
		 * ends up with API_KEY=x.
		 */
		void applyTo(Element pluginElem) {
			Map<String, Element> varElems = Maps.newHashMap();
			for (Element varElem : Elements.selectElements(pluginElem, "*[local-name() = 'variable']")) {
				varElems.put(varElem.attributeValue("name"), varElem);
			}
			for (Map.Entry<String, String> var : vars.entrySet()) {
				String name = var.getKey(), value = var.getValue();
				Element varElem = varElems.get(name);
				if (varElem == null) {
					varElem = pluginElem.addElement("variable");
					varElem.addAttribute("name", name);
				}
				varElem.addAttribute("value", value);
			}
		}
		
		/**
		 * The new request keeps the id and directory, and its variables are the request's own
		 * followed by the collected ones.
		 */
		MobilePlugin extendRequest(MobilePlugin request) {
			ImmutableMap.Builder<String, String> newVars = ImmutableMap.builder();
			newVars.putAll(request.getVariables());
			newVars.putAll(vars);
			return new MobilePlugin(request.getId(), request.getDir(), newVars.build());
		}
		
	}
	
	private void processPackageJson() throws BuildException {
		ObjectNode root = readPackageJson();
		if (root == null)
			return;
			
		// A version is registered only when devDependencies is an object and its phonegap entry is
		// a string. {"devDependencies":{"phonegap":"^8.0.0"}} registers "^8.0.0".
		JsonNode phonegapVersion = null;
		JsonNode devDependencies = root.get("devDependencies");
		if (devDependencies instanceof ObjectNode)
			phonegapVersion = devDependencies.get("phonegap");
		if (phonegapVersion instanceof TextNode)
			compiler.registerPhonegapVersion(phonegapVersion.asText());
	}
	
	@Nullable
	private Document readConfig() throws BuildException {
		File configXml = getConfigXmlFile();
		if (configXml.exists())
			return CordovaConfigs.readConfig(configXml);
		return null;
	}
	
	private void saveConfig(Document configDoc) throws BuildException {
		CordovaConfigs.saveConfig(getConfigXmlFile(), configDoc);
	}
	
	private File getConfigXmlFile() {
		return new File(compiler.getEnvironment().getOutputDir(), "config.xml");
	}
	
	@Nullable
	private ObjectNode readPackageJson() throws BuildException {
		File packageJson = new File(compiler.getEnvironment().getOutputDir(), "package.json");
		if (packageJson.exists()) {
			try {
				// A JSON root that is not an object fails the cast, and that failure is reported
				// as a BuildException like a parse error.
				return (ObjectNode) new ObjectMapper().readTree(Files.toString(packageJson, Charsets.UTF_8));
			} catch (Exception e) {
				throw new BuildException("Error reading package.json file", e);
			}
		}
		return null;
	}

	private MobileEngine extractEngineRequest(Element engineElem) throws BuildException {
		String name = engineElem.attributeValue("name");
		String spec = engineElem.attributeValue("spec");
		MobilePlatform type = MobilePlatform.getByConfigName(name);
		Map<String, String> prefs = extractPlatformPreferences(engineElem);
		return new MobileEngine(type, spec, prefs);
	}

	/**
	 * The XPaths are absolute, so they search the whole document rather than the engine element.
	 * General preferences are read first, and platform preferences with the same name replace
	 * them. A general Orientation=default with an android platform Orientation=portrait gives
	 * portrait for the android engine.
	 */
	private Map<String, String> extractPlatformPreferences(Element engineElem) {
		Map<String, String> map = Maps.newHashMap();
		String name = engineElem.attributeValue("name");
		// add general preferences
		for (Element preferenceElem : Elements.selectElements(engineElem, "/w:widget/w:preference")) {
			map.put(preferenceElem.attributeValue("name"), preferenceElem.attributeValue("value"));
		}
		// overrides general preferences from platform specific preferences (if any)
		for (Element preferenceElem : Elements.selectElements(engineElem, "/w:widget/w:platform[@name = '" + name + "']/w:preference")) {
			map.put(preferenceElem.attributeValue("name"), preferenceElem.attributeValue("value"));
		}
		// The returned map is an immutable copy.
		return ImmutableMap.copyOf(map); 
	}
	
	/**
	 * Builds a mobile model context from the built-in components plugin and the environment's
	 * component and style plugin folders. It then returns the native plugins that context reports
	 * as available.
	 */
	private Collection<PluginInstance> retrieveAvailableNativePlugins() throws BuildException {
		BuildEnvironment env = compiler.getEnvironment();
		Context.Builder b = Context.builder(ApplicationType.MOBILE);
		b.addComponentsPlugin(Generator.retrieveBuiltinComponentsPlugin(env.getGeneratorMobilePluginDir()));
		for (File dir : env.getPlugins(ProjectNature.MOBILE_COMPONENTS))
			b.addComponentsPlugin(dir);
		for (File dir : env.getPlugins(ProjectNature.MOBILE_STYLE))
			b.addStylePlugin(dir.getName(), dir);
		Context ctx = b.build();
		return ctx.getExplorer().asMobile().nativePlugins().getAvailable();
	}
	
}
