package ru.brisarex.geo.mapssdk.map.webview.header;

import java.util.Map;

import collection.MapFactory;
import result.CardResult;

/**
 * Extra HTTP headers sent with map requests.
 */
public final class MapsHeaders {
  public final Map<String, String> getHeaders() {
    // Currently a single header marking the client platform as android.
    return MapFactory.mapOf(
        new CardResult<>("X-Maps-Platform", "android")
    );
  }
}
