// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// MapView: a plain FrameLayout that owns one MapLibreMap, records lifecycle calls and turns a
// tap (down, then up) into a map click at the tapped LatLng.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapLibreMap map;
    private String lifecycle = "new";

    public MapView(Context context) {
        super(context);
        map = new MapLibreMap(this);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) { lifecycle = "created"; }
    public void onStart() { lifecycle = "started"; }
    public void onResume() { lifecycle = "resumed"; }
    public void onPause() { lifecycle = "paused"; }
    public void onStop() { lifecycle = "stopped"; }
    public void onDestroy() { lifecycle = "destroyed"; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.click(map.getProjection().fromScreen(event.getX(), event.getY()));
        }
        return true;
    }
}
