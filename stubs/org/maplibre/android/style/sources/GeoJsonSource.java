// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// GeoJsonSource: keeps the last GeoJSON it was given; getGeoJson (not in the SDK) lets tests
// read what reached the map.
package org.maplibre.android.style.sources;

public final class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id) { super(id); }

    public final void setGeoJson(String json) { geoJson = json; }

    public String getGeoJson() { return geoJson; }
}
