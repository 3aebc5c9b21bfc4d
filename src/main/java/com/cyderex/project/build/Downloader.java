/*
 * Fetches a single URL over HTTP, either saving the response body to a file or reading an
 * attachment file name from the headers. Both operations go through useClient, which builds a new
 * client for each call with fixed timeouts, no cookies and an optional proxy. It runs the request
 * in a callback, wraps any failure in a BuildException that names the URL, and closes the client
 * afterwards.
 */
package com.cyderex.project.build;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class Downloader {

	private final URL url;
	private final HttpHost proxy;
	private final Credentials proxyCredentials;
	
	public static Downloader fromUrl(URL url, HttpHost proxy, Credentials proxyCredentials) {
		return new Downloader(url, proxy, proxyCredentials);
	}

	private Downloader(URL url, HttpHost proxy, Credentials proxyCredentials) {
		this.url = url;
		this.proxy = proxy;
		this.proxyCredentials = proxyCredentials;
	}

	public void toFile(final File file) throws BuildException {
		// Parent directories are created first so the FileOutputStream can open; an existing file
		// is overwritten.
		file.getParentFile().mkdirs();
		useClient(new HttpClientCallback<Void>() {
			@Override
			public Void execute(HttpClient httpClient) throws IOException {
				HttpGet httpGet = new HttpGet(url.toString());
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// With no entity, nothing is written and no file is created.
				if (entity != null) {
					Closer closer = Closer.create();
					try {
						ByteStreams.copy(closer.register(entity.getContent()),
								closer.register(new FileOutputStream(file)));
					} catch (Throwable e) {
						// Aborting releases the connection without reading the rest of the body;
						// the error is then rethrown through the Closer, which closes both streams
						// in finally.
						httpGet.abort();
						throw closer.rethrow(e);
					} finally {
						closer.close();
					}
				}
				return null;
			}
		});
	}

	@Nullable
	public String probeFileName() throws BuildException {
		return useClient(new HttpClientCallback<String>() {
			@Override
			public String execute(HttpClient httpClient) throws IOException {
				HttpGet httpGet = new HttpGet(url.toString());
				HttpResponse response = httpClient.execute(httpGet);
				Header[] headers = response.getHeaders("Content-Disposition");
				// Only a single Content-Disposition header is read; for 'attachment;
				// filename=app.zip' the group is 'app.zip', and any quotes around the name are
				// kept. A missing, repeated or non-matching header gives null.
				if (headers.length == 1) {
					Matcher m = ATTACHMENT_DISPOSITION_PATTERN.matcher(headers[0].getValue());
					if (m.matches()) {
						return m.group(1);
					}
				}
				return null;
			}
		});
	}

	/**
	 * matches() needs the whole header value to fit, and the match is case-sensitive.
	 */
	private static final Pattern ATTACHMENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename=(.+)");
	
	private <T> T useClient(HttpClientCallback<T> callback) throws BuildException {
		CloseableHttpClient httpClient = null;
		try {
			// The connect timeout is 30 seconds and the socket read timeout is 60 seconds.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(30000)
					.setSocketTimeout(60000)
					.build();
			HttpClientBuilder builder = HttpClientBuilder.create()
					.disableCookieManagement()
					.setDefaultRequestConfig(requestConfig);
			if (proxy != null) {
				builder = builder.setProxy(proxy);
				if (proxyCredentials != null) {
					// The credentials are scoped to the proxy host, so they are offered only to
					// the proxy.
					AuthScope authScope = new AuthScope(proxy);
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(authScope, proxyCredentials);
					builder = builder.setDefaultCredentialsProvider(credsProvider);
				}
			}

			httpClient = builder.build();
			return callback.execute(httpClient);
		} catch (Throwable t) {
			throw new BuildException("Unable to access resource from URL '" + url + "'", t);
		} finally {
			if (httpClient != null) {
				try {
					httpClient.close();
				} catch (Exception e) {
					// ignore here
				}
			}
		}
	}

	private interface HttpClientCallback<T> {
		T execute(HttpClient httpClient) throws Exception;
	}
}
