/*
 * Two scale choices with no data attached: CENTER_CROP and FIT_CENTER.
 */
package cz.pelvimex.ai.ui.cameras

enum class MjpegScaleType { CENTER_CROP, FIT_CENTER }
