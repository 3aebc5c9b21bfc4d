package com.cyderex.project.build.compiler;

import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.ProjectNature;

import java.io.File;

/**
 * Represents a dependency of another project
 */
public class ProjectDependency {
	private final File location;
	private final String logicName;
	private final ProjectNature nature;

	/**
	 * Creates a new project dependency
	 * @param logicName the logic name of the dependency
	 * @param location the dependency location
	 * @throws BuildException if any operation error occurs
	 */
	public ProjectDependency(String logicName, File location) throws BuildException {
		this.location = location;
		this.logicName = logicName;
		// Reading the nature from the location may throw BuildException.
		this.nature = ProjectNature.of(location);
	}

	/**
	 * Gets the logic name of the dependency
	 * @return the logic name of the dependency
	 */
	public String getLogicName() {
		return logicName;
	}

	/**
	 * Gets the project nature of the dependency
	 * @return the project nature of the dependency
	 */
	public ProjectNature getNature() {
		return nature;
	}

	/**
	 * Gets the location of the dependency
	 * @return the location of the dependency
	 */
	public File getLocation() {
		return location;
	}

	@Override
	public int hashCode() {
		// Identity is the location alone, so two dependencies with different logic names at the
		// same folder are equal.
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ProjectDependency) {
			return location.equals(((ProjectDependency) obj).location);
		}
		// Reached only for other types, where Object.equals is false because this != obj.
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return logicName +
			'[' + location.toString() + ']' +
			'[' + nature + ']';
	}
}
