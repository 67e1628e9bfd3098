// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// Projection: Web Mercator math (a 512-unit world at zoom 0, in dp) from the camera and the
// MapView's size; the camera target sits at the centre of the padded area.
package org.maplibre.android.maps;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public VisibleRegion getVisibleRegion(boolean ignorePadding) {
        double[] p = ignorePadding ? new double[4] : padding();
        double w = width(), h = height();
        LatLng nw = at(p[0], p[1]), ne = at(w - p[2], p[1]), sw = at(p[0], h - p[3]), se = at(w - p[2], h - p[3]);
        return new VisibleRegion(nw, ne, sw, se,
                new LatLngBounds(nw.getLatitude(), se.getLongitude(), se.getLatitude(), nw.getLongitude()));
    }

    /** Screen pixels to LatLng. */
    LatLng fromScreen(float x, float y) {
        return at(x / density(), y / density());
    }

    private LatLng at(double x, double y) {
        CameraPosition cam = map.getCameraPosition();
        double world = 512 * Math.pow(2, cam.zoom);
        double[] p = padding();
        double ax = p[0] + (width() - p[0] - p[2]) / 2, ay = p[1] + (height() - p[1] - p[3]) / 2;
        double s = Math.sin(Math.toRadians(clamp(cam.target.getLatitude(), 85.05)));
        double cx = (cam.target.getLongitude() + 180) / 360 * world;
        double cy = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
        double wx = cx + x - ax, wy = cy + y - ay;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(clamp(lat, 85.05), clamp(wx / world * 360 - 180, 180));
    }

    private static double clamp(double v, double limit) {
        return Math.max(-limit, Math.min(limit, v));
    }

    private float density() {
        float d = view.getResources().getDisplayMetrics().density;
        return d > 0 ? d : 1f;
    }

    private double width() { return view.getWidth() > 0 ? view.getWidth() / density() : 360; }

    private double height() { return view.getHeight() > 0 ? view.getHeight() / density() : 640; }

    /** Camera padding (pixels) in dp. */
    private double[] padding() {
        double[] src = map.getCameraPosition().padding, out = new double[4];
        for (int i = 0; src != null && i < 4; i++) out[i] = src[i] / density();
        return out;
    }
}
