package com.cyderex.model.query;

import com.cyderex.model.ApplicationType;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the CydeRex model library (not served): a query context over the components and
 * style plug-ins added to it. Its explorer answers one query, the native plug-ins available: each
 * NativePlugins/&lt;folder&gt; of a components plug-in, with the id of the folder's Cordova
 * plugin.xml.
 */
public final class Context {

	private final Set<File> componentsPlugins;

	private Context(Set<File> componentsPlugins) {
		this.componentsPlugins = componentsPlugins;
	}

	public static Builder builder(ApplicationType type) {
		return new Builder();
	}

	public Explorer getExplorer() {
		return new Explorer();
	}

	public static final class Builder {

		private final Set<File> componentsPlugins = new LinkedHashSet<File>();

		private Builder() {
		}

		public Builder addComponentsPlugin(File dir) {
			componentsPlugins.add(dir);
			return this;
		}

		/**
		 * Style plug-ins hold no native plug-ins.
		 */
		public Builder addStylePlugin(String name, File dir) {
			return this;
		}

		public Context build() {
			return new Context(componentsPlugins);
		}
	}

	public final class Explorer {

		public Explorer asMobile() {
			return this;
		}

		public Explorer nativePlugins() {
			return this;
		}

		public Collection<PluginInstance> getAvailable() {
			List<PluginInstance> plugins = new ArrayList<PluginInstance>();
			for (File componentsPlugin : componentsPlugins) {
				File[] folders = new File(componentsPlugin, "NativePlugins").listFiles();
				for (File folder : folders != null ? folders : new File[0]) {
					File pluginXml = new File(folder, "plugin.xml");
					if (pluginXml.isFile()) {
						try {
							String id = new SAXReader().read(pluginXml).getRootElement().attributeValue("id");
							plugins.add(new PluginInstance(id, folder));
						} catch (DocumentException e) {
							throw new IllegalStateException("Unable to read " + pluginXml, e);
						}
					}
				}
			}
			return plugins;
		}
	}
}
