// Stand-in for the Azure Mobile Services client library (com.microsoft.windowsazure.mobileservices):
// invokeApi makes a real HTTP call to <appUrl>api/<name> on a worker thread and answers on the main thread.
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.MalformedURLException;
import java.util.List;

public class MobileServiceClient {
	private final HttpUrl appUrl;
	private final OkHttpClient client = new OkHttpClient();
	private final Handler mainHandler;

	public MobileServiceClient(String appUrl, Context context) throws MalformedURLException {
		this.appUrl = HttpUrl.parse(appUrl.endsWith("/") ? appUrl : appUrl + "/");
		if (this.appUrl == null) {
			throw new MalformedURLException(appUrl);
		}
		this.mainHandler = new Handler(context.getMainLooper());
	}

	public void invokeApi(final String apiName, final JsonElement body, final String httpMethod,
			final List<Pair<String, String>> parameters, final ApiJsonOperationCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonElement result = null;
				Exception error = null;
				ServiceFilterResponse response = null;
				try {
					HttpUrl.Builder url = appUrl.resolve("api/" + apiName).newBuilder();
					if (parameters != null) {
						for (Pair<String, String> p : parameters) {
							url.addQueryParameter(p.first, p.second);
						}
					}
					RequestBody requestBody = body == null ? null
							: RequestBody.create(MediaType.parse("application/json"), body.toString());
					Response r = client.newCall(new Request.Builder().url(url.build())
							.method(httpMethod, requestBody).build()).execute();
					String content = r.body().string();
					response = new ServiceFilterResponse(r.code(), content);
					// A non-2xx status reaches the callback as a plain Exception holding the code
					// and body, unlike the library, which raises a MobileServiceException.
					if (!r.isSuccessful()) {
						throw new Exception("HTTP " + r.code() + " " + content);
					}
					result = content.trim().isEmpty() ? null : new JsonParser().parse(content);
				} catch (Exception e) {
					error = e;
				}
				final JsonElement fResult = result;
				final Exception fError = error;
				final ServiceFilterResponse fResponse = response;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(fResult, fError, fResponse);
					}
				});
			}
		}).start();
	}
}
