/*
 * Singleton giving the platform DECAL tile mode and the matching integer decal code from
 * TileModeType.
 */
package compose.graphics;

import android.graphics.Shader;

final class TileModes {

    public static final TileModes INSTANCE = new TileModes();

    public final Shader.TileMode getDecalMode() {
         return Shader.TileMode.DECAL;
    }

    public final int getDecalModeValue() {
        return TileModeType.Companion.getDecal();
    }

    private TileModes() {
    }
}
