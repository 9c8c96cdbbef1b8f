package cz.pelvimex.ai.ui.trading

/** Default lazy-list content type: every item gets null. */
val DefaultContentType: (Any?) -> Nothing? = { null }
