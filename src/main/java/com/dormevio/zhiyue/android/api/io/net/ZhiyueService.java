/*
 * Sends the API's HTTP requests through one pooled Apache HttpClient and returns each response
 * body as a string. get puts name/value pairs in the query string, post sends them as a UTF-8
 * form, and upload sends a file as raw bytes. All three resolve the path with ZhiyueUrl.api and go
 * through execute, which adds the userId and appId headers when set and turns any non-200 status
 * or I/O error into HttpException. The nested TlsSocketFactory builds HTTPS connections, and
 * setting the id fields changes the headers of every later request from this instance.
 */
package com.dormevio.zhiyue.android.api.io.net;

import android.net.Uri;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ZhiyueService {

	/**
	 * Connect timeout of 10 seconds and read timeout of 30 seconds; http uses plain sockets and
	 * https uses the nested factory.
	 */
	private final CloseableHttpClient client = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", new TlsSocketFactory())
					.build()))
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).build())
			.build();
	private final MetaParser metaParser = new MetaParser();
	/**
	 * Null until set, and the header is left out while it is null.
	 */
	private String userId;
	private String appId;

	public MetaParser getMetaParser() {
		return metaParser;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** the app's id, sent with every call: one backend serves many apps */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOrderDeliveryJson(String itemId) throws HttpException {
		return get("order/delivery", "itemId", itemId);
	}

	public String getAppPayJson() throws HttpException {
		return get("app/pay");
	}

	public String upload(String path, File file) throws HttpException {
		HttpPost post = new HttpPost(ZhiyueUrl.api(path));
		post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
		return execute(post);
	}

	public String get(String path, String... params) throws HttpException {
		Uri.Builder builder = Uri.parse(ZhiyueUrl.api(path)).buildUpon();
		// Walks the params in pairs. A trailing name with no value is ignored and a pair with a
		// null value is skipped, so ("a","1","b",null,"c") sends only a=1.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null)
				builder.appendQueryParameter(params[i], params[i + 1]);
		}
		return execute(new HttpGet(builder.build().toString()));
	}

	public String post(String path, String... params) throws HttpException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null)
				pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		HttpPost post = new HttpPost(ZhiyueUrl.api(path));
		// UTF-8 encoding keeps non-ASCII values intact in the form body.
		post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		return execute(post);
	}

	private String execute(HttpUriRequest request) throws HttpException {
		if (userId != null)
			request.setHeader("userId", userId);
		if (appId != null)
			request.setHeader("appId", appId);
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				// The body is read before the status check so that an error response includes it
				// in the exception message, as in "404 " followed by the body.
				String body = EntityUtils.toString(response.getEntity(), Consts.UTF_8);
				int status = response.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK)
					throw new HttpException(status + " " + body);
				return body;
			} finally {
				// Closing in finally releases the connection back to the pool on both success and
				// failure.
				response.close();
			}
		} catch (IOException e) {
			// I/O failures, including socket timeouts, are wrapped so that callers handle a single
			// exception type.
			throw new HttpException(e.toString(), e);
		}
	}

	/** TLS through the platform's socket factory and host name check (httpclient's own SSL classes clash with Android's). */
	static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			// An unconnected plain socket; connectSocket adds the TLS layer later.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			// Reuses the socket supplied by the pool when there is one.
			Socket plain = socket != null ? socket : createSocket(context);
			if (local != null)
				plain.bind(local);
			// timeout is in milliseconds, and 0 waits without limit.
			plain.connect(remote, timeout);
			return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket beneath
			// it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target,
					port, true);
			// The handshake is forced here so that the session exists before the host name check.
			ssl.startHandshake();
			// Checks the certificate against the host name with the platform's default verifier; a
			// mismatch throws SSLPeerUnverifiedException and no socket is returned.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession()))
				throw new SSLPeerUnverifiedException(target);
			return ssl;
		}
	}
}
