/*
 * Lists Black and Blue, the two values that CompassViewDelegate.setState accepts.
 */
package ru.brisarex.geo.mapssdk.compass;

public enum CompassViewState {
    Black,
    Blue
}
