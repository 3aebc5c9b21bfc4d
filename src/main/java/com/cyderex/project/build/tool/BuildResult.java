/*
 * Holds the outcome of a build: an optional local-run strategy, an optional cloud URL and an
 * immutable list of problems. Callers can query the problems with or without a minimum severity.
 * Severity is compared by enum ordinal, so a constant declared later in BuildProblem.Severity
 * counts as at least as severe as every constant before it.
 */
package com.cyderex.project.build.tool;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.project.build.ILocalRunnable;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class BuildResult {

  private final ILocalRunnable localRunnableStrategy;
  private final URL cloudUrl;
  private final List<BuildProblem> problems;

  /**
   * Package-private, so instances are made inside this package, as ProjectBuilder.build does. The
   * problems are copied into an ImmutableList, so later changes to the caller's collection do not
   * show here, and a null element makes the copy throw.
   */
  BuildResult(
      @Nullable ILocalRunnable localRunnableStrategy, @Nullable URL cloudUrl,
      Collection<BuildProblem> problems) {
    this.localRunnableStrategy = localRunnableStrategy;
    this.cloudUrl = cloudUrl;
    this.problems = ImmutableList.copyOf(problems);
  }

  @Nullable
  public ILocalRunnable getLocalRunnableStrategy() {
    return localRunnableStrategy;
  }

  @Nullable
  public URL getCloudUrl() {
    return cloudUrl;
  }

  public Collection<BuildProblem> getProblems() {
    return problems;
  }

  /**
   * The public overloads reject a null threshold, so the null branch in the helpers is reached
   * only from inside this class.
   */
  public Collection<BuildProblem> getProblems(BuildProblem.Severity minSeverity) {
    Preconditions.checkNotNull(minSeverity);
    return doGetProblems(minSeverity);
  }

  /**
   * With a null threshold the shared immutable list is returned as is. Otherwise a new mutable
   * list keeps each problem whose ordinal is at or above the threshold: with a threshold at
   * ordinal 1, problems at ordinals 1 and 2 are kept and those at 0 are dropped.
   */
  private Collection<BuildProblem> doGetProblems(@Nullable BuildProblem.Severity minSeverity) {
    if (minSeverity == null) {
      return problems;
    }

    List<BuildProblem> filteredProblems = Lists.newArrayList();
    for (BuildProblem problem : this.problems) {
      if (problem.getSeverity().ordinal() >= minSeverity.ordinal()) {
        filteredProblems.add(problem);
      }
    }

    return filteredProblems;
  }

  public boolean hasProblems(BuildProblem.Severity minSeverity) {
    Preconditions.checkNotNull(minSeverity);
    return doHasProblems(minSeverity);
  }

  /**
   * Stops at the first problem that meets the threshold instead of building a filtered list, and
   * returns false for an empty problem list.
   */
  private boolean doHasProblems(@Nullable BuildProblem.Severity minSeverity) {
    if (minSeverity == null) {
      return !problems.isEmpty();
    }

    for (BuildProblem problem : this.problems) {
      if (problem.getSeverity().ordinal() >= minSeverity.ordinal()) {
        return true;
      }
    }

    return false;
  }
}
