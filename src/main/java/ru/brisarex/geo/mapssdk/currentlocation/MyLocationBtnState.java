/*
 * Enumerates NotActive, Active and Free, matching MyLocationBtnDelegate's three display setters.
 */
package ru.brisarex.geo.mapssdk.currentlocation;

public enum MyLocationBtnState {
    NotActive,
    Active,
    Free
}
