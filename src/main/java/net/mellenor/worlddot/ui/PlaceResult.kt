/*
 * Fixed set of six result values, each with an ordinal from its declaration order.
 */
package net.mellenor.worlddot.ui

enum class PlaceResult {
  SENT,
  WAITING,
  NO_FRESH_FIX,
  NO_PERMISSION,
  OFFLINE,
  BUSY,
}
