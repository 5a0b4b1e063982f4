/*
 * Declares a surface contract with integer width and height and a flush operation. A singleton
 * companion is exposed as COMPANION.
 */
package compose.graphics;

public interface SurfaceInfo {

    public final static class Companion {
        static final SurfaceInfo.Companion INSTANCE = new SurfaceInfo.Companion();

        private Companion() {
        }
    }

    public static final SurfaceInfo.Companion COMPANION = SurfaceInfo.Companion.INSTANCE;
    public abstract void flush();
    public abstract int getWidth();
    public abstract int getHeight();
}
