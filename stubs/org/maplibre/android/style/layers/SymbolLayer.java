// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// SymbolLayer: a label/icon layer reading from a source.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId); // sourceId is not kept: nothing is drawn
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
