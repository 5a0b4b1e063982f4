/*
 * Builds a named android.graphics.ColorSpace.Rgb from primaries, a white point, oetf and eotf
 * functions, and a component range.
 */
package compose.graphics;

import android.graphics.ColorSpace;

import java.util.function.DoubleUnaryOperator;

public abstract class ColorSpaceFunctions {

    /**
     * Arguments pass straight to the platform constructor, which rejects a range where min is not
     * below max.
     */
    public static ColorSpace.Rgb createRgb(String name,
                                           float[] primaries,
                                           float[] whitePoint,
                                           DoubleUnaryOperator oetf,
                                           DoubleUnaryOperator eotf,
                                           float min,
                                           float max) {

        return new ColorSpace.Rgb(name, primaries, whitePoint, oetf, eotf, min, max);
    }
}
