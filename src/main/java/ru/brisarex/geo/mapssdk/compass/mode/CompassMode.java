/*
 * Enumerates three compass modes: LiveArrow, LiveBackground and Paired.
 */
package ru.brisarex.geo.mapssdk.compass.mode;

public enum CompassMode {
    LiveArrow,
    LiveBackground,
    Paired
}
