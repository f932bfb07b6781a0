/*
 * Undoes an image attachment on the fragment: clears its attachedImage field and the preview
 * image, hides the reset button, and shows the camera and gallery buttons again, reaching all four
 * views through the fragment's root view.
 */
package de.rennotia.android.sdk;

import android.view.View;
import android.widget.ImageView;

/**
 * Removes the attached picture and brings the camera and gallery buttons back.
 */
class ResetImageClickListener implements View.OnClickListener {

    private final StoreFragment fragment;

    ResetImageClickListener(StoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.attachedImage = null;
        ((ImageView) fragment.rootView.findViewById(R.id.hy__attached_image_preview)).setImageDrawable(null);
        fragment.rootView.findViewById(R.id.hy__attached_image_reset_button).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.hy__open_camera_button).setVisibility(View.VISIBLE);
        fragment.rootView.findViewById(R.id.hy__open_gallery_button).setVisibility(View.VISIBLE);
    }
}
