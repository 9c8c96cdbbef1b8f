package cz.pelvimex.ai.ui.theme

import androidx.compose.ui.graphics.Color

// The app has one dark palette. Screens import these values directly (lower camel case in most
// files, upper camel case in a few older ones); where both spellings exist, the upper one
// (HiroColors.kt) is defined from the lower one so the two can never drift apart.

/** Cyan accent: buttons, spinners, links and the SENTRA wordmark. */
val hiroAccent = Color(0xFF22C7DA)
val hiroBackground = Color(0xFF070D12)
val hiroSurface = Color(0xFF111B22)
val hiroSurfaceVariant = Color(0xFF1A2630)
val hiroOnBackground = Color(0xFFE6EEF2)
val hiroOnSurface = Color(0xFFD8E3E9)

/** Secondary text: subtitles, timestamps, hints. */
val hiroOnSurfaceMuted = Color(0xFF8A9BA6)
val hiroError = Color(0xFFEF5350)
val hiroSuccess = Color(0xFF2ECC71)
val hiroWarning = Color(0xFFF5A623)
val hiroOutline = Color(0xFF2A3A45)

// Container of the primary colour (selected chips, the user's own bubbles).
val hiroPrimaryContainer = Color(0xFF0E4F5F)

// Chat and panels.
val hiroAssistantBubble = Color(0xFF16232C)
val hiroUserBubble = hiroPrimaryContainer
val hiroComposerBar = Color(0xFF0D161C)
val hiroMutedText = hiroOnSurfaceMuted
val hiroPanelText = hiroOnSurface
