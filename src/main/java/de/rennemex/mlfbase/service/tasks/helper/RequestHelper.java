/*
 * Runs blocking GET requests through one shared OkHttpClient with a 10 s connect and a 20 s read
 * timeout. I/O errors are logged with the URL and turned into null; HTTP error statuses come back
 * as normal responses, so callers have to check isSuccessful themselves.
 */
package de.rennemex.mlfbase.service.tasks.helper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.rennemex.mlfbase.utility.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Synchrone HTTP-Anfragen (nicht im UI-Thread aufrufen).
 */
public class RequestHelper {
	private static final RequestHelper instance = new RequestHelper();
	private final OkHttpClient client = new OkHttpClient();

	private RequestHelper() {
		client.setConnectTimeout(10, TimeUnit.SECONDS);
		client.setReadTimeout(20, TimeUnit.SECONDS);
	}

	public static RequestHelper getInstance() {
		return instance;
	}

	/**
	 * @return die Antwort oder null, wenn der Server nicht erreichbar war
	 */
	public Response getResponseFromUrl(String url) {
		try {
			// execute blocks the calling thread until the response headers arrive or a timeout
			// fires; the caller reads and closes the body.
			return client.newCall(new Request.Builder().url(url).build()).execute();
		} catch (IOException e) {
			Logger.LogError("RequestHelper: " + url + " " + e.getMessage());
			return null;
		}
	}
}
