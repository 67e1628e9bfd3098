// Stands in for the MapLibre Android SDK (a native renderer that cannot run here).
// MapLibre: the library entry point; getInstance only hands out one shared object.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {}

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
