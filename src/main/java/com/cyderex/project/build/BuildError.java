/*
 * Holds the title, reason and cause read from child elements of an error element; toString yields
 * only the title.
 */
package com.cyderex.project.build;

import org.dom4j.Element;

public class BuildError {

    private final String title;
    private final String reason;
    private final String cause;

    /**
     * If a child is missing, valueOf returns an empty string, not null.
     */
    BuildError(Element exception) {
        this.title = exception.valueOf("Title");
        this.reason = exception.valueOf("Reason");
        this.cause = exception.valueOf("Cause");
    }

    public String getReason() {
        return reason;
    }

    public String getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return title;
    }

}
