// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// MapLibreMap: keeps the camera (updates apply at once, then camera-idle listeners are told via
// the main looper), the tap listeners, the UI settings, and builds a small offline base Style in
// place of fetching a style URL. Snapshots are the MapView drawn onto a light background.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private Style style;
    private CameraPosition camera = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(0).padding(0, 0, 0, 0).build();

    MapLibreMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public final CameraPosition getCameraPosition() { return camera; }

    public void setCameraPosition(CameraPosition position) { apply(position); }
    public final void moveCamera(CameraUpdate update) { apply(update.getCameraPosition(this)); }
    public final void easeCamera(CameraUpdate update, int durationMs) { moveCamera(update); }
    public final void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }
    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    public void setStyle(String url, Style.OnStyleLoaded callback) {
        Style loaded = Style.offlineBasemap();
        main.post(() -> {
            style = loaded;
            callback.onStyleLoaded(loaded);
        });
    }

    public Style getStyle() { return style; }

    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFFF2EFE9);
            view.draw(canvas);
            callback.onSnapshotReady(bitmap);
        });
    }

    /** Missing target or padding in the new position keep the current ones. */
    private void apply(CameraPosition next) {
        double[] p = next.padding != null ? next.padding : camera.padding;
        camera = new CameraPosition.Builder().target(next.target != null ? next.target : camera.target)
                .zoom(next.zoom).padding(p[0], p[1], p[2], p[3]).build();
        main.post(() -> {
            for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
        });
    }

    void click(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(point)) break;
        }
    }
}
