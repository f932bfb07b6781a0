/*
 * Loads the app configuration at startup and reports the outcome on the event bus. ACTION_INITAPP
 * goes to the Azure cache service when a client exists and the cache is enabled, otherwise to the
 * mobile portal, as INITAPPFROMMOBILEPORTAL does; INITAPPFROMCACHE and every portal failure fall
 * back to the last stored config. Downloaded text is written through FilePersister under
 * CACHE_CONFIG and CACHE_APPSTART, and PEConfigReader.getInstance(true) is called after the writes
 * and before the event. A portal load can go on to start PEDataService for all module data.
 */
package de.rennemex.mlfbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.squareup.okhttp.Response;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ConfigLoadAzureFailedEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteAzureEvent;
import de.rennemex.mlfbase.bus.events.ConfigLoadedCompleteEvent;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.ArrayList;

/**
 * Lädt Config und App-Startdaten vom Portal in den FilePersister (oder nimmt sie aus dem Cache) und meldet das Ergebnis
 * mit ConfigLoadedCompleteEvent.
 */
public class PEInitService extends IntentService {
	/**
	 * The download of all module data starts only when this extra is exactly the string "True".
	 */
	public static final String LOAD_DATA_AFTER_CONFIG = "LOAD_DATA_AFTER_CONFIG";

	public PEInitService() {
		super("PEInitService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Logger.Log("PEInitService: " + action);
		if ("de.rennemex.actions.INITAPPFROMCACHE".equals(action)) {
			initFromCache();
		} else if ("de.rennemex.actions.ACTION_INITAPP".equals(action) && azureCacheEnabled()) {
			initFromAzureCache();
		} else if ("de.rennemex.actions.ACTION_INITAPP".equals(action)
				|| "de.rennemex.actions.INITAPPFROMMOBILEPORTAL".equals(action)) {
			initFromMobilePortal(intent);
		}
	}

	private void initFromMobilePortal(Intent intent) {
		String query = "?app=" + App.getInstance().AppName;
		String config = fetch(App.PortalUrl + "config" + query);
		// App start data is fetched only when the config arrived; if either is missing nothing is
		// written, so a half-downloaded pair never replaces the stored files.
		String appStart = config == null ? null : fetch(App.PortalUrl + "appstart" + query);
		if (config == null || appStart == null) {
			initFromCache();
			return;
		}
		FilePersister.getInstance().writeString("CACHE_CONFIG", config);
		FilePersister.getInstance().writeString("CACHE_APPSTART", appStart);
		PEConfigReader.getInstance(true);
		// The first flag is false whenever a stored config exists, here and in initFromCache; only
		// an empty cache sets it to true.
		BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, false));

		// "True".equals is null-safe: a missing extra, or "true" in lower case, starts no
		// download.
		if ("True".equals(intent.getStringExtra(LOAD_DATA_AFTER_CONFIG))) {
			Intent dataIntent = new Intent(this, PEDataService.class);
			dataIntent.setAction("de.rennemex.actions.ACTION_GET_ALL_DATA");
			startService(dataIntent);
		}
	}

	/**
	 * Der Cache-Dienst wird genutzt, wenn es ihn gibt und er in den Einstellungen an ist (ohne gespeicherte Einstellung:
	 * AzureCacheEnableDefaultValue der zuletzt geladenen Config).
	 */
	private boolean azureCacheEnabled() {
		// Without a client the cache service is skipped before any file is read.
		if (App.AzureCacheMobileServiceClient == null) {
			return false;
		}
		boolean byDefault = false;
		// The config default is read only when a config was stored before; on a first launch
		// byDefault is false, so the portal is used unless the saved preference says otherwise.
		// Reading it rebuilds PEConfigReader from the stored files.
		if (FilePersister.getInstance().readString("CACHE_CONFIG") != null) {
			PEConfigReader.getInstance(true);
			byDefault = PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableDefaultValue");
		}
		return App.preferences.getBoolean(App.AzureCacheEnabledKey, byDefault);
	}

	/**
	 * Holt die Config aus dem Cache-Dienst (api/config). Erfolg: ConfigLoadedCompleteAzureEvent (der Splash lädt dann die
	 * Moduldaten), Fehler: ConfigLoadAzureFailedEvent (der Splash lädt dann vom Portal).
	 */
	private void initFromAzureCache() {
		JsonObject body = new JsonObject();
		body.addProperty("App", App.getInstance().AppName);
		// invokeApi returns at once and the callback runs later, after onHandleIntent has
		// returned, so the outcome is only known from the posted event.
		App.AzureCacheMobileServiceClient.invokeApi("config", body, "POST", new ArrayList<Pair<String, String>>(), new ApiJsonOperationCallback() {
			@Override
			public void onCompleted(JsonElement json, Exception exception, ServiceFilterResponse response) {
				// An exception, an empty body or a body that is not a JSON object all count as
				// failure.
				if (exception != null || json == null || !json.isJsonObject()) {
					Logger.LogError("PEInitService: Cache-Dienst " + exception);
					BusProvider.getInstance().post(new ConfigLoadAzureFailedEvent());
					return;
				}
				// Only the config is replaced on this path; CACHE_APPSTART keeps its earlier
				// content.
				FilePersister.getInstance().writeString("CACHE_CONFIG", json.toString());
				PEConfigReader.getInstance(true);
				BusProvider.getInstance().post(new ConfigLoadedCompleteAzureEvent());
			}
		});
	}

	private void initFromCache() {
		// Only whether a stored config exists is checked; its content is not parsed here.
		if (FilePersister.getInstance().readString("CACHE_CONFIG") != null) {
			PEConfigReader.getInstance(true);
			BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(false, false));
		} else {
			BusProvider.getInstance().post(new ConfigLoadedCompleteEvent(true, false));
		}
	}

	/**
	 * @return der Antworttext oder null bei Fehlern
	 */
	private String fetch(String url) {
		Response response = RequestHelper.getInstance().getResponseFromUrl(url);
		try {
			// A non-2xx status gives null just like an unreachable server, e.g. a 404 on config
			// sends initFromMobilePortal to initFromCache; reading the body can also throw, which
			// is caught.
			return response != null && response.isSuccessful() ? response.body().string() : null;
		} catch (Exception e) {
			Logger.LogError("PEInitService: " + e.getMessage());
			return null;
		}
	}
}
