/*
 * Turns a plug-in identifier into an Ant file set. Once both the id and the directory with its
 * resolver are known, init asks the resolver for the plug-in location and points the set at it. A
 * directory selects every jar beneath it, and any other location becomes a single file. Both
 * setters call init, so resolution happens when the second of them arrives.
 */
package com.cyderex.project.build.ant.types;

import com.cyderex.project.build.BuildPlatform;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PatternSet;

/**
 * Custom Ant FileSet that performs plug-in resolution by returning jars found
 * in the plug-in folder.
 *
 */
public class Plugin extends FileSet {

	private String id;
	private File cyderexDir;

	private BuildPlatform pluginResolver;

	protected void setCyderexDir(File cyderexDir, BuildPlatform pluginResolver) {
		this.cyderexDir=cyderexDir;
		this.pluginResolver=pluginResolver;
		init();
	}

	public void setId(String id) {
		this.id=id;
		init();
	}

	@Override
	public DirectoryScanner getDirectoryScanner(Project p) {
		try {
			return super.getDirectoryScanner(p);
		} catch (Throwable e) {
			// Any scanning failure is reported with the plug-in id and without the underlying
			// cause.
			throw new BuildException("Unable to resolve directory for plug-in '"+id+"'");
		}
	}

	public synchronized void setupDirectoryScanner(FileScanner ds, Project p) {
		ds.setBasedir(getDir());

		PatternSet ps = mergePatterns(p);

		ds.setIncludes(ps.getIncludePatterns(p));
		ds.setExcludes(ps.getExcludePatterns(p));
		if (getDefaultexcludes()) {
			ds.addDefaultExcludes();
		}
		// This overrides any case setting on the set, so the jar pattern also matches upper-case
		// extensions.
		ds.setCaseSensitive(false);
	}

	private void init() {
		try {
			if (id!=null && cyderexDir!=null) {
				File pluginFile=pluginResolver.getPlugin(id);

				if (pluginFile==null) {
					throw new BuildException("Unable to resolve location for plug-in '"+id+"'");
				} else if (pluginFile.isDirectory()) {
					setDir(pluginFile);
					setIncludes("**/*.jar");
				} else {
					setFile(pluginFile);
				}
			}
		} catch (Throwable t) {
			// Failures from the resolver or from the file set setters are wrapped with the plug-in
			// id and keep their cause.
			throw new BuildException("Unable to init plug-in '"+id+"'",t);
		}
	}

	@Override
	public String toString() {
		return id+"@"+cyderexDir;
	}
}
