/*
 * Plays the GIF asset images/clouds.gif in a loop, scaled up sixfold and shifted left. The asset
 * is decoded once at construction through the shared MainActivity asset manager. Each draw picks
 * the frame for the time elapsed since the first draw and then requests another draw.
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

public class AnimatedCloudsView extends View {

    private Movie movie;
    private long moviestart;

    public AnimatedCloudsView(Context context) throws IOException {
        super(context);
        initialize();
    }

    public AnimatedCloudsView(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
        initialize();
    }

    public AnimatedCloudsView(Context context, AttributeSet attrs, int defStyle) throws IOException {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // Makes the Movie draw with software rendering instead of hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try (InputStream in = MainActivity.assetManager.open("images/clouds.gif")) {
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.scale(6, 6);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // A value of 0 means nothing has been drawn yet, so the first draw starts the clock.
        if (moviestart == 0) {
            moviestart = now;
        }
        // Wrapping elapsed time by the duration makes the animation loop.
        int relTime = (int) ((now - moviestart) % movie.duration());
        movie.setTime(relTime);
        movie.draw(canvas, -100, 0);
        // Schedules the next frame right away, so the view redraws continuously while it is shown.
        invalidate();
    }
}
