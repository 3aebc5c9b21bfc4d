/*
 * Turns a project's model files into one compilable XML document and answers build questions about
 * it. createCompilableModel parses Model.wr, grafts fragment files from the Model folder onto it,
 * lets an optional updater edit it, and writes the result under the temporary folder.
 * computeDependencies then reads that document, together with plugins from the build environment,
 * to find the component, event, validation-rule and style projects it needs. verifyCanCompile
 * checks the model version before compiling, and getGenerationErrors reads the errors the
 * generator left in the temporary folder. All members are static and share only constant names and
 * paths.
 */
package com.cyderex.project.build;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.project.build.compiler.CompilableModel;
import com.cyderex.project.build.compiler.CompilableProject;
import com.cyderex.project.build.compiler.ProjectCompiler;
import com.cyderex.project.build.compiler.ProjectDependency;
import com.cyderex.project.build.configuration.ModelUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class Projects {

	/**
	 * Folder, relative to the project directory, that holds the written compilable model and the
	 * generation result.
	 */
	public static final String TEMP_FOLDER = ".Temp~";

	public static final String GENERATION_RESULT_PATH = TEMP_FOLDER
			+ "/Generation.xml";

	/**
	 * Model.wr is accepted only when its webml version instruction equals this string exactly.
	 */
	private static final String CURRENT_MODEL_VERSION = "8.6.0.0";

	private static final String MODEL_FILE_NAME = "Model.wr";

	private static final String COMPONENTS_FOLDER_NAME = "Components";

	private static final String EVENTS_FOLDER_NAME = "Events";

	/**
	 * A plugin or referenced project counts as having its own code, and so as a dependency, only
	 * if one of these subfolders has at least one entry.
	 */
	private static final Set<String> DIR_TO_CHECK = Sets.newHashSet("src",
			"NativePlugins");

	private static final String VALIDATION_RULES_FOLDER_NAME = "ValidationRules";

	private static final String MOBILE_DEFAULT_STYLE = "MobileDefault";

	/**
	 * Version-control folders ignored while walking the Model fragment tree.
	 */
	private static final Set<String> DIRS_TO_SKIP = Collections
			.unmodifiableSet(Sets.newHashSet("CVS", ".svn"));

	private Projects() {

	}

	public static CompilableModel createCompilableModel(
			CompilableProject project, ModelUpdater updater)
			throws BuildException {
		// Points at the unedited model; the same variable is later reused for the output file.
		File modelFile = new File(project.getProjectDir(), MODEL_FILE_NAME);
		try {
			Document model = Documents.parse(Files.asByteSource(modelFile),
					DocumentFactory.getInstance());

			// Marks the root before fragments are added; the writer below marks every element
			// again as it is written.
			model.getRootElement().addAttribute("_sel", "t");
			// Fragments are appended before the updater runs, so the updater sees the fully
			// assembled tree.
			appendFragments(model.getRootElement(), new File(
					project.getProjectDir(), "Model"));
			if (updater != null) {
				updater.applyTo(model);
			}
			modelFile = new File(project.getProjectDir(), TEMP_FOLDER
					+ "/CompilableModel.wr");
			// Any old output is removed so the stream below starts from an empty file.
			modelFile.getParentFile().mkdirs();
			if (modelFile.exists()) {
				modelFile.delete();
			}
			Closer closer = Closer.create();
			try {
				OutputStream output = closer.register(new FileOutputStream(
						modelFile));
				OutputFormat outFormat = OutputFormat.createPrettyPrint();
				outFormat.setEncoding("UTF-8");
				// Adding the attribute inside writeAttributes changes the in-memory elements too,
				// so the DOM returned below also carries _sel on every element written.
				XMLWriter xmlWriter = new XMLWriter(outFormat) {
					protected void writeAttributes(Element element)
							throws IOException {
						element.addAttribute("_sel", "t");
						super.writeAttributes(element);
					}
				};

				xmlWriter.setOutputStream(output);
				xmlWriter.setOutputStream(closer.register(new FileOutputStream(
						modelFile)));
				// Characters above 127 are written as character references, so the file content
				// stays ASCII.
				xmlWriter.setMaximumAllowedCharacter(127);
				xmlWriter.write(model);
				xmlWriter.flush();
			} catch (Throwable t) {
				throw closer.rethrow(t);
			} finally {
				closer.close();
			}

			// Any failure, including an updater or fragment error, is wrapped in a BuildException
			// naming the project.
			return new CompilableModel(modelFile, model);
		} catch (Throwable t) {
			throw new BuildException(
					"Unable to create compilable model file for " + project, t);
		}
	}

	/**
	 * Recursively grafts the .wr fragments under folder onto parent, mirroring the folder tree. If
	 * the folder has a Properties.wr, its root is added to parent and becomes the parent for
	 * everything else in this folder: for Model/Page/Properties.wr and Model/Page/Item.wr, the
	 * Item root ends up as a child of the Page properties root. Without Properties.wr, entries
	 * attach directly to the caller's parent. A missing folder adds nothing.
	 */
	private static void appendFragments(Element parent, File folder)
			throws BuildException {
		if (!folder.exists()) {
			return;
		}
		File fragmentFile = new File(folder, "Properties.wr");
		if (fragmentFile.exists()) {
			try {
				Element fragment = Documents.parse(
						Files.asByteSource(fragmentFile),
						DocumentFactory.getInstance()).getRootElement();
				// detach removes the root from its parsed document so it can be added to another
				// tree.
				parent.add((Element) fragment.detach());
				parent = fragment;
			} catch (Throwable t) {
				throw new BuildException("Unable to append fragment "
						+ fragmentFile, t);
			}
		}
		// now add to parent the remaining elements
		for (File child : folder.listFiles()) {
			if (child.isDirectory() && !DIRS_TO_SKIP.contains(child.getName())) {
				appendFragments(parent, child);
			} else if (!child.getName().equals("Properties.wr")
					&& child.getName().endsWith(".wr")) {
				try {
					parent.add((Element) Documents.parse(
							Files.asByteSource(child),
							DocumentFactory.getInstance()).getRootElement()
							.detach());
				} catch (Throwable t) {
					throw new BuildException("Unable to append fragment "
							+ child, t);
				}
			}
		}
	}

	/**
	 * Resolves which projects the compilable model depends on. Plugins of the matching components
	 * and style natures seed maps from tag names to their projects. ReferencedProject elements
	 * then add workspace projects, replacing plugin entries with the same name because later puts
	 * overwrite earlier ones. Finally every element under Operations, ViewComponents, Events or
	 * VRules must resolve through those maps, or the build fails. Every error, including an
	 * unreadable manifest, comes out as a BuildException.
	 */
	public static Set<ProjectDependency> computeDependencies(
			CompilableProject project, CompilableModel compilableModel,
			BuildEnvironment env) throws BuildException {
		try {
			Set<ProjectDependency> deps = Sets.newHashSet();
			Element model = compilableModel.getDom().getRootElement();

			Map<String, File> components = Maps.newHashMap();
			Map<String, File> events = Maps.newHashMap();
			Map<String, File> validationRules = Maps.newHashMap();
			Map<String, File> styles = Maps.newHashMap();

			ProjectNature componentsNature;
			ProjectNature styleNature;

			// Any nature other than MOBILE or WEB falls back to the old web component and style
			// natures.
			ProjectNature projectNature = project.getNature();
			if (projectNature == ProjectNature.MOBILE) {
				componentsNature = ProjectNature.MOBILE_COMPONENTS;
				styleNature = ProjectNature.MOBILE_STYLE;
			} else if (projectNature == ProjectNature.WEB) {
				componentsNature = ProjectNature.WEB_COMPONENTS;
				styleNature = ProjectNature.WEB_STYLE;
			} else {
				componentsNature = ProjectNature.WEB_COMPONENTS_OLD;
				styleNature = ProjectNature.WEB_STYLE_OLD;
			}

			for (File plugin : env.getPlugins(componentsNature)) {
				computeDeclaredComponents(plugin, components, events,
						validationRules);
			}
			for (File plugin : env.getPlugins(styleNature)) {
				styles.put(getLogicName(plugin), plugin);
			}

			// Sorted, so the final message lists the missing project names alphabetically.
			Set<String> missingDependencies = Sets.newTreeSet();

			// First, process referenced projects
			for (Element refProjectElement : Elements.selectElements(model,
					"ReferencedProject")) {
				String refProjectName = refProjectElement
						.attributeValue("name");
				// Referenced projects are looked up by name as siblings of this project's
				// directory.
				File refProject = new File(project.getProjectDir()
						.getParentFile(), refProjectName);
				if (!refProject.exists()) {
					// discard dependencies on data service projects
					if (!"com.cyderex.ide.DataServiceNature"
							.equals(refProjectElement.attributeValue("natureId"))) {
						missingDependencies.add(refProjectName);
					}
					continue;
				}
				ProjectNature refProjectNature = ProjectNature
						.of(refProject);
				if (componentsNature == refProjectNature) {
					// A component project becomes a dependency only when it has content in src or
					// NativePlugins; its tags are registered either way.
					if (computeDeclaredComponents(refProject, components,
							events, validationRules)) {
						String logicName = getLogicName(refProject);
						deps.add(new ProjectDependency(logicName, refProject));
					}
				} else if (styleNature == refProjectNature) {
					String logicName = getLogicName(refProject);
					deps.add(new ProjectDependency(logicName, refProject));
					styles.put(logicName, refProject);
				}
			}

			// Mobile projects always need the MobileDefault style, whether it came from a plugin
			// or from a referenced project.
			if (ProjectNature.MOBILE == project.getNature()) {
				File file = styles.get(MOBILE_DEFAULT_STYLE);
				if (null != file && file.exists()) {
					deps.add(new ProjectDependency(MOBILE_DEFAULT_STYLE, file));
				} else {
					missingDependencies.add(MOBILE_DEFAULT_STYLE);
				}

			} 

			// Then compute dependencies over components, events and validation
			// rules
			Set<File> addedProjects = Sets.newHashSet();
			// Each descendant of the root is classified by its parent's tag, so a tag name means a
			// component only under Operations or ViewComponents. addedProjects keeps one
			// dependency per project however many tags resolve to it, and avoids repeated manifest
			// reads.
			for (Element element : Elements.selectElements(model, ".//*")) {
				String tagName = element.getName();
				@SuppressWarnings("deprecation")
				String parentTag = element.getParent().getName();
				if (parentTag.equals("Operations")
						|| parentTag.equals("ViewComponents")) {
					File depProject = components.get(tagName);
					if (depProject == null || !depProject.exists()) {
						throw new BuildException(
								"Unable to resolve component for tag-name '"
										+ tagName + "'");
					}
					if (addedProjects.add(depProject)) {
						deps.add(new ProjectDependency(getLogicName(depProject),
								depProject));
					}
				} else if (parentTag.equals("Events")) {
					// These built-in event tags need no event project.
					if ("OnLoadEvent".equals(tagName)
							|| "OnSelectEvent".equals(tagName)
							|| "OnSubmitEvent".equals(tagName)
							|| "BackEvent".equals(tagName)
							|| "JumpEvent".equals(tagName)
							|| "LandingEvent".equals(tagName)
							|| "SetContextEvent".equals(tagName)
							|| "SuccessEvent".equals(tagName)
							|| "ErrorEvent".equals(tagName)) {
						continue;
					}
					File depProject = events.get(tagName);
					if (depProject == null || !depProject.exists()) {
						throw new BuildException(
								"Unable to resolve event for tag-name '"
										+ tagName + "'");
					}
					if (addedProjects.add(depProject)) {
						deps.add(new ProjectDependency(getLogicName(depProject),
								depProject));
					}
				} else if (parentTag.equals("VRules")) {
					File depProject = validationRules.get(tagName);
					if (depProject == null || !depProject.exists()) {
						throw new BuildException(
								"Unable to resolve validation-rule for tag-name '"
										+ tagName + "'");
					}
					if (addedProjects.add(depProject)) {
						deps.add(new ProjectDependency(getLogicName(depProject),
								depProject));
					}
				}
			}

			// Checked only after the tag walk, so an unresolvable tag is reported before any
			// missing workspace projects.
			if (!missingDependencies.isEmpty()) {
				throw new BuildException(
						"Please include in the current workspace the following projects: "
								+ Joiner.on(", ").join(missingDependencies));
			}
			return Collections.unmodifiableSet(deps);
		} catch (Throwable t) {
			throw new BuildException("Unable to compute project dependencies",
					t);
		}
	}

	/**
	 * Records every entry name under the Components, Events and ValidationRules folders as a tag
	 * resolved by this plugin, replacing any earlier owner of the same name. Returns true when src
	 * or NativePlugins exists with at least one entry, which tells the caller the project is worth
	 * depending on.
	 */
	private static boolean computeDeclaredComponents(File plugin,
			Map<String, File> components, Map<String, File> events,
			Map<String, File> validationRules) {
		File componentsFolder = new File(plugin, COMPONENTS_FOLDER_NAME);
		if (componentsFolder.exists()) {
			for (File entry : componentsFolder.listFiles()) {
				components.put(entry.getName(), plugin);
			}
		}
		File eventsFolder = new File(plugin, EVENTS_FOLDER_NAME);
		if (eventsFolder.exists()) {
			for (File entry : eventsFolder.listFiles()) {
				events.put(entry.getName(), plugin);
			}
		}

		File vrulesFolder = new File(plugin, VALIDATION_RULES_FOLDER_NAME);
		if (vrulesFolder.exists()) {
			for (File entry : vrulesFolder.listFiles()) {
				validationRules.put(entry.getName(), plugin);
			}
		}

		for (String dirToCheck : DIR_TO_CHECK) {
			File dir = new File(plugin, dirToCheck);
			if (dir.exists() && dir.listFiles().length > 0) {
				return true;
			}
		}

		return false;
	}

	private static Manifest getManifest(File dir) throws IOException {
		File manifestFile = new File(dir, "META-INF/MANIFEST.MF");
		Closer closer = Closer.create();
		try {
			InputStream input = closer.register(new FileInputStream(
					manifestFile));
			return new Manifest(input);
		} catch (Throwable t) {
			throw closer.rethrow(new BuildException(
					"Unable to read manifest located at " + manifestFile, t));
		} finally {
			closer.close();
		}
	}

	/**
	 * Drops the directives after the first semicolon of Bundle-SymbolicName: for example,
	 * "a.b;singleton:=true" gives "a.b". A name without a semicolon is returned whole.
	 */
	private static String getLogicName(File plugin) throws IOException {
		String pluginId = getManifest(plugin).getMainAttributes().getValue(
				"Bundle-SymbolicName");
		int semicolonIndex = pluginId.indexOf(';');
		if (semicolonIndex > 0) {
			return pluginId.substring(0, semicolonIndex);
		}
		return pluginId;
	}

	/**
	 * Returns at once if the project already has a compilable model; otherwise it reads Model.wr
	 * and requires its webml version instruction to equal CURRENT_MODEL_VERSION. When the versions
	 * differ and the root has a toolVersion attribute, the message names the edition and tool
	 * version to regenerate with.
	 */
	public static void verifyCanCompile(CompilableProject project,
			ProjectCompiler compiler) throws BuildException {
		if (project.getCompilableModel() != null) {
			return;
		}
		File modelFile = new File(project.getProjectDir(), MODEL_FILE_NAME);
		Document doc = null;
		try {
			doc = Documents.parse(Files.asByteSource(modelFile),
					DocumentFactory.getInstance());
		} catch (Throwable e) {
			throw new BuildException("Unable to read model file " + modelFile,
					e);
		}
		String version = null;
		// The first non-blank version attribute among webml instructions is used. The document's
		// content is scanned, since dom4j 2's processingInstructions(target) adds its results to the
		// list it iterates and fails.
		for (Object pi : doc.content()) {
			if (!(pi instanceof ProcessingInstruction) || !"webml".equals(((ProcessingInstruction) pi).getTarget())) {
				continue;
			}
			version = ((ProcessingInstruction) pi).getValue("version");
			if (!Strings2.isBlank(version)) {
				break;
			}
		}
		// Also true when no webml instruction exists, since version then stays null.
		if (Strings2.isBlank(version)) {
			throw new BuildException("Unrecognized model version " + modelFile);
		}
		if (!CURRENT_MODEL_VERSION.equals(version)) {
			String msg = String.format(
					"Unsupported model version, expecting '%s' but got '%s'.",
					CURRENT_MODEL_VERSION, version);
			String toolVersion = doc.getRootElement().valueOf("@toolVersion");
			if (!Strings2.isBlank(toolVersion)) {
				LicenseInfo licenseInfo = compiler.getEnvironment()
						.getLicenseInfo();
				msg += String.format(
						" Please generate this project with CydeRex %s %s.",
						licenseInfo.getEdition(), toolVersion);
			}
			throw new BuildException(msg);
		}
	}

	/**
	 * Parses the generation result file and turns each Exception child of its root into a
	 * BuildError, in document order. A missing file is an error in itself rather than an empty
	 * list.
	 */
	public static List<BuildError> getGenerationErrors(
			CompilableProject project) throws BuildException {
		List<BuildError> errors = Lists.newArrayList();
		File generationFile = new File(project.getProjectDir(),
				GENERATION_RESULT_PATH);
		if (!generationFile.exists()) {
			throw new BuildException("Missing generation result file "
					+ generationFile);
		}
		try {
			Document doc = Documents.parse(Files.asByteSource(generationFile),
					DocumentFactory.getInstance());
			for (Element exception : Elements.selectElements(
					doc.getRootElement(), "Exception")) {
				errors.add(new BuildError(exception));
			}
		} catch (Throwable e) {
			throw new BuildException("Unable to read generation result file "
					+ generationFile);
		}
		return Collections.unmodifiableList(errors);
	}

}
