/*
 * Copies each folder listed in the comma-separated webContentFolders property from the project
 * directory into the build output. It does this by running the copyDir target of the build
 * plugin's Scripts/utils.xml once per folder, with sourceDir set to that folder. For a mobile
 * compiler that has an app build folder, that folder is used as outputDir in place of the
 * environment output folder.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.base.Splitter;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.compiler.ProjectCompiler;
import com.cyderex.project.build.configuration.TaskInfo;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class CopyAdditionalFoldersTask extends Task<ProjectCompiler> {

	private final TaskInfo taskInfo;

	public CopyAdditionalFoldersTask(TaskInfo taskInfo, CompilableProject project, ProjectCompiler compiler) {
		super("Copy Additional Folders", project, compiler);
		this.taskInfo = taskInfo;
	}

	@Override
	public void execute(BuildMonitor monitor) throws BuildException {
		// Empty entries are dropped, so "www,,assets" yields two folders and a work total of 2.
		List<String> folderPaths = Splitter.on(',').omitEmptyStrings().splitToList(taskInfo.getProperties().get("webContentFolders"));
	    monitor.beginWork(getName(), folderPaths.size());
		
	    File outputDir = compiler.getEnvironment().getOutputDir();
	    if (compiler instanceof MobileProjectCompiler && ((MobileProjectCompiler) compiler).getAppBuildDir() != null)
	    	outputDir = ((MobileProjectCompiler) compiler).getAppBuildDir();
	    
		BuildEnvironment env = compiler.getEnvironment();
		File antFile = new File(env.getBuildPluginDir(), "Scripts/utils.xml");

		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		antProject.addReference("ant.projectHelper", helper);

		antProject.setUserProperty("ant.file", antFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		antProject.setUserProperty("outputDir", outputDir.getAbsolutePath());
		// Only the Ant file, Ant home and output folder properties are set before parsing;
		// sourceDir is supplied later, for each folder.
		helper.parse(antProject, antFile);
		
		antProject.addBuildListener(monitor);
		
		antProject.init();
		for (String relPath : folderPaths) {
			// One Ant project is reused for every folder. sourceDir is replaced before each run of
			// copyDir, and each folder counts as one unit of work.
			antProject.setUserProperty("sourceDir", new File(project.getProjectDir().getAbsolutePath(), relPath).getAbsolutePath());
			antProject.executeTarget("copyDir");
			monitor.worked(1);
		}
	}

}
