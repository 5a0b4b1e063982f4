/*
 * Maps an integer tile-mode code to Android's Shader.TileMode by comparing it with each known
 * TileModeType code in turn.
 */
package compose.graphics;

import android.graphics.Shader;
import android.os.Build;

public abstract class TileModeMapper {

    public static final Shader.TileMode toTileMode(final int modeInt) {
        TileModeType.Companion modes = TileModeType.Companion;
        Shader.TileMode mode;
        // Comparison goes through equalsValue, so clamp gives CLAMP, repeated gives REPEAT and
        // mirror gives MIRROR.
        if(TileModeType.equalsValue(modeInt, modes.getClamp())) {
            mode = Shader.TileMode.CLAMP;
        } else if(TileModeType.equalsValue(modeInt, modes.getRepeated())) {
            mode = Shader.TileMode.REPEAT;
        } else if(TileModeType.equalsValue(modeInt, modes.getMirror())) {
            mode = Shader.TileMode.MIRROR;
        } else if(TileModeType.equalsValue(modeInt, modes.getDecal())) {
            // DECAL is only available from API 31
            mode = Build.VERSION.SDK_INT >= 31 ? TileModes.INSTANCE.getDecalMode() : Shader.TileMode.CLAMP;
        } else {
            // Unrecognized codes fall back to CLAMP rather than throwing, so every input yields a
            // usable mode.
            mode = Shader.TileMode.CLAMP;
        }

        return mode;
    }
}
