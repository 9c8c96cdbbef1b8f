/*
 * Lists the stages a call can be in, from idle to ended or error.
 */
package cz.pelvimex.ai.ui.call

enum class CallStage { IDLE, RINGING, CONNECTING, ACTIVE, ENDED, ERROR }
