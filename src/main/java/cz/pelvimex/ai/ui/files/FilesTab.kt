/*
 * Enumerates three tab values: Hub, Generated and Device.
 */
package cz.pelvimex.ai.ui.files

enum class FilesTab {
    Hub,
    Generated,
    Device
}
