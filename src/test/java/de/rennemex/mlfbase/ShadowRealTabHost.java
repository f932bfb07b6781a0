package de.rennemex.mlfbase;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its real code under Robolectric (whose own TabHost shadow adds no tab indicators), so the tab
 * strip of the recipe screens exists, shows and can be tapped. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
	/** The tab specs' real code too (Robolectric's keeps the indicator to itself). */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
