/*
 * Builds the SDK's single entry object for smart glasses and wires every feature client around one
 * glasses transport. The create factory picks that transport from the explicit config, a
 * build-time or environment session URL, registered vendor modules, a debug simulator or phone
 * audio. One shared coroutine scope owns every background job started during wiring. One shared
 * event logger carries runtime events between clients, bridges, telemetry and the logcat sink.
 * Order matters: attestation and telemetry come first so later parts can authorize and report,
 * voice is built before the assistant and reads its state through a shared reference, and the
 * transport bridges start only after all clients exist. shutdown stops the transport and then
 * cancels the scope.
 */
package com.zennelor.glasses.core

import android.util.Log
import com.zennelor.glasses.core.assistant.AssistantClient
import com.zennelor.glasses.core.assistant.AssistantState
import com.zennelor.glasses.core.impl.AnonymousDeviceId
import com.zennelor.glasses.core.impl.AssistantConfigClient
import com.zennelor.glasses.core.impl.AssistantTransportBridge
import com.zennelor.glasses.core.impl.AttestClient
import com.zennelor.glasses.core.impl.ConnectionConfigClient
import com.zennelor.glasses.core.impl.DefaultAssistantClient
import com.zennelor.glasses.core.impl.DefaultAudioClient
import com.zennelor.glasses.core.impl.DefaultCameraClient
import com.zennelor.glasses.core.impl.DefaultConnectionClient
import com.zennelor.glasses.core.impl.DefaultDisplayClient
import com.zennelor.glasses.core.impl.DefaultObservabilityClient
import com.zennelor.glasses.core.impl.DefaultRuntimeClient
import com.zennelor.glasses.core.impl.DefaultTelemetryClient
import com.zennelor.glasses.core.impl.DefaultToggleClient
import com.zennelor.glasses.core.impl.DefaultVoiceClient
import com.zennelor.glasses.core.impl.DeviceInstallStore
import com.zennelor.glasses.core.impl.EnvironmentClassifier
import com.zennelor.glasses.core.impl.GatewayBacking
import com.zennelor.glasses.core.impl.HostedMediaStore
import com.zennelor.glasses.core.impl.HttpMediaDelivery
import com.zennelor.glasses.core.impl.HttpMediaUploader
import com.zennelor.glasses.core.impl.TelemetryBridge
import com.zennelor.glasses.core.impl.TelemetryContext
import com.zennelor.glasses.core.impl.TelemetryPoster
import com.zennelor.glasses.core.impl.ToggleTransportBridge
import com.zennelor.glasses.core.impl.VoiceTransportBridge
import com.zennelor.glasses.core.impl.defaultAssistantConfigEndpoint
import com.zennelor.glasses.core.impl.defaultAttestEndpoint
import com.zennelor.glasses.core.impl.defaultConnectionConfigEndpoint
import com.zennelor.glasses.core.impl.defaultDisplayMediaEndpoint
import com.zennelor.glasses.core.impl.defaultGatewayChatUrl
import com.zennelor.glasses.core.impl.defaultGatewayMemoryUrl
import com.zennelor.glasses.core.impl.defaultGatewayRealtimeUrl
import com.zennelor.glasses.core.impl.reconcileEnvironment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient

/**
 * Holds the clients that create has already wired, so calling the constructor directly gets none
 * of the bridges, log sinks, debug channel or baseline event that create starts. capabilities is
 * recomputed on every read from the transport's current vendor and model, falling back to the META
 * vendor wire id when no vendor is known yet.
 */
class ZennelorGlasses(
    /** Underlying glasses transport. */
    val transport: GlassesTransport,
    /** Concrete transport that ended up serving the connection. */
    val transportChosen: TransportChosen,
    /** How [transportChosen] was selected. */
    val selectionSource: TransportSelectionSource,
    private val scope: CoroutineScope,
    /** Pair, connect, disconnect, observe state. */
    val connection: ConnectionClient,
    /** Capture photos and open video sessions. */
    val camera: CameraClient,
    /** Open audio sessions. */
    val audio: AudioClient,
    /** Show media on the glasses display. */
    val display: DisplayClient,
    /** Register handlers for cloud-driven commands and logs. */
    val runtime: RuntimeClient,
    /** Read / write developer-declared toggles. See [ToggleClient]. */
    val toggles: ToggleClient,
    /** Local voice orchestration. */
    val voice: VoiceClient,
    /** App telemetry event tracking. */
    val telemetry: TelemetryClient,
    /** Frame timing + dropped-frame signals. */
    val observability: ObservabilityClient,
    /** Cloud-managed voice-assistant client. */
    val assistant: AssistantClient,
    /** Gateway connection settings for voice agents. */
    val connectionConfig: ConnectionConfigSource,
    val usedCapabilities: Set<CapabilityKind>,
    /** Internal event stream for SDK wiring (bridges, telemetry, diagnostics). */
    internal val eventLogger: EventLogger,
) {

    /** Device identity backed by the transport. */
    val device: DeviceIdentityClient = DeviceIdentityClient(transport)

    /**
     * Capabilities from the connected device's profile.
     */
    val capabilities: GlassesCapabilities
        get() = deviceCapabilityProfile(
            vendorId = transport.currentVendorId() ?: GlassesVendor.META.wireId,
            modelId = transport.currentDeviceModelId(),
            displayCapable = transport.isDisplayCapable,
        ).let { GlassesCapabilities(it.camera, it.microphone, it.speaker, it.display) }

    /**
     * Shuts the transport down while the scope is still active, so bridges and collectors can
     * still react to it. The scope is cancelled afterwards, which stops every coroutine create
     * launched. Work launched on the scope after that point never runs.
     */
    suspend fun shutdown() {
        transport.shutdown()
        scope.cancel()
    }

    companion object {
        /**
         * Used only when the config gives no telemetryEndpoint; the host comes from endpointHost
         * for the telemetry channel in the effective environment, not the configured one.
         */
        private fun defaultTelemetryEndpoint(env: ZennelorEnvironment): String =
            "https://${endpointHost(EndpointChannel.TELEMETRY, env)}/api/telemetry/events"

        /**
         * Resolves the transport, reconciles the environment, then builds attestation, telemetry,
         * toggles, connection, logging, media, voice, assistant configuration and the assistant,
         * in that dependency order. After that it starts the three transport bridges, logs the
         * transport choice, and records the baseline event before returning.
         */
        fun create(config: ZennelorConfig = ZennelorConfig()): ZennelorGlasses {
            // The same logger is handed to the transport, every bridge, the logcat sink, the
            // display and runtime clients and the debug channel, so they all read and write one
            // event stream.
            val eventLogger = EventLogger(512)
            // The chosen label and the selection source drive the capability warnings, the
            // debug-channel decision and the transport.selected log below.
            val (transport, chosen, source) = resolveTransport(config, eventLogger)
            // With a SupervisorJob, a failing child coroutine does not cancel its siblings.
            // Dispatchers.Default keeps this work off the main thread. shutdown cancels this
            // scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            // Carries debug frames injected through the backend debug channel to the assistant.
            // With no replay and 64 buffered slots, tryEmit never suspends: once 64 frames are
            // waiting, the oldest is dropped. Frames emitted before the assistant collects are
            // lost.
            val coreDebugEvents = MutableSharedFlow<JsonObject>(
                replay = 0,
                extraBufferCapacity = 64,
                onBufferOverflow = BufferOverflow.DROP_OLDEST,
            )

            // Falls back to the app's package name. The result is null when neither appId nor a
            // context is given, and that null reaches telemetry, attestation, the debug channel
            // and both config clients.
            val effectiveAppId = config.appId ?: config.applicationContext?.packageName
            val classification = EnvironmentClassifier.classify(config.applicationContext)
            // The returned environment, not config.environment, selects every endpoint below. A
            // non-null mismatch message is only logged as a warning, and startup continues.
            val (effectiveEnvironment, mismatch) =
                reconcileEnvironment(config.environment, classification)
            if (mismatch != null) {
                Log.w("Zennelor", mismatch)
            }
            // This one id is reused for telemetry, attestation, media uploads and the debug client
            // id.
            val anonymousDeviceId = AnonymousDeviceId.resolve(config.applicationContext)
            // An explicit config.telemetryEndpoint wins; otherwise the URL is derived from the
            // effective environment.
            val telemetryEndpoint = config.telemetryEndpoint
                ?: defaultTelemetryEndpoint(effectiveEnvironment)
            // The vendor and model are lambdas read at each use, so events sent after connecting
            // carry the connected device rather than the state at startup. runCatching leaves
            // platformVersion null wherever reading the Android build field throws.
            val telemetryContext = TelemetryContext(
                endpoint = telemetryEndpoint,
                appId = effectiveAppId,
                accountId = config.accountId,
                sessionId = null,
                anonymousDeviceId = anonymousDeviceId,
                sdkVersion = LibraryVersion.VERSION,
                resolveVendorId = { transport.currentVendorId() ?: GlassesVendor.META.wireId },
                platform = "android",
                platformVersion = runCatching { android.os.Build.VERSION.RELEASE }.getOrNull(),
                resolveModelId = { transport.currentDeviceModelId() },
                environment = effectiveEnvironment.wireValue(),
                consent = config.dataSharingConsent,
            )
            // Supplies the JWT that authorizes telemetry posts, assistant configuration,
            // connection configuration and the gateway bearer.
            val attestClient = AttestClient(
                applicationContext = config.applicationContext,
                attestEndpoint = defaultAttestEndpoint(effectiveEnvironment),
                appId = effectiveAppId,
                anonymousDeviceId = anonymousDeviceId,
                effectiveEnvironment = effectiveEnvironment,
                scope = scope,
            )
            // Attestation is started only with telemetry consent. The client is still handed to
            // the telemetry poster and to every getJWT lambda below either way.
            if (config.telemetryConsent) {
                attestClient.start()
            }

            // The consent flag goes to the client as well, so tracking decisions are made inside
            // it. Its poster targets the endpoint already stored in the context.
            val telemetry = DefaultTelemetryClient(
                consent = config.telemetryConsent,
                context = telemetryContext,
                scope = scope,
                poster = TelemetryPoster(telemetryContext.endpoint, attestClient),
            )

            // The toggle callback is not suspending while emit is, so each change is launched on
            // the scope as a ToggleChanged event. Separate launches on Default are not ordered
            // relative to each other.
            val toggles = DefaultToggleClient { key, oldValue, newValue, sourceKind ->
                scope.launch {
                    eventLogger.emit(RuntimeEvent.ToggleChanged(key, oldValue, newValue, sourceKind))
                }
            }

            // Its state flow feeds the telemetry bridge, the logcat sink and the voice and toggle
            // bridges.
            val connection = DefaultConnectionClient(transport, scope)

            // Camera and audio report through this bridge. It also gets the chosen transport label
            // and the connection state to observe.
            val telemetryBridge = TelemetryBridge(
                telemetry = telemetry,
                eventLogger = eventLogger,
                connectionState = connection.state,
                transportChosen = chosen,
                scope = scope,
            )

            // Warn when camera/display are declared but the resolved transport
            // cannot reach real glasses for them.
            val vendorCaps = buildList {
                // Only Camera and Display are checked; any other declared capability never
                // triggers these warnings.
                if (config.usedCapabilities.contains(CapabilityKind.Camera)) add("camera")
                // With both declared, wanted becomes "camera/display"; with only Display it is
                // "display".
                if (config.usedCapabilities.contains(CapabilityKind.Display)) add("display")
            }
            // No warning at all when neither capability is declared.
            if (vendorCaps.isNotEmpty()) {
                val wanted = vendorCaps.joinToString("/")
                // The dependency line embeds the current LibraryVersion.VERSION, so the suggested
                // coordinate matches this SDK build.
                val addVendor =
                    "If this app uses Meta glasses, add implementation(\"com.zennelor:glasses-meta:${LibraryVersion.VERSION}\") " +
                        "\u2014 it self-registers, no code change. See https://sdk-docs.example/docs/getting-started/android"
                // SYSTEM_AUDIO is reached either by the Auto fallback or by an explicit
                // SystemAudio choice, and the warning fires in both cases. Other labels, including
                // REAL_META and vendor-registry results, log nothing here.
                if (chosen == TransportChosen.SYSTEM_AUDIO) {
                    // Nothing vendor registered, so this build can't reach any real
                    // glasses for these modalities; only phone audio will work.
                    Log.w("Zennelor", "declared $wanted but resolved to SYSTEM_AUDIO \u2014 those capabilities need a vendor transport and none claimed. $addVendor Voice will keep working; camera/display will not.")
                } else if ((chosen == TransportChosen.BROWSER_SIM || chosen == TransportChosen.LOCAL_SIM)) {
                    // The simulator serves camera/display itself; warn only when
                    // no vendor module is present to reach real hardware.
                    if (VendorTransports.reachableVendorIds().isEmpty()) {
                        // Logged only for a simulator transport when reachableVendorIds is empty;
                        // with any vendor module present the simulator case stays silent.
                        Log.w("Zennelor", "declared $wanted and the simulator serves both \u2014 but this build has NO vendor module, so it will reach no real glasses. The simulator does not need one (it serves camera/display from the SDK itself); real hardware does. $addVendor")
                    }
                }
            }

            // The sink is created but not kept. Its inputs are the shared logger, connection
            // state, non-null simulator hints and the transport labels, plus config.debug and
            // config.logLevel.
            LogcatEventSink(
                eventLogger = eventLogger,
                connectionState = connection.state,
                simulatorHint = connection.simulatorHint.filterNotNull(),
                transportChosen = chosen,
                transportSource = source,
                debug = config.debug,
                logLevel = config.logLevel,
                scope = scope,
            )

            // Debug builds on real glasses stream SDK diagnostics over a
            // backend debug channel; injected frames go to the assistant.
            if (config.debug && chosen == TransportChosen.REAL_META) {
                // When no anonymous id resolved, every such device uses the same client id,
                // "debug_device".
                val debugId = "debug_${anonymousDeviceId ?: "device"}"
                // The channel stays open - disable the read timeout and let
                // OkHttp's pingInterval keep it alive.
                val rawOkHttp = OkHttpClient.Builder()
                    .pingInterval(20, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .build()
                // Starts only in debug builds when the chosen label is REAL_META. That label stays
                // REAL_META even when buildRealMetaOrFallback returned the local simulator.
                // Injected frames go to coreDebugEvents through tryEmit, and its result is
                // ignored.
                BackendDebugChannel(
                    eventLogger = eventLogger,
                    whoamiUrl = "http://localhost:31337/whoami",
                    clientId = debugId,
                    deviceInstallId = anonymousDeviceId,
                    projectInstallId = effectiveAppId,
                    http = rawOkHttp,
                    scope = scope,
                    onInject = { event -> coreDebugEvents.tryEmit(event) },
                ).start()
            }

            // initialPreferredStreamConfig seeds the camera's stream preference from the config.
            // Toggles and the telemetry bridge let capture honor toggles and report usage.
            val camera = DefaultCameraClient(
                transport,
                toggles,
                telemetryBridge,
                eventLogger,
                initialPreferredStreamConfig = config.preferredStreamConfig,
            )
            // This one audio client is later shared by voice and the assistant.
            val audio = DefaultAudioClient(transport, toggles, telemetryBridge)
            // Hosted-media records persist to a JSON file in the app's files directory. With no
            // context, the store gets null and has no file to write.
            val hostedMediaStore = HostedMediaStore(
                config.applicationContext?.let { File(it.filesDir, "zennelor-hosted-media.json") },
            )
            // Display media is uploaded over HTTP to an endpoint chosen per media kind for the
            // effective environment. The upload client has its own 60-second total call timeout
            // and is separate from the debug channel's client.
            val displayMediaDelivery = HttpMediaDelivery(
                registry = hostedMediaStore.registry,
                persist = hostedMediaStore::persist,
                uploader = HttpMediaUploader(
                    endpointFor = { kind -> defaultDisplayMediaEndpoint(effectiveEnvironment, kind) },
                    installId = anonymousDeviceId,
                    http = OkHttpClient.Builder()
                        .callTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                        .build(),
                ),
            )
            // Its shownKind state is read later by glassesState and drives capabilityChanges.
            val display = DefaultDisplayClient(transport, eventLogger, displayMediaDelivery, scope)
            // Needs only the logger; cloud-driven commands and logs reach its handlers through
            // that stream.
            val runtime = DefaultRuntimeClient(eventLogger)
            // Voice is built before the assistant; the assistant's state
            // callback fills this holder, which voice reads.
            val assistantStateRef = java.util.concurrent.atomic.AtomicReference<AssistantState?>(null)
            // Reads the assistant's session state through the holder, and gets null until the
            // assistant reports its first state.
            val voice = DefaultVoiceClient(
                audio = audio,
                scope = scope,
                currentAssistantState = { assistantStateRef.get() },
            )
            // Assistant config is authorized by the simulator's gateway token
            // when present, otherwise by the attestation JWT.
            val simTransport = transport as? BrowserSimTransport
            // The simulator gateway token is read at each fetch and wins whenever it is non-null.
            // Outside the simulator, simTransport is null and the attestation JWT is always used.
            val assistantConfig = AssistantConfigClient(
                endpoint = defaultAssistantConfigEndpoint(effectiveEnvironment),
                appId = effectiveAppId,
                getJWT = { simTransport?.simGatewayToken ?: attestClient.getJWT() },
            )
            // Connection settings for voice agents, authorized by the
            // attestation JWT.
            val connectionConfig = ConnectionConfigClient(
                endpoint = defaultConnectionConfigEndpoint(effectiveEnvironment),
                appId = effectiveAppId,
                getJWT = attestClient::getJWT,
            )
            // Real-device project key from the app's BuildConfig; null when absent.
            val bakedProjectKey = readBuildConfigProjectKey(config.applicationContext)
            // On hardware in DEVELOPMENT the gateway needs the baked project
            // key; without one no gateway backing is built.
            val devOnHardware = simTransport == null &&
                effectiveEnvironment == ZennelorEnvironment.DEVELOPMENT
            // For example, on hardware in DEVELOPMENT with a blank key, the backing is null. In
            // the simulator, or in any other environment, it is built even when projectKey is
            // null.
            val gatewayBacking: GatewayBacking? =
                if (devOnHardware && bakedProjectKey.isNullOrBlank()) {
                    null
                } else {
                    // attestJwt is evaluated on each gateway request. It fetches a fresh JWT every
                    // time and passes it, along with the simulator token, the baked key and the
                    // environment, to gatewayBearer, which picks the bearer.
                    GatewayBacking(
                        realtimeBaseWsUrl = defaultGatewayRealtimeUrl(effectiveEnvironment),
                        chatCompletionsUrl = defaultGatewayChatUrl(effectiveEnvironment),
                        memoryUrl = defaultGatewayMemoryUrl(effectiveEnvironment),
                        attestJwt = {
                            gatewayBearer(
                                env = effectiveEnvironment,
                                simToken = simTransport?.simGatewayToken,
                                jwt = attestClient.getJWT(),
                                bakedProjectKey = bakedProjectKey,
                            )
                        },
                        projectKey = bakedProjectKey,
                    )
                }
            // Live glasses context line for the assistant, read fresh on each call.
            val glassesState: () -> String = {
                val dcap = transport.isDisplayCapable
                val vendorId = transport.currentVendorId() ?: GlassesVendor.META.wireId
                val prof = deviceCapabilityProfile(vendorId, transport.currentDeviceModelId(), dcap)
                val shownKind = display.shownKind.value
                glassesStateContextLine(
                    vendorId = vendorId,
                    modelId = transport.currentDeviceModelId() ?: if (dcap) "rayban_display" else "rayban_meta",
                    hasCamera = prof.camera,
                    hasMic = prof.microphone,
                    hasSpeaker = prof.speaker,
                    dcap = dcap,
                    cardVisible = shownKind != null,
                    shownKind = shownKind,
                )
            }
            // Emits on any display-card change (after the initial value) or
            // simulator device-state change.
            val capabilityChanges: Flow<Unit> = merge(
                display.shownKind.drop(1).map { },
                (transport as? BrowserSimTransport)?.deviceStateChanges ?: emptyFlow(),
            )
            // onSessionStateChange writes the holder that voice reads. Assistant events are
            // launched onto the shared logger. glassesState rebuilds the device context line on
            // every call, using a model name chosen from display capability when the transport
            // reports none. glassesStateChanges emits on display-card changes; drop(1) skips the
            // current value a state flow delivers first. It also emits on simulator device-state
            // changes, and is empty on non-simulator transports.
            val assistant = DefaultAssistantClient(
                audio = audio,
                voice = voice,
                transport = transport,
                scope = scope,
                debugInjectBus = coreDebugEvents,
                onAssistantEvent = { event ->
                    scope.launch { eventLogger.emit(RuntimeEvent.Assistant(event)) }
                },
                onSessionStateChange = { newState ->
                    assistantStateRef.set(newState)
                },
                liveConfigFetcher = { assistantConfig.fetch() },
                gatewayBacking = gatewayBacking,
                glassesState = glassesState,
                glassesStateChanges = capabilityChanges,
            )
            // The bridges start only after every client they reference exists. Each one links
            // transport traffic to the logger, voice or toggles, and runs on the shared scope.
            AssistantTransportBridge(transport, eventLogger, scope).start()
            VoiceTransportBridge(transport, voice, connection, scope).start()
            ToggleTransportBridge(transport, eventLogger, toggles, connection, scope).start()

            // Launched because emit suspends. The event records the chosen and source wire values
            // for the logcat sink and telemetry to pick up.
            scope.launch {
                eventLogger.emit(
                    RuntimeEvent.Log(
                        LogLevel.INFO,
                        "transport.selected",
                        JsonObject(
                            mapOf(
                                "chosen" to JsonPrimitive(chosen.wireValue),
                                "source" to JsonPrimitive(source.wireValue),
                            ),
                        ),
                    ),
                )
            }

            // Baseline event marking SDK initialization.
            telemetry.emitBaseline("app.initialized", emptyMap())

            // Observability is the only client created here rather than earlier; it needs nothing
            // but the transport.
            return ZennelorGlasses(
                transport = transport,
                transportChosen = chosen,
                selectionSource = source,
                scope = scope,
                connection = connection,
                camera = camera,
                audio = audio,
                display = display,
                runtime = runtime,
                toggles = toggles,
                voice = voice,
                telemetry = telemetry,
                observability = DefaultObservabilityClient(transport),
                assistant = assistant,
                connectionConfig = connectionConfig,
                usedCapabilities = config.usedCapabilities,
                eventLogger = eventLogger,
            )
        }

        /**
         * Explicit choices map directly to one transport. Auto tries, in order: a BuildConfig
         * session URL, the ZENNELOR_SESSION_URL environment variable, registered vendor
         * transports, a pairing simulator in debug builds with a context, phone audio with a
         * context, and finally the local simulator.
         */
        private fun resolveTransport(
            config: ZennelorConfig,
            eventLogger: EventLogger
        ): Triple<GlassesTransport, TransportChosen, TransportSelectionSource> {
            // Every explicit choice is labeled EXPLICIT_CONFIG, and RealMeta and SystemAudio keep
            // their labels even when their builders return the local simulator.
            return when (val t = config.transport) {
                is TransportChoice.Simulated.Local ->
                    Triple(
                        LocalSimTransport(config.applicationContext),
                        TransportChosen.LOCAL_SIM,
                        TransportSelectionSource.EXPLICIT_CONFIG,
                    )

                is TransportChoice.Simulated.Browser -> {
                    // Without a context, both the install id and the host package name are null.
                    val deviceInstallId = config.applicationContext?.let(DeviceInstallStore::resolve)
                    val transport = BrowserSimTransport(
                        initialSessionUrl = t.url,
                        deviceInstallId = deviceInstallId,
                        hostAppPackageName = config.applicationContext?.packageName,
                        eventLogger = eventLogger,
                    )
                    Triple(transport, TransportChosen.BROWSER_SIM, TransportSelectionSource.EXPLICIT_CONFIG)
                }

                is TransportChoice.RealMeta ->
                    Triple(
                        buildRealMetaOrFallback(config, eventLogger),
                        TransportChosen.REAL_META,
                        TransportSelectionSource.EXPLICIT_CONFIG,
                    )

                // Explicitly requested host-OS phone audio path.
                is TransportChoice.SystemAudio ->
                    Triple(
                        buildSystemAudioOrFallback(config, eventLogger),
                        TransportChosen.SYSTEM_AUDIO,
                        TransportSelectionSource.EXPLICIT_CONFIG,
                    )

                is TransportChoice.Auto -> {
                    // Pick the BrowserSim transport when
                    // BuildConfig.ZENNELOR_SESSION_URL or the
                    // ZENNELOR_SESSION_URL env var is set. Otherwise try the
                    // vendor registry, then the debug simulator, then host-OS
                    // phone audio.
                    val buildConfigSessionUrl = readBuildConfigSessionUrl(config.applicationContext)
                    // A blank BuildConfig value counts as unset, so the environment variable is
                    // checked next; a non-blank one takes precedence over it.
                    if (!buildConfigSessionUrl.isNullOrBlank()) {
                        val deviceInstallId = config.applicationContext?.let(DeviceInstallStore::resolve)
                        val transport = BrowserSimTransport(
                            initialSessionUrl = buildConfigSessionUrl,
                            deviceInstallId = deviceInstallId,
                            hostAppPackageName = config.applicationContext?.packageName,
                            eventLogger = eventLogger,
                        )
                        Triple(
                            transport,
                            TransportChosen.BROWSER_SIM,
                            TransportSelectionSource.BUILD_CONFIG,
                        )
                    } else {
                        // Reading the environment can throw a SecurityException; runCatching turns
                        // any failure into "not set".
                        val envUrl = runCatching {
                            System.getenv("ZENNELOR_SESSION_URL")
                        }.getOrNull()
                        if (!envUrl.isNullOrBlank()) {
                            val deviceInstallId = config.applicationContext?.let(DeviceInstallStore::resolve)
                            val transport = BrowserSimTransport(
                                initialSessionUrl = envUrl,
                                deviceInstallId = deviceInstallId,
                                hostAppPackageName = config.applicationContext?.packageName,
                                eventLogger = eventLogger,
                            )
                            Triple(
                                transport,
                                TransportChosen.BROWSER_SIM,
                                TransportSelectionSource.ENV_VAR,
                            )
                        } else {
                            // Try vendor-registered device transports first.
                            val vendorResolved = VendorTransports.resolveFirstEligible(
                                config = config,
                                eventLogger = eventLogger,
                            )
                            // Debug builds with an application context fall
                            // back to a paired simulator session.
                            val simAppContext = config.applicationContext
                            // The pairing simulator needs both a debug build and a context; a
                            // release build with a context goes to phone audio instead.
                            val localSimNeeded = config.debug && simAppContext != null
                            // Branch order sets priority. For example, a debug build with a
                            // context and a vendor module gets the vendor transport, not the
                            // simulator.
                            when {
                                vendorResolved != null ->
                                    Triple(
                                        vendorResolved.first,
                                        vendorResolved.second,
                                        TransportSelectionSource.VENDOR_REGISTRY,
                                    )
                                // simAppContext is non-null here because localSimNeeded checked
                                // it, so DeviceInstallStore.resolve always receives a context.
                                localSimNeeded -> {
                                    // Simulator without a session URL, identified
                                    // by the device install id.
                                    val deviceInstallId = DeviceInstallStore.resolve(simAppContext)
                                    // With no session URL and pendingMode set, the simulator waits
                                    // to be paired and is identified by the install id.
                                    Triple(
                                        BrowserSimTransport(
                                            initialSessionUrl = null,
                                            pendingMode = true,
                                            deviceInstallId = deviceInstallId,
                                            hostAppPackageName = simAppContext.packageName,
                                            eventLogger = eventLogger,
                                        ),
                                        TransportChosen.BROWSER_SIM,
                                        TransportSelectionSource.PAIRING,
                                    )
                                }
                                // Reached when no vendor claimed the device and either debug is
                                // off or this is a non-debug build, but a context exists.
                                simAppContext != null -> {
                                    // Fallback: host-OS phone audio (system mic +
                                    // speaker).
                                    Triple(
                                        SystemAudioTransport(simAppContext, eventLogger),
                                        TransportChosen.SYSTEM_AUDIO,
                                        TransportSelectionSource.FALLBACK_DEFAULT,
                                    )
                                }
                                else -> {
                                    // No Android context available: fall back to
                                    // the local simulator.
                                    Triple(
                                        LocalSimTransport(config.applicationContext),
                                        TransportChosen.LOCAL_SIM,
                                        TransportSelectionSource.FALLBACK_DEFAULT,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        /** Build a [SystemAudioTransport] from the application Context.
         *  Falls back to [LocalSimTransport] if no Context was supplied. */
        private fun buildSystemAudioOrFallback(
            config: ZennelorConfig,
            eventLogger: EventLogger,
        ): GlassesTransport {
            // A null context rules out the phone-audio transport, which requires one.
            val ctx = config.applicationContext
            if (ctx == null) {
                // Uses the no-argument simulator constructor; the context is null here anyway.
                return LocalSimTransport()
            }
            return SystemAudioTransport(ctx, eventLogger)
        }

        /** Reflectively read `BuildConfig.ZENNELOR_SESSION_URL`.
         *  Returns null on any failure (BuildConfig missing, field missing,
         *  value null). Reflection keeps the core module decoupled from any
         *  specific app's BuildConfig class. */
        private fun readBuildConfigSessionUrl(ctx: android.content.Context?): String? {
            ctx ?: return null
            return runCatching {
                // The class name is the runtime package name plus ".BuildConfig", so an app whose
                // applicationId differs from its BuildConfig package finds nothing and gets null.
                val cls = Class.forName("${ctx.packageName}.BuildConfig")
                val field = cls.getDeclaredField("ZENNELOR_SESSION_URL")
                // Needed in case the field is not public; getDeclaredField finds fields of any
                // visibility but does not make them readable.
                field.isAccessible = true
                // null receiver because the field is static. A non-String value gives null instead
                // of throwing.
                field.get(null) as? String
            }.getOrNull()
        }

        /** Reflectively read `BuildConfig.ZENNELOR_PROJECT_KEY`, the
         *  real-device project key baked into the app's build.
         *  Returns null on any failure (field absent, null). Reflection keeps
         *  the core module decoupled from any specific app's BuildConfig. */
        private fun readBuildConfigProjectKey(ctx: android.content.Context?): String? {
            ctx ?: return null
            return runCatching {
                // Same lookup rule as the session URL: applicationId plus ".BuildConfig". A
                // missing class or field yields null, which on hardware in DEVELOPMENT means no
                // gateway backing.
                val cls = Class.forName("${ctx.packageName}.BuildConfig")
                val field = cls.getDeclaredField("ZENNELOR_PROJECT_KEY")
                field.isAccessible = true
                field.get(null) as? String
            }.getOrNull()
        }

        /** Build the Meta transport reflectively through
         *  `com.zennelor.glasses.meta.ZennelorMeta.buildTransport`.
         *  Logs an error and falls back to [LocalSimTransport] if the
         *  vendor module isn't on the classpath or yields no transport. */
        private fun buildRealMetaOrFallback(
            config: ZennelorConfig,
            eventLogger: EventLogger
        ): GlassesTransport {
            // Any exception from class loading, the INSTANCE lookup, method lookup or invoke
            // becomes null. So does a result that is not a GlassesTransport.
            val viaReflection = runCatching {
                val cls = Class.forName("com.zennelor.glasses.meta.ZennelorMeta")
                // INSTANCE is the static field through which a Kotlin object exposes its
                // singleton, and it serves as the invoke receiver.
                val instance = cls.getField("INSTANCE").get(null)
                // The signature must match exactly (ZennelorConfig, EventLogger); any other
                // parameter list fails the lookup and falls back.
                cls.getMethod(
                    "buildTransport",
                    ZennelorConfig::class.java,
                    EventLogger::class.java,
                ).invoke(instance, config, eventLogger) as? GlassesTransport
            }.getOrNull()
            if (viaReflection != null) return viaReflection

            // Logged as an error rather than thrown, so startup continues on the simulator.
            Log.e(
                "Zennelor",
                "TransportChoice.RealMeta was requested but the Meta vendor module is not on the " +
                    "classpath (or no applicationContext was supplied). Add " +
                    "implementation(\"com.zennelor:glasses-meta:<version>\") for camera / display " +
                    "support. Falling back to the local simulator \u2014 this build will NOT talk to real glasses.",
            )
            // The caller still labels this transport REAL_META, so the chosen label does not show
            // that the fallback happened.
            return LocalSimTransport(config.applicationContext)
        }
    }
}
