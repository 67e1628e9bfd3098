// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// LineLayer: a line layer reading from a source (and optional source layer).
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId); // sourceId is not kept: nothing is drawn
    }

    public void setSourceLayer(String sourceLayer) { this.sourceLayer = sourceLayer; }

    public String getSourceLayer() { return sourceLayer; }

    public PropertyValue<Float> getLineOpacity() { return property("line-opacity", 1f); }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
