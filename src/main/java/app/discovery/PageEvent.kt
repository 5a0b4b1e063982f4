/*
 * Navigation event whose name appends the lowercased navigation type to the event type value,
 * which also keys its configuration lookup. buildPayload writes each page field into properties
 * only when the feature filter allows that key, and dataJson returns properties as is, bypassing
 * BaseEvent's sortKeys conversion. It registers through RequestRegistry and is not limited to once
 * per session.
 */
package app.discovery

import android.content.Context
import app.config.NavigationType
import org.json.JSONObject

public class PageEvent(
    public val pageId: String?,
    public val pageTitle: String,
    public val pageCategory: String? = null,
    public val navigationType: NavigationType,
    public val sessionId: String? = null,
    public val pageOther: String? = null,
) : BaseEvent(EventType.NAVIGATION), EventPayload {
    public override val name: String
        get() = eventType.value + navigationType.toString().lowercase()
    public override val dataJson: JSONObject
        get() = properties

    override fun register(): Boolean = RequestRegistry.register(this)

    override suspend fun buildPayload(context: Context) {
        val payload = properties

        if (featureFlagsLazy.value.isAllowed("pageTitle")) payload.put("pageTitle", pageTitle)
        // A null value leaves the key out, since JSONObject.put with null removes the mapping.
        if (featureFlagsLazy.value.isAllowed("pageID")) payload.put("pageID", pageId)
        if (featureFlagsLazy.value.isAllowed("pageCategory")) payload.put("pageCategory", pageCategory)
        if (featureFlagsLazy.value.isAllowed("sessionID")) payload.put("sessionID", sessionId)
        if (featureFlagsLazy.value.isAllowed("other")) payload.put("other", pageOther)
    }

    override val shouldSendOncePerSession: Boolean
        get() = false
}
