package net.mellenor.worlddot.ui

// Fixed debug-camera target: latitude, longitude and zoom.
data class DebugCamera(val lat: Double, val lon: Double, val zoom: Double)
