// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// LatLngBounds: the four edges of an area, as public fields like the SDK's Kotlin class.
package org.maplibre.android.geometry;

public final class LatLngBounds {
    public final double latitudeNorth, longitudeEast, latitudeSouth, longitudeWest;

    public LatLngBounds(double latitudeNorth, double longitudeEast, double latitudeSouth, double longitudeWest) {
        this.latitudeNorth = latitudeNorth;
        this.longitudeEast = longitudeEast;
        this.latitudeSouth = latitudeSouth;
        this.longitudeWest = longitudeWest;
    }
}
