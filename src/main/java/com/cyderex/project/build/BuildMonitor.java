/*
 * Base for build progress reporters: it filters messages by a priority threshold and passes the
 * rest to two abstract doLog methods that subclasses implement. Messages logged directly get the
 * calling class and line as a prefix, found by walking the stack past every class whose name ends
 * in Monitor. The same object also serves as an Ant BuildListener; Ant messages pass the same
 * threshold but get the project, target, task and line as a prefix instead. Progress hooks such as
 * beginWork and worked do nothing here, so subclasses can override them.
 */
package com.cyderex.project.build;

import com.cyderex.commons.base.Strings2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;

/**
 * Simple progress monitor for long-running calls.
 * 
 */
public abstract class BuildMonitor implements BuildListener {

    /**
     * A lower level means more severe; the numbers match Ant's MSG_ERR to MSG_DEBUG constants,
     * which lets messageLogged compare Ant priorities directly with the threshold.
     */
    public enum Priority {
        ERROR(0),
        WARN(1),
        INFO(2),
        VERBOSE(3),
        DEBUG(4);

        public final int level;
        Priority(int level) { this.level = level; }
    }

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
    /**
     * Messages whose level is above this are dropped; the default is INFO, so VERBOSE and DEBUG
     * stay hidden.
     */
    private Priority logThreshold = Priority.INFO;

    protected BuildMonitor() {
        super();
    }

    public void setLogThreshold(Priority logThreshold) {
        // A null argument leaves the current threshold in place.
        if (logThreshold != null) {
            this.logThreshold = logThreshold;
        }
    }

    public void beginWork(String name, int totalWork) {
    }

    public void subTask(String name, int ticks) {
    }

    public void worked(int work) {
    }

    public void details(String name) {
    }

    public void taskDone() {
    }

    public boolean isCanceled() {
        return false;
    }

    public final void log(String message) {
        log(message, Priority.INFO);
    }

    public void log(String message, BuildMonitor.Priority priority) {
        // With threshold INFO (2), WARN (1) passes because 2 >= 1, while VERBOSE (3) is dropped.
        if (logThreshold.level >= priority.level) {
        	doLog(decorateMessage(message), priority);
        }
    }

    public void log(String message, Throwable throwable) {
    	// This overload has no threshold check, so errors with or without a throwable always reach
    	// doLog.
    	if (throwable != null) {
    		doLog(decorateMessage(message), throwable);
    	} else {
    		doLog(decorateMessage(message), Priority.ERROR);
    	}
    }

    public abstract void doLog(String message, Priority priority);

    public abstract void doLog(String message, Throwable throwable);

    /*
     ANT BuildListener methods
    */
    public void buildStarted(BuildEvent event) {
    }

    public void buildFinished(BuildEvent event) {
    }

    public void targetStarted(BuildEvent event) {
    }

    public void targetFinished(BuildEvent event) {
    }

    public void taskStarted(BuildEvent event) {
    }

    public void taskFinished(BuildEvent event) {
    }

    public void messageLogged(BuildEvent event) {
        // Ant priorities are compared as raw ints, and messages that pass are not run through
        // decorateMessage.
        if (logThreshold.level < event.getPriority()) {
            return;
        }
        switch (event.getPriority()) {
            case Project.MSG_ERR:
                doLog(getAntMessage(event), Priority.ERROR);
                break;
            case Project.MSG_WARN:
                doLog(getAntMessage(event), Priority.WARN);
                break;
            case Project.MSG_INFO:
                doLog(getAntMessage(event), Priority.INFO);
                break;
            case Project.MSG_VERBOSE:
                doLog(getAntMessage(event), Priority.VERBOSE);
                break;
            case Project.MSG_DEBUG:
                doLog(getAntMessage(event), Priority.DEBUG);
                break;
        }
    }

    /**
     * Builds text such as '(proj/compile.javac:12) - msg'; the target part appears only when the
     * task has a target, and the line only when the location is known.
     */
    private String getAntMessage(BuildEvent event) {
        StringBuilder msg = new StringBuilder();
        msg.append('(').append(event.getProject().getName());
        if (event.getTask() != null) {
            msg.append("/");
            if (event.getTarget() != null) {
                msg.append(event.getTarget().getName()).append('.');
            }
            msg.append(event.getTask().getTaskName());
            Location location = event.getTask().getLocation();
            if (Location.UNKNOWN_LOCATION != location) {
                msg.append(':').append(location.getLineNumber());
            }
        }
        return msg.append(") - ").append(event.getMessage()).toString();
    }

    protected String getTimestamp() {
        return dateFormat.format(new Date());
    }

    protected String decorateMessage(String message) {
	    StackTraceElement extSte = null;
	    // The first frames belong to this method and the log methods, so the first class not
	    // ending in Monitor is taken as the caller; if there is none, the message is returned
	    // unchanged.
	    for (StackTraceElement ste : new Exception().getStackTrace()) {
		    if (!ste.getClassName().endsWith("Monitor")) {
			    extSte = ste;
			    break;
		    }
	    }
	    if (extSte == null) {
		    return message;
	    } else {
		    String simpleClassName = Strings2.substringAfterLast(extSte.getClassName(), ".");
		    StringBuilder sb = new StringBuilder();
		    sb.append('(').append(simpleClassName).append(':').append(extSte.getLineNumber()).append(") - ");
		    sb.append(message);
		    return sb.toString();
	    }
    }
}
