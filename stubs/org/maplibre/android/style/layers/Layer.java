// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// Layer: an id plus its properties by name (the last value set wins); nothing is drawn.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    String sourceLayer;

    Layer(String id) { this.id = id; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    public String getId() { return id; }

    public PropertyValue<String> getVisibility() { return property("visibility", "visible"); }

    /** The stored value, or the SDK's default when none was set. */
    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> property(String name, T fallback) {
        PropertyValue<?> v = properties.get(name);
        return v != null ? (PropertyValue<T>) v : new PropertyValue<>(name, fallback);
    }
}
