/*
 * Contract for finding the installation directory, its version and edition, and plugin directories
 * by id or project nature.
 */
package com.cyderex.project.build;

import java.io.File;
import java.util.Set;

public interface BuildPlatform {

	File getInstallDir();
	
	String getVersion() throws BuildException;

	String getEdition() throws BuildException;

	File getPlugin(String id) throws BuildException;

	Set<File> getPlugins(ProjectNature nature) throws BuildException;
	
}
