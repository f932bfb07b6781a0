// Stand-in for Google Maps v2 com.google.android.gms.maps.MapFragment (not served): a plain
// fragment that hands out one GoogleMap keeping markers and camera.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFCCE0CC);
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
