/*
 * Shows a navigation list backed by a NavigationTableAdapter built for the submodule name passed
 * to getInstance. The name travels in the arguments bundle, so a fragment that is recreated builds
 * the same list again.
 */
package de.rennemex.mlfbase.features.generic.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.generic.adapters.NavigationTableAdapter;
import de.rennemex.mlfbase.widgets.ACKListView;

/**
 * Navigationstabelle: erste Menüebene (subModuleName null) oder die Einträge eines Untermenüs.
 */
public class NavigationTableFragment extends Fragment {

    /**
     * Bundle key shared by getInstance, which writes the name, and onCreateView, which reads it.
     */
    private static final String SUBMODULENAME = "subModuleName";

    /**
     * Jedes Mal eine neue Instanz, damit ein Untermenü nicht den Namen des vorherigen behält.
     */
    public static NavigationTableFragment getInstance(String subModuleName) {
        NavigationTableFragment fragment = new NavigationTableFragment();
        Bundle args = new Bundle();
        // A null name is stored as is and read back as null in onCreateView, which the adapter
        // receives for the top menu level.
        args.putString(SUBMODULENAME, subModuleName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_table, container, false);
        ACKListView listView = (ACKListView) v.findViewById(R.id.fragment_navigation_table_listview);
        // A new adapter is built every time the view is created, so the list reflects the
        // configuration at that moment.
        listView.setAdapter(new NavigationTableAdapter(getArguments().getString(SUBMODULENAME)));
        return v;
    }
}
