/*
 * Exposes the palette's default packed color, read once at class initialization.
 */
package compose.graphics;

public abstract class DefaultColors {

    private static final long defaultColor = ColorPalette.Companion.getDefault();

    public static  final long getDefaultColor() {
        return defaultColor;
    }
}
