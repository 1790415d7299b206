/*
 * Declares one accessor that returns a KoinHolder from any implementer.
 */
package ru.brisarex.geo.mapssdk;

public interface IMapView {

    KoinHolder getKoinHolder();
}
