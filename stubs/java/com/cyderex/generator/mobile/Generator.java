package com.cyderex.generator.mobile;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.nativ.PluginInstance;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the CydeRex mobile generator plug-in (not served). Small but real: it reads the
 * compiled model and writes a Cordova app into the output folder (config.xml; www with a page of
 * the model's view components, app.json with the back-end URL and service data providers, the lib
 * folders under www/lib, the style plug-ins under www/css, the standard bundles under www/layout),
 * and in the project .Temp~/Generation.xml (one Exception per model problem: a view component
 * without an id) and .Temp~/BuildPlugins.xml (the native plug-ins of the components plug-ins).
 * Progress goes to the event socket port on this machine, one tab-separated event a line.
 */
public final class Generator {

	private final Builder settings;

	private Generator(Builder settings) {
		this.settings = settings;
	}

	public static Builder builder(File projectDir, File pluginDir, List<File> libDirs) {
		return new Builder(projectDir, libDirs);
	}

	/**
	 * The generator plug-in is itself the built-in components plug-in: its Components and
	 * NativePlugins folders.
	 */
	public static File retrieveBuiltinComponentsPlugin(File pluginDir) {
		return pluginDir;
	}

	public static final class Builder {

		private final File projectDir;
		private final List<File> libDirs;
		private final Map<String, Object> contextProperties = new HashMap<String, Object>();
		private final Map<String, Object> templateVariables = new HashMap<String, Object>();
		private final Map<String, File> stylePlugins = new LinkedHashMap<String, File>();
		private final List<File> componentsPlugins = new ArrayList<File>();
		private File projectFile;
		private File outputDir;
		private File standardBundlesDir;
		private File nodeJsDir;
		private boolean emulatorSupport;
		private AppConfig appConfig = new AppConfig();

		private Builder(File projectDir, List<File> libDirs) {
			this.projectDir = projectDir;
			this.libDirs = libDirs;
		}

		public void setContextProperty(String name, Object value) {
			contextProperties.put(name, value);
		}

		public void setTemplateVariable(String name, Object value) {
			templateVariables.put(name, value);
		}

		public void projectFile(File projectFile) {
			this.projectFile = projectFile;
		}

		public void outputDir(File outputDir) {
			this.outputDir = outputDir;
		}

		public void emulatorSupport() {
			this.emulatorSupport = true;
		}

		public void appConfig(AppConfig appConfig) {
			this.appConfig = appConfig;
		}

		public void addStylePlugin(String name, File dir) {
			stylePlugins.put(name, dir);
		}

		public void addComponentsPlugin(File dir) {
			componentsPlugins.add(dir);
		}

		public void standardBundlesDir(File dir) {
			this.standardBundlesDir = dir;
		}

		public void nodeJsDir(File dir) {
			this.nodeJsDir = dir;
		}

		public Generator build() {
			return new Generator(this);
		}
	}

	/**
	 * Generations sharing the lock run one at a time.
	 */
	public void generateApp(Optional<Object> lock) throws Exception {
		synchronized (lock.or(this)) {
			int port = (Integer) settings.templateVariables.get("eventSocketPort");
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
					PrintWriter events = new PrintWriter(
							new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
				generate(events);
			}
		}
	}

	private void generate(PrintWriter events) throws Exception {
		AppConfig app = settings.appConfig;
		send(events, "beginTask", "Generating mobile app " + app.name, "4");
		send(events, "infoMessage", "Reading model " + settings.projectFile);
		Element model = new SAXReader().read(settings.projectFile).getRootElement();
		File www = new File(settings.outputDir, "www");
		www.mkdirs();

		send(events, "infoMessage", "Writing config.xml");
		writeXml(createConfig(app), new File(settings.outputDir, "config.xml"));
		send(events, "taskWorked", "config.xml", "1");

		send(events, "infoMessage", "Writing www");
		Document problems = DocumentHelper.createDocument(DocumentHelper.createElement("Generation"));
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<title>")
				.append(StringEscapeUtils.escapeHtml(app.name)).append("</title>\n");
		for (String style : settings.stylePlugins.keySet()) {
			page.append("<link rel=\"stylesheet\" href=\"css/").append(style).append("/style.css\"/>\n");
		}
		page.append("</head>\n<body>\n");
		for (Element component : Elements.selectElements(model, "//ViewComponents/*")) {
			String id = component.attributeValue("id");
			String name = component.attributeValue("name", component.getName());
			if (id == null) {
				Element problem = problems.getRootElement().addElement("Exception");
				problem.addElement("Title").setText("Missing view component id");
				problem.addElement("Reason").setText("The " + component.getName() + " view component '" + name + "' has no id");
				problem.addElement("Cause").setText("Every view component needs an id to be generated");
				send(events, "errorMessage", problem.elementText("Reason"));
				continue;
			}
			page.append("<div class=\"").append(component.getName()).append("\" id=\"").append(id).append("\">")
					.append(StringEscapeUtils.escapeHtml(name)).append("</div>\n");
		}
		page.append("</body>\n</html>\n");
		Files.write(new File(www, "index.html").toPath(), page.toString().getBytes(StandardCharsets.UTF_8));
		new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(new File(www, "app.json"),
				createAppSettings(app, model));
		send(events, "taskWorked", "www", "1");

		send(events, "infoMessage", "Copying libraries and styles");
		for (File libDir : settings.libDirs) {
			copyTree(libDir, new File(www, "lib"));
		}
		for (Map.Entry<String, File> style : settings.stylePlugins.entrySet()) {
			copyTree(style.getValue(), new File(www, "css/" + style.getKey()));
		}
		copyTree(settings.standardBundlesDir, new File(www, "layout"));
		send(events, "taskWorked", "libraries", "1");

		File tempDir = new File(settings.projectDir, ".Temp~");
		tempDir.mkdirs();
		writeXml(problems, new File(tempDir, "Generation.xml"));
		writeXml(createBuildPlugins(), new File(tempDir, "BuildPlugins.xml"));
		send(events, "taskWorked", "results", "1");
		send(events, "taskDone", "Generating mobile app " + app.name);
	}

	private Document createConfig(AppConfig app) {
		Element widget = DocumentHelper.createElement(DocumentHelper.createQName("widget",
				DocumentHelper.createNamespace("", "http://www.w3.org/ns/widgets")));
		widget.addAttribute("id", app.id).addAttribute("version", app.version);
		widget.addElement("name").setText(app.name);
		widget.addElement("author").setText(app.author);
		widget.addElement("content").addAttribute("src", "index.html");
		for (String platform : app.targetPlatforms) {
			widget.addElement("platform").addAttribute("name", platform);
		}
		for (String origin : app.extraAllowedSources) {
			widget.addElement("access").addAttribute("origin", origin);
		}
		if (!app.targetDeviceKinds.isEmpty()) {
			widget.addElement("preference").addAttribute("name", "TargetDeviceKinds")
					.addAttribute("value", Joiner.on(',').join(app.targetDeviceKinds));
		}
		widget.addElement("preference").addAttribute("name", "EmulatorSupport")
				.addAttribute("value", Boolean.toString(settings.emulatorSupport));
		return DocumentHelper.createDocument(widget);
	}

	private static Map<String, Object> createAppSettings(AppConfig app, Element model) {
		Map<String, Object> settings = new LinkedHashMap<String, Object>();
		settings.put("id", app.id);
		settings.put("version", app.version);
		settings.put("backEndBaseUrl", model.attributeValue("backEndBaseUrl"));
		settings.put("checkCredentialsOnResume", Boolean.valueOf(model.attributeValue("checkCredentialsOnResume")));
		settings.put("logEnabled", app.logEnabled);
		settings.put("logMaxArgLength", app.logMaxArgLength);
		settings.put("targetingEmulator", app.targetingEmulator);
		settings.put("notificationSenderId", app.notificationSenderId);
		List<Map<String, String>> providers = new ArrayList<Map<String, String>>();
		for (Element provider : Elements.selectElements(model, "//ServiceDataProviders/ServiceDataProvider")) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Attribute attribute : provider.attributes()) {
				values.put(attribute.getName(), attribute.getValue());
			}
			for (Element property : provider.elements("Property")) {
				values.put(property.attributeValue("name"), property.attributeValue("value"));
			}
			values.remove("_sel");
			providers.add(values);
		}
		settings.put("serviceDataProviders", providers);
		return settings;
	}

	/**
	 * One Plugin per native plug-in, with a Variable per preference its plugin.xml declares.
	 */
	private Document createBuildPlugins() throws Exception {
		Context.Builder context = Context.builder(ApplicationType.MOBILE);
		for (File componentsPlugin : settings.componentsPlugins) {
			context.addComponentsPlugin(componentsPlugin);
		}
		Element plugins = DocumentHelper.createElement("BuildPlugins");
		for (PluginInstance instance : context.build().getExplorer().asMobile().nativePlugins().getAvailable()) {
			Element plugin = plugins.addElement("Plugin").addAttribute("id", instance.getPluginId())
					.addAttribute("dir", instance.getDirectory().getAbsolutePath());
			Element pluginXml = new SAXReader().read(new File(instance.getDirectory(), "plugin.xml")).getRootElement();
			for (Element preference : Elements.selectElements(pluginXml, "*[local-name() = 'preference']")) {
				plugin.addElement("Variable").addAttribute("name", preference.attributeValue("name"))
						.addAttribute("value", preference.attributeValue("default", ""));
			}
		}
		return DocumentHelper.createDocument(plugins);
	}

	private static void send(PrintWriter events, String event, String... args) {
		List<String> fields = new ArrayList<String>(Arrays.asList(args));
		fields.replaceAll(field -> field.replaceAll("[\\t\\r\\n]+", " "));
		fields.add(0, event);
		events.println(Joiner.on('\t').join(fields));
	}

	private static void writeXml(Document document, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		}
	}

	/**
	 * Copies the content of a folder, leaving out a plug-in's own descriptors.
	 */
	private static void copyTree(File from, File to) throws IOException {
		Path source = from.toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				String relative = source.relativize(path).toString();
				if (relative.startsWith("META-INF") || relative.equals("plugin.xml")) {
					continue;
				}
				Path target = to.toPath().resolve(relative);
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
