// Stand-in for Android Image Cropper's CropImageActivity: has no crop UI; it re-encodes the
// whole source image in the requested format into the cache dir and returns that file's uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri result = saveCopy(getIntent());
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, result));
        }
        finish();
    }

    /** Decodes the source image and writes it to a new cache file; null on any failure. */
    @SuppressWarnings("deprecation")
    private Uri saveCopy(Intent intent) {
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
        if (source == null) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        Bitmap.CompressFormat format =
                Bitmap.CompressFormat.valueOf(intent.getStringExtra(CropImage.EXTRA_OUTPUT_FORMAT));
        File file = new File(getCacheDir(),
                "cropped-" + System.currentTimeMillis() + "." + format.name().toLowerCase());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 90, out)) {
                file.delete();
                return null;
            }
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return Uri.fromFile(file);
    }
}
