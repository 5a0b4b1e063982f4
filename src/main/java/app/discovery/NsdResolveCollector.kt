/*
 * Sends a resolved service to the channel only while fewer than maxServices hosts are recorded and
 * registeredNames.add accepts its host; trySend never suspends.
 */
package app.discovery

import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.channels.ProducerScope

internal class NsdResolveCollector(
  private val owner: MulticastLockHolder,
  private val info: NsdServiceInfo,
  private val collector: ProducerScope<NsdServiceInfo>,
) {
  fun collect() {
    if (
      owner.registeredNames.size < owner.maxServices &&
        owner.registeredNames.add(info.host)
    ) {
      collector.trySend(info)
    }
  }
}
