/*
 * Permission grades from best to none: precise, approximate, or denied.
 */
package net.mellenor.worlddot.location

enum class LocationPermission { PRECISE, APPROXIMATE, DENIED }
