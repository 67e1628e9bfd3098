package net.mellenor.worlddot.data

import net.mellenor.worlddot.core.Dot

/** Outcome of a place request. */
sealed interface PlaceReply {
    /** A dot was placed, with the wait that follows it. */
    data class Placed(val dot: Dot, val waitMs: Long) : PlaceReply

    /** Not placed yet; wait [waitMs]. */
    data class Wait(val waitMs: Long) : PlaceReply

    /** The request could not be made. */
    data object Unreachable : PlaceReply
}
