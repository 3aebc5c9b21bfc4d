/*
 * Gathers plug-in file sets into an Ant class path. setCyderexDir builds the resolver that every
 * later nested plugin receives, and addPlugin refuses to run until that directory is known.
 */
package com.cyderex.project.build.ant.types;

import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.ant.tasks.FileSystemBuildPlatform;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Custom Ant Type aimed at helping resolve build dependencies inside CydeRex Studio
 * installation directory.
 *
 */
public class BuildClassPath extends Path {

	private File cyderexDir;
	private BuildPlatform pluginResolver;

	public BuildClassPath(Project project) {
		super(project);
	}

	public void setCyderexDir(File cyderexDir) {
		this.cyderexDir=cyderexDir;
		this.pluginResolver=new FileSystemBuildPlatform(cyderexDir);
	}
	
	public void addPlugin(Plugin plugin) throws BuildException {
		if (cyderexDir==null) {
			throw new BuildException("Missing cyderexDir attribute");
		}
		// Handing over the directory first lets the plug-in resolve its location before it is
		// added and scanned as a file set.
		plugin.setCyderexDir(cyderexDir, pluginResolver);
		addFileset(plugin);
	}
	
	
}
