/*
 * Sends BuildMonitor output to the Ant project log. Each message is prefixed with a timestamp and
 * the priority name padded to a fixed width. Exceptions are logged at Ant error level with their
 * stack trace appended.
 */
package com.cyderex.project.build.ant.tasks;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildMonitor;

import org.apache.tools.ant.Project;

public class AntMonitor extends BuildMonitor {

	private final Project project;
	/**
	 * Width of the priority column, the length of "VERBOSE" (7).
	 */
	private static final int PRIORITY_MAX_LENGTH = BuildMonitor.Priority.VERBOSE.name().length();
	
	public AntMonitor(Project project) {
		this.project = project;
		
		// Enable all log levels
		setLogThreshold(BuildMonitor.Priority.DEBUG);
	}
	
	@Override
	public void beginWork(String name, int ticks) {
		// Only the work name is logged; the tick count is ignored, and blank names produce no
		// line.
		if(!Strings2.isBlank(name)) {
			log(name);
		}
	}

	@Override
	public void doLog(String message, BuildMonitor.Priority priority) {
		// The priority's level value is passed straight through as the Ant message level.
		project.log(getTimestamp() + " " + getLevel(priority) + " " + message, priority.level);
	}
	
	@Override
	public void doLog(String message, Throwable t) {
		project.log(getTimestamp() + " " + getLevel(BuildMonitor.Priority.ERROR) + " " + message + "\n" + Throwables.getStackTraceAsString(t), Project.MSG_ERR);
	}

	private static String getLevel(BuildMonitor.Priority priority) {
		String level = priority.name();
		// Centers shorter names: INFO (4) has diff 3, is padded right to 7-1=6 as "INFO  ", then
		// left to 7 as " INFO  ". Names as long as VERBOSE are left unchanged.
		int lengthDiff = PRIORITY_MAX_LENGTH - level.length();
		if (lengthDiff > 0) {
			level = Strings.padEnd(level, PRIORITY_MAX_LENGTH-(lengthDiff/2), ' ');
			level = Strings.padStart(level, PRIORITY_MAX_LENGTH, ' ');
		}
		return level;
	}
}
