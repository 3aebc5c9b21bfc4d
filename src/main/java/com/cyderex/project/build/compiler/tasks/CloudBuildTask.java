/*
 * Base for cloud build tasks. The createNew factories pick the platform-specific subclass from a
 * mobile compiler's configuration. resolveConfiguredFile turns configured path strings into files,
 * resolving project variables against this task's project directory.
 */
package com.cyderex.project.build.compiler.tasks;

import com.cyderex.project.build.Task;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.compiler.ProjectCompiler;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.configuration.MobilePlatform;
import com.cyderex.project.build.tool.ProjectVariables;

import java.io.File;

/**
 * Base class implementing the cloud build of a target application.
 *
 */
public abstract class CloudBuildTask<T extends ProjectCompiler> extends Task<T> {
	
	/**
	 * This overload runs both the preparation and build phases.
	 */
	public static final CloudBuildTask<? extends ProjectCompiler> createNew(CompilableProject project, ProjectCompiler compiler) {
		return createNew(project, compiler, BuildTaskMode.PREPARE_AND_BUILD);
	}
	
	/**
	 * A task is returned only for a MobileProjectCompiler whose platform is ANDROID or IOS. Any
	 * other platform, or any non-mobile compiler, throws UnsupportedOperationException instead of
	 * returning null.
	 */
	public static final CloudBuildTask<? extends ProjectCompiler> createNew(CompilableProject project, ProjectCompiler compiler, BuildTaskMode mode) {
		if (compiler instanceof MobileProjectCompiler) {
			MobileProjectCompiler mobileProjectCompiler = (MobileProjectCompiler) compiler;
			MobileBuildConfiguration mobileBuildConfiguration = mobileProjectCompiler.getConfiguration();
			if (MobilePlatform.ANDROID == mobileBuildConfiguration.getPlatform())
				return new AndroidCloudBuildTask(project, mobileProjectCompiler, mode);
			else if (MobilePlatform.IOS == mobileBuildConfiguration.getPlatform())
				return new IOSCloudBuildTask(project, mobileProjectCompiler, mode);
			else
				throw new UnsupportedOperationException("Unsupported cloud build for platform " + mobileBuildConfiguration.getPlatform());
		}
		throw new UnsupportedOperationException("Unsupported cloud build for compiler " + compiler);
	}
	
	CloudBuildTask(String name, CompilableProject project, T compiler) {
		super(name, project, compiler);
	}
	
	/**
	 * ProjectVariables.resolve gets a context that reads the project directory from this task's
	 * project when asked. The resolved string is wrapped as a File.
	 */
	protected File resolveConfiguredFile(String configuredFilePath) {
		return new File(ProjectVariables.resolve(configuredFilePath, new ProjectVariables.IResolutionContext() {
			@Override
			public File getProjectDir() {
				return project.getProjectDir();
			}
		}));
	}

}
