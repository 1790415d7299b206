/*
 * Declares two accessors that return base URL strings: one for the API and one for tiles.
 */
package ru.brisarex.geo.mapssdk;

public interface IUrlResolver {

    String getApiBaseUrl();

    String getTilesBaseUrl();
}
