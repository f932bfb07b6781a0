/*
 * Handles incoming GCM pushes. When the App module's PushEnabled flag is set, it first sweeps the
 * stored PushModel rows. It then posts a notification that opens SplashScreenActivity with
 * show_dialog, replaces the stored row for the message's feature, and broadcasts to
 * PushBroadcastReceiver. Messages of type PUSH_NOT_TYPE_MSG are saved already marked opened and
 * trigger a dashboard refresh. Plain vendor messages are saved unopened and trigger the push
 * dialog broadcast. Registration results and errors are only logged and reported.
 */
package de.rennemex.mlfbase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import de.rennotia.android.sdk.HonestlySDK;
import de.rennemex.mlfbase.bus.events.ShowPushDialogEvent;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Handed to the base class constructor as the sender id.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public ShowPushDialogEvent pushDialogEvent;

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{	
		Logger.Log("GCM: Message recieved");

		// With PushEnabled false the message is dropped: no notification is posted and the
		// database is not changed.
		if(PEConfigReader.getModule(Feature.App).getBool("PushEnabled")){
		Intent pushIntent = new Intent(context, SplashScreenActivity.class);
		pushIntent.putExtra("show_dialog", true);
		// Request code 0 and no flags mean that an existing PendingIntent matching this intent is
		// returned as it is.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, pushIntent, 0);
		
		PushModel pdm = new PushModel();
		PushModelDao pdao=App.getInstance().daoSession.getPushModelDao();
		
		// Check if push message is from Honestly
		HonestlySDK.HonestlyGCMMessage honestlyMsg = HonestlySDK.getHonestlyGCMMessage(intent);
		
		// re set status of all push messages
		for (PushModel pm : pdao.queryBuilder().list()) {
			
			// Sweep example: rows {null name}, {A, opened, marked} and {B, not opened} give: the
			// null row deleted, A deleted, and B updated to opened. Every row left after the sweep
			// is flagged opened.
			if(pm.getFeatureName()==null){
				pdao.delete(pm);
				continue;
			}
			
			if(pm.getDialogOpened()){
				if(pm.getModuleWithMarkOpened())
				{
					// a button for the module has been clicked, we don't need to store the dialog
					pdao.delete(pm);
				}
				else
				{
					// a button is not available and the dialog has opened already
					pm.setDialogOpened(true);
					pdao.update(pm);
				}
				
			}else{
				// the dialog has not opened for this push message yet
				pm.setDialogOpened(true);
				pdao.update(pm);
			}
		}
		
		
		// A type matching neither case adds no notification or row, though the sweep above has
		// already changed the table.
		switch (honestlyMsg.type) {
		case PUSH_NOT_TYPE_MSG: {
			// Push message from Honestly
			Logger.Log("GCM: Push message from Honestly");
			
			// Create Notification for Honestly push message
			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.appicon)
				.setContentTitle(honestlyMsg.title)
				.setContentIntent(pIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true)
				.setContentText(honestlyMsg.message);

			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Both branches use notification id 0, so each new push replaces the notification
			// still shown.
			mNotificationManager.notify(0, mBuilder.build());
			GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category, MLFGaIntStrings.RemoteNotification_Event_Action_MessageRecieved, honestlyMsg.title);
			
			//Store Honestly push message for Dialog
				pdm.setFeatureName("Honestly");
				pdm.setTitle(honestlyMsg.title);
				pdm.setMessage(honestlyMsg.message);
				pdm.setModuleWithMarkOpened(false);
				// Saved as already opened, unlike vendor messages, and followed by a dashboard
				// update rather than a dialog broadcast.
				pdm.setDialogOpened(true);
				pdm.setDateTimeReceived(System.currentTimeMillis());
				
				// Removing earlier rows with the same feature name keeps a single row per feature;
				// here the name is always the fixed one set above.
				for (PushModel pm : pdao.queryBuilder()
						.where(PushModelDao.Properties.FeatureName.eq(pdm.getFeatureName())).list()) {
					pdao.delete(pm);
				}
				pdao.insert(pdm); // add current message To DB
				
				//Intent for updated Dashboard		        	  
				Intent dashboardIntent = new Intent();
				dashboardIntent.setAction(PushBroadcastReceiver.ACTION_UPDATEDASHBOARD);
				dashboardIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Reaches the PushBroadcastReceiver registered by BaseActivity or
				// BaseFragmentActivity while one of them is started.
				sendBroadcast(dashboardIntent);
			
			break;
			}
		case NONE:{
			// Own push message
			Logger.Log("GCM: Vendor push message. Title: " + intent.getStringExtra("topTitle"));
			GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category, MLFGaIntStrings.RemoteNotification_Event_Action_MessageRecieved, intent.getStringExtra("topTitle"));
	        
			// Create Notification for own push message
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.appicon)
			        .setContentTitle(intent.getStringExtra("topTitle"))
			        .setContentIntent(pIntent)
			        .setPriority(NotificationCompat.PRIORITY_HIGH)
			        .setAutoCancel(true)
			        .setContentText(intent.getStringExtra("topMessage"));

			NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(0, mBuilder.build());
		           
			//Store own push message for Dialog		        	  
			
			pdm.setFeatureName(intent.getStringExtra("feature"));
			pdm.setTitle(intent.getStringExtra("topTitle"));
			pdm.setMessage(intent.getStringExtra("inAppMessage"));
			pdm.setModuleWithMarkOpened(false);
			pdm.setDialogOpened(false);
			pdm.setDateTimeReceived(System.currentTimeMillis());
			
			// In SQL, equality with null never matches, so a null name is selected with isNull
			// instead. Either way, the inserted row becomes the only one for its name. A
			// null-named row is then deleted by the next message's sweep.
			for(PushModel pm : pdao.queryBuilder().where(pdm.getFeatureName() == null ? PushModelDao.Properties.FeatureName.isNull() : PushModelDao.Properties.FeatureName.eq(pdm.getFeatureName())).list())
	        {	  pdao.delete(pm);}
			pdao.insert(pdm); //add current message To DB
			
			//Intent for Push Dialog		        	  
			Intent intentPushDialog = new Intent();
			intentPushDialog.setAction(PushBroadcastReceiver.ACTION_SHOWPUSHDIALOG);
			intentPushDialog.addCategory(Intent.CATEGORY_DEFAULT);
			// Only this branch asks for the push dialog; the stored row has DialogOpened false so
			// the dialog can find it.
			sendBroadcast(intentPushDialog);
			
			break;
			}
		}
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.LogError("GCM: Error in GCM -> " + errorId);
		// The event label is the device model and OS release joined by a space, not the error id.
		GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category, MLFGaIntStrings.RemoteNotification_Event_Action_RegistrationFailed, Build.MODEL + " " + Build.VERSION.RELEASE);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.Log("GCM: Registered to GCM");
		// Success is reported with an empty label; the registration id is not stored here.
		GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category, MLFGaIntStrings.RemoteNotification_Event_Action_RegistrationSucceeded, "");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.LogWarning("GCM: Unregistered from GCM");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Calls super first so the base class still handles the start intent.
		super.onStart(intent, startId);
		Logger.Log("GCM: Starting GCM IntentService");
	}
}
