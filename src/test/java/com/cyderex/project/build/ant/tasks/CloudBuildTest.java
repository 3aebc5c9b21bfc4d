/*
 * Runs the build target of example/build.xml on copies of the example projects against a
 * FakeCloudService, which is created in the temporary work folder before each test and closed
 * after it. Each test passes configuration, serial and credentials as Ant user properties and runs
 * the build. It then checks what the fake service received, the files written to the output
 * folders, and messages in the Ant log or the exception chain. Tests that use a serial other than
 * FakeCloudService.SERIAL expect a BuildException and then inspect the files prepared before the
 * failure.
 */
package com.cyderex.project.build.ant.tasks;

import static com.cyderex.project.build.ExampleProject.messages;
import static com.cyderex.project.build.ExampleProject.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderex.project.build.Downloader;
import com.cyderex.project.build.ExampleProject;
import com.cyderex.project.build.cloud.FakeCloudService;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cloud builds through the BuildTask that example/build.xml declares, against a fake
 * cloud service.
 */
class CloudBuildTest {

	@TempDir
	File workDir;

	/**
	 * Recreated before each test, so state that one test sets, such as status, does not carry over
	 * to the next.
	 */
	private FakeCloudService cloud;

	@BeforeEach
	void startCloud() throws Exception {
		cloud = new FakeCloudService(workDir);
	}

	@AfterEach
	void stopCloud() throws Exception {
		cloud.close();
	}

	/**
	 * Shop example with the given launch configuration name and serial and fixed credentials;
	 * further properties can be chained with set.
	 */
	private ExampleProject cloudBuild(String configuration, String serial) throws Exception {
		return new ExampleProject(workDir).set("configuration", configuration).set("serial", serial)
				.set("username", "me").set("password", "secret");
	}

	@Test
	void buildsOnAndroidAndDownloadsTheArtifact() throws Exception {
		ExampleProject shop = cloudBuild("Android", FakeCloudService.SERIAL);
		File apk = new File(workDir, "Shop.apk");
		// The downloaded artifact is expected at output.file; its content is compared with
		// FakeCloudService.ARTIFACT below.
		shop.set("output.file", apk.getPath()).run("build");

		// The folder cloud.pushed returns is read as the uploaded Shop project: Android platform,
		// web files, package.json dependencies, the device plugin and release signing files.
		File pushed = cloud.pushed("Shop", new File(workDir, "pushed"));
		assertTrue(read(new File(pushed, "config.xml")).contains("<platform name=\"android\"/>"));
		assertTrue(new File(pushed, "www/index.html").isFile());
		String packageJson = read(new File(pushed, "package.json"));
		assertTrue(packageJson.contains("\"cyderex-plugin-device\" : \"file:plugins/cyderex-plugin-device\""), packageJson);
		assertTrue(packageJson.contains("\"xmldom\" : \"^0.1.27\""), packageJson);
		assertTrue(new File(pushed, "plugins/cyderex-plugin-device/plugin.xml").isFile());
		assertTrue(new File(pushed, "release/shop.keystore").isFile());
		Properties signing = new Properties();
		// Properties.load undoes properties-file escaping, so the values compare as plain text.
		signing.load(new java.io.StringReader(read(new File(pushed, "release/ant.properties"))));
		assertEquals("shoppass", signing.getProperty("key.store.password"));
		assertEquals("shop", signing.getProperty("key.alias"));

		assertEquals(FakeCloudService.ARTIFACT, read(apk));
		// This check runs on the raw properties file, where = inside a value is written as \=,
		// hence the doubled backslash in the Java literal.
		assertTrue(read(shop.file(".Temp~/MobileCloudBuildResult.properties")).contains("build.result?jobId\\=job-1"));
		// (?s) lets .* span lines, so the pattern finds the log line anywhere in the whole log;
		// \d+ accepts any number after BuildTask:.
		assertTrue(shop.log().matches("(?s).*WARN\\s+\\(BuildTask:\\d+\\) - Deprecated API.*"), shop.log());
		assertTrue(shop.log().matches("(?s).*ERROR\\s+\\(BuildTask:\\d+\\) - Icon missing.*"), shop.log());
	}

	@Test
	void uploadsOnlyToAHostWhoseKeyIsKnown() throws Exception {
		// Writes an empty known_hosts under the work folder's home/.ssh; the test then expects the
		// localhost host key to be rejected and no build call to reach the fake.
		ExampleProject.write(new File(workDir, "home/.ssh/known_hosts"), "");
		ExampleProject shop = cloudBuild("Android", FakeCloudService.SERIAL);
		String failure = messages(assertThrows(BuildException.class, () -> shop.run("build")));
		assertTrue(failure.contains("reject HostKey: localhost"), failure);
		assertFalse(cloud.calls.contains("build"), cloud.calls.toString());
	}

	@Test
	void aFailedRemoteBuildIsLoggedWithoutArtifactNorFailure() throws Exception {
		// The fake reports a completed job whose result is false with one error message; the test
		// expects no artifact and no exception, only the failure and the error in the log.
		cloud.status = "{\"status\":\"Completed\",\"result\":false,\"messages\":[{\"level\":\"error\",\"message\":\"Gradle failed\"}]}";
		ExampleProject shop = cloudBuild("Android", FakeCloudService.SERIAL);
		File apk = new File(workDir, "Shop.apk");
		shop.set("output.file", apk.getPath()).run("build");

		assertFalse(apk.exists());
		assertTrue(shop.log().contains("Unable to build project " + shop.projectDir), shop.log());
		assertTrue(shop.log().matches("(?s).*ERROR\\s+\\(BuildTask:\\d+\\) - Gradle failed.*"), shop.log());
	}

	@Test
	void preparesTheIOSReleaseFilesForTheDistributionMode() throws Exception {
		// The test expects this serial to fail the credentials check; the iOS files written before
		// that point are inspected afterwards.
		ExampleProject shop = cloudBuild("iOS", "XXXX-REFUSED");
		String failure = messages(assertThrows(BuildException.class, () -> shop.run("build")));
		assertTrue(failure.contains("Invalid credentials [username, password, serial]"), failure);

		File buildDir = new File(shop.outputDir.getParentFile(), "Shop.ios");
		String buildJson = read(new File(buildDir, "build.json"));
		// [^}]* keeps each match inside one object, so packageType is checked for the debug and
		// release modes separately.
		assertTrue(buildJson.matches("(?s).*\"debug\" : \\{[^}]*\"packageType\" : \"development\".*"), buildJson);
		assertTrue(buildJson.matches("(?s).*\"release\" : \\{[^}]*\"packageType\" : \"ad-hoc\".*"), buildJson);
		assertTrue(new File(buildDir, "release/certificate.p12").isFile());
		assertTrue(new File(buildDir, "release/provision.mobileprovision").isFile());
		String xcode = read(new File(buildDir, "release/xcode.properties"));
		assertTrue(xcode.contains("certificate.password=shoppass") && xcode.contains("bundle.identifier=com.example.shop"), xcode);
		String config = read(new File(buildDir, "config.xml"));
		assertTrue(config.contains("<config-file target=\"*-Release.plist\" parent=\"application-identifier\">"), config);
		assertTrue(config.contains("<string>ABCDE12345.com.example.shop</string>"), config);
		assertTrue(config.matches("(?s).*parent=\"get-task-allow\">\\s*<false/>.*"), config);
		assertFalse(config.contains("beta-reports-active"), config);

		String launch = read(shop.file("Build/iOS.launch"));
		// Drops every launch line mentioning main.iosDistribution; the next run is expected to
		// write app-store into build.json instead of ad-hoc.
		ExampleProject.write(shop.file("Build/iOS.launch"), launch.replaceAll(".*main.iosDistribution.*\n", ""));
		assertThrows(BuildException.class, () -> shop.run("build"));
		assertTrue(read(new File(buildDir, "build.json")).contains("\"app-store\""));
	}

	@Test
	void refusesWhatTheCloudDoesNotSupportBeforeAnyUpload() throws Exception {
		ExampleProject app = new ExampleProject(workDir, "ShopApp").set("configuration", "Android")
				.set("serial", FakeCloudService.SERIAL).set("username", "me").set("password", "secret");
		// Gives ShopApp the launch files of Shop's Build folder.
		ExampleProject.copyTree(new File("example/Shop/Build"), app.file("Build"));
		File config = app.file("config.xml");
		String original = read(config);
		ExampleProject.write(config, original.replace("<engine name=\"android\" spec=\"7.0.0\"/>",
				"<engine name=\"android\" spec=\"6.0.0\"/>"));
		String failure = messages(assertThrows(BuildException.class, () -> app.run("build")));
		assertTrue(failure.contains("Cloud build does not support Android platform 6.0.0"), failure);

		// Each edit starts from the original text, so each run carries only one unsupported value.
		ExampleProject.write(config, original.replace("value=\"19\"", "value=\"14\""));
		failure = messages(assertThrows(BuildException.class, () -> app.run("build")));
		assertTrue(failure.contains("Cloud build does not support Android API level 14"), failure);
		// Both refusals must happen before any call reaches the fake service.
		assertTrue(cloud.calls.isEmpty(), cloud.calls.toString());
	}

	@Test
	void namesEachPackageJsonItCreatesAfterItsAppOrPlugin() throws Exception {
		// Works on a copy, so removing and adding native plugins leaves the installation in
		// target/cyderex untouched.
		File installation = ExampleProject.copyInstallation(new File(workDir, "cyderex"));
		File nativePlugins = new File(installation, "plugins/com.cyderex.generator.mobile/NativePlugins");
		assertTrue(new File(nativePlugins, "cyderex-plugin-device/package.json").delete());
		File camera = new File(nativePlugins, "cyderex-plugin-camera");
		// After this, neither plugin folder holds a package.json; the app's package.json is
		// expected to name both dependencies with underscores, for example cyderex_plugin_camera.
		ExampleProject.copyTree(new File(nativePlugins, "cyderex-plugin-device"), camera);
		ExampleProject.write(new File(camera, "plugin.xml"),
				read(new File(camera, "plugin.xml")).replace("cyderex-plugin-device", "cyderex-plugin-camera"));
		ExampleProject app = new ExampleProject(workDir, "ShopApp").set("configuration", "Android").set("serial", "XXXX-REFUSED")
				.set("username", "me").set("password", "secret").set("cyderex.dir", installation.getPath());
		ExampleProject.copyTree(new File("example/Shop/Build"), app.file("Build"));
		String launch = read(app.file("Build/Android.launch"));
		// Drops the main.appName line; package.json is still expected to be named ShopApp.
		ExampleProject.write(app.file("Build/Android.launch"), launch.replaceAll(".*main.appName.*\n", ""));
		ExampleProject.write(app.file("config.xml"), read(app.file("config.xml")).replace("<wr:include name=\"cyderex-plugin-device\"/>",
				"<wr:include name=\"cyderex-plugin-device\"/><wr:include name=\"cyderex-plugin-camera\"/>"));
		String failure = messages(assertThrows(BuildException.class, () -> app.run("build")));
		assertTrue(failure.contains("Invalid credentials [username, password, serial]"), failure);

		String packageJson = read(new File(app.outputDir, "package.json"));
		assertTrue(packageJson.contains("\"name\" : \"ShopApp\""), packageJson);
		assertTrue(packageJson.contains("\"cyderex_plugin_device\" : \"file:plugins/cyderex-plugin-device\""), packageJson);
		assertTrue(packageJson.contains("\"cyderex_plugin_camera\" : \"file:plugins/cyderex-plugin-camera\""), packageJson);
	}

	@Test
	void deletesTheOutputFolderAndItsPlatformSiblingsOnly() throws Exception {
		ExampleProject shop = cloudBuild("Android", "XXXX-REFUSED");
		File output = shop.outputDir.getParentFile();
		// Shop, Shop.ios and Shop.android are expected to be cleared as the output folder and its
		// platform siblings; ShopOld only shares the prefix and must keep its file.
		for (String folder : new String[] { "Shop", "Shop.ios", "Shop.android", "ShopOld" }) {
			ExampleProject.write(new File(output, folder + "/old.txt"), "old");
		}
		assertThrows(BuildException.class, () -> shop.run("build"));

		assertFalse(new File(output, "Shop/old.txt").exists());
		// config.xml shows the output folder was written again before the build failed.
		assertTrue(new File(output, "Shop/config.xml").exists());
		assertFalse(new File(output, "Shop.ios").exists());
		assertFalse(new File(output, "Shop.android/old.txt").exists());
		assertTrue(new File(output, "ShopOld/old.txt").exists());
	}

	@Test
	void checksItsAttributesBeforeBuilding() throws Exception {
		// Drives BuildTask directly with a bare Ant Project; each fix below clears one check so
		// that the next message shows, which pins their order.
		ExampleProject shop = new ExampleProject(workDir);
		BuildTask task = new BuildTask();
		task.setProject(new Project());
		task.setCyderexDir(ExampleProject.CYDEREX_DIR.getPath());
		task.setProjectDir(shop.projectDir.getPath());
		task.setConfiguration("Missing");
		assertEquals("Configuration 'Missing.launch' file not found",
				assertThrows(IllegalArgumentException.class, task::execute).getMessage());
		task.setConfiguration("Android");
		assertEquals("Missing 'serial' attribute", assertThrows(IllegalArgumentException.class, task::execute).getMessage());
		task.setSerial(FakeCloudService.SERIAL);
		task.setUsername("me");
		assertEquals("Invalid user credentials (username and password)",
				assertThrows(IllegalArgumentException.class, task::execute).getMessage());
		task.setPassword("secret");
		task.setHttpsProxyHost("proxy.test");
		// 80a is not a number, so the port check fails.
		task.setHttpsProxyPort("80a");
		assertEquals("Missing or invalid 'httpsProxyPort' attribute",
				assertThrows(IllegalArgumentException.class, task::execute).getMessage());
		// A value still holding an unexpanded ${...} reference is refused by the setter itself
		// with Ant's BuildException.
		assertThrows(BuildException.class, () -> task.setSerial("${serial}"));
	}

	@Test
	void probesTheArtifactNameFromContentDisposition() throws Exception {
		// The URL ends in build.result, so Shop.apk can only come from the Content-Disposition
		// header of the response.
		URL result = new URL("https://localhost:" + System.getProperty("cyderex.build.port.ANDROID") + "/build.result?jobId=job-1");
		assertEquals("Shop.apk", Downloader.fromUrl(result, null, null).probeFileName());
	}
}
