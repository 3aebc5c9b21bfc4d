/*
 * Base for a named build step tied to one project and one compiler, whose work a subclass supplies
 * in execute, which is given a build monitor.
 */
package com.cyderex.project.build;

import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.ProjectCompiler;

public abstract class Task<T extends ProjectCompiler> {

	protected final String name;

	protected final CompilableProject project;

	protected final T compiler;

	protected Task(String name, CompilableProject project, T compiler) {
		this.name = name;
		this.project = project;
		this.compiler = compiler;
	}

	public String getName() {
		return name;
	}

	public abstract void execute(BuildMonitor monitor) throws BuildException;
}
