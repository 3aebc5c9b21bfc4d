package com.cyderex.generator.mobile;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the CydeRex mobile generator plug-in (not served): the identity and settings of the
 * app that the {@link Generator} writes into config.xml and www/app.json.
 */
public class AppConfig {

	String id;
	String name;
	String version;
	String author;
	boolean logEnabled;
	boolean sourceDeployed;
	int logMaxArgLength = 256;
	String accountManagerPackageName;
	String notificationSenderId;
	String accountManagerSharingTeamId;
	String accountManagerSharingGroupId;
	boolean targetingEmulator;
	List<String> targetPlatforms = Collections.emptyList();
	Set<String> targetDeviceKinds = Collections.emptySet();
	Iterable<String> extraAllowedSources = Collections.emptyList();

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public void setSourceDeployed(boolean sourceDeployed) {
		this.sourceDeployed = sourceDeployed;
	}

	public void setLogMaxArgLength(int logMaxArgLength) {
		this.logMaxArgLength = logMaxArgLength;
	}

	public void setAccountManagerPackageName(String accountManagerPackageName) {
		this.accountManagerPackageName = accountManagerPackageName;
	}

	public void setNotificationSenderId(String notificationSenderId) {
		this.notificationSenderId = notificationSenderId;
	}

	public void setAccountManagerSharingTeamId(String accountManagerSharingTeamId) {
		this.accountManagerSharingTeamId = accountManagerSharingTeamId;
	}

	public void setAccountManagerSharingGroupId(String accountManagerSharingGroupId) {
		this.accountManagerSharingGroupId = accountManagerSharingGroupId;
	}

	public void setTargetingEmulator(boolean targetingEmulator) {
		this.targetingEmulator = targetingEmulator;
	}

	public void setTargetPlatforms(List<String> targetPlatforms) {
		this.targetPlatforms = targetPlatforms;
	}

	public void setTargetDeviceKinds(Set<String> targetDeviceKinds) {
		this.targetDeviceKinds = targetDeviceKinds;
	}

	public void setExtraAllowedSources(Iterable<String> extraAllowedSources) {
		this.extraAllowedSources = extraAllowedSources;
	}
}
