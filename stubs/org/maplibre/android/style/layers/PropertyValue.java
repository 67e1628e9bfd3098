// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// PropertyValue: a named layer property holding either a constant or an Expression.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public boolean isExpression() { return value instanceof Expression; }

    public Expression getExpression() { return isExpression() ? (Expression) value : null; }

    public boolean isValue() { return value != null && !isExpression(); }

    public T getValue() { return isValue() ? value : null; }

    @Override
    public String toString() { return name + ": " + value; }
}
