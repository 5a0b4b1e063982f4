/*
 * Wraps an event for sending; complete marks it sent, drops EventPayload events from
 * RequestRegistry, then rethrows any error as RequestException.
 */
package app.discovery

data class EventRequest(val event: BaseEvent) {
  var processed = false

  fun complete(e: Throwable?) {
    event.sent = true
    if (event is EventPayload) {
      val ev = RequestRegistry.keyOf(event)
      RequestRegistry.requests.remove(ev)
    }
    if (e != null) throw RequestException(this, e)
  }

  override fun toString(): String = "$event request"
}
