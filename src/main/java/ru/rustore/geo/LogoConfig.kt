/*
 * Immutable settings for which corner a logo is aligned to and its extra vertical and horizontal
 * padding in dp; the defaults are bottom-right with zero padding.
 */
package ru.rustore.geo

data class LogoConfig(
    val logoAlignment: Alignment = Alignment.BottomRight,
    val logoAdditionalPaddings: AdditionalPaddings = AdditionalPaddings(),
) {
    sealed interface Alignment {
        object BottomLeft : Alignment
        object BottomRight : Alignment
        object TopLeft : Alignment
        object TopRight : Alignment
    }
    data class AdditionalPaddings(
        val verticalDp: Float = 0.0f,
        val horizontalDp: Float = 0.0f,
    )
}
