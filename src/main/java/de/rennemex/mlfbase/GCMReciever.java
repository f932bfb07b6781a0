/*
 * Tells the library receiver to hand GCM intents to GCMIntentService by class name.
 */
package de.rennemex.mlfbase;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReciever extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}
