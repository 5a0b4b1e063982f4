/*
 * Returns a new PathMeasure2 backed by a new android.graphics.PathMeasure on each call.
 */
package compose.graphics;

import android.graphics.PathMeasure;

public abstract class PathMeasures {

    public static final PathMeasure2 create() {
        return new AndroidPathMeasure(new PathMeasure());
    }
}
