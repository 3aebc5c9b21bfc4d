/*
 * Builds the Shop example for Windows after adding a property and an echo to its tasks.xml. It
 * then checks the Ant log for the project's own messages and the packaged appx for the extra www
 * files.
 */
package com.cyderex.project.build.ant.tasks;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderex.project.build.ExampleProject;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The custom tasks of a launch file run between preparation and build.
 */
class CustomTasksTest {

	@TempDir
	File workDir;

	@Test
	void runsTheProjectAntFileAndCopiesAdditionalFoldersIntoTheBuiltApp() throws Exception {
		ExampleProject shop = new ExampleProject(workDir).set("configuration", "Windows").set("serial", "XXXX")
				.set("username", "me").set("password", "secret");
		String tasks = ExampleProject.read(shop.file("tasks.xml"));
		// The property sits outside the target, so the echo shows that top-level properties of
		// tasks.xml are set and that ant.java.version expands to the running Java version.
		ExampleProject.write(shop.file("tasks.xml"), tasks.replace("<target name=\"main\">",
				"<property name=\"java.line\" value=\"on Java ${ant.java.version}\"/>\n<target name=\"main\">\n<echo message=\"${java.line}\"/>"));
		shop.run("build");

		assertTrue(shop.log().contains("Hello from Shop for windows"), shop.log());
		assertTrue(shop.log().contains("on Java " + System.getProperty("java.specification.version")), shop.log());
		File appx = new File(shop.outputDir.getParentFile(), "Shop.windows/platforms/windows/AppPackages/"
				+ "CordovaApp.Windows10_1.0.0.0_x64_debug_Test/CordovaApp.Windows10_1.0.0.0_x64_debug.appx");
		// The appx is opened as a zip archive to look up entries by path.
		try (ZipFile zip = new ZipFile(appx)) {
			assertNotNull(zip.getEntry("www/build-info.txt"));
			assertNotNull(zip.getEntry("www/terms.txt"));
		}
	}
}
