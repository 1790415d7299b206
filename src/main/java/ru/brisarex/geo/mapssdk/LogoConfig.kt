/*
 * Configures where the map logo sits: one of four corner alignments plus extra dp padding,
 * defaulting to bottom-right with zero padding.
 */
package ru.brisarex.geo.mapssdk

data class LogoConfig(
    val logoAlignment: Alignment = Alignment.BottomRight,
    val logoAdditionalPaddings: AdditionalPaddings = AdditionalPaddings()
) {
    data class AdditionalPaddings(
        val verticalDp: Float = 0f,
        val horizontalDp: Float = 0f
    )

    sealed interface Alignment {
        object BottomRight : Alignment
        object BottomLeft : Alignment
        object TopRight : Alignment
        object TopLeft : Alignment
    }
}
