package com.cyderex.project.build.compiler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.cyderex.project.build.configuration.MobilePlatform;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A {@code MobileEngine} is a target runtime for a mobile platform and its
 * corresponding version and configuration.
 */
public class MobileEngine
{

	private final MobilePlatform platform;
	@Nullable
	private final String platformVersion;
	private final Map<String, String> preferences;

	/**
	 * Creates a new {@code MobileEngine}
	 * 
	 * @param platform the mobile platform
	 */
	public MobileEngine(MobilePlatform platform)
	{
		this.platform = Preconditions.checkNotNull(platform);
		// Only this constructor leaves the version null, and toString then prints "null" after the
		// @.
		this.platformVersion = null;
		this.preferences = ImmutableMap.<String, String> of();
	}

	/**
	 * Creates a new {@code MobileEngine}
	 * 
	 * @param platform the mobile platform
	 * @param platformVersion the cordova plug-in version
	 */
	public MobileEngine(MobilePlatform platform, String platformVersion)
	{
		this(platform, platformVersion, ImmutableMap.<String, String> of());
	}

	/**
	 * Creates a new {@code MobileEngine}
	 * 
	 * @param platform the mobile platform
	 * @param platformVersion the cordova plug-in version
	 * @param preferences the mobile engine preferences
	 */
	public MobileEngine(MobilePlatform platform, String platformVersion, Map<String, String> preferences)
	{
		this.platform = Preconditions.checkNotNull(platform);
		this.platformVersion = Preconditions.checkNotNull(platformVersion);
		// The preferences are copied into an immutable map, so later changes to the caller's map
		// are not seen; null keys or values are rejected.
		this.preferences = ImmutableMap.copyOf(preferences);
	}

	/**
	 * Gets the mobile platform
	 * 
	 * @return the mobile platform
	 */
	public MobilePlatform getPlatform()
	{
		return platform;
	}

	/**
	 * Gets the platform cordova plug-in version
	 * 
	 * @return the platform cordova plug-in version
	 */
	@Nullable
	public String getPlatformVersion()
	{
		return platformVersion;
	}

	/**
	 * Gets the mobile engine preferences
	 * 
	 * @return the mobile engine preferences
	 */
	public Map<String, String> getPreferences()
	{
		return preferences;
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append(platform.toString()).append(
				"@").append(platformVersion).toString();
	}
}
