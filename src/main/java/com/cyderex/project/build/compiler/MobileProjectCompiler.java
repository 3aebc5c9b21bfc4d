package com.cyderex.project.build.compiler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.Task;
import com.cyderex.project.build.compiler.tasks.AntTask;
import com.cyderex.project.build.compiler.tasks.BuildTaskMode;
import com.cyderex.project.build.compiler.tasks.CloudBuildTask;
import com.cyderex.project.build.compiler.tasks.ConfigureCordovaTask;
import com.cyderex.project.build.compiler.tasks.CopyAdditionalFoldersTask;
import com.cyderex.project.build.compiler.tasks.DeleteOutputTask;
import com.cyderex.project.build.compiler.tasks.ImportCordovaAppTask;
import com.cyderex.project.build.compiler.tasks.LocalBuildTask;
import com.cyderex.project.build.compiler.tasks.MobileProjectGeneratorTask;
import com.cyderex.project.build.configuration.MobileBuildConfiguration;
import com.cyderex.project.build.configuration.MobilePlatform;
import com.cyderex.project.build.configuration.TaskInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Implementation of {@link ProjectCompiler} for mobile apps
 */
public class MobileProjectCompiler extends ProjectCompiler
{

	/**
	 * Selects which generator runs: importing a Cordova app, or generating from the model.
	 */
	private final boolean cordovaInput;

	@Nullable
	private String phonegapVersion = null;

	/**
	 * Keyed by plug-in id, so registering a second plug-in with the same id replaces the first.
	 */
	private final Map<String, MobilePlugin> mobilePlugins = Maps.newHashMap();

	/**
	 * One engine per platform; a later registration replaces an earlier one.
	 */
	private final Map<MobilePlatform, MobileEngine> mobileEngines = Maps.newHashMap();

	private CompilableModel compilableModel;

	private File appBuildDir;

	/**
	 * Creates a new project compiler for mobile apps
	 * 
	 * @param project the project to compile
	 * @param cordovaInput {@code true} if the compilation input is a Cordova
	 *            project
	 * @param environment the build environment
	 * @param configuration the build configuration
	 */
	MobileProjectCompiler(
			CompilableProject project,
			boolean cordovaInput,
			BuildEnvironment environment,
			MobileBuildConfiguration configuration)
	{
		super(project, environment, configuration);
		this.cordovaInput = cordovaInput;
	}

	@Override
	public void compile(BuildMonitor monitor) throws BuildException
	{
		// When both flags are set, only the cloud build is added.
		boolean performCloudBuild = getConfiguration().performCloudBuild();
		boolean performLocalBuild = getConfiguration().performLocalBuild();

		List<Task<? extends ProjectCompiler>> tasks = Lists.newArrayList();

		if (performCloudBuild)
		{
			// Only the cloud build clears the output folder first; local builds keep it.
			tasks.add(new DeleteOutputTask(project, this));
		}

		if (cordovaInput)
		{
			tasks.add(new ImportCordovaAppTask(project, this));
		}
		else
		{
			tasks.add(new MobileProjectGeneratorTask(project, this));
		}
		tasks.add(new ConfigureCordovaTask(project, this));

		List<TaskInfo> taskInfos = getConfiguration().getTasks();
		// With user tasks, the build is split: PREPARE runs before them and BUILD after, so user
		// tasks see the prepared app. With no user tasks, a single PREPARE_AND_BUILD runs at the
		// end.
		if (!taskInfos.isEmpty())
		{
			if (performCloudBuild)
			{
				tasks.add(CloudBuildTask.createNew(project, this, BuildTaskMode.PREPARE));
			}
			else if (performLocalBuild)
			{
				tasks.add(LocalBuildTask.createNew(project, this, BuildTaskMode.PREPARE));
			}
		}

		for (TaskInfo taskInfo : taskInfos)
		{
			TaskInfo.Type type = taskInfo.getType();
			if (TaskInfo.Type.ANT == type)
			{
				tasks.add(new AntTask(taskInfo, project, this));
			}
			else if (TaskInfo.Type.COPY_ADDITIONAL_FOLDERS == type)
			{
				tasks.add(new CopyAdditionalFoldersTask(taskInfo, project, this));
			}
			else if (type == TaskInfo.Type.CLEAR_DEPLOYMENT_FOLDER || type == TaskInfo.Type.GENERATE_MOBILE_APP_CODE || type == TaskInfo.Type.BUILD_MOBILE_APP)
			{
				// These task types are covered by the built-in tasks
			}
			else
			{
				// An unknown task type fails the whole compile before any task runs.
				throw new UnsupportedOperationException(
						"Missing task creation for " + type);
			}
		}

		if (performCloudBuild)
		{
			if (taskInfos.isEmpty())
			{
				tasks.add(CloudBuildTask.createNew(project, this, BuildTaskMode.PREPARE_AND_BUILD));
			}
			else
			{
				tasks.add(CloudBuildTask.createNew(project, this, BuildTaskMode.BUILD));
			}
		}
		else if (performLocalBuild)
		{
			if (taskInfos.isEmpty())
			{
				tasks.add(LocalBuildTask.createNew(project, this, BuildTaskMode.PREPARE_AND_BUILD));
			}
			else
			{
				tasks.add(LocalBuildTask.createNew(project, this, BuildTaskMode.BUILD));
			}
		}

		// Each task counts as one unit of work. The first exception stops the chain, and taskDone
		// is not called for that task.
		monitor.beginWork("Executing compilation tasks", tasks.size());
		for (Task<? extends ProjectCompiler> task : tasks)
		{
			monitor.subTask(task.getName(), 1);
			task.execute(monitor);
			monitor.taskDone();
		}
	}

	@Override
	public MobileBuildConfiguration getConfiguration()
	{
		// Safe only because the constructor takes a MobileBuildConfiguration.
		return (MobileBuildConfiguration) super.getConfiguration();
	}

	/**
	 * Registers the phonegap version. This method must be called once during
	 * task chain building.
	 * 
	 * @param phonegapVersion the phonegap version to register
	 */
	public void registerPhonegapVersion(String phonegapVersion)
	{
		this.phonegapVersion = Preconditions.checkNotNull(phonegapVersion);
	}

	/**
	 * Gets the phonegap version if any.
	 * If {@code registerPhonegapVersion} has not been called the method returns
	 * {@code null}.
	 * 
	 * @return the phonegap version if any or {@code null}.
	 */
	@Nullable
	public String getPhonegapVersion()
	{
		return phonegapVersion;
	}

	/**
	 * Registers a mobile plugin. This method must be called once for each mobile
	 * plugin during task chain building.
	 * 
	 * @param mobilePlugin the mobile to add
	 */
	public void registerMobilePlugin(MobilePlugin mobilePlugin)
	{
		mobilePlugins.put(mobilePlugin.getId(), mobilePlugin);
	}

	/**
	 * Gets the mobile plug-ins needs to run on target app
	 * 
	 * @return the mobile plug-ins needs to run on target app
	 */
	public List<MobilePlugin> getMobilePlugins()
	{
		// Returns a new list in hash order, not in registration order.
		return Lists.newArrayList(mobilePlugins.values());
	}

	/**
	 * Registers a mobile engine. This method must be called once for each mobile
	 * engine during task chain building.
	 * 
	 * @param mobileEngine the mobile to add
	 */
	public void registerMobileEngine(MobileEngine mobileEngine)
	{
		mobileEngines.put(mobileEngine.getPlatform(), mobileEngine);
	}

	/**
	 * Gets the mobile engine needs to run on target platform
	 * 
	 * @return the mobile engine needs to run on target platform
	 */
	public MobileEngine getMobileEngine(MobilePlatform platform)
	{
		MobileEngine engine = mobileEngines.get(platform);
		if (engine == null)
		{
			// A platform with no registered engine gets a fresh default, with no version or
			// preferences. It is not stored, so each call builds a new one.
			engine = new MobileEngine(platform);
		}
		return engine;
	}

	/**
	 * Sets the compilable model of the mobile project to compile
	 * 
	 * @param compilableModel the mobile app model to compile
	 */
	public void setCompilableModel(CompilableModel compilableModel)
	{
		this.compilableModel = compilableModel;
	}

	/**
	 * Gets the compilable model of the mobile project to compile
	 * 
	 * @return the compilable model of the mobile project to compile
	 */
	public CompilableModel getCompilableModel()
	{
		if (compilableModel == null)
		{
			// The model is set by a task during the chain, so this fails when it is called before
			// that task has run.
			throw new UnsupportedOperationException("The compilable model is not ready");
		}
		return compilableModel;
	}

	/**
	 * Gets the application build folder
	 * 
	 * @return the application build folder
	 */
	public File getAppBuildDir()
	{
		return appBuildDir;
	}

	/**
	 * Sets the application build folder
	 * 
	 * @param dir the application build folder
	 */
	public void setAppBuildDir(File dir)
	{
		this.appBuildDir = dir;
	}
}
