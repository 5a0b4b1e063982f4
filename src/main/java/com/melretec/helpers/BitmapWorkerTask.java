/*
 * Takes a drawable resource id as its only parameter and decodes it on the background thread. The
 * bitmap is then set on the UI thread in onPostExecute.
 */
package com.melretec.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melretec.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable off the UI thread and shows it in the view, if the view is still around.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

    /**
     * Held weakly so that a running task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;

    public BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return BitmapFactory.decodeResource(MainActivity.resources, params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewReference.get();
        // decodeResource returns null when the resource can't be decoded, and the view then keeps
        // its old image.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
