package com.cyderex.project.build.compiler.tasks;

import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.compiler.ProjectCompiler;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.configuration.TaskInfo;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntTask extends Task<ProjectCompiler> {

	private final TaskInfo taskInfo;

	public AntTask(TaskInfo taskInfo, CompilableProject project, ProjectCompiler compiler) {
		super("ANT Script", project, compiler);
		this.taskInfo = taskInfo;
	}

	@Override
	public void execute(BuildMonitor monitor) throws BuildException {
	    monitor.beginWork(getName(), 10);
		
		// The "buildFile" property is resolved against the project folder, so a relative path is
		// expected.
		File antFile = new File(project.getProjectDir(), taskInfo.getProperties().get("buildFile"));
		BuildEnvironment env = compiler.getEnvironment();

		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		// Ant looks up the parser under this reference name when the script imports or includes
		// other files.
		antProject.addReference("ant.projectHelper", helper);

		antProject.setUserProperty("ant.file", antFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		antProject.setUserProperty("output_folder", compiler.getEnvironment().getOutputDir().getAbsolutePath());
		if (compiler instanceof MobileProjectCompiler) {
			MobileProjectCompiler mobileProjectCompiler = (MobileProjectCompiler) compiler;
			MobileBuildConfiguration mobileBuildConfiguration = mobileProjectCompiler.getConfiguration();
			String platformId = mobileBuildConfiguration.getPlatform().getId();
			// For mobile builds the build folder is the app build folder that the preparation made
			// beside the output folder, e.g. "/out/App" with platform "android" gives "/out/App.android".
			antProject.setUserProperty("buildDir", mobileProjectCompiler.getAppBuildDir().getAbsolutePath());
			antProject.setUserProperty("platform", platformId);
		}
		antProject.setUserProperty("project_name", project.getName());
		antProject.setUserProperty("project_folder", project.getProjectDir().getAbsolutePath());
		// Task properties are set last, so a key such as "platform" or "project_name" overrides
		// the value set above.
		for (Map.Entry<String, String> entry : taskInfo.getProperties().entrySet()) {
			antProject.setUserProperty(entry.getKey(), entry.getValue());
		}
		// Parsing happens after all user properties are set and the project is initialised, so the
		// script sees them, the core tasks and the system properties while its top-level elements
		// are read.
		antProject.init();
		helper.parse(antProject, antFile);
		
		antProject.addBuildListener(monitor);
		monitor.worked(4);
		
		// A script without a default target runs "main".
		antProject.executeTarget(Strings2.defaultIfEmpty(antProject.getDefaultTarget(), "main"));
	}

}
