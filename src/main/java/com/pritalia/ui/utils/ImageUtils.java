/*
 * Loads an image URL into an ImageView without blocking the UI thread. A new thread downloads and
 * decodes the bitmap, then posts it to the main thread.
 */
package com.pritalia.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pritalia.helper.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;

public class ImageUtils {

    private static final Logger LOGGER = Logger.getLogger(ImageUtils.class);

    /**
     * Downloads on a background thread, then shows the picture on the main thread.
     */
    public static void loadImageIntoView(Context context, ImageView imageView, String url) {
        // The main executor is taken on the calling thread because the view may only be changed on
        // the main thread.
        Executor mainThread = ContextCompat.getMainExecutor(context);
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream returns null when the bytes are not an image, and
                // setImageBitmap(null) then clears the view.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                mainThread.execute(() -> imageView.setImageBitmap(bitmap));
            } catch (IOException e) {
                // On a network failure the view keeps its current image.
                LOGGER.e("Image not loaded: " + url, e);
            }
        }).start();
    }
}
