/*
 * Packs x's float bits into the high 32 bits of a long and y's into the low 32.
 */
package compose.graphics;

public abstract class OffsetUtils {

    public static final long pack(float x, float y) {
        // Masking keeps a negative y's sign bits from overwriting x.
        return androidx.compose.ui.graphics.g_2.c((long)((long)Float.floatToIntBits(x) << 32 |
                (long)(Float.floatToIntBits(y) & 4294967295L)));
    }
}
