/*
 * MainShell is the root screen after login. It decides what fills the body: the platform hub, the
 * content editor, the visual builder, the home hub, or one tab chosen by index. Navigation lives
 * in local state: the selected tab ordinal, an at-hub flag, refresh counters and one-shot open
 * flags. Requests from DeviceSession flows and DeepLinkState each have a LaunchedEffect that sets
 * this state and then calls the matching consume method. SettingsScreen gets the open flags and
 * lowers them through its consumed callbacks. Tab changes send a heartbeat through
 * DeviceRegistrar, and session changes rebuild MobileApi and rerun the update and HivoxSluzba
 * startup calls.
 */
package cz.pelvimex.ai.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.navigation.DeepLinkState
import cz.pelvimex.ai.navigation.DeepLinkTarget
import cz.pelvimex.ai.push.HivoxSluzba
import cz.pelvimex.ai.ui.builder.VisualBuilderScreen
import cz.pelvimex.ai.ui.cameras.CamerasNavHost
import cz.pelvimex.ai.ui.chat.ChatNavHost
import cz.pelvimex.ai.ui.components.StavoveOdznaky
import cz.pelvimex.ai.ui.content.ContentEditorialScreen
import cz.pelvimex.ai.ui.home.HomeNavHost
import cz.pelvimex.ai.ui.home.HubDestination
import cz.pelvimex.ai.ui.home.hubDestinationToMainTab
import cz.pelvimex.ai.ui.platform.PlatformHubScreen
import cz.pelvimex.ai.ui.settings.SettingsScreen
import cz.pelvimex.ai.ui.studio.StudioScreen
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.trading.TradingScreen
import cz.pelvimex.ai.update.AppUpdateBanner
import cz.pelvimex.ai.update.AppUpdateCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callers choose the first screen through initialTab. Everything after that is driven by the state
 * below and by DeviceSession and DeepLinkState signals.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell(
    sessionStore: SessionStore,
    onLogout: () -> Unit,
    initialTab: MainTab = MainTab.Home,
) {
    // Stores the MainTab ordinal rather than the enum, so every comparison below uses .ordinal.
    // sendHeartbeat turns it back into an entry with a clamped index.
    var selectedTab by rememberSaveable { mutableIntStateOf(initialTab.ordinal) }
    // When true, the home hub replaces the tab content. It starts true only when the shell opens
    // on Home, and most navigation paths set it to false.
    var atHub by rememberSaveable { mutableStateOf(initialTab == MainTab.Home) }
    // These counters use remember, not rememberSaveable, so they restart at 0 after recreation.
    // Their value means nothing; each increment just gives the receiving screen a new key, which
    // is the signal to reload.
    var homeRefreshKey by remember { mutableIntStateOf(0) }
    var locationSyncKey by remember { mutableIntStateOf(0) }
    var camerasRefreshKey by remember { mutableIntStateOf(0) }
    // Set only through ChatNavHost's onPendingThreadConsumed. It is read only by the heartbeat,
    // which reports it while the Chat tab is selected.
    var activeChatThreadId by remember { mutableStateOf<String?>(null) }
    // Passed to SettingsScreen as initialOrganizerDay and set back to null when SettingsScreen
    // reports it consumed.
    var organizerDayKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Each open flag is a one-shot request. It is raised here and lowered by the matching
    // onOpen...Consumed callback of SettingsScreen. They are saveable, so a raised request
    // survives activity recreation until SettingsScreen handles it.
    var openHouseholdRequest by rememberSaveable { mutableStateOf(false) }
    var openOrganizerRequest by rememberSaveable { mutableStateOf(false) }
    var openNotificationsRequest by rememberSaveable { mutableStateOf(false) }
    var openMessengerRequest by rememberSaveable { mutableStateOf(false) }
    var openWellnessRequest by rememberSaveable { mutableStateOf(false) }
    var openLearningRequest by rememberSaveable { mutableStateOf(false) }
    var openFilesRequest by rememberSaveable { mutableStateOf(false) }
    var openPoznamkyRequest by rememberSaveable { mutableStateOf(false) }
    var openAccountRequest by rememberSaveable { mutableStateOf(false) }
    var openTradingRequest by rememberSaveable { mutableStateOf(false) }
    var openFleetRequest by rememberSaveable { mutableStateOf(false) }
    // These two overlays cover the tab content without changing selectedTab. The body checks them
    // before the hub and the tabs.
    var showContentEditorial by rememberSaveable { mutableStateOf(false) }
    var showPlatformHub by rememberSaveable { mutableStateOf(false) }
    // A non-null value both shows the visual builder and supplies its starting folder. Setting it
    // to null closes the builder.
    var visualBuilderFolder by rememberSaveable { mutableStateOf<String?>(null) }
    var openSyncRequest by rememberSaveable { mutableStateOf(false) }
    // The application context outlives the Activity, so the heartbeat, update and coroutine calls
    // below do not hold on to it.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED. Signals
    // raised in the background are applied when the screen returns.
    val requestedTab by DeviceSession.requestedTab.collectAsStateWithLifecycle()
    val pendingThreadId by DeviceSession.openThreadId.collectAsStateWithLifecycle()
    val pendingCameraId by DeviceSession.openCameraId.collectAsStateWithLifecycle()
    val pendingCameraWall by DeviceSession.camerasWallFullscreen.collectAsStateWithLifecycle()
    val pendingOrganizerDay by DeviceSession.organizerDayKey.collectAsStateWithLifecycle()
    val pendingDeepLink by DeepLinkState.pending.collectAsStateWithLifecycle()
    val openHousehold by DeviceSession.householdRequest.collectAsStateWithLifecycle()
    val openFilesSignal by DeviceSession.openFilesRequest.collectAsStateWithLifecycle()
    val openVisualBuilderSignal by DeviceSession.visualBuilderRequest.collectAsStateWithLifecycle()
    val openTradingTabSignal by DeviceSession.openTradingRequest.collectAsStateWithLifecycle()
    val openFleetSignal by DeviceSession.openFleetRequest.collectAsStateWithLifecycle()
    val openContentSignal by DeviceSession.openContentRequest.collectAsStateWithLifecycle()
    val openSyncSignal by DeviceSession.openSyncRequest.collectAsStateWithLifecycle()
    val openNotificationsSignal by DeviceSession.openNotificationsRequest.collectAsStateWithLifecycle()
    val openWellnessSignal by DeviceSession.openWellnessRequest.collectAsStateWithLifecycle()
    val openLearningSignal by DeviceSession.openLearningRequest.collectAsStateWithLifecycle()
    val openMessengerSignal by DeviceSession.openMessengerRequest.collectAsStateWithLifecycle()
    val openOrganizerSignal by DeviceSession.openOrganizerRequest.collectAsStateWithLifecycle()
    val logoutSignal by DeviceSession.logoutRequest.collectAsStateWithLifecycle()
    val locationSyncSignal by DeviceSession.locationSyncRequest.collectAsStateWithLifecycle()

    // Deep link that was already pending when the shell was first composed.
    LaunchedEffect(Unit) {
        // consume returns the pending target or null. A non-null target goes through the same two
        // steps as a link that arrives later.
        DeepLinkState.consume()?.let { target ->
            applyDeepLinkNavigation(
                tab = target.tab,
                threadId = target.threadId,
                cameraId = target.cameraId,
                organizerDay = target.organizerDay,
                openHousehold = target.openHousehold,
                setSelectedTab = { selectedTab = it },
                setAtHub = { atHub = it },
                refreshCameras = { camerasRefreshKey++ },
                refreshHome = { homeRefreshKey++ },
                setOrganizerDay = { organizerDayKey = it },
                setOpenHousehold = { openHouseholdRequest = it },
            )
            // Trading is not a Settings subsection, so its callback switches the tab directly
            // instead of raising a flag.
            applyDeepLinkWorkspaceSignals(
                target = target,
                organizer = { openOrganizerRequest = it },
                notifications = { openNotificationsRequest = it },
                messenger = { openMessengerRequest = it },
                wellness = { openWellnessRequest = it },
                learning = { openLearningRequest = it },
                files = { openFilesRequest = it },
                trading = {
                    if (it) {
                        selectedTab = MainTab.Trading.ordinal
                        atHub = false
                    }
                },
                fleet = { openFleetRequest = it },
                content = { showContentEditorial = it },
                sync = { openSyncRequest = it },
            )
        }
    }

    // Deep links arriving while the shell is shown.
    LaunchedEffect(pendingDeepLink) {
        // The effect runs again each time the pending value changes. A null value means nothing is
        // waiting.
        val target = pendingDeepLink ?: return@LaunchedEffect
        applyDeepLinkNavigation(
            tab = target.tab,
            threadId = target.threadId,
            cameraId = target.cameraId,
            organizerDay = target.organizerDay,
            openHousehold = target.openHousehold,
            setSelectedTab = { selectedTab = it },
            setAtHub = { atHub = it },
            refreshCameras = { camerasRefreshKey++ },
            refreshHome = { homeRefreshKey++ },
            setOrganizerDay = { organizerDayKey = it },
            setOpenHousehold = { openHouseholdRequest = it },
        )
        applyDeepLinkWorkspaceSignals(
            target = target,
            organizer = { openOrganizerRequest = it },
            notifications = { openNotificationsRequest = it },
            messenger = { openMessengerRequest = it },
            wellness = { openWellnessRequest = it },
            learning = { openLearningRequest = it },
            files = { openFilesRequest = it },
            trading = {
                if (it) {
                    selectedTab = MainTab.Trading.ordinal
                    atHub = false
                }
            },
            fleet = { openFleetRequest = it },
            content = { showContentEditorial = it },
            sync = { openSyncRequest = it },
        )
        // Consumption comes after the navigation and the flags have been applied. The returned
        // value is ignored here.
        DeepLinkState.consume()
    }

    LaunchedEffect(requestedTab) {
        val next = requestedTab ?: return@LaunchedEffect
        selectedTab = next.ordinal
        atHub = false
        when (next) {
            MainTab.Home -> {
                atHub = true
                homeRefreshKey++
            }
            MainTab.Cameras -> camerasRefreshKey++
            else -> {}
        }
        // The request is consumed only after the local state is set.
        DeviceSession.consumeTabRequest()
    }

    LaunchedEffect(pendingOrganizerDay) {
        // trim and orEmpty fold null and blank-only values into an empty string, which is ignored.
        // A value such as " x " is stored as "x".
        val day = pendingOrganizerDay?.trim().orEmpty()
        if (day.isEmpty()) return@LaunchedEffect
        organizerDayKey = day
        // The organizer lives in the Settings tab, so the day, the Settings tab and the organizer
        // flag are set together.
        selectedTab = MainTab.Settings.ordinal
        openOrganizerRequest = true
        atHub = false
        DeviceSession.consumeOrganizerDay()
    }

    // The effect also runs when the signal falls back to false. The if makes that run do nothing,
    // and the same pattern holds for the boolean signals below.
    LaunchedEffect(openHousehold) {
        if (openHousehold) {
            openHouseholdRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeHouseholdRequest()
        }
    }

    LaunchedEffect(openFilesSignal) {
        if (openFilesSignal) {
            openFilesRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenFilesRequest()
        }
    }

    // The Chat tab is selected underneath the builder, so closing the builder shows Chat rather
    // than the hub.
    LaunchedEffect(openVisualBuilderSignal) {
        val folder = openVisualBuilderSignal
        if (folder != null) {
            visualBuilderFolder = folder
            selectedTab = MainTab.Chat.ordinal
            atHub = false
            DeviceSession.consumeVisualBuilderRequest()
        }
    }

    // Only switches the tab. No Settings flag is raised for trading.
    LaunchedEffect(openTradingTabSignal) {
        if (openTradingTabSignal) {
            selectedTab = MainTab.Trading.ordinal
            atHub = false
            DeviceSession.consumeOpenTradingRequest()
        }
    }

    LaunchedEffect(openFleetSignal) {
        if (openFleetSignal) {
            openFleetRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenFleetRequest()
        }
    }

    // selectedTab is left as it is. Closing the editor later returns to the hub only if that tab
    // is Home.
    LaunchedEffect(openContentSignal) {
        if (openContentSignal) {
            showContentEditorial = true
            atHub = false
            DeviceSession.consumeOpenContentRequest()
        }
    }

    LaunchedEffect(openSyncSignal) {
        if (openSyncSignal) {
            openSyncRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenSyncRequest()
        }
    }

    LaunchedEffect(openNotificationsSignal) {
        if (openNotificationsSignal) {
            openNotificationsRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenNotificationsRequest()
        }
    }

    LaunchedEffect(openWellnessSignal) {
        if (openWellnessSignal) {
            openWellnessRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenWellnessRequest()
        }
    }

    LaunchedEffect(openLearningSignal) {
        if (openLearningSignal) {
            openLearningRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenLearningRequest()
        }
    }

    LaunchedEffect(openMessengerSignal) {
        if (openMessengerSignal) {
            openMessengerRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenMessengerRequest()
        }
    }

    LaunchedEffect(openOrganizerSignal) {
        if (openOrganizerSignal) {
            openOrganizerRequest = true
            selectedTab = MainTab.Settings.ordinal
            atHub = false
            DeviceSession.consumeOpenOrganizerRequest()
        }
    }

    // The signal is consumed before onLogout runs. If onLogout removes MainShell from composition,
    // this effect is cancelled, and the request would otherwise stay raised.
    LaunchedEffect(logoutSignal) {
        if (logoutSignal) {
            DeviceSession.consumeLogoutRequest()
            onLogout()
        }
    }

    // This signal is a count, not a flag. Any positive value bumps locationSyncKey once, and
    // HomeNavHost receives that key.
    LaunchedEffect(locationSyncSignal) {
        if (locationSyncSignal > 0) {
            locationSyncKey++
            DeviceSession.consumeLocationSyncRequest()
        }
    }

    LaunchedEffect(Unit) {
        // showSnackbar suspends until dismissed, so messages are shown one at a time in arrival
        // order; the collector consumes each toast once it closes.
        DeviceSession.toastMessage.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // Runs once at first composition and again when any key changes. atHub is a key but is not
    // passed on, so hub toggles report the same tab route again.
    LaunchedEffect(selectedTab, activeChatThreadId, atHub) {
        sendHeartbeat(scope, selectedTab, activeChatThreadId, context, sessionStore, "tab_change")
    }

    // Home and any unlisted index fall to the else branch. The title is drawn only when no hub or
    // overlay is showing.
    val title = when (selectedTab) {
        MainTab.Chat.ordinal -> "SENTRA"
        MainTab.Cameras.ordinal -> "Dohled"
        MainTab.Trading.ordinal -> "Trading"
        MainTab.Studio.ordinal -> "Studio"
        MainTab.Settings.ordinal -> "Více"
        else -> "SENTRA"
    }

    // A new MobileApi is built when the origin or the token changes. The token lambda reads
    // sessionStore each time MobileApi calls it.
    val api = remember(sessionStore.apiOrigin, sessionStore.sessionToken) {
        MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
    }
    // Reruns on every session change. A missing token is passed to HivoxSluzba.spust as an empty
    // string.
    LaunchedEffect(sessionStore.apiOrigin, sessionStore.sessionToken) {
        AppUpdateCoordinator.checkForUpdates(context, api, sessionStore)
        HivoxSluzba.spust(context, sessionStore.apiOrigin, sessionStore.sessionToken ?: "")
    }

    // Closes the platform hub but not the content editor or the visual builder. The back paths
    // clear those before they reach openHub.
    fun openHub() {
        atHub = true
        selectedTab = MainTab.Home.ordinal
        showPlatformHub = false
        homeRefreshKey++
    }

    // Content and Platform open overlays and leave the tab alone. Other destinations are mapped to
    // a tab, and a null mapping means the tap is ignored. A tab is selected, then the flag for
    // that destination is raised, then Home or Cameras is refreshed. If Cameras maps to the
    // Cameras tab, camerasRefreshKey rises by two in one tap; only the change matters.
    val selectDestination: (HubDestination) -> Unit = selectDestination@{ dest ->
        if (dest == HubDestination.Content) {
            showContentEditorial = true
            atHub = false
            return@selectDestination
        }
        if (dest == HubDestination.Platform) {
            showPlatformHub = true
            atHub = false
            return@selectDestination
        }
        val target = hubDestinationToMainTab(dest) ?: return@selectDestination
        selectedTab = target.ordinal
        atHub = false
        when (dest) {
            HubDestination.Organizer -> openOrganizerRequest = true
            HubDestination.Household -> openHouseholdRequest = true
            HubDestination.Notifications -> openNotificationsRequest = true
            HubDestination.Messenger -> openMessengerRequest = true
            HubDestination.Wellness -> openWellnessRequest = true
            HubDestination.Learning -> openLearningRequest = true
            HubDestination.Files -> openFilesRequest = true
            HubDestination.Poznamky -> openPoznamkyRequest = true
            HubDestination.Cameras -> camerasRefreshKey++
            HubDestination.Fleet -> openFleetRequest = true
            else -> {}
        }
        when (target) {
            MainTab.Home -> homeRefreshKey++
            MainTab.Cameras -> camerasRefreshKey++
            else -> {}
        }
    }

    // This derived flag is recomputed on every recomposition from the folder state.
    val showVisualBuilder = visualBuilderFolder != null

    // Back is intercepted only when something can close. At the hub with no overlay open, the
    // system's default back handling applies. The handler checks in this order: camera wall,
    // builder, content editor, then openHub, which also covers the platform hub and any tab.
    BackHandler(enabled = pendingCameraWall || showContentEditorial || showPlatformHub || showVisualBuilder || !atHub) {
        when {
            pendingCameraWall -> DeviceSession.setCamerasWallFullscreen(false)
            visualBuilderFolder != null -> visualBuilderFolder = null
            showContentEditorial -> {
                showContentEditorial = false
                // Leaving the editor returns to the hub only when Home is the selected tab. On any
                // other tab, atHub is already false, so that tab shows.
                if (selectedTab == MainTab.Home.ordinal) {
                    atHub = true
                    homeRefreshKey++
                }
            }
            else -> openHub()
        }
    }

    // hiroBackground fills the area behind the bars and the body.
    Scaffold(
        containerColor = hiroBackground,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = {
                    if (!atHub && !showContentEditorial && !showPlatformHub && !pendingCameraWall) {
                        // Hidden at the hub, in the content editor, on the platform hub and on the
                        // camera wall. It still shows over the visual builder.
                        Text(
                            title,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
                navigationIcon = {
                    when {
                        // The arrow uses the same priority as the BackHandler, so the arrow and
                        // system back close the same layer. No arrow is shown at the hub with
                        // nothing open.
                        pendingCameraWall -> {
                            IconButton(onClick = { DeviceSession.setCamerasWallFullscreen(false) }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                            }
                        }
                        showVisualBuilder -> {
                            IconButton(onClick = { visualBuilderFolder = null }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                            }
                        }
                        // Same rule as back: the hub reopens only when Home is the selected tab.
                        showContentEditorial -> {
                            IconButton(onClick = {
                                showContentEditorial = false
                                if (selectedTab == MainTab.Home.ordinal) {
                                    atHub = true
                                    homeRefreshKey++
                                }
                            }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                            }
                        }
                        // On the platform hub or any tab, the arrow returns to the hub through
                        // openHub.
                        showPlatformHub || !atHub -> {
                            IconButton(onClick = { openHub() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                            }
                        }
                        else -> {}
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The badge row and the update banner sit above the body in the Column, so they stay
            // visible whatever the body shows.
            StavoveOdznaky(api = api)
            // The install download runs in the composition scope, so it is cancelled if the shell
            // leaves composition.
            AppUpdateBanner(
                onInstall = {
                    scope.launch { AppUpdateCoordinator.downloadAndPromptInstall(context, api, sessionStore) }
                },
                onDismiss = { AppUpdateCoordinator.dismiss() },
            )
            // weight(1f) gives the body all the height left after the two rows above.
            Box(modifier = Modifier.weight(1f)) {
                // The first true branch wins: platform hub, content editor, builder, hub, then a
                // tab by index. Any index not listed, including the Settings ordinal, falls
                // through to SettingsScreen, which gets every open flag and clears each one
                // through its consumed callback.
                when {
                    showPlatformHub -> PlatformHubScreen(
                        api = api,
                        onLogout = onLogout,
                        modifier = Modifier.fillMaxSize(),
                    )
                    showContentEditorial -> ContentEditorialScreen(
                        api = api,
                        onUnauthorized = onLogout,
                        onBack = {
                            showContentEditorial = false
                            if (selectedTab == MainTab.Home.ordinal) {
                                atHub = true
                                homeRefreshKey++
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The !! cannot fail here, because this branch is reached only after the same
                    // null check.
                    visualBuilderFolder != null -> VisualBuilderScreen(
                        api = api,
                        initialFolder = visualBuilderFolder!!,
                        onBack = { visualBuilderFolder = null },
                        modifier = Modifier.fillMaxSize(),
                    )
                    atHub -> HomeNavHost(
                        sessionStore = sessionStore,
                        onUnauthorized = onLogout,
                        onHubNavigate = selectDestination,
                        refreshKey = homeRefreshKey,
                        locationSyncKey = locationSyncKey,
                    )
                    // ChatNavHost gets the pending thread id from DeviceSession. It reports the
                    // thread it opened back through onPendingThreadConsumed.
                    selectedTab == MainTab.Chat.ordinal -> ChatNavHost(
                        sessionStore,
                        context,
                        onLogout = onLogout,
                        pendingThreadId = pendingThreadId,
                        onPendingThreadConsumed = { threadId ->
                            activeChatThreadId = threadId
                        },
                    )
                    // The camera list reloads when camerasRefreshKey changes. pendingCameraId is
                    // passed on as it is.
                    selectedTab == MainTab.Cameras.ordinal -> CamerasNavHost(
                        sessionStore = sessionStore,
                        onUnauthorized = onLogout,
                        reloadKey = camerasRefreshKey,
                        openCameraId = pendingCameraId,
                    )
                    selectedTab == MainTab.Trading.ordinal -> TradingScreen(
                        api = api,
                        sessionStore = sessionStore,
                        onUnauthorized = onLogout,
                        pullToRefresh = true,
                        modifier = Modifier.fillMaxSize(),
                    )
                    selectedTab == MainTab.Studio.ordinal -> StudioScreen(
                        api = api,
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> SettingsScreen(
                        sessionStore = sessionStore,
                        onLogout = onLogout,
                        initialOrganizerDay = organizerDayKey,
                        onOrganizerDayConsumed = { organizerDayKey = null },
                        openHouseholdPlanning = openHouseholdRequest,
                        onOpenHouseholdConsumed = { openHouseholdRequest = false },
                        openOrganizer = openOrganizerRequest,
                        onOpenOrganizerConsumed = { openOrganizerRequest = false },
                        openNotifications = openNotificationsRequest,
                        onOpenNotificationsConsumed = { openNotificationsRequest = false },
                        openMessenger = openMessengerRequest,
                        onOpenMessengerConsumed = { openMessengerRequest = false },
                        openWellness = openWellnessRequest,
                        onOpenWellnessConsumed = { openWellnessRequest = false },
                        openLearning = openLearningRequest,
                        onOpenLearningConsumed = { openLearningRequest = false },
                        openFiles = openFilesRequest,
                        onOpenFilesConsumed = { openFilesRequest = false },
                        openPoznamky = openPoznamkyRequest,
                        onOpenPoznamkyConsumed = { openPoznamkyRequest = false },
                        openAccount = openAccountRequest,
                        onOpenAccountConsumed = { openAccountRequest = false },
                        openTrading = openTradingRequest,
                        onOpenTradingConsumed = { openTradingRequest = false },
                        openFleet = openFleetRequest,
                        onOpenFleetConsumed = { openFleetRequest = false },
                        onOpenContentEditorial = { showContentEditorial = true },
                        openSync = openSyncRequest,
                        onOpenSyncConsumed = { openSyncRequest = false },
                        onOpenChatThread = { threadId ->
                            DeviceSession.requestTab(MainTab.Chat, threadId = threadId)
                            selectedTab = MainTab.Chat.ordinal
                            atHub = false
                        },
                        onOpenHub = { openHub() },
                    )
                }
            }
        }
    }
}

/**
 * Reports the current route to DeviceRegistrar without blocking composition.
 */
private fun sendHeartbeat(
    scope: CoroutineScope,
    selectedTab: Int,
    activeChatThreadId: String?,
    context: Context,
    sessionStore: SessionStore,
    reason: String,
) {
    // coerceIn keeps a stale saved index from throwing. A value past the end becomes the last
    // entry, and a negative value becomes 0.
    val tab = MainTab.entries[selectedTab.coerceIn(MainTab.entries.indices)]
    // The thread id is sent only for Chat. Other tabs send an empty string, even when an earlier
    // chat thread is still stored.
    val threadId = if (tab == MainTab.Chat) activeChatThreadId.orEmpty() else ""
    // Launched in the composition scope, so a heartbeat still pending is cancelled when the shell
    // leaves composition.
    scope.launch {
        DeviceRegistrar.heartbeat(
            context,
            sessionStore,
            DeviceRegistrar.routeForTab(tab),
            reason,
            activeThreadId = threadId,
        )
    }
}

/**
 * Sets the selected tab and the hub flag for a deep link. Thread and camera targets go to
 * DeviceSession. The day and household values go to the local setters.
 */
private fun applyDeepLinkNavigation(
    tab: MainTab,
    threadId: String?,
    cameraId: String?,
    organizerDay: String?,
    openHousehold: Boolean,
    setSelectedTab: (Int) -> Unit,
    setAtHub: (Boolean) -> Unit,
    refreshCameras: () -> Unit,
    refreshHome: () -> Unit,
    setOrganizerDay: (String?) -> Unit,
    setOpenHousehold: (Boolean) -> Unit,
) {
    setSelectedTab(tab.ordinal)
    // The hub opens only for a plain Home link. Example: Home with threadId "t" gives atHub false,
    // refreshes home and requests Chat with thread "t".
    setAtHub(tab == MainTab.Home && threadId.isNullOrBlank() && cameraId.isNullOrBlank() && !openHousehold && organizerDay.isNullOrBlank())
    when (tab) {
        MainTab.Home -> refreshHome()
        MainTab.Cameras -> refreshCameras()
        else -> {}
    }
    // Blank ids are skipped. The tab switch for a thread or a camera is left to
    // DeviceSession.requestTab.
    if (!threadId.isNullOrBlank()) {
        DeviceSession.requestTab(MainTab.Chat, threadId = threadId)
    }
    if (!cameraId.isNullOrBlank()) {
        DeviceSession.requestTab(MainTab.Cameras, cameraId = cameraId)
    }
    // A blank day is dropped. Unlike the pendingOrganizerDay effect, this only sets the day and
    // raises no organizer flag by itself.
    organizerDay?.takeIf { it.isNotBlank() }?.let(setOrganizerDay)
    if (openHousehold) {
        setOpenHousehold(true)
    }
    // Settings links, household links and day links all end with the hub closed.
    if (tab == MainTab.Settings || openHousehold || !organizerDay.isNullOrBlank()) {
        setAtHub(false)
    }
}

// Only raises the flags the deep link asks for; flags already set stay untouched.
private fun applyDeepLinkWorkspaceSignals(
    target: DeepLinkTarget,
    organizer: (Boolean) -> Unit,
    notifications: (Boolean) -> Unit,
    messenger: (Boolean) -> Unit,
    wellness: (Boolean) -> Unit,
    learning: (Boolean) -> Unit,
    files: (Boolean) -> Unit,
    trading: (Boolean) -> Unit,
    fleet: (Boolean) -> Unit,
    content: (Boolean) -> Unit,
    sync: (Boolean) -> Unit,
) {
    // Each flag in the target maps to one callback, and only true values are passed on.
    if (target.openOrganizer) organizer(true)
    if (target.openNotifications) notifications(true)
    if (target.openMessenger) messenger(true)
    if (target.openWellness) wellness(true)
    if (target.openLearning) learning(true)
    if (target.openFiles) files(true)
    // Skipped when the link already targets the Trading tab, because navigation selected it
    // already. Example: tab Home with openTrading true still switches to Trading.
    if (target.openTrading && target.tab != MainTab.Trading) trading(true)
    if (target.openFleet) fleet(true)
    if (target.openContent) content(true)
    if (target.openSync) sync(true)
}
