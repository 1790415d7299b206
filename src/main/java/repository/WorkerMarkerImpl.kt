/*
 * Empty implementation of WorkerMarker with no state or members.
 */
package repository

class WorkerMarkerImpl: WorkerMarker
