/*
 * A ListView whose divider and background come from the App module of the configuration read
 * through PEConfigReader. Every constructor calls updateSelector right after super, so each way of
 * creating the view gets the same look.
 */
package de.rennemex.mlfbase.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 *
 * ListView, welches die für App.config definierten Eigenschaften übernimmt
 *
 *
 */
public class ACKListView extends ListView {

	public ACKListView(Context context) {
		super(context);
		updateSelector();
	}

	public ACKListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateSelector();
	}

	public ACKListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateSelector();
	}

	private void updateSelector(){
		setDivider(new ColorDrawable(PEConfigReader.getModule(Feature.App).getColorAsInt("ListItemSeperatorColor")));
		setDividerHeight(PEConfigReader.getModule(Feature.App).getInt("ListItemSeperatorHeight"));

		StateListDrawable selector = new StateListDrawable();

		// A StateListDrawable uses the first state set that matches, and the empty set matches any
		// state, so the pressed entry must come first or it would never show.
		selector.addState(new int[]{android.R.attr.state_pressed},
				new ColorDrawable(PEConfigReader.getModule(Feature.App).getColorAsInt("BackgroundColorSelected")));
		selector.addState(new int[]{},
				new ColorDrawable(PEConfigReader.getModule(Feature.App).getColorAsInt("BackgroundColor")));

        // setBackground needs API level 16, so older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(selector);
        } else {
            setBackground(selector);
        }
	}
}
