/*
 * Builds a named Rgb color space whose transfer curve comes from TransferParameters rather than
 * function objects.
 */
package compose.graphics;

import android.graphics.ColorSpace;

public abstract class ColorSpaces {

    public static ColorSpace.Rgb createRgb(String name, float[] primaries, float[] whitePoint, ColorSpace.Rgb.TransferParameters transform) {
        return new ColorSpace.Rgb(name, primaries, whitePoint, transform);
    }
}
