/*
 * Shows a full-screen dialog with the image of one What's New article and removes itself when its
 * countdown runs out or a close control is tapped. getInstance picks the feature name, plain or
 * with the "Kiosk" prefix, and both the countdown length and all button texts are read from that
 * name's module config. onCreate starts the countdown before any view exists, so image loading
 * time counts against the display time. onCreateView wires the buttons and loads the image whose
 * URL getImageUrlForSplashScreen builds from the cached "Splash" JSON.
 */
package de.rennemex.mlfbase.features.dashboard.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseDialogFragment;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;

/**
 * Single shared splash dialog for the What's New feature. It shows the picked article's
 * image and closes itself after a configured number of seconds.
 */
public class WhatsNewSplashFragment extends BaseDialogFragment {

    CountDownTimer splashHideCountdownTimer;

    /**
     * Static, so one fragment object is reused across calls to getInstance.
     */
    public static WhatsNewSplashFragment instance;

    private String whatsNewFeatureName = Feature.WhatsNew.name();

	String articleGuid;

	/**
	 * The guid is stored only when the instance is first created, so a later call with another
	 * guid keeps the first one. The kiosk prefix is checked on every call, but once added it is
	 * never taken off.
	 */
	public static WhatsNewSplashFragment getInstance(String articleGuid) {
		if (instance == null) {
			instance = new WhatsNewSplashFragment();
			instance.articleGuid = articleGuid;
		}
		if (App.preferences.getBoolean(App.KioskEnabledKey, false)) {
            instance.whatsNewFeatureName = "Kiosk" + Feature.WhatsNew.name();
        }
		return instance;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_NoActionBar);
		// AdDuration is in seconds. For example, AdDuration 5 gives a 5000 ms countdown with 1000
		// ms ticks. onTick does nothing, so only onFinish matters. The feature name must already
		// be set, which getInstance does before the fragment is shown.
		this.splashHideCountdownTimer = new CountDownTimer(PEConfigReader.getModuleByString(whatsNewFeatureName).getInt("AdDuration") * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				closeSplash();
			}

		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_whats_new_splash, container, false);

		Button doNotShowButton = (Button) v.findViewById(R.id.doNotShow);
		doNotShowButton.setText(PEConfigReader.getModuleByString(whatsNewFeatureName).getString("AdDeleteButtonText"));
		doNotShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Marks the article as not to be shown again by storing its guid as both key and
                // value in the "WhatsNew" preferences. commit writes synchronously. This button
                // does not close the dialog.
                final SharedPreferences sharedPrefs = App.getInstance().getSharedPreferences("WhatsNew", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(articleGuid,articleGuid);
                editor.commit();

			}

		});

        Button button = (Button) v.findViewById(R.id.close1);
        button.setText(PEConfigReader.getModuleByString(whatsNewFeatureName).getString("AdCloseButtonText"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSplash();
			}
		});

		// The ImageButton and the text button both run the same close path.
		ImageButton closeButton = (ImageButton) v.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSplash();
			}
		});

		ImageView imageView = (ImageView) v.findViewById(R.id.fragment_whats_new_splash_image);
		String imageServiceUrl = getImageUrlForSplashScreen();
		Logger.Log("WhatsNewSplashFragment : Image URL -> "+imageServiceUrl);
		ImageLoader.getInstance().displayImage(imageServiceUrl, imageView);

		return v;
	}

	/**
	 * Closed with Back, the dialog is gone before the countdown ends; its timer must not fire.
	 */
	@Override
	public void onDestroy() {
		this.splashHideCountdownTimer.cancel();
		super.onDestroy();
	}

	public void closeSplash() {
		// Cancelling here as well keeps a later onFinish from trying to remove the fragment a
		// second time.
		this.splashHideCountdownTimer.cancel();
		this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * Builds the image URL from the first cached "Splash" row for this feature. get(0) throws if
	 * no such row exists; the image is that of the article with this fragment's guid.
	 */
	public String getImageUrlForSplashScreen() {

		JsonParser parser = new JsonParser();

		CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
		String resultString = dao.queryBuilder().where(CacheModelDao.Properties.Category.eq("Splash")).where(CacheModelDao.Properties.FeatureName.eq(whatsNewFeatureName)).list().get(0).getValue();
		Logger.Log("WhatsNewSplashFragment : data -> "+resultString);
		JsonObject obj = parser.parse(resultString).getAsJsonObject();
		// AdImageField gives the name of the article field that holds the image identifier passed
		// to the image service.
		String imageIdentifier = JsonUtils.findItemByArticleGuid(obj.get("articles").getAsJsonArray(), articleGuid).get(PEConfigReader.getModuleByString(whatsNewFeatureName).getString("AdImageField")).getAsString();

		// Requests the image at 1000 by 1000 from the service configured under ImageService.
		return PEModulesUrlHelper.getImageUrlForPEImageService(PEConfigReader.getModuleByString(whatsNewFeatureName).getString("ImageService"), imageIdentifier, 1000, 1000);

	}
}
