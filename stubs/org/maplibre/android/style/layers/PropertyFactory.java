// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// PropertyFactory: builds PropertyValues under the style-spec property names.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/**
 * Every factory here returns a plain PropertyValue, where MapLibre returns its layout or paint
 * PropertyValue subclasses. MapLibre also offers many more properties and overloads than the few
 * kept here.
 */
public class PropertyFactory {
    private PropertyFactory() {}

    public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }
    public static PropertyValue<Boolean> fillAntialias(Boolean value) { return new PropertyValue<>("fill-antialias", value); }
    public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>("fill-opacity", value); }
    public static PropertyValue<Expression> fillOpacity(Expression e) { return new PropertyValue<>("fill-opacity", e); }
    public static PropertyValue<Expression> fillColor(Expression e) { return new PropertyValue<>("fill-color", e); }
    public static PropertyValue<Float> lineOpacity(Float value) { return new PropertyValue<>("line-opacity", value); }
    public static PropertyValue<Expression> lineOpacity(Expression e) { return new PropertyValue<>("line-opacity", e); }
    public static PropertyValue<String> lineColor(String value) { return new PropertyValue<>("line-color", value); }
    public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<Float[]> lineDasharray(Float[] value) { return new PropertyValue<>("line-dasharray", value); }
    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>("circle-radius", value); }
    public static PropertyValue<Float> circleOpacity(Float value) { return new PropertyValue<>("circle-opacity", value); }
    public static PropertyValue<Float> circleStrokeWidth(Float value) { return new PropertyValue<>("circle-stroke-width", value); }
    public static PropertyValue<String> circleStrokeColor(String value) { return new PropertyValue<>("circle-stroke-color", value); }
}
