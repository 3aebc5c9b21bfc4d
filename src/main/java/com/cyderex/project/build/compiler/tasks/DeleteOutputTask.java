/*
 * Deletes every folder beside the output folder whose name is the project name or starts with the
 * project name and a dot. Each matching folder is removed by running the deleteFolder target of
 * the build plugin's Scripts/utils.xml with folder set to its path. Nothing happens when the
 * output folder does not exist.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.collect.Maps;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.ProjectCompiler;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class DeleteOutputTask extends Task<ProjectCompiler> {

	public DeleteOutputTask(CompilableProject project, ProjectCompiler compiler) {
		super("Delete Output Folder", project, compiler);
	}

	@Override
	public void execute(BuildMonitor monitor) throws BuildException {
		if (!compiler.getEnvironment().getOutputDir().exists())
			return;
		
		// The parent of the output folder is listed, and every entry counts as one unit of work,
		// whether it matches or not.
		File[] files = compiler.getEnvironment().getOutputDir().getParentFile().listFiles();
		monitor.beginWork(getName(), files.length);
		
		Map<String, String> properties = Maps.newHashMap();

		for (File dir : files) {
			// For project "App", the folders "App" and "App.android" are deleted, while "AppOld"
			// and plain files are kept.
			if (dir.isDirectory() && (dir.getName().equals(project.getName()) || dir.getName().startsWith(project.getName() + '.'))) {
				// The same map is reused, and folder is overwritten for each match.
				properties.put("folder", dir.getAbsolutePath());
				executeTask("deleteFolder", properties, monitor);
			}
			monitor.worked(1);
		}
	}

    /**
     * A new Ant project is created, parsed and initialised on each call, with the monitor added as
     * its build listener, so each deletion runs in its own Ant project.
     */
    private void executeTask(String target, Map<String, String> properties, BuildMonitor monitor) throws BuildException {
		BuildEnvironment env = compiler.getEnvironment();
		File antFile = new File(env.getBuildPluginDir(), "Scripts/utils.xml");

		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		antProject.addReference("ant.projectHelper", helper);

		antProject.setUserProperty("ant.file", antFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			antProject.setUserProperty(entry.getKey(), entry.getValue());
		}

		helper.parse(antProject, antFile);
		
		antProject.addBuildListener(monitor);
		
		antProject.init();
		antProject.executeTarget(target);
	}

}
