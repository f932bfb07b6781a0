/*
 * Handles only ACTION_REGISTER, on the IntentService worker thread: it makes sure a GCM
 * registration ID exists, then posts it with the app name as a form to the portal's push/register
 * endpoint. Every failure is only logged; the portal's status code is logged and the response body
 * closed.
 */
package de.rennemex.mlfbase.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.GCMIntentService;
import de.rennemex.mlfbase.utility.Logger;

/**
 * Meldet das Gerät bei GCM an und teilt die Registrierungs-ID dem Portal mit (POST push/register).
 */
public class GooglePushMobilePortalMobileService extends IntentService {
	public static final String ACTION_REGISTER = "de.rennemex.actions.REGISTER_TO_GCM_AND_MOBILEPORTAL";

	public GooglePushMobilePortalMobileService() {
		super("GooglePushMobilePortalMobileService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_REGISTER.equals(intent.getAction())) {
			return;
		}
		// Registers only when no ID is stored yet. GCM registration finishes asynchronously, so
		// right after a first register call the ID read below can still be empty; then a warning
		// is logged and nothing reaches the portal in this run.
		if (GCMRegistrar.getRegistrationId(this).isEmpty()) {
			GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
		}
		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.isEmpty()) {
			Logger.LogWarning("GooglePushMobilePortalMobileService: keine Registrierungs-ID");
			return;
		}

		try {
			Response response = new OkHttpClient().newCall(new Request.Builder().url(App.PortalUrl + "push/register")
					.post(new FormEncodingBuilder().add("regId", regId).add("app", App.getInstance().AppName).build()).build()).execute();
			Logger.Log("GooglePushMobilePortalMobileService: Portal antwortet " + response.code());
			// The body content is not needed; closing it releases the connection.
			response.body().close();
		} catch (Exception e) {
			Logger.LogError("GooglePushMobilePortalMobileService: " + e.getMessage());
		}
	}
}
