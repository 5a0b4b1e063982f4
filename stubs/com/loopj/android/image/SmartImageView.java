/*
 * Stand-in for the SmartImageView library: an ImageView that downloads the image at its URL off
 * the UI thread and shows it; a failed download leaves the view as it was.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call downloads again on a new thread. The library's SmartImageView keeps a memory and
     * disk cache of the images it has fetched.
     */
    public void setImageUrl(final String url) {
        final Handler handler = new Handler();
        Thread download = new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("SmartImageView", "no image from " + url + ": " + e);
                }
            }
        });
        download.setDaemon(true);
        download.start();
    }
}
