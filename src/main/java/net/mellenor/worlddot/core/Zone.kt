/*
 * A latitude/longitude rectangle: the visible part of the map, or the wider area a sync reads.
 * Latitudes stay within -85..85 (the reach of the web map) and longitudes within -180..180.
 */
package net.mellenor.worlddot.core

data class Zone(val west: Double, val south: Double, val east: Double, val north: Double) {

    /** True when [other] lies wholly inside this zone, edges included. */
    fun contains(other: Zone): Boolean =
        other.west >= west && other.east <= east && other.south >= south && other.north <= north

    /**
     * Each side moved out by [fraction] of the zone's span on that axis, then clamped. For example,
     * 0.5 on a zone 2° wide and 1° high adds 1° on the west and east and 0.5° on the south and north.
     */
    fun grown(fraction: Double): Zone {
        val dx = (east - west) * fraction
        val dy = (north - south) * fraction
        return ofView(west - dx, south - dy, east + dx, north + dy)
    }

    companion object {
        private const val MAX_LAT = 85.0

        /**
         * The zone of a map view, clamped. A view across the antimeridian (west east of east once
         * clamped) gets the whole longitude range, so it still covers what is shown.
         */
        fun ofView(west: Double, south: Double, east: Double, north: Double): Zone {
            var w = west.coerceIn(-180.0, 180.0)
            var e = east.coerceIn(-180.0, 180.0)
            if (w > e) {
                w = -180.0
                e = 180.0
            }
            return Zone(w, south.coerceIn(-MAX_LAT, MAX_LAT), e, north.coerceIn(-MAX_LAT, MAX_LAT))
        }
    }
}
