/*
 * Wraps the platform TransferParameters constructor. Its seven coefficients pass through
 * positionally, in the order this method declares them.
 */
package compose.graphics;

import android.graphics.ColorSpace;

public abstract class TransferParameterFactory {

    public static ColorSpace.Rgb.TransferParameters createTransferParameters(
            double g,
            double a,
            double b,
            double c,
            double d,
            double e,
            double f) {

        return new ColorSpace.Rgb.TransferParameters(g, a, b, c, d, e, f);
    }
}
