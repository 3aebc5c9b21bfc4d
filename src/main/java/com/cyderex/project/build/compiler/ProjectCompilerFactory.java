package com.cyderex.project.build.compiler;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.ProjectNature;
import com.cyderex.project.build.Projects;
import com.cyderex.project.build.configuration.BuildConfiguration;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;

import java.io.File;

import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;

/**
 * A factory of {@code ProjectCompiler} instances
 */
public class ProjectCompilerFactory {
	private final CompilableProject project;
	private File outputDir;
	private BuildConfiguration buildConfiguration;
	private boolean failOnErrors;
	private String serial;
	private ImmutablePair<String, String> credentials;
	private BuildPlatform buildPlatform;
	private HttpHost httpsProxy;
	private Credentials httpsProxyCredentials;
	private HttpHost socksProxy;
	private Credentials socksProxyCredentials;

	/**
	 * Creates a new project compiler factory
	 * @param project the compilable project
	 * @return a new project compiler factory
	 */
	public static ProjectCompilerFactory of(CompilableProject project) {
		return new ProjectCompilerFactory(project);
	}

	/**
	 * Creates a new instance of the factory
	 * @param project the compilable project
	 */
	private ProjectCompilerFactory(CompilableProject project) {
		this.project = project;
	}

	/**
	 * Sets the platform on which to run the compiler
	 * @param buildPlatform the platform for the compiler
	 * @return the factory itself
	 */
	public ProjectCompilerFactory platform(BuildPlatform buildPlatform) {
		this.buildPlatform = buildPlatform;
		return this;
	}

	/**
	 * Sets the build configuration used by project compiler
	 * @param configuration the build configuration
	 * @return the factory itself
	 */
	public ProjectCompilerFactory configuration(
			BuildConfiguration configuration) {
		this.buildConfiguration = configuration;
		return this;
	}

	/**
	 * Sets the output directory for the project compiler
	 * @param outputDir the output directory for the project compiler
	 * @return the factory itself
	 */
	public ProjectCompilerFactory outputDir(File outputDir) {
		this.outputDir = outputDir;
		return this;
	}

	/**
	 * Sets the project compiler to fail on errors
	 * @return the factory itself
	 */
	public ProjectCompilerFactory failOnErrors() {
		failOnErrors = true;
		return this;
	}

	/**
	 * Registers credentials used by project compiler
	 * @param username the username for the credentials
	 * @param password the password for the credentials
	 * @return the factory itself
	 */
	public ProjectCompilerFactory credentials(
			String username,
			String password) {
		// Both values must be non-blank. A failure leaves any earlier credentials in place.
		if (Strings2.isBlank(username) || Strings2.isBlank(password)) {
			throw new IllegalArgumentException("Invalid username or password");
		}

		credentials = ImmutablePair.of(username, password);
		return this;
	}

	/**
	 * Sets the proxy configuration used by the project compiler
	 * @param httpsProxy the https proxy configuration
	 * @param httpsProxyCredentials credentials of the https proxy
	 * @param socksProxy the socks proxy
	 * @param socksProxyCredentials credentials of the socks proxy
	 * @return the factory itself
	 */
	public ProjectCompilerFactory proxy(
			HttpHost httpsProxy,
			Credentials httpsProxyCredentials,
			HttpHost socksProxy,
			Credentials socksProxyCredentials) {
		this.httpsProxy = httpsProxy;
		this.httpsProxyCredentials = httpsProxyCredentials;
		this.socksProxy = socksProxy;
		this.socksProxyCredentials = socksProxyCredentials;
		return this;
	}

	/**
	 * Sets the serial configuration used by project compiler
	 * @param serial the serial configuration used by project compiler
	 * @return the factory itself
	 */
	public ProjectCompilerFactory serial(String serial) {
		// A blank serial is rejected, and the previous value is kept.
		if (Strings2.isBlank(serial)) {
			throw new IllegalArgumentException(
					"Invalid activation serial number");
		}

		this.serial = serial;
		return this;
	}

	/**
	 * Creates the project compiler
	 * @return the project compiler
	 * @throws BuildException if any build error occurs
	 */
	public ProjectCompiler create() throws BuildException {
		// Any setting that was never called is passed to the environment as null, or as false for
		// failOnErrors.
		BuildEnvironment env = new BuildEnvironment(
			buildPlatform,
			outputDir,
			serial,
			credentials,
			httpsProxy,
			httpsProxyCredentials,
			socksProxy,
			socksProxyCredentials);

		if (ProjectNature.MOBILE == project.getNature()) {
			// The configuration cast throws ClassCastException when a non-mobile configuration was
			// set. With no configuration set, it passes null.
			ProjectCompiler compiler = new MobileProjectCompiler(
					project,
					false,
					env,
					(MobileBuildConfiguration) buildConfiguration);
			compiler.setFailOnErrors(failOnErrors);
			// Only model-based mobile projects are checked before returning; Cordova app input
			// skips the check.
			Projects.verifyCanCompile(project, compiler);
			return compiler;
		}

		if (ProjectNature.CORDOVA_APP == project.getNature()) {
			ProjectCompiler compiler = new MobileProjectCompiler(
					project,
					true,
					env,
					(MobileBuildConfiguration) buildConfiguration);
			compiler.setFailOnErrors(failOnErrors);
			return compiler;
		}

		// Any nature other than MOBILE or CORDOVA_APP cannot be compiled.
		throw new UnsupportedOperationException(
				"Unsupported project nature " + project.getNature());
	}
}
