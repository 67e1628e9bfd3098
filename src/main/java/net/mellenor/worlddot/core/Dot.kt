/*
 * One painted dot as the app, the local store and the server all see it: where it lies, its colour
 * as 0xRRGGBB, its brush size and when the server placed it. Ids come from the server and count up
 * from 1; debug seed dots use negative ids.
 */
package net.mellenor.worlddot.core

data class Dot(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val color: Int,
    val size: BrushSize,
    val placedAtMs: Long,
)
