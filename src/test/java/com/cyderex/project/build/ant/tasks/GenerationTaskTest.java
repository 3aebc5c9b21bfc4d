/*
 * Runs the generate target of example/build.xml, or ProjectGenerator directly, on copies of the
 * Shop example. It checks the generated Cordova files and the log, and the failures for an
 * unsupported model version, an unresolvable component, missing workspace projects and generation
 * errors. Tests that alter the installation work on a copy from copyInstallation, and one test
 * follows the Node.js setup across repeated runs.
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
import com.cyderex.project.build.LicenseInfo;
import com.cyderex.project.build.tool.ProjectGenerator;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generation of a model project through the GenerationTask that example/build.xml declares.
 */
class GenerationTaskTest {

	@TempDir
	File workDir;

	@Test
	void generatesTheExampleAppWithTheGeneratorProgressInTheLog() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		// backend.url is expected to reach www/app.json as backEndBaseUrl.
		shop.set("backend.url", "https://backend.test/shop").run("generate");

		String config = read(new File(shop.outputDir, "config.xml"));
		assertTrue(config.contains("id=\"com.cyderex.mobileapp.Shop\""), config);
		assertTrue(config.contains("<access origin=\"https://shop.example.com\"/>"), config);
		String page = read(new File(shop.outputDir, "www/index.html"));
		assertTrue(page.contains("<div class=\"List\" id=\"products\">Products</div>"), page);
		assertTrue(new File(shop.outputDir, "www/lib/cyderex.min.js").isFile());
		assertTrue(new File(shop.outputDir, "www/css/MobileDefault/style.css").isFile());
		String settings = read(new File(shop.outputDir, "www/app.json"));
		assertTrue(settings.contains("\"backEndBaseUrl\" : \"https://backend.test/shop\""), settings);
		assertTrue(shop.log().contains("[Mobile Project Generator] Writing config.xml"), shop.log());
		assertTrue(shop.log().contains("Generation completed"), shop.log());
	}

	@Test
	void generatesFromAGivenCompiledModelAsItIs() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		File model = new File(workDir, "Compiled.wr");
		// Builds a single compiled model with a lowered version and another backend URL, and
		// appends the Home fragment inside WebModel with its XML declaration removed, so the file
		// stays one document.
		write(model, read(shop.file("Model.wr")).replace("8.6.0.0", "8.5.0.0").replace("http://localhost:8080/shop",
				"https://compiled.test").replace("</WebModel>", read(shop.file("Model/Home.wr")).replaceFirst("<\\?xml[^>]*>", "") + "</WebModel>"));

		ProjectGenerator.createNew(new FileSystemBuildPlatform(ExampleProject.CYDEREX_DIR)).project(shop.projectDir)
				.modelFile(model).outputDir(shop.outputDir).generate(new AntMonitor(new org.apache.tools.ant.Project()));

		assertTrue(read(new File(shop.outputDir, "www/app.json")).contains("\"backEndBaseUrl\" : \"https://compiled.test\""));
		assertTrue(read(new File(shop.outputDir, "www/index.html")).contains("id=\"products\""));
		assertFalse(shop.file(".Temp~/CompilableModel.wr").exists());
	}

	@Test
	void refusesAModelOfAnotherVersionNamingTheToolVersionWhenKnown() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		File model = shop.file("Model.wr");
		write(model, read(model).replace("8.6.0.0", "8.5.0.0"));
		String failure = messages(assertThrows(BuildException.class, () -> shop.run("generate")));
		assertTrue(failure.contains("Unsupported model version, expecting '8.6.0.0' but got '8.5.0.0'."
				+ " Please generate this project with CydeRex Community 8.6.0."), failure);

		// Without the toolVersion attribute the message ends right after the got part, with no
		// advice about which version to use.
		write(model, read(model).replace(" toolVersion=\"8.6.0\"", ""));
		failure = messages(assertThrows(BuildException.class, () -> shop.run("generate")));
		assertTrue(failure.contains("got '8.5.0.0'.\n"), failure);
	}

	@Test
	void failsOnWhatNoPluginOrWorkspaceProjectProvides() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		File fragment = shop.file("Model/Home.wr");
		// No component is resolved for the Chart tag, so generation must fail.
		write(fragment, read(fragment).replace("<List ", "<Chart "));
		String failure = messages(assertThrows(BuildException.class, () -> shop.run("generate")));
		assertTrue(failure.contains("Unable to resolve component for tag-name 'Chart'"), failure);

		// Restores List, adds a referenced Catalog project, and deletes the MobileDefault plugin
		// of a copied installation; the message is expected to name both.
		write(fragment, read(fragment).replace("<Chart ", "<List "));
		File model = shop.file("Model.wr");
		write(model, read(model).replace("</WebModel>",
				"<ReferencedProject name=\"Catalog\" natureId=\"com.cyderex.ide.MobileNature\"/></WebModel>"));
		File installation = ExampleProject.copyInstallation(new File(workDir, "cyderex"));
		shop.set("cyderex.dir", installation.getPath());
		Files.walk(new File(installation, "plugins/MobileDefault").toPath()).sorted(java.util.Comparator.reverseOrder())
				.forEach(path -> path.toFile().delete());
		failure = messages(assertThrows(BuildException.class, () -> shop.run("generate")));
		assertTrue(failure.contains("Please include in the current workspace the following projects: Catalog, MobileDefault"),
				failure);
	}

	@Test
	void generationErrorsFailTheTaskOnlyWithFailOnError() throws Exception {
		ExampleProject shop = new ExampleProject(workDir);
		File fragment = shop.file("Model/Home.wr");
		// Dropping the id of the products List is a generation error; it fails the Ant task and is
		// recorded in .Temp~/Generation.xml.
		write(fragment, read(fragment).replace("<List id=\"products\" ", "<List "));
		String failure = messages(assertThrows(BuildException.class, () -> shop.run("generate")));
		assertTrue(failure.contains("Errors occurred generating the project Shop."), failure);
		assertTrue(read(shop.file(".Temp~/Generation.xml")).contains("has no id"));

		ProjectGenerator generator = ProjectGenerator.createNew(new FileSystemBuildPlatform(ExampleProject.CYDEREX_DIR))
				.project(shop.projectDir).outputDir(shop.outputDir).failOnError(false);
		generator.generate(new AntMonitor(new org.apache.tools.ant.Project()));
		assertEquals(1, generator.getErrors().size());
		assertEquals("The List view component 'Products' has no id", generator.getErrors().get(0).getReason());
		assertTrue(new File(shop.outputDir, "www/index.html").isFile());
	}

	@Test
	void setsUpNodejsOnceAndNotAtAllUnderNodejsDir() throws Exception {
		File installation = ExampleProject.copyInstallation(new File(workDir, "cyderex"));
		ExampleProject shop = new ExampleProject(workDir).set("cyderex.dir", installation.getPath());
		File nodejs = new File(installation, "Nodejs");
		// Points nodejsDir elsewhere for the first run only, during which the installation's
		// Nodejs folder must not appear; it is cleared in finally so that later runs do not see
		// it.
		System.setProperty("nodejsDir", new File(workDir, "own-nodejs").getPath());
		try {
			shop.run("generate");
			assertFalse(nodejs.exists());
		} finally {
			System.clearProperty("nodejsDir");
		}

		shop.run("generate");
		assertTrue(new File(nodejs, "cordova").canExecute());
		// The marker shows whether a run sets up Node.js again: it must survive while the files
		// with 64-character names remain, and must vanish once they are deleted.
		File mark = new File(nodejs, "mark");
		assertTrue(mark.createNewFile());
		shop.run("generate");
		assertTrue(mark.exists(), "set up again although the checksum marker is there");
		for (File file : nodejs.listFiles((dir, name) -> name.length() == 64)) {
			assertTrue(file.delete());
		}
		shop.run("generate");
		assertFalse(mark.exists(), "not set up again without the checksum marker");
	}

	@Test
	void readsVersionBuildIdAndEditionOfTheInstallation() throws Exception {
		LicenseInfo info = LicenseInfo.createNew(new FileSystemBuildPlatform(ExampleProject.CYDEREX_DIR)).build();
		assertEquals("8.6.0", info.getVersion());
		assertEquals("20261201", info.getBuildId());
		assertEquals("Community", info.getEdition());
	}
}
