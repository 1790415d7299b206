package app.ui

/**
 * Timing of how the service point map draws its content.
 */
object RenderSettings {
    object Markers {
        /**
         * Pause in milliseconds before each next marker icon, so markers appear one after another.
         */
        const val APPERANCE_DELAY = 50L
    }
}
