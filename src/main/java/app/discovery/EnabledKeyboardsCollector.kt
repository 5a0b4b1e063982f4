/*
 * When the feature filter allows it, writes the enabled keyboard languages into the payload, cut
 * to at most 249 characters, so a 300-character list keeps its first 249.
 */
package app.discovery

import android.content.Context
import org.json.JSONObject

internal class EnabledKeyboardsCollector(
  private val parent: EventSourceOwner,
  private val context: Context,
  private val payload: JSONObject,
) {
  fun collect() {
    if (parent.featureFlagsLazy.value.isAllowed("enabledKeyboardsLanguages")) {
      val languages = DeviceUtils.getEnabledKeyboardLanguages(context)
      val trimmed = languages.substring(0, if (languages.length < 250) languages.length else 249)
      payload.put("enabledKeyboardsLanguages", trimmed)
    }
  }
}
