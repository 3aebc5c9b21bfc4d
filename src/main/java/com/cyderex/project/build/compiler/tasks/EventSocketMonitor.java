/*
 * Forwards event-socket callbacks to a BuildMonitor. Log messages go to doLog at their priority,
 * and task events go to the matching progress calls. Log messages and task names carry this task's
 * name as a prefix, while details are passed through unchanged.
 */
package com.cyderex.project.build.compiler.tasks;

import com.cyderex.commons.net.EventSocketServer;
import com.cyderex.project.build.BuildMonitor;

class EventSocketMonitor extends EventSocketServer {

	private final String	taskName;
	private final BuildMonitor monitor;
	
	EventSocketMonitor(String taskName, BuildMonitor monitor) {
		this.taskName = taskName;
		this.monitor = monitor;
	}

	public void infoMessage(String message) {
		monitor.doLog(decorateMessage(message), BuildMonitor.Priority.INFO);
	}

	public void warningMessage(String message) {
		monitor.doLog(decorateMessage(message), BuildMonitor.Priority.WARN);
	}

	public void beginTask(String name, int totalWork) {
		monitor.beginWork(decorateMessage(name), totalWork);
	}

	/**
	 * Only the sub-task name is forwarded; the parent name is ignored.
	 */
	public void createSubTask(String parentName, String subName, int ticks) {
		monitor.subTask(decorateMessage(subName), ticks);
	}

	/**
	 * The task name is ignored here and in taskDetails and taskDone, so the calls affect whatever
	 * task the monitor is currently tracking.
	 */
	public void taskWorked(String name, int work) {
		monitor.worked(work);
	}

	public void taskDetails(String name, String details) {
		monitor.details(details);
	}

	public void taskDone(String name) {
		monitor.taskDone();
	}

	public void errorMessage(String message) {
		monitor.doLog(decorateMessage(message), BuildMonitor.Priority.ERROR);
	}

	public void debugMessage(String message) {
		monitor.doLog(decorateMessage(message), BuildMonitor.Priority.DEBUG);
	}

	/**
	 * For task name "iOS Build", the message "done" becomes "[iOS Build] done".
	 */
	private String decorateMessage(String message) {
		return '[' + taskName + "] " + message;
	}

}
