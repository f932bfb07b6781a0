package de.rennotia.android.sdk;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * Lets the user pick a picture; the result comes back to the fragment.
 */
class GalleryClickListener implements View.OnClickListener {

    private final StoreFragment fragment;

    GalleryClickListener(StoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                StoreFragment.REQUEST_GALLERY);
    }
}
