/*
 * Reads the example shop's launch files through BuildConfiguration.of and checks the typed values
 * each platform's configuration gives back. It also applies the Android launch file to the shop
 * model with ModelUpdater. Each test builds its ExampleProject in its own temporary folder, so the
 * launch file edited in the first test does not reach the second.
 */
package com.cyderex.project.build.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyderex.project.build.ExampleProject;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launch files as the builds read them.
 */
class BuildConfigurationTest {

	@TempDir
	File workDir;

	@Test
	void readsTasksDevicesAndBase64Passwords() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		File launch = shop.file("Build/Android.launch");
		// Adds two tasks before the closing tag; their keys tasks.0 and tasks.1 fix their order in
		// getTasks.
		ExampleProject.write(launch, ExampleProject.read(launch).replace("</launchConfiguration>",
				"<mapAttribute key=\"tasks.0\"><mapEntry key=\"type\" value=\"Copy Additional Folders\"/>"
						+ "<mapEntry key=\"webContentFolders\" value=\"extras\"/></mapAttribute>"
						+ "<mapAttribute key=\"tasks.1\"><mapEntry key=\"type\" value=\"Ant\"/></mapAttribute>"
						+ "</launchConfiguration>"));
		// The type returned depends on the launch file read: Android here, Windows and iOS below.
		// The cast fails if the file gives another type.
		AndroidBuildConfiguration conf = (AndroidBuildConfiguration) BuildConfiguration.of(launch);

		List<TaskInfo> tasks = conf.getTasks();
		assertEquals(TaskInfo.Type.COPY_ADDITIONAL_FOLDERS, tasks.get(0).getType());
		assertEquals("extras", tasks.get(0).getProperties().get("webContentFolders"));
		assertEquals(TaskInfo.Type.ANT, tasks.get(1).getType());
		assertEquals(ImmutableSet.of(AndroidDevice.PHONE, AndroidDevice.TABLET), conf.getTargetDevices());
		// The launch file keeps both passwords in Base64; the getters return them decoded.
		assertEquals("shoppass", conf.getKeyStorePassword());
		assertEquals("shoppass", conf.getKeyPassword());

		WindowsBuildConfiguration windows = (WindowsBuildConfiguration) BuildConfiguration.of(shop.file("Build/Windows.launch"));
		assertEquals(Architecture.X86_64, windows.getArchitecture());
		assertEquals("Example Shop", windows.getApplicationAuthor());
		// The iOS launch file sets no keychain group, which gives null rather than an empty
		// string.
		assertNull(((IOSBuildConfiguration) BuildConfiguration.of(shop.file("Build/iOS.launch"))).getKeychainGroupId());
	}

	@Test
	void modelUpdaterAppliesBackendAndServiceDataProvidersOfTheLaunchFile() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		// The model is parsed from text, and applyTo changes this Document in place.
		Document model = DocumentHelper.parseText(ExampleProject.read(shop.file("Model.wr")));

		ModelUpdater.createNew().configuration(BuildConfiguration.of(shop.file("Build/Android.launch"))).applyTo(model);

		Element root = model.getRootElement();
		assertEquals("https://shop.example.com/api", root.attributeValue("backEndBaseUrl"));
		assertEquals("true", root.attributeValue("checkCredentialsOnResume"));
		Element provider = (Element) root.selectSingleNode("ServiceDataProviders/ServiceDataProvider");
		assertEquals("https://shop.example.com/catalog", provider.attributeValue("url"));
		// After the update the provider has exactly one Property element, the timeout from the
		// launch file, with value 60.
		assertEquals(1, provider.elements("Property").size());
		assertEquals("60", provider.valueOf("Property[@name = 'timeout']/@value"));
	}
}
