package app.discovery

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.channels.ProducerScope

/**
 * Collects TTS initialization status using callback-based API.
 *
 * Creates the TextToSpeech instance and forwards its initialization status to the scope.
 */
internal class TtsStatusCollector(private val holder: TtsHolder) {
  /**
   * Unlisted status values are ignored; a failed trySend drops the status.
   */
  fun notifyStatus(scope: ProducerScope<TaskResult>, status: Int) {
    when (status) {
      android.speech.tts.TextToSpeech.SUCCESS -> {
        scope.trySend(TaskResult.SUCCESS)
      }
      android.speech.tts.TextToSpeech.ERROR -> {
        scope.trySend(TaskResult.ERROR)
      }
      android.speech.tts.TextToSpeech.STOPPED -> {
        scope.trySend(TaskResult.STOPPED)
      }
    }
  }

  suspend fun collectStatus(scope: ProducerScope<TaskResult>) {
    // The instance is kept in the holder so the shutdown on close can reach it.
    holder.textToSpeech =
      android.speech.tts.TextToSpeech(holder.context.applicationContext) { status ->
        notifyStatus(scope, status)
      }
    // Suspends until the consumer stops collecting, then shuts the engine down.
    scope.awaitClose(TextToSpeechShutdown(holder))
  }
}
