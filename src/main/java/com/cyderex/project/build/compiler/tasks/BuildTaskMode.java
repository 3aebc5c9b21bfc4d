package com.cyderex.project.build.compiler.tasks;

/**
 * Any mobile build task can be executed in one of the following modes:
 * 
 * <ul>
 * <li>PREPARE: only preparation phase takes place</li>
 * <li>BUILD: only build phase takes place</li>
 * <li>PREPARE_AND_BUILD: both preparation and build phases take place</li>
 * </ul>
 *
 */
public enum BuildTaskMode {
	
	/**
	 * Only the preparation-only mode adds a prefix to the task name, e.g. "Prepare Android Cloud
	 * Build".
	 */
	PREPARE("Prepare "), 
	BUILD(""),
	PREPARE_AND_BUILD("")
	;
	
	public final String taskNamePrefix;
	
	private BuildTaskMode(String taskNamePrefix) {
		this.taskNamePrefix = taskNamePrefix;
	}
	
}
