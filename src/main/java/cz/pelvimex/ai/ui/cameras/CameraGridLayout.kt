package cz.pelvimex.ai.ui.cameras

/**
 * How the camera wall is laid out. The list flows in two columns and scrolls; the fixed grids
 * show [columns] by [columns] cells per page. [storageKey] is what SessionStore.camerasGridLayout
 * keeps, so renaming an entry keeps the stored choice.
 */
enum class CameraGridLayout(val storageKey: String, val label: String, val columns: Int) {
    LIST("list", "Seznam", 2),
    GRID_2X2("grid_2x2", "2×2", 2),
    GRID_3X3("grid_3x3", "3×3", 3),
    GRID_4X4("grid_4x4", "4×4", 4),
    ;

    /** Fixed grids page the cameras; the list shows them all on one scrolling page. */
    val isFixedGrid: Boolean
        get() = this != LIST

    /** Cells on one page of a fixed grid, e.g. 9 for 3×3. */
    val slotCount: Int
        get() = columns * columns

    companion object {
        /** Matches the stored key ignoring case and whitespace; anything else is the list. */
        fun fromStored(value: String?): CameraGridLayout {
            val key = value?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.storageKey == key } ?: LIST
        }
    }
}
