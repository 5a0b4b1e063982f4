/*
 * Required event whose payload is the voice hash; being required, it is allowed to send only with
 * a valid configuration, and SessionEvents decides its once-per-session rule.
 */
package app.discovery

import android.content.Context

internal class SpeechDataEvent(val voiceHash: String) : BaseEvent(EventType.SPEECH_DATA),
  EventPayload {
  override val isRequired: Boolean = true

  override fun register(): Boolean = RequestRegistry.register(this)

  override val shouldSendOncePerSession: Boolean
    get() = SessionEvents.isSessionScoped(this)

  override suspend fun buildPayload(context: Context) {
    properties.put("hash", voiceHash)
  }
}
