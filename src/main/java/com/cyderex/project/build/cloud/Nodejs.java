/*
 * Makes sure a Nodejs install exists under the environment's Nodejs folder before a build.
 * ensureAvailability reads a checksum from nodejs.properties in the plug-in folder and treats a
 * file named after that checksum in the install folder as proof of a finished install. Otherwise
 * it picks a wrnodejs-*.zip from the plug-in folder and runs the setup.nodejs target of
 * Scripts/nodejs.xml, passing the zip and target folder as Ant user properties. Any failure, such
 * as a missing plug-in folder or properties file, surfaces as one BuildException.
 */
package com.cyderex.project.build.cloud;

import com.google.common.io.Closer;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Utility class to set up the required Nodejs tools.
 */
public final class Nodejs {
	/**
	 * Don't construct it
	 */
	private Nodejs() {}

	/**
	 * Ensure the required version of Nodejs is available on the platform
	 * @param env the build environment
	 * @param monitor the build monitor
	 */
	public static void ensureAvailability(
			BuildEnvironment env,
			BuildMonitor monitor)
	throws BuildException {
		try {
			// A nodejsDir system property with any value skips the whole check, so no marker is
			// read or written.
			if (System.getProperty("nodejsDir") != null) {
				return;
			}

			File nodejsPluginDir = env.getNodejsPluginDir();
			if (!nodejsPluginDir.exists()) {
				throw new BuildException("Missing required plug-in " + nodejsPluginDir);
			}

			File nodejsDir = env.getNodejsDir();
			String checksum = getNodejsProperties(nodejsPluginDir).getProperty("checksum");
			// With no checksum key in the properties, isValid is always false, so setup reruns on
			// every call and no marker is ever written.
			if (!isValid(nodejsDir, checksum)) {
				setup(getSourceZip(nodejsPluginDir), nodejsDir, env, monitor);
				// The marker is created only after the Ant setup succeeds, so a failed setup is
				// retried on the next call. Its name is trimmed, as isValid reads it.
				if (checksum != null) {
					new File(nodejsDir, checksum.trim()).createNewFile();
				}
			}
		} catch (Throwable t) {
			throw new BuildException("Unable to setup Nodejs", t);
		}
	}

	private static void setup(
			File sourceZip,
			File nodejsDir,
			BuildEnvironment env,
			BuildMonitor monitor)
	throws Exception {
		File antScriptFile = new File(env.getBuildPluginDir(), "Scripts/nodejs.xml");
		Project antProject = new Project();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		antProject.addReference("ant.projectHelper", helper);
		antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
		antProject.setUserProperty("ant.home", env.getAntHome().getAbsolutePath());
		antProject.setUserProperty("nodejs.source.zip", sourceZip.getAbsolutePath());
		antProject.setUserProperty("nodejs.dir", nodejsDir.getAbsolutePath());
		// The listener is added before parsing, so the monitor also receives the parse and target
		// events.
		antProject.addBuildListener(monitor);
		helper.parse(antProject, antScriptFile);
		antProject.init();
		antProject.executeTarget("setup.nodejs");
	}

	private static boolean isValid(
			File nodejsDir,
			String checksum) {
		return checksum != null &&
				new File(nodejsDir, checksum.trim()).exists();
	}

	private static File getSourceZip(
			File nodejsPluginDir)
	throws Throwable {
		// The first matching name in listFiles order wins, and File does not define that order
		// when several zips match.
		for (File file : nodejsPluginDir.listFiles()) {
			if (file.getName().startsWith("wrnodejs-") &&
					file.getName().endsWith(".zip")) {
				return file;
			}
		}
		throw new IllegalArgumentException(
				"Unable to find Nodejs archive under " +
				nodejsPluginDir);
	}

	private static Properties getNodejsProperties(
			File nodejsPluginDir)
	throws Throwable {
		File propFile = new File(nodejsPluginDir, "nodejs.properties");
		Properties pr = new Properties();
		Closer closer = Closer.create();
		try {
			InputStream in = closer.register(new FileInputStream(propFile));
			pr.load(in);
		} catch (Throwable e) {
			// Closer.rethrow keeps the load error as the thrown exception, and close then attaches
			// any close failure as suppressed.
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}
		return pr;
	}
}
