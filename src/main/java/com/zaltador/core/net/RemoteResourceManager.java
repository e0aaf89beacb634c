package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Posts to a remote resource through Apache HttpClient and hands back the response body. The
 * status of the last request stays in responseCode.
 */
public class RemoteResourceManager {

	public static final String AUTH_TOKEN_HEADER = "Authorization";

	protected String authToken;
	protected int responseCode;
	protected UserAgentRequestHandler userAgentHandler;
	private boolean gzipEncoding;

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * With true, asks the server for a gzip-encoded reply and unzips it.
	 */
	public void setGzipEncoding(boolean gzipEncoding) {
		this.gzipEncoding = gzipEncoding;
	}

	/**
	 * @throws IllegalAccessException when the server refuses authorization (401 or 403)
	 * @throws IOException when the request fails
	 */
	public byte[] getResponseBodyByPost(String url, byte[] body) throws IllegalAccessException, IOException {
		return post(url, new ByteArrayEntity(body));
	}

	protected byte[] post(String url, HttpEntity body) throws IllegalAccessException, IOException {
		// Plain http alone: HttpClient's SSL socket factory needs classes that Android's own old
		// org.apache.http.conn.ssl ones hide.
		HttpClientBuilder builder = HttpClientBuilder.create().disableContentCompression()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()));
		if (userAgentHandler != null) {
			builder.addInterceptorLast(userAgentHandler);
		}
		CloseableHttpClient client = builder.build();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(body);
			if (authToken != null) {
				post.setHeader(AUTH_TOKEN_HEADER, authToken);
			}
			if (gzipEncoding) {
				post.setHeader("Accept-Encoding", "gzip");
			}
			HttpResponse response = client.execute(post);
			responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == 401 || responseCode == 403) {
				throw new IllegalAccessException(response.getStatusLine().toString());
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return new byte[0];
			}
			if (gzipEncoding && entity.getContentEncoding() != null
					&& "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
				entity = new GzipDecompressingEntity(entity);
			}
			return EntityUtils.toByteArray(entity);
		} finally {
			client.close();
		}
	}
}
