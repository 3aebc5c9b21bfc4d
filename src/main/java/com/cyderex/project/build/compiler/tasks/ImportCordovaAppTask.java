/*
 * Imports a Cordova project into the build output directory. It first makes sure Node.js is
 * available, then runs the clearFolder target on the output directory and the copyDir target to
 * copy the project directory into it. execute reports 100 units of work: 10 after clearing and 90
 * after copying. If the monitor is cancelled after the Node.js check, neither target runs.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.collect.ImmutableMap;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.cloud.Nodejs;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class ImportCordovaAppTask extends Task<MobileProjectCompiler> {

	public ImportCordovaAppTask(final CompilableProject project,
			final MobileProjectCompiler compiler) {
		super("Import Cordova project", project, compiler);
	}

	@Override
	public void execute(final BuildMonitor monitor) throws BuildException {
		final String projectDirPath = project.getProjectDir().getAbsolutePath();
		final String outputDirPath = compiler.getEnvironment().getOutputDir()
				.getAbsolutePath();
		monitor.beginWork(getName(), 100);

		monitor.log("Checking Node.js is up-to-date", BuildMonitor.Priority.INFO);
		Nodejs.ensureAvailability(compiler.getEnvironment(), monitor);

		// Cancellation is checked only here; once the Ant targets start, both run to completion or
		// failure.
		if (monitor.isCanceled()) {
			return;
		}

		monitor.log("Importing Cordova project", BuildMonitor.Priority.INFO);
		executeTask("clearFolder",
				ImmutableMap.of("folder", outputDirPath), monitor);
		monitor.worked(10);

		executeTask("copyDir", ImmutableMap.of("sourceDir", projectDirPath,
				"outputDir", outputDirPath), monitor);
		monitor.worked(90);
	}

	/**
	 * Builds a fresh Ant project from Scripts/utils.xml in the build plugin directory for each
	 * call. The entries are set as user properties, which override values of the same name defined
	 * in the script. Ant failures are unchecked and propagate as they are.
	 */
	private void executeTask(final String target,
			final Map<String, String> properties, final BuildMonitor monitor)
			throws BuildException {

		final BuildEnvironment env = compiler.getEnvironment();
		final File antFile = new File(env.getBuildPluginDir(),
				"Scripts/utils.xml");
		final Project antProject = new Project();
		final ProjectHelper helper = ProjectHelper.getProjectHelper();
	    // The helper reference and ant.file must be set before parse, which reads them while
	    // loading the script.
	    antProject.addReference("ant.projectHelper", helper);
	    antProject.setUserProperty("ant.file", antFile.getAbsolutePath());
	    antProject.setUserProperty("ant.home",
				env.getAntHome().getAbsolutePath());

		for (final Map.Entry<String, String> entry : properties.entrySet()) {
			antProject.setUserProperty(entry.getKey(), entry.getValue());
		}

	    helper.parse(antProject, antFile);
		// The monitor is registered as an Ant build listener, so target and log events reach it;
		// init and executeTarget come after registration.
		antProject.addBuildListener(monitor);
		antProject.init();
		antProject.executeTarget(target);
	}
}
