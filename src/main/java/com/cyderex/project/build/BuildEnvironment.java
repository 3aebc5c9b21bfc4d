package com.cyderex.project.build;

import com.google.common.base.StandardSystemProperty;
import com.cyderex.commons.base.ImmutablePair;

import java.io.File;
import java.util.Collection;

import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;

/**
 * Represents the environment used to execute the build.
 *
 */
public class BuildEnvironment {

    private final BuildPlatform buildPlatform;
    private final File outputDir;
    private final File nodejsDir;
    private final LicenseInfo licenseInfo;
    private final HttpHost httpsProxy;
    private final Credentials httpsProxyCredentials;
    private final HttpHost socksProxy;
    private final Credentials socksProxyCredentials;

    /**
     * Create a new {@link BuildEnvironment}.
     *
     * @param buildPlatform           the {@link BuildPlatform} to use for the build.
     * @param outputDir               the directory where generators should save the projects.
     * @param serial                  the CydeRex serial to test the building
     * @param credentials             the CydeRex credentials
     * @param httpsProxy              a HTTP proxy to use
     * @param httpsProxyCredentials   the credentials for the HTTP proxy
     * @param socksProxy              a SOCKS proxy to use
     * @param socksProxyCredentials   the credentials for the SOCKS proxy
     */
    public BuildEnvironment(BuildPlatform buildPlatform, File outputDir, String serial,
                            ImmutablePair<String, String> credentials,
                            HttpHost httpsProxy, Credentials httpsProxyCredentials,
                            HttpHost socksProxy, Credentials socksProxyCredentials) throws BuildException {
        super();

        // Only the platform and output dir are required; serial, credentials, proxies and proxy
        // credentials may all be null.
        if (buildPlatform == null) {
            throw new IllegalArgumentException("Invalid null buildPlatform");
        } else if (outputDir == null) {
            throw new IllegalArgumentException("Invalid null outputDir");
        }

        this.buildPlatform = buildPlatform;
        this.outputDir = outputDir;
        // Built before the proxy fields are set, so a BuildException from reading version or
        // edition aborts construction; serial and credentials may be null.
        this.licenseInfo = LicenseInfo.createNew(buildPlatform)
                .serial(serial).credentials(credentials)
                .build();
        this.httpsProxy = httpsProxy;
        this.httpsProxyCredentials = httpsProxyCredentials;
        this.socksProxy = socksProxy;
        this.socksProxyCredentials = socksProxyCredentials;

        // The "nodejsDir" system property, when set, overrides both install-layout guesses below;
        // its path is used as given and is not checked for existence.
        String customNodejs = System.getProperty("nodejsDir");
        if (customNodejs != null) {
            nodejsDir = new File(customNodejs);
        } else {
            // A "plugins" folder directly under the install dir marks the flat layout with Nodejs
            // beside it; otherwise Nodejs is looked up under a nested CydeRex folder.
            if (new File(buildPlatform.getInstallDir(), "plugins").exists()) {
                nodejsDir = new File(buildPlatform.getInstallDir(), "Nodejs");
            } else {
                nodejsDir = new File(buildPlatform.getInstallDir(), "CydeRex/Nodejs");
            }
        }

        // Either test flag set to "true" (any case) switches AWT to headless for the whole JVM;
        // this is a global side effect of constructing the environment.
        if ("true".equalsIgnoreCase(System.getProperty("tests.running")) ||
                "true".equalsIgnoreCase(System.getProperty("ui.tests.running"))) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Return the installation directory
     *
     * @return a {@link File}
     */
    public File getInstallDir() {
        return buildPlatform.getInstallDir();
    }

    /**
     * Return the output directory.
     *
     * @return a {@link File}
     */
    public File getOutputDir() {
        return outputDir;
    }

    /**
     * Return the CydeRex Project Build Plugin directory.
     *
     * @return a {@link File}
     */
    public File getBuildPluginDir() throws BuildException {
        return buildPlatform.getPlugin("com.cyderex.project.build");
    }

    /**
     * Return the Apache Ant plugin directory
     *
     * @return a {@link File}
     */
    public File getAntHome() throws BuildException {
        return buildPlatform.getPlugin("org.apache.ant");
    }

    /**
     * Return the CydeRex Mobile Generator plugin directory
     *
     * @return a {@link File}
     */
    public File getGeneratorMobilePluginDir() throws BuildException {
        return buildPlatform.getPlugin("com.cyderex.generator.mobile");
    }

    /**
     * Return the CydeRex UI plugin directory
     *
     * @return a {@link File}
     */
    public File getUIPluginDir() throws BuildException {
        return buildPlatform.getPlugin("com.cyderex.ide.ui");
    }

    /**
     * Return the CydeRex Mobile Libs runtime plugin directory.
     *
     * @return a {@link File}
     */
    public File getMobileLibsPluginDir() throws BuildException {
        return buildPlatform.getPlugin("com.cyderex.mobile.libs");
    }

    /**
     * Return the CydeRex Mobile runtime plugin directory.
     *
     * @return a {@link File}
     */
    public File getMobileRuntimePluginDir() throws BuildException {
        return buildPlatform.getPlugin("com.cyderex.mobile.runtime");
    }

    /**
     * Return the CydeRex Mobile MVC plugin directory.
     *
     * @return a {@link File}
     */
    public File getMobileMVCPluginDir() throws BuildException {
        return buildPlatform.getPlugin("com.cyderex.mobile.mvc");
    }

    /**
     * Return all the plugins installed in the CydeRex Platform installation corresponding to the specified {@link ProjectNature projectNature}.
     *
     * @param nature the nature of the project a plugin should "activate".
     * @return a {@link Collection} of {@link File}
     */
    public Collection<File> getPlugins(ProjectNature nature) throws BuildException {
        return buildPlatform.getPlugins(nature);
    }

    /**
     * Return the CydeRex Nodejs directory.
     *
     * @return a {@link File}
     */
    public File getNodejsDir() {
        return nodejsDir;
    }

    /**
     * Return the CydeRex Nodejs plugin directory.
     *
     * @return a {@link File} or null
     */
    public File getNodejsPluginDir() throws BuildException {
        // The id gets an OS-specific suffix, e.g. "com.cyderex.mobile.nodejs.linux.x86_64" on
        // Linux; the checks run in order, so the first matching name wins.
        String pluginId = "com.cyderex.mobile.nodejs.";

        // Lower-cased so the contains checks match names like "Windows 10" or "Mac OS X".
        String osName = StandardSystemProperty.OS_NAME.value().toLowerCase();
        if (osName.contains("linux")) {
            pluginId += "linux.x86_64";
        } else if (osName.contains("windows")) {
            pluginId += "win32.x86_64";
        } else if (osName.contains("mac os") || osName.contains("macos") || osName.contains("darwin")) {
            pluginId += "macosx";
        }
        // On an unrecognised OS the bare prefix ending in "." is looked up.
        return buildPlatform.getPlugin(pluginId);
    }

    public HttpHost getHttpsProxy() {
        return httpsProxy;
    }

    public Credentials getHttpsProxyCredentials() {
        return httpsProxyCredentials;
    }

    public HttpHost getSocksProxy() {
        return socksProxy;
    }

    public Credentials getSocksProxyCredentials() {
        return socksProxyCredentials;
    }
}
