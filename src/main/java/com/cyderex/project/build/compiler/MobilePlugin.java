package com.cyderex.project.build.compiler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

/**
 * A {@code MobilePlugin} is a Cordova plug-in used when building the
 * compilation package application.
 */
public class MobilePlugin
{
	private final String id;
	private final File dir;
	private final Map<String, String> variables;

	/**
	 * Creates a new {@code MobilePlugin}
	 * 
	 * @param id the mobile plug-in id
	 * @param dir the file of the plug-in
	 */
	public MobilePlugin(String id, File dir)
	{
		this(id, dir, ImmutableMap.<String, String> of());
	}

	/**
	 * Creates a new {@code MobilePlugin}
	 * 
	 * @param id the mobile plug-in id
	 * @param dir the file of the plug-in
	 * @param variables the mobile plug-in variables
	 */
	public MobilePlugin(String id, File dir, Map<String, String> variables)
	{
		this.id = Preconditions.checkNotNull(id);
		this.dir = Preconditions.checkNotNull(dir);
		// Variables are copied into an immutable map; null keys or values are rejected.
		this.variables = ImmutableMap.copyOf(variables);
	}

	/**
	 * Gets the mobile plug-in id
	 * 
	 * @return the mobile plug-in id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Gets the file of  the plug-in
	 * 
	 * @return the file of  the plug-in
	 */
	public File getDir()
	{
		return dir;
	}

	/**
	 * Gets the mobile app plug-in variables
	 * 
	 * @return the mobile app plug-in variables
	 */
	public Map<String, String> getVariables()
	{
		return variables;
	}

	@Override
	public String toString()
	{
		// Prints as id[dir].
		return new StringBuilder().append(id).append(
				"[").append(dir).append("]").toString();
	}
}
