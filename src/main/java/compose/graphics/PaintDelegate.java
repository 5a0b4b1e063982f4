/*
 * Declares a paint abstraction with accessors for color, alpha, color filter, shader, blend mode,
 * style and stroke settings, and exposes the backing Android Paint.
 */
package compose.graphics;

import android.graphics.Paint;
import android.graphics.Shader;

public interface PaintDelegate {
    /**
     * Colors travel as packed long values, not Android int colors.
     */
    public long getColor();
    public void setColorValue(long newColor);

    public float getAlpha();
    public void setAlpha(float newAlpha);

    public PaintColorFilter getColorFilter();
    public void setColorFilter(PaintColorFilter newColorFilter);

    public Shader getShader();
    public void setShader(Shader newShader);

    /**
     * Blend mode, style, cap and join are int codes rather than platform enums.
     */
    public int getBlendMode();
    public void setBlendMode(int newBlendMode);

    /**
     * Filter quality has a setter only; no getter is declared.
     */
    public void setFilterQuality(int newFilterQuality);

    public int getStyleValue();
    public void setStyle(int newStyle);

    public PaintPathEffect getPathEffect();
    public void setPathEffectValue(PaintPathEffect newPathEffect);

    public float getStrokeWidth();
    public void setStrokeWidthValue(float value);

    public int getStrokeCapValue();
    public void setStrokeCap(int cap);

    public int getStrokeJoinValue();
    public void setStrokeJoin(int join);

    public float getStrokeMiterValue();
    public void setStrokeMiter(float newStrokeMiter);

    public Paint getPaint();
}
