/*
 * Prepares the release signing for the Android cloud build. If a key store path is configured, it
 * copies that key store into a release folder under the app build folder. It then writes an
 * ant.properties file beside the copy that names the key store, its password, the key alias and
 * the key password. The key store path is resolved through resolveConfiguredFile from
 * CloudBuildTask, so it may use project variables.
 */
package com.cyderex.project.build.compiler.tasks;

import com.google.common.base.Strings;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.MobileProjectCompiler;
import com.cyderex.project.build.configuration.AndroidBuildConfiguration;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Implements the logic needed to build an Android application in the cloud.
 */
class AndroidCloudBuildTask extends MobileCloudBuildTask {

	AndroidCloudBuildTask(CompilableProject project, MobileProjectCompiler compiler, BuildTaskMode mode) {
		super("Android Cloud Build", project, compiler, mode);
	}
	
	@Override
	protected void prepareForRelease(File appBuildDir, MobileBuildConfiguration configuration, BuildMonitor monitor) throws BuildException {
		// The cast comes before the try block, so a configuration of another type fails with
		// ClassCastException and is not wrapped in BuildException.
		AndroidBuildConfiguration androidConfiguration = (AndroidBuildConfiguration) configuration;
		String keyStoreFilePath = androidConfiguration.getKeyStoreFilePath();
		// With no key store configured, neither the release folder nor ant.properties is created.
		if (Strings.isNullOrEmpty(keyStoreFilePath))
			return;
		monitor.log("Configuring mobile application certificate");
		try {
			File releaseDir = new File(appBuildDir, "release");
			releaseDir.mkdirs();
			File sourceKeyStoreFile = resolveConfiguredFile(keyStoreFilePath);
			File targetKeyStoreFile = new File(releaseDir, sourceKeyStoreFile.getName());
			Files.copy(sourceKeyStoreFile, targetKeyStoreFile);
			// generate ant.properties file for signing certificate
			Properties antProps = new Properties();
			// Only the copied file's name is written, behind an unexpanded Ant ${basedir}
			// placeholder; a configured "/keys/app.keystore" gives "${basedir}/app.keystore".
			antProps.setProperty("key.store", "${basedir}/" + targetKeyStoreFile.getName());
			// Properties cannot hold null values, so each value passes through defaultIfEmpty with
			// an empty default.
			antProps.setProperty("key.store.password", Strings2.defaultIfEmpty(androidConfiguration.getKeyStorePassword(), ""));
			antProps.setProperty("key.alias", Strings2.defaultIfEmpty(androidConfiguration.getKeyAlias(), ""));
			antProps.setProperty("key.alias.password", Strings2.defaultIfEmpty(androidConfiguration.getKeyPassword(), ""));
			File antPropsFile = new File(releaseDir, "ant.properties");
			antPropsFile.createNewFile();
			// The Closer closes the output stream on every path, and rethrow keeps the original
			// failure as the one reported.
			Closer closer = Closer.create();
			try {
				antProps.store(closer.register(new FileOutputStream(antPropsFile)), "Android Build");
			} catch (Throwable t) {
				closer.rethrow(t);
			} finally {
				closer.close();
			}
		} catch (Throwable t) {
			// Any failure while copying the key store or writing the properties ends up here as a
			// single BuildException.
			throw new BuildException("Unable to configure Android build certificate", t);
		}
	}
	
}
