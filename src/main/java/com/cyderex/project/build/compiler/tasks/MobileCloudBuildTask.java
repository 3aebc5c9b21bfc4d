/*
 * Prepares a mobile app's build directory and has a cloud builder compile it, in one or both
 * phases chosen by the task mode. The prepare phase does four things in order. It updates
 * package.json in the output directory with the plugins and the dev packages, runs the Ant target
 * prepareBuildDir from Scripts/mobile.xml into a sibling directory, stores that directory on the
 * compiler, and calls the subclass's prepareForRelease. The build phase reads that stored
 * directory back, passes it to CloudMobileBuilder, copies problems and the artifact URL onto the
 * compiler, and saves the URL and duration to a properties file. A BUILD-only task therefore
 * relies on an earlier prepare run through the same compiler.
 */
package com.cyderex.project.build.compiler.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.google.common.base.Charsets;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.cloud.CloudMobileBuilder;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileEngine;
import com.cyderex.project.build.compiler.MobilePlugin;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.tool.BuildProblem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

abstract class MobileCloudBuildTask extends CloudBuildTask<MobileProjectCompiler> {
	
	
	/* Development packages added to package.json when not already declared */
	enum DevDependencies {
		FS_EXTRA("fs-extra", "^0.24.0"),
		ICONV_LITE("iconv-lite", "^0.4.19"),
		LODASH("lodash", "^3.10.1"),
		XCODE("xcode", "^0.9.3"),
		XML_WRITER("xml-writer", "^1.7.0"),
		XML_DOM("xmldom", "^0.1.27"),
		XPATH("xpath", "^0.0.27");
		
		/**
		 * packageId is the key looked up in devDependencies, and version is written unchanged as
		 * the dependency's version range.
		 */
		private String packageId;
		private String version;

		DevDependencies(String packageId, String version) {
			this.packageId = packageId;
			this.version = version;
		}
	}
	
	/**
	 * Jackson serializes the public fields as a new package.json. dependencies and devDependencies
	 * start empty, so they are written as {} and processPackageJson finds both objects in a
	 * freshly created file.
	 */
	class PackageJson {
		public String name;
		public String version;
		public String preferGlobal;
		public Map<String, String> dependencies;
		public Map<String, String> devDependencies;

		public PackageJson(String name, String version, boolean preferGlobal) {
			/* Non-word characters in the application name are replaced with underscores */
			this.name = name.replaceAll("[^\\w]", "_");
			this.version = version;
			// Stored as a string, so the JSON gets "false" in quotes rather than a boolean.
			this.preferGlobal = Boolean.toString(preferGlobal);
			this.dependencies = new HashMap<String, String>();
			this.devDependencies = new HashMap<String, String>();
		}

		public PackageJson(String name, String version) {
			this(name, version, false);
		}
	}

	/**
	 * Selects which of the two phases execute runs.
	 */
	private final BuildTaskMode mode;

	MobileCloudBuildTask(String name, CompilableProject project, MobileProjectCompiler compiler, BuildTaskMode mode) {
		super(mode.taskNamePrefix + name, project, compiler);
		this.mode = mode;
	}

	@Override
	public void execute(BuildMonitor monitor) throws BuildException {
		if(monitor.isCanceled()) {
			return;
		}
		MobileBuildConfiguration configuration = compiler.getConfiguration();
		BuildEnvironment env = compiler.getEnvironment();
		try {
			// 100 units in all: 20 are reported after the prepare phase, even when it was skipped,
			// and 80 go to the build subtask.
			monitor.beginWork(getName(), 100);
			if(BuildTaskMode.PREPARE == mode || BuildTaskMode.PREPARE_AND_BUILD == mode) {
				File appBuildDir = prepareAppBuildDir(monitor);
				// Stored on the compiler so that a later build phase, possibly in another task in
				// BUILD mode, can find the directory.
				compiler.setAppBuildDir(appBuildDir);
				prepareForRelease(appBuildDir, configuration, monitor);
			}
			monitor.worked(20);
			if(monitor.isCanceled()) {
				return;
			}
			if(BuildTaskMode.BUILD == mode || BuildTaskMode.PREPARE_AND_BUILD == mode) {
				String phonegapVersion = compiler.getPhonegapVersion();
				MobileEngine engine = compiler.getMobileEngine(configuration.getPlatform());
				CloudMobileBuilder builder = new CloudMobileBuilder(project.getName(), 
						phonegapVersion, engine, compiler.getAppBuildDir(), configuration
						.getBuildMode(), env);
				// Checked again because constructing the builder happens after the last cancel
				// check.
				if(!monitor.isCanceled()) {
					try {
						monitor.subTask(getName(), 80);
						CloudMobileBuilder.Result result = builder.build(monitor);
						for(BuildProblem problem : result.getProblems()) {
							compiler.addProblem(problem);
						}
						compiler.setArtifactDownloadUrl(result.url);
						// A failure to save the result is only logged. The problems and the
						// artifact URL are already on the compiler, so the build still counts.
						try {
							saveBuildResult(result);
						} catch(IOException e) {
							monitor.log("Error saving build result", BuildMonitor.Priority.ERROR);
						}
					} finally {
						// Runs in finally so the subtask is closed even when the cloud build
						// throws.
						monitor.taskDone();
					}
					return;
				}
			}
		} catch(Throwable e) {
			// Every failure in either phase, including BuildExceptions and runtime errors, is
			// rewrapped with the platform and project in the message.
			throw new BuildException(String.format("Unable to build the %s application '%s' project", configuration.getPlatform(), project), e);
		}
	}


	protected File prepareAppBuildDir(BuildMonitor monitor) throws BuildException {
		monitor.log("Preparing the build directory");
		BuildEnvironment env = compiler.getEnvironment();
		MobileBuildConfiguration conf = compiler.getConfiguration();
		String appName = Strings2.defaultIfEmpty(conf.getApplicationName(), project.getName());
		// Sibling of the output directory, for example output /work/out and platform id android
		// give /work/out.android.
		File appBuildDir = new File(env.getOutputDir().getParentFile(), env.getOutputDir().getName()+"."+conf.getPlatform().getId());
		appBuildDir.mkdirs();

		// Runs before the Ant target, so the script sees the updated package.json.
		processPackageJson(appName);

		File antScriptFile = new File(env.getBuildPluginDir(), "Scripts/mobile.xml");
		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		// The usual embedded-Ant sequence: register the helper, set ant.file, parse, init, then
		// execute a target.
		antProject.addReference("ant.projectHelper", helper);
		antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		antProject.setUserProperty("nodejs.dir", env.getNodejsDir().getAbsolutePath());
		antProject.setUserProperty("application.dir", env.getOutputDir().getAbsolutePath());
		antProject.setUserProperty("application.name", appName);		// Application name
		antProject.setUserProperty("mobile.plugins", this.getMobilePluginsSpecs(compiler.getMobilePlugins()));
		antProject.setUserProperty("build.dir", appBuildDir.getAbsolutePath());
		antProject.setUserProperty("platform", conf.getPlatform().getId());
		antProject.setUserProperty("release", conf.getBuildMode()==BuildMode.RELEASE ? "true" : "false");
		helper.parse(antProject, antScriptFile);
		// Added after parsing, so the monitor receives events from the target's execution.
		antProject.addBuildListener(monitor);
		antProject.init();
		antProject.executeTarget("prepareBuildDir");
		return appBuildDir;
	}

	/**
	 * Reads the output directory's package.json, or creates one from the application name and
	 * version. It then merges in plugin dependencies and missing dev packages and writes the file
	 * back, reformatted with indentation.
	 */
	private void processPackageJson(String appName) throws BuildException {
		File baseFolder = compiler.getEnvironment().getOutputDir();

		ObjectNode root = readPackageJson(baseFolder);

		if (root == null) {
			root = createPackageJson(baseFolder, appName);
		}

		// Jackson's findValue also searches nested objects when no such field exists at the top
		// level.
		ObjectNode dependenciesNode = (ObjectNode) root.findValue("dependencies");
		if (dependenciesNode == null) {
			// Only an existing package.json can lack this; a freshly created one always has an
			// empty object.
			throw new BuildException(
					"Error processing package.json file: 'dependencies' attribute is missing");
		}
		addDependencies(dependenciesNode);

		ObjectNode devDependenciesNode = (ObjectNode) root.findValue("devDependencies");
		if (devDependenciesNode == null) {
			devDependenciesNode = root.putObject("devDependencies");
		}
		addDevDependencies(devDependenciesNode);

		writePackageJson(baseFolder, root);
	}
	
	/**
	 * For each plugin, reads or creates the package.json in its directory and maps its declared
	 * name to a local path. For example, id camera with name cordova-plugin-camera gives
	 * "cordova-plugin-camera": "file:plugins/camera".
	 */
	private void addDependencies(ObjectNode dependenciesNode) throws BuildException {
		List<MobilePlugin> mobilePlugins = compiler.getMobilePlugins();
		for(MobilePlugin mobilePlugin : mobilePlugins) {
			String mobilePluginRelativePath = mobilePlugin.getId();
			File baseFolder = mobilePlugin.getDir();
			ObjectNode root = readPackageJson(baseFolder);

			if (root == null) {
				// Creates package.json inside the plugin's own directory as a side effect, named
				// from the plugin id.
				root = createPackageJson(baseFolder, mobilePlugin.getId());
			}

			ValueNode nameNode = (ValueNode) root.findValue("name");
			if (nameNode == null) {
				throw new BuildException(
						"Error processing package.json file: plugin " + mobilePluginRelativePath
								+ " is missing 'name' attribute");
			}
			String mobilePluginId = nameNode.asText();
			// put replaces any existing entry with the same name, so plugin paths always win over
			// declared versions.
			dependenciesNode.put(mobilePluginId, "file:plugins/"+mobilePluginRelativePath);
		}
	}

	/**
	 * Adds only the packages that are not already declared, so versions the user set are kept.
	 */
	protected void addDevDependencies(ObjectNode devDependenciesNode) throws BuildException {
		for(DevDependencies devDep : DevDependencies.values()) {
			if (!devDependenciesNode.has(devDep.packageId)) {
				devDependenciesNode.put(devDep.packageId, devDep.version);
			}
		}
	}

	/**
	 * Returns null when the file is absent. Read or parse errors, and a root that is not a JSON
	 * object (the cast is inside the try), become a BuildException.
	 */
	private ObjectNode readPackageJson(File baseFolder) throws BuildException {
		File packageJson = new File(baseFolder, "package.json");
		if (packageJson.exists()) {
			try {
				return (ObjectNode) new ObjectMapper().readTree(Files.toString(packageJson, Charsets.UTF_8));
			} catch (Exception e) {
				throw new BuildException("Error reading package.json file", e);
			}
		}
		return null;
	}

	/**
	 * Writes the serialized PackageJson, then reads it back as a tree, so the caller edits the
	 * same kind of node as for a file that already existed.
	 */
	private ObjectNode createPackageJson(File baseFolder, String name) throws BuildException {
		File packageJson = new File(baseFolder, "package.json");
		try {
			packageJson.createNewFile();

			MobileBuildConfiguration conf = compiler.getConfiguration();
			// The name is the application's, or the plugin id for a plugin folder without one.
			PackageJson root = new PackageJson(name, conf.getApplicationVersion());

			ObjectMapper mapper = new ObjectMapper();
			mapper
					.enable(SerializationFeature.INDENT_OUTPUT)
					.writeValue(packageJson, root);

			return (ObjectNode) mapper.readTree(Files.toString(packageJson, Charsets.UTF_8));
		} catch (Exception e) {
			throw new BuildException("Error creating package.json file", e);
		}
	}

	/**
	 * Overwrites the whole file with the edited tree.
	 */
	private void writePackageJson(File baseFolder, ObjectNode root) throws BuildException {
		File packageJson = new File(baseFolder, "package.json");
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.enable(SerializationFeature.INDENT_OUTPUT).writeValue(packageJson, root);
		} catch (Exception e) {
			throw new BuildException("Error saving package.json file", e);
		}
	}

	/**
	 * Joins plugin directories and their variables with commas. For example, /p/a with API_KEY=x
	 * and /p/b give "/p/a" --variable API_KEY='x',"/p/b". An empty list gives an empty string.
	 */
	private String getMobilePluginsSpecs(List<MobilePlugin> mobilePlugins) {
		StringBuilder s = new StringBuilder();
		for(MobilePlugin mobilePlugin : mobilePlugins) {
			s.append("\""+mobilePlugin.getDir()+"\"");
			for(Map.Entry<String, String> variable : mobilePlugin.getVariables().entrySet()) {
				s.append(" --variable ");
				s.append(variable.getKey());
				s.append("='"+variable.getValue()+"'");
			}
			s.append(",");
		}
		if(s.length()>0) {
			// Drops the comma left after the last plugin.
			s.delete(s.length()-1, s.length());
		}
		return s.toString();
	}

	/**
	 * Called after the build directory exists and has been stored on the compiler.
	 */
	protected abstract void prepareForRelease(File appBuildDir, MobileBuildConfiguration configuration, BuildMonitor monitor) throws BuildException;
	
	/**
	 * Saves url only when present, and buildDuration always, to
	 * .Temp~/MobileCloudBuildResult.properties under the project directory, creating parent
	 * directories first.
	 */
	private void saveBuildResult(CloudMobileBuilder.Result result) throws IOException {
		Properties props = new Properties();
		if(result.url!=null) {
			props.setProperty("url", result.url.toString());
		}
		props.setProperty("buildDuration", Long.toString(result.buildDuration));
		File resultFile = new File(project.getProjectDir(), ".Temp~/MobileCloudBuildResult.properties");
		resultFile.getParentFile().mkdirs();
		Closer closer = Closer.create();
		try {
			OutputStream out = closer.register(new FileOutputStream(resultFile));
			props.store(out, "Result saved on "+new Date());
		} catch(Throwable e) {
			// Closer.rethrow keeps IOExceptions and unchecked errors as they are. close in finally
			// suppresses close errors behind the primary one.
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}
	}

}
