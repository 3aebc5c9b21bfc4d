/*
 * Prepares an iOS cloud build for release. It writes a build.json with debug and release signing
 * options, copies the certificate and provisioning profile into a release folder, writes signing
 * properties to xcode.properties, and adds entitlement config-file entries to the app's
 * config.xml. prepareForRelease drives the whole sequence. processConfigXml reads config.xml
 * through readConfig, appends elements built by the getConfigFileElement overloads, and writes the
 * document back through saveConfig. The shared DOCUMENT_FACTORY carries the "w" and "wr" XPath
 * prefixes, so parsing, the XPath query and element creation all use the same widgets namespace.
 */
package com.cyderex.project.build.compiler.tasks;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.configuration.IOSBuildConfiguration;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.WordUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

class IOSCloudBuildTask extends MobileCloudBuildTask {

	/**
	 * Built once in the static block and shared by parsing, XPath selection and element creation,
	 * so the "w" prefix in queries and the namespace of new elements always match.
	 */
	private static DocumentFactory DOCUMENT_FACTORY;

	static {
		final DocumentFactory df = new DocumentFactory();
		Map<String, String> nsURIs = df.getXPathNamespaceURIs();

		// When the factory has no prefix map yet, a new one is made; either way the map is set
		// back on the factory below.
		if (nsURIs == null) {
			nsURIs = Maps.newHashMap();
		}

		nsURIs.put("w", "http://www.w3.org/ns/widgets");
		nsURIs.put("wr", "http://www.cyderex.com/2018/widgets-ext");
		df.setXPathNamespaceURIs(nsURIs);
		DOCUMENT_FACTORY = df;
	}

	/**
	 * Signing options for one build type. Jackson serializes the public fields, so the JSON keys
	 * are developmentTeam, packageType and buildFlag.
	 */
	class BuildOptions {
		public String developmentTeam;
		public String packageType;
		public List<String> buildFlag;

		public BuildOptions(final String codeSignIdentity,
				final String developmentTeam,
				final IOSBuildConfiguration.DistributionMode packageType,
				final List<String> buildFlags) {
			this.developmentTeam = developmentTeam;
			// packageType must not be null, or value() throws NullPointerException here.
			this.packageType = packageType.value().toLowerCase();
			this.buildFlag = buildFlags;
		}

		/**
		 * Convenience form that supplies the default build flag list, which holds the single entry
		 * -UseModernBuildSystem=0 and is fixed-size.
		 */
		public BuildOptions(final String developmentTeam,
				final IOSBuildConfiguration.DistributionMode packageType) {
			this("iPhone Developer", developmentTeam, packageType,
					Arrays.asList("-UseModernBuildSystem=0"));
		}
	}

	@JsonRootName("ios")
	class BuildJson {

		private BuildOptions debugOptions;
		private BuildOptions releaseOptions;

		public BuildJson(final BuildOptions debugOptions,
				final BuildOptions releaseOptions) {
			this.debugOptions = debugOptions;
			this.releaseOptions = releaseOptions;
		}

		@JsonGetter("debug")
		public BuildOptions getDebugOptions() {
			return debugOptions;
		}

		@JsonGetter("release")
		public BuildOptions getReleaseOptions() {
			return releaseOptions;
		}
	}

	IOSCloudBuildTask(final CompilableProject project,
			final MobileProjectCompiler compiler, final BuildTaskMode mode) {
		super("iOS Cloud Build", project, compiler, mode);
	}

	@Override
	protected void prepareForRelease(final File appBuildDir,
			final MobileBuildConfiguration configuration,
			final BuildMonitor monitor) throws BuildException {
		monitor.log("Configuring mobile application certificate");
		// A configuration of another type throws ClassCastException, which the Throwable catch
		// below wraps in a BuildException.
		final IOSBuildConfiguration iosConfiguration = (IOSBuildConfiguration) configuration;
		// Both option sets use the application identifier prefix as development team, falling back
		// to an empty string. Debug is always DEVELOPMENT; release uses the configured
		// distribution mode, or APPLE_STORE when none is set.
		try {
			// Debug files
			BuildOptions debugBuildOptions = new BuildOptions(Strings2
					.defaultIfEmpty(
							iosConfiguration.getApplicationIdentifierPrefix(),
							""),
					IOSBuildConfiguration.DistributionMode.DEVELOPMENT);

			// Release files
			final BuildOptions releaseBuildOptions = new BuildOptions(
					Strings2.defaultIfEmpty(
							iosConfiguration.getApplicationIdentifierPrefix(),
							""),
					MoreObjects.firstNonNull(
							iosConfiguration.getDistributionMode(),
							IOSBuildConfiguration.DistributionMode.APPLE_STORE));

			final BuildJson buildJson = new BuildJson(debugBuildOptions,
					releaseBuildOptions);

			File buildJsonFile = new File(appBuildDir, "build.json");
			ObjectMapper mapper = new ObjectMapper();
			// INDENT_OUTPUT pretty-prints, and writeValue replaces any existing build.json.
			mapper.enable(SerializationFeature.WRAP_ROOT_VALUE)
					.enable(SerializationFeature.INDENT_OUTPUT)
					.writeValue(buildJsonFile, buildJson);

			File releaseDir = new File(appBuildDir, "release");
			// Creates release and any missing parents, and does nothing if the folder already
			// exists.
			releaseDir.mkdirs();

			File sourceCertificateFile = null;
			String sourceCertificateFilePath = iosConfiguration
					.getCertificateFilePath();
			// The certificate path goes through resolveConfiguredFile, while the provisioning
			// profile path below is joined to the project directory as it stands.
			if (!Strings2.isBlank(sourceCertificateFilePath)) {
				sourceCertificateFile = resolveConfiguredFile(
						sourceCertificateFilePath);
			}

			File sourceProvisioningFile = new File(project.getProjectDir(),
					iosConfiguration.getProvisioningProfileFilePath());

			// Guava's Files.copy overwrites earlier copies, so the fixed names certificate.p12 and
			// provision.mobileprovision always hold the latest files.
			Files.copy(sourceCertificateFile,
					new File(releaseDir, "certificate.p12"));
			Files.copy(sourceProvisioningFile,
					new File(releaseDir, "provision.mobileprovision"));

			// Properties.setProperty rejects null values; each value falls back to an empty string
			// when it is not configured.
			Properties antProps = new Properties();
			antProps.setProperty("certificate.password", Strings2.defaultIfEmpty(
					iosConfiguration.getCertificatePassword(), ""));
			antProps.setProperty("bundle.identifier", Strings2
					.defaultIfEmpty(iosConfiguration.getApplicationId(), ""));
			antProps.setProperty("app.identifier.prefix",
					Strings2.defaultIfEmpty(
							iosConfiguration.getApplicationIdentifierPrefix(),
							""));
			antProps.setProperty("keychain.group", Strings2
					.defaultIfEmpty(iosConfiguration.getKeychainGroupId(), ""));

			File antPropsFile = new File(releaseDir, "xcode.properties");
			// Is a no-op if the file exists; the FileOutputStream below truncates it anyway.
			antPropsFile.createNewFile();

			// A BuildException here skips the properties write, leaving the empty file created
			// above.
			processConfigXml(iosConfiguration);

			// The Closer closes the stream in finally; rethrow keeps the original failure as the
			// primary exception, and close failures become suppressed ones.
			final Closer closer = Closer.create();
			try {
				antProps.store(closer
						.register(new FileOutputStream(antPropsFile)),
						"iOS Build");

			} catch (Throwable t) {
				closer.rethrow(t);
			} finally {
				closer.close();
			}
		} catch (Throwable t) {
			throw new BuildException("Unable to configure iOS build certificate",
					t);
		}
	}

	/**
	 * Adds plist only when absent, so a version set by the parent or already present is kept.
	 */
	@Override
	protected void addDevDependencies(final ObjectNode devDependenciesNode)
			throws BuildException {
		super.addDevDependencies(devDependenciesNode);
		if (!devDependenciesNode.has("plist")) {
			devDependenciesNode.put("plist", "^2.0.1");
		}
	}

	private void processConfigXml(IOSBuildConfiguration iosConfiguration)
			throws BuildException {

		final Document configDoc = readConfig();
		// With no config.xml, nothing is changed and no error is raised.
		if (configDoc == null) {
			return;
		}

		String appIdentifierPrefix = Strings2
				.defaultIfEmpty(
						iosConfiguration.getApplicationIdentifierPrefix(), "");
		String bundleIdentifier = Strings2
				.defaultIfEmpty(iosConfiguration.getApplicationId(), "");
		String keychainGroup = Strings2
				.defaultIfEmpty(iosConfiguration.getKeychainGroupId(), "");
		String buildModeStr = Strings2
				.defaultIfEmpty(iosConfiguration.getBuildMode().name(),
						BuildMode.DEBUG.name());
		BuildMode buildMode = BuildMode.valueOf(buildModeStr);
		IOSBuildConfiguration.DistributionMode distributionMode = MoreObjects.firstNonNull(
				iosConfiguration.getDistributionMode(),
				IOSBuildConfiguration.DistributionMode.APPLE_STORE);
		// Turns the enum name into the plist target suffix: RELEASE becomes "release", then
		// "Release", giving target "*-Release.plist".
		buildModeStr = WordUtils.capitalize(buildModeStr.toLowerCase());

		// ios/widget config-file
		final List<Element> platformsList = Elements.selectElements(configDoc,
				"/w:widget/w:platform[@name = 'ios']");
		// A RuntimeException rather than a BuildException; prepareForRelease still wraps it
		// through its Throwable catch.
		if (platformsList.size() == 0) {
			throw new RuntimeException("Missing ios platform");
		}
		// Only the first matching ios platform element receives the new entries.
		final Element iosPlatformElem = platformsList.get(0);
		Element configFileElem;

		// APPLICATION IDENTIFIER
		configFileElem = getConfigFileElement("application-identifier",
				appIdentifierPrefix + "." + bundleIdentifier, buildModeStr);
		// Value is prefix + "." + bundle id; prefix "TEAM1" and bundle "org.sample.app" give
		// "TEAM1.org.sample.app".
		iosPlatformElem.add(configFileElem);

		// APPLICATION IDENTIFIER PREFIX
		if (keychainGroup.isEmpty()) {
			// The team identifier is added only when no keychain group is configured.
			configFileElem = getConfigFileElement(
					"com.apple.developer.team-identifier",
					appIdentifierPrefix, buildModeStr);
			iosPlatformElem.add(configFileElem);
		}

		// DEBUG ALLOWED
		configFileElem = getConfigFileElement("get-task-allow",
				buildMode == BuildMode.DEBUG, buildModeStr);
		// Produces an empty <true/> or <false/> child; true only for BuildMode.DEBUG.
		iosPlatformElem.add(configFileElem);

		// PUBLISH APP TO TESTFLIGHT
		if (buildMode == BuildMode.RELEASE && distributionMode == IOSBuildConfiguration.DistributionMode.APPLE_STORE) {
			configFileElem = getConfigFileElement("beta-reports-active",
					"true", buildModeStr);
			iosPlatformElem.add(configFileElem);
		}

		// KEYCHAIN SHARING
		List<String> values = new ArrayList<>();
		// With no group, the only entry is prefix.bundle; with group G, the entries are prefix.G
		// then prefix.bundle, in that order.
		if (keychainGroup.isEmpty()) {
			values.add(appIdentifierPrefix + "." + bundleIdentifier);
		}
		else {
			values.add(appIdentifierPrefix + "." + keychainGroup);
			values.add(appIdentifierPrefix + "." + bundleIdentifier);
		}
		configFileElem = getConfigFileElement("keychain-access-groups",
				values.toArray(new String[0]), buildModeStr);
		iosPlatformElem.add(configFileElem);

		// The elements are appended to the existing document, so each run on the same config.xml
		// adds another set.
		saveConfig(configDoc);
	}

	/**
	 * Returns null when config.xml does not exist; parse failures become a BuildException.
	 */
	private Document readConfig() throws BuildException {
		File configXml = getConfigXmlFile();
		if (configXml.exists()) {
			try {
				return Documents.parse(Files.asByteSource(configXml),
						DOCUMENT_FACTORY);
			} catch (Exception e) {
				throw new BuildException(
						"Error reading Cordova configuration file", e);
			}
		}
		return null;
	}

	private void saveConfig(Document configDoc) throws BuildException {
		try {
			final Closer closer = Closer.create();
			try {
				final OutputStream output = closer
						.register(new FileOutputStream(getConfigXmlFile()));
				final OutputFormat outFormat = new OutputFormat();
				outFormat.setIndent(true);
				outFormat.setNewlines(true);
				outFormat.setTrimText(true);
				outFormat.setEncoding(Charsets.UTF_8.name());
				outFormat.setNewLineAfterDeclaration(true);
				final XMLWriter xmlWriter = new XMLWriter(output, outFormat);
				// Characters above 127 are written as character references, so the output stays
				// within ASCII whatever the encoding.
				xmlWriter.setMaximumAllowedCharacter(127);

				xmlWriter.write(configDoc);
				xmlWriter.flush();
			} catch (Throwable e) {
				// rethrow always throws; the throw keyword only satisfies the compiler's flow
				// analysis.
				throw closer.rethrow(e);
			} finally {
				closer.close();
			}
		} catch (Exception e) {
			throw new BuildException("Error writing Cordova configuration file",
					e);
		}
	}

	/**
	 * readConfig and saveConfig both use this path, so the edit reads and overwrites the same file
	 * in the compiler's app build directory.
	 */
	private File getConfigXmlFile() {
		return new File(compiler.getAppBuildDir(), "config.xml");
	}

	/**
	 * Builds <config-file target parent><string>value</string></config-file>.
	 */
	private Element getConfigFileElement(String key, String value,
			String buildMode) {
		final String nsURI = DOCUMENT_FACTORY.getXPathNamespaceURIs().get("w");
		Element configFileElem = createConfigFileElement(key, buildMode, nsURI);
		Element configFileValueElem = DOCUMENT_FACTORY.createElement("string",
				nsURI);
		configFileValueElem.setText(value);
		configFileElem.add(configFileValueElem);

		return configFileElem;
	}

	/**
	 * The boolean becomes an empty element named true or false, the plist form of a boolean, with
	 * no text.
	 */
	private Element getConfigFileElement(String key, boolean value,
			String buildMode) {
		final String nsURI = DOCUMENT_FACTORY.getXPathNamespaceURIs().get("w");
		Element configFileElem = createConfigFileElement(key, buildMode, nsURI);
		String elementTag = value ? "true" : "false";
		Element configFileValueElem = DOCUMENT_FACTORY.createElement(elementTag,
				nsURI);
		configFileElem.add(configFileValueElem);

		return configFileElem;
	}

	/**
	 * Adds one string child per value, in array order; an empty array yields an empty <array/>.
	 */
	private Element getConfigFileElement(String key, String[] values,
			String buildMode) {
		final String nsURI = DOCUMENT_FACTORY.getXPathNamespaceURIs().get("w");

		Element configFileElem = createConfigFileElement(key, buildMode, nsURI);
		Element configFileValuesArrayElem = DOCUMENT_FACTORY
				.createElement("array", nsURI);

		for (String value : values) {
			Element configFileValueElem = DOCUMENT_FACTORY
					.createElement("string", nsURI);
			configFileValueElem.setText(value);
			configFileValuesArrayElem.add(configFileValueElem);
		}

		configFileElem.add(configFileValuesArrayElem);
		return configFileElem;
	}

	/**
	 * Target is "*-" + buildMode + ".plist", e.g. "*-Debug.plist"; the key becomes the parent
	 * attribute. Both attributes are in the widgets namespace.
	 */
	private Element createConfigFileElement(String key, String buildMode,
			String nsURI) {
		Element configFileElem = DOCUMENT_FACTORY.createElement("config-file",
				nsURI);
		configFileElem.add(DOCUMENT_FACTORY.createAttribute(configFileElem,
				"target", "*-" + buildMode + ".plist"));
		configFileElem.add(
				DOCUMENT_FACTORY.createAttribute(configFileElem, "parent", key));
		return configFileElem;
	}
}
