/*
 * Runs a single SDK client that loads a configuration, builds its helpers, core event API, plugins
 * and challenge handler, and then accepts events. Start-up goes through start2, then
 * initFromConfig, then initSdk. Each step runs as a task on the shared TaskQueue, so start2
 * returns before the SDK is ready. Events go from sendEvent through either a queued task or an
 * ACTIVE-state listener to dispatchEvent and the core instance. onSendResult may then post a
 * delayed buffer flush on a private handler thread. The fields configuration, remoteConfig,
 * application, initTime, apiClient, coreInstance and pluginRegistry must all be set before
 * validateState lets any send proceed.
 */
package app.discovery

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import app.challenge.CertificatePinning
import app.challenge.ChallengeDependency
import app.challenge.ChallengeHandler
import app.challenge.ChallengeManager
import app.challenge.ChallengeTasks
import app.challenge.SdkIdentity
import app.common.AppState
import app.common.AppStateTracker
import app.common.EnvironmentChecks
import app.common.SdkLogger
import app.common.SdkUtils
import app.config.AccountIdType
import app.config.ActionType
import app.config.SdkConfiguration
import app.device.DeviceInfo
import app.network.HttpRequester
import app.tasks.Task
import app.tasks.TaskDefaults
import app.tasks.TaskQueue
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Locale

/**
 * Singleton with a private constructor; the only instance is the companion's, reached through
 * getInstance.
 */
class ForterClient private constructor() {

    // region Core fields
    private val stateHolder: SdkStateManager = SdkStateManagerProvider.get()
    /**
     * Set by start2 once a non-null application arrives, and required by validateState.
     */
    private var application: Application? = null
    /**
     * The ConfigState that updateConfiguration accepted; its features gate analytics.
     */
    private var remoteConfig: ConfigState? = null
    /**
     * Resolved configuration; read under the object lock by getConfiguration and isConfigValid.
     */
    private var configuration: SdkConfiguration? = null
    private var apiClient: ApiClient? = null
    /**
     * Wall-clock start time stamped by initHelpers; validateState treats the initial -1 as not yet
     * initialized.
     */
    private var initTime: Long = -1
    private val appState = AppStateTracker.instance

    /**
     * Core event API created in initCore; it receives dispatched events and holds the buffered
     * events that flushes send.
     */
    private var coreInstance: EventApiContract? = null
    /**
     * Holds the plugins that initCore starts; validateState also requires it to be non-null.
     */
    private var pluginRegistry: ContextLazyHolder? = null
    private val taskQueue = TaskQueue.getInstance()

    // endregion

    // region Flush scheduling & event auth
    private var flushPending: Boolean = false
    /**
     * Handler on handlerThread's looper. It stays null if thread creation failed, and then
     * scheduleFlushBuffer does nothing.
     */
    private var handler: Handler? = null
    private var handlerThread: HandlerThread? = null
    /**
     * Set by createChallengeHandler from the "eventAuth" feature.
     */
    private var eventAuthEnabled: Boolean = false

    // endregion

    // Time of the last analytics dispatch, used to throttle analytics calls.
    private var lastAnalyticsTime: Long = 0

    /**
     * Returns false only when the client is not initialized at call time. True means the event was
     * accepted for later dispatch, not that it was delivered. With the queue enabled, the task
     * waits on the SDK state dependency; otherwise the listener runs once the state is ACTIVE.
     */
    fun sendEvent(event: BaseEvent): Boolean {

        if (!validateState(false)) return false

        if (taskQueue.isEnabled()) {
            taskQueue.enqueue(
                Task.Builder().apply {
                    setTag("$event sendEvent")
                    addDependency(Task.Dependency("sdk_state_dependency"))
                    // isDirect is true, so a successful hand-off may trigger scheduleFlushBuffer
                    // in onSendResult.
                    setExecutable { dispatchEvent(event, true) }
                }.build(),
            )
        } else {
            stateHolder
                .stateListeners
                .runOnState(SdkState.ACTIVE) { dispatchEvent(event, true) }
        }

        return true
    }

    /**
     * A null entry or an event that sendEvent rejects is logged, and the remaining events are
     * still sent; no result is returned.
     */
    fun sendEvents(vararg events: BaseEvent?) {
        if (events.isEmpty()) return

        for (event in events) {
            if (event == null || !sendEvent(event)) {
                SdkLogger.warn(LOG_TAG, "event " + event?.eventType?.name + " failed to be sent")
            }
        }
    }

    /**
     * When the client is initialized with a configuration, this is true only if pausing in
     * background is configured and the app is currently in background. For example, with pause off
     * and the app in background, the result is false.
     */
    @Synchronized
    fun isBackgroundReady(): Boolean {
        val fgBgValid = instance.validateState(false)
        val cfg = getConfiguration()
        val isOnBackground = appState.currentState() == AppState.ON_BACKGROUND

        // Without a valid state or configuration, the result falls back to whether the app is in
        // background.
        if (!fgBgValid || cfg == null) return isOnBackground

        return cfg.shouldPauseInBackground() && isOnBackground
    }

    @Synchronized
    fun getConfiguration(): SdkConfiguration? = configuration

    /**
     * Executable of the flush task. It returns flushBuffer's result, or false while the core is
     * absent.
     */
    private fun isCoreReady(): Boolean = coreInstance?.flushBuffer() ?: false

    /**
     * Sends one request per parameter value of the "analytics" feature, using that value as the
     * URL. It returns false when the client is uninitialized or when called again within 1.5
     * seconds.
     */
    private fun sendQueuedAnalytics(): Boolean {
        if (!validateState(false) || remoteConfig == null || apiClient == null || application == null) {
            return false
        }

        // Analytics calls are sent at most once every 1.5 seconds.
        if (lastAnalyticsTime + 1500L > System.currentTimeMillis()) {
            return false
        }

        // The timestamp is taken before any request is sent. A call at 10,000 ms therefore blocks
        // calls until 11,500 ms, even if a request fails.
        lastAnalyticsTime = System.currentTimeMillis()

        // A missing or disabled feature sends nothing but still returns true.
        remoteConfig?.getFeature("analytics")?.also {
            if (ConfigValues.isEnabled(it.enabled)) {
                for (param in it.params) {
                    val url = param.value

                    apiClient!!.sendAnalyticsRequest(url, application)
                }
            }
        }

        return true
    }

    /**
     * Posts a FlushBufferTask to run after the configured number of seconds. It returns silently
     * unless the client is initialized and has a configuration, a core instance, an application
     * and a handler.
     */
    private fun scheduleFlushBuffer() {
        if (!validateState(false) || configuration == null || coreInstance == null || application == null || handler == null) {
            return
        }

        // Local copy of the handler, so the handler read here is the one that receives the post.
        val handlerLocal = handler

        try {
            // A flush period of zero or less, or an empty buffer, schedules nothing.
            if (configuration!!.getBufferFlushSeconds() > 0 && coreInstance!!.getBufferedEventCount() > 0) {
                // The flag is raised before posting, so a concurrent onSendResult sees a flush as
                // already pending.
                synchronized(this@ForterClient) { flushPending = true }

                // Converts seconds to milliseconds. For example, 5 seconds gives a post at
                // uptimeMillis() + 5000.
                val timeInMillis = configuration!!.getBufferFlushSeconds() * 1000
                // postAtTime returns false when the looper is exiting. In that case the buffer is
                // flushed now rather than waiting.
                if (!handlerLocal!!.postAtTime(
                        FlushBufferTask(this@ForterClient),
                        SystemClock.uptimeMillis() + timeInMillis,
                    )
                ) {
                    clearFlushPendingAndFlush()
                }
            }
        } catch (t: Throwable) {
            // If we threw an exception when trying to set an alarm, make sure we're not going to block the
            // flush no matter what.
            SdkLogger.warn(LOG_TAG, "Caught exception trying to setAlarm: " + t.message)
            // Any throw while scheduling also falls back to an immediate flush, so buffered events
            // are not left waiting.
            clearFlushPendingAndFlush()
        }
    }

    /**
     * Queues sendQueuedAnalytics behind the SDK state dependency with default task settings. The
     * throttle inside sendQueuedAnalytics still applies when the task runs.
     */
    fun queueAnalyticsSend() {
        taskQueue.enqueue(
            Task.Builder().apply {
                setTag("sendGeneralAnalyticsEvent")
                TaskDefaults.applyTo(this, null)
                addDependency(Task.Dependency("sdk_state_dependency"))
                setExecutable(::sendQueuedAnalytics)
            }.build(),
        )
    }

    /**
     * Queues setIdentifier behind the SDK state dependency. The Boolean result stays inside the
     * task, and the caller gets no feedback.
     */
    fun setIdentifierAsync(
        identifier: AccountIdType,
        value: String?,
    ) {
        taskQueue.enqueue(
            Task.Builder().apply {
                addDependency(Task.Dependency("sdk_state_dependency"))
                setExecutable { setIdentifier(identifier, value) }
            }.build(),
        )
    }

    /**
     * A null event returns false without any logging; other events get sendEvent's result.
     */
    fun sendEventIfNotNull(event: BaseEvent?): Boolean {
        return if (event == null) {
            false
        } else sendEvent(event)
    }

    /**
     * Clears flushPending so later events can schedule a new flush, then queues a flush task
     * instead of flushing inline.
     */
    private fun clearFlushPendingAndFlush() {
        SdkLogger.warn(
            LOG_TAG,
            "Failed to setAlarm (queue sending buffer). Triggered buffer transmitting",
        )
        synchronized(this@ForterClient) { flushPending = false }
        flushEventsBuffer()
    }

    /**
     * Takes the configuration under the lock, then runs every check without stopping at the first
     * failure. Empty site or mobile ids, any negative numeric limit, or a base or error-report URL
     * rejected by isValidForterUrl makes it false.
     */
    fun isConfigValid(): Boolean {
        val cfg = synchronized(this@ForterClient) { configuration }
        if (cfg == null) {
            return false
        }
        var valid = true
        if (cfg.getSiteId() == null || "" == cfg.getSiteId()) {
            valid = false
        }
        if (cfg.getMobileUid() == null || "" == cfg.getMobileUid()) {
            valid = false
        }
        cfg.getHostAppVersion()
        if (cfg.getBufferFlushSeconds() < 0) {
            valid = false
        }
        if (cfg.getMaxBufferedEvents() < 0) {
            valid = false
        }
        if (cfg.getConnectTimeout() < 0) {
            valid = false
        }
        if (cfg.getMaxCacheBytes() < 0) {
            valid = false
        }
        if (cfg.getReadTimeout() < 0) {
            valid = false
        }
        if (cfg.getMaxRetries() < 0) {
            valid = false
        }
        if (cfg.getSampleRate() < 0.0f) {
            valid = false
        }
        if (!isValidForterUrl(cfg.getBaseUrl())) {
            valid = false
        }
        if (!isValidForterUrl(cfg.getErrorReportUrl())) {
            valid = false
        }
        return valid
    }

    fun logThrowable(e: Throwable) {
        sendErrorEvent(e.message ?: "Unknown error", Log.getStackTraceString(e))
    }

    fun sendErrorEvent(
        message: String,
        stackTrace: String?,
    ) {
        if (!validateState(false)) return

        sendEvent(ErrorEvent(message, stackTrace))
        flushEventsBuffer()
    }

    /**
     * Builds a ConfigState, either fetched remotely or wrapped around the local config, and queues
     * the SDK init task. Any status other than 1 destroys the SDK state and returns false.
     */
    fun initFromConfig(
        config: SdkConfiguration,
        application: Application,
    ): Boolean {
        val configState: ConfigState
        if (config.shouldFetchRemoteConfig()) {
            val siteId = config.getSiteId()
            val mobileUid = config.getMobileUid()
            // Empty site or mobile ids are replaced by fixed literals before the remote load.
            configState =
                RemoteConfigLoader.instance
                    .load(
                        if (SdkUtils.isEmpty(siteId)) "deadbeefcafe" else siteId,
                        if (SdkUtils.isEmpty(mobileUid)) "null" else mobileUid,
                        HttpRequester(GzipHttpsConnectionFactory()),
                        3,
                    )
        } else {
            // The local path marks the state as status 1 and default, so it always continues into
            // initialization.
            configState = ConfigState()
            configState.status = 1
            configState.configuration = config
            configState.isDefault = true
        }

        // Only status 1 lets the initialization continue.
        when (configState.status) {
            1 -> {
                val awmFeature = configState.getFeature("awm")
                // Must run before createChallengeHandler, which registers the ChallengeDependency
                // only while the queue is enabled.
                taskQueue.setEnabled(awmFeature != null && ConfigValues.isEnabled(awmFeature.enabled))

                val challengeHandler: ChallengeManager = createChallengeHandler(
                    application,
                    configState,
                    config.getMobileUid(),
                    config.getSiteId(),
                )

                // The init task requires a challenge, and any error in it goes to onInitError,
                // which moves the state to ERROR.
                taskQueue.enqueue(
                    Task.Builder().apply {
                        setTag("Init SDK State")
                        ChallengeTasks.requireChallenge(this)
                        setExecutable { initSdk(configState, config, application, challengeHandler) }
                    }.build(),
                    ::onInitError,
                )
                return true
            }

            else -> {
                stateHolder.setState(SdkState.DESTROYED)
                return false
            }
        }
    }

    /**
     * A merchant account id is stored on the configuration and needs a valid state and a non-null
     * configuration. Any other identifier type goes into AccountIdStore under a lock on its class.
     * Either way, an AccountIdEvent is then sent and its acceptance is returned.
     */
    private fun setIdentifier(
        identifier: AccountIdType,
        value: String?,
    ): Boolean {
        if (identifier == AccountIdType.MERCHANT_ACCOUNT_ID) {
            validateState(false).also {
                if (!it) return false
            }

            configuration?.also {
                it.setMerchantAccountId(value)
            } ?: return false
        } else {
            synchronized(AccountIdStore::class.java) {
                try {
                    AccountIdStore.ids[identifier] = value
                } catch (e: Exception) {
                    return false
                }
            }
        }
        return sendEvent(AccountIdEvent(ActionType.ACCOUNT_ID_ADDED))
    }

    /**
     * Starts the SDK. A null application or config ends in INVALID_CONF, and a failed environment
     * check or app-state registration ends in ERROR. Otherwise it queues the configuration fetch.
     */
    fun start2(
        application: Application?,
        config: SdkConfiguration?,
    ) {
        stateHolder.setState(SdkState.STARTING)

        if (application == null) {
            stateHolder.setState(SdkState.INVALID_CONF)
            return
        }

        if (config == null) {
            stateHolder.setState(SdkState.INVALID_CONF)
            return
        }

        this.application = application

        // The user id is stored before the environment checks, so it is kept even when start-up
        // then fails.
        ValueStore.getInstance().setUserId(config.getMobileUid())

        if (EnvironmentChecks.isSupported(application).not()) {
            stateHolder.setState(SdkState.ERROR)
            return
        }

        if (AppStateTracker.register(application).not()) {
            stateHolder.setState(SdkState.ERROR)
            return
        }

        // The state dependency is registered before the fetch task is queued, so tasks that depend
        // on the SDK state have something to wait on.
        taskQueue.registerDependency(SdkStateDependency(SdkStateManager.instance))

        taskQueue.enqueue(
            Task.Builder().apply {
                setTag("Fetch SDK Configuration")
                TaskDefaults.applyTo(this, null)
                setExecutable { initFromConfig(config, application) }
            }.build(),
        )
    }

    /**
     * Queues the network send with default task settings. Every event except ERROR-type events
     * also requires a challenge first. Returns false without queueing when the client is
     * uninitialized.
     */
    fun internalSendEventToNetwork(event: BaseEvent): Boolean {
        if (!validateState(false)) return false

        val builder = Task.Builder().apply {
            setTag("$event internalSendEventToNetwork")
            TaskDefaults.applyTo(this, null)
            setExecutable { performSendEvent(event) }
        }
        if (event.eventType != EventType.ERROR) {
            ChallengeTasks.requireChallenge(builder)
        }
        taskQueue.enqueue(builder.build())
        return true
    }

    /**
     * Every check runs, and all seven fields must be set. Only the first three failures are
     * logged, and only when logIfFail is true.
     */
    @Synchronized
    private fun validateState(logIfFail: Boolean): Boolean {
        var valid = true

        if (configuration == null) {
            valid = false
            if (logIfFail) {
                SdkLogger.log(LOG_TAG, "Forter state validation: Configuration cannot be null")
            }
        }

        if (remoteConfig == null) {
            valid = false
            if (logIfFail) {
                SdkLogger.log(LOG_TAG, "Forter state validation: Remote configuration cannot be null")
            }
        }

        if (application == null) {
            valid = false
            if (logIfFail) {
                SdkLogger.log(LOG_TAG, "Forter state validation: Context cannot be null")
            }
        }

        if (initTime < 0) {
            valid = false
        }

        if (apiClient == null) {
            valid = false
        }

        if (coreInstance == null) {
            valid = false
        }

        if (pluginRegistry == null) {
            valid = false
        }

        return valid
    }

    /**
     * Queues a flush of the core buffer behind the SDK state dependency; the result of isCoreReady
     * becomes the task result.
     */
    private fun flushEventsBuffer() {
        taskQueue.enqueue(
            Task.Builder().apply {
                setTag("flushEventsBuffer")
                TaskDefaults.applyTo(this, null)
                addDependency(Task.Dependency("sdk_state_dependency"))
                setExecutable(::isCoreReady)
            }.build(),
        )
    }

    // Hands the event to the core event API and handles the result once it completes.
    private fun dispatchEvent(
        event: BaseEvent,
        isDirect: Boolean,
    ): Boolean {
        // The explicit null check on coreInstance guards the safe call below.
        if (!validateState(false) || coreInstance == null) {
            return false
        }

        // The result is handled asynchronously when the core's send completes; a null job means no
        // callback runs.
        coreInstance?.sendEvent(event)?.invokeOnCompletion { error ->
            onSendResult(error, isDirect)
        }

        return true
    }

    /**
     * On failure, reports an error event. On success, it schedules a delayed flush only for direct
     * sends when immediate send is off, no flush is pending and the client is not background
     * ready.
     */
    private fun onSendResult(
        error: Throwable?,
        isDirect: Boolean,
    ): Unit? {
        if (error != null) {
            sendErrorEvent("Failed to queue event, got ex: ${error.message}", null)
            return null
        }

        val cfg = configuration
        var p: Boolean
        // flushPending is read under the same lock that scheduleFlushBuffer and
        // clearFlushPendingAndFlush use to write it.
        synchronized(this) { p = flushPending }

        // For example, with immediate send off, nothing pending and the app in foreground, a
        // direct send schedules a flush.
        if (isDirect && cfg != null && !cfg.isImmediateSend() && !p && !isBackgroundReady()) {
            scheduleFlushBuffer()
        }
        return null
    }

    /**
     * Sends one event through ApiClient on the queue's thread. Any exception, including a failed
     * cast, is logged and returns false.
     */
    private fun performSendEvent(event: BaseEvent): Boolean {
        isConfigValid()

        try {
            if (apiClient == null) {
                SdkLogger.warn(
                    LOG_TAG,
                    "Tried to sendEvent when ForterAPIClient is not initialized",
                )
                return false
            }

            // Dispatch by the ordinal of the event type.
            when (event.eventType.ordinal) {
                // Ordinal 1 posts the unsigned payload to the error-report URL.
                1 -> {
                    val payload = apiClient!!.buildPayload(event)
                    apiClient!!.send(
                        event.eventType.typeName,
                        ApiClient.errorUrl,
                        payload,
                        payload.toString(),
                        null,
                    )
                }
                // Ordinal 2 needs the event to implement EventSourceOwner; otherwise the cast
                // throws and the catch below returns false.
                2 -> apiClient!!.sendEventSource(event as EventSourceOwner)
                // Ordinal 3 is sent as a PageEvent. Its name joins the type name and the
                // navigation type, and its body is signed like the default case.
                3 -> {
                    val pageEvent = event as PageEvent
                    val payload = apiClient!!.buildPayload(pageEvent)
                    val body = payload.toString()
                    apiClient!!.send(
                        pageEvent.eventType.typeName + pageEvent.navigationType,
                        ApiClient.baseUrl + "/" + EndpointNames.of(2).lowercase(Locale.getDefault()),
                        payload,
                        body,
                        apiClient!!.sign(body),
                    )
                }
                else -> {
                    // Every other ordinal posts to the base URL plus the lowercased endpoint name,
                    // with the body signature.
                    val payload = apiClient!!.buildPayload(event)
                    val body = payload.toString()
                    apiClient!!.send(
                        event.eventType.typeName,
                        ApiClient.baseUrl + "/" + EndpointNames.of(2).lowercase(Locale.getDefault()),
                        payload,
                        body,
                        apiClient!!.sign(body),
                    )
                }
            }
        } catch (e: Exception) {
            SdkLogger.warn(LOG_TAG, "Caught exception trying to sendEvent: " + e.message)
            return false
        }

        return true
    }

    /**
     * Stores the resolved configuration and its state before validating it. When validation fails,
     * those fields keep the new values, but ApiClient's URLs are left unchanged.
     */
    @Synchronized
    private fun updateConfiguration(configState: ConfigState): Boolean {
        val config = configState.resolveConfiguration() ?: return false
        remoteConfig = configState
        configuration = config
        if (!isConfigValid()) {
            return false
        }
        ApiClient.baseUrl = config.getBaseUrl()
        ApiClient.errorUrl = config.getErrorReportUrl()
        return true
    }

    /**
     * Creates the API client and the flush handler thread. initTime is stamped even if the thread
     * fails, leaving handler null.
     */
    private fun initHelpers(application: Application) {
        apiClient = ApiClient(application)

        // Create the handler thread and the handler used to schedule buffer flushes.
        try {
            handlerThread = HandlerThread("ForterClient")
            handlerThread!!.start()
            handler = Handler(handlerThread!!.looper)
        } catch (t: Throwable) {
            val errorMsg =
                "ForterClient::initHelpers() -> got exception while creating new handlerThread!! : " + t.message

            SdkLogger.warn(LOG_TAG, errorMsg)
            sendErrorEvent(errorMsg, null)
        }

        initTime = System.currentTimeMillis()
    }

    /**
     * Creates the core event API and starts every plugin in the registry. It then routes SdkLogger
     * errors into logThrowable.
     */
    private fun initCore(
        context: Context,
        configState: ConfigState,
    ) {
        coreInstance = EventApi.getInstance(context.applicationContext, configState)

        pluginRegistry = ContextLazyHolder(context)

        // Each plugin starts separately, so one failing plugin is reported and the rest still
        // start.
        pluginRegistry?.lazyConfig?.value?.values?.forEach { plugin ->
            kotlin.runCatching { plugin?.start() }
                .onFailure {
                    SdkLogger.report("FTRDataPlugins", it.message, it, true)
                }
        }

        SdkLogger.setErrorHandler(::logThrowable)

        SdkLogger.log(LOG_TAG, "[ForterSDK] started successfully")
    }

    /**
     * Builds the challenge handler and configures it from the "eventAuth" feature parameters. The
     * handler's ChallengeDependency is registered only when the task queue is enabled.
     */
    private fun createChallengeHandler(
        context: Context,
        config: ConfigState,
        mobileUid: String?,
        siteId: String?,
    ): ChallengeHandler {
        val challengeHandler =
            ChallengeHandler(context, RetryPolicyConfig(), ChallengeEnvironment.instance)

        val eventAuth = config.getFeature("eventAuth")
        eventAuthEnabled = eventAuth != null && ConfigValues.isEnabled(eventAuth.enabled)
        var sessionToken = false
        var isRetryMandatory = false

        if (eventAuthEnabled) {
            val approxEventStreamParams = eventAuth!!.params

            // The session token setting is true only when the parameter exists and its value is
            // enabled.
            sessionToken = ConfigValues.find(approxEventStreamParams, "sessionToken")
                ?.let { ConfigValues.isEnabled(it.value) } == true

            // Each auth token the handler emits is stored through setAuthToken.
            challengeHandler.getAuthTokenEvents().subscribe(fun(it: String) = setAuthToken(it))

            isRetryMandatory = ConfigValues.find(approxEventStreamParams, "authErrors")
                ?.let { ConfigValues.isEnabled(it.value) } == true
            // A TTL or retry count that does not parse as a number is ignored, and the handler
            // keeps its own setting.
            ConfigValues.find(approxEventStreamParams, "challengeTTLMillis")?.value?.toLongOrNull()
                ?.let { challengeHandler.setChallengeTtlMillis(it) }
            ConfigValues.find(approxEventStreamParams, "timeoutRetryCount")?.value?.toIntOrNull()
                ?.let { challengeHandler.setTimeoutRetryCount(it) }
        }
        challengeHandler.setEventAuthEnabled(eventAuthEnabled)
        challengeHandler.setSessionTokenEnabled(sessionToken)
        // Auth-error retries need both event auth and the "authErrors" parameter.
        challengeHandler.setAuthErrorsEnabled((eventAuthEnabled && isRetryMandatory))

        if (taskQueue.isEnabled()) {
            taskQueue.registerDependency(
                ChallengeDependency(
                    challengeHandler,
                    SdkIdentity(mobileUid, siteId),
                    DeviceInfo.from(context),
                ),
            )
        }
        return challengeHandler
    }

    /**
     * Applies the configuration, then either flushes an already initialized core or builds helpers
     * and the core on the first run. The task always returns true, and failures are reported only
     * through SdkState.
     */
    private fun initSdk(
        configState: ConfigState,
        config: SdkConfiguration,
        application: Application?,
        challengeHandler: ChallengeManager,
    ): Boolean {
        // Under the configState lock, the cached configuration is cleared and the configuration is
        // replaced by a new SdkConfiguration built from config, before updateConfiguration reads
        // it.
        synchronized(configState) {
            configState.cachedConfiguration = null
            configState.configuration = SdkConfiguration(config)
        }

        if (application?.applicationContext == null) {
            SdkLogger.log(LOG_TAG, "Failed to initiate SDK -> context was null")
            stateHolder.setState(SdkState.ERROR)
            return true
        }

        if (updateConfiguration(configState)) {
            // On the first run, coreInstance and pluginRegistry are still null, so this logs the
            // missing fields and takes the init branch.
            if (validateState(true)) {
                coreInstance?.flushBuffer()
            } else {
                initHelpers(application)

                initCore(application, configState)
            }
            // Without the queue, the state becomes ACTIVE only through onInitSuccess after the
            // challenge handler starts. With the queue, the state becomes ACTIVE here, and the
            // challenge is handled by the ChallengeDependency.
            if (!taskQueue.isEnabled()) {
                challengeHandler.start(
                    SdkIdentity(config.getMobileUid(), config.getSiteId()),
                    ::onSkipPinning,
                    ::onPinningFailure,
                    ::onInitSuccess,
                )
            } else {
                stateHolder.setState(SdkState.ACTIVE)
            }
        } else {
            SdkLogger.log(LOG_TAG, "Failed to initiate SDK -> failed updating conf internally")
            stateHolder.setState(SdkState.ERROR)
        }
        return true
    }

    private fun onSkipPinning(certificate: X509Certificate): Unit? {
        return null
    }

    /**
     * PinningDisabledException is not reported; every other pinning error is.
     */
    private fun onPinningFailure(error: Throwable): Unit? {
        if (error !is CertificatePinning.PinningDisabledException) {
            SdkLogger.report(LOG_TAG, error.message, error, true)
        }
        return null
    }

    private fun onInitSuccess(): Unit? {
        stateHolder.setState(SdkState.ACTIVE)
        return null
    }

    /**
     * Error callback for the init task queued in initFromConfig.
     */
    private fun onInitError(error: Throwable) {
        SdkLogger.error(LOG_TAG, "received error on init sdk state job", error)
        stateHolder.setState(SdkState.ERROR)
    }

    // region Companion
    companion object {
        private const val LOG_TAG = "ForterClient"

        // Singleton instance.
        private val instance = ForterClient()

        /**
         * Needs a non-empty string that parses as a URL with the https scheme and a host ending in
         * the fixed suffix. An http URL with a matching host is false, and a malformed string is
         * caught and gives false.
         */
        fun isValidForterUrl(urlString: String?): Boolean {
            if (urlString.isNullOrEmpty()) {
                return false
            }
            return try {
                URL(urlString)
                    .let {
                        it.protocol == "https" && it.host.endsWith("forter.com")
                    }
            } catch (e: MalformedURLException) {
                false
            }
        }

        /**
         * Lives in the companion so the challenge handler's token subscription can store tokens
         * without going through the instance.
         */
        fun setAuthToken(authToken: String) {
            ValueStore.getInstance().setAuthToken(authToken)
        }

        fun getInstance(): ForterClient {
            return instance
        }
    }
    // endregion
}
