/*
 * The same centred no_data TextView as the framework variant, but on the support library Fragment
 * so support FragmentActivities can host it. The layout arguments are ignored.
 */
package de.rennemex.mlfbase.widgets;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rennemex.mlfbase.R;

/**
 * Hinweis, dass für ein Modul keine Daten vorliegen.
 */
public class NoDataSupportFragment extends android.support.v4.app.Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setText(R.string.no_data);
		text.setGravity(Gravity.CENTER);
		return text;
	}
}
