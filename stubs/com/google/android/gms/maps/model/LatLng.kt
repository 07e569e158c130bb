// Stand-in for Google Maps' LatLng and MarkerOptions (not served); SphericalUtil reads the fields.
package com.google.android.gms.maps.model

/**
 * Unlike Google Maps' LatLng, this neither clamps latitude, wraps longitude, nor compares by
 * value.
 */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
    var title: String? = null

    fun position(position: LatLng) = apply { this.position = position }

    fun title(title: String) = apply { this.title = title }
}
