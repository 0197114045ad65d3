/*
 * Stand-in for the image crop library's crop screen (com.soundcloud.android.crop.CropImageActivity),
 * with no user interaction: it writes the centre crop of the input, in the asked aspect (the whole
 * picture when none is asked), to the output Uri as a JPEG keeping the input's EXIF rotation, and
 * returns RESULT_OK with the output, or Crop.RESULT_ERROR.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getData();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            Bitmap picture;
            try (InputStream in = open(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) {
                throw new IOException("not a picture: " + source);
            }
            int w = picture.getWidth();
            int h = picture.getHeight();
            int ax = request.getIntExtra(Crop.EXTRA_ASPECT_X, 0);
            int ay = request.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
            if (ax > 0 && ay > 0) {
                // The largest ax:ay rectangle that fits, centred.
                if ((long) w * ay > (long) h * ax) {
                    w = h * ax / ay;
                } else {
                    h = w * ay / ax;
                }
            }
            Bitmap crop = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
            try (OutputStream os = save(output)) {
                crop.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            // Only two file Uris keep the rotation here; the library also copies it for content
            // Uris it can map to files.
            if ("file".equals(source.getScheme()) && "file".equals(output.getScheme())) {
                CropUtil.copyExifRotation(source.getPath(), output.getPath());
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        finish();
    }

    private InputStream open(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri);
    }

    private OutputStream save(Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : getContentResolver().openOutputStream(uri);
    }
}
