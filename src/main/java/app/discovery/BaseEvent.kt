/*
 * Abstract event with a type, creation timestamp and JSON properties that subclasses fill in
 * buildPayload. collect launches that work in EventScope and keeps the Job, so it must run before
 * awaitCollection. validate rejects events past the configured lifetime or size, isAllowedToSend
 * combines configuration checks with the sent flag, and toJson wraps name, data and timestamp.
 */
package app.discovery

import android.content.Context
import app.logging.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

abstract class BaseEvent(
    val eventType: EventType,
    val timestamp: Long,
    val properties: JSONObject,
) : EventData {
    var collectionJob: Job? = null

    var sent = false

    open val name: String
        get() = eventType.value

    open val displayName: String
        get() = eventType.value

    /**
     * Looked up once, on first access, by name, so subclasses that override name get configuration
     * for their own name.
     */
    val sdkConfigLazy = lazy { getConfigValue(name) }
    val featureFlagsLazy = lazy { FieldFilter(this) }

    val dataLazy = lazy { DataLazyFactory(this) }

    constructor(eventType: EventType) : this(eventType, System.currentTimeMillis(), JSONObject())

    suspend fun awaitCollection() {
        // join returns Unit, so the throw runs only when collectionJob is null.
        collectionJob?.join()
            ?: throw UtilFailure(this, "collectionJob is null, did you invoke 'collect'?", null)
        // The name is read here but its value is not used
        name
    }

    open fun isVersionSupported(): Boolean {
        if (this !is EventPayload) {
            return true
        }

        // Missing configuration or version counts as 0 and fails the check; events that are not
        // EventPayload skip it.
        val serverSdkVersion = sdkConfigLazy.value?.version?.toInt() ?: 0
        return serverSdkVersion >= 900
    }

    open val isRequired: Boolean
        get() = false

    override val dataJson: JSONObject
        get() = runCatching {
            properties.sortKeys()
        }.onFailure {
            Logger.d("ForterEvent", "Failed converting event $name to JSON", it, true)
        }.getOrElse { JSONObject() }

    open fun requestData(): JSONObject = dataJson

    open suspend fun validate() {
        val configuration = SDKConfigurationProvider.sdkConfigFlow.first()
        // Lifetime is in seconds and timestamp in milliseconds: created at 10_000 with a 60 s
        // lifetime, the event expires once the clock passes 70_000.
        if (timestamp + configuration.processedSDKConfiguration.eventLifetimeSeconds * 1000 < System.currentTimeMillis()) {
            throw EventExpiredException(this)
        }
        if (estimatedSize() > configuration.processedSDKConfiguration.maxEventSize) {
            throw EventTooLargeException(this)
        }
    }

    suspend fun collect(context: Context) {
        withContext(EventScope.scope.coroutineContext) {
            // The job runs in EventScope, so collect returns once it is launched, before
            // buildPayload finishes.
            collectionJob = launch { collectData(context) }
        }
    }

    suspend fun collectData(context: Context) {
        runCatching {
            buildPayload(context)
        }.exceptionOrNull()?.let {
            throw UtilFailure(this, "data collection failure", it)
        }
    }

    open fun isAllowedToSend(): Boolean {
        // Required events, and any event that has configuration, need a non-null configuration
        // with a valid version; otherwise only the sent flag decides.
        if (isRequired || sdkConfigLazy.value != null) {
            val config = sdkConfigLazy.value
            if (config == null || !ConfigValidator.isValid(config.version)) {
                return false
            }
        }
        return !sent
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("type", name)
            json.put("data", dataJson)
            json.put("timestamp", timestamp.toString())
        } catch (e: JSONException) {
            Logger.e("ForterEvent", "Error while creating JSON")
        }
        return json
    }

    override fun toString(): String = name

    abstract suspend fun buildPayload(context: Context)
}
