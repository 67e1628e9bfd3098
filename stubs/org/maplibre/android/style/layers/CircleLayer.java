// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// CircleLayer: a circle layer reading from a source.
package org.maplibre.android.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId); // sourceId is not kept: nothing is drawn
    }

    public CircleLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
