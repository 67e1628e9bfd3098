// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// LatLng: a plain latitude/longitude pair.
package org.maplibre.android.geometry;

public final class LatLng {
    private final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() { return latitude; }
    public final double getLongitude() { return longitude; }

    @Override
    public String toString() { return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]"; }
}
