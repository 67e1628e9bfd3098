// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// FillLayer: a fill layer reading from a source (and optional source layer).
package org.maplibre.android.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super(layerId); // sourceId is not kept: nothing is drawn
    }

    public void setSourceLayer(String sourceLayer) { this.sourceLayer = sourceLayer; }

    public String getSourceLayer() { return sourceLayer; }

    public PropertyValue<Float> getFillOpacity() { return property("fill-opacity", 1f); }

    public FillLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
