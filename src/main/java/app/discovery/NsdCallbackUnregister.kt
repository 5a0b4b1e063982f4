/*
 * A callable that, when invoked, unregisters the given NSD service info callback from the manager.
 */
package app.discovery

import android.net.nsd.NsdManager

internal class NsdCallbackUnregister(
  private val manager: NsdManager,
  private val listener: NsdServiceInfoListener,
) : () -> Unit {
  override fun invoke() = manager.unregisterServiceInfoCallback(listener)
}
