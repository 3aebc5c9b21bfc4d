/*
 * Ant task that generates a project from its sources. It logs the directories and checks that the
 * install and project directories exist. It then runs a ProjectGenerator configured over a
 * FileSystemBuildPlatform with the backend URL, failOnError flag, project and output directory.
 * The directory checks throw IllegalArgumentException directly. Any failure during generation is
 * logged with its stack trace and rethrown as BuildException.
 */
package com.cyderex.project.build.ant.tasks;

import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.tool.ProjectGenerator;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class GenerationTask extends AbstractCydeRexTask {

	private String backendURL;
	
	public void setBackendURL(String backendURL) {
		// Uses the lenient check: an unexpanded "${...}" reference leaves backendURL null instead
		// of failing the build.
		this.backendURL = normalizeValue(backendURL);
	}
	
	@Override
	public void execute() throws BuildException {
		long startTime = System.currentTimeMillis();
		
		// These run before the monitor exists, so a missing cyderexDir or projectDir attribute
		// fails before anything is logged.
		File cyderexDir = getCydeRexDir();
		File projectDir = getProjectDir();
		File outputDir = getOutputDir();

		BuildMonitor monitor = new AntMonitor(getProject());
		
		monitor.log("PROJECT GENERATION");
		monitor.log("====================================================================================");
		monitor.log("cyderexDir: " + cyderexDir);
		monitor.log("projectDir: " + projectDir);
		monitor.log("outputDir: " + outputDir);
		monitor.log("====================================================================================");
		
		if (!cyderexDir.exists()) {
			throw new IllegalArgumentException(String.format("Invalid cyderexDir '%s'", cyderexDir));
		}
		if (!projectDir.exists()) {
			throw new IllegalArgumentException(String.format("Invalid projectDir '%s'", projectDir));
		}
		
		try {
			BuildPlatform buildPlatform = new FileSystemBuildPlatform(cyderexDir);
			ProjectGenerator projectGenerator = ProjectGenerator
					.createNew(buildPlatform)
						.backendURL(backendURL)
						.failOnError(isFailOnError())
						.project(projectDir)
						.outputDir(outputDir);

			projectGenerator.generate(monitor);
			// Integer division reports whole seconds, for example 1500 ms as 1.
			monitor.log("Generation done in " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
		} catch (Throwable t) {
			monitor.log("Unable to generate project " + projectDir, t);
			throw new BuildException("Unable to generate project " + projectDir, t);
		}
	}
}
