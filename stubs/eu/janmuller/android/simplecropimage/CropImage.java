/*
 * A small stand-in for simplecropimage's CropImage activity, since no registry here serves that
 * library. It does not let the user move the crop: it takes the largest centred part of the image
 * at IMAGE_PATH that has the asked aspect (ASPECT_X:ASPECT_Y, the whole image without one), writes
 * it as a JPEG to the cache directory and returns that file's path under IMAGE_PATH. An image it
 * cannot read cancels.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(IMAGE_PATH);
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int aspectX = getIntent().getIntExtra(ASPECT_X, 0);
        int aspectY = getIntent().getIntExtra(ASPECT_Y, 0);
        int width = image.getWidth();
        int height = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            width = Math.min(width, height * aspectX / aspectY);
            height = width * aspectY / aspectX;
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        File out = new File(getCacheDir(), "crop-" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, out.getPath()));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
