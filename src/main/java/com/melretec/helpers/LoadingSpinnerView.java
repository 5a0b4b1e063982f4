/*
 * Plays the GIF asset images/spinner.gif in a loop at twice its size as a loading indicator. The
 * asset is decoded once at construction through the shared MainActivity asset manager. On each
 * draw the view picks the frame matching the time elapsed since its first draw, then invalidates
 * itself so drawing continues.
 */
package com.melretec.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.melretec.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class LoadingSpinnerView extends View {

    private Movie movie;
    private long moviestart;

    public LoadingSpinnerView(Context context) throws IOException {
        super(context);
        initialize();
    }

    public LoadingSpinnerView(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
        initialize();
    }

    public LoadingSpinnerView(Context context, AttributeSet attrs, int defStyle) throws IOException {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Draws the Movie with software rendering rather than hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try (InputStream in = MainActivity.assetManager.open("images/spinner.gif")) {
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.scale(2, 2);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Zero marks that no frame has been drawn yet.
        if (moviestart == 0) {
            moviestart = now;
        }
        // Elapsed time modulo the GIF length restarts the spinner at the end of each cycle.
        int relTime = (int) ((now - moviestart) % movie.duration());
        movie.setTime(relTime);
        movie.draw(canvas, 0, 0);
        invalidate();
    }
}
