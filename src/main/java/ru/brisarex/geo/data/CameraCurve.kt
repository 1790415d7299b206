/*
 * Carries a camera curve factor: Standard fixes 1.42, Linear 1, Custom any value.
 */
package ru.brisarex.geo.data

sealed class CameraCurve(val curve: Float) {
  class Standard : CameraCurve(1.42F)
  class Linear : CameraCurve(1f)
  class Custom(curve: Float) : CameraCurve(curve)
}
