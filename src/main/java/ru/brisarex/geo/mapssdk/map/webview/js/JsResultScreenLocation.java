/*
 * Holds an x and y screen position that Moshi decodes from a JSON result with x and y keys, using
 * a generated adapter. Equality, hashing, component accessors and copies work on both values, like
 * a Kotlin data class.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = true)
public final class JsResultScreenLocation {
  public JsResultScreenLocation(
      @Json(name = "x") final double x,
      @Json(name = "y") final double y
  ) {
    this.x = x;
    this.y = y;
  }

  public final double getX() {
    return x;
  }

  public final double getY() {
    return y;
  }

  public final double component1() {
    return x;
  }

  public final JsResultScreenLocation copy(
      @Json(name = "x") final double x,
      @Json(name = "y") final double y
  ) {
    return new JsResultScreenLocation(x, y);
  }

  public final double component2() {
    return y;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof JsResultScreenLocation)) {
      return false;
    }
    final JsResultScreenLocation location = (JsResultScreenLocation) other;
    // Double.compare counts NaN as equal to itself and 0.0 as different from -0.0, matching the
    // bit patterns hashed below.
    if (Double.compare(x, location.x) != 0) {
      return false;
    }
    return Double.compare(y, location.y) == 0;
  }

  @Override
  public int hashCode() {
    final long xBits = Double.doubleToLongBits(x);
    final long yBits = Double.doubleToLongBits(y);
    // Each 64-bit pattern is folded to 32 bits by XOR of its halves, then combined as x hash times
    // 31 plus y hash, with int overflow wrapping.
    return (int) (yBits >>> 32 ^ yBits)
        + (int) (xBits ^ xBits >>> 32) * 31;
  }

  @Override
  public String toString() {
    return "JsResultScreenLocation(x=" + x + ", y=" + y + ")";
  }

  // Bits of mask select which values are taken from the given instance instead of the arguments
  public static JsResultScreenLocation copyWithDefaults(
      final JsResultScreenLocation location,
      final double x,
      final double y,
      final int mask,
      final Object unused
  ) {
    // For example, mask 1 with a y argument of 5.0 keeps this instance's x and uses 5.0 as y. The
    // last parameter is ignored.
    return location.copy((mask & 1) != 0 ? location.x : x, (mask & 2) != 0 ? location.y : y);
  }

  private final double x;
  private final double y;
}
