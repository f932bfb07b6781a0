package de.rennotia.android.sdk;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;

/**
 * Takes a photo into a file of the app's cache; the camera writes it through the app's file
 * provider, and the fragment decodes it from imageUri.
 */
class CameraClickListener implements View.OnClickListener {

    private final StoreFragment fragment;
    private final HonestlyFormActivity activity;

    CameraClickListener(StoreFragment fragment, HonestlyFormActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        File dir = new File(activity.getCacheDir(), "hy__photos");
        dir.mkdirs();
        File file = new File(dir, "feedback_" + System.currentTimeMillis() + ".jpg");
        fragment.imageUri = Uri.fromFile(file);
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".hy__fileprovider", file);
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), StoreFragment.REQUEST_CAMERA);
    }
}
