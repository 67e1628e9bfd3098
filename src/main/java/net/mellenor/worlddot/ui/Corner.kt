/*
 * Names the four screen corners by two flags, so the horizontal and vertical side can each be
 * chosen separately.
 */
package net.mellenor.worlddot.ui

/** Screen corner, described by whether it lies on the left side and on the top side. */
internal enum class Corner(val movesLeft: Boolean, val movesTop: Boolean) {
    TOP_LEFT(movesLeft = true, movesTop = true),
    TOP_RIGHT(movesLeft = false, movesTop = true),
    BOTTOM_LEFT(movesLeft = true, movesTop = false),
    BOTTOM_RIGHT(movesLeft = false, movesTop = false),
}
