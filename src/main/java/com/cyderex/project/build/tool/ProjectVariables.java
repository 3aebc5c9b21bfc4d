/*
 * Expands ${workspace_loc} and ${project_loc} placeholders in a string, using the project
 * directory supplied by an IResolutionContext. resolve passes the input through each entry in
 * VARIABLES in array order. Each entry replaces every occurrence of its token with a value
 * computed from the context. AbstractVariable supplies the token and the replacement loop, so a
 * new variable only has to implement getNewToken.
 */
package com.cyderex.project.build.tool;

import java.io.File;

public final class ProjectVariables {

  public static final IVariable[] VARIABLES = new IVariable[] { new AbstractVariable("workspace_loc",
      "Returns the absolute file system path of the workspace root. When an argument is specified, the absolute file system path of the resource identified by a workspace relative path is returned."){
    @Override
    String getNewToken(IResolutionContext context){
      // Takes the parent of the absolute project directory as the workspace root.
      return context.getProjectDir().getAbsoluteFile().getParent();
    }
  },
  new AbstractVariable("project_loc",
      "Returns the absolute file system path of a resource's project. The target resource is the selected resource when no argument is specified, or the resource identified by a workspace relative path."){
    @Override
    String getNewToken(IResolutionContext context){
      // Unlike workspace_loc, this path is not made absolute, so a relative project directory
      // yields a relative replacement.
      return context.getProjectDir().getPath();
    }
  }
  };

  /**
   * Each variable sees the output of the one before it, so the input is rewritten first for
   * workspace_loc and then for project_loc.
   */
  public static String resolve(String input, IResolutionContext context) {
    for (IVariable variable : VARIABLES)
      input = variable.resolve(input, context);
    return input;
  }

  public interface IVariable {

    public String getName();

    public String getValue();

    public String getDetails();

    public String resolve(String input, IResolutionContext context);

  }

  abstract static class AbstractVariable implements IVariable {

    public AbstractVariable(String name, String details) {
      this.name = name;
      // The two-argument form derives the token from the name, so "project_loc" matches
      // "${project_loc}"; the three-argument form uses the given value verbatim as the token.
      this.value = "${" + name + "}";
      this.details = details;
    }

    public AbstractVariable(String name, String value, String details) {
      this.name = name;
      this.value = value;
      this.details = details;
    }

    @Override
    public final String getName() {
      return this.name;
    }

    @Override
    public final String getValue() {
      return this.value;
    }

    @Override
    public final String getDetails() {
      return this.details;
    }

    @Override
    public String resolve(String input, IResolutionContext context) {
      String oldToken = getOldToken();
      // The replacement is computed once per call, even when the token does not occur in the
      // input.
      String newToken = getNewToken(context);
      int idx;
      String str = input;
      // Each pass replaces the first remaining occurrence and rescans from the start, so
      // "${project_loc}/a:${project_loc}/b" takes two passes.
      while ((idx = str.indexOf(oldToken)) >= 0) {
        str = str.substring(0, idx) + newToken + str.substring(idx + oldToken.length(), str.length());
      }
      return str;
    }

    /**
     * The token searched for is the stored value, so getValue reports exactly what resolve
     * matches.
     */
    String getOldToken() {
      return this.value;
    }

    abstract String getNewToken(IResolutionContext context);

    @Override
    public String toString() {
      return "Project variable " + this.name;
    }

    private final String name;

    private final String details;

    private final String value;
  }

  public interface IResolutionContext {

    File getProjectDir();

  }

  /**
   * Private so the class is never instantiated; it only holds static members.
   */
  private ProjectVariables() {

  }

}
