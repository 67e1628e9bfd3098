// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// Expression: an operator and its arguments; toString gives the JSON form, e.g. ["get","color"].
package org.maplibre.android.style.expressions;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) { return new Expression("get", key); }

    public static Expression toColor(Expression input) { return new Expression("to-color", input); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[\"").append(operator).append('"');
        for (Object a : arguments) sb.append(',').append(a instanceof String ? "\"" + a + "\"" : a);
        return sb.append(']').toString();
    }
}
