package com.cyderex.project.build.compiler;

import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.ProjectNature;

import java.io.File;

/**
 * Contains all the parsed information of a CydeRex project. It will be used
 * for the compilation
 */
public final class CompilableProject {
	private final File projectDir;
	private final CompilableModel compilableModel;
	private final ProjectNature nature;

	/**
	 * Gets a {@link CompilableProject} instance for a given project folder
	 * @param projectDir the project folder
	 * @return an instance of {@link CompilableProject}
	 */
	public static CompilableProject of(
			File projectDir)
	throws BuildException {
		// With no model file, getCompilableModel returns null.
		return of(projectDir, null);
	}

	/**
	 * Gets a {@link CompilableProject} instance for a given project folder and
	 * it model
	 * @param projectDir the project folder
	 * @param modelFile the model file
	 * @return an instance of {@link CompilableProject}
	 * @throws BuildException
	 */
	public static CompilableProject of(
		File projectDir,
		File modelFile)
	throws BuildException {
		return new CompilableProject(projectDir, modelFile);
	}

	/**
	 * Creates a new compilable project
	 * @param projectDir the project folder
	 * @param modelFile the model file
	 * @throws BuildException
	 */
	private CompilableProject(
			File projectDir,
			File modelFile)
	throws BuildException {
		this.projectDir = projectDir;
		// The model is only referenced by file here; it is parsed lazily on first getDom.
		this.compilableModel = modelFile != null ?
				new CompilableModel(modelFile, null) : null;
		// The nature is worked out once, at construction, and is kept for the life of this object.
		this.nature = ProjectNature.of(projectDir);
	}

	/**
	 * Gets the name of the compilable project
	 * @return the name of the compilable project
	 */
	public String getName() {
		// The name is the folder name with surrounding whitespace removed; toString returns the
		// same value.
		return projectDir.getName().trim();
	}

	/**
	 * Gets the compilable project folder
	 * @return the compilable project folder
	 */
	public File getProjectDir() {
		return projectDir;
	}
	
	/**
	 * Gets the compilable model
	 * @return the compilable model
	 */
	public CompilableModel getCompilableModel() {
		return compilableModel;
	}

	/**
	 * Gets the compilable project nature
	 * @return the compilable project nature
	 */
	public ProjectNature getNature() {
		return nature;
	}

	@Override
	public String toString() {
		return getName();
	}
}
