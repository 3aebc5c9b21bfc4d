/*
 * Ant task that builds a project in the cloud and optionally downloads the result. It logs its
 * inputs with the password masked. It then checks the install and project directories, the launch
 * configuration, serial, user credentials and the optional HTTPS and SOCKS proxy settings. These
 * checks throw IllegalArgumentException before the try block, so they are not wrapped. Only then
 * is a ProjectBuilder configured over a FileSystemBuildPlatform and run. Reported problems are
 * logged, and the artifact is fetched when outputFile is set. Any failure inside the try block is
 * logged and rethrown as BuildException.
 */
package com.cyderex.project.build.ant.tasks;

import com.google.common.primitives.Ints;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.Downloader;
import com.cyderex.project.build.tool.BuildProblem;
import com.cyderex.project.build.tool.BuildResult;
import com.cyderex.project.build.tool.ProjectBuilder;

import java.io.File;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.tools.ant.BuildException;

public class BuildTask extends AbstractCydeRexTask {

	private String configuration;
	private String serial;
	private String username;
	private String password;
	private String outputFile;
	private String httpsProxyHost;
	/**
	 * Ports default to an empty string because Ints.tryParse rejects null. An omitted port
	 * therefore parses to null and is reported as missing.
	 */
	private String httpsProxyPort = "";
	private String httpsProxyUsername;
	private String httpsProxyPassword;
	private String socksProxyHost;
	private String socksProxyPort = "";
	private String socksProxyUsername;
	private String socksProxyPassword;

	public void setConfiguration(String configuration) {
		this.configuration = normalizeValue("configuration", configuration);
	}

	public void setSerial(String serial) {
		this.serial = normalizeValue("serial", serial);
	}

	public void setUsername(String username) {
		this.username = normalizeValue("username", username);
	}

	public void setPassword(String password) {
		this.password = normalizeValue("password", password);
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = normalizeValue("outputFile", outputFile);
	}
	
	/**
	 * Unlike the other setters, the proxy setters skip normalizeValue, so a "${...}" value is
	 * stored as given.
	 */
	public void setHttpsProxyHost(String httpsProxyHost) {
		this.httpsProxyHost = httpsProxyHost;
	}

	public void setHttpsProxyPort(String httpsProxyPort) {
		this.httpsProxyPort = httpsProxyPort;
	}

	public void setHttpsProxyUsername(String httpsProxyUsername) {
		this.httpsProxyUsername = httpsProxyUsername;
	}

	public void setHttpsProxyPassword(String httpsProxyPassword) {
		this.httpsProxyPassword = httpsProxyPassword;
	}
	
	public void setSocksProxyHost(String socksProxyHost) {
		this.socksProxyHost = socksProxyHost;
	}

	public void setSocksProxyPort(String socksProxyPort) {
		this.socksProxyPort = socksProxyPort;
	}

	public void setSocksProxyUsername(String socksProxyUsername) {
		this.socksProxyUsername = socksProxyUsername;
	}

	public void setSocksProxyPassword(String socksProxyPassword) {
		this.socksProxyPassword = socksProxyPassword;
	}

	@Override
	public void execute() throws BuildException {
		long startTime = System.currentTimeMillis();
		
		BuildMonitor monitor = new AntMonitor(getProject());
		
		File cyderexDir = getCydeRexDir();
		File projectDir = getProjectDir();
		// Resolved before validation so the log shows the derived default when outputDir is blank.
		File outputDir = getOutputDir();

		monitor.log("PROJECT BUILD");
		monitor.log("====================================================================================");
		monitor.log("cyderexDir: " + cyderexDir);
		monitor.log("projectDir: " + projectDir);
		monitor.log("configuration: " + configuration);
		monitor.log("username: " + username);
		monitor.log("password: " + (!Strings2.isBlank(password) ? "******" : "<EMPTY>"));		
		monitor.log("outputDir: " + outputDir);
		monitor.log("outputFile: " + outputFile);
		monitor.log("====================================================================================");
		
		if (!cyderexDir.exists()) {
			throw new IllegalArgumentException(String.format("Invalid cyderexDir '%s'", cyderexDir));
		}
		if (!projectDir.exists()) {
			throw new IllegalArgumentException(String.format("Invalid projectDir '%s'", projectDir));
		}
		if (Strings2.isBlank(configuration)) {
			throw new IllegalArgumentException("Missing 'configuration' attribute");
		}
		// The value is first tried as a path. Otherwise it is a name under the project's Build
		// folder, with ".launch" added when absent. For example, "Release" resolves to
		// projectDir/Build/Release.launch.
		File buildConfigurationFile = new File(configuration);
		if (!buildConfigurationFile.exists()) {
			if(configuration != null && !configuration.endsWith(".launch")) {
				configuration = configuration + ".launch";
			}
			buildConfigurationFile = new File(projectDir, "Build/" + configuration);
		}
		if (!buildConfigurationFile.exists()) {
			// The message shows the name after any ".launch" suffix was added.
			throw new IllegalArgumentException(String.format("Configuration '%s' file not found", configuration));
		}
		if (Strings2.isBlank(serial)) {
			throw new IllegalArgumentException("Missing 'serial' attribute");
		}
		if (Strings2.isBlank(username) || Strings2.isBlank(password)) {
			throw new IllegalArgumentException("Invalid user credentials (username and password)");
		}
		// A port is required only when a host is given; a port without a host is ignored.
		if (!Strings2.isBlank(httpsProxyHost) && Ints.tryParse(httpsProxyPort) == null) {
			throw new IllegalArgumentException("Missing or invalid 'httpsProxyPort' attribute");
		}
		// A proxy password without a username is ignored; a username without a password is
		// rejected.
		if (!Strings2.isBlank(httpsProxyUsername) && Strings2.isBlank(httpsProxyPassword)) {
			throw new IllegalArgumentException("Missing 'httpsProxyPassword' attribute");
		}
		if (!Strings2.isBlank(socksProxyHost) && Ints.tryParse(socksProxyPort) == null) {
			throw new IllegalArgumentException("Missing or invalid 'socksProxyPort' attribute");
		}
		if (!Strings2.isBlank(socksProxyUsername) && Strings2.isBlank(socksProxyPassword)) {
			throw new IllegalArgumentException("Missing 'socksProxyPassword' attribute");
		}
		
		try {
			BuildPlatform buildPlatform = new FileSystemBuildPlatform(cyderexDir);

			ProjectBuilder projectBuilder = ProjectBuilder
					.createNew(buildPlatform)
						.credentials(serial, username, password)
						.outputDir(outputDir)
						.failOnError(isFailOnError())
						.project(projectDir, buildConfigurationFile);

			HttpHost httpsProxy = null;
			UsernamePasswordCredentials httpsCredentials = null;
			HttpHost socksProxy = null;
			UsernamePasswordCredentials socksCredentials = null;
			
			if (!Strings2.isBlank(httpsProxyHost)) {
				// The earlier check guarantees tryParse is non-null here, so unboxing it to int
				// cannot fail.
				httpsProxy = new HttpHost(httpsProxyHost, Ints.tryParse(httpsProxyPort));
				if (!Strings2.isBlank(httpsProxyUsername)) {
					httpsCredentials = new UsernamePasswordCredentials(httpsProxyUsername, httpsProxyPassword);
				}
			}
			if (!Strings2.isBlank(socksProxyHost)) {
				socksProxy = new HttpHost(socksProxyHost, Ints.tryParse(socksProxyPort));
				if (!Strings2.isBlank(socksProxyUsername)) {
					socksCredentials = new UsernamePasswordCredentials(socksProxyUsername, socksProxyPassword);
				}
			}
			// Unset proxies and credentials are passed as null.
			projectBuilder.proxy(httpsProxy, httpsCredentials, socksProxy, socksCredentials);
			
			BuildResult buildResult = projectBuilder.build(monitor);
			showBuildProblems(monitor, buildResult);
			
			URL artifactUrl = buildResult.getCloudUrl();
			// A null URL is only logged: the task still completes without an exception.
			if (artifactUrl == null) {
				monitor.log("Unable to build project " + projectDir);
			} else {
				if (outputFile != null) {
					monitor.log("Artifact location: " + artifactUrl);
					monitor.log("Downloading build artifact to: " + outputFile);
					
					// The download goes only through the HTTPS proxy and its credentials; the
					// SOCKS settings are used by the builder alone.
					Downloader.fromUrl(artifactUrl, httpsProxy, httpsCredentials).toFile(new File(outputFile));
				}
				// Integer division truncates, for example 2999 ms is reported as 2 seconds.
				monitor.log("Build done in " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
			} 
		} catch (Throwable t) {
			monitor.log("Unable to build project " + projectDir, t);
			throw new BuildException("Unable to build project " + projectDir, t);
		}
	}

	private static void showBuildProblems(BuildMonitor monitor, BuildResult buildResult) {
		for (BuildProblem problem : buildResult.getProblems()) {
			BuildMonitor.Priority priority;
			// INFO, WARNING and ERROR map to the matching monitor priority; any other severity is
			// logged as ERROR.
			switch (problem.getSeverity()) {
				case INFO:
					priority = BuildMonitor.Priority.INFO;
					break;
				case WARNING:
					priority = BuildMonitor.Priority.WARN;
					break;
				case ERROR:
					priority = BuildMonitor.Priority.ERROR;
					break;
				default:
					priority = BuildMonitor.Priority.ERROR;
			}
			monitor.log(problem.getMessage(), priority);
		}
	}
}
