/*
 * Contract that produces a shader result from a packed size, color space and density.
 */
package compose.graphics;

import unit.ColorSpaceInfo;
import unit.DensityInfo;

public interface ShaderProvider {
    public ShaderResult createShader(long size, ColorSpaceInfo colorSpace, DensityInfo density);
}
