/*
 * Gives FragmentActivity screens the same setup as BaseActivity: action bar colors from the App
 * module, slide transitions, kiosk fullscreen, bus registration while resumed, and a
 * PushBroadcastReceiver for the show-dialog and dashboard-update broadcasts while started. Two
 * steps differ from BaseActivity. The back arrow tint has no exception guard. onStop swallows the
 * error raised when unregistering a receiver that is not registered.
 */
package de.rennemex.mlfbase.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.receiver.PushBroadcastReceiver;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.ArrayList;

public class BaseFragmentActivity extends FragmentActivity {
	
	/**
	 * Replaced on every onStart, so each start registers a fresh receiver.
	 */
	private PushBroadcastReceiver showReciever; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The App module is null-checked only for the background. The title, arrow and overflow
		// steps below look it up again without that check.
		if(PEConfigReader.getModule(Feature.App) != null)
		{
			try
			{
				ColorDrawable colorDrawable = new ColorDrawable( PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarBackColor") );
				getActionBar().setBackgroundDrawable(colorDrawable);
			}
			catch( Exception e )
			{ Logger.LogError( "BaseActivity: Failed to set actionbar color. Error: " + e.getMessage() ); } 
		}
		
		// If the platform id is missing (0) or the view is not found, the title color is left as
		// it is.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if(actionBarTitle > 0) {
		    TextView actionBarTitleView = (TextView) findViewById(actionBarTitle);
		    if(actionBarTitleView != null) {
		        actionBarTitleView.setTextColor(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"));
		    }
		}
		 
		// Entering uses the left pair; onBackPressed uses the right pair.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		if(App.getInstance().kioskModeActive)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Change backarrow color
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
		    // This step runs only on API 18 or later. Unlike the background color, a failure here
		    // is not caught and leaves onCreate.
		    Drawable upArrow = getResources().getDrawable(R.drawable.backarrow);
		    upArrow.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"), PorterDuff.Mode.MULTIPLY);
		    getActionBar().setHomeAsUpIndicator(upArrow);
		}	
			
		//Change overflow color
		final String overflowDesc = getString(R.string.accessibility_overflow); 
		final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// After a 200 ms delay, the first view whose content description matches the overflow
		// label is tinted.
		decor.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ArrayList<View> outViews = new ArrayList<View>();
				decor.findViewsWithText(outViews, overflowDesc,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
				if (!outViews.isEmpty())
				{
					// The match is cast to ImageButton before the tint is set.
					ImageButton overflow=(ImageButton) outViews.get(0);
					overflow.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"), PorterDuff.Mode.MULTIPLY);
				}
			}
		}, 200);
	}
	
	@Override 
	public void onBackPressed() 
	{  
	  // The animation is set after super.onBackPressed so it applies to the finishing transition.
	  super.onBackPressed();  
	  overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}  
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregister in onPause; bus events arrive only while the activity is resumed.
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
		
		// The filter takes both push actions with the default category, matching the intents that
		// GCMIntentService broadcasts.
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
		
		// Unregistering a receiver that is not registered throws IllegalArgumentException. It is
		// printed and ignored so that onStop completes.
		try
		{ unregisterReceiver(showReciever); }
		catch(IllegalArgumentException e)
		{ e.printStackTrace(); }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch( item.getItemId() )
		{
			//Up Navigation button pressed
			case android.R.id.home:
				// The Up button finishes the activity through onBackPressed, so it plays the same
				// reverse animation as Back.
				onBackPressed();
				result = true;
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	  @Override
	    public boolean onKeyDown(int keycode, KeyEvent event) {
	        // Only the menu key is reported; every key still goes on to super.onKeyDown.
	        if(keycode == KeyEvent.KEYCODE_MENU) {
	        	GA.trackEvent(MLFGaIntStrings.MainMenuEvent_MenuButtonPressed_Category,MLFGaIntStrings.MainMenuEvent_MenuButtonPressed_Action,MLFGaIntStrings.MainMenuEvent_MenuButtonPressed_Title);
	        }

	        return super.onKeyDown(keycode, event);
	    }
}
