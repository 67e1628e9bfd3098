// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// UiSettings: only stores the gesture, compass, logo and attribution settings.
package org.maplibre.android.maps;

/**
 * The setters here only store values and nothing on screen moves. In MapLibre they show or hide
 * the compass, enable or disable the gestures, and place the logo and attribution views.
 */
public final class UiSettings {
    private boolean rotateGestures = true, tiltGestures = true, compass = true;
    private int logoGravity, attributionGravity;
    private final int[] logoMargins = new int[4], attributionMargins = new int[4];

    UiSettings() {}

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isCompassEnabled() { return compass; }
    public void setLogoGravity(int gravity) { logoGravity = gravity; }
    public int getLogoGravity() { return logoGravity; }
    public void setLogoMargins(int left, int top, int right, int bottom) { set(logoMargins, left, top, right, bottom); }
    public void setAttributionGravity(int gravity) { attributionGravity = gravity; }
    public int getAttributionGravity() { return attributionGravity; }
    public void setAttributionMargins(int left, int top, int right, int bottom) { set(attributionMargins, left, top, right, bottom); }

    private static void set(int[] m, int left, int top, int right, int bottom) {
        m[0] = left; m[1] = top; m[2] = right; m[3] = bottom;
    }
}
