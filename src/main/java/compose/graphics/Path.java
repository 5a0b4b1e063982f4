/*
 * Declares a mutable vector-path contract with absolute and relative move, line, quadratic and
 * cubic steps, rectangles, appended paths, transforms, fill type and boolean combination. A static
 * helper supplies a default offset when appending one path to another.
 */
package compose.graphics;

import geometry.OffsetValue;
import geometry.RectBounds;
import geometry.TransformMatrix;

public interface Path {

    public static final Path.Companion COMPANION = Path.Companion.INSTANCE;

    /** Adds {@code path} at {@code offset}; bit 2 of {@code mask} selects the default zero offset. */
    static void addPathWithDefaults(Path path, Path other, long offset, int mask, Object marker) {
        // Any non-null marker is rejected with UnsupportedOperationException, so callers pass
        // null.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addPath-Uv8p0NA");
        }
        // Only the value-2 bit of mask counts: mask 2 or 3 appends at the zero offset, and mask 0
        // or 1 keeps the given offset.
        path.addPath(other, (mask & 2) != 0 ? OffsetValue.Companion.getZero() : offset);
    }

    public void addRect(RectBounds rect);

    public void moveTo(float x, float y);
    public void relativeMoveTo(float dx, float dy);

    public void lineTo(float x, float y);
    public void relativeLineTo(float dx, float dy);

    public void quadTo(float x1, float y1, float x2, float y2);
    public void relativeQuadTo(float dx1, float dy1, float dx2, float dy2);

    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3);
    public void relativeCubicTo(float dx1, float dy1, float dx2, float dy2, float dx3, float dy3);

    /**
     * Offsets here are single long values, not separate x and y floats.
     */
    public void translate(long offset);
    public void transform(TransformMatrix matrix);
    public void transformInto(TransformMatrix matrix);
    public void addPath(Path path, long offset);


    public void reset();
    public void close();
    public void rewindPath();

    public boolean isEmpty();
    public boolean isConvex();
    public boolean combine(Path p1, Path p2, int operation);


    public void setFillType(int fillType);
    public int getFillType();


    /**
     * The private constructor leaves INSTANCE as the only Companion, which COMPANION exposes.
     */
    public static final class Companion {
        static final Path.Companion INSTANCE = new Path.Companion();

        private Companion() {
        }
    }
}
