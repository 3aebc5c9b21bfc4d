package com.cyderex.project.build.tool;

/**
 * A message reported by a build, with its severity.
 */
public class BuildProblem {

  /**
   * Declared from least to most severe: BuildResult compares the ordinals.
   */
  public enum Severity {
    /**
     * Insert a new severity at its rank, not at the end, or ordinal comparisons will order it
     * wrongly.
     */
    INFO, WARNING, ERROR
  }

  private final String message;
  private final Severity severity;

  public BuildProblem(String message, Severity severity) {
    this.message = message;
    this.severity = severity;
  }

  public String getMessage() {
    return message;
  }

  public Severity getSeverity() {
    return severity;
  }
}
