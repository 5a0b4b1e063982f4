/*
 * Holds a value built on first getValue() by a PluginMapBuilder that receives this holder and the
 * context.
 */
package app.discovery;

import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ContextLazyHolder {
    public final Lazy lazyConfig;

    public ContextLazyHolder(Context context) {
        this.lazyConfig = LazyKt.lazy(new PluginMapBuilder(this, context));
    }
}
