/*
 * Talks to one fixed web site over HTTP and keeps a single cookie session across requests. The
 * constructor builds a shared HttpContext whose cookie store is seeded with one preset cookie. It
 * then calls createNewSession, which GETs the home page so the server's session cookies land in
 * that store. Each connect call POSTs form fields to the site's handler with the same context, so
 * those cookies go with it. Every request builds its own DefaultHttpClient and shuts it down
 * afterwards; only mHttpContext and mCookieStore carry state between calls.
 */
package com.evrolix.utility.indianrail.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;

public class HttpHelper {

	private static final boolean RAILYATRI = true;
	/**
	 * Shared by every request so cookies set by one response are sent on the next; a new
	 * HttpHelper starts a fresh session.
	 */
	private BasicHttpContext mHttpContext;
	private CookieStore mCookieStore;

	public HttpHelper() {
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();

		BasicClientCookie cookie = new BasicClientCookie("__gads",
				"ID=9146d90ee8a31033:T=1371566158:S=ALNI_MZjpVZDgjspy6xRucS9n7gAMcWtvQ");
		cookie.setDomain(".railyatri.in");
		cookie.setPath("/");
		// The preset cookie expires 15 minutes after this object is built; built at 10:00, it is
		// no longer sent from 10:15.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 15);
		cookie.setExpiryDate(cal.getTime());

		mCookieStore.addCookie(cookie);

		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		// The home-page GET runs inside the constructor, so creating an HttpHelper blocks on
		// network I/O.
		createNewSession();
	}

	/**
	 * Appends "\n" after every line read, so "\r\n" endings come back as "\n" and a non-empty body
	 * always ends in a newline. On a read error the text read so far is returned. Bytes are
	 * decoded with the platform default charset.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Fetches the home page only so the shared context picks up session cookies; the body is
	 * consumed unread. Returns false on any network error.
	 */
	public boolean createNewSession() {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient
				.getParams()
				.setParameter(
						CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.110 Safari/537.36");

		String server = null;
		if (RAILYATRI)
			server = "http://www.railyatri.in/";
		HttpGet httpget = new HttpGet(server);

		try {
			HttpResponse response = httpclient.execute(httpget, mHttpContext);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The body is drained without being read. True is returned only when a body
				// exists, so a response without one also yields false.
				entity.consumeContent();
				return true;
			}

		} catch (ClientProtocolException e) {
			Log.e("HH", "Error in CPE " + e.getMessage());
		} catch (IOException e) {
			Log.e("HH", "Error in IO " + e.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}

	public String connect(List<NameValuePair> nameValuePairs, String referer)
			throws UnsupportedEncodingException {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient
				.getParams()
				.setParameter(
						CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.110 Safari/537.36");

		String server = null;
		if (RAILYATRI)
			server = "http://www.railyatri.in/RailYatri.ashx";
		HttpPost httppost = new HttpPost(server);
		httppost.addHeader("Content-Type",
				"application/x-www-form-urlencoded");
		httppost.addHeader("Referer", referer);
		// Form encoding can throw UnsupportedEncodingException here, which reaches the caller
		// before any request is sent.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		try {
			HttpResponse response = httpclient.execute(httppost,
					mHttpContext);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				// The whole body comes back as text; null means the response had no body or a
				// protocol or I/O error was logged.
				String result = convertStreamToString(instream);
				instream.close();
				return result;
			}

		} catch (ClientProtocolException e) {
			Log.e("HH", "Error in CPE " + e.toString());
		} catch (IOException e) {
			Log.e("HH", "Error in IO " + e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * Sends the site's home page URL as the Referer.
	 */
	public String connect(List<NameValuePair> nameValuePairs)
			throws UnsupportedEncodingException {
		String server = null;
		if (RAILYATRI)
			server = "http://www.railyatri.in/";
		return connect(nameValuePairs, server);
	}

}
