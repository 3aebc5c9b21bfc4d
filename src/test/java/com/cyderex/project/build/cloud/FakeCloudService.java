/*
 * Runs a local cloud build service for client tests. The constructor makes a self-signed key with
 * keytool, starts an SSH git server and an HTTPS server on free loopback ports, and sets the
 * system properties and JGit user home that lead the client to them. Each HTTPS request is added
 * to calls and answered by its path. access checks the serial and creates a bare repository for
 * the project, which the client then pushes to over SSH. build and build.status return fixed JSON,
 * and any other path returns the artifact. Tests change status, read calls and inspect pushes with
 * pushed, and close stops both servers.
 */
package com.cyderex.project.build.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.project.build.ExampleProject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.git.GitLocationResolver;
import org.apache.sshd.git.pack.GitPackCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.util.FS;

/**
 * A cloud build service for the tests, on this machine: HTTPS for access, build, build.status and
 * build.result, and an SSH git server that receives the app. The client trusts its certificate
 * through javax.net.ssl.trustStore, its SSH host key through known_hosts, and finds it through
 * cyderex.build.host/port.PLATFORM.
 */
public final class FakeCloudService implements AutoCloseable {

	/**
	 * The only tool serial that access accepts; any other gets an authentication error answer.
	 */
	public static final String SERIAL = "XXXX-VALID";
	/**
	 * Body returned for build.result, and for any path that is not access, build or build.status.
	 */
	public static final String ARTIFACT = "the built app";

	/** the build.status answer, with the build's outcome and messages */
	public volatile String status = "{\"status\":\"Completed\",\"result\":true,\"messages\":["
			+ "{\"level\":\"info\",\"message\":\"Build queued\"},"
			+ "{\"level\":\"warning\",\"message\":\"Deprecated API\"},"
			+ "{\"level\":\"error\",\"message\":\"Icon missing\"}]}";
	/**
	 * Written from the HTTPS server's thread and read by the test thread, hence a copy-on-write
	 * list.
	 */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Bare repositories, one per project name that access has seen; the SSH server resolves every
	 * git path under this folder.
	 */
	public final File repositories;
	private final HttpsServer https;
	private final SshServer ssh;
	/**
	 * User home JGit had before construction, put back by close.
	 */
	private final File previousHome;

	public FakeCloudService(File workDir) throws Exception {
		File keyStore = new File(workDir, "cloud.p12");
		// The PKCS12 store holds the server key and also serves as the client's trust store below.
		// The subject alternative name localhost lets the host name check pass. Output is
		// discarded, so the exit code is the only sign of failure.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "cloud",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keyStore, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source make SSLContext use its defaults.
		ssl.init(keyManagers.getKeyManagers(), null, null);

		repositories = new File(workDir, "repositories");
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("localhost");
		// Port 0 takes a free port; the real one is read back with getPort for known_hosts and the
		// access answer.
		ssh.setPort(0);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(workDir, "host.key").toPath()));
		// Accepts only the git/pw pair, the same credentials that the access answer hands to the
		// client.
		ssh.setPasswordAuthenticator((username, password, session) -> "git".equals(username) && "pw".equals(password));
		ssh.setCommandFactory(new GitPackCommandFactory()
				.withGitLocationResolver(GitLocationResolver.constantPath(repositories.toPath())));
		ssh.start();
		// the client checks the host key against known_hosts of the user home that JGit reads
		File home = new File(workDir, "home");
		// A non-default port needs the bracketed form, e.g. "[localhost]:40123 ssh-rsa AAAA...".
		ExampleProject.write(new File(home, ".ssh/known_hosts"), "[localhost]:" + ssh.getPort() + " "
				+ PublicKeyEntry.toString(ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
		previousHome = FS.DETECTED.userHome();
		FS.DETECTED.setUserHome(home);
		// Drops any session factory set before, so JGit uses its default one.
		SshSessionFactory.setInstance(null);

		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::answer);
		https.start();

		// Only ANDROID and IOS are pointed at this server.
		for (String platform : new String[] { "ANDROID", "IOS" }) {
			System.setProperty("cyderex.build.host." + platform, "localhost");
			System.setProperty("cyderex.build.port." + platform, Integer.toString(https.getAddress().getPort()));
		}
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	private void answer(HttpExchange exchange) throws IOException {
		// Removes the leading slash, so "/build.status" becomes "build.status".
		String call = exchange.getRequestURI().getPath().substring(1);
		calls.add(call);
		// build.result is answered without reading its body; every other call must carry JSON, or
		// readTree throws.
		JsonNode request = call.equals("build.result") ? null : new ObjectMapper().readTree(exchange.getRequestBody());
		String answer;
		if (call.equals("access")) {
			// A wrong serial still gets status 200, with the error in the result field.
			if (!SERIAL.equals(request.get("toolSerial").asText())) {
				answer = "{\"result\":\"Authentication error\"}";
			} else {
				String project = request.get("project").asText();
				try {
					Git.init().setBare(true).setDirectory(new File(repositories, project)).call().close();
				} catch (GitAPIException e) {
					throw new IOException(e);
				}
				ObjectNode git = new ObjectMapper().createObjectNode();
				// Gives {"git":{"username":"git","password":"pw","port":<SSH
				// port>,"project":<project>}}.
				git.putObject("git").put("username", "git").put("password", "pw")
						.put("port", ssh.getPort()).put("project", project);
				answer = git.toString();
			}
		} else if (call.equals("build")) {
			answer = "{\"jobId\":\"job-1\"}";
		} else if (call.equals("build.status")) {
			answer = status;
		} else {
			// The client takes the file name Shop.apk from this header, whatever the platform.
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=Shop.apk");
			answer = ARTIFACT;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		// The length is in UTF-8 bytes, not characters.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * A work tree of what the project's build pushed.
	 */
	public File pushed(String project, File dir) throws Exception {
		// Clones the bare repository straight from disk through a file URI, not over SSH; dir must
		// be absent or empty.
		Git.cloneRepository().setURI(new File(repositories, project).toURI().toString()).setDirectory(dir).call().close();
		return dir;
	}

	@Override
	public void close() throws IOException {
		// Stops without waiting for open exchanges.
		https.stop(0);
		ssh.stop(true);
		FS.DETECTED.setUserHome(previousHome);
		for (String platform : new String[] { "ANDROID", "IOS" }) {
			System.clearProperty("cyderex.build.host." + platform);
			System.clearProperty("cyderex.build.port." + platform);
		}
	}
}
