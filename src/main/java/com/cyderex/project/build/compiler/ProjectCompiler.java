package com.cyderex.project.build.compiler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildError;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.ILocalRunnable;
import com.cyderex.project.build.configuration.BuildConfiguration;
import com.cyderex.project.build.tool.BuildProblem;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The {@code ProjectCompiler} contains all the information a project compiler
 * needs to build a project application and it runs all the tasks required for
 * compiling. Each project compiler provides a public method to run the tasks
 * and retrieve publication results like errors and artifact download URL.
 */
public abstract class ProjectCompiler
{

	/**
	 * Left visible to subclasses so they can hand it to the tasks they create.
	 */
	protected final CompilableProject project;

	private final BuildEnvironment env;
	private final BuildConfiguration configuration;
	/**
	 * Errors build up across calls and are never cleared.
	 */
	private final List<BuildError> errors = Lists.newArrayList();
	private boolean failOnErrors;
	private URL artifactUrl;
	private ILocalRunnable localRunnableStrategy;
	private final List<BuildProblem> problems = Lists.newArrayList();
	
	/**
	 * Creates a new {@code ProjectCompiler}
	 * @param project the project to compile
	 * @param env the compilation environment
	 * @param configuration the build configuration
	 */
	ProjectCompiler(
			CompilableProject project,
			BuildEnvironment env,
			BuildConfiguration configuration)
	{
		this.project = project;
		this.env = env;
		this.configuration = configuration;
	}

	/**
	 * Gets the build environment
	 * @return the build environment
	 */
	public BuildEnvironment getEnvironment()
	{
		return env;
	}

	/**
	 * Gets the build configuration
	 * @return the build configuration
	 */
	public BuildConfiguration getConfiguration()
	{
		return configuration;
	}

	/**
	 * Get if the project compiler fails on errors
	 * @return {@code true} it fails on errors, {@code false} otherwise
	 */
	public boolean failOnErrors()
	{
		return failOnErrors;
	}

	/**
	 * Sets if the project compiler must fail on errors
	 * @param failOnErrors {@code true} if the compiler must fail on errors,
	 * {@code false} otherwise
	 */
	void setFailOnErrors(boolean failOnErrors)
	{
		this.failOnErrors = failOnErrors;
	}

	/**
	 * Registers an errors list to be shown to the user
	 * @param errors the errors list to show
	 */
	public void registerErrors(List<BuildError> errors)
	{
		// A null list is ignored, not rejected.
		if(errors != null)
		{
			this.errors.addAll(errors);
		}
	}

	/**
	 * Gets the compilation errors
	 * @return the compilation errors
	 */
	public List<BuildError> getErrors()
	{
		// The live, modifiable list is returned, unlike getProblems.
		return errors;
	}

	/**
	 * Sets the compiled application download URL
	 * @param url the compiled application download URL
	 */
	public void setArtifactDownloadUrl(URL url)
	{
		this.artifactUrl = url;
	}

	/**
	 * Gets the compiled application download URL
	 * @return the compiled application download URL
	 */
	public URL getArtifactDownloadUrl()
	{
		return artifactUrl;
	}

	/**
	 * Registers the result callback of a compiled application
	 * @param localRunnableStrategy the result callback of a
	 * compiled application
	 */
	public void setLocalRunnableStrategy(ILocalRunnable localRunnableStrategy)
	{
		this.localRunnableStrategy = localRunnableStrategy;
	}

	/**
	 * Gets the result callback of a compiled application
	 * @return the result callback of a compiled application
	 */
	public ILocalRunnable getLocalRunnableStrategy()
	{
		return localRunnableStrategy;
	}

	/**
	 * Adds a problem to the compiler.
	 * 
	 * @param problem the problem to add.
	 */
	public void addProblem(BuildProblem problem)
	{
		Preconditions.checkNotNull(problem);
		problems.add(problem);
	}

	/**
	 * Gets the problems occurred during compilation, if any.
	 * 
	 * @return a non-null collection of compilation problems, could be empty.
	 */
	public Collection<BuildProblem> getProblems()
	{
		// A read-only view that still shows problems added later.
		return Collections.unmodifiableList(problems);
	}

	/**
	 * Starts the project compilation.
	 * @param monitor the build monitor
	 * @throws BuildException if any build error occurs
	 */
	public abstract void compile(BuildMonitor monitor) throws BuildException;
}
