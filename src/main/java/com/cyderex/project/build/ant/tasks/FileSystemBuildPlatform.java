/*
 * Answers build-platform queries from a CydeRex installation directory. The first plug-in or
 * feature lookup runs init. It scans the features folder, reading each feature.xml for the plug-in
 * versions it lists, and the plugins folder, reading bundle manifests or archive file names, into
 * id-to-file maps. Nature groups, version and edition are later derived from those maps and cached
 * in fields. Lookups go through MissingKeyAwareMap, so an unknown or deleted id throws
 * IllegalArgumentException rather than returning null.
 */
package com.cyderex.project.build.ant.tasks;

import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.ProjectNature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * BuildPlatform backed by a CydeRex installation directory, scanning its features and plug-ins on
 * first use.
 */
public final class FileSystemBuildPlatform implements BuildPlatform {

	private static final String IDE_FEATURE_ID = "com.cyderex.ide";
	private static final String STARTUP_PLUGIN_ID = "com.cyderex.commons.startup";

	private final File installDir;
	/**
	 * These three maps stay null until first use; init fills features and plugins together.
	 */
	private Map<String, File> features;
	private Map<String, File> plugins;
	private Map<ProjectNature, Set<File>> pluginsByNature;

	/**
	 * Only get is overridden, so containsKey during the scan still behaves like a plain HashMap.
	 */
	private static class MissingKeyAwareMap extends HashMap<String, File> {
		private static final long serialVersionUID = 1L;

		private final String nature;
		
		MissingKeyAwareMap(String nature) {
			this.nature = nature;
		}
		
		@Override
		public File get(Object key) {
			File file = super.get(key);
			// Also rejects ids whose file was removed after the scan.
			if(file == null || !file.exists()) {
				throw new IllegalArgumentException("Unable to find " + nature + " " + key);
			} else {
				return file;
			}
		}
	}
	
	/**
	 * Cached answers of getVersion and getEdition; null means not yet computed.
	 */
	private String version = null;
	private String edition = null;

	public FileSystemBuildPlatform(File installDir) {
		this.installDir = installDir;
	}

	@Override
	public File getInstallDir() {
		return installDir;
	}

	/**
	 * Version is the text after the first underscore of the IDE feature folder, e.g.
	 * "com.cyderex.ide_9.1.0" gives "9.1.0"; with no underscore a time-stamped
	 * "0.0.0.<yyyyMMddHHmmss>" is used. Cached after the first call.
	 */
	@Override
	public String getVersion() throws BuildException {
		if(version == null) {
			File ideFeature = getInstalledFeatures().get(IDE_FEATURE_ID);
			version = ideFeature.getName();
			int underscoreIndex = version.indexOf('_');
			// Needs an underscore after the first character; a name starting with "_" also takes
			// the time-stamped path, which is then cached.
			if (underscoreIndex > 0) {
				version = version.substring(underscoreIndex+1);
			} else {
				version = "0.0.0." + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
			}
		}
		return version;
	}

	@Override
	public String getEdition() throws BuildException {
		if(edition == null) {
			// The plug-in is opened as a zip archive, so any failure to open or read it is
			// reported as BuildException.
			File startupPlugin = getInstalledPlugins().get(STARTUP_PLUGIN_ID);
			Properties props = new Properties();
			
			try {
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(startupPlugin);
					for(Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
						ZipEntry entry = entries.nextElement();
						// Loads the first entry whose name ends with Engine.properties and stops
						// scanning there.
						if(entry.getName().endsWith("Engine.properties")) {
							props.load(zipFile.getInputStream(entry));
							break;
						}
					}
				} finally {
					if(zipFile != null) {
						zipFile.close();
					}
				}
			} catch (Exception e) {
				throw new BuildException("Unable to compute CydeRex edition", e);
			}
			
			// If no such entry or key exists, edition stays null and the archive is scanned again
			// on the next call.
			edition = props.getProperty("Edition");
		}
		return edition;
	}
	
	@Override
	public File getPlugin(String id) throws BuildException {
		return getInstalledPlugins().get(id);
	}

	@Override
	public Set<File> getPlugins(ProjectNature nature) throws BuildException {
		Set<File> files = getPluginsByNature().get(nature);
		// A nature with no plug-ins gives an empty set; callers get a read-only view.
		return files != null ? Collections.unmodifiableSet(files) : Collections.<File>emptySet();
	}	

	private Map<String, File> getInstalledPlugins() throws BuildException {
		if (plugins == null) {
			// The lock is the class object, so initializations of all instances run one at a time.
			synchronized (FileSystemBuildPlatform.class) {
				if (plugins == null) {
					init(installDir);
				}
			}
		}
		return plugins;
	}

	private Map<String, File> getInstalledFeatures() throws BuildException {
		if(features == null) {
			synchronized (FileSystemBuildPlatform.class) {
				if(features == null) {
					init(installDir);
				}
			}
		}
		return features;
	}
	
	private Map<ProjectNature, Set<File>> getPluginsByNature() throws BuildException {
		if (pluginsByNature == null) {
			synchronized (FileSystemBuildPlatform.class) {
				if (pluginsByNature == null) {
					pluginsByNature = new HashMap<>();
					try {
						// Plug-ins whose nature is UNKNOWN are left out of every group.
						for (File plugin : getInstalledPlugins().values()) {
							ProjectNature nature = ProjectNature.of(plugin);
							if (ProjectNature.UNKNOWN != nature) {
								Set<File> files = pluginsByNature.get(nature);
								if (files == null) {
									files = new HashSet<>();
									pluginsByNature.put(nature, files);
								}
								files.add(plugin);
							}
						}
					} catch (Throwable t) {
						throw new BuildException("Unable to compute plug-ins natures", t);
					}
				}
			}
		}

		return pluginsByNature;
	}
	
	private void init(File installDir) throws BuildException {
		this.features = new MissingKeyAwareMap("feature");
		this.plugins = new MissingKeyAwareMap("plug-in");

		Map<String, String> versions = new HashMap<String, String>();
		
		// Prefers the nested CydeRex/features layout and falls back to a flat features folder;
		// same for plugins below.
		File featuresDir = new File(installDir, "CydeRex/features");
		if (!featuresDir.exists()) {
			featuresDir = new File(installDir, "features");
		}
		// A later folder with an id already seen replaces the earlier entry.
		for (File featureDir : featuresDir.listFiles()) {
			String featureId = getId(featureDir.getName());
			// Source features are skipped.
			if (featureId.endsWith(".source")) {
				continue;
			}
			features.put(featureId, featureDir);

			File featureFile = new File(featureDir, "feature.xml");
			if(featureFile.exists()) {
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or DTDs
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(featureFile);
					// Collects plug-in elements anywhere in the document. versions maps plug-in id
					// to the version a feature lists; when several features list one id, the last
					// one read wins.
					NodeList nodes = doc.getDocumentElement().getElementsByTagName("plugin");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element e = (Element)nodes.item(i);
						versions.put(e.getAttribute("id"), e.getAttribute("version"));
					}
				} catch (Exception e) {
					throw new BuildException("Unable to read " + featureDir.getName() + "/feature.xml");
				}
			}
		}

		File pluginsDir = new File(installDir, "CydeRex/plugins");
		if (!pluginsDir.exists()) {
			pluginsDir = new File(installDir, "plugins");
		}
		for (File plugin : pluginsDir.listFiles()) {
			// Source bundles are skipped.
			if (plugin.getName().contains(".source_")) {
				continue;
			}
			if (plugin.isDirectory()) {
				File manifestFile = new File(plugin, "META-INF/MANIFEST.MF");
				if (!manifestFile.exists()) {
					continue;
				}
				
				InputStream input = null;
				try {
					input = new FileInputStream(manifestFile);
					Manifest manifest = new Manifest(input);
					String pluginId = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
					// Drops directives after the name, for example "a.b; singleton:=true" gives
					// "a.b".
					int semicolonIndex = pluginId.indexOf(";");
					if (semicolonIndex > 0) {
						pluginId = pluginId.substring(0, semicolonIndex);
					}
					// The first accepted directory for an id wins; later matches are ignored.
					if (!plugins.containsKey(pluginId)) {
						String version = manifest.getMainAttributes().getValue("Bundle-Version");
						// A directory is accepted when no feature lists the id, the manifest has
						// no version, the versions match, or the version ends with ".qualifier".
						// Example: a feature lists 1.2.0, folders hold 1.1.0 and 1.2.0, and only
						// 1.2.0 is accepted.
						if(!versions.containsKey(pluginId) || version == null || version.equals(versions.get(pluginId)) || version.endsWith(".qualifier")) {
							plugins.put(pluginId, plugin);
						}
					}
				} catch (Throwable t) {
					throw new BuildException("Unable to read manifest for plug-in " + plugin, t);
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (Exception ex) {
						}
					}
				}
			} else {
				// Archives are keyed by file name alone, with no version check, and replace any
				// earlier entry with the same id.
				plugins.put(getId(plugin.getName()), plugin);
			}
		}
		
		// Only after the scan finishes do the maps become read-only views.
		this.features = Collections.unmodifiableMap(features);
		this.plugins = Collections.unmodifiableMap(plugins);
	}

	private static String getId(String pluginName) {
		// Example: "a.b_1.2.3.jar" loses ".jar" and is cut at the first underscore to give "a.b".
		// Names with a leading underscore or none at all are kept whole.
		if (pluginName.endsWith(".jar") || pluginName.endsWith(".zip")) {
			pluginName = pluginName.substring(0, pluginName.length() - 4);
		}
		int underscoreIndex = pluginName.indexOf('_');
		if (underscoreIndex > 0) {
			return pluginName.substring(0, underscoreIndex);
		} else {
			return pluginName;
		}
	}
}
