/*
 * Enumerates three button events: None, Initialized and ButtonClicked.
 */
package ru.brisarex.geo.mapssdk.currentlocation;

public enum MyLocationBtnEvent {
    None,
    Initialized,
    ButtonClicked
}
