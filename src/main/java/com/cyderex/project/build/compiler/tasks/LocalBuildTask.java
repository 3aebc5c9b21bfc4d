/*
 * Base for builds run on the local machine, with a factory that picks the concrete task from the
 * compiler and its platform. Only a MobileProjectCompiler whose configuration targets WINDOWS gets
 * a task, a WindowsLocalBuildTask; any other platform or compiler throws
 * UnsupportedOperationException. Subclasses use resolveConfiguredFile to expand project variables
 * in configured file paths.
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

public abstract class LocalBuildTask<T extends ProjectCompiler> extends Task<T> {

	public static final LocalBuildTask<? extends ProjectCompiler> createNew(
			final CompilableProject project, final ProjectCompiler compiler) {
		// The default mode is PREPARE_AND_BUILD.
		return createNew(project, compiler, BuildTaskMode.PREPARE_AND_BUILD);
	}
	
	public static final LocalBuildTask<? extends ProjectCompiler> createNew(
			final CompilableProject project, final ProjectCompiler compiler,
			final BuildTaskMode mode) {
		if (compiler instanceof MobileProjectCompiler) {
			MobileProjectCompiler mobileProjectCompiler = (MobileProjectCompiler)compiler;
			MobileBuildConfiguration mobileBuildConfiguration = mobileProjectCompiler.getConfiguration();
			if (MobilePlatform.WINDOWS == mobileBuildConfiguration.getPlatform()) {
				return new WindowsLocalBuildTask(project, mobileProjectCompiler,
						mode);
			}
			throw new UnsupportedOperationException("Unsupported local build for platform " + mobileBuildConfiguration.getPlatform());
		}
		throw new UnsupportedOperationException("Unsupported cloud build for compiler " + compiler);
	}

	LocalBuildTask(final String name, final CompilableProject project,
			final T compiler) {
		super(name, project, compiler);
	}

	/**
	 * The resolution context supplies only this task's project directory, read when
	 * ProjectVariables asks for it; the resolved string is wrapped in a File without checking that
	 * it exists.
	 */
	protected File resolveConfiguredFile(final String configuredFilePath) {
		return new File(ProjectVariables.resolve(configuredFilePath,
				new ProjectVariables.IResolutionContext() {
					@Override
					public File getProjectDir() {
						return project.getProjectDir();
					}
				}));
	}
	
}
