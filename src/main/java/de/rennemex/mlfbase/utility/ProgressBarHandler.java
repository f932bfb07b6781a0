/*
 * Adds an indeterminate ProgressBar, centred and hidden, to the activity's content frame when
 * constructed; show and hide only switch its visibility. Create it after setContentView: the bar
 * is added as the last child of the content frame, which draws it above the layout.
 */
package de.rennemex.mlfbase.utility;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Zeigt einen drehenden Fortschrittsbalken über dem Inhalt der Activity.
 */
public class ProgressBarHandler {
	private final ProgressBar progressBar;

	public ProgressBarHandler(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		progressBar = new ProgressBar(activity);
		progressBar.setIndeterminate(true);
		// Starts hidden until show is called.
		progressBar.setVisibility(View.GONE);
		content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void show() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hide() {
		progressBar.setVisibility(View.GONE);
	}
}
