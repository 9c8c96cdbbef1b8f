package cz.pelvimex.ai.ui.trading

/** Default lazy-list content type: every item gets null. */
val NullContentType: (Any?) -> Nothing? = { null }
