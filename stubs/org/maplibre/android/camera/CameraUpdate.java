// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// CameraUpdate: turns the map's current camera into the next one.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
