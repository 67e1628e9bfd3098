// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// Style: keeps its sources and layers in order. Instead of a fetched style it starts with the few
// base layers of a vector basemap: background, building, two roads and a label layer.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.Source;

public class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    Style() {}

    static Style offlineBasemap() {
        Style s = new Style();
        s.addLayer(new FillLayer("background", "openmaptiles"));
        FillLayer building = new FillLayer("building", "openmaptiles");
        building.setSourceLayer("building");
        s.addLayer(building);
        LineLayer minor = new LineLayer("road-minor", "openmaptiles")
                .withProperties(PropertyFactory.lineOpacity(0.8f));
        minor.setSourceLayer("transportation");
        s.addLayer(minor);
        LineLayer major = new LineLayer("road-major", "openmaptiles")
                .withProperties(PropertyFactory.lineOpacity(Expression.get("opacity")));
        major.setSourceLayer("transportation");
        s.addLayer(major);
        SymbolLayer label = new SymbolLayer("place-label", "openmaptiles");
        s.addLayer(label);
        return s;
    }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public void addSource(Source source) { sources.add(source); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        for (Source s : sources) if (s.getId().equals(id)) return (T) s;
        return null;
    }

    /**
     * Unlike MapLibre, which throws CannotAddLayerException when a layer with the same id already
     * exists, this stub accepts a duplicate id. Lookups by id then find the first layer with that
     * id.
     */
    public void addLayer(Layer layer) { layers.add(layer); }

    public void addLayerBelow(Layer layer, String below) {
        int i = indexOf(below);
        layers.add(i < 0 ? layers.size() : i, layer);
    }

    public void addLayerAbove(Layer layer, String above) {
        int i = indexOf(above);
        layers.add(i < 0 ? layers.size() : i + 1, layer);
    }

    public Layer getLayer(String id) {
        int i = indexOf(id);
        return i < 0 ? null : layers.get(i);
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getId().equals(id)) return i;
        return -1;
    }
}
