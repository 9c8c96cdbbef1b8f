package cz.pelvimex.ai.ui.theme

// Upper camel case spellings used by some files, each defined from its lower camel case colour in
// Color.kt. They live in their own file because both spellings of one name would otherwise get the
// same JVM getter (getHiroAccent) in one file class.

val HiroAccent = hiroAccent
val HiroBackground = hiroBackground
val HiroSurface = hiroSurface
val HiroSurfaceVariant = hiroSurfaceVariant
val HiroOnBackground = hiroOnBackground
val HiroOnSurfaceMuted = hiroOnSurfaceMuted
val HiroError = hiroError
val HiroSuccess = hiroSuccess
val HiroTextPrimary = hiroOnBackground
val HiroTextSecondary = hiroOnSurfaceMuted
