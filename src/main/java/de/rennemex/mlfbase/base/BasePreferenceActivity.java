/*
 * Brings the shared activity setup to preference screens. onCreate tints the action bar from the
 * App module config, turns the up arrow on, plays the slide-in animation and goes fullscreen in
 * kiosk mode. Two pairs of lifecycle calls hold registrations. The Otto bus registration lasts
 * from onResume to onPause. The push broadcast receiver lasts from onStart to onStop. Each pair
 * has to stay matched, because each unregister call expects a registration that is still live.
 */
package de.rennemex.mlfbase.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Same behaviour as BaseActivity (nav bar colours, transitions, kiosk fullscreen, bus, push
 * receiver), for preference screens. The up button acts as back.
 */
public class BasePreferenceActivity extends PreferenceActivity {

	private PushBroadcastReceiver showReciever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Colours are applied only when an App module is configured. Any failure while reading
		// colours or the drawable is logged and leaves the default action bar, but up navigation
		// is still turned on below.
		if (PEConfigReader.getModule(Feature.App) != null) {
			try {
				getActionBar().setBackgroundDrawable(new ColorDrawable(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarBackColor")));
				Drawable upArrow = getResources().getDrawable(R.drawable.backarrow);
				// The MULTIPLY filter tints the back arrow drawable with the configured font
				// colour.
				upArrow.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"), PorterDuff.Mode.MULTIPLY);
				getActionBar().setHomeAsUpIndicator(upArrow);
			} catch (Exception e) {
				Logger.LogError("BasePreferenceActivity: Failed to set actionbar color. Error: " + e.getMessage());
			}
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		if (App.getInstance().kioskModeActive)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This runs right after super finishes the activity, so the right-slide animation replaces
		// the default close transition.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button goes through onBackPressed so it gets the same exit animation, and it
		// returns true to consume the event.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is created on each start, and the field keeps it so onStop can
		// unregister that same instance.
		showReciever = new PushBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PushBroadcastReceiver.ACTION_SHOWPUSHDIALOG);
		filter.addAction(PushBroadcastReceiver.ACTION_UPDATEDASHBOARD);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(showReciever, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the field after unregistering keeps a later onStop from unregistering again.
		// unregisterReceiver throws for a receiver that is not registered.
		if (showReciever != null) {
			unregisterReceiver(showReciever);
			showReciever = null;
		}
	}
}
