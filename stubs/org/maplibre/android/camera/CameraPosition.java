// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// CameraPosition: target, zoom and padding (left, top, right, bottom in pixels; may be null).
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double[] padding;

    CameraPosition(LatLng target, double zoom, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.padding = padding;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom;
        private double[] padding;

        public Builder() {}

        public final Builder target(LatLng target) { this.target = target; return this; }
        public final Builder zoom(double zoom) { this.zoom = zoom; return this; }

        public final Builder padding(double left, double top, double right, double bottom) {
            this.padding = new double[] {left, top, right, bottom};
            return this;
        }

        public final CameraPosition build() { return new CameraPosition(target, zoom, padding); }
    }
}
