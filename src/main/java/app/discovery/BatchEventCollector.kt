package app.discovery

import app.logging.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits pending events in batches at regular intervals.
 *
 * Filters a snapshot of [BatchEventSource.pendingEvents] down to [EventPayload]s, collects and
 * emits them as an [EventBatch], and removes the snapshot's events from the pending set.
 */
internal class BatchEventCollector(private val source: BatchEventSource) {
  suspend fun collect(collector: FlowCollector<EventBatch>) {
    while (true) {
      // Waits before every batch, including the first.
      delay(getBatchIntervalMillis())

      try {
        if (source.pendingEvents.isNotEmpty()) {
          // Snapshot of the pending events
          val snapshot = source.pendingEvents.toList()
          val payloads =
            buildList<BaseEvent> {
              snapshot.forEach { event ->
                if (event is EventPayload) add(event)
              }
            }
          val batch = EventBatch(payloads)
          batch.collect(source.context)
          collector.emit(batch)
          // Remove the events of the snapshot
          snapshot.forEach { source.pendingEvents.remove(it) }
        }
      } catch (e: Throwable) {
        Logger.d("BatchEventSource", "Failure in BatchEventSource", e, true)
        // Any failure discards every pending event, including ones added after the snapshot.
        source.pendingEvents.clear()
      }
    }
  }

  private fun getBatchIntervalMillis(): Long {
    val configuration = SDKConfigurationProvider.sdkConfigFlow.replayCache.firstOrNull()
    // Reads the replay cache so it never suspends; defaults to 5 s when no config is cached.
    return (configuration?.processedSDKConfiguration?.batchIntervalSeconds ?: 5) * 1000L
  }
}
