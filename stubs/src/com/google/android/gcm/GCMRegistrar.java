// Stand-in for the GCM client library (com.google.android.gcm): registration without a push server. The id is
// made and kept on the device and announced with the c2dm REGISTRATION broadcast, as GCM would answer.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		String id = "stand-in-" + UUID.randomUUID();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", id).commit();
		Intent answer = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		answer.setPackage(context.getPackageName());
		answer.putExtra("registration_id", id);
		context.sendBroadcast(answer);
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}
}
