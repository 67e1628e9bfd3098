// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// VisibleRegion: the area the map view shows; only its bounds are kept.
package org.maplibre.android.geometry;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng farRight, LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
