package net.zalsarix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.zalsarix.app.util.Log;

/**
 * Picks a photo for the form: the chooser, the copy of the picked image that the upload reads, and
 * its thumbnail.
 */
public class FormPhoto {
    private static final String TAG = "FormPhoto";

    /**
     * onActivityResult ignores results with any other code, so the chooser has to be started with
     * this one.
     */
    private static final int SELECT_PHOTO_REQUEST = 1001;
    private static final int THUMBNAIL_SIZE = 512;

    private final Context context;
    private String selectedPhotoPath;

    public FormPhoto(Context context) {
        this.context = context;
    }

    public Intent createChoserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return Intent.createChooser(intent, context.getString(R.string.addPhoto));
    }

    /**
     * True only for a photo picked for this request, once it is copied into the cache directory.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SELECT_PHOTO_REQUEST || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return false;
        }

        try {
            // Each pick gets its own temp file, which the upload and the thumbnail later read by
            // path.
            File file = File.createTempFile("photo", ".jpg", context.getCacheDir());
            try (InputStream in = context.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                ByteStreams.copy(in, out);
            }
            // Set only after a complete copy, so a failed pick keeps the earlier path.
            selectedPhotoPath = file.getPath();
            return true;
        } catch (Exception e) {
            Log.v(TAG, "onActivityResult. Exception: " + e);
            return false;
        }
    }

    public String getSelectedPhotoPath() {
        return selectedPhotoPath;
    }

    /**
     * Decodes the photo scaled down, so that the thumbnail stays small.
     */
    public void setBitmap(AppCompatImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedPhotoPath, options);

        // Integer division: 3000×2000 gives 3000/512 = 5, and anything up to 1023 px on the long
        // side gives 1, full size. The decoder may round the sample size down to a power of two.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(selectedPhotoPath, options));
    }
}
