/*
 * Test fixture that copies example/<name> into a work folder, leaving out Nodejs and .Temp~
 * entries, and runs targets of example/build.xml on that copy through Ant's Java API. The
 * constructor seeds the cyderex.dir, project.dir and output.dir user properties. Set adds or
 * overrides properties before a run. Every run builds a fresh Ant Project from those properties
 * and appends its messages to one log, which log returns. Static helpers read, write and copy
 * files for tests that edit the project between runs.
 */
package com.cyderex.project.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * A copy of an example project, built with the targets of example/build.xml as Ant runs them.
 */
public final class ExampleProject {

	public static final File CYDEREX_DIR = new File("target/cyderex").getAbsoluteFile();

	public final File projectDir;
	public final File outputDir;
	/**
	 * Insertion order is kept, so properties reach Ant in the order first set; setting a name
	 * again replaces its value in place.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	/**
	 * Holds the messages of every run on this instance; all access synchronizes on it, so appends
	 * and reads never interleave.
	 */
	private final StringBuilder log = new StringBuilder();

	public ExampleProject(File workDir) throws IOException {
		this(workDir, "Shop");
	}

	public ExampleProject(File workDir, String name) throws IOException {
		projectDir = new File(workDir, name);
		outputDir = new File(workDir, "output/" + name);
		copyTree(new File("example/" + name), projectDir);
		set("cyderex.dir", CYDEREX_DIR.getPath());
		set("project.dir", projectDir.getPath());
		set("output.dir", outputDir.getPath());
	}

	public ExampleProject set(String name, String value) {
		properties.put(name, value);
		return this;
	}

	public void run(String target) {
		File buildFile = new File("example/build.xml").getAbsoluteFile();
		Project project = new Project();
		project.setUserProperty("ant.file", buildFile.getPath());
		// Ant does not let property tasks in the build file override user properties.
		for (Map.Entry<String, String> property : properties.entrySet()) {
			project.setUserProperty(property.getKey(), property.getValue());
		}
		project.addBuildListener(new DefaultLogger() {
			@Override
			public void messageLogged(BuildEvent event) {
				synchronized (log) {
					log.append(event.getMessage()).append('\n');
				}
			}
		});
		// init comes first; configureProject then parses the build file into this project's
		// targets.
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
	}

	public String log() {
		synchronized (log) {
			return log.toString();
		}
	}

	public File file(String path) {
		return new File(projectDir, path);
	}

	/**
	 * Sets a string attribute of a launch file of the project's Build folder, adding it when missing.
	 */
	public void setLaunchAttribute(String launch, String key, String value) throws IOException {
		File file = file("Build/" + launch + ".launch");
		// Removes any existing line for the key, quoted so regex characters in it match literally,
		// then inserts the new attribute just before the closing tag.
		String text = read(file).replaceAll("<stringAttribute key=\"" + java.util.regex.Pattern.quote(key) + "\" value=\"[^\"]*\"/>\n", "");
		write(file, text.replace("</launchConfiguration>",
				"<stringAttribute key=\"" + key + "\" value=\"" + value + "\"/>\n</launchConfiguration>"));
	}

	/**
	 * The messages of an exception and of its causes, one a line.
	 */
	public static String messages(Throwable t) {
		StringBuilder messages = new StringBuilder();
		for (; t != null; t = t.getCause()) {
			// A null message is appended as the text null.
			messages.append(t.getMessage()).append('\n');
		}
		return messages.toString();
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A copy of the stand-in installation, without its unpacked Node.js, for tests that change it.
	 */
	public static File copyInstallation(File dir) throws IOException {
		copyTree(CYDEREX_DIR, dir);
		return dir;
	}

	/**
	 * Copies a folder, leaving out generation results and unpacked Node.js folders.
	 */
	public static void copyTree(File from, File to) throws IOException {
		Path source = from.toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk yields a folder before its contents, so each folder is created before
			// files are copied into it.
			for (Path path : (Iterable<Path>) paths::iterator) {
				String relative = source.relativize(path).toString();
				Path target = to.toPath().resolve(relative);
				// Everything beneath an excluded folder shares its prefix, so for example
				// Nodejs/cordova and .Temp~/Generation.xml are skipped as well.
				if (relative.startsWith("Nodejs") || relative.contains(".Temp~")) {
					continue;
				} else if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}
}
