/*
 * Contract for binding a Path, reading its length and copying a distance-bounded segment.
 */
package compose.graphics;

public interface PathMeasure2 {

    public void setPath(Path path, boolean forceClosed);
    public boolean getSegment(float startDistance, float stopDistance, Path dst, boolean startWithMoveTo);
    public float getLength();
}
