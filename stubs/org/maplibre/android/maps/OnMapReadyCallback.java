// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// OnMapReadyCallback: receives the view's map from MapView.getMapAsync.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
