/*
 * Sends form-encoded POST requests through one lazily built, shared Apache HttpClient and returns
 * the response body as text, or null on a non-200 status or any error. post turns the map into
 * UTF-8 form pairs, resolves the target through toUri, which swaps in Config.server when it is
 * set, and executes the request on the client from getHttpClient. getProfileUrl builds the profile
 * request URL for the production or test host from FMAgent's partner, bundle and version.
 */
package cn.lorreren.android.http;

import cn.lorreren.android.FMAgent;
import cn.lorreren.android.support.Config;
import cn.lorreren.android.support.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class HttpHelper {
	/**
	 * Created on the first getHttpClient call and reused afterwards; that method's synchronization
	 * guards it.
	 */
	private static HttpClient httpClient = null;

	/**
	 * Keys and values must be Strings: a non-String, a null map or any other failure is caught by
	 * the outer handler and gives null.
	 */
	public static final String post(String url, Map params) {

		try {
			HttpPost httpPost = new HttpPost(toUri(url));
			ArrayList pairs = new ArrayList();
			Iterator keys = params.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				pairs.add(new BasicNameValuePair(key, (String) params.get(key)));
			}
			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8, so {"a":"1 2"} is
			// sent as a=1+2.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = getHttpClient().execute(httpPost);

			InputStream is = null;
			InputStreamReader isr = null;
			try {
				// Any status other than 200, including other 2xx codes, aborts the request and
				// returns null.
				if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
					httpPost.abort();
					return null;
				}
				HttpEntity entity = response.getEntity();

				is = entity.getContent();
				// Decodes with the platform default charset, not any charset the response
				// declares.
				isr = new InputStreamReader(is);

				StringBuilder stringBuilder = new StringBuilder();
				// Reads in 64-char chunks until read returns -1; returning from inside the loop
				// still runs the finally block, which closes the streams and consumes the entity.
				char[] array = new char[64];
				while (true) {
					int i = isr.read(array);
					if (i == -1) {
						return stringBuilder.toString();
					}
					stringBuilder.append(array, 0, i);
				}
			} catch (Exception e) {
				// After a read failure the request is aborted and control falls through to the
				// final return null.
				httpPost.abort();
				Logger.d("HttpHelper", "网络连接失败！");
				if (Logger.debug) {
					e.printStackTrace();
				}
			} finally {
				if (is != null) {
					is.close();
				}

				if (isr != null) {
					isr.close();
				}
				// Consuming the entity releases the connection back to the pooled manager for the
				// next request.
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			Logger.d("HttpHelper", "post请求执行失败！");
			if (Logger.debug) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Values are appended without URL encoding.
	 */
	public static String getProfileUrl(boolean isProduction) {
		if (isProduction)
			return "https://api.example/android/profile.json?partner=" + FMAgent.partner
					+ "&bundle=" + FMAgent.bundle
					+ "&version=" + FMAgent.getVersion();
		return "https://api-test.example/android/profile.json?partner=" + FMAgent.partner
				+ "&bundle=" + FMAgent.bundle
				+ "&version=" + FMAgent.getVersion();
	}

	private static URI toUri(String url) {
		URL parsedUrl = null;
		URI uri = null;
		try {
			if (Config.server != null) url = url.replaceFirst("^https?://[^/]+", Config.server);
			parsedUrl = new URL(url);
			uri = parsedUrl.toURI();
		} catch (MalformedURLException e) {
			Logger.d("HttpHelper", "URL转化失败1！");
			if (Logger.debug)
				e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.d("HttpHelper", "URL转化失败2！");
			if (Logger.debug)
				e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. If configuration throws,
	 * a plain default client is returned without being stored, so the next call tries again.
	 */
	private static synchronized HttpClient getHttpClient() {

		if (httpClient == null) {
			try {
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				HttpProtocolParams.setUseExpectContinue(params, true);

				// Allows up to 100 pooled connections; waiting for one gives up after 5000 ms.
				ConnManagerParams.setMaxTotalConnections(params, 100);
				ConnManagerParams.setTimeout(params, 5000L);

				// Both the connect timeout and the socket read timeout are 5 seconds.
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				HttpConnectionParams.setSoTimeout(params, 5000);

				SchemeRegistry schemeRegistry = new SchemeRegistry();

				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

				// A thread-safe manager lets concurrent post calls share this one client.
				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

				httpClient = new DefaultHttpClient(cm, params);

				// Setting the default proxy to the NO_HOST marker makes requests connect directly.
				HttpHost noProxy = new HttpHost(ConnRouteParams.NO_HOST);
				httpClient.getParams().setParameter("http.route.default-proxy", noProxy);
			} catch (Exception e) {
				Logger.d("HttpHelper", "ttpClient配置异常！");
				if (Logger.debug) {
					e.printStackTrace();
				}
				return new DefaultHttpClient();
			}
		}
		return httpClient;
	}
}
