/*
 * Builds the ShopApp example with the Windows configuration and checks the prepared Cordova
 * project, the variables written for the device plugin and the packaged appx. The build helper
 * first empties the platform build folder, then rewrites config.xml from the example source each
 * time. As a result, each variant in the local-plugin test runs apart from the previous ones.
 */
package com.cyderex.project.build.ant.tasks;

import static com.cyderex.project.build.ExampleProject.messages;
import static com.cyderex.project.build.ExampleProject.read;
import static com.cyderex.project.build.ExampleProject.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderex.project.build.ExampleProject;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cordova app projects built through the BuildTask that example/build.xml declares.
 */
class CordovaAppBuildTest {

	private static final String DEVICE_PLUGIN = "plugins/cyderex-plugin-device";

	@TempDir
	File workDir;

	private ExampleProject appBuild() throws Exception {
		return new ExampleProject(workDir, "ShopApp").set("configuration", "Windows").set("serial", "XXXX")
				.set("username", "me").set("password", "secret");
	}

	private File buildDir(ExampleProject app) {
		// Platform build folder: the output folder's sibling named after the app with a .windows
		// suffix.
		return new File(app.outputDir.getParentFile(), "ShopApp.windows");
	}

	/**
	 * Builds with config.xml changed as given, in a fresh build folder.
	 */
	private void build(ExampleProject app, String from, String to) throws Exception {
		if (buildDir(app).exists()) {
			// Reverse order puts children before their folders, so each folder is already empty
			// when it is deleted.
			Files.walk(buildDir(app).toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		// Reads the example source rather than the working copy, so edits from earlier builds
		// never pile up.
		String config = read(new File("example/ShopApp/config.xml"));
		assertTrue(config.contains(from), from);
		write(app.file("config.xml"), config.replace(from, to));
		app.run("build");
	}

	@Test
	void importsConfiguresAndBuildsTheApp() throws Exception {
		ExampleProject app = appBuild();
		app.run("build");

		String config = read(new File(app.outputDir, "config.xml"));
		assertFalse(config.contains("wr:"), config);
		assertTrue(config.matches("(?s).*<variable name=\"MODE\" value=\"strict\"/>.*"), config);
		assertTrue(new File(app.outputDir, "www/index.html").isFile());
		assertEquals("DEVICE_LABEL=ShopApp\n", read(new File(buildDir(app), DEVICE_PLUGIN + "/variables")));
		assertTrue(new File(buildDir(app), "platforms/windows/AppPackages/CordovaApp.Windows10_1.0.0.0_x64_debug_Test/"
				+ "CordovaApp.Windows10_1.0.0.0_x64_debug.appx").isFile());
	}

	@Test
	void localPluginsFollowIncludeExcludeAndForce() throws Exception {
		ExampleProject app = appBuild();
		String include = "<wr:include name=\"cyderex-plugin-device\"/>";
		build(app, include, "<wr:include name=\"cordova-plugin-other\"/>");
		assertFalse(new File(buildDir(app), DEVICE_PLUGIN).exists());

		build(app, include, "<wr:exclude name=\"cyderex-plugin-device\"/>");
		assertFalse(new File(buildDir(app), DEVICE_PLUGIN).exists());

		String declared = "<plugin name=\"cyderex-plugin-device\"/><wr:local-plugins>";
		build(app, "<wr:local-plugins>", declared);
		assertFalse(new File(buildDir(app), DEVICE_PLUGIN).exists());

		// Yields <plugin name="cyderex-plugin-device"/><wr:local-plugins force="true">: the first
		// replace puts force before every >, and the second takes it off the self-closing plugin
		// tag, so only wr:local-plugins keeps it.
		build(app, "<wr:local-plugins>", declared.replace(">", " force=\"true\">").replace("/ force=\"true\">", "/>"));
		assertTrue(new File(buildDir(app), DEVICE_PLUGIN).exists());

		String failure = messages(assertThrows(BuildException.class,
				() -> build(app, "<wr:local-plugins>", "<wr:local-plugins/><wr:local-plugins>")));
		assertTrue(failure.contains("Found multiple CydeRex local plugins specifications in Cordova configuration"), failure);
	}
}
