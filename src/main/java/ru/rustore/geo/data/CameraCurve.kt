package ru.rustore.geo.data

/**
 * Private constructor limits curves to the nested subclasses below; Custom accepts any value
 * unchecked.
 */
public sealed class CameraCurve private constructor(
    public val curve: Float
) {

    /**
     * [1.42f] standard curve type
     */
    public class Standard: CameraCurve(1.42f)

    /**
     * [1f] linear curve type
     */
    public class Linear: CameraCurve(1f)

    public class Custom(curve: Float): CameraCurve(curve)
}
