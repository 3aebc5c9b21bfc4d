/*
 * Runs a mobile app build on a remote service for Android or iOS; the constructor rejects other
 * platforms and unsupported versions. build asks the service for git credentials, commits the app
 * build directory into a local repository and force-pushes it over SSH. It then starts the remote
 * build and polls until the final status. Every HTTP call goes through post, which opens a fresh
 * client each time and applies any configured HTTPS or SOCKS proxy. The job id is kept in a field
 * and cleared on failure, and the outcome is a Result with a download URL, the wait time and the
 * service's messages.
 */
package com.cyderex.project.build.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.cyderex.commons.base.Strings2;
import com.cyderex.project.build.BuildEnvironment;
import com.cyderex.project.build.BuildException;
import com.cyderex.project.build.BuildMode;
import com.cyderex.project.build.BuildMonitor;
import com.cyderex.project.build.LicenseInfo;
import com.cyderex.project.build.compiler.MobileEngine;
import com.cyderex.project.build.configuration.MobilePlatform;
import com.cyderex.project.build.tool.BuildProblem;
import com.cyderex.project.build.tool.BuildProblem.Severity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.provider.filetransfer.util.JREProxyHelper;
import org.eclipse.ecf.provider.filetransfer.util.ProxySetupHelper;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;

public class CloudMobileBuilder {
	/**
	 * This is the only version the constructor accepts, and every build request sends it.
	 */
	private static final String PHONEGAP_VERSION = "7.1.1";
	private static final String ANDROID_PLATFORM_VERSION = "7.0.0";
	/**
	 * Holds the strings "19" through "26", which are compared as text with the engine's SDK
	 * preferences.
	 */
	private static final Set<String> ANDROID_TARGET_VERSIONS = buildStringRange(19, 26);
	private static final String IOS_PLATFORM_VERSION = "4.5.4";
	/**
	 * Polling stops on this status; any status that is neither this one nor in
	 * INTERMEDIATE_STATUSES fails the build.
	 */
	private static final String FINAL_STATUS = "Completed";
	private static final String[] INTERMEDIATE_STATUSES = new String[] {"Enqueued", "Building"};

	private final MobilePlatform platform;
	private final String projectName;
	private final File appBuildDir;
	private final BuildEnvironment env;
	private final BuildMode buildMode;

	/**
	 * Set by build from the service reply and reset to null whenever build throws.
	 */
	private String jobId;

	static {
		// This sets the JSch default for every session in the JVM, so an SSH host whose key is not
		// already recorded is rejected.
		JSch.setConfig("StrictHostKeyChecking", "yes");
	}

	/**
	 * Instantiates a new cloud builder
	 * 
	 * @param projectName  the CydeRex project name
	 * @param phonegapVersion  the PhoneGap version, {@code null} for default
	 * @param engine  the MobileEngine to be built
	 * @param appBuildDir  the build directory for the PhoneGap project
	 * @throws IllegalArgumentException if the engine's mobile platform is not supported
	 */
	public CloudMobileBuilder(String projectName, @Nullable String phonegapVersion, MobileEngine engine,
			File appBuildDir, BuildMode buildMode, BuildEnvironment env) throws BuildException {
		this.platform = engine.getPlatform();
		// Only Android and iOS pass, and the later platform switches treat every other value as
		// unreachable.
		Preconditions.checkArgument(this.platform == MobilePlatform.ANDROID || this.platform == MobilePlatform.IOS, 
				"Platform not supported for cloud builds");
		this.projectName = projectName;
		this.appBuildDir = appBuildDir;
		this.buildMode = buildMode;
		this.env = env;
		// Both checks throw BuildException, so any builder that is constructed has passed every
		// version check.
		checkPhonegapCompatibility(phonegapVersion);
		checkEngineCompatibility(engine);
	}

	/**
	 * Checks the PhoneGap compatibility with the requested version
	 * 
	 * @param phonegapVersion  the PhoneGap version string, {@code null} for default
	 * @throws BuildException if the versions are not compatible
	 */
	private static void checkPhonegapCompatibility(@Nullable String phonegapVersion) throws BuildException {
		// only one version is supported
		if (!StringUtils.isBlank(phonegapVersion) && !PHONEGAP_VERSION.equals(phonegapVersion)) {
			// A blank or null version means the default and passes; "7.1.1" passes, and any other
			// non-blank value ends here.
			throw new BuildException("Cloud build does not support PhoneGap " + phonegapVersion);
		}
	}

	/**
	 * Checks the CydeRex engine compatibility with the target app
	 * 
	 * @param engine  the Cyderex engine 
	 * @throws BuildException if the versions are not compatible
	 */
	private static void checkEngineCompatibility(MobileEngine engine) throws BuildException {
		// check engine versions
		switch (engine.getPlatform()) {
			case ANDROID:
				String version = engine.getPlatformVersion();
				// A null platform version means the default and is accepted.
				if (version != null && !ANDROID_PLATFORM_VERSION.equals(version)) {
					throw new BuildException("Cloud build does not support Android platform " + version);
				}
				String minSdkVersion = engine.getPreferences().get("android-minSdkVersion");
				// API levels are compared as strings, so "19" passes while "019" or "27" is
				// rejected.
				if (!StringUtils.isBlank(minSdkVersion) && !ANDROID_TARGET_VERSIONS.contains(minSdkVersion)) {
					throw new BuildException("Cloud build does not support Android API level " + minSdkVersion);
				}
				String targetSdkVersion = engine.getPreferences().get("android-targetSdkVersion");
				if (!StringUtils.isBlank(targetSdkVersion) && !ANDROID_TARGET_VERSIONS.contains(targetSdkVersion)) {
					throw new BuildException("Cloud build does not support Android API level " + targetSdkVersion);
				}
				break;
			case IOS:
				version = engine.getPlatformVersion();
				if (version != null && !IOS_PLATFORM_VERSION.equals(version)) {
					throw new BuildException("Cloud build does not support iOS platform " + version);
				}
				break;
			case WINDOWS:
				// This case cannot be reached after the constructor's platform check.
				throw new AssertionError("Unsupported platform");
			default:
				throw new AssertionError("Unknown platform");
		}
	}
	
	/**
	 * Builds a set of strings that represents a range of integers
	 * 
	 * @param min  the integer range minimum
	 * @param max  the integer range maximum
	 * @return  a set of strings that represents a range of integers from {@code min} to {@code max}
	 */
	private static Set<String> buildStringRange(int min, int max) {
		ImmutableSet.Builder<String> set = ImmutableSet.builder();
		// With min 19 and max 26 the loop adds eight strings; a min greater than max yields an
		// empty set.
		for (int i=min; i<=max; i++) {
			set.add(Integer.toString(i));
		}
		return set.build();
	}

	private String getBuilderHost() {
		String defaultHost;
		switch (this.platform) {
			case ANDROID:
				defaultHost = "build.mobilecloud.example";
				break;
			case IOS:
				defaultHost = "ibuild.mobilecloud.example";
				break;
			default:
				throw new AssertionError("Unknown platform");
		}
		// A system property whose name ends with the platform can replace the default host.
		return Strings2.defaultIfEmpty(System.getProperty("cyderex.build.host." + this.platform), defaultHost);
	}

	private String getBuilderUrl() {
		// The port defaults to 443 unless a matching platform-specific system property supplies
		// another.
		return "https://" + getBuilderHost() + ":" 
				+ Strings2.defaultIfEmpty(System.getProperty("cyderex.build.port." + this.platform), "443");
	}

	/**
	 * Performs the actual cloud build
	 * 
	 * @param monitor  the build monitor
	 * @return  the build results 
	 */
	@Nullable
	public Result build(BuildMonitor monitor) throws BuildException {
		try {
			// Of the 50 work units, this method reports 40, in three steps of 10, 20 and 10.
			monitor.beginWork("Building mobile application on cloud...", 50);

			// retrieve git access data
			HttpResult accessResponse = post("access", createBuildRequest());
			monitor.worked(10);
			// The access reply must hold a git object with username, password, port and project,
			// which fillAndPushGitRepo reads; if the object is absent, a message is built from the
			// reply.
			ObjectNode git = (ObjectNode) accessResponse.getJson().get("git");
			if (git == null) {
				StringBuilder msg = new StringBuilder();
				if (accessResponse.getJson().has("result")) {
					String result = accessResponse.getJson().get("result").asText();
					// An authentication error is reported as bad credentials, and any other result
					// text is quoted as a server error.
					if ("Authentication error".equalsIgnoreCase(result)) {
						msg.append("Invalid credentials [username, password, serial]");
					} else {
						msg.append("Server error (").append(result).append(')');
					}
				} else {
					msg.append("Server error ").append(accessResponse.getJson());
				}
				throw new BuildException(msg.toString());
			}

			// send app to cloud, creating and initializing a git repository
			File gitDir = initGitRepo();
			monitor.log("Uploading to cloud service...");
			// Initialising, committing and pushing all finish before the build request below is
			// sent.
			fillAndPushGitRepo(gitDir, git);
			monitor.worked(20);

			// Cancellation is checked only between steps, so a running request or push is not
			// interrupted.
			if (monitor.isCanceled()) {
				return null;
			}

			// The same body with credentials is sent again, this time to start the build.
			HttpResult response = post("build", createBuildRequest());
			monitor.worked(10);
			// path() gives a missing node instead of null, so a reply without jobId yields an
			// empty string, which the blank check below catches.
			jobId = response.getJson().path("jobId").asText();
			if (response.getStatusCode() != HttpStatus.SC_OK) {
				throw new BuildException("Unable to start build (resultCode:"+response.getStatusCode()+")");
			} else if (Strings2.isBlank(jobId)) {
				throw new BuildException("The remote build has returned no job identifier");
			}

			if (monitor.isCanceled()) {
				return null;
			}

			long waitStartTime = System.currentTimeMillis();
			// Up to 180 polls at 5000 ms intervals gives about 900 seconds of waiting plus request
			// time before giving up.
			ObjectNode status = waitForStatus(jobId, 180, 5000, FINAL_STATUS,  monitor, INTERMEDIATE_STATUSES);
			// waitForStatus returns null on cancellation, so this check must come before status is
			// used.
			if (monitor.isCanceled()) {
				return null;
			}

			// This measures only the polling phase, not the upload or the earlier requests.
			long waitDuration = System.currentTimeMillis() - waitStartTime;
			Result result;
			if (status.has("result") && status.get("result").asBoolean()) {
				monitor.log("Build completed");
				// Drops a default port suffix, so ":443" at the end is removed while ":8443"
				// stays, because the colon must come directly before 80 or 443.
				String baseUrl = getBuilderUrl().replaceFirst(":(80|443)$", "");
				URL url = new URL(baseUrl + '/' + String.format("build.result?jobId=%s", jobId));
				result = new Result(url, waitDuration);
			} else {
				// A missing or false result still returns a Result with a null URL, so callers
				// learn of the failure from url rather than from an exception.
				result = new Result(null, waitDuration);
			}

			// Each message needs level and message fields; a level other than info, warning or
			// error goes to the catch below and fails the build.
			JsonNode msgs = status.get("messages");
			boolean hasMessages = msgs!=null && ((ArrayNode)msgs).size()>0;
			if (hasMessages) {
				for (Iterator<JsonNode> i=((ArrayNode)msgs).iterator(); i.hasNext(); ) {
					JsonNode m=i.next();
					Severity severity;
					String level=m.get("level").asText();
					if ("info".equalsIgnoreCase(level)) {
						severity=Severity.INFO;
					} else if ("warning".equalsIgnoreCase(level)) {
						severity=Severity.WARNING;
					} else if ("error".equalsIgnoreCase(level)) {
						severity=Severity.ERROR;
					} else {
						throw new RuntimeException("Unexpected level: "+level);
					}
					result.addProblem(new BuildProblem(m.get("message").asText(), severity));
				}
				return result;
			} else {
				return result;
			}
		} catch (Throwable t) {
			// Any failure, including one in the message loop after a job id was read, leaves jobId
			// null.
			jobId=null;
			// Every throwable is wrapped, so callers only ever see BuildException.
			throw new BuildException("An error occurred performing mobile cloud build",t);
		}
	}

	private File initGitRepo() throws Throwable {
		// Initialising in the build directory puts the .git folder there; the reopened repository
		// is closed at once, so only the folder's location is returned.
		File gitDir = new File(appBuildDir, ".git");
		Git.init().setDirectory(appBuildDir).call().close();
		Repository repo = new FileRepositoryBuilder()
				.setGitDir(gitDir)
				.readEnvironment()
				.build();
		repo.close();
		return gitDir;
	}

	private void fillAndPushGitRepo(File gitDir, ObjectNode gitObj) throws Throwable {
		Repository repo = new FileRepositoryBuilder()
				.setGitDir(gitDir)
				.readEnvironment()
				.build();
		Git git = new Git(repo);
		// Every file in the build directory is staged before a single commit.
		git.add().addFilepattern(".").call();
		git.commit()
		.setMessage("Ready to upload to CydeRex Mobile Builder")
		.call();
		String gitUsername=gitObj.get("username").asText();
		String gitPassword=gitObj.get("password").asText();
		int gitPort=gitObj.get("port").asInt();
		String gitProject=gitObj.get("project").asText();
		// The credentials, port and project come from the access reply, and the host is the same
		// one used for HTTP requests.
		String gitUrl = String.format("ssh://%s:%s@%s:%d/%s", gitUsername, gitPassword, getBuilderHost(), gitPort, gitProject);
		JREProxyHelper jreProxyHelper = null;
		// A SOCKS proxy set in the environment replaces the JVM-wide SSH session factory;
		// otherwise a JRE proxy may be installed from system settings and disposed of after the
		// push.
		if (env.getSocksProxy()!=null) {
			SshSessionFactory.setInstance(new ProxiedSshSessionFactory());
		} else {
			jreProxyHelper = setupProxy(gitUrl);
		}
		try {
			// Forcing lets the push replace the remote history regardless of what it holds.
			git.push().setForce(true).setRemote(gitUrl).call();
		} finally {
			// This runs even when the push fails, so the repository and any temporary proxy are
			// released.
			repo.close();
			if (jreProxyHelper != null) {
				jreProxyHelper.dispose();
			}
		}
	}

	private ObjectNode waitForStatus(String jobId, int count, int delay, String finalStatus, BuildMonitor monitor,
			String ... intermediateStatuses) throws Throwable {
		monitor.log("Waiting for cloud build termination...");
		Set<String> intermediateSet=Sets.newHashSet(intermediateStatuses);
		String status=null;
		for (int i=0; i<count; i++) {
			if (monitor.isCanceled()) {
				return null;
			}
			// Sleeping before each request means even a fast build costs at least one delay.
			Thread.sleep(delay);
			// An IOException on a poll is ignored, and the attempt still counts toward the limit.
			try {
				HttpResult statusResponse=post("build.status", createStatusRequest(jobId));
				status=statusResponse.getJson().get("status").asText();
				if (finalStatus.equals(status)) {
					return statusResponse.getJson();
				} else if (!intermediateSet.contains(status)) {
					throw new BuildException("Unexpected status: "+status);
				}
			} catch (IOException e) {
				// ignore
			}
		}
		// status holds the last value seen, or null if every poll failed; with 180 polls of 5000
		// ms the message reads 900.0 seconds.
		throw new BuildException("Status still "+status+" after "+(count*delay/1000.0)+" seconds");
	}

	/**
	 * This body carries the license username, password and serial, and is used for both the access
	 * call and the build call.
	 */
	private ObjectNode createBuildRequest() {
		LicenseInfo licenseInfo = env.getLicenseInfo();
		ObjectNode body=JsonNodeFactory.instance.objectNode();
		body.put("username", licenseInfo.getUsername());
		body.put("password", licenseInfo.getPassword());
		body.put("toolSerial", licenseInfo.getSerial());
		body.put("project", projectName);
		// The mode is sent as its enum constant name in lower case.
		body.put("mode", buildMode.name().toLowerCase());
		body.put("phoneGapVersion", PHONEGAP_VERSION);
		// The platform version sent here is the same one the constructor checked against.
		switch (this.platform) {
			case ANDROID:
				body.put("phoneGapPlatformVersion", ANDROID_PLATFORM_VERSION);
				break;
			case IOS:
				body.put("phoneGapPlatformVersion", IOS_PLATFORM_VERSION);
				break;
			case WINDOWS:
				assert false : "Unsupported platform";
			default:
				assert false : "Unknown platform";
		}
		body.put("toolEdition", licenseInfo.getEdition());
		body.put("toolVersion", licenseInfo.getVersion());
		body.put("toolBuildId", licenseInfo.getBuildId());
		return body;
	}

	/**
	 * Status polls send only the job id and the tool version data, without credentials.
	 */
	private ObjectNode createStatusRequest(String jobId) {
		LicenseInfo licenseInfo = env.getLicenseInfo();
		ObjectNode body=JsonNodeFactory.instance.objectNode();
		body.put("jobId", jobId);
		body.put("toolVersion", licenseInfo.getVersion());
		body.put("toolBuildId", licenseInfo.getBuildId());
		return body;
	}

	private HttpResult post(String path, Object body) throws IOException {
		JREProxyHelper jreProxyHelper = null;
		// A fresh client is made for each call and closed in finally; HttpResult reads the whole
		// body before that, so the result stays usable after close.
		CloseableHttpClient httpClient = createClient();
		try {
			// A SOCKS proxy found for this URL is installed only for the duration of the request.
			jreProxyHelper = setupProxy(getBuilderUrl() + "/" + path);
			HttpPost request=new HttpPost(getBuilderUrl() + "/" + path);
			// ObjectNode.toString yields the JSON text, and the header marks it as JSON.
			request.setEntity(new StringEntity(body.toString()));
			request.addHeader("Content-Type", "application/json");

			HttpResponse response=httpClient.execute(request);
			return new HttpResult(response);
		} finally {
			httpClient.close();
			if (jreProxyHelper != null) {
				jreProxyHelper.dispose();
			}
		}
	}

	private CloseableHttpClient createClient() {
		// Connection attempts give up after 30 seconds, and reads that receive no data give up
		// after 60 seconds.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(30 * 1000)
				.setSocketTimeout(60 * 1000)
				.build();
		HttpClientBuilder builder = HttpClientBuilder.create()
				.disableCookieManagement()
				.setDefaultRequestConfig(requestConfig);
		// An HTTPS proxy from the environment is used for every request, with credentials scoped
		// to that proxy only when they are supplied.
		if (env.getHttpsProxy()!=null) {
			builder = builder.setProxy(env.getHttpsProxy());

			if (env.getHttpsProxyCredentials() != null) {
				AuthScope authScope = new AuthScope(env.getHttpsProxy());
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(authScope, env.getHttpsProxyCredentials());
				builder = builder.setDefaultCredentialsProvider(credsProvider);
			}
		}
		return builder
				.build();
	}

	private static JREProxyHelper setupProxy(String url) {
		try {
			JREProxyHelper jreProxyHelper = null;
			Proxy proxy = null;
			try {
				// The first lookup uses a SOCKS form of the URL; an error there is ignored and the
				// plain URL is tried below.
				proxy = ProxySetupHelper.getProxy("SOCKS://" + Strings2.substringAfterLast(url, "://"));
			} catch (Throwable t) {
				// ignore
			}

			if (proxy == null) {
				proxy = ProxySetupHelper.getProxy(new URL(url).toExternalForm());
			}

			// Only a SOCKS proxy is installed; any other kind, or any failure below, returns null
			// and the request goes out without a JRE proxy.
			if (proxy != null && proxy.getType().equals(Proxy.Type.SOCKS)) {
				jreProxyHelper = new JREProxyHelper();
				jreProxyHelper.setupProxy(proxy);
			}
			return jreProxyHelper;
		} catch (Throwable t) {
			return null;
		}
	}

	private final class ProxiedSshSessionFactory extends JschConfigSessionFactory {
		protected void configure(OpenSshConfig.Host hc, Session session) {
			// The push installs this factory only when a SOCKS proxy is set; each SSH session is
			// routed through that proxy, with a user and password added when credentials exist.
			ProxySOCKS5 proxy=new ProxySOCKS5(env.getSocksProxy().getHostName(), env.getSocksProxy().getPort());
			if (env.getSocksProxyCredentials()!=null) {
				proxy.setUserPasswd(
						env.getSocksProxyCredentials().getUserPrincipal().getName(),
						env.getSocksProxyCredentials().getPassword());
			}
			session.setProxy(proxy);
		}
	}

	static class HttpResult {
		private byte[] content;
		private ContentType contentType;
		private int statusCode;

		HttpResult(HttpResponse response) throws IOException {
			// The whole entity is copied into memory here, so the client can be closed right after
			// construction.
			this.content = EntityUtils.toByteArray(response.getEntity());
			this.contentType = ContentType.getOrDefault(response.getEntity());
			this.statusCode = response.getStatusLine().getStatusCode();
		}

		ObjectNode getJson() throws BuildException {
			try {
				// The body is parsed on every call and must be a JSON object; an array, a scalar
				// or invalid JSON becomes a BuildException that quotes the raw body.
				return (ObjectNode) new ObjectMapper().readTree(content);
			} catch (Throwable e) {
				throw new BuildException("Unable to parse json response\n"
						+"----------------------------"+new String(content)+"----------------------------");
			}
		}

		int getStatusCode() {
			return statusCode;
		}

		@Override public String toString() {
			return new String(content, contentType.getCharset());
		}
	}

	/**
	 * The cloud build result
	 */
	public static class Result {
		/**
		 * the URL holding the build result, {@code null} if the build failed
		 */
		public final URL url;
		/**
		 * the cloud build duration in milliseconds
		 */
		public final long buildDuration;

		/**
		 * the list of encountered build problems
		 */
		private final List<BuildProblem> problems = Lists.newArrayList();

		/**
		 * Instantiates a new cloud build result
		 * 
		 * @param url  the URL containing the build result, {@code null} if the build failed
		 * @param buildDuration  the build duration in milliseconds
		 */
		private Result(@Nullable URL url, long buildDuration) {
			this.url = url;
			this.buildDuration = buildDuration;
		}


		/**
		 * Adds a build problem to the report
		 * 
		 * @param problem  the problem to add
		 */
		private void addProblem(BuildProblem problem) {
			// A null problem is rejected here instead of surfacing later in the list.
			Preconditions.checkNotNull(problem);
			problems.add(problem);
		}

		/**
		 * Gets the list of all build problems
		 * 
		 * @return  the list of all build problems 
		 */
		public Collection<BuildProblem> getProblems() {
			// Callers get a read-only view that still reflects any later additions.
			return Collections.unmodifiableList(problems);
		}
	}
}
