/*
 * Holds a latitude and longitude pair that Moshi decodes from a JSON result with lat and lng keys,
 * using a generated adapter. Equality, hashing, component accessors and copies all work on both
 * values, in the style of a Kotlin data class.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = true)
public final class JsResultGetCoordinates {
  public JsResultGetCoordinates(
      @Json(name = "lat") final double lat,
      @Json(name = "lng") final double lng
  ) {
    this.lat = lat;
    this.lng = lng;
  }

  public final double getLat() {
    return lat;
  }

  public final double getLng() {
    return lng;
  }

  public final double component1() {
    return lat;
  }

  public final JsResultGetCoordinates copy(
      @Json(name = "lat") final double lat,
      @Json(name = "lng") final double lng
  ) {
    return new JsResultGetCoordinates(lat, lng);
  }

  public final double component2() {
    return lng;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof JsResultGetCoordinates)) {
      return false;
    }
    final JsResultGetCoordinates coordinates = (JsResultGetCoordinates) other;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. This
    // keeps equals consistent with the bit patterns hashCode uses.
    if (Double.compare(lat, coordinates.lat) != 0) {
      return false;
    }
    return Double.compare(lng, coordinates.lng) == 0;
  }

  @Override
  public int hashCode() {
    final long latBits = Double.doubleToLongBits(lat);
    final long lngBits = Double.doubleToLongBits(lng);
    // Folds each 64-bit pattern into 32 bits by XOR of its two halves, then combines them as lat
    // hash times 31 plus lng hash. Int overflow simply wraps.
    return (int) (lngBits >>> 32 ^ lngBits)
        + (int) (latBits ^ latBits >>> 32) * 31;
  }

  @Override
  public String toString() {
    return "JsResultGetCoordinates(latitude=" + lat + ", longitude=" + lng + ")";
  }

  // Bits of mask select which values are taken from the given instance instead of the arguments
  public static JsResultGetCoordinates copyWithDefaults(
      final JsResultGetCoordinates coordinates,
      final double lat,
      final double lng,
      final int mask,
      final Object unused
  ) {
    // For example, mask 2 with a lat argument of 10.0 keeps this instance's lng and takes 10.0 as
    // lat; mask 0 uses both arguments. The last parameter is never read.
    return coordinates.copy((mask & 1) != 0 ? coordinates.lat : lat, (mask & 2) != 0 ? coordinates.lng : lng);
  }

  private final double lat;
  private final double lng;
}
