/*
 * Builds an Android BlendModeColorFilter from a packed long color and an integer blend-mode code,
 * converting each to its platform form after the support check.
 */
package compose.graphics;

import android.graphics.BlendModeColorFilter;

final class BlendModeFilters {

    public static final BlendModeFilters INSTANCE = new BlendModeFilters();

    public final BlendModeColorFilter createBlendModeColorFilter(long color, int blendMode) {
        BlendModeSupport.verify();
        int colorCompat = ColorValues.toArgb(color);
        android.graphics.BlendMode blendModeCompat = BlendModes.toAndroidBlendMode(blendMode);
        return BlendModeFilterFactory.create(colorCompat, blendModeCompat);
    }

    private BlendModeFilters() {
    }
}
