/*
 * Base activity that colors the action bar, title, back arrow and overflow button from the App
 * module's configuration. It plays slide transitions and goes fullscreen in kiosk mode. It
 * registers with the event bus between onResume and onPause. Between onStart and onStop it listens
 * for the show-dialog and dashboard-update broadcasts that GCMIntentService sends.
 */
package de.rennemex.mlfbase.base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class BaseActivity extends Activity {
	
	/**
	 * A new receiver is created in each onStart and unregistered in onStop, so it is registered
	 * only between those two calls.
	 */
	private PushBroadcastReceiver showReciever;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The background is skipped when no App module is loaded. An exception from the color
		// lookup or a null action bar is logged and ignored.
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
		
		// The platform's action_bar_title id is looked up at runtime. A result of 0 means it was
		// not found, and the title keeps its color.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if(actionBarTitle > 0) {
		    TextView actionBarTitleView = (TextView) findViewById(actionBarTitle);
		    if(actionBarTitleView != null) {
		        actionBarTitleView.setTextColor(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"));
		    }
		}
		 
		// The left pair animates entering; onBackPressed plays the right pair for leaving.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		if(App.getInstance().kioskModeActive)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//Change backarrow color
		try {
			// setHomeAsUpIndicator needs API 18. Below that level, or on any exception, the arrow
			// keeps its default look.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
			    Drawable upArrow = getResources().getDrawable(R.drawable.backarrow);
			    upArrow.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"), PorterDuff.Mode.MULTIPLY);
			    getActionBar().setHomeAsUpIndicator(upArrow);
			}
		} catch (Exception e) {
			// back arrow keeps its default color
		}
		
			
		//Change overflow color
		final String overflowDesc = getString(R.string.accessibility_overflow);
		final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// The search runs 200 ms after onCreate. If no view carries the overflow description at
		// that time, nothing is tinted.
		decor.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ArrayList<View> outViews = new ArrayList<View>();
				decor.findViewsWithText(outViews, overflowDesc,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
				if (!outViews.isEmpty())
				{
					// Only the first match is tinted, and it is cast to ImageButton.
					ImageButton overflow=(ImageButton) outViews.get(0);
					overflow.setColorFilter(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"), PorterDuff.Mode.MULTIPLY);
				}
			}
		}, 200);
	}
	
	@Override 
	public void onBackPressed() 
	{  
	  // overridePendingTransition is called after super has finished the activity, so the reverse
	  // animation applies to this exit.
	  super.onBackPressed();  
	  overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch( item.getItemId() )
		{
			//Up Navigation button pressed
			case android.R.id.home:
				// Up is handled exactly like Back: the activity finishes with the reverse
				// animation.
				onBackPressed();
				result = true;
				break;
			
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/*
	 *  Event handling
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with the unregister in onPause, so bus events reach the activity
		// only while it is resumed.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//unregister reciever on stop
		if(showReciever!=null)
			unregisterReceiver(showReciever);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		showReciever = new PushBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushBroadcastReceiver.ACTION_SHOWPUSHDIALOG);
        filter.addAction(PushBroadcastReceiver.ACTION_UPDATEDASHBOARD);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(showReciever, filter);
	}
	
	  @Override
	    public boolean onKeyDown(int keycode,@NonNull KeyEvent event) {
	        // The menu key is only reported here; returning super's result keeps its normal
	        // handling.
	        if(keycode == KeyEvent.KEYCODE_MENU) {
	        	GA.trackEvent(MLFGaIntStrings.MainMenuEvent_MenuButtonPressed_Category,MLFGaIntStrings.MainMenuEvent_MenuButtonPressed_Action,MLFGaIntStrings.MainMenuEvent_MenuButtonPressed_Title);
	        }

	        return super.onKeyDown(keycode, event);
	    }
}
