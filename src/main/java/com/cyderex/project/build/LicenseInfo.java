/*
 * Immutable license details for a build: credentials, serial, and the platform's edition, version
 * and build id. The builder from createNew reads the edition and version from the platform at
 * once, then takes an optional serial and credentials; build checks the values and creates the
 * instance.
 */
package com.cyderex.project.build;

import com.cyderex.commons.base.ImmutablePair;

public class LicenseInfo {

	private final ImmutablePair<String,String> credentials;
	private final String serial;
	private final String edition;
	private final String version;
	private final String buildId;

	public static LicenseInfoBuilder createNew(BuildPlatform pluginResolver) throws BuildException {
		return new LicenseInfoBuilder(pluginResolver);
	}

	public static class LicenseInfoBuilder {

		private final String edition;
		private final String version;
		private final String buildId;

		private ImmutablePair<String, String> credentials;
		private String serial;

		/**
		 * Splits the platform version at its last dot: '8.2.0.1234' gives version '8.2.0' and
		 * build id '1234'. The version must contain a dot, since otherwise substring gets an end
		 * index of -1 and throws.
		 */
		LicenseInfoBuilder(BuildPlatform pluginResolver) throws BuildException {
			String version = pluginResolver.getVersion();
			int lastDotIndex = version.lastIndexOf(".");
			this.version = version.substring(0, lastDotIndex);
			this.buildId = version.substring(lastDotIndex +1);
			this.edition = pluginResolver.getEdition();
		}

		public LicenseInfoBuilder credentials(ImmutablePair<String, String> credentials) {
			this.credentials = credentials;
			return this;
		}

		public LicenseInfoBuilder serial(String serial) {
			this.serial = serial;
			return this;
		}

		public LicenseInfo build() {
			return new LicenseInfo(credentials, serial, edition, version, buildId);
		}
	}

	private LicenseInfo(ImmutablePair<String,String> credentials, String serial, String edition,
	                    String version, String buildId) {
		// A null edition from the platform shows up here, when build is called, as an
		// IllegalArgumentException.
		if (edition == null) {
			throw new IllegalArgumentException("Invalid null edition");
		} else if (version == null) {
			throw new IllegalArgumentException("Invalid null version");
		} else if (buildId == null) {
			throw new IllegalArgumentException("Invalid null buildId");
		}

		// Missing credentials fall back to a fixed anonymous pair, so getUsername and getPassword
		// never see a null pair.
		this.credentials = credentials != null ? credentials :
				                   ImmutablePair.of("ANONIMUS_USER", "ANONIMUS_PASSWORD");
		this.serial = serial;
		this.edition = edition;
		this.version = version;
		this.buildId = buildId;
	}

	public String getUsername() {
		return this.credentials.first;
	}

	public String getPassword() {
		return this.credentials.second;
	}

	public String getSerial() {
		return serial;
	}

	public String getEdition() {
		return edition;
	}

	public String getVersion() {
		return version;
	}

	public String getBuildId() {
		return buildId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("LicenseInfo{\n");
		sb.append("  username:").append(getUsername()).append('\n');
		// The password is replaced by asterisks; the other fields, including the serial, are
		// printed as stored.
		sb.append("  password:").append("******").append('\n');
		sb.append("  serial:").append(this.serial).append('\n');
		sb.append("  edition:").append(this.edition).append('\n');
		sb.append("  version:").append(this.version).append('\n');
		sb.append("  buildId:").append(this.buildId).append('\n');
		sb.append("}");
		return sb.toString();
	}
}
