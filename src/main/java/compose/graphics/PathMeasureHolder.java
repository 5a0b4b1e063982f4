/*
 * Owns one PathMeasureState, created with the holder and returned by its getter.
 */
package compose.graphics;

public final class PathMeasureHolder {

    private final PathMeasureState pathMeasure = new PathMeasureState();

    public final PathMeasureState getPathMeasure() {
        return this.pathMeasure;
    }
}
