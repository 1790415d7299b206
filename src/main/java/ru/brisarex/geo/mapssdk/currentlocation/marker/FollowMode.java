/*
 * Enumerates three follow modes: NoFollowBearing, FollowBearing and ContinueFollow.
 */
package ru.brisarex.geo.mapssdk.currentlocation.marker;

public enum FollowMode {
    NoFollowBearing,
    FollowBearing,
    ContinueFollow
}
