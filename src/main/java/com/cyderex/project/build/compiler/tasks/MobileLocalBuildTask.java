/*
 * Prepares and builds a mobile app locally through three Ant targets of Scripts/mobile.xml, then
 * offers a way to launch it. The prepare phase runs prepareBuildDir into a sibling directory,
 * stores it on the compiler and calls the subclass's prepareForRelease. The build phase runs
 * buildApp and sets the artifact URL to the subclass's output file. It then installs an
 * ILocalRunnable that later runs runApp. buildApp and runApp read build.dir from the compiler, so
 * they depend on a prepare run having stored it. Failures in the build phase become an ERROR
 * problem instead of an exception.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.base.Throwables;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.ILocalRunnable;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobilePlugin;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.tool.BuildProblem;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

abstract class MobileLocalBuildTask extends LocalBuildTask<MobileProjectCompiler> {

	/**
	 * Selects which of the two phases execute runs.
	 */
	private final BuildTaskMode mode;

	MobileLocalBuildTask(String name, CompilableProject project, MobileProjectCompiler compiler, BuildTaskMode mode) {
		super(mode.taskNamePrefix + name, project, compiler);
		this.mode = mode;
	}

	@Override
	public void execute(BuildMonitor monitor) throws BuildException {
		if(monitor.isCanceled()) {
			return;
		}
		MobileBuildConfiguration configuration = compiler.getConfiguration();
		try {
			// 20 units are reported after preparing, even when that phase was skipped, and 80 go
			// to the build subtask.
			monitor.beginWork(getName(), 100);
			if(BuildTaskMode.PREPARE == mode || BuildTaskMode.PREPARE_AND_BUILD == mode) {
				File appBuildDir = prepareAppBuildDir(monitor);
				// Later read back by build and by the runnable's run.
				compiler.setAppBuildDir(appBuildDir);
				prepareForRelease(appBuildDir, configuration, monitor);
			}
			monitor.worked(20);
			if(monitor.isCanceled()) {
				return;
			}
			if(BuildTaskMode.BUILD == mode || BuildTaskMode.PREPARE_AND_BUILD == mode) {
				if(!monitor.isCanceled()) {
					try {
						monitor.subTask(getName(), 80);
						// If build throws, the runnable is not installed either.
						compiler.setArtifactDownloadUrl(build(monitor, configuration));
						compiler.setLocalRunnableStrategy(createLocalRunnableStrategy());
					} catch (Exception e) {
						e.printStackTrace();
						compiler.addProblem(new BuildProblem(String.format("Unable to build the %s application '%s' project", configuration.getPlatform(), project), BuildProblem.Severity.ERROR));
						return;
					} finally {
						monitor.taskDone();
					}
				}
			}
		} catch(Throwable e) {
			throw new BuildException(String.format("Unable to build the %s application '%s' project", configuration.getPlatform(), project), e);
		}
	}

	/**
	 * Used by the runnable at launch time, while build reads the compiler's configuration.
	 */
	protected abstract MobileBuildConfiguration getConfiguration();

	private ILocalRunnable createLocalRunnableStrategy() {
		// Keeps a reference to this task. Checked exceptions from run are wrapped by
		// Throwables.propagate in a RuntimeException, and unchecked ones pass through unchanged.
		return new ILocalRunnable() {
			@Override
			public void run(Map<String, String> launchParams) {
				try {
					MobileLocalBuildTask.this.run(MobileLocalBuildTask.this.getConfiguration(), launchParams);
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}
		};
	}

	/**
	 * Same Ant property set as the cloud task, but without editing package.json. For example,
	 * output /work/out and platform ios give the directory /work/out.ios.
	 */
	protected File prepareAppBuildDir(BuildMonitor monitor) throws BuildException {
		monitor.log("Preparing the build directory");
		BuildEnvironment env = compiler.getEnvironment();
		MobileBuildConfiguration conf = compiler.getConfiguration();
		String appName = Strings2.defaultIfEmpty(conf.getApplicationName(), project.getName());
		File appBuildDir = new File(env.getOutputDir().getParentFile(), env.getOutputDir().getName()+"."+conf.getPlatform().getId());
		appBuildDir.mkdirs();

		File antScriptFile = new File(env.getBuildPluginDir(), "Scripts/mobile.xml");
		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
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
		antProject.addBuildListener(monitor);
		antProject.init();
		antProject.executeTarget("prepareBuildDir");
		return appBuildDir;
	}

	/**
	 * Comma-separated plugin directories in quotes, each followed by --variable KEY='value'
	 * options; an empty list gives an empty string.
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
			s.delete(s.length()-1, s.length());
		}
		return s.toString();
	}

	/**
	 * Runs buildApp against the build directory stored on the compiler and returns the file URL of
	 * getOutputFile.
	 */
	protected URL build(BuildMonitor monitor, MobileBuildConfiguration configuration) throws Exception {
		monitor.log("Building application");
		BuildEnvironment env = compiler.getEnvironment();
		MobileBuildConfiguration conf = compiler.getConfiguration();
		String appName = Strings2.defaultIfEmpty(conf.getApplicationName(), project.getName());
		File antScriptFile = new File(env.getBuildPluginDir(), "Scripts/mobile.xml");
		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		antProject.addReference("ant.projectHelper", helper);
		antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		antProject.setUserProperty("nodejs.dir", env.getNodejsDir().getAbsolutePath());
		antProject.setUserProperty("application.dir", env.getOutputDir().getAbsolutePath());
		antProject.setUserProperty("application.name", appName);		// Application name
		antProject.setUserProperty("build.dir", compiler.getAppBuildDir().getAbsolutePath());
		antProject.setUserProperty("platform", conf.getPlatform().getId());
		antProject.setUserProperty("release", conf.getBuildMode()==BuildMode.RELEASE ? "true" : "false");
		// Set after the standard properties, so a same-named key replaces the standard value.
		for(Map.Entry<String, String> entry : getExtraBuildProperties().entrySet()) {
			antProject.setUserProperty(entry.getKey(), entry.getValue());
		}
		helper.parse(antProject, antScriptFile);
		antProject.addBuildListener(monitor);
		antProject.init();
		antProject.executeTarget("buildApp");
		// The subclass reports where buildApp put the artifact; it is turned into a file: URL.
		File outputFile = getOutputFile();
		return outputFile.toURI().toURL();
	}


	/**
	 * Rebuilds the same Ant properties as build, then layers the launch parameters on top. No
	 * build listener is attached, so runApp events do not reach any monitor.
	 */
	private void run(MobileBuildConfiguration configuration, Map<String, String> launchParams) throws Exception {
		BuildEnvironment env = compiler.getEnvironment();
		String appName = Strings2.defaultIfEmpty(configuration.getApplicationName(), project.getName());
		File antScriptFile = new File(env.getBuildPluginDir(), "Scripts/mobile.xml");
		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		antProject.addReference("ant.projectHelper", helper);
		antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		antProject.setUserProperty("nodejs.dir", env.getNodejsDir().getAbsolutePath());
		antProject.setUserProperty("application.dir", env.getOutputDir().getAbsolutePath());
		antProject.setUserProperty("application.name", appName);		// Application name
		antProject.setUserProperty("build.dir", compiler.getAppBuildDir().getAbsolutePath());
		antProject.setUserProperty("platform", configuration.getPlatform().getId());
		antProject.setUserProperty("release", configuration.getBuildMode()==BuildMode.RELEASE ? "true" : "false");
		for(Map.Entry<String, String> entry : getExtraBuildProperties().entrySet()) {
			antProject.setUserProperty(entry.getKey(), entry.getValue());
		}
		// A null map is allowed; entries are set last and override both standard and extra
		// properties.
		if(launchParams!=null) {
			for(Map.Entry<String, String> entry : launchParams.entrySet()) {
				antProject.setUserProperty(entry.getKey(), entry.getValue());
			}
		}
		helper.parse(antProject, antScriptFile);
		antProject.init();
		antProject.executeTarget("runApp");
	}

	/**
	 * Empty by default; subclasses return extra Ant properties for buildApp and runApp.
	 */
	protected Map<String, String> getExtraBuildProperties() {
		return Collections.emptyMap();
	}

	/**
	 * Location of the artifact produced by buildApp.
	 */
	protected abstract File getOutputFile() throws BuildException;

	/**
	 * Called after prepareBuildDir has run and the directory is stored on the compiler.
	 */
	protected abstract void prepareForRelease(File appBuildDir, MobileBuildConfiguration configuration, BuildMonitor monitor) throws BuildException;

}
