/*
 * Tests Windows builds end to end on the example shop. Each test either runs the "build" target
 * through ExampleProject or calls ProjectBuilder directly with an AntMonitor, then checks the
 * files, log lines or BuildResult left behind. JUnit gives each test its own temporary work
 * directory, so launch attributes changed in one test do not reach another. The failing-build test
 * puts a fake cordova script first through the nodejsDir system property and clears that property
 * again in finally.
 */
package com.cyderex.project.build.ant.tasks;

import static com.cyderex.project.build.ExampleProject.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderex.project.build.ExampleProject;
import com.cyderex.project.build.tool.BuildProblem;
import com.cyderex.project.build.tool.BuildResult;
import com.cyderex.project.build.tool.ProjectBuilder;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Windows builds on this machine, through the BuildTask that example/build.xml declares and
 * through ProjectBuilder.
 */
class WindowsBuildTest {

	/**
	 * Package folders relative to the Shop.windows build folder; each package gets a folder named
	 * after its version, architecture and mode, ending in _Test.
	 */
	private static final String PACKAGES = "platforms/windows/AppPackages/";

	@TempDir
	File workDir;

	/**
	 * These serial, user and password values match the ones builder passes to credentials, so the
	 * Ant route and the ProjectBuilder route authenticate alike.
	 */
	private ExampleProject windowsBuild() throws Exception {
		return new ExampleProject(workDir).set("configuration", "Windows").set("serial", "XXXX")
				.set("username", "me").set("password", "secret");
	}

	/**
	 * Builds the project's Build/Windows.launch against the installation in CYDEREX_DIR and writes
	 * into the project's output folder.
	 */
	private ProjectBuilder builder(ExampleProject shop) {
		return ProjectBuilder.createNew(new FileSystemBuildPlatform(ExampleProject.CYDEREX_DIR))
				.credentials("XXXX", "me", "secret").outputDir(shop.outputDir)
				.project(shop.projectDir, shop.file("Build/Windows.launch"));
	}

	@Test
	void packsTheAppWhereTheOutputFileIsExpectedForEachModeAndArchitecture() throws Exception {
		ExampleProject shop = windowsBuild();
		// The build folder is a sibling of the output folder, not inside it.
		File buildDir = new File(shop.outputDir.getParentFile(), "Shop.windows");
		shop.run("build");
		// With the example launch file as shipped, the package is x64 debug and its name carries
		// _x64_debug; after the switch to release and ARM below, the name carries only _ARM.
		assertTrue(new File(buildDir, PACKAGES + "CordovaApp.Windows10_1.0.0.0_x64_debug_Test/"
				+ "CordovaApp.Windows10_1.0.0.0_x64_debug.appx").isFile());
		assertTrue(new File(buildDir, "plugins/cyderex-plugin-device/plugin.xml").isFile());

		shop.setLaunchAttribute("Windows", "main.buildMode", "release");
		shop.setLaunchAttribute("Windows", "main.windowsArchitecture", "ARM");
		shop.run("build");
		assertTrue(new File(buildDir, PACKAGES + "CordovaApp.Windows10_1.0.0.0_ARM_Test/"
				+ "CordovaApp.Windows10_1.0.0.0_ARM.appx").isFile());
	}

	@Test
	void signsWithTheCordovaDefaultsWhenTheLaunchFileLeavesThemEmpty() throws Exception {
		ExampleProject shop = windowsBuild();
		shop.run("build");
		// With publisher, key file and thumbprint left empty, the log names the Cordova test
		// publisher and temporary key, with the thumbprint in parentheses.
		assertTrue(shop.log().contains("for CN=Apache Cordova Team with platforms\\windows\\CordovaApp_TemporaryKey.pfx"
				+ " (61ebe4d415f0c6579600f5ab2e8a0cd16cbc2766)"), shop.log());

		shop.setLaunchAttribute("Windows", "main.publisher", "CN=Example Shop");
		// ${project_loc} is expanded to the project folder, as the assertion below expects.
		shop.setLaunchAttribute("Windows", "main.certificateKeyFile", "${project_loc}/Build/shop.pfx");
		shop.setLaunchAttribute("Windows", "main.certificateThumbprint", "0123456789");
		shop.run("build");
		assertTrue(shop.log().contains("for CN=Example Shop with " + shop.projectDir + "/Build/shop.pfx (0123456789)"),
				shop.log());
	}

	@Test
	void runsTheBuiltAppWithTheLaunchParameters() throws Exception {
		ExampleProject shop = windowsBuild();
		BuildResult result = builder(shop).build(new AntMonitor(new Project()));
		// For a local Windows build the cloud URL is a file URL to the built appx.
		File appx = new File(result.getCloudUrl().toURI());
		assertTrue(appx.isFile());

		// run.target picks the device; the launch writes one line per run to launch.log, compared
		// exactly, newline included.
		result.getLocalRunnableStrategy().run(ImmutableMap.of("run.target", "phone-1"));
		String launches = read(new File(shop.outputDir.getParentFile(), "Shop.windows/platforms/windows/launch.log"));
		assertEquals("Launching " + appx + " on phone-1\n", launches);
	}

	@Test
	void aFailingBuildIsAnErrorProblemWithoutArtifact() throws Exception {
		ExampleProject shop = windowsBuild();
		File nodejs = new File(workDir, "nodejs");
		// The script exits 0 for "cordova plugin ..." so plug-in steps pass, and fails every other
		// command with a message on stderr.
		ExampleProject.write(new File(nodejs, "cordova"),
				"#!/bin/sh\n[ \"$1\" = plugin ] && exit 0\necho 'MSBuild failed' >&2\nexit 1\n");
		new File(nodejs, "cordova").setExecutable(true);
		System.setProperty("nodejsDir", nodejs.getPath());
		try {
			BuildResult result = builder(shop).build(new AntMonitor(new Project()));
			assertNull(result.getCloudUrl());
			assertNull(result.getLocalRunnableStrategy());
			// iterator().next() throws if the result has no ERROR problem, so this line also
			// asserts that one exists.
			BuildProblem problem = result.getProblems(BuildProblem.Severity.ERROR).iterator().next();
			assertEquals("Unable to build the WINDOWS application 'Shop' project", problem.getMessage());
		} finally {
			System.clearProperty("nodejsDir");
		}
	}
}
