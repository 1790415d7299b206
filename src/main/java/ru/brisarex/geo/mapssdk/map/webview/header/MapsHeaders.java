/*
 * Supplies a one-entry header map naming the platform as android, built anew on each getHeaders
 * call.
 */
package ru.brisarex.geo.mapssdk.map.webview.header;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class MapsHeaders {
  public final Map<String, String> getHeaders() {
    return MapsKt.mapOf(
        new Pair<>("X-Maps-Platform", "android")
    );
  }
}
