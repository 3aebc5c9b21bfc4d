package com.cyderex.project.build.ant.types;

import static com.cyderex.project.build.ExampleProject.messages;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderex.project.build.ExampleProject;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jars of installation plug-ins as the path that example/build.xml declares.
 */
class BuildClassPathTest {

	@TempDir
	File workDir;

	@Test
	void resolvesThePluginJarsAndFailsOnAnUnknownPlugin() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		shop.run("classpath");
		// The plug-in is installed as a folder, so the path holds a jar inside it. The log lists
		// one entry per line, hence the "\n".
		String jar = new File(ExampleProject.CYDEREX_DIR, "plugins/com.cyderex.generator.mobile/stubs.jar").getPath();
		assertTrue(shop.log().contains(jar + "\n"), shop.log());

		// Ant drops the failure of an id attribute, so the unknown plug-in fails when the path is read
		String failure = messages(assertThrows(BuildException.class,
				() -> shop.set("plugin.id", "com.cyderex.missing").run("classpath")));
		assertTrue(failure.contains("Unable to resolve directory for plug-in 'com.cyderex.missing'"), failure);

		// Outside Ant the id failure is not dropped. The plug-in is added to the path before its
		// id is set, and setId itself throws.
		BuildClassPath path = new BuildClassPath(new Project());
		path.setCyderexDir(ExampleProject.CYDEREX_DIR);
		Plugin plugin = new Plugin();
		path.addPlugin(plugin);
		failure = messages(assertThrows(BuildException.class, () -> plugin.setId("com.cyderex.missing")));
		assertTrue(failure.contains("Unable to init plug-in 'com.cyderex.missing'"), failure);

		// a plug-in installed as a jar gives that jar alone, not its folder
		BuildClassPath jarPath = new BuildClassPath(new Project());
		jarPath.setCyderexDir(ExampleProject.CYDEREX_DIR);
		Plugin jarPlugin = new Plugin();
		jarPlugin.setId("com.cyderex.commons.startup");
		jarPath.addPlugin(jarPlugin);
		// The id has no version, yet it resolves to the versioned jar, and only to that one entry.
		assertArrayEquals(new String[] {new File(ExampleProject.CYDEREX_DIR, "plugins/com.cyderex.commons.startup_8.6.0.jar").getPath()},
				jarPath.list());
	}
}
