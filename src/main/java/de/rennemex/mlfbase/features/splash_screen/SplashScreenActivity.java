package de.rennemex.mlfbase.features.splash_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ConfigLoadAzureFailedEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteAzureEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteEvent;
import de.rennemex.mlfbase.bus.events.NetworkStateChangedEvent;
import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.service.GooglePushMobilePortalMobileService;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.service.PEInitService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.Date;

/**
 * Shows the splash layout, starts PEInitService and waits for config events on the Otto bus. It
 * then opens the dashboard or, when nothing is cached, shows a retry dialog. Events reach it only
 * between onResume and onPause.
 */
public class SplashScreenActivity extends Activity {
    /**
     * Captured when the instance is created, not in onCreate. It is forwarded to the dashboard as
     * the "StartTime" extra.
     */
    Long timeOfStart = System.currentTimeMillis();
	Intent initServiceIntent;
	Intent dashboardIntent;
	/**
	 * Null means no error dialog is pending. A non-null value blocks a second timer from being
	 * scheduled.
	 */
	CountDownTimer showDialogTimer = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dashboardIntent = new Intent(this, DashboardActivity.class);
		setContentView(R.layout.activity_splash_screen);
		// Registered until destroyed, so a result posted while the splash is paused still opens
		// the dashboard.
		BusProvider.getInstance().register(this);
		initServiceIntent = new Intent(SplashScreenActivity.this, PEInitService.class);
		initServiceIntent.putExtra("priority", 1);

		//The Service is called with the action based on connectivity state.
		if (NetworkStateUtil.isOnline(SplashScreenActivity.this)) {
			initServiceIntent.setAction("de.rennemex.actions.ACTION_INITAPP");
		} else {
			initServiceIntent.setAction("de.rennemex.actions.INITAPPFROMCACHE");
		}

		Logger.Log("Service: Calling startService() ACTION_INITAPP from onStart() (SPLASH)");
		// The retry button later sets this same extra again on the same intent.
		initServiceIntent.putExtra(PEInitService.LOAD_DATA_AFTER_CONFIG,"True");
		this.startService(initServiceIntent);
	}

    /**
     * Stops the service launched when the activity started. If the device is offline,
     * the service is started again with the action that initialises the app from the cache.
     * @param event the event containing whether we currently have connectivity to the internet or not.
     */
	@Subscribe
	public void connectivityChanged(NetworkStateChangedEvent event){
		// Stops the service on every connectivity change and starts it again: from the cache
		// when offline, online otherwise.
		stopService(initServiceIntent);

		if(!event.isOnline){
			//No internet connection (anymore): initialise from the cache.
			initServiceIntent.setAction("de.rennemex.actions.INITAPPFROMCACHE");
			Logger.Log("Service: Calling startService() ACTION_INITAPPFROMCACHE from onStart() (SPLASH)");
			startService(initServiceIntent);
		} else {
			initServiceIntent.setAction("de.rennemex.actions.ACTION_INITAPP");
			startService(initServiceIntent);
		}


	}

	/**
	 * Leaves the bus and cancels the timer in case it is still active
	 */
	@Override
	protected void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();

		// Prevents onFinish from building a dialog for a destroyed activity.
		if (showDialogTimer!=null){
			showDialogTimer.cancel();
		}
	}
	/**
	 * starts the dashboard or, if loading failed and nothing is cached, shows an error dialog after a delay
     */
    @Subscribe
	public void configLoadCompleteListener(ConfigLoadedCompleteEvent event){
		Logger.LogWarning("configLoadCompleteListener");
		if (event.error == false)
		{
            // Reads the flag before this event's kiosk decision in the runnable below. So the
            // first load still registers and forwards show_dialog unless kiosk mode was set
            // earlier.
            if(!App.getInstance().kioskModeActive) {
                //Call for Registration to Google Cloud Messaging:
                if (NetworkStateUtil.isOnline(SplashScreenActivity.this)) {
                    // A local intent, so initServiceIntent keeps addressing PEInitService.
                    Intent gcmIntent = new Intent(this, GooglePushMobilePortalMobileService.class);
                    gcmIntent.putExtra("priority", 1);
                    gcmIntent.setAction("de.rennemex.actions.REGISTER_TO_GCM_AND_MOBILEPORTAL");
                    this.startService(gcmIntent);
                }

                //Add the dialog info from the notification message as an extra to the intent which will start the dashboard
                boolean showDialog = getIntent().getBooleanExtra("show_dialog", false);
                if(showDialog) {
                    Logger.Log("SplashScreenActivity: onNewIntent from notification");
                    dashboardIntent.putExtra("show_dialog", true);
                }
                else {
                    Logger.Log("SplashScreenActivity: onNewIntent not from notification");
                }
            }

			//Kiosk mode (fullscreen) depends on the settings KioskModeVisible and KioskModeDefaultValue
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    // A successful load discards any pending error dialog.
                    if (showDialogTimer!=null){
                        showDialogTimer.cancel();
                    }
					// Kiosk turns on when the setting is hidden and the default is true. When it
					// is visible, the saved preference wins; the default applies only when
					// none is saved. Nothing here ever resets kioskModeActive or UseKiosk to false.
					if (!PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible")) {
						// wenn nicht sichtbar, muss default definiert sein !!
						if (PEConfigReader.getModule(Feature.Settings).getBool("KioskModeDefaultValue")) {
							App.getInstance().kioskModeActive = true;
							PEConfigReader.getInstance(false).UseKiosk = true;
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					} else {
						// Ist sichtbar, also gespeicherte Einstellung prüfen, sonst Default verwenden
						boolean kioskModePref = App.preferences.getBoolean(App.KioskEnabledKey,
								false);
						if (kioskModePref) {
							App.getInstance().kioskModeActive = true;
							PEConfigReader.getInstance(false).UseKiosk = true;
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} else {
							if (!App.preferences.contains(App.KioskEnabledKey) && PEConfigReader.getModule(Feature.Settings).getBool("KioskModeDefaultValue")) {
								App.getInstance().kioskModeActive = true;
								PEConfigReader.getInstance(false).UseKiosk = true;
								SplashScreenActivity.this.getWindow().addFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
						}
					}
				}
			});


			dashboardIntent.putExtra("StartTime", timeOfStart);
			Logger.LogDebug("ACK Starting dashboard");

			//store the global timestamp
			SharedPreferences settings = this.getSharedPreferences(App.PREF_UNIQUE_ID, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("global_timestamp", String.valueOf(new Date().getTime()));
			editor.commit();

			// The splash finishes, so Back leaves the dashboard and no second success starts another.
			startActivity(dashboardIntent);
			finish();
		}
		else {
			Logger.LogDebug("ACK Error");
            // A cached app start lets the dashboard open even though loading failed.
            if(FilePersister.getInstance().readString("CACHE_APPSTART") == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showDialogTimer == null) {
                            // The dialog appears 5000 ms after the error. The 1000 ms ticks do
                            // nothing.
                            showDialogTimer = new CountDownTimer(5000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
                                    builder.setMessage("Der Server konnte nicht erreicht werden. " +
                                            "Bitte stellen Sie sicher, dass eine Verbindung per Mobilfunk oder WLAN besteht " +
                                            "und versuchen Sie es noch einmal.");
                                    // Dismissing with Back clears the finished timer, so a later
                                    // error schedules another dialog.
                                    builder.setCancelable(true);
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            showDialogTimer = null;
                                        }
                                    });
                                    builder.setPositiveButton("Erneut versuchen",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //Retry initialising the app online.
                                                    Logger.Log("Service: Calling startService() ACTION_INITAPP from connectivityChanged");
                                                    initServiceIntent.setAction("de.rennemex.actions.ACTION_INITAPP");
                                                    initServiceIntent.putExtra(PEInitService.LOAD_DATA_AFTER_CONFIG, "True");
                                                    SplashScreenActivity.this.startService(initServiceIntent);

                                                    dialog.cancel();
                                                    // Resetting to null lets a later failed retry
                                                    // schedule a new dialog.
                                                    showDialogTimer.cancel();
                                                    showDialogTimer = null;
                                                }
                                            });
                                    builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            SplashScreenActivity.this.finish();
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    if (alert != null) {
                                        alert.show();
                                    }

                                }
                            }.start();
                        }
                    }
                });
            }
            else {
                dashboardIntent.putExtra("StartTime", timeOfStart);
                startActivity(dashboardIntent);
                finish();
            }
		}
	}

	@Subscribe
	public void configLoadedFromAzure(ConfigLoadedCompleteAzureEvent event){
		Intent dataServiceIntent = new Intent(this, PEDataService.class);
		dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_ALL_DATA");
		this.startService(dataServiceIntent);

		// Reuses the success path with a synthetic event whose error flag is false.
		configLoadCompleteListener(new ConfigLoadedCompleteEvent(false, true));
	}

	/**
	 * Falls back to initialising the app from the mobile portal
	 */
	@Subscribe
	public void azureFailed(ConfigLoadAzureFailedEvent event){
		// Unlike onCreate, this intent carries neither the priority nor the LOAD_DATA_AFTER_CONFIG
		// extra.
		Intent initAppIntent = new Intent(this, PEInitService.class);
		initAppIntent.setAction("de.rennemex.actions.INITAPPFROMMOBILEPORTAL");
		this.startService(initAppIntent);
	}

}
